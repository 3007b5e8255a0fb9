package com.ibm.net.ssl.www.protocol.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A body in chunked transfer coding; after its last chunk and trailer its
 * client is done with the response and may be kept for the next request.
 */
class ChunkedInputStream extends FilterInputStream {
    private int remaining;
    private boolean eof;
    private HttpClient client;

    ChunkedInputStream(InputStream in, HttpClient client) {
        super(in);
        this.client = client;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (eof) {
            return -1;
        }
        if (remaining == 0) {
            String size = HttpClient.readLine(in);
            if (size.length() == 0) {
                size = HttpClient.readLine(in); // the end of the previous chunk
            }
            int semi = size.indexOf(';');
            remaining = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
            if (remaining == 0) {
                while (HttpClient.readLine(in).length() > 0) {
                    // trailer
                }
                eof = true;
                client.finish();
                return -1;
            }
        }
        int n = in.read(b, off, Math.min(len, remaining));
        if (n < 0) {
            throw new IOException("chunked body ended early");
        }
        remaining -= n;
        return n;
    }

    public int available() throws IOException {
        return Math.min(in.available(), remaining);
    }

    public void close() throws IOException {
        byte[] b = new byte[512];
        while (read(b, 0, b.length) > 0) {
        }
    }
}
