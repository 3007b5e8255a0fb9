/*
 * Carries one protocol mode, fixed by the constructor, and on each engineInit builds a new
 * SslContextImpl in that mode from the key managers, trust managers and random source. The socket
 * factories handed out afterwards are bound to whichever context exists when they are asked for.
 * SSLEngine creation and session contexts are not offered.
 */
package com.ibm.jsse;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

//
// SSLContext implementation: each init makes an SslContextImpl with the
// protocol mode of the subclass, whose socket factories make JsseSockets.
//
public class SSLContextImpl extends SSLContextSpi
{
    /**
     * The mode is passed unchanged to every SslContextImpl this object creates.
     */
    private int mode;
    private SslContextImpl context;

    SSLContextImpl(int mode)
    {
        this.mode = mode;
    }

    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random)
        throws KeyManagementException
    {
        // The new context is fully initialized before it is stored. If initialize throws, the
        // context from any earlier init stays in place.
        SslContextImpl c = new SslContextImpl(mode);
        c.initialize(km, tm, random);
        context = c;
    }

    protected SSLSocketFactory engineGetSocketFactory()
    {
        // A factory asked for before engineInit is given a null context.
        return new JsseSocketFactory(context);
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory()
    {
        return new JsseServerSocketFactory(context);
    }

    protected SSLEngine engineCreateSSLEngine()
    {
        // Both engine methods throw, so this provider gives sockets only, never SSLEngines.
        throw new UnsupportedOperationException();
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port)
    {
        throw new UnsupportedOperationException();
    }

    protected SSLSessionContext engineGetServerSessionContext()
    {
        // No session context is exposed on either side; callers get null.
        return null;
    }

    protected SSLSessionContext engineGetClientSessionContext()
    {
        return null;
    }
}
