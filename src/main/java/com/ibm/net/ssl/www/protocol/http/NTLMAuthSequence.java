package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;

/**
 * The messages of an NTLM exchange. NTLM is never enabled (nothing sets
 * NtlmAuthentication.ntlmEnabled), so no message is made.
 */
class NTLMAuthSequence {
    NTLMAuthSequence(String username, String password, String domain) {
    }

    String getAuthHeader(String challenge) throws IOException {
        throw new IOException("NTLM is not enabled");
    }
}
