package com.ibm.sslite;

/**
 * A failed connection: reason 1 the handshake was refused, 3 the transport
 * failed, 4 the protocol failed; alert is the TLS alert that ended it, or 0.
 */
public class SsliteException extends RuntimeException {
    public int reason;
    public int alert;

    public SsliteException(int reason, int alert, Throwable cause) {
        super(cause);
        this.reason = reason;
        this.alert = alert;
    }
}
