/*
 * Implements an HttpURLConnection that sends one request through HttpClient, directly or through a
 * proxy tunnel with TLS started afterwards, and answers proxy and server authentication
 * challenges, redirects and broken connections by looping. getInputStream drives the exchange: it
 * connects, or takes back a client kept by restoreCachedClient, builds and sends the headers in
 * sendRequest, reads responseHeaders, then picks or reuses an AuthScheme and loops up to
 * maxAttempts. The fields httpClient, connected, responseCode, requestHeaders and responseHeaders
 * are shared by all these methods; resetConnection and drainAndRetry put them back to a state from
 * which the loop can reconnect. Request properties and the body must be set before the response is
 * read: getOutputStream refuses once a response stream exists, and getRequestProperties refuses
 * once connected. The first failure of getInputStream is kept in pendingException and rethrown on
 * every later call.
 */
package com.ibm.net.ssl.www.protocol.http;

import com.ibm.net.ssl.www.protocol.https.AuthHandler;
import com.ibm.net.ssl.www.protocol.https.HeaderTable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Holds the state of a single request and response; authentication and redirects reuse this object
 * and loop, rather than opening a new connection object.
 */
public class SecureHttpConnection extends HttpURLConnection {
    static final String jdkVersion;
    public static final String userAgent;
    static final int maxRedirects = 20;
    /**
     * Read once under privilege from RetryCountAction; it caps both the request loop in
     * getInputStream and the tunnel loop in performTunnelConnect.
     */
    static final int maxAttempts = ((Integer) AccessController.doPrivileged(new RetryCountAction())).intValue();
    /**
     * Set from the http.auth.checkProxyInfo boolean system property; when false,
     * processAuthResponse never checks the proxy's response header and proxyAuth is never cleared
     * there.
     */
    static final boolean proxyAuthEnabled;
    /**
     * Set from the http.auth.checkServerInfo boolean system property, with the same effect as
     * proxyAuthEnabled on the server side of processAuthResponse.
     */
    static final boolean serverAuthEnabled;
    private static boolean debugEnabled;
    static final String blankPrefix = "";
    static final String blankSuffix = "";
    /**
     * Two header names that getRequestProperty and getRequestProperties hide from callers; the
     * first is the same constant that performTunnelConnect blanks out of requestHeaders once the
     * tunnel is up.
     */
    private static final String[] excludedHeaders;

    /**
     * The client for the current attempt; resetConnection, disconnect and the empty-body path of
     * getInputStream set it to null, so every use after those must go through connect or
     * restoreCachedClient first.
     */
    protected HttpClient httpClient;
    protected ServerConfig config;

    /**
     * Refreshed from httpClient before every send; sendRequest checks its error flag after sending
     * to decide whether to reconnect once.
     */
    protected PrintStream outputStream; //stream to server
    /**
     * Static, so one handler serves every connection; selectServerAuth and addProxyInfo consult it
     * only after no cached or prompted credentials were found and it reports that it supports the
     * challenge scheme.
     */
    private static AuthHandler authHandler;
    /**
     * Entry 0 holds the request line as a key with a null value; writeTunnelHeaders overwrites it
     * with the tunnel line and then clears it, and connectTunnel puts the saved request line back.
     */
    private HeaderTable requestHeaders;
    /**
     * A fresh key is made from the URL's file on every attempt, since a redirect can change url;
     * it goes back to ConnectionCache on reset, disconnect and empty responses.
     */
    protected CacheKey cacheKey; //current request URL key
    private HeaderTable responseHeaders;
    /**
     * Non-null once a response has been read: getInputStream then returns it unchanged,
     * getOutputStream refuses, and disconnect closes it.
     */
    private InputStream responseStream; //stream from server
    /**
     * Created lazily by the first getOutputStream and returned on later calls; the body is
     * buffered until sendRequest closes it and sends its size as the length header.
     */
    private RequestBodyStream requestBody;
    private boolean headersSent; //true after request headers sent
    private boolean retried; //true once the request has been resent after a write error
    /**
     * Used only when the version system property compares below the constant; otherwise the
     * superclass's flag is used.
     */
    private boolean followRedirects;
    /**
     * Holds the first RuntimeException or IOException from getInputStream; the only non-runtime
     * value ever stored comes from the IOException catch, so the cast in getInputStream always
     * succeeds.
     */
    private Exception pendingException;
    /**
     * A client kept open across a retry: connectTunnel sets it before the tunnel handshake and
     * drainAndRetry after draining a body, and restoreCachedClient takes it back instead of
     * opening a new socket.
     */
    private HttpClient reusableClient;

    /**
     * Starts true; processAuthResponse clears it once neither proxyAuth nor serverAuth is left to
     * check, and getInputStream clears it on any response other than 200.
     */
    boolean pendingAuth; //true while checking for authentication info headers
    AuthScheme serverAuth, proxyAuth; //request auth. scheme of server, proxy
    private boolean serverAuthRetry, proxyAuthRetry; //enable retry for server, proxy auth. failure
    private boolean serverNegotiated, proxyNegotiated; //credentials are only requested after the first NTLM attempt
    Object authState;
    /**
     * Set by selectServerAuth from a challenge parameter; after a successful Digest exchange,
     * getInputStream resolves each space-separated token in it against url and completes a Digest
     * scheme for that URL.
     */
    String authHeader;
    DigestState digestState;    //current set of Digest authentication values (if active)

    /**
     * Scratch space for drainAndRetry; 128 bytes per read, and its contents are never used.
     */
    byte[] drainBuffer;

    static {
        // Static setup runs each property read through AccessController so that it still works
        // under a security manager.
        jdkVersion = (String) AccessController.doPrivileged(new GetPropertyAction("java.version"));
        String agent = (String) AccessController.doPrivileged(new GetPropertyAction("http.agent"));
        String s = (String) AccessController.doPrivileged(new GetPropertyAction("javax.net.debug"));
        if (s != null) debugEnabled = s.equalsIgnoreCase(decode(""));
        String fullAgent;
        // With no http.agent property the agent is a fixed prefix plus the java.version value;
        // otherwise the property value, a fixed separator and the version are joined.
        if (agent == null)
            fullAgent = decode("Zo\0053\020") + jdkVersion;
        else fullAgent = agent + decode("0D\022$^?") + jdkVersion;
        userAgent = fullAgent;
        proxyAuthEnabled = ((Boolean) AccessController.doPrivileged(new GetBooleanAction("http.auth.checkProxyInfo"))).booleanValue();
        serverAuthEnabled = ((Boolean) AccessController.doPrivileged(new GetBooleanAction("http.auth.checkServerInfo"))).booleanValue();
        excludedHeaders = new String[]{decode("@|\034*F=O\006&W\177|\032(^dg\034<"), decode("Q{\007:Pbg\0113Kya\035")};
    }  //-- static initializer

    /**
     * Sets every per-request field to its starting state; both negotiation flags start true, so
     * the first NTLM attempt for server or proxy goes without asking for credentials.
     */
    protected SecureHttpConnection(URL url, ServerConfig config) throws IOException {
        super(url);
        drainBuffer = new byte[128];
        outputStream = null;
        responseStream = null;
        requestBody = null;
        headersSent = retried = false;
        authHeader = null;
        cacheKey = null;
        pendingAuth = true;
        serverAuthRetry = proxyAuthRetry = false;
        serverAuth = proxyAuth = null;
        serverNegotiated = proxyNegotiated = true;
        requestHeaders = new HeaderTable();
        responseHeaders = new HeaderTable();
        followRedirects = true;
        pendingException = null;
        reusableClient = null;
        this.config = config;
    }

