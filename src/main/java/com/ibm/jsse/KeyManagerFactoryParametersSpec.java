package com.ibm.jsse;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;

// Parameters of a KeyManagerFactory: the provider that does the key
// operations, the key store and its password.
public class KeyManagerFactoryParametersSpec implements ManagerFactoryParameters
{
    private String provider;
    private KeyStore keyStore;
    private char[] password;

    public KeyManagerFactoryParametersSpec(String provider, KeyStore keyStore, char[] password)
    {
        this.provider = provider;
        this.keyStore = keyStore;
        this.password = password;
    }

    public String getKeyManagerJCEProvider()
    {
        return provider;
    }

    public KeyStore getKeyManagerKS()
    {
        return keyStore;
    }

    public char[] getKeyManagerPWD()
    {
        return password;
    }
}
