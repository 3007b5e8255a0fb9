/*
 * Presents the data of an SslTransport as a FileInputStream: the stream is built on the
 * transport's raw input file descriptor, but every read and available call goes through the
 * transport rather than the descriptor. close detaches the transport and hands the close to it,
 * after which reads throw IOException.
 */
package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * An SSL/TLS input stream.
 */
final class SslInputStream extends FileInputStream {
    private SslTransport connection;
    private byte[] oneByte;

    SslInputStream(SslTransport connection)
         throws IOException {
        // The cast requires connection.rawInput to be a FileInputStream; any other stream type
        // makes construction fail with ClassCastException.
        super(((FileInputStream)connection.rawInput).getFD());
        this.connection = connection;
        oneByte = new byte[1];
    }

    public void close() throws IOException {
        // Releases the transport instead of closing the shared file
        // descriptor.
        SslTransport connection;
        // Clearing the field before calling closeStream means a second close finds null and does
        // nothing, so the transport is released only once per stream.
        if ((connection = this.connection) != null) {
            this.connection = null;
            connection.closeStream();
        }
    }

    public int read(byte readBuffer[]) throws IOException {
        return read(readBuffer, 0, readBuffer.length);
    }

    /**
     * Synchronized because the oneByte buffer is shared; masking with 0xff turns the byte -1 into
     * 255, so a data byte is never mistaken for end of stream.
     */
    public synchronized int read() throws IOException {
        int n = read(oneByte, 0, 1);
        if (n == -1)
            return -1;
        return oneByte[0] & 0xff;
    }

    public int read(byte readBuffer[], int offset, int length)
         throws IOException {
        SslTransport connection;
        if ((connection = this.connection) == null)
            throw new IOException(decode(""));
        return connection.read(readBuffer, offset, length);
    }

    public int available() throws IOException {
        SslTransport connection;
        if ((connection = this.connection) == null)
            throw new IOException(decode(""));
        return connection.available();
    }

    /**
     * Skips one read call per byte, so n=1000 costs up to 1000 calls; it stops early at end of
     * stream, returns the count actually skipped, and returns 0 when n is zero or less.
     */
    public synchronized long skip(long n) throws IOException {
        long i;
        for (i = 0; i < n; ++i) {
            if (read() < 0)
                break;
        }
        return i;
    }

    // Does nothing, so the shared file descriptor is not closed
    protected void finalize() {
    }

    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 105; break;
                case 1: key = 33; break;
                case 2: key = 22; break;
                case 3: key = 106; break;
                default: key = 12; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
