package com.ibm.jsse;

import java.io.FilterInputStream;
import java.io.IOException;

//
// The input stream of a JsseSocket whose plain socket reads from a file
// stream: the engine's stream over the same file descriptor.
//
final class FileBackedInputStream extends FilterInputStream
{
    FileBackedInputStream(JsseSocket socket) throws IOException
    {
        super(null);
        socket.ensureEngine();
        in = socket.engine.getInputStream();
    }
}
