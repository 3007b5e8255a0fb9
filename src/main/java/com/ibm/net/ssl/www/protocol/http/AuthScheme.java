package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An authentication scheme with its credentials, for a server (type 's':
 * its host, port, realm and the path it covers) or a proxy (type 'p': its
 * host, port and realm). Completed schemes are kept and found again for
 * later requests.
 */
abstract class AuthScheme implements Cloneable {
    private static final List<AuthScheme> kept = new ArrayList<>();

    char type;
    char schemeCode;
    String host;
    int port;
    String path;
    String realmName;

    AuthScheme(char type, char schemeCode, URL url, String realm) {
        this(type, schemeCode, url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort(), realm);
        path = normalizePath(url.getPath());
    }

    AuthScheme(char type, char schemeCode, String host, int port, String realm) {
        this.type = type;
        this.schemeCode = schemeCode;
        this.host = host;
        this.port = port;
        realmName = realm;
    }

    /** The directory part of a path: up to and with its last '/'. */
    static String normalizePath(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "/" : path.substring(0, slash + 1);
    }

    private static int port(URL url) {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }

    /** The kept server scheme whose path covers the URL, the longest first. */
    static synchronized AuthScheme find(URL url) {
        AuthScheme found = null;
        for (AuthScheme a : kept) {
            if (a.type == 's' && a.host.equalsIgnoreCase(url.getHost()) && a.port == port(url)
                    && a.path != null && url.getPath().startsWith(a.path)
                    && (found == null || a.path.length() > found.path.length())) {
                found = a;
            }
        }
        return found;
    }

    /** The kept server scheme for the URL's server, realm and scheme. */
    static synchronized AuthScheme find(URL url, String realm, char scheme) {
        for (AuthScheme a : kept) {
            if (a.type == 's' && a.host.equalsIgnoreCase(url.getHost()) && a.port == port(url)
                    && a.schemeCode == scheme && realm.equals(a.realmName)) {
                return a;
            }
        }
        return null;
    }

    /** The kept scheme of a proxy. */
    static synchronized AuthScheme find(String host, int port) {
        for (AuthScheme a : kept) {
            if (a.type == 'p' && a.host.equalsIgnoreCase(host) && a.port == port) {
                return a;
            }
        }
        return null;
    }

    /** The kept scheme of a proxy for a realm and scheme. */
    static synchronized AuthScheme find(String host, int port, String realm, char scheme) {
        AuthScheme a = find(host, port);
        return a != null && a.schemeCode == scheme && realm.equals(a.realmName) ? a : null;
    }

    /** Keep this scheme for later requests, in place of one for the same realm and path. */
    synchronized void complete() {
        synchronized (AuthScheme.class) {
            for (int i = kept.size() - 1; i >= 0; i--) {
                AuthScheme a = kept.get(i);
                if (a == this || a.type == type && a.host.equalsIgnoreCase(host) && a.port == port
                        && a.realmName.equals(realmName) && (path == null ? a.path == null : path.equals(a.path))) {
                    kept.remove(i);
                }
            }
            kept.add(this);
        }
    }

    /** Drop this scheme: its credentials failed. */
    void reset() {
        synchronized (AuthScheme.class) {
            kept.remove(this);
        }
    }

    /** The attempt with this scheme is over without success. */
    void release() {
        reset();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /** Whether the header can be sent before the server asks for it. */
    abstract boolean isRequestable();

    /** Whether a new challenge can be answered again with these credentials. */
    boolean isRequestable(String challenge) {
        return parseAuthenticationInfo(challenge);
    }

    abstract String getHeaderName();

    abstract String getAuthHeader(URL url, String method);

    abstract boolean parseAuthenticationInfo(String info);

    /** Check the authentication information of a response. */
    abstract void checkAuthenticationInfo(String info, String method, URL url) throws IOException;

    abstract boolean addAuthHeader(SecureHttpConnection conn, HeaderBlock challenge, String header);

    /** Answer a challenge: put this scheme's header on the connection's request. */
    boolean checkAuthenticationInfo(SecureHttpConnection conn, HeaderBlock challenge, String header) {
        return addAuthHeader(conn, challenge, header);
    }
}
