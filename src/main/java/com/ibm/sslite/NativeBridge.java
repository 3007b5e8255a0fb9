package com.ibm.sslite;

/**
 * Key operations of native key entries, handed on to the native crypto
 * library behind MSCAPI.
 */
class NativeBridge {
    /** Sign the digest in data with the native key, by the CALG algorithm id. */
    static byte[] sign(byte[] data, int position, int length, NativeKeyEngine key, int algorithmId) throws Exception {
        byte[] digest = new byte[length];
        System.arraycopy(data, position, digest, 0, length);
        return MSCAPI.sign(key.provider, key.alias, key.slot, digest, length, algorithmId);
    }

    /** The DER certificate of the native key. */
    static byte[] encodeCertificate(NativeKeyEngine key) {
        return key.certificateChain != null ? key.certificateChain[0] : key.getEncoded();
    }
}
