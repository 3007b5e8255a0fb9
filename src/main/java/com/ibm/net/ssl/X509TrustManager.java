package com.ibm.net.ssl;

import java.security.cert.X509Certificate;

/**
 * The older trust manager interface: whether a chain is trusted.
 */
public interface X509TrustManager
{
    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
