package com.ibm.sslite;

/**
 * A failure of the key store layer, with a reason code: 1 operation refused,
 * 2 malformed data, 3 unrecoverable key, 10 names do not chain, 11 no provider
 * could do it, 14 signature does not verify, 15 native failure, 23 unknown
 * algorithm.
 */
public class KeyStoreException2 extends RuntimeException {
    public int reason;

    public KeyStoreException2(int reason) {
        this.reason = reason;
    }
}
