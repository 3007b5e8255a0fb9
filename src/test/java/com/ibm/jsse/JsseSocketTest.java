/*
 * Drives the provider end to end over sockets. Helpers build SSLContexts from the provider's key
 * and trust manager factories. echo starts a background server that records handshake failures and
 * sessions in two static queues, and talk writes text and reads back the same number of bytes. The
 * tests cover provider registration, every socket factory constructor, session details, suite and
 * protocol choice, client authentication, trust failure, wrapped older managers and per-session
 * auth types. Every echo server shares the two queues, so a test that polls them clears them
 * first.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.net.ssl.X509KeyManagerComIBMWrapper;
import com.ibm.net.ssl.X509KeyManagerJavaxWrapper;
import com.ibm.net.ssl.X509TrustManagerComIBMWrapper;
import com.ibm.net.ssl.X509TrustManagerJavaxWrapper;
import com.ibm.sslite.HandshakeInfo;
import com.ibm.sslite.SessionState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import javax.net.ssl.*;
import org.junit.jupiter.api.Test;

/** Clients and servers of this provider, and of the JDK's own TLS, on loopback. */
class JsseSocketTest {
	/**
	 * One provider instance is passed to every getInstance call, so lookups reach it by object
	 * rather than by registered name.
	 */
	static final JsseProvider PROVIDER = new JsseProvider();
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	static KeyManager[] keys() throws Exception {
		return keys(TestKeys.keyStore("PKCS12"));
	}

	static KeyManager[] keys(KeyStore ks) throws Exception {
		KeyManagerFactory f = KeyManagerFactory.getInstance("X509", PROVIDER);
		f.init(ks, TestKeys.PW);
		return f.getKeyManagers();
	}

	static TrustManager[] trust(KeyStore ks) throws Exception {
		TrustManagerFactory f = TrustManagerFactory.getInstance("X509", PROVIDER);
		f.init(ks);
		return f.getTrustManagers();
	}

	static SSLContext context(String name, KeyManager[] km, TrustManager[] tm) throws Exception {
		SSLContext c = SSLContext.getInstance(name, PROVIDER);
		c.init(km, tm, null);
		return c;
	}

	/**
	 * The client has no key managers and so cannot present a certificate. Client and server trust
	 * the same store.
	 */
	static SSLContext client() throws Exception {
		return context("TLS", null, trust(TestKeys.trustStore()));
	}

	static SSLContext server() throws Exception {
		return context("TLS", keys(), trust(TestKeys.trustStore()));
	}

	/** What the echo servers failed with. */
	static final LinkedBlockingQueue<Throwable> serverErrors = new LinkedBlockingQueue<>();
	/** The sessions the echo servers negotiated. */
	static final LinkedBlockingQueue<SSLSession> serverSessions = new LinkedBlockingQueue<>();

	/** A server that echoes what each client sends. */
	static ServerSocket echo(ServerSocket ss, Consumer<SSLServerSocket> setup) {
		// Setup runs before the accept loop starts, so settings such as client auth hold from the
		// first connection. A plain ServerSocket skips it.
		if (ss instanceof SSLServerSocket)
			setup.accept((SSLServerSocket) ss);
		// The loop ends when accept throws, which happens once the server socket is closed. As a
		// daemon, the thread does not keep the JVM alive.
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					// Each connection gets its own thread, so a client that stalls does not block
					// later accepts.
					new Thread(() -> {
						try (s) {
							((SSLSocket) s).startHandshake();
							serverSessions.add(((SSLSocket) s).getSession());
							InputStream in = s.getInputStream();
							OutputStream out = s.getOutputStream();
							byte[] b = new byte[100];
							// Echoes until read returns -1 at end of stream.
							for (int n; (n = in.read(b)) > 0; )
								out.write(b, 0, n);
						} catch (IOException e) {
							serverErrors.add(e);
						}
					}).start();
				} catch (IOException e) {
					// An accept failure, normally from closing ss, stops this server.
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return ss;
	}

	static ServerSocket echo(SSLContext c, Consumer<SSLServerSocket> setup) throws IOException {
		// Port 0 picks a free port, with a backlog of 5, bound to loopback.
		return echo(c.getServerSocketFactory().createServerSocket(0, 5, LOOPBACK), setup);
	}

	static String talk(Socket s, String text) throws IOException {
		s.getOutputStream().write(text.getBytes());
		// The buffer is sized by text.length(), which equals the byte count for the ASCII text
		// these tests send.
		byte[] b = new byte[text.length()];
		int n = 0;
		// Reads until the buffer is full or the stream ends. If the peer closes early the result
		// is shorter, which tests use to detect a refused connection.
		for (int r; n < b.length && (r = s.getInputStream().read(b, n, b.length - n)) > 0; )
			n += r;
		return new String(b, 0, n);
	}

