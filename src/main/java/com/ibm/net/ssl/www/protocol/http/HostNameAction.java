package com.ibm.net.ssl.www.protocol.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

/** Privileged action: the name of this host, for NTLM. */
class HostNameAction implements PrivilegedAction {
	HostNameAction(NtlmAuthentication authentication) {
	}

	public Object run() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
