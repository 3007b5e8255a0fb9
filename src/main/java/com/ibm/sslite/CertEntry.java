package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

/**
 * A certificate, and the key that goes with it where there is one. Entries
 * link to the entry of their issuer, so a chain is its first entry.
 */
public class CertEntry {
    /** Signature modes: MD5, SHA-1, MD5 and SHA-1 (SSL), SHA-256. */
    public static final int MODE_MD5 = 1, MODE_SHA1 = 2, MODE_MD5_SHA1 = 3, MODE_SHA256 = 4;

    /** 1 certificate only, 2 certificate with key, 5 key only. */
    int kind;
    /** The key algorithm: 0 DSA, 1 RSA, 2 any other. */
    int variant;
    /** 0 certificate only, else the kind of a key-bearing entry. */
    int entryType;
    int storeMode;
    /** Usage flags in the entry's context: 1 trusted, 4 identity. */
    int usage;
    ConnectionContext parent;
    String keyName, keyAlias;
    byte[] data, key;
    X509Certificate certificate;
    private CertEntry next;

    public CertEntry(byte[] data, String keyName) {
        this(data, null, keyName);
    }

    public CertEntry(byte[] data, byte[] key, String keyName) {
        this.data = data;
        this.key = key;
        this.keyName = keyName;
        kind = key == null ? 1 : data != null ? 2 : 5;
        entryType = kind == 1 ? 0 : kind;
        if (data != null) {
            try {
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(data));
            } catch (Exception x) {
                throw new KeyStoreException2(2);
            }
            String algorithm = certificate.getPublicKey().getAlgorithm();
            variant = algorithm.equals("DSA") ? 0 : algorithm.equals("RSA") ? 1 : 2;
        }
    }

    CertEntry(ByteCodec data, byte[] key, String keyName) {
        this(data == null ? null : data.bytes, key, keyName);
    }

    /** A chain of entries for certificates, or null for none. */
    public static CertEntry chainOf(X509Certificate[] chain) throws java.security.cert.CertificateEncodingException {
        if (chain == null || chain.length == 0) {
            return null;
        }
        CertEntry first = new CertEntry(chain[0].getEncoded(), null);
        for (int i = 1; i < chain.length; i++) {
            new CertEntry(chain[i].getEncoded(), null).appendTo(first, false);
        }
        return first;
    }

    /** The DER encoding of the certificate. */
    public byte[] getEncoded() {
        return data;
    }

    /** The entry of the issuer, or null at the end of the chain. */
    public CertEntry getNext() {
        return next;
    }

    /**
     * Make subject the entry this entry issued: its issuer name must be this
     * subject name, and with verify its signature must verify with this key.
     */
    public void linkSubject(CertEntry subject, boolean verify) {
        if (!subject.certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
            throw new KeyStoreException2(10);
        }
        if (verify) {
            try {
                subject.certificate.verify(certificate.getPublicKey());
            } catch (java.security.NoSuchAlgorithmException x) {
                throw new KeyStoreException2(23);
            } catch (Exception x) {
                throw new KeyStoreException2(14);
            }
        }
        subject.next = this;
    }

    /**
     * Append this entry as the issuer at the end of chain. Returns false when
     * the last entry of chain was not issued by this one.
     */
    public boolean appendTo(CertEntry chain, boolean verify) {
        while (chain.next != null && chain.next != chain) {
            chain = chain.next;
        }
        try {
            linkSubject(chain, verify);
            return true;
        } catch (KeyStoreException2 x) {
            return false;
        }
    }

    boolean sameCertificate(CertEntry other) {
        return data != null && Arrays.equals(data, other.data);
    }

    /** The private key of this entry, or null if it has none. */
    PrivateKey privateKey() {
        if (key == null) {
            return null;
        }
        try {
            return KeyFactory.getInstance(variant == 0 ? "DSA" : variant == 1 ? "RSA" : "EC")
                    .generatePrivate(new PKCS8EncodedKeySpec(key));
        } catch (Exception x) {
            throw new KeyStoreException2(3);
        }
    }

    /** Sign data; an entry with no key operations refuses. */
    public byte[] generateSignature(byte[] data, int off, int len, int mode) {
        throw new KeyStoreException2(1);
    }

    /** Decrypt data; an entry with no key operations refuses. */
    byte[] decrypt(int mode, Object objectIdentifier, byte[] value, int valueOffset, int valueLength) {
        throw new KeyStoreException2(1);
    }

    /** Select this entry with the key k for a handshake; returns its kind. */
    public synchronized int select(KeyEntry k, boolean renegotiation, boolean onlySelectOrClose) {
        return kind;
    }
}
