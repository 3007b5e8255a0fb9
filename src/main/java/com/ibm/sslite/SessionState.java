package com.ibm.sslite;

import javax.net.ssl.SSLSession;

/**
 * The state of a negotiated session: its side, suite, protocol, peer and
 * certificate chains, and the session of the TLS implementation under it.
 */
public class SessionState {
    public boolean clientSide;
    /** Whether the context accepts the negotiated session. */
    public boolean accepted = true;
    public String suiteName, protocol, peerHost;
    public int peerPort;
    public byte[] id;
    public CertEntry peerChain, localChain;
    public SSLSession session;

    /** Whether the handshake described by info is the one this session accepted. */
    public boolean verify(HandshakeInfo info) {
        return accepted && info.getSuiteName().equals(suiteName);
    }
}
