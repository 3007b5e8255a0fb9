/*
 * Bounds a response body to its Content-Length on the connection's shared stream, and calls the
 * client's finish once the last byte is read, so the client may serve another request.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A body of known length; at its end, or when closed, its client is done
 * with the response and may be kept for the next request.
 */
class CachedInputStream extends FilterInputStream {
    private long remaining;
    private HttpClient client;

    CachedInputStream(InputStream in, long length, HttpClient client) {
        super(in);
        remaining = length;
        this.client = client;
        // A zero-length body never reaches the end check in read, so the client is finished here.
        if (length == 0) {
            done();
        }
    }

    private void done() {
        if (client != null) {
            client.finish();
            client = null;
        }
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        // Capped at remaining so that no byte of the next response on the same connection is
        // taken.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n < 0) {
            remaining = 0;
            // The stream ended early, so the client is dropped without finish and is not kept.
            client = null;
            return -1;
        }
        remaining -= n;
        if (remaining == 0) {
            done();
        }
        return n;
    }

    public int available() throws IOException {
        return (int) Math.min(in.available(), remaining);
    }

    /**
     * Drains the rest of the body so that the client is finished.
     */
    public void close() throws IOException {
        byte[] b = new byte[512];
        while (read(b, 0, b.length) > 0) {
        }
    }
}
