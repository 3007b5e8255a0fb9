package com.ibm.sslite;

import java.util.Vector;

/**
 * The settings of the SSL layer for its connections: the enabled suites,
 * three protocol flags, client authentication, and the managers that
 * supply identities and verify peers. Its callbacks decide whether a
 * negotiated session and the peer's chain are accepted.
 */
public class SslLiteContext {
    protected boolean traceEnabled;
    /** The protocol flags: TLS 1.2, TLS 1.3, and TLS 1.0 with 1.1. */
    protected boolean firstEnabled, secondEnabled, thirdEnabled;
    protected boolean clientAuthEnabled;
    protected boolean clientSide;
    private String[] cipherSuites = new String[0];
    private final Vector<ConnectionContext> managers = new Vector<>();

    /** Enable the suites named in a space-separated list. */
    public void setCipherSuites(String suites) {
        suites = suites.trim();
        cipherSuites = suites.length() == 0 ? new String[0] : suites.split(" +");
    }

    public String[] getEnabledCipherSuites() {
        return cipherSuites.clone();
    }

    public void addManager(ConnectionContext manager) {
        managers.add(manager);
    }

    /**
     * The identity of the first manager that has one for the key type
     * selector sc (1 RSA, else DSA); with issuers, one they issued.
     */
    CertEntry chooseIdentity(byte[] issuers, int sc, boolean server) {
        for (int i = 0; i < managers.size(); i++) {
            ConnectionContext m = managers.get(i);
            CertEntry[] found = issuers == null ? new CertEntry[] {m.chooseIdentity(sc, false, server)}
                    : m.chooseIdentities(issuers, 0, issuers.length, sc, server);
            CertEntry identity = found == null ? null : found[0];
            if (identity != null) {
                return identity;
            }
        }
        return null;
    }

    /** The names of the issuers the managers trust, each a two-byte length and the DER name. */
    byte[] trustedIssuers() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < managers.size(); i++) {
            byte[] names = managers.get(i).trustedIssuersBytes();
            if (names != null) {
                out.write(names, 0, names.length);
            }
        }
        return out.toByteArray();
    }

    protected boolean onSessionNegotiated(Object session, HandshakeInfo info) {
        return ((SessionState) session).accepted;
    }

    /** Whether a manager trusts the peer's chain. */
    protected boolean verifyPeerChain(Object session, CertEntry peerChain) {
        for (int i = 0; i < managers.size(); i++) {
            if (managers.get(i).verifyCertificateChain(peerChain, ((SessionState) session).clientSide)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a peer that sent no chain is accepted. */
    protected boolean verifyEmptyChain(Object session) {
        return !clientAuthEnabled;
    }
}
