package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class PropertyAction implements PrivilegedAction {
	@Override
	public Object run() {
		return System.getProperty(decodeString(""), null);
	}

	private static String decodeString(String encoded) {
		// Return a String object consisting of the characters
		// represented by the given encoded String.

		char[] work = encoded.toCharArray();
		int len = work.length;

		for (int i = 0; i < len; i++) {
			work[i] = (char) (work[i] ^ mask[i % 5]);
		}

		return new String(work);
	}

	private static final int[] mask = new int[]{0x042, 0x04F, 0x011, 0x01D, 0x040};
}
