package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/** Privileged action: the value of a system property, or null. */
class GetPropertyAction implements PrivilegedAction {
	private final String name;

	GetPropertyAction(String name) {
		this.name = name;
	}

	public Object run() {
		return System.getProperty(name);
	}
}
