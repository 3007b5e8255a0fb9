package com.ibm.sslite;

/**
 * Key store that can be loaded from, and serialized to, a byte array.
 */
public class SslKeyStore extends ConnectionContext {

/**
 * Not supported by this key store; always throws.
 */
    public void storeEntry(String name, byte[] cert, byte[] key) {
        throw new KeyStoreException2(1);
    }

/**
 * Creates an entry from the given one. Only entries of type 0 are
 * accepted; the created entry gets mode 1.
 */
    public CertEntry createEntry(CertEntry key, String what) {
        if (key.entryType == 0 && key.entryType != 5) {
            CertEntry entry = super.createEntry(key, what);
            entry.storeMode = 1;
            return entry;
        }
        throw new KeyStoreException2(1);
    }

/**
 * Load CertEntries and KeyEntries from a byte array created by serialize().
 */
    public synchronized void load(byte serializedBytes[]) throws KeyStoreException2 {
        Object entries[] = ObjectCodec.deserialize(serializedBytes);
        if (entries == null)
                throw new KeyStoreException2( 2 );
        int entryCount = entries.length;
        Object entry;

        // Put CertEntries in place before KeyEntries.
        for (int i = 0; i < entryCount; i += 1)
            if ((entry = entries[i]) != null && entry instanceof CertEntry) {
                CertEntry cert = createEntry((CertEntry)entry, null);
                addEntry(cert, 1);
            }

        for (int i = 0; i < entryCount; i += 1)
            if ((entry = entries[i]) != null && entry instanceof KeyEntry) {
                try {
                    addKey((KeyEntry)entry, true);
                } catch (KeyStoreException2 e) {
                    ;
                }
            }
    }

/**
 * Serialize all the sections and the persistent key entries of this
 * key store.
 */
    public synchronized byte[] serialize()
    throws KeyStoreException2 {
        int initialAllocation = 3072 * sectionCount;
        byte allBytes[] = new byte[initialAllocation];
        byte bytes[] = header;
        int count = 0;
        int nextSection = -1;
        int s = 0;
        KeyEntry entries[] = null;
        int entryIndex = 0;
        for (;;) {
            // Extend allBytes array as necessary
            int l = bytes == null ? 0 : bytes.length;
            if (l + count + 4 >= allBytes.length || nextSection >= sectionCount) {
                byte grownBytes[] = new byte[nextSection < sectionCount
                                                                ?
                                    count + l + 10240
                                                                :
                                    count + l + 10
                                    ];
                System.arraycopy(allBytes, 0, grownBytes, 0, count);
                allBytes = grownBytes;
            }
            if (l > 0)
                System.arraycopy(bytes, 0, allBytes, count, bytes.length);
            count += l;
            if (s < sectionCount) {
                bytes = sections[s++].encode();
                continue;
            }
            if (nextSection < 0) {      // First time only
                ByteCodec.putInt(41344, allBytes, count);
                count += 4;
                nextSection = 0;
            }
            if (nextSection >= sectionCount && (entries == null || entryIndex >= entries.length)) {
                allBytes[ allBytes.length - 8] = '1';
                return allBytes;
            }
            // Get the entries of the next section
            bytes = null;
            if (entries == null || entryIndex >= entries.length) {
                entryIndex = 0;
                entries = sections[nextSection++].getKeyEntries();
            }
            if (entries != null && entryIndex < entries.length
                && entries[entryIndex++].persistent) {
                bytes = entries[entryIndex - 1].toBytes();
            }
        }
    }

    private static final byte[] header =
        ByteCodec.toBytes(decode(""));

    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 18; break;
                case 1: key = 2; break;
                case 2: key = 32; break;
                case 3: key = 14; break;
                default: key = 96; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
