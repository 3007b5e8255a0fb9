package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The body of a request, kept until the request is sent with its length.
 */
class RequestBodyStream extends ByteArrayOutputStream {
    private boolean closed;

    public synchronized void write(byte[] b, int off, int len) {
        if (!closed) {
            super.write(b, off, len);
        }
    }

    public synchronized void write(int b) {
        if (!closed) {
            super.write(b);
        }
    }

    public void close() throws IOException {
        closed = true;
    }
}