    /**
     * Wraps the proxy host and port in a new ServerConfig, which connectIfNeeded uses when opening
     * the client and which supplies the default port for older runtimes.
     */
    public SecureHttpConnection(URL url, String proxyHost, int proxyPort) throws IOException {
        this(url, new ServerConfig(proxyHost, proxyPort));
    }

    /**
     * Replaces the handler for all instances, including connections already in progress, since the
     * field is static.
     */
    public static void setAuthHandler(AuthHandler authHandler) {
        SecureHttpConnection.authHandler = authHandler;
    }

    /**
     * Follows redirects by hand: each connection has instance redirects turned off, and for codes
     * 300 to 307, other than 304 and 306, it opens the Location target itself. A target is
     * followed only with the same protocol, the same port value and the same host and while fewer
     * than five redirects have been followed, so the sixth redirect throws SecurityException.
     * Connections of other types are read once and returned. getPort returns -1 when no port is
     * written, so an explicit default port and an absent one compare unequal.
     */
    public static InputStream readFollowingRedirects(URLConnection conn) throws IOException {
        int redirects=0;
        InputStream in=null;
        for (boolean redirect=true; redirect; redirects++) {
            if (conn instanceof SecureHttpConnection)
                ((SecureHttpConnection)conn).setInstanceFollowRedirects(false);
            in = conn.getInputStream();
            redirect=false;
            if (conn instanceof SecureHttpConnection) {
                SecureHttpConnection https = (SecureHttpConnection)conn;
                int rc = https.getResponseCode();
                if ((rc >= HttpURLConnection.HTTP_MULT_CHOICE) &&
                    (rc <= 307) &&
                    (rc != 306) && (rc != HttpURLConnection.HTTP_NOT_MODIFIED)) {
                    URL base=https.getURL();
                    String loc = https.getHeaderField(decode("\\a\0203Kya\035"));
                    URL target=null;
                    if (loc!=null)
                        target=new URL(base, loc);
                    // Disconnects before the checks, so the old client is closed or recycled even
                    // when the redirect is then refused.
                    https.disconnect();
                    if ((target == null) ||
                        !base.getProtocol().equals(target.getProtocol()) ||
                        base.getPort() != target.getPort() ||
                        !isSameHost(base, target) ||
                        redirects >= 5)
                    {
                        throw new SecurityException(decode(""));
                    }
                    redirect=true;
                    conn=target.openConnection();
                }
            }
        }
        return in;
    }

    /**
     * Null hosts are equal only to null, and a case-insensitive name match returns at once;
     * otherwise the privileged SameHostCheckAction decides, reporting through the one-element
     * array, whose value stays false if the action does not set it.
     */
    private static boolean isSameHost(URL source, URL target) {
        String h1 = source.getHost();
        String h2 = target.getHost();
        if (h1 == null) return h2 == null;
        else if (h2 == null) return false;
        else if (h1.equalsIgnoreCase(h2)) return true;
        final boolean ref[] = {false};
        AccessController.doPrivileged(new SameHostCheckAction(h1, h2, ref));
        return ref[0];
    }

    public void connect () throws IOException {
        connectIfNeeded();
    } // --connect

    /**
     * Returns true if already connected or if a client kept in reusableClient was taken back,
     * clearing the inUse mark that drainAndRetry set; callers fall back to connect only on false.
     */
    private boolean restoreCachedClient() {
        if (connected)
            return true;
        if (reusableClient != null) {
            httpClient=reusableClient;
            httpClient.inUse=false;
            reusableClient=null;
            connected=true;
            return true;
        }
        else return false;
    }

    /**
     * Before a retry the client comes from HttpClient.open; once retried is set, a new HttpClient
     * is constructed directly. connected becomes true only after the client, any tunnel and the
     * print stream are all in place, so a failure part way leaves it false.
     */
    protected void connectIfNeeded() throws IOException {
        if (connected) return;
        try {
            if (!retried) {
                httpClient = HttpClient.open(url, config.host, config.port);
            } else httpClient = new HttpClient(url, config.host, config.port);
            connectTunnel();
            outputStream = (PrintStream) httpClient.getPrintStream();
        } // try
        catch (IOException i) {
            throw  i;
        } // catch
        connected = true;
    } //-- connectIfNeeded

    // https through a proxy: open the tunnel, then TLS over it; the request
    // line that the CONNECT line took the place of is put back
    private void connectTunnel() throws IOException {
        if (httpClient.tunnelPending()) {
            // A request line is stored with a null value, so a null value at entry 0 means a
            // request line is there to save before writeTunnelHeaders overwrites that entry.
            String request = requestHeaders.getValue(0) == null ? requestHeaders.getKey(0) : null;
            // Stashing the client lets performTunnelConnect take this same socket back through
            // restoreCachedClient on its first pass, instead of opening another.
            reusableClient = httpClient;
            performTunnelConnect();
            if (request != null)
                requestHeaders.setLine(0, request, null);
            // TLS starts only after performTunnelConnect returns, which it does only on a 200
            // reply from the proxy.
            httpClient.startTls();
        }
    } //-- connectTunnel

    /**
     * Any exception, checked or runtime, closes the client through resetConnection before it
     * propagates, so a failed call never leaves a half-open connection.
     */
    public synchronized OutputStream getOutputStream() throws IOException {
        try {
            if (!doOutput)
                throw new ProtocolException(decode(""));
            // A method equal to the first constant is rewritten to the second one, so asking for a
            // body changes the method before the check that follows.
            if (method.equals(decode("WK'")))
                method = decode("@A \006");
            // When the URL's protocol equals the constant, only the two methods named by the
            // constants may send a body; any other method gets a ProtocolException.
            if (!decode("@A \006").equals(method) && !decode("@['").equals(method) && decode("xz\007\"").equals(url.getProtocol()))
                throw new ProtocolException(decode("") + method + decode(""));
            if (responseStream != null) // A read has occurred.
                throw new ProtocolException(decode(""));
            // Only opens the connection; nothing is sent here, because the returned stream buffers
            // the body until sendRequest runs from getInputStream.
            if (!restoreCachedClient()) connect();
            outputStream = (PrintStream) httpClient.getPrintStream();
            if (requestBody == null) requestBody = new RequestBodyStream();
            return requestBody;
        } // try
        catch (RuntimeException e) {
            resetConnection();
            throw e;
        } // catch
        catch (IOException ex) {
            resetConnection();
            throw ex;
        } // catch
    } // -- getOutputStream

