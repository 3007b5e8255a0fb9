/*
 * Represents a key entry whose signing and certificate encoding are done by NativeBridge instead
 * of a Java engine. Both operations first check the inherited kind, accepting only 2 and 5. They
 * turn native failures into KeyStoreException2, taking a two-digit code from the message when it
 * has the expected prefix. Signing may first transform the input by the digest band of the mode.
 * On a matching failure class it calls a recovery method reflectively and retries once. select
 * refuses renegotiation and otherwise defers to CertEntry.
 */
package com.ibm.sslite;

class NativeKeyEngine extends CertEntry {

    // implement engine methods by delegating to native
    String alias, provider;
    int slot;
    /**
     * Filled only by the first constructor, from the chain passed as pkcs12fmt.
     */
    byte[][] certificateChain;

    NativeKeyEngine(ConnectionContext e,
            byte[] encodedKey, String keyName,
            byte[][] pkcs12fmt) {
        super(encodedKey, keyName);
        parent = e;
        certificateChain = pkcs12fmt;
    }

    NativeKeyEngine(ConnectionContext engine,
            ByteCodec data, String keyName, String alias, String provider, int slot) {
        super(data, null, keyName);
        parent = engine;
        this.alias = alias;
        this.provider = provider;
        this.slot = slot;
    }

    /**
     * Always false, so callers treat this entry as non-exportable.
     */
    boolean isExportable() {
        return false;
    }
    /**
     * Filled on the first recovery attempt and reused by later ones.
     */
    static Class cachedClass;

    public byte[] generateSignature(byte[] data, int position, int length, int mode) {
        // Same kind bits as PrivateKeyOperations.
        if (kind != 2
                && kind != 5) {
            throw new KeyStoreException2(1);
        }

        // The low 16 bits select the digest band; bit 0x1000000 is a separate flag checked below.
        int band = mode & 0xffff;
        if (band != 0) {
            // Accepts only bands 1 to 7, and with the flag set only MODE_MD5_SHA1; for example
            // band 9 gives 9 & ~7 = 8 and is rejected.
            if ((band & ~7) != 0
                    || (mode & 0x1000000) != 0
                    && band != CertEntry.MODE_MD5_SHA1) {
                throw new KeyStoreException2(1);
            }

            // The transformed bytes replace the input, so the offset and length are reset to cover
            // the whole result.
            data = ByteCodec.transform(band, 0, data, position, length, null, 0);
            position = 0;
            length = data.length;
        }

        // Limits the recovery step to one pass, so the loop runs at most twice.
        boolean recovered = false;
        for (;;) {
            try {
                // MD5 maps to 32771, SHA1 to 32772, and every other band, including 0, to 32776.
                return NativeBridge.sign(data, position, length, this, band == CertEntry.MODE_MD5
                        ? 32771 : (band == CertEntry.MODE_SHA1
                        ? 32772 : 32776));
            } catch (Throwable x) {
                if (recovered || !x.getClass().getName().equals(decodeName(""))) {
                    // Messages with a known prefix carry the error code at positions 19-21.
                    throw new KeyStoreException2(x.getMessage().startsWith(decodeName(""))
                            ? Integer.parseInt(x.getMessage().substring(19, 21))
                            : 15);
                }
            }

            // Failures of the recovery call are swallowed; the loop retries either way.
            try {
                // Invoke a static recovery method reflectively, then retry once.
                Class r = Class.forName(decodeName(""));
                r.getMethod(decodeName(""), new Class[]{(cachedClass != null ? cachedClass : (cachedClass = loadClass(decodeName(""))))
                }).invoke(r, new Object[]{decodeName("")});
            } catch (Exception x2) {
                // ignore and retry.
            }
            // Set after recovery so that a second failure is rethrown instead of retried.
            recovered = true;
        } // loop
    }

    public byte[] getEncodedCertificate() throws KeyStoreException2 {
        // Same kind bits as PrivateKeyOperations.
        if (kind != 2
                && kind != 5) {
            throw new KeyStoreException2(1);
        }

        try {
            // Same prefix-based code extraction as signing, but the default code here is 1 rather
            // than 15.
            return NativeBridge.encodeCertificate(this);
        } catch (Throwable x) {
            throw new KeyStoreException2(x.getMessage().startsWith(decodeName(""))
                    ? Integer.parseInt(x.getMessage().substring(19, 21))
                    : 1);
        }
    }

    public synchronized int select(KeyEntry k,
            boolean renegotiation,
            boolean onlySelectOrClose) {
        if (renegotiation) {
            throw new KeyStoreException2(1);
        }
        return super.select(k, renegotiation, onlySelectOrClose);
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an Error that the catch of Exception
     * around the recovery call does not intercept.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    /**
     * Decodes a string by XOR with a five-character repeating key.
     */
    private static String decodeName(String s) {
        // Character i is XORed with the key character at i mod 5; applying the method twice
        // restores the input, and empty input is returned unchanged.
        char[] path = s.toCharArray();
        int i = 0, len = path.length;
        if (path.length == 0) return new String(path);
        do {
            path[i] = (char) (path[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2
                    ? i % 5 != 3 ? 'p' : 'u' : 'I' : '\r' : '@'));
            i++;
        } while (i < len);
        return new String(path);
    }
}
