/*
 * Wraps an already connected plain socket in a JDK TLS socket and runs the whole first handshake
 * inside the constructor. Two inner callbacks join the JDK to the context. Identities asks the
 * context for the local certificate and key. PeerCheck hands the peer's chain to the context and
 * records a refusal in the shared refused field, which the constructor then reports. After the
 * handshake, the session's details are copied into one SessionState and passed to the owner, and
 * the socket methods below delegate to the TLS socket.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * The SSL engine of a connection. The records and the handshake are done by
 * the JDK's own TLS implementation, layered over the plain socket; the
 * identity it presents comes from the context's managers, the peer is
 * checked by the context's callbacks, and the context's suites and
 * protocol flags decide what it offers. The handshake runs when the engine
 * is made, and its session goes to the owner.
 */
public class SslEngine extends SslTransport {
    /** The owner of an engine, told of each completed handshake. */
    public interface Owner {
        boolean finishHandshake(SessionState session);
    }

    /**
     * Read by the inner callbacks each time they run, so replacing it in startHandshake changes
     * who decides during a later handshake.
     */
    private SslLiteContext context;
    /**
     * Shared with PeerCheck, which writes suiteName while the handshake is still running; the
     * constructor fills the rest afterwards.
     */
    private SessionState state = new SessionState();
    /** The alert of a peer this engine refused, or 0. */
    private int refused;

    /**
     * plainSocket must already be connected, because its remote address is read to name the peer
     * for the TLS socket and the session state.
     */
    public SslEngine(Socket plainSocket, boolean keepSocketOpen, SslLiteContext context, boolean serverMode,
            Owner owner) throws IOException {
        super(plainSocket);
        this.context = context;
        state.clientSide = !serverMode;
        InetSocketAddress peer = (InetSocketAddress) plainSocket.getRemoteSocketAddress();
        try {
            // A missing provider or algorithm here raises a GeneralSecurityException, which the
            // last catch turns into reason 3.
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            // Passing null as the random source lets JSSE pick its default SecureRandom.
            tls.init(new KeyManager[] {new Identities()}, new TrustManager[] {new PeerCheck()}, null);
            // The socket field must be set before startHandshake, because PeerCheck reads its
            // handshake session during the handshake. With keepSocketOpen false, closing this
            // socket also closes plainSocket.
            socket = (SSLSocket) tls.getSocketFactory().createSocket(plainSocket, peer.getHostString(),
                    peer.getPort(), !keepSocketOpen);
            socket.setUseClientMode(!serverMode);
            socket.setEnabledCipherSuites(context.getEnabledCipherSuites());
            socket.setEnabledProtocols(protocols(context));
            // Client authentication is only wanted, not needed, so a client without a certificate
            // still completes; that case is handled where the peer certificates are read.
            socket.setWantClientAuth(serverMode && context.clientAuthEnabled);
            // Blocks until the handshake ends; the Identities and PeerCheck callbacks run on this
            // thread meanwhile.
            socket.startHandshake();
        } catch (SSLHandshakeException x) {
            plainSocket.close();
            // SSLHandshakeException must be caught before SSLException, which it extends. The code
            // is the one PeerCheck stored when the context refused the peer, or 40 otherwise.
            throw new SsliteException(1, refused != 0 ? refused : 40, x);
        } catch (SSLException | IllegalArgumentException x) {
            // Placed before the IOException catch, because SSLException is an IOException. The
            // plain socket is closed on every failure, whatever keepSocketOpen says.
            plainSocket.close();
            throw new SsliteException(4, 0, x);
        } catch (IOException | java.security.GeneralSecurityException x) {
            plainSocket.close();
            throw new SsliteException(3, 0, x);
        }
        SSLSession session = socket.getSession();
        state.session = session;
        state.suiteName = session.getCipherSuite();
        state.protocol = session.getProtocol();
        state.id = session.getId();
        state.peerHost = peer.getHostString();
        state.peerPort = peer.getPort();
        // chainOf returns null for a null or empty array, so localChain is null when no local
        // certificate was sent.
        state.localChain = toEntry((X509Certificate[]) session.getLocalCertificates());
        try {
            // Throws when the peer sent no certificates, for example a client that skipped the
            // wanted authentication.
            state.peerChain = toEntry((X509Certificate[]) session.getPeerCertificates());
        } catch (SSLPeerUnverifiedException x) {
            // The context decides whether a session without a peer chain is acceptable; refusing
            // closes the TLS socket and reports 40.
            if (!context.verifyEmptyChain(state)) {
                socket.close();
                throw new SsliteException(1, 40, x);
            }
        }
        // Called only after every field of state is filled.
        owner.finishHandshake(state);
    }

    /** The JDK protocol names of the context's flags. */
    private static String[] protocols(SslLiteContext context) {
        // Names are added in flag order. For example, firstEnabled and thirdEnabled give TLSv1.2,
        // TLSv1, TLSv1.1.
        List<String> names = new ArrayList<>();
        if (context.firstEnabled) {
            names.add("TLSv1.2");
        }
        if (context.secondEnabled) {
            names.add("TLSv1.3");
        }
        if (context.thirdEnabled) {
            names.add("TLSv1");
            names.add("TLSv1.1");
        }
        return names.toArray(new String[0]);
    }

