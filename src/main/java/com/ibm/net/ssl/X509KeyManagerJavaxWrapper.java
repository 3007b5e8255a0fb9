/*
 * Lets an older key manager serve as a javax.net.ssl.X509KeyManager. Most methods forward
 * unchanged. The socket argument is dropped, and a list of client key types is reduced to
 * single-type calls.
 */
package com.ibm.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * An older key manager as a javax.net.ssl.X509KeyManager.
 */
public class X509KeyManagerJavaxWrapper implements javax.net.ssl.X509KeyManager
{
    private X509KeyManager keyManager;

    public X509KeyManagerJavaxWrapper(X509KeyManager keyManager)
    {
        this.keyManager = keyManager;
    }

    /**
     * Returns the wrapped older manager.
     */
    public Object unWrap()
    {
        return keyManager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return keyManager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
    {
        // Tries the key types in order and returns the first alias found. For example, with
        // {"RSA", "EC"}, if RSA gives null and EC gives "k1", the result is "k1". A null or empty
        // list, or no match at all, gives null.
        for (int i = 0; keyTypes != null && i < keyTypes.length; i++)
        {
            String alias = keyManager.chooseClientAlias(keyTypes[i], issuers);
            if (alias != null)
                return alias;
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return keyManager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        // The older interface takes no socket, so the socket is not used in choosing.
        return keyManager.chooseServerAlias(keyType, issuers);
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
