package com.ibm.sslite;

/**
 * What a handshake negotiated, as handed to the context's callbacks.
 */
public class HandshakeInfo {
    private final String suiteName;

    public HandshakeInfo(String suiteName) {
        this.suiteName = suiteName;
    }

    public String getSuiteName() {
        return suiteName;
    }
}
