package com.ibm.pkcs11;

/**
 * A problem reported by a <code>PKCS&nbsp;#11</code> library: either the
 * return value of a function of the library, or the reason the library
 * could not be reached.
 */
public class PKCS11Exception extends Exception {
	private final long returnValue;

/**
 * Create an exception for a return value of the library.
 * @param returnValue    the <code>CK_RV</code> the library returned.
 */
	public PKCS11Exception(long returnValue) {
		super("CKR 0x" + Long.toHexString(returnValue));
		this.returnValue = returnValue;
	}

/**
 * Create an exception for a problem that has no return value.
 * @param reason    why the call failed.
 */
	public PKCS11Exception(String reason) {
		super(reason);
		this.returnValue = -1;
	}

/**
 * Return the library's return value, or -1 if there is none.
 * @return    the <code>CK_RV</code> of the failed call.
 */
	public long getReturnValue() {
		return returnValue;
	}
}
