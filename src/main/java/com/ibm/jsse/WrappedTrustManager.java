/*
 * Exposes a ConnectionContext as an X509TrustManager. Each check turns the chain into CertEntry
 * form and asks the context's verifyCertificateChain. A false answer becomes a
 * CertificateException with no message.
 */
package com.ibm.jsse;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.CertEntry;
import com.ibm.sslite.ConnectionContext;

//
// A trust manager that hands the SSL layer a context of its own, and
// checks chains with that context's callback.
//
final class WrappedTrustManager implements X509TrustManager
{
    ConnectionContext delegate;

    WrappedTrustManager(ConnectionContext delegate)
    {
        this.delegate = delegate;
    }

    private void check(X509Certificate[] chain, boolean client) throws CertificateException
    {
        // The second argument is the only thing that tells a client check from a server check. The
        // authType parameter is never read.
        if (!delegate.verifyCertificateChain(CertEntry.chainOf(chain), client))
            throw new CertificateException();
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // Client checks pass false and server checks pass true.
        check(chain, false);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        check(chain, true);
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        // An empty array is returned, so no acceptable issuers are advertised.
        return new X509Certificate[0];
    }
}
