package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/** Privileged action: how often a request is tried, http.maxAttempts (5 if not set). */
class RetryCountAction implements PrivilegedAction {
	public Object run() {
		return Integer.getInteger("http.maxAttempts", 5);
	}
}
