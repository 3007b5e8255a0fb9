/*
 * Signs and decrypts through JCA Signature and Cipher engines with a PrivateKey. The key is either
 * supplied directly or loaded on first use from a KeyProvider parent and then kept. The
 * constructors set kind to 2 when encoded data is given and 5 otherwise, the two values
 * NativeKeyEngine accepts. Algorithm names come from decodeString and are chosen by the inherited
 * variant and the digest band of the mode. Each operation tries the parent's provider first, then
 * each entry of providerNames in order. The outer handlers report failures as KeyStoreException2
 * code 1.
 */
package com.ibm.sslite;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * An entry that signs and decrypts with a private key.
 */
public class PrivateKeyOperations extends CertEntry {

    /**
     * May be null at construction; the first signing or decryption then loads it through the
     * parent and stores it here.
     */
    PrivateKey privateKey;
    /**
     * Null is treated as an empty list, leaving only the parent's provider to try.
     */
    String[] providerNames;

    PrivateKeyOperations(byte[] data, String keyName, PrivateKey key) {
        super(data, null, keyName);
        kind = (data != null)
                ? 2
                : 5;
        privateKey = key;
    }

    /**
     * @param key a private key instance
     * @param providerNames list of providers to try for this key
     */
    public PrivateKeyOperations(byte[] data, String keyName, PrivateKey key, String providerNames[]) {
        super(data, null, keyName);
        kind = (data != null)
                ? 2
                : 5;
        privateKey = key;
        this.providerNames = providerNames;
    }

    /**
     * Sign with the key of this entry.
     */
    public byte[] generateSignature(byte[] data, int off, int len, int mode) {
        try {
            // Uses the stored key, or, when the parent is a KeyProvider, resolves the alias into
            // keyAlias. It loads the key by keyName and that alias and keeps it. If no key
            // results, it fails with code 1.
            if (privateKey != null
                    || parent instanceof KeyProvider
                    && (privateKey = ((KeyProvider) parent).
                    loadPrivateKey(keyName,
                    (keyAlias = (String) parent.
                    resolveName(this, true))))
                    != null) {
                int band = mode & 0xffff;
                String algorithm = null, altAlgorithm = null;
                // Variant 0 rejects the flag and accepts only band MODE_SHA1 or 0, each with its
                // own algorithm name and no alternative.
                if (variant == 0) {
                    if ((mode & 0x1000000) != 0) {
                        throw new KeyStoreException2(1);
                    } else {
                        if (band == CertEntry.MODE_SHA1) {
                            algorithm = decodeString("\014\177\0308\0006C1M$\036");
                        } else if (band == 0) {
                            algorithm = decodeString("\021x\027L\0006C1M$\036");
                        } else {
                            throw new KeyStoreException2(1);
                        }
                    }
                } else if (band != 0) {
                    // Same band and flag rule as NativeKeyEngine: bands 1 to 7 only, and with the
                    // flag only MODE_MD5_SHA1.
                    if ((band & ~7) != 0
                            || (mode & 0x1000000) != 0 && band != CertEntry.MODE_MD5_SHA1)
                    {
                        throw new KeyStoreException2(1);
                    }
                    if (band == CertEntry.MODE_SHA1) {
                        algorithm = decodeString("\014\177\0308\0006C1[$\036");
                    } else if (band == CertEntry.MODE_MD5) {
                        algorithm = decodeString("\022sl~\036+_\013Z6");
                    } else if (band == CertEntry.MODE_MD5_SHA1) {
                        // The combined band transforms the input first, then signs it under the
                        // same names used for band 0 with a nonzero variant.
                        data = ByteCodec.transform(CertEntry.MODE_MD5_SHA1, 0, data, off, len, null, 0);
                        off = 0;
                        len = data.length;
                        algorithm = decodeString("\021x\027L\0006C1[$\036");
                        altAlgorithm = decodeString("");
                    } else if (band == CertEntry.MODE_SHA256) {
                        algorithm = decodeString("\014\177\030;Bi@0}\037\015d\030");
                    } else {
                        // Bands within 1 to 7 that match none of the four modes are rejected.
                        throw new KeyStoreException2(1);
                    }
                } else {
                    // Band 0 with a nonzero variant signs the data as given, with an alternative
                    // name available if the first is missing.
                    algorithm = decodeString("\021x\027L\0006C1[$\036");
                    altAlgorithm = decodeString("");
                }

                // Try the parent's provider first, then each listed provider.
                String providerName = null;
                if (parent instanceof KeyProvider) {
                    providerName = ((KeyProvider) parent).providerName;
                }
                // ixl starts at -1 so the first advance picks index 0. With no list, limit is 0
                // and the first failure ends the loop.
                int ixl = -1, limit = ((providerNames == null) ? 0 : providerNames.length);
                for (;;) {
                    try {
                        // A parent without a provider name skips straight to the listed providers.
                        if (providerName != null) {
                            Signature engine = Signature.getInstance(algorithm, providerName);
                            engine.initSign(privateKey); // could throw a signature exception.
                            engine.update(data, off, len);
                            return engine.sign();
                        }
                    } catch (NoSuchAlgorithmException x) {
                        // Retry once with the alternative algorithm on the same provider.
                        if (altAlgorithm != null && altAlgorithm != algorithm) {
                            algorithm = altAlgorithm;
                            continue;
                        }
                    } catch (Throwable x) {
                        // This is likely a signature exception which is not what you want to retry.
                    }

                    if (++ixl == limit) {
                        throw new KeyStoreException2(11);
                    }
                    // Moves to the next listed provider for another attempt with the current
                    // algorithm.
                    providerName = providerNames[ixl];
                }
            } // not null
            else {
                throw new KeyStoreException2(1);
            }
        } catch (Exception x)
        {
            throw new KeyStoreException2(1);
        }
    }

