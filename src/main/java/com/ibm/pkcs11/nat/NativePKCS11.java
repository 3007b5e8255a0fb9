package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Info;
import com.ibm.pkcs11.PKCS11Slot;

/**
 * This extension of PKCS11 uses "native" methods to call functions in
 * the C API for PKCS&nbsp;#11.
 */
public class NativePKCS11 extends PKCS11 {
    protected long functionList;

    protected NativePKCS11(long function_list) {
        loadJPKCS11();
        functionList = function_list;
    }

/**
 * Create a new instance for the specified library.
 * @param library the library to use during native method calls.
 */
    public NativePKCS11(String library) throws PKCS11Exception {
        loadJPKCS11();
        functionList = loadPKCS11Library(library);
    }

/**
 * Return an object containing information on the library.
 * @return  an object containing information on this library.
 * @see PKCS11Info
 */
    public native PKCS11Info getInfo()
        throws PKCS11Exception;

/**
 * Obtain the list of available slots.
 * <p>
 * If <code>tokenPresent</code> is <code>true</code>, then
 * only slots with a token present will be listed. 
 * @param tokenPresent    if <code>true</code>, then
 *  only return slots with tokens present.
 * @return     the list of slots meeting the <code>tokenPresent</code> criterion.
 * @see PKCS11Slot
 */
    public native PKCS11Slot[] getSlotList(boolean tokenPresent)
        throws PKCS11Exception;

/**
 * Wait for a slot event such as a token being inserted or removed.
 * @param noWait    if <code>true</code>,  this method will not block until a slot event occurs.
 * @return        the slot that had an event; returns <code>null</code> if there are no pending
 * events and <code>noWait</code> is <code>true</code>.
 * @exception PKCS11Exception      if a problem occurred while retrieving the information.
 * @see PKCS11Slot
 */
    public native PKCS11Slot waitForSlotEvent(boolean noWait)
        throws PKCS11Exception;

/**
 * Initialize library, with no initialization arguments.
 * @exception PKCS11Exception    if a problem occurred during
 * initialization.
 * @see #libInitialize(Object)
 * @see #libFinalize()
 */
    public native void libInitialize()
        throws PKCS11Exception;

/**
 * Initialize library, using optional initialization arguments.
 * @param initArgs    Optional initialization arguments, as described
 * in the <code>PKCS&nbsp;#11</code> specification.
 * @exception PKCS11Exception    if a problem occurred during
 * initialization.
 * @see #libInitialize()
 * @see #libFinalize()
 */
    public void libInitialize(Object initArgs)
        throws PKCS11Exception {
	libInitializeArgs(initArgs);
    }

/**
 * Initialize library, using optional initialization arguments.
 * @param initArgs    Optional initialization arguments, as described
 * in the <code>PKCS&nbsp;#11</code> specification.
 * @exception PKCS11Exception    if a problem occurred during
 * initialization.
 * @see #libInitialize(Object)
 */
    protected native void libInitializeArgs(Object initArgs)
	throws PKCS11Exception;

/**
 * Finalize this library.
 * @exception PKCS11Exception    if a problem occurred during
 * finalization.
 * @see #libInitialize()
 * @see #libInitialize(Object)
 */
    public native void libFinalize()
        throws PKCS11Exception;

/**
 * Open the library.
 */
    protected static native long loadPKCS11Library(String library)
	throws PKCS11Exception;

/**
 * Native method to get version
 */
    private static native int dllversion();

/**
 * Return the DLL version
 */
    public static int getDLLVersion() {
       loadJPKCS11();
       try {
          return dllversion();
       } catch (UnsatisfiedLinkError e) {
          // Native method not available
          return 0;
       }
    }

/**
 * Load the native wrapper library.
 */
    private static void loadJPKCS11() {
      try {
	  loadPKCS11Library(decode2("I`5\0016\022!"));
      } catch (PKCS11Exception p) {
      } catch (UnsatisfiedLinkError u) {
	 System.loadLibrary(decode2("I`5\0016\022!"));
      }
   }

    /**
     * Simple decode method
     */
    private static String decode2(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 35; break;
                case 1: key = 16; break;
                case 2: key = 94; break;
                case 3: key = 98; break;
                default: key = 69; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
