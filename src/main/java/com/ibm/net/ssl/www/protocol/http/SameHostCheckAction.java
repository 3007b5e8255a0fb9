package com.ibm.net.ssl.www.protocol.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

/** Privileged action: whether two host names have the same address; the answer goes in ref[0]. */
class SameHostCheckAction implements PrivilegedAction {
	private final String h1, h2;
	private final boolean[] ref;

	SameHostCheckAction(String h1, String h2, boolean[] ref) {
		this.h1 = h1;
		this.h2 = h2;
		this.ref = ref;
	}

	public Object run() {
		try {
			ref[0] = InetAddress.getByName(h1).equals(InetAddress.getByName(h2));
		} catch (UnknownHostException e) {
			ref[0] = false;
		}
		return null;
	}
}
