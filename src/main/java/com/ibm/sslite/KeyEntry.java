package com.ibm.sslite;

/**
 * A named private key, kept in its encoded form.
 */
public class KeyEntry {
    String name;
    byte[] encoded;
    /** Whether a key store writes this key when it is serialized. */
    boolean persistent;

    public KeyEntry(String name, byte[] encoded, boolean persistent) {
        this.name = name;
        this.encoded = encoded;
        this.persistent = persistent;
    }

    /** The serialized form: name length, name, key length, key. */
    byte[] toBytes() {
        byte[] n = ByteCodec.toBytes(name);
        byte[] b = new byte[8 + n.length + encoded.length];
        ByteCodec.putInt(n.length, b, 0);
        System.arraycopy(n, 0, b, 4, n.length);
        ByteCodec.putInt(encoded.length, b, 4 + n.length);
        System.arraycopy(encoded, 0, b, 8 + n.length, encoded.length);
        return b;
    }
}