    /** A chain of entries for certificates, or null for none. */
    private static CertEntry toEntry(X509Certificate[] chain) throws IOException {
        // Turns the checked encoding error into an IOException: the constructor propagates it, and
        // PeerCheck treats it as a refusal.
        try {
            return CertEntry.chainOf(chain);
        } catch (java.security.cert.CertificateEncodingException x) {
            throw new IOException(x);
        }
    }

    /** The certificates of a chain of entries. */
    private static X509Certificate[] toCertificates(CertEntry chain) {
        List<X509Certificate> certs = new ArrayList<>();
        // The walk stops at a null next or at an entry linked to itself, the same ends that
        // appendTo recognises.
        for (CertEntry e = chain; e != null; e = e.getNext() == e ? null : e.getNext()) {
            certs.add(e.certificate);
        }
        return certs.toArray(new X509Certificate[0]);
    }

    /** The identity the context's managers choose for a key type of the JDK. */
    private final class Identities extends X509ExtendedKeyManager {
        /**
         * Set by a successful choose and read later by getCertificateChain and getPrivateKey,
         * which ignore the alias they are given. The last successful choice wins.
         */
        private CertEntry chosen;

        private String choose(String keyType, java.security.Principal[] issuers, boolean server) {
            // Only RSA (1) and DSA (2) are mapped; any other key type gets no identity.
            int sc = keyType.equals("RSA") ? 1 : keyType.equals("DSA") ? 2 : 0;
            if (sc == 0) {
                return null;
            }
            byte[] names = null;
            // Issuers are packed the same way as trustedIssuersBytes, with a two-byte length and
            // then the DER name; names stays null when the peer named none.
            if (issuers != null && issuers.length > 0) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                for (int i = 0; i < issuers.length; i++) {
                    ConnectionContext.writeName(out, (X500Principal) issuers[i]);
                }
                names = out.toByteArray();
            }
            CertEntry identity = context.chooseIdentity(names, sc, server);
            // An identity without a private key could not sign the handshake, so it is treated as
            // no choice.
            if (identity == null || identity.privateKey() == null) {
                return null;
            }
            chosen = identity;
            // The key type itself serves as the alias, since the two getters below look only at
            // chosen.
            return keyType;
        }

        public String chooseServerAlias(String keyType, java.security.Principal[] issuers, Socket s) {
            return choose(keyType, issuers, true);
        }

        public String chooseClientAlias(String[] keyTypes, java.security.Principal[] issuers, Socket s) {
            // Tries the key types in the JDK's order and stops at the first one the context can
            // serve.
            for (int i = 0; i < keyTypes.length; i++) {
                String alias = choose(keyTypes[i], issuers, false);
                if (alias != null) {
                    return alias;
                }
            }
            return null;
        }

        /**
         * Listing aliases is not supported; selection goes only through the choose methods.
         */
        public String[] getClientAliases(String keyType, java.security.Principal[] issuers) {
            return null;
        }

        public String[] getServerAliases(String keyType, java.security.Principal[] issuers) {
            return null;
        }

        public X509Certificate[] getCertificateChain(String alias) {
            return chosen == null ? null : toCertificates(chosen);
        }

