package com.ibm.sslite;

import java.security.MessageDigest;

/**
 * Bytes held for an entry, and the byte conversions of the key store layer.
 */
public class ByteCodec {
    final byte[] bytes;

    public ByteCodec(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Digest data for a signature mode of CertEntry: MD5, SHA-1, both
     * concatenated, or SHA-256. The result is written to out at outOffset
     * when out is given, and returned.
     */
    static byte[] transform(int mode, int flags, byte[] data, int off, int len, byte[] out, int outOffset) {
        try {
            byte[] result;
            if (mode == CertEntry.MODE_MD5_SHA1) {
                byte[] md5 = digest("MD5", data, off, len);
                byte[] sha = digest("SHA-1", data, off, len);
                result = new byte[md5.length + sha.length];
                System.arraycopy(md5, 0, result, 0, md5.length);
                System.arraycopy(sha, 0, result, md5.length, sha.length);
            } else {
                result = digest(mode == CertEntry.MODE_MD5 ? "MD5" : mode == CertEntry.MODE_SHA1 ? "SHA-1" : "SHA-256",
                        data, off, len);
            }
            if (out != null) {
                System.arraycopy(result, 0, out, outOffset, result.length);
            }
            return result;
        } catch (java.security.NoSuchAlgorithmException x) {
            throw new KeyStoreException2(23);
        }
    }

    private static byte[] digest(String algorithm, byte[] data, int off, int len)
            throws java.security.NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.update(data, off, len);
        return md.digest();
    }

    static void putInt(int value, byte[] b, int off) {
        b[off] = (byte) (value >> 24);
        b[off + 1] = (byte) (value >> 16);
        b[off + 2] = (byte) (value >> 8);
        b[off + 3] = (byte) value;
    }

    static int getInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    static byte[] toBytes(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
