package com.ibm.sslite;

import java.io.ByteArrayOutputStream;

/**
 * The certificates and keys of a connection, kept in sections, and the
 * callbacks through which the SSL layer asks for identities, trust and
 * random bytes. The callbacks here answer that there is none; subclasses
 * answer from their managers.
 */
public class ConnectionContext {
    EntrySection[] sections = {new EntrySection()};
    int sectionCount = 1;

    /** Add an entry with the given usage flags (1 trusted, 4 identity). */
    public void addEntry(CertEntry entry, int usage) {
        entry.parent = this;
        entry.usage = usage;
        sections[0].entries.add(entry);
    }

    /** Create an entry of this context from the given one, named what. */
    public CertEntry createEntry(CertEntry key, String what) {
        CertEntry entry = new CertEntry(key.data, key.key, what);
        entry.parent = this;
        return entry;
    }

    /** Add a key; a key whose name is taken already is refused. */
    public void addKey(KeyEntry key, boolean persistent) {
        for (KeyEntry k : sections[0].keys) {
            if (k.name.equals(key.name)) {
                throw new KeyStoreException2(1);
            }
        }
        key.persistent = persistent;
        sections[0].keys.add(key);
    }

    /** The name under which an entry's key is found. */
    public Object resolveName(Object entry, boolean forKey) {
        return ((CertEntry) entry).keyName;
    }

    /**
     * The subject names of the trusted entries, each as a two-byte length
     * followed by the DER name.
     */
    public byte[] trustedIssuersBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (CertEntry e : sections[0].entries) {
            if ((e.usage & 1) != 0) {
                writeName(out, e.certificate.getSubjectX500Principal());
            }
        }
        return out.toByteArray();
    }

    /** Write a name to a list of names: a two-byte length, then the DER name. */
    static void writeName(ByteArrayOutputStream out, javax.security.auth.x500.X500Principal principal) {
        byte[] name = principal.getEncoded();
        out.write(name.length >> 8);
        out.write(name.length);
        out.write(name, 0, name.length);
    }

    public byte[] randomBytes(int size) {
        return null;
    }

    public CertEntry[] chooseIdentities(byte[] issuers, int offset, int length, int sc, boolean server) {
        return null;
    }

    public CertEntry chooseIdentity(int sc, boolean hs, boolean server) {
        return null;
    }

    public boolean verifyCertificateChain(CertEntry chain, boolean client) {
        return false;
    }
}
