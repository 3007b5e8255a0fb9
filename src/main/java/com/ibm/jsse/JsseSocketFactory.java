/*
 * Creates JsseSockets that all share one SslContextImpl. Each overload passes the remote host, the
 * port and any local address and port straight to the matching JsseSocket constructor. The cipher
 * suite lists are read from that same context, so changing the context's enabled suites changes
 * what getDefaultCipherSuites returns.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

//
// Makes JsseSockets of a context; made with no context (as the default
// socket factory), of the default context.
//
public class JsseSocketFactory extends SSLSocketFactory
{
    private SslContextImpl params;

    public JsseSocketFactory()
    {
        this(SslContextImpl.getInstance());
    }

    JsseSocketFactory(SslContextImpl params)
    {
        this.params = params;
    }

    public Socket createSocket() throws IOException
    {
        // The socket is unconnected; the caller must connect it before any data flows.
        return new JsseSocket(params);
    }

    public Socket createSocket(String host, int port) throws IOException
    {
        // The String and InetAddress forms differ only in how the remote host is named.
        return new JsseSocket(host, port, params);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return new JsseSocket(host, port, params);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return new JsseSocket(host, port, localAddress, localPort, params);
    }

    public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return new JsseSocket(host, port, localAddress, localPort, params);
    }

    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        // Layers TLS over a socket that is already connected. The host and port name the peer, and
        // autoClose decides whether closing this socket also closes s.
        return new JsseSocket(s, host, port, params, autoClose);
    }

    public String[] getDefaultCipherSuites()
    {
        // The default suites are the enabled subset of the context; the supported suites are all
        // of them.
        return params.getEnabledCipherSuites();
    }

    public String[] getSupportedCipherSuites()
    {
        return params.getCipherSuites();
    }
}
