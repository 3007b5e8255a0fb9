package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class BooleanPropertyAction implements PrivilegedAction {
	@Override
	public Object run() {
		return new Boolean(Boolean.getBoolean(decodeString("")));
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

	private static final int[] mask = new int[]{0x059, 0x066, 0x003, 0x01D, 0x047};
}
