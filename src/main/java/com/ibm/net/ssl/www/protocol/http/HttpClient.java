package com.ibm.net.ssl.www.protocol.http;

import com.ibm.net.ssl.www.protocol.https.HeaderTable;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

/**
 * One connection to an HTTP server, directly or through a proxy: sends
 * requests and reads responses. An https connection runs over the default
 * SSL socket factory of HttpsURLConnection; through a proxy, once the
 * tunnel is open. Clients whose responses allow it are kept for the next
 * request to the same server.
 */
class HttpClient {
    private static final Map<String, LinkedList<HttpClient>> idle = new HashMap<>();

    private URL url;
    private String proxyHost;
    private int proxyPort = -1;
    private Socket socket;
    private PrintStream out;
    private InputStream in;
    private InputStream body;
    private boolean keepAlive = true;
    /** An https connection through a proxy whose TLS waits for the tunnel. */
    private boolean tunnel;
    boolean inUse;
    /** Taken from the kept clients: its server may have closed it while it was idle. */
    boolean reused;
    /** The requests go through a proxy. */
    boolean usingProxy;

    HttpClient(URL url, String proxyHost, int proxyPort) throws IOException {
        this.url = url;
        boolean https = "https".equals(url.getProtocol());
        if (proxyHost != null) {
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
            usingProxy = true;
            tunnel = https;
            socket = new Socket(proxyHost, proxyPort);
        } else if (https) {
            socket = HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(url.getHost(), port(url));
            ((SSLSocket) socket).startHandshake();
        } else {
            socket = new Socket(url.getHost(), port(url));
        }
        streams();
    }

    private void streams() throws IOException {
        out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, "ISO-8859-1");
        in = new BufferedInputStream(socket.getInputStream());
    }

    private static int port(URL u) {
        return u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
    }

    private static String server(URL u, String proxyHost, int proxyPort) {
        return u.getProtocol() + "://" + u.getHost() + ":" + port(u) + " " + proxyHost + ":" + proxyPort;
    }

    /** A kept client of the server of url, or a new one, through the proxy (none if proxyHost is null). */
    static HttpClient open(URL url, String proxyHost, int proxyPort) throws IOException {
        proxyPort = proxyHost == null ? -1 : proxyPort;
        synchronized (idle) {
            LinkedList<HttpClient> kept = idle.get(server(url, proxyHost, proxyPort));
            while (kept != null && !kept.isEmpty()) {
                HttpClient c = kept.removeLast();
                if (!c.socket.isClosed()) {
                    c.url = url;
                    c.reused = true;
                    return c;
                }
            }
        }
        return new HttpClient(url, proxyHost, proxyPort);
    }

    /** A new client, through the protocol's proxy when proxied. */
    static HttpClient open(URL url, boolean proxied) throws IOException {
        return proxied ? open(url, null, -1, false) : new HttpClient(url, null, -1);
    }

    /** A new client through the proxy host, or the protocol's proxy if host is null. */
    static HttpClient open(URL url, String host, int port, boolean proxyAuthOnly) throws IOException {
        if (host == null) {
            host = proxyHost(url);
            port = proxyPort(url, host);
        }
        return new HttpClient(url, host, port);
    }

    /** The proxy the protocol's proxyHost property names, or null. */
    private static String proxyHost(URL url) {
        return System.getProperty(url.getProtocol() + ".proxyHost");
    }

    /** The protocol's proxyPort property (80 if not set), or -1 with no proxy. */
    private static int proxyPort(URL url, String proxyHost) {
        return proxyHost == null ? -1 : Integer.getInteger(url.getProtocol() + ".proxyPort", 80).intValue();
    }

    /** Whether TLS waits for a tunnel through the proxy. */
    boolean tunnelPending() {
        return tunnel;
    }

    /** Layer TLS over the tunnel through the proxy. */
    void startTls() throws IOException {
        socket = HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, url.getHost(), port(url), true);
        ((SSLSocket) socket).startHandshake();
        tunnel = false;
        usingProxy = false; // the requests go to the server now
        streams();
    }

    OutputStream getPrintStream() {
        return out;
    }

    /** The absolute URL through a proxy for http, else the file. */
    String getRequestPath() {
        if (usingProxy && !"https".equals(url.getProtocol())) {
            String s = url.toExternalForm();
            int hash = s.indexOf('#');
            return hash < 0 ? s : s.substring(0, hash);
        }
        String file = url.getFile();
        return file.length() == 0 ? "/" : file;
    }

    String getProxyHost() {
        return proxyHost;
    }

    int getProxyPort() {
        return proxyPort;
    }

    boolean isKeepAlive() {
        return keepAlive;
    }

    /** Send the header lines and the body. Errors show in the print stream. */
    void send(HeaderTable headers, RequestBodyStream requestBody) {
        for (int i = 0; i < headers.size(); i++) {
            String key = headers.getKey(i), value = headers.getValue(i);
            if (key == null) {
                continue;
            }
            out.print(value == null ? key : key + ": " + value);
            out.print("\r\n");
        }
        out.print("\r\n");
        if (requestBody != null) {
            out.write(requestBody.toByteArray(), 0, requestBody.size());
        }
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                if (line.size() == 0) {
                    throw new IOException("connection closed");
                }
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    /** Read the status line and headers of a response, and set up its body. */
    void read(HeaderTable headers, CacheKey key) throws IOException {
        key.client = this;
        inUse = true;
        String status;
        do {
            headers.reset();
            status = readLine(in);
            headers.addHeader(null, status);
            for (String line; (line = readLine(in)).length() > 0; ) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } while (status.matches("HTTP/\\S+\\s+1\\d\\d.*"));
        String connection = headers.get(usingProxy ? "Proxy-Connection" : "Connection");
        if (connection == null) {
            connection = headers.get("Connection");
        }
        keepAlive = status.startsWith("HTTP/1.1") ? !"close".equalsIgnoreCase(connection)
                : "keep-alive".equalsIgnoreCase(connection);
        String length = headers.get("Content-Length");
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            body = new ChunkedInputStream(in, this);
        } else if (length != null) {
            body = new CachedInputStream(in, Long.parseLong(length.trim()), this);
        } else {
            keepAlive = false;
            body = in;
        }
    }

    InputStream getInputStream() {
        return body;
    }

    /** Whether the body is bounded, so that the client can serve again. */
    boolean isCached() {
        return keepAlive && body != in;
    }

    /** The response is over: keep the client if it may serve again. */
    void finish() {
        if (keepAlive && !tunnel) {
            recycle();
        } else {
            close();
        }
    }

    void recycle() {
        inUse = false;
        synchronized (idle) {
            LinkedList<HttpClient> kept = idle.computeIfAbsent(server(url, proxyHost, proxyPort), k -> new LinkedList<>());
            if (!kept.contains(this)) {
                kept.add(this);
            }
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }
}
