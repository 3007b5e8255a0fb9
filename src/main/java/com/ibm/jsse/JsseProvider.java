package com.ibm.jsse;

import java.security.Provider;

//
// The provider: SSL contexts for each protocol mode, and the key and trust
// manager factories. The default socket factories are JsseSocketFactory and
// JsseServerSocketFactory, named in the ssl.SocketFactory.provider and
// ssl.ServerSocketFactory.provider security properties.
//
public final class JsseProvider extends Provider
{
    public JsseProvider()
    {
        super("Jsse", "1.0", "SSL contexts, sockets, key and trust managers");
        put("SSLContext.TLS", ProtocolV0Context.class.getName());
        put("SSLContext.SSL", ProtocolV10Context.class.getName());
        put("SSLContext.TLSv1.2", ProtocolV20Context.class.getName());
        put("SSLContext.TLSv1.3", ProtocolV30Context.class.getName());
        put("SSLContext.TLSv1.1", ProtocolV31Context.class.getName());
        put("KeyManagerFactory.X509", KeyManagerFactoryImpl.class.getName());
        put("TrustManagerFactory.X509", TrustManagerFactoryImpl.class.getName());
    }
}
