package com.ibm.net.ssl.www.protocol.http;

import java.security.SecureRandom;

/**
 * The values of a Digest authentication in use: nonce, opaque, qop,
 * algorithm, the client nonce and count, and the MD5-sess HA1.
 */
class DigestState {
    private String nonce, opaque, qop, algorithm, cnonce, cachedHA1;
    private int nonceCount;
    /** Whether the server asked for qop auth: nonce counts and client nonces are sent. */
    private boolean authInt;

    void setNonce(String nonce) {
        if (nonce != null && !nonce.equals(this.nonce)) {
            this.nonce = nonce;
            nonceCount = 0;
            cachedHA1 = null;
        }
    }

    void setOpaque(String opaque) {
        this.opaque = opaque;
    }

    /** From the server's qop list: auth is used where the server offers it. */
    void setQop(String qops) {
        authInt = false;
        qop = null;
        if (qops != null) {
            for (String q : qops.split(",")) {
                if (q.trim().equalsIgnoreCase("auth")) {
                    authInt = true;
                    qop = "auth";
                }
            }
        }
    }

    void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    static String nonceOf(DigestState state) {
        return state.nonce;
    }

    static String cnonceOf(DigestState state) {
        return state.getCnonce();
    }

    boolean isAuthInt() {
        return authInt;
    }

    void incrementNonceCount() {
        nonceCount++;
    }

    String getQop() {
        return qop;
    }

    String getNonce() {
        return nonce;
    }

    String getAlgorithm() {
        return algorithm;
    }

    int getNonceCount() {
        return authInt ? nonceCount : -1;
    }

    /** The client nonce, made once, when qop is in use. */
    synchronized String getCnonce() {
        if (!authInt) {
            return null;
        }
        if (cnonce == null) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(Integer.toHexString((x & 0xff) | 0x100).substring(1));
            }
            cnonce = sb.toString();
        }
        return cnonce;
    }

    String getCachedHA1() {
        return cachedHA1;
    }

    void setCachedHA1(String ha1) {
        cachedHA1 = ha1;
    }
}
