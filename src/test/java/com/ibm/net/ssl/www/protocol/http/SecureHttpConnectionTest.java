/*
 * Exercises SecureHttpConnection against the JDK's HTTP and HTTPS servers, which share one handler
 * that picks its reply by path, and against a small proxy. @BeforeAll starts both servers and
 * makes an SSL context from this provider, trusting only the test root, the default for
 * HttpsURLConnection. Static state is shared across tests: clientPorts records each request's
 * remote port to show socket reuse, challenges counts unauthenticated Basic requests, and
 * nonceCounts refuses replayed Digest answers. @AfterEach removes the Authenticator and the auth
 * handler, so credentials set in one test do not carry into the next.
 */
package com.ibm.net.ssl.www.protocol.http;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.jsse.JsseProvider;
import com.ibm.jsse.TestKeys;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.net.Authenticator;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.*;
import org.junit.jupiter.api.*;

/**
 * Against servers on loopback: the JDK's HTTP and HTTPS servers and a small
 * proxy. The JVM runs with java.protocol.handler.pkgs naming this package's
 * parent and http.auth.checkServerInfo=true (see pom.xml).
 */
class SecureHttpConnectionTest {
	static HttpServer server;
	static HttpsServer httpsServer;
	static String base;
	/**
	 * Synchronised because the handler runs on the servers' threads. Two requests with the same
	 * remote port came over one kept-alive socket.
	 */
	static final List<Integer> clientPorts = Collections.synchronizedList(new ArrayList<>());
	static final AtomicInteger challenges = new AtomicInteger();
	/** The Digest nonce counts the server took: a count is taken once, so each request needs a new one. */
	static final Set<String> nonceCounts = Collections.synchronizedSet(new HashSet<>());

	static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells the server there is no body, and 204 and 304 must not carry one; 0
		// would mean chunked instead. For example send(ex, 204, "") passes -1.
		ex.sendResponseHeaders(code, code == 204 || code == 304 || b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			ex.getResponseBody().write(b);
		ex.close();
	}

