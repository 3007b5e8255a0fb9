/*
 * Turns each library file into a URL, keeping the order of the array, and builds a JsseClassLoader
 * over those URLs under the given parent. This runs as a privileged action.
 */
package com.ibm.jsse;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedAction;

//
// Privileged action: make a JsseClassLoader over library files.
//
final class ClassLoaderAction implements PrivilegedAction
{
    private String libraryPath;
    private File[] libraries;
    private ClassLoader parent;

    ClassLoaderAction(String libraryPath, File[] libraries, ClassLoader parent)
    {
        this.libraryPath = libraryPath;
        this.libraries = libraries;
        this.parent = parent;
    }

    public Object run()
    {
        // The URL array has one slot per file. An empty library array gives a loader with no URLs.
        URL[] urls = new URL[libraries.length];
        try
        {
            for (int i = 0; i < libraries.length; i++)
                urls[i] = libraries[i].toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            // If any one file cannot become a URL, the whole call fails. The exception carries the
            // full library path string, not the single file that failed.
            throw new IllegalArgumentException(libraryPath);
        }
        return new JsseClassLoader(urls, parent);
    }
}