	@Test
	void providerRegistersContextsFactoriesAndDefaultSockets() throws Exception {
		// Each protocol name must map to its own context class.
		String[][] names = {{"TLS", "ProtocolV0Context"}, {"SSL", "ProtocolV10Context"}, {"TLSv1.2", "ProtocolV20Context"},
			{"TLSv1.3", "ProtocolV30Context"}, {"TLSv1.1", "ProtocolV31Context"}};
		for (String[] n : names)
			assertEquals("com.ibm.jsse." + n[1], PROVIDER.getService("SSLContext", n[0]).getClassName());
		assertTrue(KeyManagerFactory.getInstance("X509", PROVIDER).getProvider() == PROVIDER);
		assertTrue(trust(TestKeys.trustStore())[0] instanceof KeyStoreTrustManager);
		assertTrue(SSLSocketFactory.getDefault() instanceof JsseSocketFactory);
		assertTrue(SSLServerSocketFactory.getDefault() instanceof JsseServerSocketFactory);
		try (ServerSocket ss = SSLServerSocketFactory.getDefault().createServerSocket(0)) {
			assertTrue(ss instanceof JsseServerSocket);
			assertTrue(SSLSocketFactory.getDefault().createSocket() instanceof JsseSocket);
		}
	}

	@Test
	void socketFactoryMakesSocketsThroughEachConstructor() throws Exception {
		try (ServerSocket ss = echo(server(), s -> {})) {
			SSLSocketFactory f = client().getSocketFactory();
			int port = ss.getLocalPort();
			// The unconnected socket is connected afterwards. The layered socket over plain is
			// made with autoClose true, so closing it must also close plain.
			Socket unconnected = f.createSocket();
			unconnected.connect(new InetSocketAddress(LOOPBACK, port));
			Socket plain = new Socket(LOOPBACK, port);
			Socket[] sockets = {
				f.createSocket("localhost", port), f.createSocket(LOOPBACK, port),
				f.createSocket("localhost", port, LOOPBACK, 0), f.createSocket(LOOPBACK, port, LOOPBACK, 0),
				unconnected, f.createSocket(plain, "localhost", port, true)};
			for (Socket s : sockets) {
				assertTrue(s instanceof JsseSocket);
				assertEquals("ping", talk(s, "ping"));
				s.close();
			}
			assertTrue(plain.isClosed());
			// Layering over a socket that is not connected throws IOException.
			assertThrows(IOException.class, () -> f.createSocket(new Socket(), "localhost", port, true));
		}
	}

	@Test
	void handshakeExchangesDataAndShowsTheSession() throws Exception {
		try (ServerSocket ss = echo(server(), s -> {}); SSLSocket s = (SSLSocket) client().getSocketFactory().createSocket(LOOPBACK, ss.getLocalPort())) {
			AtomicInteger fired = new AtomicInteger();
			HandshakeCompletedListener l = e -> fired.incrementAndGet();
			s.addHandshakeCompletedListener(l);
			// Removing a listener that was never added throws IllegalArgumentException.
			assertThrows(IllegalArgumentException.class, () -> s.removeHandshakeCompletedListener(e -> {}));
			s.startHandshake();
			assertEquals("hello, server", talk(s, "hello, server"));
			// After one byte of the two is read, available reports the one still buffered.
			s.getOutputStream().write("xy".getBytes());
			assertEquals('x', s.getInputStream().read());
			assertEquals(1, s.getInputStream().available());
			assertEquals('y', s.getInputStream().read());
			SSLSession session = s.getSession();
			// With default settings, this client and server settle on TLSv1.3 and a TLS_AES_
			// suite.
			assertEquals("TLSv1.3", session.getProtocol());
			assertTrue(session.getCipherSuite().startsWith("TLS_AES_"), session.getCipherSuite());
			// The server sends its leaf and intermediate but not the root.
			assertArrayEquals(new Certificate[] {TestKeys.leaf, TestKeys.inter}, session.getPeerCertificates());
			assertEquals(TestKeys.leaf.getSubjectX500Principal(), session.getPeerPrincipal());
			assertEquals(LOOPBACK.getHostName(), session.getPeerHost());
			assertTrue(session.getId().length > 0);
			// The listener fires once, for the explicit handshake.
			assertEquals(1, fired.get());
			s.removeHandshakeCompletedListener(l);
		}
	}

