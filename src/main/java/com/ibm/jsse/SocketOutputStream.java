package com.ibm.jsse;

import java.io.IOException;
import java.io.OutputStream;

//
// The output stream of a JsseSocket: application data records through its
// engine, whose handshake runs at the first write.
//
final class SocketOutputStream extends OutputStream
{
    private JsseSocket socket;

    SocketOutputStream(JsseSocket socket)
    {
        this.socket = socket;
    }

    public void write(int b) throws IOException
    {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        socket.ensureEngine();
        socket.engine.writeRecord(23, b, off, len, 1);
    }

    public void flush() throws IOException
    {
        if (socket.engine != null)
            socket.engine.flush();
    }

    public void close() throws IOException
    {
        socket.close();
    }
}
