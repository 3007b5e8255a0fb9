/*
 * Creates JsseServerSockets that all share one SslContextImpl. Each createServerSocket overload
 * passes its port, backlog and address straight to the matching JsseServerSocket constructor. Both
 * cipher suite lists are read from that same context each time they are asked for.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

//
// Makes JsseServerSockets of a context; made with no context (as the
// default server socket factory), of the default context.
//
public class JsseServerSocketFactory extends SSLServerSocketFactory
{
    private SslContextImpl params;

    public JsseServerSocketFactory()
    {
        // The no-argument constructor takes SslContextImpl.getInstance(), so a factory made by
        // reflection still has a context.
        this(SslContextImpl.getInstance());
    }

    JsseServerSocketFactory(SslContextImpl params)
    {
        this.params = params;
    }

    public ServerSocket createServerSocket() throws IOException
    {
        // The socket is unbound; the caller binds it later.
        return new JsseServerSocket(params);
    }

    public ServerSocket createServerSocket(int port) throws IOException
    {
        // A port given without a backlog gets a backlog of 50.
        return new JsseServerSocket(port, 50, params);
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException
    {
        return new JsseServerSocket(port, backlog, params);
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException
    {
        return new JsseServerSocket(port, backlog, address, params);
    }

    public String[] getDefaultCipherSuites()
    {
        // The default suites are the context's enabled ones. The supported suites below are every
        // suite the context has.
        return params.getEnabledCipherSuites();
    }

    public String[] getSupportedCipherSuites()
    {
        return params.getCipherSuites();
    }
}
