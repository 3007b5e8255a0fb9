/*
 * Scans every header whose name matches, ignoring case, and keeps one trimmed challenge value,
 * chosen by the rank of its first word. The other methods read that kept value: whether there is
 * one, its scheme word and a HeaderBlock built from it.
 */
package com.ibm.net.ssl.www.protocol.http;

import com.ibm.net.ssl.www.protocol.https.HeaderTable;

/**
 * The challenges of a response in one header, and the one answered: Digest
 * before Basic, NTLM where it is enabled, else the first.
 */
class AuthChallengeList {
    /**
     * This stays null when no header matches or every matching value is null.
     */
    private String challenge;

    AuthChallengeList(String headerName, HeaderTable headers) {
        int best = -1;
        for (int i = 0; i < headers.size(); i++) {
            if (headerName.equalsIgnoreCase(headers.getKey(i)) && headers.getValue(i) != null) {
                String c = headers.getValue(i).trim();
                String scheme = c.split("\\s+", 2)[0];
                // Ranks are: Digest 3, Basic 2, NTLM 1 only when NtlmAuthentication is enabled,
                // and anything else 0, including NTLM when disabled.
                int rank = scheme.equalsIgnoreCase("Digest") ? 3 : scheme.equalsIgnoreCase("Basic") ? 2
                        : scheme.equalsIgnoreCase("NTLM") && NtlmAuthentication.isNtlmEnabled() ? 1 : 0;
                // Strict > keeps the earliest of equal ranks. For "Basic realm=a" followed by
                // "Digest realm=b", Digest wins 3 to 2. For two unknown schemes, the first one is
                // kept.
                if (rank > best) {
                    best = rank;
                    challenge = c;
                }
            }
        }
    }

    boolean hasChallenge() {
        return challenge != null;
    }

    String getChallenge() {
        return challenge;
    }

    String getScheme() {
        // The scheme is the first whitespace-separated word of the challenge, in its original
        // case.
        return challenge == null ? null : challenge.split("\\s+", 2)[0];
    }

    HeaderBlock getHeaderBlock() {
        // No null check is made here, so callers should test hasChallenge first.
        return new HeaderBlock(challenge);
    }
}