	@Test
	void interoperatesWithTheJdksOwnTls() throws Exception {
		KeyStore rsaOnly = TestKeys.keyStore("PKCS12");
		rsaOnly.deleteEntry("ec");
		KeyManagerFactory jdkKeys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		jdkKeys.init(rsaOnly, TestKeys.PW);
		TrustManagerFactory jdkTrust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		jdkTrust.init(TestKeys.trustStore());
		SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
		jdk.init(jdkKeys.getKeyManagers(), jdkTrust.getTrustManagers(), null);
		// Provider client against a JDK server here, then a JDK client against a provider server
		// below.
		try (ServerSocket ss = echo(jdk.getServerSocketFactory().createServerSocket(0, 5, LOOPBACK), s -> {});
				Socket s = client().getSocketFactory().createSocket(LOOPBACK, ss.getLocalPort())) {
			assertEquals("to the JDK", talk(s, "to the JDK"));
		}
		try (ServerSocket ss = echo(server(), s -> {}); Socket s = jdk.getSocketFactory().createSocket(LOOPBACK, ss.getLocalPort())) {
			assertEquals("from the JDK", talk(s, "from the JDK"));
		}
	}

	@Test
	void suitesAndProtocolsDecideTheHandshake() throws Exception {
		SSLContext c = client();
		SSLSocket s = (SSLSocket) c.getSocketFactory().createSocket();
		// 31 suites are supported, and all of them are enabled by default.
		assertEquals(31, s.getSupportedCipherSuites().length);
		assertArrayEquals(s.getSupportedCipherSuites(), s.getEnabledCipherSuites());
		assertThrows(IllegalArgumentException.class, () -> s.setEnabledCipherSuites(new String[] {"TLS_NO_SUCH_SUITE"}));
		assertThrows(IllegalArgumentException.class, () -> s.setEnabledCipherSuites(null));
		// A socket from a TLS context lists three protocols, and one from an SSL context lists
		// five. The loop shows that the TLS socket still accepts each of those five, while SSLv2
		// is rejected.
		assertArrayEquals(new String[] {"TLSv1.2", "TLSv1.3", "TLS"}, s.getSupportedProtocols());
		String[] all = ((SSLSocket) context("SSL", null, null).getSocketFactory().createSocket()).getSupportedProtocols();
		assertArrayEquals(new String[] {"TLSv1.2", "TLSv1.3", "TLSv1", "TLSv1.1", "SSL"}, all);
		for (String p : all)
			s.setEnabledProtocols(new String[] {p});
		s.setEnabledProtocols(new String[] {"TLS"});
		assertThrows(IllegalArgumentException.class, () -> s.setEnabledProtocols(new String[] {"SSLv2"}));
		s.setEnabledProtocols(new String[] {"TLSv1.2"});
		assertArrayEquals(new String[] {"TLSv1.2"}, s.getEnabledProtocols());
		// Before connecting, the client is limited to TLSv1.2 and one ECDHE_RSA suite, so the
		// session must show exactly those.
		s.setEnabledCipherSuites(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"});

		SSLContext sc = server();
		try (ServerSocket ss = echo(sc, x -> {})) {
			s.connect(new InetSocketAddress(LOOPBACK, ss.getLocalPort()));
			assertEquals("12", talk(s, "12"));
			assertEquals("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", s.getSession().getCipherSuite());
			assertEquals("TLSv1.2", s.getSession().getProtocol());
			((SSLServerSocket) ss).setEnabledCipherSuites(new String[] {"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256"});
			SSLSocket other = (SSLSocket) c.getSocketFactory().createSocket(LOOPBACK, ss.getLocalPort());
			assertThrows(SSLHandshakeException.class, other::startHandshake);
		}
	}

	@Test
	void serverNeedsOrWantsClientKeys() throws Exception {
		KeyStore two = TestKeys.keyStore("PKCS12"); // the CA-signed key and an untrusted one: the server's CA names pick
		// The extra entry holds a key whose chain does not reach the trusted root.
		two.setKeyEntry("rogue", TestKeys.key("fake"), TestKeys.PW, TestKeys.GEN.getCertificateChain("fake"));
		SSLContext withKey = context("TLS", keys(two), trust(TestKeys.trustStore()));
		try (ServerSocket ss = echo(server(), x -> x.setNeedClientAuth(true))) {
			assertTrue(((SSLServerSocket) ss).getNeedClientAuth());
			// Entries that earlier servers left in the shared queues would otherwise be read here.
			serverErrors.clear();
			serverSessions.clear();
			Socket s = client().getSocketFactory().createSocket(LOOPBACK, ss.getLocalPort());
			// A refusal counts whether talk throws or returns anything other than the echo.
			assertThrows(IOException.class, () -> {
				if (!talk(s, "no key").equals("no key"))
					throw new IOException("refused");
			});
			assertTrue(serverErrors.poll(5, TimeUnit.SECONDS) instanceof SSLHandshakeException);
			assertEquals("with key", talk(withKey.getSocketFactory().createSocket(LOOPBACK, ss.getLocalPort()), "with key"));
			// The server saw the leaf and intermediate, so the client picked the CA-signed key
			// over the rogue one from the server's CA names.
			assertArrayEquals(new Certificate[] {TestKeys.leaf, TestKeys.inter}, serverSessions.poll(5, TimeUnit.SECONDS).getPeerCertificates());
		}
		// Wanting client auth does not imply needing it, so a client without a key still gets its
		// echo.
		try (ServerSocket ss = echo(server(), x -> x.setWantClientAuth(true))) {
			assertTrue(((SSLServerSocket) ss).getWantClientAuth());
			assertFalse(((SSLServerSocket) ss).getNeedClientAuth());
			assertEquals("no key", talk(client().getSocketFactory().createSocket(LOOPBACK, ss.getLocalPort()), "no key"));
			assertEquals("with key", talk(withKey.getSocketFactory().createSocket(LOOPBACK, ss.getLocalPort()), "with key"));
		}
		try (ServerSocket plain = new ServerSocket(0, 5, LOOPBACK)) { // a server's socket layered over an accepted one
			// The client runs on its own thread because accept blocks. Its failure is expected and
			// ignored.
			new Thread(() -> {
				try (Socket c = client().getSocketFactory().createSocket(LOOPBACK, plain.getLocalPort())) {
					talk(c, "no key");
				} catch (Exception e) {
				}
			}).start();
			// A null host and port 0 are accepted for a layered socket. setUseClientMode(false)
			// makes it the server, and needing client auth against a keyless client fails the
			// handshake.
			SSLSocket s = (SSLSocket) server().getSocketFactory().createSocket(plain.accept(), null, 0, true);
			s.setUseClientMode(false);
			s.setNeedClientAuth(true);
			assertThrows(IOException.class, s::startHandshake);
		}
	}

	@Test
	void untrustedServerFailsTheHandshake() throws Exception {
		KeyStore empty = KeyStore.getInstance("PKCS12");
		// Loading with a null stream gives an empty store, so the client trusts no certificate and
		// rejects the server.
		empty.load(null, null);
		try (ServerSocket ss = echo(server(), x -> {})) {
			SSLSocket s = (SSLSocket) context("TLS", null, trust(empty)).getSocketFactory().createSocket(LOOPBACK, ss.getLocalPort());
			SSLHandshakeException e = assertThrows(SSLHandshakeException.class, s::startHandshake);
			// The exception's message is the name of the alert that ended the handshake.
			assertEquals("bad_certificate", e.getMessage());
		}
	}

	@Test
	void olderManagersAreUnwrappedAndUsed() throws Exception {
		// Each manager is wrapped twice, in a com.ibm wrapper inside a javax wrapper. The echo
		// exchange succeeding shows the context can still use them.
		KeyManager[] km = {new X509KeyManagerJavaxWrapper(new X509KeyManagerComIBMWrapper((X509KeyManager) keys()[0]))};
		TrustManager[] tm = {new X509TrustManagerJavaxWrapper(new X509TrustManagerComIBMWrapper((X509TrustManager) trust(TestKeys.trustStore())[0]))};
		try (ServerSocket ss = echo(context("TLS", km, tm), x -> {}); Socket s = context("TLS", null, tm).getSocketFactory().createSocket(LOOPBACK, ss.getLocalPort())) {
			assertEquals("old", talk(s, "old"));
		}
	}

	@Test
	void concurrentHandshakesOnOneContextCheckPeersWithTheirOwnAuthType() throws Exception {
		List<String> types = new ArrayList<>();
		// Records the authType of every check and never throws, so each verifyPeerChain call with
		// a null chain succeeds and adds one entry.
		X509TrustManager recorder = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) { types.add(authType); }
			public void checkServerTrusted(X509Certificate[] chain, String authType) { types.add(authType); }
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		// Drives SslContextImpl's callbacks directly, without sockets, so the order of negotiation
		// and verification is fixed.
		SslContextImpl c = new SslContextImpl();
		c.initialize(null, new TrustManager[] {recorder}, null);
		SessionState rsa = new SessionState(), dss = new SessionState();
		HandshakeInfo rsaSuite = new HandshakeInfo("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
		c.onSessionNegotiated(rsa, rsaSuite);
		assertTrue(c.verifyPeerChain(rsa, null));
		// The RSA session is negotiated again, and the other thread's DSS negotiation runs before
		// the RSA session's second verification.
		c.onSessionNegotiated(rsa, rsaSuite);
		Thread other = new Thread(() -> { // another handshake negotiates between the first one's steps
			c.onSessionNegotiated(dss, new HandshakeInfo("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256"));
			c.verifyPeerChain(dss, null);
		});
		other.start();
		other.join();
		assertTrue(c.verifyPeerChain(rsa, null));
		// Entry 0 is RSA and entry 1 is DSS, so they differ. Entry 2, from the RSA session again,
		// must match entry 0, which shows the other session's negotiation did not change this
		// one's auth type.
		assertNotEquals(types.get(0), types.get(1));
		assertEquals(types.get(0), types.get(2));
	}
}