    /**
     * Decrypt data with the key of this entry.
     */
    byte[] decrypt(int mode,
            Object objectIdentifier,
            byte[] value, int valueOffset, int valueLength) {
        try {
            // Decryption needs mode 0 and a nonzero variant, and loads the key the same way as
            // signing.
            if (mode == 0 && variant != 0
                    && (privateKey != null
                    || parent instanceof KeyProvider
                    && (privateKey = ((KeyProvider) parent).
                    loadPrivateKey(keyName,
                    (keyAlias = (String) parent.
                    resolveName(this, true))))
                    != null)) {
                // Try the parent's provider first, then each listed provider.
                String providerName = null;
                if (parent instanceof KeyProvider) {
                    providerName = ((KeyProvider) parent).providerName;
                }
                int ixl = -1, limit = ((providerNames == null) ? 0 : providerNames.length);
                for (;;) {
                    try {
                        if (providerName != null) {
                            // Providers are tried in the same order as for signing; any failure
                            // moves to the next one.
                            Cipher engine = Cipher.getInstance(decodeString("\015d\030&2\034uvY<\034dhY\026;S0g\020"), providerName);
                            engine.init(Cipher.DECRYPT_MODE, privateKey);
                            return engine.doFinal(value, valueOffset, valueLength);
                        }
                    } catch (Throwable x) {
                        // This is likely a BadPadding exception which is not what you want to retry.
                    }

                    if (++ixl == limit) {
                        throw new KeyStoreException2(11);
                    }
                    providerName = providerNames[ixl];
                }
            } // not null
            else {
                throw new KeyStoreException2(1);
            }
        }
        catch (Throwable x) {
            throw new KeyStoreException2(1);
        }
    }

    /**
     * Returns null until a key has been supplied or loaded.
     */
    PrivateKey privateKey() {
        return privateKey;
    }

    /**
     * Decodes a string by XOR with a five-character repeating key.
     */
    private static String decodeString(String s) {
        // Same XOR scheme as NativeKeyEngine.decodeName but with its own key characters; empty
        // input is returned unchanged.
        char[] path = s.toCharArray();
        int i = 0, len = path.length;
        if (path.length == 0) return new String(path);
        do {
            path[i] = (char) (path[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2
                    ? i % 5 != 3 ? 'w' : '\t' : 'Y' : '7' : '_'));
            i++;
        } while (i < len);
        return new String(path);
    }
}