        public PrivateKey getPrivateKey(String alias) {
            return chosen == null ? null : chosen.privateKey();
        }
    }

    /** The peer's chain, checked by the context's callbacks. */
    private final class PeerCheck extends X509ExtendedTrustManager {
        private void check(X509Certificate[] chain) throws CertificateException {
            // The in-progress session is the only place the negotiated suite can be read before
            // the handshake completes.
            SSLSession handshake = socket.getHandshakeSession();
            state.suiteName = handshake.getCipherSuite();
            try {
                // Short-circuits: verifyPeerChain runs only if onSessionNegotiated accepted the
                // suite. Both must pass for the peer to be accepted.
                if (context.onSessionNegotiated(state, new HandshakeInfo(state.suiteName))
                        && context.verifyPeerChain(state, toEntry(chain))) {
                    return;
                }
            } catch (IOException x) {
                // not a certificate; refused below
            }
            // Stored so the constructor's handshake catch reports this code instead of its
            // default.
            refused = 42;
            throw new CertificateException();
        }

        /**
         * All six overloads share check; the auth type, socket and engine arguments play no part.
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket s) throws CertificateException {
            check(chain);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket s) throws CertificateException {
            check(chain);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine e) throws CertificateException {
            check(chain);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine e) throws CertificateException {
            check(chain);
        }

        /** The issuers named in the certificate request. */
        public X509Certificate[] getAcceptedIssuers() {
            byte[] names = context.trustedIssuers();
            List<X509Certificate> issuers = new ArrayList<>();
            // Walks the length-prefixed names. For example, bytes 00 05 and then five name bytes
            // yield one principal, and i advances by 2 + 5 = 7.
            for (int i = 0, n; i + 2 <= names.length; i += 2 + n) {
                n = (names[i] & 0xff) << 8 | names[i + 1] & 0xff;
                issuers.add(new IssuerName(new X500Principal(java.util.Arrays.copyOfRange(names, i + 2, i + 2 + n))));
            }
            return issuers.toArray(new X509Certificate[0]);
        }
    }

    /** A trusted issuer known by its name alone: all the JDK reads of it for a certificate request. */
    private static final class IssuerName extends X509Certificate {
        private final X500Principal name;

        IssuerName(X500Principal name) {
            this.name = name;
        }

        public X500Principal getSubjectX500Principal() { return name; }
        public java.security.Principal getSubjectDN() { return name; }
        public java.security.Principal getIssuerDN() { return name; }
        public String toString() { return name.toString(); }
        public void checkValidity() { }
        public void checkValidity(java.util.Date date) { }
        public int getVersion() { return 0; }
        public java.math.BigInteger getSerialNumber() { return null; }
        public java.util.Date getNotBefore() { return null; }
        public java.util.Date getNotAfter() { return null; }
        public byte[] getTBSCertificate() { return null; }
        public byte[] getSignature() { return null; }
        public String getSigAlgName() { return null; }
        public String getSigAlgOID() { return null; }
        public byte[] getSigAlgParams() { return null; }
        public boolean[] getIssuerUniqueID() { return null; }
        public boolean[] getSubjectUniqueID() { return null; }
        public boolean[] getKeyUsage() { return null; }
        /**
         * By the X509Certificate contract, -1 marks a certificate that is not a CA.
         */
        public int getBasicConstraints() { return -1; }
        public byte[] getEncoded() { return null; }
        public java.security.PublicKey getPublicKey() { return null; }
        public boolean hasUnsupportedCriticalExtension() { return false; }
        public java.util.Set getCriticalExtensionOIDs() { return null; }
        public java.util.Set getNonCriticalExtensionOIDs() { return null; }
        public byte[] getExtensionValue(String oid) { return null; }
        /**
         * Always throws, so no signature can ever be verified against a name-only issuer.
         */
        public void verify(java.security.PublicKey key) throws CertificateException { throw new CertificateException(); }
        public void verify(java.security.PublicKey key, String provider) throws CertificateException { throw new CertificateException(); }
    }

    /** Run a new handshake on the connection. */
    public void startHandshake(SslLiteContext context) throws IOException {
        // The new context only affects callbacks; state is not refreshed and the owner is not
        // called again after this handshake.
        this.context = context;
        socket.startHandshake();
    }

    /**
     * Everything below acts on the TLS socket. Closing it also closes the plain socket only when
     * keepSocketOpen was false.
     */
    public void close() throws IOException { socket.close(); }
    public void setSoTimeout(int timeout) throws SocketException { socket.setSoTimeout(timeout); }
    public int getSoTimeout() throws SocketException { return socket.getSoTimeout(); }
    public boolean getTcpNoDelay() throws SocketException { return socket.getTcpNoDelay(); }
    public void setTcpNoDelay(boolean on) throws SocketException { socket.setTcpNoDelay(on); }
    public void setSoLinger(boolean on, int linger) throws SocketException { socket.setSoLinger(on, linger); }
    public int getSoLinger() throws SocketException { return socket.getSoLinger(); }
    public InetAddress getInetAddress() { return socket.getInetAddress(); }
    public InetAddress getLocalAddress() { return socket.getLocalAddress(); }
    public int getPort() { return socket.getPort(); }
    public int getLocalPort() { return socket.getLocalPort(); }
    public boolean getKeepAlive() throws SocketException { return socket.getKeepAlive(); }
    public void setKeepAlive(boolean on) throws SocketException { socket.setKeepAlive(on); }
    public int getReceiveBufferSize() throws SocketException { return socket.getReceiveBufferSize(); }
    public void setReceiveBufferSize(int size) throws SocketException { socket.setReceiveBufferSize(size); }
    public int getSendBufferSize() throws SocketException { return socket.getSendBufferSize(); }
    public void setSendBufferSize(int size) throws SocketException { socket.setSendBufferSize(size); }
    public boolean getReuseAddress() throws SocketException { return socket.getReuseAddress(); }
    public void setReuseAddress(boolean on) throws SocketException { socket.setReuseAddress(on); }
    public int getTrafficClass() throws SocketException { return socket.getTrafficClass(); }
    public void setTrafficClass(int tc) throws SocketException { socket.setTrafficClass(tc); }
    public void bind(SocketAddress local) throws IOException { socket.bind(local); }
    public void connect(SocketAddress endpoint, int timeout) throws IOException { socket.connect(endpoint, timeout); }
    public SocketChannel getChannel() { return socket.getChannel(); }
    public SocketAddress getLocalSocketAddress() { return socket.getLocalSocketAddress(); }
    public SocketAddress getRemoteSocketAddress() { return socket.getRemoteSocketAddress(); }
    public boolean isBound() { return socket.isBound(); }
    public boolean isClosed() { return socket.isClosed(); }
    public boolean isConnected() { return socket.isConnected(); }
    public boolean isInputShutdown() { return socket.isInputShutdown(); }
    public boolean isOutputShutdown() { return socket.isOutputShutdown(); }
    public String toString() { return socket.toString(); }
}
