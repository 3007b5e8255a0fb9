package com.ibm.sslite;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads back the entries a key store serialized: the sections' certificates,
 * the marker 41344, then the keys.
 */
class ObjectCodec {
    /** The CertEntries and KeyEntries in bytes, or null if bytes are malformed. */
    static Object[] deserialize(byte[] bytes) {
        List<Object> objects = new ArrayList<>();
        try {
            int off = 0;
            for (int count; (count = ByteCodec.getInt(bytes, off)) != 41344; ) {
                off += 4;
                for (int i = 0; i < count; i++) {
                    int len = ByteCodec.getInt(bytes, off);
                    byte[] der = new byte[len];
                    System.arraycopy(bytes, off + 4, der, 0, len);
                    objects.add(new CertEntry(der, null));
                    off += 4 + len;
                }
            }
            off += 4;
            // the keys end where no whole key follows (the trailer)
            for (int len; off + 8 <= bytes.length && (len = ByteCodec.getInt(bytes, off)) > 0
                    && len <= bytes.length - off - 8; ) {
                String name = new String(bytes, off + 4, len, java.nio.charset.StandardCharsets.UTF_8);
                off += 4 + len;
                byte[] key = new byte[ByteCodec.getInt(bytes, off)];
                System.arraycopy(bytes, off + 4, key, 0, key.length);
                off += 4 + key.length;
                objects.add(new KeyEntry(name, key, true));
            }
        } catch (RuntimeException x) {
            return null;
        }
        return objects.toArray();
    }
}
