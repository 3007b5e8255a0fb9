package com.ibm.net.ssl.www.protocol.https;

import java.net.URL;

/**
 * Supplies credentials for authentication schemes that the connection does
 * not get from java.net.Authenticator; given to
 * SecureHttpConnection.setAuthHandler.
 */
public interface AuthHandler {
    /** Whether this handler has credentials for the scheme. */
    boolean supports(String scheme);

    /** The encoded credentials for the URL, scheme and realm, or null. */
    String credentialsFor(URL url, String scheme, String realm);
}
