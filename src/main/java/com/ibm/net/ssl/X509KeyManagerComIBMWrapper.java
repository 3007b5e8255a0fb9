/*
 * Lets a javax.net.ssl.X509KeyManager serve callers of the older interface. Most methods forward
 * unchanged. The two choose methods adapt the older arguments: they give a single key type and no
 * socket.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A javax.net.ssl.X509KeyManager as an older key manager.
 */
public class X509KeyManagerComIBMWrapper implements X509KeyManager
{
    private javax.net.ssl.X509KeyManager keyManager;

    public X509KeyManagerComIBMWrapper(javax.net.ssl.X509KeyManager keyManager)
    {
        this.keyManager = keyManager;
    }

    /**
     * Returns the wrapped manager, so callers can reach the original object behind this adapter.
     */
    public Object unWrap()
    {
        return keyManager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return keyManager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String keyType, Principal[] issuers)
    {
        // The single key type becomes a one-element array, and the socket is null because the
        // older call has none.
        return keyManager.chooseClientAlias(new String[] {keyType}, issuers, null);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return keyManager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers)
    {
        // The socket passed on is null.
        return keyManager.chooseServerAlias(keyType, issuers, null);
    }

    public X509Certificate[] getCertificateChain(String alias)
    {
        return keyManager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias)
    {
        return keyManager.getPrivateKey(alias);
    }
}
