package com.ibm.jsse;

import java.io.FilterOutputStream;
import java.io.IOException;

//
// The output stream of a JsseSocket whose plain socket writes to a file
// stream: the engine's stream over the same file descriptor.
//
final class FileBackedOutputStream extends FilterOutputStream
{
    FileBackedOutputStream(JsseSocket socket) throws IOException
    {
        super(null);
        socket.ensureEngine();
        out = socket.engine.getOutputStream();
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
    }
}