    public synchronized InputStream getInputStream() throws IOException {
        if (!doInput)
            throw new ProtocolException(decode(""));
        // A stored failure is replayed without any new network work: runtime exceptions as they
        // are, IOExceptions wrapped in a new IOException with the original as cause when the
        // runtime version allows it.
        if (pendingException != null) {
            if (pendingException instanceof RuntimeException)
                throw (RuntimeException) pendingException;
            else {
                IOException ioex;
                try {
                    ioex = new IOException();
                    if (jdkVersion.compareTo(decode("! G"))>=0)
                        ioex.initCause(pendingException);
                } catch(Exception e) {
                    // If building or chaining the wrapper fails, the stored exception itself is
                    // thrown; the cast holds because only IOExceptions reach this branch.
                    ioex = (IOException) pendingException;
                }
                throw ioex;
            } // else
        }
        if (responseStream != null)
            return responseStream;
        // Counts authentication retries and redirects; each continue in the do-while jumps to the
        // attempts < maxAttempts test, so once the limit is reached the loop falls through to the
        // ProtocolException.
        int attempts = 0;
        int responseCode = 0;
        AuthScheme serverScheme = null, proxyScheme = null;
        AuthChallengeList serverChallenge = null;
        try {
            do {
                // Rebuilt on every pass because handleRedirect may have replaced url since the
                // previous attempt.
                cacheKey = new CacheKey(url.getFile(), null);
                ConnectionCache.INSTANCE.find(cacheKey);
                if (!restoreCachedClient())
                    connect();
                outputStream = (PrintStream) httpClient.getPrintStream();
                sendRequest();
                try {
                    httpClient.read(responseHeaders, cacheKey);
                } catch (IOException e) {
                    // a kept connection the server closed while idle: the one resend of sendRequest, on a new connection
                    if (retried || !httpClient.reused)
                        throw e;
                    httpClient.close();
                    sendRequest();
                    httpClient.read(responseHeaders, cacheKey);
                }
                // The wrapper is made before the status code is parsed, so responseStream is
                // already non-null while authentication and redirects are handled.
                responseStream = new ResponseStream(this, httpClient.getInputStream());
                responseCode = getResponseCode();
                // Proxy challenge: when proxyAuthRetry is set, the body is drained and the same
                // client kept for the next leg without counting an attempt; otherwise chooseAuth
                // picks a scheme, the connection is closed and the request is resent with its
                // header.
                if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
                    AuthChallengeList proxyChallenge = new AuthChallengeList(decode("@|\034*F=O\006&Wu`\007;\\qz\026"), responseHeaders);
                    if (proxyAuthRetry) {
                        String pai = responseHeaders.get(decode("@|\034*F=O\006&Wu`\007;\\qz\032=Q=G\0354P"));
                        // Draining first keeps the connection open and reusable; the later check
                        // then decides whether the exchange may go on.
                        drainAndRetry();
                        if (!proxyScheme.checkAuthenticationInfo(this, proxyChallenge.getHeaderBlock(), pai)) {
                            resetConnection();
                            throw new IOException(decode(""));
                        }
                        // When a server scheme is already active, the proxy's header value is also
                        // checked against it, and a rejection ends the request with an
                        // IOException.
                        if (serverScheme != null && serverChallenge != null &&
                            !serverScheme.checkAuthenticationInfo(this, serverChallenge.getHeaderBlock(), pai))
                        {
                            resetConnection();
                            throw new IOException(decode(""));
                        }
                        authState = null;
                        proxyAuthRetry = false;
                        continue;
                    } // if
                    // A null result means no usable credentials, so the 407 response itself falls
                    // through to the error handling below.
                    proxyScheme = chooseAuth(proxyScheme, proxyChallenge);
                    if (proxyScheme != null) {
                        attempts++;
                        resetConnection();
                        continue;
                    } // if
                } // if
                // Reached once the proxy stops answering with a challenge, or answers one that no
                // scheme can meet; completing the scheme lets it record the outcome.
                if (proxyScheme != null)
                    proxyScheme.complete();
                // Server challenge, handled like the proxy one: NTLM legs drain and continue, a
                // previous non-NTLM scheme is resent if it can still meet the new challenge,
                // otherwise selectServerAuth chooses afresh.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    serverChallenge = new AuthChallengeList(decode("GY$\177~ez\0337Qdg\0203Ku"), responseHeaders);
                    String wa = serverChallenge.getChallenge();
                    if (serverAuthRetry) {
                        drainAndRetry();
                        if (!serverScheme.checkAuthenticationInfo(this, null, wa)) {
                            resetConnection();
                            throw new IOException(decode(""));
                        }
                        serverAuthRetry = false;
                        authState = null;
                        continue;
                    } // if
                    // An NTLM scheme is never resent here; every NTLM challenge goes through
                    // selectServerAuth, which builds a new NtlmAuthentication.
                    if (serverScheme != null && !(serverScheme instanceof NtlmAuthentication)) {
                        if (serverScheme.isRequestable(wa)) {
                            resetConnection();
                            attempts++;
                            requestHeaders.putHeader(serverScheme.getHeaderName(), serverScheme.getAuthHeader(url, method));
                            serverAuth = serverScheme;
                            continue;
                        }
                        serverScheme.reset();
                    } //if
                    serverScheme = selectServerAuth(serverChallenge);
                    serverAuth = serverScheme;
                    if (serverScheme != null) {
                        resetConnection();
                        attempts++;
                        continue;
                    }
                } // if
                // After the loop settles on a response, the server scheme is completed; for Digest
                // with a token list, each token that resolves against url also gets a completed
                // Digest scheme sharing the same realm, credentials and digestState, and tokens
                // that fail are skipped.
                if (serverScheme != null) {
                    if (serverScheme instanceof DigestAuthentication && authHeader != null) {
                        DigestAuthentication digest = (DigestAuthentication) serverScheme;
                        StringTokenizer stringtokenizer = new StringTokenizer(authHeader, " ");
                        String nonce = digest.realmName;
                        PasswordAuthentication authinfo = digest.credentials;
                        digestState = digest.digestState;
                        while (stringtokenizer.hasMoreTokens()) {
                            String domain = stringtokenizer.nextToken();
                            try {
                                URL digesturl = new URL(url, domain);
                                new DigestAuthentication(false, digesturl,
                                                         nonce, decode("Tg\0247Ld"),
                                                         authinfo, digestState).complete();
                            } catch (Exception e) {
                            }
                        } // while
                    } else {
                        // For Basic, a clone whose path is the request path replaces the scheme
                        // before completion. The path is url.getPath on newer runtimes, or the
                        // file with query and fragment stripped; if the challenge path does not
                        // start with it, or it is not shorter, the two are combined through
                        // relativePath.
                        if (serverScheme instanceof BasicAuthScheme) {
                            String basicPath;
                            String sprop = System.getProperty(decode("zo\0053\021fk\001!V\177`"));
                            if (sprop.compareTo(decode("! G")) >= 0)
                                basicPath = url.getPath();
                            else basicPath = stripQueryFragment(url.getFile());
                            String reqpath = AuthScheme.normalizePath(basicPath);
                            String challengePath = serverScheme.path;
                            if (sprop.compareTo(decode("! G"))>=0 && (!challengePath.startsWith(reqpath) || reqpath.length() >= challengePath.length()))
                                reqpath = BasicAuthScheme.relativePath(challengePath, reqpath);
                            BasicAuthScheme basicauthscheme = (BasicAuthScheme) serverScheme.clone();
                            serverScheme.reset();
                            basicauthscheme.path = reqpath;
                            serverScheme = basicauthscheme;
                        } // if
                        serverScheme.complete();
                    } // else
                } // if
                // Only a 200 response checks the authentication response headers; any other code
                // gives up on that check by clearing pendingAuth.
                if (responseCode == HttpURLConnection.HTTP_OK) processAuthResponse(false);
                else pendingAuth = false;
                if (!handleRedirect()) {
                    // Stays -1 when the length header is missing or not a number, since parseInt
                    // throws on null or bad text and the catch keeps the default.
                    int expectedLen=-1;
                    try {
                        expectedLen = Integer.parseInt(responseHeaders.get(decode("Sa\035&Z~z^\036Z~i\007:")));
                    }
                    catch (Exception e) {}
                    // No body is expected for the listed methods, a zero length, 304 or 204: the
                    // client is finished and released, and an empty stream stands in for the body.
                    if (method.equals(decode("XK2\026")) || method.equals(decode("")) || expectedLen == 0 || responseCode == 304 || responseCode == 204) {
                        if (cacheKey != null) {
                            ConnectionCache.INSTANCE.store(cacheKey);
                        }
                        httpClient.finish();
                        httpClient = null;
                        responseStream = new EmptyInputStream();
                        // Below 400 the empty stream is returned at once with connected cleared;
                        // error codes go on to the exception below while responseStream keeps the
                        // empty stream.
                        if (responseCode < 400) {
                            connected = false;
                            return responseStream;
                        }
                    }
                    // 404 and 410 always give FileNotFoundException; other errors give an
                    // IOException with the code and URL on newer runtimes and
                    // FileNotFoundException on older ones. The connection stays open so
                    // getErrorStream can return the body.
                    if (responseCode >= 400) {
                        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_GONE)
                            throw new FileNotFoundException(url.toString());
                        else if (System.getProperty(decode("zo\0053\021fk\001!V\177`")).compareTo(decode("! G")) >= 0)
                            throw new IOException(decode("") + responseCode + decode("") + url.toString());
                        else throw new FileNotFoundException(url.toString());
                    } // if
                    return responseStream;
                }
                attempts++;
            } while (attempts < maxAttempts);
            throw new ProtocolException(decode("") + attempts + "");
        } // try
        catch (RuntimeException rtex) {
            resetConnection();
            pendingException = rtex;
            throw rtex;
        } // catch
        catch (IOException ex) {
            pendingException = ex;
            throw ex;
        }
        finally {
            if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH && proxyScheme != null)
                proxyScheme.release();
            else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && serverScheme != null)
                serverScheme.release();
        } // finally
    } //-- getInputStream

    /**
     * Reads the responseCode field directly rather than calling getResponseCode, so it never
     * starts a request; it returns a stream only after a response of 400 or more while still
     * connected.
     */
    public InputStream getErrorStream() {
        InputStream input = responseStream;
        if (connected && responseCode >= 400 && input != null)
            return input;
        return null;
    }

    /**
     * Shared by the request loop and the tunnel loop: a previous non-NTLM scheme that can still
     * meet the challenge gets its header put into requestHeaders again; otherwise it is reset and
     * addProxyInfo picks a new one. proxyAuth always ends up as the returned scheme, null
     * included.
     */
    private AuthScheme chooseAuth(AuthScheme authscheme, AuthChallengeList authChallenge) {
        if (authscheme != null && !(authscheme instanceof NtlmAuthentication)) {
            if (authscheme.isRequestable(authChallenge.getChallenge())) {
                requestHeaders.putHeader(authscheme.getHeaderName(), authscheme.getAuthHeader(url, method));
                proxyAuth = authscheme;
                return authscheme;
            }
            authscheme.reset();
        }
        authscheme = addProxyInfo(authChallenge);
        proxyAuth = authscheme;
        return authscheme;
    } // chooseAuth

    /**
     * Loops on the proxy's reply to the tunnel request until a 200, sending credentials after a
     * 407; on the first pass the client stashed by connectTunnel is reused, and after a reset the
     * proxy host and port recorded before the reset are used to reconnect.
     */
    protected synchronized void performTunnelConnect()
        throws IOException {
        int i = 0;
        int statusCode = 0;
        AuthScheme as = null;
        String currProxyHost = null;
        int currProxyPort = -1;
        try {
            for (;;) {
                if (!restoreCachedClient())
                    connectChecked(url, currProxyHost, currProxyPort, false);
                writeTunnelHeaders();
                responseHeaders.reset();
                httpClient.read(responseHeaders, new CacheKey(url.getFile(), null));
                // The status line has the form version, code, reason; for a reply "HTTP/1.1 407
                // Proxy Authentication Required" the second token gives 407.
                String linebuff = responseHeaders.getValue(0);
                StringTokenizer st = new StringTokenizer(linebuff);
                st.nextToken(); //skip version
                statusCode = Integer.parseInt(st.nextToken().trim());
                boolean retry = false;
                if (statusCode == HttpURLConnection.HTTP_PROXY_AUTH) {
                    AuthChallengeList authChallenge = new AuthChallengeList(decode("@|\034*F=O\006&Wu`\007;\\qz\026"), responseHeaders);
                    // As in getInputStream, NTLM legs drain and keep the connection, while other
                    // schemes close it and resend; i counts only the closing retries.
                    if (!proxyAuthRetry) {
                        as = chooseAuth(as, authChallenge);
                        if (as != null) {
                            currProxyHost = httpClient.getProxyHost();
                            currProxyPort = httpClient.getProxyPort();
                            resetConnection();
                            i++;
                            retry = true;
                        }
                    } else {
                        String pai = responseHeaders.get(decode("@|\034*F=O\006&Wu`\007;\\qz\032=Q=G\0354P"));
                        drainAndRetry();
                        if (!as.checkAuthenticationInfo(this, authChallenge.getHeaderBlock(), pai)) {
                            currProxyHost = httpClient.getProxyHost();
                            currProxyPort = httpClient.getProxyPort();
                            resetConnection();
                            throw new IOException(decode(""));
                        }
                        authState = null;
                        proxyAuthRetry = false;
                        retry = true;
                    } // else
                } // if
                // A retry under the limit loops again; at the limit the status is still 407, so
                // the check below throws with the status line.
                if (retry) {
                    if (i < maxAttempts)
                        continue;
                } else {
                    if (as != null)
                        as.complete();
                    // Any final status other than 200 closes the client before the IOException
                    // below, so a refused tunnel never leaves a socket open.
                    if (statusCode != HttpURLConnection.HTTP_OK)
                        resetConnection();
                }
                if (i < maxAttempts && statusCode == HttpURLConnection.HTTP_OK)
                    break;
                throw new IOException(decode("") + linebuff + "");
            }
        } finally {
            if (statusCode == HttpURLConnection.HTTP_PROXY_AUTH && as != null)
                as.release();
        }
        // Remove the proxy authorization header once the tunnel is established.
        int index = requestHeaders.findIndex(decode("@|\034*F=O\006&W\177|\032(^dg\034<"));
        if (index >= 0)
            requestHeaders.setLine(index, null, null);
        // Cleared so that the response read after the tunnel starts with no proxy headers left in
        // the table.
        responseHeaders.reset();
    } // performTunnelConnect

    /**
     * The tunnel line always carries an explicit port: a URL with no port whose default is 443
     * gives host:443 there, while the host header leaves the port out unless it differs from the
     * default.
     */
    private void writeTunnelHeaders() throws IOException {
        int port = url.getPort(), defaultPort;

        String sprop = System.getProperty(decode("zo\0053\021fk\001!V\177`"));
        if (sprop.compareTo(decode("! G")) >= 0)
            defaultPort = url.getDefaultPort();
        else defaultPort = config.getDefaultPort();
        if (port==-1) {
            port = defaultPort;
        } // - if

        requestHeaders.setRequestLine(decode("SA=\034zSZS") + url.getHost() + ":" + port + " " + decode("XZ'\002\020! B"),
                                      null);

        // putIfAbsent keeps any value the caller set for the same header names.
        requestHeaders.putIfAbsent(decode("E}\026 \022Qi\026<K"), userAgent);

        String hostKey = url.getHost();

        if (port != -1 && port != defaultPort) {
            hostKey = hostKey + ":" + String.valueOf(port);
        } // if

        requestHeaders.putIfAbsent(decode("Xa\000&"), hostKey);
        requestHeaders.putIfAbsent(decode("@|\034*F=M\034<Qum\007;P~"), decode("{k\026\"\022qb\032$Z"));
        addProxyHeaders(requestHeaders);
        httpClient.send(requestHeaders, (RequestBodyStream) null);
        // Cleared after sending so the tunnel line cannot go out with the real request;
        // connectTunnel restores the saved request line.
        requestHeaders.setLine(0, null, null);
    } //- writeTunnelHeaders

    /**
     * Sends proxy credentials before any challenge when a scheme cached for this proxy's host and
     * port is ready, and records it in proxyAuth for processAuthResponse.
     */
    private void addProxyHeaders(HeaderTable header){
        AuthScheme as = AuthScheme.find(httpClient.getProxyHost(), httpClient.getProxyPort());
        if (as != null && as.isRequestable()) {
            header.putIfAbsent(as.getHeaderName(), as.getAuthHeader(url, method));
            proxyAuth = as;
        }
    } // addProxyHeaders

    /**
     * Builds a proxy scheme from a 407 challenge. The scheme name maps to 'B' for BasicAuthScheme,
     * 'D' for DigestAuthentication, NTLM's code when NTLM is enabled and default, or 0, which
     * yields no new scheme. A scheme cached for host, port, realm and code is preferred; otherwise
     * credentials are requested, then the authHandler is asked. The result must pass
     * checkAuthenticationInfo or null is returned. Returns null when no proxy host is known or the
     * challenge is empty.
     */
    private AuthScheme addProxyInfo(AuthChallengeList authChallenge) {
        try {
            AuthScheme requestedAuth = null;
            String proxyAuthHeader = authChallenge.getChallenge();
            String proxyHost = httpClient.getProxyHost();
            int proxyPort = httpClient.getProxyPort();
            if (proxyHost != null && authChallenge.hasChallenge()) {
                HeaderBlock headerBlk = authChallenge.getHeaderBlock();
                String proxyAuthRealm = headerBlk.get(decode("bk\022>R"));
                String scheme = authChallenge.getScheme();
                char proxyAuthScheme;
                if (decode("Ro\000;\\").equalsIgnoreCase(scheme)) proxyAuthScheme = 'B';
                else if (decode("Tg\0247Ld").equalsIgnoreCase(scheme)) proxyAuthScheme = 'D';
                else if (decode("^Z?\037").equalsIgnoreCase(scheme) && NtlmAuthentication.isNtlmEnabled()) {
                    if (NtlmAuthentication.isNtlmDefault()) {
                        proxyAuthScheme = NtlmAuthentication.schemeCode;
                        // Marks the next 407 as a further NTLM leg, which getInputStream and
                        // performTunnelConnect answer by draining and keeping the connection.
                        proxyAuthRetry = true;
                    } else {
                        if (debugEnabled) System.out.println(decode(""));
                        proxyAuthScheme = 0;
                    } // else
                } else proxyAuthScheme = 0;
                if (proxyAuthRealm == null)
                    proxyAuthRealm = "";
                requestedAuth = AuthScheme.find(proxyHost, proxyPort, proxyAuthRealm, proxyAuthScheme);
                if (requestedAuth == null) {
                    if (proxyAuthScheme == 'B') {
                        InetAddress iaProxy=null;
                        try {
                            // A failed lookup leaves the address null; the credential request is
                            // still made with only the host name.
                            iaProxy = (InetAddress)AccessController.doPrivileged(new ResolveHostAction(this,proxyHost));
                        } catch (PrivilegedActionException e) {}
                        PasswordAuthentication passwdAuth =
                            requestPasswordAuth(proxyHost, iaProxy,
                                                proxyPort, decode("xz\007\""),
                                                proxyAuthRealm, scheme);
                        if (passwdAuth != null)
                            requestedAuth = new BasicAuthScheme(true,
                                                                proxyHost,
                                                                proxyPort,
                                                                proxyAuthRealm,
                                                                passwdAuth);
                    } else if (proxyAuthScheme == 'D') {
                        PasswordAuthentication passwdAuth =
                            requestPasswordAuth(proxyHost, null, proxyPort, url.getProtocol(), proxyAuthRealm, scheme);
                        if (passwdAuth != null) {
                            DigestState digestState = new DigestState();
                            requestedAuth = new DigestAuthentication(true, proxyHost, proxyPort,
                                                                     proxyAuthRealm, scheme, passwdAuth, digestState);
                        }
                    }
                    else if (proxyAuthScheme==NtlmAuthentication.schemeCode) {
                        PasswordAuthentication passwdAuth = null;
                        // On the first NTLM attempt for this connection no credentials are
                        // requested; every later attempt asks for them.
                        if (!proxyNegotiated)
                            passwdAuth = requestPasswordAuth(proxyHost, null, proxyPort, url.getProtocol(), "", scheme);
                        proxyNegotiated=false;
                        requestedAuth = new NtlmAuthentication(true, proxyHost, proxyPort, passwdAuth);
                    }
                } // if
                if (requestedAuth == null && authHandler != null && authHandler.supports(scheme)) {
                    try {
                        URL pru = new URL(decode("xz\007\""), proxyHost, proxyPort, "");
                        String pc = authHandler.credentialsFor(pru, scheme, proxyAuthRealm);
                        if (pc != null)
                            requestedAuth = new BasicAuthScheme(true,
                                                                proxyHost, proxyPort,
                                                                proxyAuthRealm, pc);
                    } catch(MalformedURLException mfe) {
                    }
                }
                if (requestedAuth != null &&
                    !requestedAuth.checkAuthenticationInfo(this, headerBlk, proxyAuthHeader))
                {
                    requestedAuth = null;
                }
            }
            return requestedAuth;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    } // addProxyInfo

    /**
     * The server-side match of addProxyInfo, keyed by url instead of proxy host and port; it also
     * stores the challenge's token list in authHeader and resolves the server address only when no
     * cached scheme was found. A failed lookup leaves the address null.
     */
    private AuthScheme selectServerAuth(AuthChallengeList authChallenge) {
        AuthScheme requestedAuth = null;

        String challenge = authChallenge.getChallenge();
        if (authChallenge.hasChallenge()) {
            HeaderBlock headerBlk = authChallenge.getHeaderBlock();
            String realm = headerBlk.get(decode("bk\022>R"));
            String scheme = authChallenge.getScheme();
            char authScheme;
            if (decode("Ro\000;\\").equalsIgnoreCase(scheme)) {
                authScheme = 'B';
            } else if (decode("Tg\0247Ld").equalsIgnoreCase(scheme)) {
                authScheme = 'D';
            } else if (decode("^Z?\037").equalsIgnoreCase(scheme) && NtlmAuthentication.isNtlmEnabled()) {
                if (NtlmAuthentication.isNtlmDefault()) {
                    authScheme = NtlmAuthentication.schemeCode;
                    serverAuthRetry = true;
                } else {
                    if (debugEnabled)
                        System.out.println(decode(""));
                    authScheme = 0;
                } // else
            }
            else authScheme = 0;
            this.authHeader = headerBlk.get(decode("ta\0363V~"));
            if (realm == null)
                realm = "";
            requestedAuth = AuthScheme.find(url, realm, authScheme);
            InetAddress iaServer=null;
            if (requestedAuth == null) {
                try {
                    iaServer=InetAddress.getByName(url.getHost());
                } catch (UnknownHostException uhe) {
                }
            }
            // Credential requests need a real port, so -1 is replaced by the default port, taken
            // from the URL on newer runtimes and from config on older ones.
            int port=url.getPort();
            if (port==-1) {
                String sprop = System.getProperty(decode("zo\0053\021fk\001!V\177`"));
                if (sprop.compareTo(decode("! G")) >= 0)
                    port = url.getDefaultPort();
                else port = config.getDefaultPort();
            } // -- if
            if (requestedAuth == null) {
                if (authScheme == 'B') {
                    PasswordAuthentication passwdAuth =
                        requestPasswordAuth(url.getHost(), iaServer,
                                            port, url.getProtocol(),
                                            realm, scheme);
                    if (passwdAuth != null)
                        requestedAuth = new BasicAuthScheme(false, url, realm, passwdAuth);
                }
                if (authScheme == 'D') {
                    PasswordAuthentication passwdAuth =
                        requestPasswordAuth(url.getHost(), iaServer,
                                            port, url.getProtocol(), realm, scheme);
                    if (passwdAuth != null) {
                        digestState = new DigestState();
                        requestedAuth = new DigestAuthentication(false, url, realm,
                                                                 scheme, passwdAuth, digestState);
                    }
                }
                if (authScheme==NtlmAuthentication.schemeCode) {
                    URL actualURL=null;
                    try {
                        // A URL built from url with an empty spec; if construction throws, url
                        // itself is used.
                        actualURL = new URL(url, "");
                    }
                    catch (Exception e) {
                        actualURL = url;
                    }
                    PasswordAuthentication passwdAuth = null;
                    if (!serverNegotiated)
                        passwdAuth = requestPasswordAuth(url.getHost(), iaServer, port, url.getProtocol(), "", scheme);
                    serverNegotiated=false;
                    requestedAuth = new NtlmAuthentication(false, actualURL, passwdAuth);
                }
            }
            if (requestedAuth == null && authHandler!=null && authHandler.supports(scheme)) {
                String credential = authHandler.credentialsFor(url, scheme, realm);
                if (credential!=null)
                    requestedAuth=new BasicAuthScheme(false, url, realm, credential);
            }
            // A scheme that rejects the challenge is dropped, so getInputStream treats the 401 as
            // final.
            if (requestedAuth != null &&
                !requestedAuth.checkAuthenticationInfo(this, headerBlk, challenge))
            {
                requestedAuth = null;
            }
        } // if
        return requestedAuth;
    } // selectServerAuth

    /**
     * Headers are built once, guarded by headersSent; after a retry the earlier request line is
     * kept and only missing headers are added again. The host header gets a port only when it
     * differs from the default, so port 8443 with default 443 gives host:8443. A write error
     * triggers one reconnect, through the same proxy if one was in use, then a recursive resend; a
     * second error throws.
     */
    private void sendRequest() throws IOException {
        if (!headersSent) {
            // add request line if not previously processed
            if (!retried) {
                requestHeaders.setRequestLine(method + " " + httpClient.getRequestPath() + " " + decode("XZ'\002\020! B"), null);
            }
            // disable caching by requestor
            if (!getUseCaches()) {
                requestHeaders.putIfAbsent(decode("So\020:Z=M\034<Kba\037"), decode("~a^1^sf\026"));
                requestHeaders.putIfAbsent(decode("@|\0225Rq"), decode("~a^1^sf\026"));
            }
            requestHeaders.putIfAbsent(decode("E}\026 \022Qi\026<K"), userAgent);
            int port = url.getPort();
            String hostKey = url.getHost();
            int defaultPort;
            String sprop = System.getProperty(decode("zo\0053\021fk\001!V\177`"));
            if (sprop.compareTo(decode("! G")) >= 0)
                defaultPort = url.getDefaultPort();
            else defaultPort = config.getDefaultPort();
            if (port != -1 && port != defaultPort)
                hostKey=hostKey+":"+String.valueOf(port); // - if
            requestHeaders.putIfAbsent(decode("Xa\000&"), hostKey);
            requestHeaders.putIfAbsent(decode("Qm\0207Od"), decode(":!Y"));

            // support use of TCP keepalive
            if (!retried && httpClient.isKeepAlive()) {
                if (httpClient.usingProxy) {
                    requestHeaders.putIfAbsent(decode("@|\034*F=M\034<Qum\007;P~"), decode("{k\026\"\022qb\032$Z"));
                } else
                    requestHeaders.putIfAbsent(decode("Sa\035<Zsz\032=Q"), decode("{k\026\"\022qb\032$Z"));
            } // if
            if (httpClient.usingProxy) addProxyHeaders(requestHeaders);
            long datevalue = getIfModifiedSince();
            if (datevalue != 0) {
                Date date = new Date(datevalue);
                // The date pattern is formatted with Locale.US and a fixed time zone, so day and
                // month names do not follow the machine's locale.
                SimpleDateFormat sdf =
                    new SimpleDateFormat(decode("UK6~\037tjS\037r].\012+Fi.;\032\005}cI!L0)4\037k7"), Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone(decode("WC'")));
                String dformat = sdf.format(date);
                requestHeaders.putIfAbsent(decode("Yh^\037Ptg\025;Zt# ;Qsk"), dformat);
            }
            // Sends server credentials before any challenge when a cached scheme for this URL is
            // ready, recording it in serverAuth.
            AuthScheme as = AuthScheme.find(url);
            if (as != null && as.isRequestable()) {
                requestHeaders.putIfAbsent(as.getHeaderName(), as.getAuthHeader(url, method));
                serverAuth = as;
            }
            if (requestBody!=null) {
                // Closing the body fixes its size before it is measured; the length header uses
                // putHeader, replacing any value the caller set, while the content type is only a
                // default.
                synchronized (requestBody) {
                    requestBody.close();
                    if (!method.equals(decode("WK'"))) {
                        String contentType = decode("q~\003>Vso\007;P~!\013\177Hgy^4Pbc^'M|k\0351Ptk\027");
                        requestHeaders.putIfAbsent(decode("Sa\035&Z~z^\006F`k"), contentType);
                    }
                    requestHeaders.putHeader(decode("Sa\035&Z~z^\036Z~i\007:"), String.valueOf(requestBody.size()));
                } //synch
            } //if
            headersSent = true;
        } //if
        httpClient.send(requestHeaders, requestBody);
        if (outputStream.checkError()) {
            // Error occurred: reconnect once and resend the request.
            String currProxyHost = httpClient.getProxyHost();
            int currProxyPort = httpClient.getProxyPort();
            resetConnection();
            if (retried) throw new IOException(decode(""));
            else retried = true;
            if (currProxyHost != null) connectViaProxy(url, currProxyHost, currProxyPort);
            else connectTo(url);
            outputStream = (PrintStream) httpClient.getPrintStream();
            connected = true;
            // A fresh table and a cleared headersSent make the recursive call rebuild the headers
            // on the new connection.
            responseHeaders = new HeaderTable();
            headersSent = false;
            sendRequest();
        } // if
    } // sendRequest

    protected void connectTo(URL u) throws IOException {
        createClient(u, false);
    } //- connectTo

    protected void createClient(URL u, boolean proxied) throws IOException {
        httpClient = HttpClient.open(u, proxied);
    } //createClient

    /**
     * Opens a client through the given proxy and then runs the tunnel handshake and TLS if the new
     * client has a tunnel pending.
     */
    protected void connectViaProxy(URL u, String proxyHost,
                                   int proxyPort) throws IOException {
        connectThrough(u, proxyHost, proxyPort, false);
        connectTunnel();
    } //- connectViaProxy

    protected void connectThrough(URL u, String host, int port, boolean proxyAuthOnly) throws IOException {
        connectChecked(u, host, port, proxyAuthOnly);
    } // connectThrough

    /**
     * With a security manager installed, permission to connect to the given host and port is
     * checked before any client is opened.
     */
    protected void connectChecked(URL u, String host, int port, boolean proxyAuthOnly) throws IOException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkConnect(host, port);
        httpClient = HttpClient.open(u, host, port, proxyAuthOnly);
    }

    /**
     * Runs only while pendingAuth is set; each side is checked when its property is enabled, its
     * scheme is present and either force is set or the response carries its header, and is then
     * cleared. A failing check closes the connection and rethrows.
     */
    private void processAuthResponse(boolean force) throws IOException {
        try {
            if (!pendingAuth)
                return;
            if (proxyAuthEnabled && proxyAuth != null) {
                String info = responseHeaders.get(decode("@|\034*F=O\006&Wu`\007;\\qz\032=Q=G\0354P"));
                if (force || info != null) {
                    proxyAuth.checkAuthenticationInfo(info, method, url);
                    proxyAuth = null;
                }
            }
            if (serverAuthEnabled && serverAuth != null) {
                String info = responseHeaders.get(decode("Q{\007:Z~z\0321^dg\034<\022Y`\025="));
                if (force || info != null) {
                    serverAuth.checkAuthenticationInfo(info, method, url);
                    serverAuth = null;
                }
            }
            if (serverAuth == null && proxyAuth == null)
                pendingAuth = false;
        } catch (IOException e) {
            resetConnection();
            connected = false;
            throw e;
        }
    } // processAuthResponse

    // Reads the remaining response body so the connection can be reused for the next attempt.
    private void drainAndRetry() throws IOException {
        httpClient.inUse = true;
        reusableClient = httpClient;
        InputStream stream = httpClient.getInputStream();
        try {
            if (!(stream instanceof ChunkedInputStream) && !(stream instanceof CachedInputStream)) {
                int length = 0;
                try {
                    length = Integer.parseInt(responseHeaders.get(decode("Sa\035&Z~z^\036Z~i\007:")));
                } catch (Exception e) {}
                int read;
                for (int total = 0; total < length && (read = stream.read(drainBuffer)) != -1; total += read) {}
            } else {
                while (stream.read(drainBuffer) > 0) {}
            }
        } catch (IOException e) {
            httpClient.inUse = false;
            reusableClient = null;
            resetConnection();
            return;
        }
        try {
            if (stream instanceof CachedInputStream)
                stream.close();
        } catch (IOException e) {}
        // Response state is cleared and connected set false, so the next pass goes through
        // restoreCachedClient and getResponseCode parses the new status line.
        responseCode = -1;
        responseHeaders = new HeaderTable();
        connected = false;
    } // drainAndRetry

    /**
     * Setting responseCode to -1 makes getResponseCode parse the next status line instead of
     * returning the old code.
     */
    private void resetConnection() {
        responseCode = -1;
        if (cacheKey != null)
            ConnectionCache.INSTANCE.store(cacheKey);
        if (httpClient != null) {
            httpClient.close();
            httpClient = null;
            connected = false;
        }
    } // resetConnection

    /**
     * Drops the fragment first, then everything from the last '?': "/a/b?x=1#top" becomes
     * "/a/b?x=1" and then "/a/b".
     */
    private String stripQueryFragment(String file) {
        int hash = file.indexOf('#');
        String withoutFragment = hash < 0 ? file : file.substring(0, hash);
        int query = withoutFragment.lastIndexOf('?');
        String result;
        if (query != -1)
            result = withoutFragment.substring(0, query);
        else result = withoutFragment;
        return result;
    } // stripQueryFragment

    /**
     * On newer runtimes the superclass flag is used and the local field is ignored;
     * getInstanceFollowRedirects makes the same choice, so the two stay consistent.
     */
    public void setInstanceFollowRedirects(boolean flag) {
        String sprop = System.getProperty(decode("zo\0053\021fk\001!V\177`"));
        if (sprop.compareTo(decode("! G")) >= 0)
            super.setInstanceFollowRedirects(flag);
        else followRedirects = flag;
    } // setInstanceFollowRedirects

    public boolean getInstanceFollowRedirects() {
        String sprop = System.getProperty(decode("zo\0053\021fk\001!V\177`"));
        if (sprop.compareTo(decode("! G")) >= 0)
            return super.getInstanceFollowRedirects();
        return followRedirects;
    } // getInstanceFollowRedirects

    /**
     * Handles codes 300 to 307 except 304 and 306 that carry a Location header, returning true so
     * getInputStream loops. An absolute target with another protocol is not followed; a relative
     * one is resolved against url. Code 305 keeps url and reconnects through the proxy named by
     * the target's host and port.
     */
    private boolean handleRedirect() throws IOException {
        if (!getInstanceFollowRedirects()) return false;
        int rc = getResponseCode();
        if (rc < HttpURLConnection.HTTP_MULT_CHOICE || rc > 307 || rc == 306 || rc == HttpURLConnection.HTTP_NOT_MODIFIED)
        {
            return false;
        }
        else {
            String loc = getHeaderField(decode("\\a\0203Kya\035"));
            if (loc != null) {
                URL target;
                try {
                    target = new URL(loc);
                    if (!url.getProtocol().equalsIgnoreCase(target.getProtocol()))
                        return false;
                }
                catch (MalformedURLException me) {
                    target = new URL(url, loc);
                }
                resetConnection();
                responseHeaders = new HeaderTable();
                if (rc == HttpURLConnection.HTTP_USE_PROXY) {
                    connectViaProxy(url, target.getHost(), target.getPort());
                    requestHeaders.setLine(0, method + " " + httpClient.getRequestPath() + " " + decode("XZ'\002\020! B"), null);
                    connected = true;
                }
                else {
                    url = target;
                    // The method, headers and body are kept for methods other than the constant,
                    // when the system property is set, or for 307; headersSent stays true, so only
                    // the request line and host header are rewritten.
                    if (!method.equals(decode("@A \006")) || Boolean.getBoolean(decode("xz\007\"\021cz\001;\\d^\034!KBk\027;Mum\007")) || rc == 307) {
                        if (!restoreCachedClient()) connect();
                        requestHeaders.setLine(0, method + " " + httpClient.getRequestPath() + " " + decode("XZ'\002\020! B"), null);
                        int port = url.getPort();
                        String hostKey = url.getHost();
                        int dport;
                        String sprop = System.getProperty(decode("zo\0053\021fk\001!V\177`"));
                        if (sprop.compareTo(decode("! G")) >= 0) //- if
                            dport = url.getDefaultPort();
                        else dport = config.getDefaultPort();
                        if (port != -1 && port != dport) {
                            hostKey = hostKey + ":" + String.valueOf(port);
                        } // - if
                        requestHeaders.putHeader(decode("Xa\000&"), hostKey);
                    }
                    else {
                        // Otherwise the request is rebuilt from nothing: a new header table, the
                        // method switched to the constant and the body dropped.
                        requestHeaders = new HeaderTable();
                        headersSent = false;
                        setRequestMethod(decode("WK'"));
                        requestBody = null;
                        if (!restoreCachedClient()) connect();
                    } // else
                }
                return true;
            }
        }
        return false;
    } // handleRedirect

    /**
     * With a response stream, the stream is closed and the client recycled if it was cached; with
     * none, the client is closed. The cache key is always stored back and responseCode reset.
     */
    public void disconnect() {
        InputStream stream = responseStream;
        responseCode = -1;
        if (cacheKey != null)
            ConnectionCache.INSTANCE.store(cacheKey);
        if (httpClient != null) {
            HttpClient cli;
            boolean cache;
            if (stream != null) {
                cli = httpClient;
                cache = cli.isCached();
                try {
                    stream.close();
                }
                catch (IOException ioex) {}
                if (cache)
                    cli.recycle();
            }
            else httpClient.close();
            httpClient = null;
            connected = false;
        }
    }

    /**
     * Looks only at the current client, so it returns false before connecting and after
     * disconnect.
     */
    public boolean usingProxy() {
        if (httpClient != null)
            return (httpClient.getProxyHost() != null);
        return false;
    }

    /**
     * Each header getter forces the request and swallows its IOException, then reads whatever
     * responseHeaders holds, which gives null if nothing was read.
     */
    public String getHeaderField (String key) {
        try {
            getInputStream();
        }
        catch (IOException ioex) {}
        return responseHeaders.get(key);
    }

    public Map getHeaderFields() {
        try { getInputStream(); } catch (IOException ioex) {}
        return responseHeaders.asMap();
    }

    public String getHeaderField(int i) {
        try {
            getInputStream();
        } catch (IOException ioex) {}
        return responseHeaders.getValue(i);
    }

    /**
     * For "HTTP/1.1  404 Not Found" the first space is at 8, the loop skips to 10, the code is
     * "404" and the message starts at 14, giving "Not Found". A missing or malformed status line
     * falls back to getInputStream, which rethrows any stored failure.
     */
    public int getResponseCode() throws IOException {
        if (responseCode != -1) return responseCode;
        String statusLine = getHeaderField(0);
        try {
            int ind = statusLine.indexOf(' ');
            while (statusLine.charAt(ind) == ' ') { //possibly multiple SP chars
                ind++;
            }
            responseCode =
                Integer.parseInt(statusLine.substring(ind, ind + 3));
            responseMessage = statusLine.substring(ind + 4).trim();
            return responseCode;
        } catch (Exception ex) {
            try {
                getInputStream();
                return responseCode;
            } catch (IOException ioex) {
                throw ioex; // don't swallow it here.
            }
        }
    } // getResponseCode

    public String getHeaderFieldKey(int i) {
        try {getInputStream();}
        catch (IOException ioex) {}
        return responseHeaders.getKey(i);
    }

    /**
     * The superclass call runs first, so its own checks apply before the header is validated and
     * replaces any earlier value.
     */
    public void setRequestProperty (String key, String value) {
        super.setRequestProperty(key, value);
        validateHeader(key, value);
        requestHeaders.putHeader(key, value);
    } // setRequestProperty

    /**
     * Appends rather than replaces; the superclass records the property only on runtimes whose
     * version compares at or above the constant.
     */
    public void addRequestProperty(String k, String v) {
        if (jdkVersion.compareTo(decode("! G"))>=0)
            super.addRequestProperty(k,v);
        validateHeader(k,v);
        requestHeaders.addHeader(k,v);
    }

    /**
     * Validates and stores without going through the superclass, for callers in this package.
     */
    void setHeaderInternal(String key, String value) {
        validateHeader(key, value);
        requestHeaders.putHeader(key, value);
    }

    /**
     * The hidden names match case-insensitively and return null even when set; a null name is
     * looked up as is.
     */
    public String getRequestProperty (String s) {
        if (s!=null) {
            for (int i=0;i<excludedHeaders.length;i++) {
                if (s.equalsIgnoreCase(excludedHeaders[i]))
                    return null;
            }
        }
        return requestHeaders.get(s);
    }

    /**
     * Returns the headers without the hidden names, and only before connecting.
     */
    public Map getRequestProperties() {
        if (connected)
            throw new IllegalStateException(decode(""));
        return requestHeaders.getFiltered(excludedHeaders);
    }

    public void finalize(){}

    String getMethod() {return method;}

    static void processAuthResponseOf(SecureHttpConnection u, boolean force) throws IOException
    {
        u.processAuthResponse(force);
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave a method that declares none;
     * the return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {throw (T)t;}

    /**
     * Runs the credential request under privilege through PasswordAuthAction, which returns the
     * credentials, or null if none are given.
     */
    private static PasswordAuthentication requestPasswordAuth(String host, InetAddress addr,
                                                              int port, String protocol, String realm, String s)
    {
        return (PasswordAuthentication)AccessController.doPrivileged(new PasswordAuthAction(host, addr, port, protocol, realm, s));
    } // requestPasswordAuth

    /**
     * Rejects a line feed in the name, and any line feed in the value not followed by a space or
     * tab: "a\n b" passes, while "a\nb" and "a\n" throw. A null value passes.
     */
    private void validateHeader(String key, String value)  {
        final char newline='\n', tab='\t', space=' ';
        if (key.indexOf(newline)!=-1)
            throw new IllegalArgumentException(decode("")+key);
        if (value==null)
            return;
        // A line feed in a value is only allowed when followed by a space or tab.
        int i=value.indexOf(newline);
        while (i!=-1) {
            i++;
            if (i<value.length()) {
                char next=value.charAt(i);
                if (next==space || next==tab)
                    i=value.indexOf(newline, i);
                else throw new IllegalArgumentException(decode("")+value);
            } // if
            else throw new IllegalArgumentException(decode("")+value);
        } // while
    } // validateHeader

    /**
       Decodes a string constant stored in obfuscated form by XOR-ing
       each character with a repeating five-value key.
    */
    private static String decode(String crp) {
        char[] crn = crp.toCharArray();
        int l = crn.length;
        int i = 0;
        if (crn.length == 0) return new String(crn);
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 63;
                    break;
            }
            crn[i] = (char) (crn[i] ^ key);
            i++;
        } while (i < l);
        return new String(crn);
    }
}
