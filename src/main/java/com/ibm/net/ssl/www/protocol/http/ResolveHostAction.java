package com.ibm.net.ssl.www.protocol.http;

import java.net.InetAddress;
import java.security.PrivilegedExceptionAction;

/** Privileged action: the address of a host, for a connection. */
class ResolveHostAction implements PrivilegedExceptionAction {
	private final String host;

	ResolveHostAction(SecureHttpConnection connection, String host) {
		this.host = host;
	}

	public Object run() throws Exception {
		return InetAddress.getByName(host);
	}
}