	/**
	 * Lower-case hex MD5 of the string's ISO-8859-1 bytes, two digits per byte, as the Digest
	 * computation below needs.
	 */
	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)))
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static Map<String, String> params(String header) {
		Map<String, String> m = new HashMap<>();
		// Each match is name=value with the value either quoted, which keeps commas, or bare up to
		// a comma or space. For example nc=00000001, qop="auth" gives nc to 00000001 and qop to
		// auth.
		Matcher r = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header);
		while (r.find())
			m.put(r.group(1), r.group(2) != null ? r.group(2) : r.group(3));
		return m;
	}

	static HttpHandler handler = ex -> {
		// Recorded before dispatch, so every path counts, including challenges.
		clientPorts.add(ex.getRemoteAddress().getPort());
		String path = ex.getRequestURI().getPath();
		Headers h = ex.getRequestHeaders();
		switch (path) {
			case "/hello":
				ex.getResponseHeaders().add("X-Test", "a");
				if (ex.getRequestMethod().equals("HEAD")) {
					// A HEAD answer sends headers only, with the same X-Test header as GET.
					ex.sendResponseHeaders(200, -1);
					ex.close();
				} else
					send(ex, 200, "hello");
				return;
			case "/chunked":
				// Length 0 makes the server use chunked encoding.
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write("chunky".getBytes());
				ex.close();
				return;
			case "/missing": send(ex, 404, "no"); return;
			case "/gone": send(ex, 410, "no"); return;
			case "/error": send(ex, 500, "oops"); return;
			case "/empty": send(ex, 204, ""); return;
			case "/notmod": send(ex, 304, ""); return;
			case "/echo": {
				// The echo lists the method, the body and a fixed set of request headers, one per
				// line; several tests match on this text.
				String body = new String(ex.getRequestBody().readAllBytes());
				StringBuilder sb = new StringBuilder(ex.getRequestMethod() + " " + body);
				for (String k : new String[] {"Content-Type", "Content-Length", "If-Modified-Since", "Cache-Control", "Pragma", "User-Agent", "X-A", "Authorization", "Proxy-Authorization"})
					if (h.containsKey(k))
						sb.append("\n").append(k).append(": ").append(String.join(",", h.get(k)));
				send(ex, 200, sb.toString());
				return;
			}
			case "/other":
				ex.getResponseHeaders().add("Location", "http://127.0.0.2:" + server.getAddress().getPort() + "/hello");
				send(ex, 302, "");
				return;
		}
		if (path.startsWith("/r")) {
			// The status comes from the digits after "/r", for example "/r307" gives 307, always
			// with Location /echo. The request body is read off before the reply is sent.
			ex.getRequestBody().readAllBytes();
			ex.getResponseHeaders().add("Location", "/echo");
			send(ex, Integer.parseInt(path.substring(2)), "");
		} else if (path.startsWith("/digest")) {
			String auth = h.getFirst("Authorization");
			try {
				if (auth != null && auth.startsWith("Digest ")) {
					Map<String, String> p = params(auth);
					// Recomputes the expected response for the fixed user, realm "digest" and
					// password "secret" as MD5(HA1:nonce:nc:cnonce:qop:HA2), with HA2 over method
					// and uri.
					String ha1 = md5("user:digest:secret"), ha2 = md5(ex.getRequestMethod() + ":" + p.get("uri"));
					String mid = p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":";
					// nonceCounts.add returns false for a cnonce and nc pair seen before, so a
					// replayed answer gets a new challenge instead.
					if (md5(ha1 + ":" + mid + ha2).equals(p.get("response")) && nonceCounts.add(p.get("cnonce") + p.get("nc"))) {
						// rspauth is built the same way but with an empty method in HA2;
						// "/digestbad" sends "0" instead, which the client has to reject.
						String rspauth = path.endsWith("bad") ? "0" : md5(ha1 + ":" + mid + md5(":" + p.get("uri")));
						ex.getResponseHeaders().add("Authentication-Info", "qop=auth, rspauth=\"" + rspauth + "\", cnonce=\"" + p.get("cnonce") + "\", nc=" + p.get("nc"));
						send(ex, 200, "digest ok");
						return;
					}
				}
			} catch (Exception e) {
				// md5 throws a checked Exception, which is wrapped into the IOException a handler
				// may throw.
				throw new IOException(e);
			}
			// A missing, wrong or replayed answer leads here: a fresh MD5 Digest challenge with
			// qop auth and status 401.
			ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"digest\", nonce=\"n0nce\", qop=\"auth\", algorithm=MD5");
			send(ex, 401, "");
		}
	};

	/** A proxy that asks for Basic credentials (user:proxypw), forwards requests and tunnels CONNECT. */
	static final class Proxy extends Thread {
		/**
		 * Loopback only, and port 0 takes a free port, which tests read through ss.getLocalPort.
		 */
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final List<String> requests = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Accepted sockets are kept so a test can close them and drop idle tunnels.
		 */
		final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());

		Proxy() throws IOException {
			// Daemon, so an accept that is still blocked does not keep the JVM alive. Closing ss
			// ends the loop through the IOException.
			setDaemon(true);
			start();
		}

		public void run() {
			while (true) {
				try {
					Socket s = ss.accept();
					clients.add(s);
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		}

		static void pipe(InputStream in, OutputStream out) {
			try {
				// Copies until end of stream, then closes the output so the far side also sees the
				// end.
				in.transferTo(out);
				out.close();
			} catch (IOException e) {
				// one side closed
			}
		}

		void serve(Socket s) {
			try (s) {
				InputStream in = new BufferedInputStream(s.getInputStream());
				// Reads the request line, then header lines until the empty line that ends them.
				String line = HttpClient.readLine(in);
				List<String> headers = new ArrayList<>();
				for (String h; (h = HttpClient.readLine(in)).length() > 0; )
					headers.add(h);
				// Refused requests are recorded too, so a 407 counts as one entry.
				requests.add(line);
				String creds = "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("user:proxypw".getBytes());
				OutputStream out = s.getOutputStream();
				// Only an exact Proxy-Authorization line for user:proxypw is accepted; anything
				// else gets 407 and the connection closes.
				if (!headers.contains(creds)) {
					out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
					return;
				}
				String[] parts = line.split(" ");
				// CONNECT opens a socket to host:port, answers 200, then copies client to target
				// on a new thread and target to client on this one.
				if (parts[0].equals("CONNECT")) {
					String[] hp = parts[1].split(":");
					Socket target = new Socket(hp[0], Integer.parseInt(hp[1]));
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					out.flush();
					new Thread(() -> pipe(in, uncheckedOut(target))).start();
					pipe(target.getInputStream(), out);
					return;
				}
				// A forwarded request is rewritten from absolute URI to path form. Proxy-* and
				// Connection headers are dropped, and Connection: close is added so the target
				// closes after its reply and pipe returns.
				URL u = new URL(parts[1]);
				Socket target = new Socket(u.getHost(), u.getPort());
				OutputStream tout = target.getOutputStream();
				tout.write((parts[0] + " " + u.getFile() + " HTTP/1.1\r\n").getBytes());
				for (String h : headers)
					if (!h.startsWith("Proxy-") && !h.startsWith("Connection"))
						tout.write((h + "\r\n").getBytes());
				tout.write("Connection: close\r\n\r\n".getBytes());
				tout.flush();
				pipe(target.getInputStream(), out);
			} catch (IOException e) {
				// client gone
			}
		}

		/**
		 * Turns the checked exception into an unchecked one so the call fits in the lambda.
		 */
		static OutputStream uncheckedOut(Socket s) {
			try {
				return s.getOutputStream();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
		server.createContext("/", handler);
		// The more specific /basic/ context takes those paths and answers only after
		// BasicAuthenticator accepts user:secret.
		HttpContext basic = server.createContext("/basic/", ex -> send(ex, 200, "basic " + ex.getRequestURI().getPath()));
		basic.setAuthenticator(new BasicAuthenticator("basic") {
			public Result authenticate(HttpExchange ex) {
				// Counts requests without credentials, that is the challenges a client had to
				// answer.
				if (ex.getRequestHeaders().getFirst("Authorization") == null)
					challenges.incrementAndGet();
				return super.authenticate(ex);
			}

			public boolean checkCredentials(String user, String pw) {
				return user.equals("user") && pw.equals("secret");
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		KeyStore rsaOnly = TestKeys.keyStore("PKCS12");
		// Removes the EC entry, so the JDK server's key manager can choose only between the RSA
		// and DSA entries.
		rsaOnly.deleteEntry("ec");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(rsaOnly, TestKeys.PW);
		SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
		jdk.init(kmf.getKeyManagers(), null, null);
		httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(jdk));
		httpsServer.createContext("/", handler);
		httpsServer.start();

		// The client side uses this project's provider with a store that trusts only the root.
		// Setting the default socket factory makes https connections use it, and the test of
		// refused certificates swaps it out.
		JsseProvider provider = new JsseProvider();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", provider);
		tmf.init(TestKeys.trustStore());
		SSLContext ours = SSLContext.getInstance("TLS", provider);
		ours.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ours.getSocketFactory());
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		httpsServer.stop(0);
	}

	@AfterEach
	void noAuthenticator() {
		Authenticator.setDefault(null);
		SecureHttpConnection.setAuthHandler(null);
	}

	static SecureHttpConnection open(String path) throws IOException {
		// The cast holds because the protocol handler named in the build configuration returns
		// SecureHttpConnection.
		return (SecureHttpConnection) new URL(base + path).openConnection();
	}

	static String read(URLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	static void authenticator(String user, String pw, AtomicInteger asked) {
		Authenticator.setDefault(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				asked.incrementAndGet();
				// Every request gets the given password except the proxy's Basic realm "proxy",
				// which gets "proxypw". Each call is counted in asked.
				return new PasswordAuthentication(user, (getRequestingScheme().equals("Basic") && getRequestingPrompt().equals("proxy") ? "proxypw" : pw).toCharArray());
			}
		});
	}

	@Test
	void handlersGiveSecureHttpConnections() throws Exception {
		assertTrue(new URL(base + "/hello").openConnection() instanceof SecureHttpConnection);
		assertTrue(new URL("https://127.0.0.1/").openConnection() instanceof SecureHttpConnection);
		// A null proxy host with port -1 means a direct connection.
		assertEquals("hello", read(new SecureHttpConnection(new URL(base + "/hello"), null, -1)));
	}

	@Test
	void getReadsStatusHeadersAndBodies() throws Exception {
		SecureHttpConnection c = open("/hello");
		assertEquals(200, c.getResponseCode());
		assertEquals("OK", c.getResponseMessage());
		assertEquals("a", c.getHeaderField("X-Test"));
		assertTrue(c.getHeaderField(0).startsWith("HTTP/1.1 200"));
		// Index 0 is the status line and has no key.
		assertNull(c.getHeaderFieldKey(0));
		int i = 1;
		// Header order is not fixed, so the test searches for the X-Test index before reading by
		// index.
		while (!"X-Test".equalsIgnoreCase(c.getHeaderFieldKey(i)))
			i++;
		assertEquals("a", c.getHeaderField(i));
		assertEquals(List.of("a"), c.getHeaderFields().get(c.getHeaderFieldKey(i)));
		assertEquals("hello", read(c));
		assertEquals("chunky", read(open("/chunked")));
		// 404 and 410 surface as FileNotFoundException. 500 gives an IOException whose message
		// holds the code, and its body can still be read from getErrorStream.
		assertThrows(FileNotFoundException.class, () -> read(open("/missing")));
		assertThrows(FileNotFoundException.class, () -> read(open("/gone")));
		SecureHttpConnection e = open("/error");
		IOException x = assertThrows(IOException.class, () -> read(e));
		assertTrue(x.getMessage().contains("500"), x.getMessage());
		assertEquals("oops", new String(e.getErrorStream().readAllBytes()));
		SecureHttpConnection head = open("/hello");
		head.setRequestMethod("HEAD");
		// HEAD, 204 and 304 all give an input stream that is empty at once.
		assertEquals(-1, head.getInputStream().read());
		assertEquals(-1, open("/empty").getInputStream().read());
		assertEquals(-1, open("/notmod").getInputStream().read());
	}

	@Test
	void postAndPutSendTheirBodies() throws Exception {
		// With output turned on, GET is sent as POST while PUT stays PUT; the body sets
		// Content-Length 3 and the default form Content-Type.
		for (String method : new String[] {"GET", "PUT"}) {
			SecureHttpConnection c = open("/echo");
			c.setRequestMethod(method);
			c.setDoOutput(true);
			c.getOutputStream().write("a=1".getBytes());
			String echo = read(c);
			assertTrue(echo.startsWith((method.equals("GET") ? "POST" : method) + " a=1"), echo);
			assertTrue(echo.contains("Content-Length: 3") && echo.contains("Content-Type: application/x-www-form-urlencoded"), echo);
		}
		// getOutputStream without setDoOutput(true) is refused.
		assertThrows(ProtocolException.class, () -> open("/echo").getOutputStream());
	}

	@Test
	void requestHeadersAreSentAndShown() throws Exception {
		SecureHttpConnection c = open("/echo");
		c.setRequestProperty("X-A", "1");
		c.addRequestProperty("X-A", "2");
		// Authorization is sent, as the echo's header list would show, but getRequestProperty and
		// getRequestProperties hide it.
		c.setRequestProperty("Authorization", "hidden");
		assertEquals("2", c.getRequestProperty("X-A"));
		assertNull(c.getRequestProperty("Authorization"));
		assertEquals(List.of("1", "2"), c.getRequestProperties().get("X-A"));
		assertFalse(c.getRequestProperties().containsKey("Authorization"));
		// A bare newline is refused in a value or a name, while a newline followed by a space is
		// accepted as a continuation.
		assertThrows(IllegalArgumentException.class, () -> c.setRequestProperty("X-B", "a\nb"));
		assertThrows(IllegalArgumentException.class, () -> c.setRequestProperty("X\nB", "a"));
		c.setRequestProperty("X-C", "a\n b");
		// 86400000 ms is one day after the epoch, which is Fri, 02 Jan 1970 00:00:00 GMT.
		c.setIfModifiedSince(86400000L);
		c.setUseCaches(false);
		String echo = read(c);
		assertTrue(echo.contains("X-A: 1,2"), echo);
		assertTrue(echo.contains("If-Modified-Since: Fri, 02 Jan 1970 00:00:00 GMT"), echo);
		assertTrue(echo.contains("Cache-Control: no-cache") && echo.contains("Pragma: no-cache"), echo);
		assertTrue(echo.contains("User-Agent: Java/" + System.getProperty("java.version")), echo);
		// Once the request has been sent, its properties can no longer be read.
		assertThrows(IllegalStateException.class, c::getRequestProperties);
	}

	@Test
	void redirectsAreFollowedUnlessTurnedOff() throws Exception {
		for (String code : new String[] {"301", "302", "303", "307"}) {
			SecureHttpConnection c = open("/r" + code);
			c.setDoOutput(true);
			c.getOutputStream().write("b".getBytes());
			// 301, 302 and 303 are followed as GET without the body, giving "GET " as the first
			// line; 307 keeps POST and the body "b".
			assertEquals(code.equals("307") ? "POST b" : "GET ", read(c).split("\n")[0], code);
		}
		SecureHttpConnection c = open("/r302");
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		// The static helper follows the redirect itself and throws SecurityException when the
		// Location leads to another host.
		assertTrue(new String(SecureHttpConnection.readFollowingRedirects(open("/r302")).readAllBytes()).startsWith("GET"));
		assertThrows(SecurityException.class, () -> SecureHttpConnection.readFollowingRedirects(open("/other")));
	}

	@Test
	void keptAliveConnectionServesTheNextRequest() throws Exception {
		// Cleared first so only these two requests are counted. Equal ports show that the second
		// request reused the socket the first had read to the end.
		clientPorts.clear();
		assertEquals("hello", read(open("/hello")));
		assertEquals("hello", read(open("/hello")));
		assertEquals(2, clientPorts.size());
		assertEquals(clientPorts.get(0), clientPorts.get(1));
	}

	@Test
	void basicCredentialsFromAuthenticatorOrHandlerAreKeptForThePath() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		authenticator("user", "secret", asked);
		challenges.set(0);
		assertEquals("basic /basic/a", read(open("/basic/a")));
		assertEquals("basic /basic/b", read(open("/basic/b")));
		// The second path under /basic/ reuses the stored credentials, so there is one challenge
		// and one call to the Authenticator.
		assertEquals(1, challenges.get());
		assertEquals(1, asked.get());

		authenticator("user", "wrong", asked);
		asked.set(0);
		SecureHttpConnection wrong = (SecureHttpConnection) new URL("http://localhost:" + server.getAddress().getPort() + "/basic/c").openConnection();
		assertThrows(IOException.class, () -> read(wrong));
		assertEquals(SecureHttpConnection.maxAttempts, asked.get());

		Authenticator.setDefault(null);
		// With the Authenticator removed, only this handler, which supports Basic and returns the
		// encoded user:secret, can answer the challenge.
		SecureHttpConnection.setAuthHandler(new com.ibm.net.ssl.www.protocol.https.AuthHandler() {
			public boolean supports(String scheme) {
				return scheme.equals("Basic");
			}

			public String credentialsFor(URL url, String scheme, String realm) {
				return Base64.getEncoder().encodeToString("user:secret".getBytes());
			}
		});
		assertEquals("basic /basic/d", read(new URL("http://localhost:" + server.getAddress().getPort() + "/basic/d").openConnection()));
		String pw = "x".repeat(55); // with "user:", 60 bytes: more than one line of Base64
		// The plain Base64 encoder adds no line breaks, so the header must come out as a single
		// line.
		assertEquals("Basic " + Base64.getEncoder().encodeToString(("user:" + pw).getBytes()),
				new BasicAuthScheme(false, new URL(base), "basic", new PasswordAuthentication("user", pw.toCharArray())).getAuthHeader(null, null));
	}

	@Test
	void digestAnswersTheChallengeAndChecksAuthenticationInfo() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		authenticator("user", "secret", asked);
		for (int i = 0; i < 11; i++) // the nonce count reaches 0000000a
			assertEquals("digest ok", read(open("/digest/a")));
		// The server's rspauth is wrong here, so the client refuses the response although the
		// status is 200.
		assertThrows(IOException.class, () -> read(open("/digestbad")));
	}

	@Test
	void proxyForwardsWithProxyCredentials() throws Exception {
		Proxy proxy = new Proxy();
		authenticator("user", "secret", new AtomicInteger());
		// The properties route the request through the proxy. Its first attempt gets 407 and is
		// retried with proxypw, hence at least two recorded requests.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.ss.getLocalPort()));
		try {
			SecureHttpConnection c = open("/echo");
			String echo = read(c);
			assertTrue(echo.startsWith("GET "), echo);
			assertEquals("GET " + base + "/echo HTTP/1.1", proxy.requests.get(proxy.requests.size() - 1));
			assertTrue(proxy.requests.size() >= 2);
			// With the host property cleared, only the constructor's proxy arguments can send the
			// request through the proxy, and exactly one request arrives, because the proxy
			// credentials were stored by the earlier exchange.
			System.clearProperty("http.proxyHost");
			proxy.requests.clear();
			assertTrue(read(new SecureHttpConnection(new URL(base + "/echo"), "127.0.0.1", proxy.ss.getLocalPort())).startsWith("GET "));
			assertEquals(List.of("GET " + base + "/echo HTTP/1.1"), proxy.requests); // the constructor's proxy
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.ss.close();
		}
	}

	@Test
	void httpsGoesOverThisProvidersSocketsDirectlyAndThroughTheProxy() throws Exception {
		String https = "https://127.0.0.1:" + httpsServer.getAddress().getPort();
		clientPorts.clear();
		// Three HTTPS reads in a row should all come from one client port.
		for (int i = 0; i < 3; i++)
			assertEquals("hello", read(new URL(https + "/hello").openConnection()));
		assertEquals(1, new HashSet<>(clientPorts).size()); // one kept connection
		Proxy proxy = new Proxy();
		authenticator("user", "secret", new AtomicInteger());
		try {
			for (int i = 0; i < 2; i++) {
				String echo = read(new SecureHttpConnection(new URL(https + "/echo"), "127.0.0.1", proxy.ss.getLocalPort()));
				// The request goes through a CONNECT tunnel. Proxy-Authorization goes only to the
				// proxy, so the server's echo must not list it.
				assertTrue(echo.startsWith("GET ") && !echo.contains("Proxy-Authorization"), echo);
				for (Socket s : proxy.clients)
					s.close(); // the proxy drops the idle tunnel: the next request is sent again through a new one
			}
			assertEquals("CONNECT 127.0.0.1:" + httpsServer.getAddress().getPort() + " HTTP/1.1", proxy.requests.get(0));
			assertEquals(3, proxy.requests.size()); // refused with 407, then tunneled; tunneled again
			assertTrue(proxy.requests.stream().allMatch(r -> r.startsWith("CONNECT ")), proxy.requests.toString());
		} finally {
			proxy.ss.close();
		}
	}

	@Test
	void refusedCertificateSurfacesAsHandshakeFailure() throws Exception {
		// Saved so the finally block can put back the factory the other tests rely on.
		SSLSocketFactory ours = HttpsURLConnection.getDefaultSSLSocketFactory();
		KeyStore none = KeyStore.getInstance("PKCS12");
		none.load(null, null);
		JsseProvider provider = new JsseProvider();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", provider);
		// An empty store trusts no certificate, so the server's chain is refused.
		tmf.init(none);
		SSLContext trustsNothing = SSLContext.getInstance("TLS", provider);
		trustsNothing.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(trustsNothing.getSocketFactory());
		try {
			URLConnection c = new URL("https://localhost:" + httpsServer.getAddress().getPort() + "/hello").openConnection();
			IOException e = assertThrows(IOException.class, () -> read(c));
			// The handshake failure may arrive as the exception itself or as its cause.
			assertTrue(e instanceof SSLHandshakeException || e.getCause() instanceof SSLHandshakeException, e.toString());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(ours);
		}
	}
}
