package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * The record layer of a connection: application data read from and written
 * to the TLS socket layered over the plain one, whose raw streams it keeps.
 */
public class SslTransport {
    protected Socket plainSocket;
    /** The TLS socket over plainSocket, once the engine has made it. */
    protected SSLSocket socket;
    InputStream rawInput;
    OutputStream rawOutput;
    /** When set, written data bypasses the records and goes to rawOutput. */
    boolean directWrite;

    SslTransport(Socket plainSocket) throws IOException {
        this.plainSocket = plainSocket;
        rawInput = plainSocket.getInputStream();
        rawOutput = plainSocket.getOutputStream();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return socket.getInputStream().read(b, off, len);
    }

    public int available() throws IOException {
        return socket.getInputStream().available();
    }

    /**
     * Write data in a record of the given type; only application data (23)
     * is written by the caller. Flag 1 flushes.
     */
    public void writeRecord(int type, byte[] data, int off, int len, int flags) throws IOException {
        if (type != 23) {
            throw new IOException("record type " + type);
        }
        OutputStream out = socket.getOutputStream();
        out.write(data, off, len);
        if ((flags & 1) != 0) {
            out.flush();
        }
    }

    public void flush() throws IOException {
        socket.getOutputStream().flush();
    }

    /** Closing a stream of the connection closes the connection. */
    void closeStream() throws IOException {
        socket.close();
    }

    /** Streams sharing the plain socket's file descriptor, where it has one. */
    public InputStream getInputStream() throws IOException {
        return new SslInputStream(this);
    }

    public OutputStream getOutputStream() throws IOException {
        return new SslOutputStream(this);
    }
}
