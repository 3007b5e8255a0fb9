/*
 * A PrivilegedAction whose run returns a system property named by a decoded constant, letting
 * KeyStoreTrustManager read it inside AccessController.doPrivileged.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction
{
	public Object run()
	{
		return System.getProperty(decodeString("\033F@\012?_IS\037i\025BT\036 "));
	}

	// Decodes an obfuscated string constant.
	private static String decodeString(String encoded) {
		// XORs each character with one of five constants chosen by index mod 5, for example 113 at
		// index 0; an empty input returns an empty string.
		char[] chars= encoded.toCharArray();
		int k= 0;
		if (chars.length == 0) return new String(chars);
		do {
			char c= chars[k];
			switch (k % 5) {
			case 0:
				chars[k]= (char) (c ^ 113);
				break;
			case 1:
				chars[k]= (char) (c ^ 39);
				break;
			case 2:
				chars[k]= (char) (c ^ 54);
				break;
			case 3:
				chars[k]= (char) (c ^ 107);
				break;
			default:
				chars[k]= (char) (c ^ 71);
				break;
			}
			k++;
		} while (k < chars.length);
		return new String(chars);
	}
}
