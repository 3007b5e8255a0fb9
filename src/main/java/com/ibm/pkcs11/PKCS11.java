package com.ibm.pkcs11;

/**
 * Abstract class representing a <code>PKCS&nbsp;#11</code> library.
 */
public abstract class PKCS11 {
/**
 * Protected constructor. Only subclasses may instantiate this class.
 */
    protected PKCS11() {
    }

/**
 * Initialize libray, using optional initialization arguments.
 * @param initArgs    Optional initialization arguments, as described
 * in the <code>PKCS&nbsp;#11</code> specification.
 * @exception PKCS11Exception    if a problem occurred during
 * initialization.
 * @see #libFinalize
 */
	public void libInitialize(Object initArgs) throws PKCS11Exception {
// Default implementation does nothing.
	}

/**
 * Initialize this library, with no initialization arguments.
 * @exception PKCS11Exception    if a problem occurred during
 * initialization.
 * @see #libFinalize
 */
	public void libInitialize() throws PKCS11Exception {
	}

/**
 * Finalize library. Called automatically by {@link #finalize()}.
 * @exception PKCS11Exception    if a problem occurred during
 * finalization.
 * @see #libInitialize
 * @see #libInitialize(Object)
 */
	public void libFinalize() throws PKCS11Exception {
	}

/**
 * Return an object containing information on the library.
 * @return  an object containing information on this library.
 * @see PKCS11Info
 * @exception PKCS11Exception    if a problem occurred while retrieving
 * the information.
 */
	public abstract PKCS11Info getInfo() throws PKCS11Exception;

/**
 * Obtain the list of available slots.
 * <p>
 * If <code>tokenPresent</code> is <code>true</code>, then
 * only slots with a token present will be listed. If it is <code>false</code>, 
 * then all slots will be listed, including those that do not have a token.
 *
 * @param tokenPresent    if <code>true</code>, then
 *  only return slots with tokens present.
 * @return     the list of slots meeting the <code>tokenPresent</code> criterion.
 * @exception PKCS11Exception    if a problem occurred while retrieving
 * the information.
 * @see PKCS11Slot 
 */
	public abstract PKCS11Slot[] getSlotList(boolean tokenPresent) throws PKCS11Exception;

/**
 * Obtain the first slot with a token present.
 * @return     the first slot with a token present, or <code>null</code>
 * if there is none.
 * @exception PKCS11Exception      if a problem occurred while retrieving
 * the information.
 * @see PKCS11Slot 
 */
	public PKCS11Slot getFirstTokenSlot() throws PKCS11Exception {
		PKCS11Slot[] l = getSlotList(true);
		return l.length > 0 ? l[0] : null;
	}

/**
 * Wait for slot events, such as a token being inserted or removed.  
 * @param noWait    if <code>true</code>, then this call will not block if no events are pending.
 * @return        the slot that had an event; returns <code>null</code> if there are no pending
 * events and <code>noWait</code> is <code>true</code>.
 * @exception PKCS11Exception      if a problem occurred while retrieving the information.
 * @see PKCS11Slot
 */
	public abstract PKCS11Slot waitForSlotEvent(boolean noWait) throws PKCS11Exception;

/**
 * Return a human-readable representation of this library.
 * @return    a human-readable representation of this library.
 * @see PKCS11Info
 */
	public String toString() {
		try {
			return getInfo().toString();
		} catch (PKCS11Exception nptke) {
			throw new RuntimeException(nptke.toString());
		}
	}

/**
 * Finalizes the library when this object is garbage collected.
 */
	protected void finalize() {
		try {
			libFinalize();
		} catch (Throwable t) {
			/* ignore any exceptions */
		}
	}

/**
 * Return a representation of flags as a string. The names of the set
 * flags are joined with <code>flagSeparator</code>; remaining unknown
 * bits are appended in hexadecimal.
 * @param flags    the flags to be represented
 * @param flagValues    the integer values of the flags.
 * @param flagNames the names of the flags.
 * @param flagSeparator  string placed between flag names.
 */
	static String flagsToString(int flags, int[] flagValues, String[] flagNames, String flagSeparator) {
		if (flags == 0) {
			return decode("");
		}

		StringBuffer sb = new StringBuffer(64);
		String separator = "";
		for (int i = 0; i < flagValues.length; i += 1) {
			if ((flags & flagValues[i]) != 0) {
				sb.append(separator);
				sb.append(flagNames[i]);
				flags &= ~flagValues[i];
				separator = flagSeparator;
			}
		}

		if (flags != 0) {
			sb.append(separator);
			sb.append(decode(""));
			sb.append(Integer.toString(flags, 16));
		}

		return sb.toString();
	}

/**
 * Convert a packed byte value (version number) to a string.
 * @param version    the version number, in packed byte format.
 */
	static String versionString(int version) {
		StringBuffer sb = new StringBuffer();
		sb.append(version >> 8);
		sb.append(".");
		int lowerVersion = version & 0xff;
		int majorLowerVersion = lowerVersion / 10;
		sb.append(majorLowerVersion).append(lowerVersion % 10);
		return sb.toString();
	}

    /**
     * Simple decode method
     */
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 24; break;
                case 1: key = 2; break;
                case 2: key = 47; break;
                case 3: key = 14; break;
                default: key = 26; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
