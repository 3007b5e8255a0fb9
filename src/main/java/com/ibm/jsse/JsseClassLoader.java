/*
 * Builds a URLClassLoader over library files named by a system property, and checks package access
 * with the security manager on every class load. createLoader reads the property, turns it into a
 * File array (empty when unset), and hands the path, the files and the parent to a
 * ClassLoaderAction run through AccessController.doPrivileged, casting its result to
 * JsseClassLoader.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;

class JsseClassLoader extends URLClassLoader {

	public static ClassLoader createLoader(ClassLoader parent) throws IOException {
		String libraryPath = System.getProperty(decodeString("wf\"nWx\177 !\035tu'"));

		// An unset property yields a zero-length array rather than null, so the action always
		// receives an array.
		File[] libraries = libraryPath == null ? new File[0] : ClassLoaderUtil.parsePath(libraryPath);

		// The cast throws ClassCastException if the privileged action returns any other loader
		// type.
		return (JsseClassLoader) AccessController.doPrivileged(new ClassLoaderAction(libraryPath, libraries, parent)); 
	}
	

	JsseClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent, ClassLoaderUtil.getStreamHandlerFactory());
		
	}

    // Checks package access with the security manager before delegating
	public synchronized Class loadClass(String className, boolean resolve) throws ClassNotFoundException {
        // Extract the package name of this class name
		int index = className.lastIndexOf('.');	
		// Names with no dot are in the default package and skip the check; for "a.b.C",
		// lastIndexOf gives 3 and the package checked is "a.b".
		if (index != -1) {
			SecurityManager securityManager = System.getSecurityManager();
			if (securityManager != null) {	
			    String packageName = className.substring(0, index);
				securityManager.checkPackageAccess(packageName);   // throws SecurityException if access is denied
			}
		}
		return super.loadClass(className, resolve);
	}
	

	// XORs each character with a five-character repeating key
	private static String decodeString(String paramString)
    {
      char[] arrayOfChar = paramString.toCharArray();
      int i = arrayOfChar.length;
      int mainvar = 0;
      // Returning early is required because the do-while would otherwise read element 0 of an
      // empty array.
      if (i == 0) return paramString;
      do
      {
        char tmpvar = arrayOfChar[mainvar];
        // The position modulo 5 picks the key character; position 7 gives 2.
        switch (mainvar % 5)
        {
        case 0:
          arrayOfChar[mainvar] = (char)(tmpvar ^ 0x1D); break;
        case 1:
          arrayOfChar[mainvar] = (char)(tmpvar ^ 0x7); break;
        case 2:
          arrayOfChar[mainvar] = (char)(tmpvar ^ 0x54); break;
        case 3:
          arrayOfChar[mainvar] = (char)(tmpvar ^ 0xF); break;
        default: 
          arrayOfChar[mainvar] = (char)(tmpvar ^ 0x79); break;
        }
        mainvar++;
      }
      while (mainvar < i);
      return new String(arrayOfChar);
    }

	
}
