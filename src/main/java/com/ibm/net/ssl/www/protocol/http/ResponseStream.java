package com.ibm.net.ssl.www.protocol.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a response as the connection gives it; at its end the
 * authentication information of the response is checked.
 */
class ResponseStream extends FilterInputStream {
    private SecureHttpConnection connection;

    ResponseStream(SecureHttpConnection connection, InputStream in) {
        super(in);
        this.connection = connection;
    }

    public int read() throws IOException {
        int b = super.read();
        if (b < 0) {
            ended();
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n < 0) {
            ended();
        }
        return n;
    }

    private void ended() throws IOException {
        if (connection != null) {
            SecureHttpConnection.processAuthResponseOf(connection, false);
            connection = null;
        }
    }
}
