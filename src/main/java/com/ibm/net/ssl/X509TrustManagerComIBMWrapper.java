/*
 * Lets a javax.net.ssl.X509TrustManager serve callers of the older yes-or-no interface. Each check
 * calls the matching checkXxxTrusted and turns its outcome into a boolean. Issuers are forwarded
 * unchanged.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A javax.net.ssl.X509TrustManager as an older trust manager; the older
 * interface names no authentication type, so it checks with "UNKNOWN".
 */
public class X509TrustManagerComIBMWrapper implements X509TrustManager
{
    private javax.net.ssl.X509TrustManager trustManager;

    public X509TrustManagerComIBMWrapper(javax.net.ssl.X509TrustManager trustManager)
    {
        this.trustManager = trustManager;
    }

    public Object unWrap()
    {
        // Returns the wrapped manager.
        return trustManager;
    }

    public boolean isClientTrusted(X509Certificate[] chain)
    {
        // Only CertificateException becomes false. Any other exception thrown by the check passes
        // through to the caller.
        try
        {
            trustManager.checkClientTrusted(chain, "UNKNOWN");
            return true;
        }
        catch (CertificateException e)
        {
            return false;
        }
    }

    public boolean isServerTrusted(X509Certificate[] chain)
    {
        try
        {
            // A normal return counts as trusted.
            trustManager.checkServerTrusted(chain, "UNKNOWN");
            return true;
        }
        catch (CertificateException e)
        {
            return false;
        }
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        // Whatever the wrapped manager gives is returned as is, with no copy.
        return trustManager.getAcceptedIssuers();
    }
}
