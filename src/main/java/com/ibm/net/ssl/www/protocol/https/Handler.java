package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.SecureHttpConnection;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of https URLs: SecureHttpConnections, through the proxy named
 * by the https.proxyHost and https.proxyPort properties, if any.
 */
public class Handler extends URLStreamHandler {
    protected URLConnection openConnection(URL u) throws IOException {
        return new SecureHttpConnection(u, System.getProperty("https.proxyHost"),
                Integer.getInteger("https.proxyPort", 443).intValue());
    }

    protected int getDefaultPort() {
        return 443;
    }
}
