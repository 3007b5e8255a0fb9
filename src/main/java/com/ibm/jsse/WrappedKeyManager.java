package com.ibm.jsse;

import javax.net.ssl.KeyManager;

import com.ibm.sslite.ConnectionContext;

//
// A key manager that hands the SSL layer a context of its own.
//
final class WrappedKeyManager implements KeyManager
{
    ConnectionContext delegate;

    WrappedKeyManager(ConnectionContext delegate)
    {
        this.delegate = delegate;
    }
}
