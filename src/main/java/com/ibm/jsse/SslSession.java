/*
 * Presents a handshake's SessionState as an SSLSession. The id, suite, protocol, peer host and
 * port come from the state's own fields. Timing, validity, named values and buffer sizes go to the
 * state's inner session object. The certificate chains are turned into java.security or
 * javax.security types through SslContextImpl on every call.
 */
package com.ibm.jsse;

import java.security.Principal;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.X509Certificate;

import com.ibm.sslite.SessionState;

//
// The SSLSession of a JsseSocket, over the SessionState of its handshake.
//
final class SslSession implements SSLSession
{
    /**
     * Not final: SessionSlot swaps in the newest state when a handshake resumes with the same id.
     * Every later call then reads that newer state.
     */
    SessionState state;

    SslSession(SessionState state, SslContextImpl params)
    {
        this.state = state;
    }

    public byte[] getId() { return state.id; }
    /**
     * There is no session context, so this is null.
     */
    public SSLSessionContext getSessionContext() { return null; }
    public long getCreationTime() { return state.session.getCreationTime(); }
    public long getLastAccessedTime() { return state.session.getLastAccessedTime(); }
    public void invalidate() { state.session.invalidate(); }
    public boolean isValid() { return state.session.isValid(); }
    public void putValue(String name, Object value) { state.session.putValue(name, value); }
    public Object getValue(String name) { return state.session.getValue(name); }
    public void removeValue(String name) { state.session.removeValue(name); }
    public String[] getValueNames() { return state.session.getValueNames(); }
    public String getCipherSuite() { return state.suiteName; }
    public String getProtocol() { return state.protocol; }
    public String getPeerHost() { return state.peerHost; }
    public int getPeerPort() { return state.peerPort; }
    public int getPacketBufferSize() { return state.session.getPacketBufferSize(); }
    public int getApplicationBufferSize() { return state.session.getApplicationBufferSize(); }

    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException
    {
        // With no peer chain (peer not authenticated), both chain getters throw. The exception
        // message is the peer host name.
        if (state.peerChain == null)
            throw new SSLPeerUnverifiedException(getPeerHost());
        return SslContextImpl.toCertificateChain(state.peerChain);
    }

    public X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException
    {
        if (state.peerChain == null)
            throw new SSLPeerUnverifiedException(getPeerHost());
        return SslContextImpl.toX509Chain(state.peerChain);
    }

    public Certificate[] getLocalCertificates()
    {
        // Unlike the peer getters, this neither checks for nor reports a missing local chain; it
        // passes state.localChain on as it is.
        return SslContextImpl.toCertificateChain(state.localChain);
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException
    {
        // The peer's own certificate is the first entry of its chain. Its subject is the peer
        // principal. This throws SSLPeerUnverifiedException through getPeerCertificates when there
        // is no peer chain.
        return ((java.security.cert.X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
    }

    public Principal getLocalPrincipal()
    {
        Certificate[] local = getLocalCertificates();
        // Gives null when there is no local chain; otherwise the subject of the first local
        // certificate.
        return local == null ? null : ((java.security.cert.X509Certificate) local[0]).getSubjectX500Principal();
    }
}
