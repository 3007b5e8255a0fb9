package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of http URLs: SecureHttpConnections, through the proxy named
 * by the http.proxyHost and http.proxyPort properties, if any.
 */
public class Handler extends URLStreamHandler {
    protected URLConnection openConnection(URL u) throws IOException {
        return new SecureHttpConnection(u, System.getProperty("http.proxyHost"),
                Integer.getInteger("http.proxyPort", 80).intValue());
    }

    protected int getDefaultPort() {
        return 80;
    }
}
