/*
 * Presents an SslTransport as a FileOutputStream built on the transport's raw output descriptor.
 * Depending on the transport's directWrite flag, writes go either straight to that raw stream or
 * through the transport as records. close detaches the transport once and delegates to
 * closeStream; after that, flush and every write throw IOException.
 */
package com.ibm.sslite;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An SSL/TLS output stream.
 */
final class SslOutputStream extends FileOutputStream {
    private SslTransport connection;
    private byte[] oneByte = new byte[1];

    /**
     * Creates an output stream that shares the file descriptor of the
     * transport's underlying output stream.
     */
    SslOutputStream(SslTransport connection)
         throws IOException {
        // The cast requires connection.rawOutput to be a FileOutputStream, otherwise construction
        // fails with ClassCastException.
        super(((FileOutputStream)connection.rawOutput).getFD());
        this.connection = connection;
        oneByte = new byte[1];
    }

    public void close() throws IOException {
        SslTransport connection;
        // Nulling the field first makes repeated close calls harmless, and closeStream runs only
        // once.
        if ((connection = this.connection) != null) {
            this.connection = null;
            connection.closeStream();
        }
    }

    public void flush() throws IOException {
        SslTransport connection;
        if ((connection = this.connection) == null)
            throw new IOException(decode(""));
        // Only the raw stream is flushed; this class keeps no buffer of its own to drain.
        connection.rawOutput.flush();
    }

    /**
     * Synchronized because oneByte is shared; the cast keeps only the low 8 bits, so 256 is
     * written as 0 and 0x1FF as 0xFF.
     */
    public synchronized void write(int data) throws IOException {
        oneByte[0] = (byte)data;
        write(oneByte, 0, 1);
    }

    public void write(byte data[]) throws IOException {
        write(data, 0, data.length);
    }

    public void write(byte data[], int offset, int length)
         throws IOException {
        SslTransport connection;
        if ((connection = this.connection) == null)
            throw new IOException(decode(""));
        // With directWrite set, the bytes skip record framing and reach the raw stream unchanged.
        if (connection.directWrite) {
            connection.rawOutput.write(data, offset, length);
            return;
        }
        // Record type 23 carries application data
        connection.writeRecord(23,
                                data, offset, length,
                                1);
    }

    // Does nothing, so the shared file descriptor is not closed
    protected void finalize() {
    }

    /**
     * Uses the same index-mod-5 XOR scheme as the input stream, with its own five key values.
     */
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 90; break;
                case 1: key = 97; break;
                case 2: key = 75; break;
                case 3: key = 103; break;
                default: key = 68; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
