/*
 * Wraps one call to Authenticator.requestPasswordAuthentication in a PrivilegedAction, with the
 * host, address, port, protocol, realm and scheme fixed when it is made.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.Authenticator;
import java.net.InetAddress;
import java.security.PrivilegedAction;

/** Privileged action: credentials from the default java.net.Authenticator. */
class PasswordAuthAction implements PrivilegedAction {
	private final String host, protocol, realm, scheme;
	private final InetAddress addr;
	private final int port;

	PasswordAuthAction(String host, InetAddress addr, int port, String protocol, String realm, String scheme) {
		this.host = host;
		this.addr = addr;
		this.port = port;
		this.protocol = protocol;
		this.realm = realm;
		this.scheme = scheme;
	}

	public Object run() {
		// Returns the PasswordAuthentication of the default authenticator, or null when none is
		// set.
		return Authenticator.requestPasswordAuthentication(host, addr, port, protocol, realm, scheme);
	}
}
