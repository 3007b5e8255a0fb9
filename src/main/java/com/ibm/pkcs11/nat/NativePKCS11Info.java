package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11Info;

/**
 * This represents information about a particular PKCS&nbsp;#11
 * library. It is an extension of PKCS11Info with the addition of the
 * wrapper version. This version is a string.
 */
public class NativePKCS11Info extends PKCS11Info {
/**
 * The implementation's wrapper version string.
 */

    private String wrapperVersion;
/**
 * Constructor for a new Info.
 */
    public NativePKCS11Info(int cryptokiVersion, String manufacturerID,
			    int flags, String libraryDescription,
			    int libraryVersion, String wrapperVersion) {
	super(cryptokiVersion, manufacturerID, flags, libraryDescription,
	      libraryVersion);
	this.wrapperVersion = wrapperVersion;
	}

/**
 * Get the wrapper version.
 * @return the wrapper version.
 */

    public String wrapperVersion() {
	return wrapperVersion;
	}

/**
 * Return a human-readable representation of this library.
 * The information returned includes that returned by
 * {@link PKCS11Info#toString}, as well as the wrapper version.
 * @return    a human-readable representation of this library.
 * @see PKCS11Info
 */
public String toString() {
	return super.toString() + decode("\033>>[Ca\014>\032Et\033?S\\\177Sl") + wrapperVersion;

	}
    /**
     * Simple decode method
     */
   private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 17; break;
                case 1: key = 105; break;
                case 2: key = 76; break;
                case 3: key = 58; break;
                default: key = 51; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
