package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;

//
// The input stream of a JsseSocket: application data from its engine,
// whose handshake runs at the first read.
//
final class SocketInputStream extends InputStream
{
    private JsseSocket socket;
    private byte[] one = new byte[1];

    SocketInputStream(JsseSocket socket)
    {
        this.socket = socket;
    }

    public int read() throws IOException
    {
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        socket.ensureEngine();
        return socket.engine.read(b, off, len);
    }

    public int available() throws IOException
    {
        socket.ensureEngine();
        return socket.engine.available();
    }

    public void close() throws IOException
    {
        socket.close();
    }
}
