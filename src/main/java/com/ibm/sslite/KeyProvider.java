package com.ibm.sslite;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The entries of a java.security.KeyStore: a chain for each key entry, its
 * first entry an identity (usage 4) whose key is loaded when it is used, and
 * a trusted entry (usage 1) for each certificate entry.
 */
public class KeyProvider extends ConnectionContext {
    /** The provider that does the key operations, or null for any. */
    String providerName;
    private KeyStore keyStore;
    private char[] password;

    /**
     * Load the entries of keyStore. With a password, each key is checked to
     * be recoverable with it.
     */
    public void load(KeyStore keyStore, String password) {
        this.keyStore = keyStore;
        this.password = password == null ? null : password.toCharArray();
        try {
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    if (chain == null || chain.length == 0) {
                        continue;
                    }
                    if (this.password != null) {
                        keyStore.getKey(alias, this.password);
                    }
                    CertEntry identity = new PrivateKeyOperations(chain[0].getEncoded(), alias, null);
                    addEntry(identity, 4);
                    for (int i = 1; i < chain.length; i++) {
                        new CertEntry(chain[i].getEncoded(), alias).appendTo(identity, false);
                    }
                } else if (keyStore.isCertificateEntry(alias)) {
                    addEntry(new CertEntry(keyStore.getCertificate(alias).getEncoded(), alias), 1);
                }
            }
        } catch (UnrecoverableKeyException x) {
            throw new KeyStoreException2(3);
        } catch (NoSuchAlgorithmException x) {
            throw new KeyStoreException2(23);
        } catch (KeyStoreException2 x) {
            throw x;
        } catch (Exception x) {
            throw new KeyStoreException2(2);
        }
    }

    /** Load the entries of keyStore, whose keys work with the named provider. */
    public void open(KeyStore keyStore, String password, String providerName) {
        this.providerName = providerName;
        load(keyStore, password);
    }

    /** The entries whose usage has a flag of mask; -1 gives all. */
    public CertEntry[] getCertEntries(int mask) {
        List<CertEntry> result = new ArrayList<>();
        for (CertEntry e : sections[0].entries) {
            if (mask == -1 || (e.usage & mask) != 0) {
                result.add(e);
            }
        }
        return result.toArray(new CertEntry[0]);
    }

    public int getUsageFlags(CertEntry entry) {
        return entry.usage;
    }

    public void setUsageFlags(CertEntry entry, int usage) {
        entry.usage = usage;
    }

    /**
     * Whether the chain starting at entry holds a trusted entry, or ends at a
     * certificate issued by one.
     */
    public boolean isTrusted(CertEntry entry, boolean isServer) {
        for (CertEntry e = entry; e != null; e = e.getNext() == e ? null : e.getNext()) {
            for (CertEntry t : getCertEntries(1)) {
                if (e.sameCertificate(t)) {
                    return true;
                }
                if (e.getNext() == null) {
                    try {
                        t.linkSubject(new CertEntry(e.data, e.keyName), true);
                        return true;
                    } catch (KeyStoreException2 x) {
                        // not issued by this one
                    }
                }
            }
        }
        return false;
    }

    /** The private key of the entry under alias. */
    public PrivateKey loadPrivateKey(String keyName, String alias) {
        try {
            return (PrivateKey) keyStore.getKey(alias, password);
        } catch (Exception x) {
            throw new KeyStoreException2(3);
        }
    }
}
