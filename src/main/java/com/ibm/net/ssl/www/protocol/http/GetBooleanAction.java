package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/** Privileged action: whether a system property is "true". */
class GetBooleanAction implements PrivilegedAction {
	private final String name;

	GetBooleanAction(String name) {
		this.name = name;
	}

	public Object run() {
		return Boolean.valueOf(Boolean.getBoolean(name));
	}
}
