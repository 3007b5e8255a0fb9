package com.ibm.jsse;

import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.util.HashMap;

// Privileged action: read the key and trust store settings into a map, by
// their system property names; a setting that is not given is empty, and a
// store type that is not given is the default type.
class ConfigPropertiesLoader implements PrivilegedAction
{
    private static final String[] names = {
        "java.home",
        "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword",
        "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"};

    private static final String[] typeNames = {
        "javax.net.ssl.keyStoreType", "javax.net.ssl.trustStoreType"};

    private HashMap map;

    ConfigPropertiesLoader(HashMap map)
    {
        this.map = map;
    }

    public Object run()
    {
        for (int i = 0; i < names.length; i++)
        {
            map.put(names[i], System.getProperty(names[i], ""));
        }
        for (int i = 0; i < typeNames.length; i++)
        {
            map.put(typeNames[i], System.getProperty(typeNames[i], KeyStore.getDefaultType()));
        }
        return null;
    }
}
