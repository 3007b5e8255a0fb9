package com.ibm.sslite;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of a connection context: its certificate entries and keys.
 */
class EntrySection {
    final List<CertEntry> entries = new ArrayList<>();
    final List<KeyEntry> keys = new ArrayList<>();

    /** The certificates of this section: a count, then each as length and DER. */
    byte[] encode() {
        int size = 4;
        for (CertEntry e : entries) {
            size += 4 + e.data.length;
        }
        byte[] b = new byte[size];
        ByteCodec.putInt(entries.size(), b, 0);
        int off = 4;
        for (CertEntry e : entries) {
            ByteCodec.putInt(e.data.length, b, off);
            System.arraycopy(e.data, 0, b, off + 4, e.data.length);
            off += 4 + e.data.length;
        }
        return b;
    }

    KeyEntry[] getKeyEntries() {
        return keys.toArray(new KeyEntry[0]);
    }
}
