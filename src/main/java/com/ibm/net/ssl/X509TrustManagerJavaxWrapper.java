/*
 * Lets an older trust manager serve as a javax.net.ssl.X509TrustManager. Each yes-or-no answer
 * becomes a normal return or a CertificateException. The authType is ignored, since the older
 * interface has no place for it.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * An older trust manager as a javax.net.ssl.X509TrustManager.
 */
public class X509TrustManagerJavaxWrapper implements javax.net.ssl.X509TrustManager
{
    private X509TrustManager trustManager;

    public X509TrustManagerJavaxWrapper(X509TrustManager trustManager)
    {
        this.trustManager = trustManager;
    }

    public Object unWrap()
    {
        return trustManager;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // A false answer throws a CertificateException with no message, so the failure carries no
        // reason.
        if (!trustManager.isClientTrusted(chain))
            throw new CertificateException();
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        if (!trustManager.isServerTrusted(chain))
            throw new CertificateException();
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        // The wrapped manager's array is returned unchanged.
        return trustManager.getAcceptedIssuers();
    }
}
