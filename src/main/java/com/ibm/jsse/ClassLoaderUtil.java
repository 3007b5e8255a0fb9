package com.ibm.jsse;

import java.io.File;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.StringTokenizer;

//
// Helpers of JsseClassLoader.
//
final class ClassLoaderUtil
{
    // The files of a path list.
    static File[] parsePath(String path)
    {
        ArrayList<File> files = new ArrayList<>();
        for (StringTokenizer st = new StringTokenizer(path, File.pathSeparator); st.hasMoreTokens(); )
            files.add(new File(st.nextToken()));
        return files.toArray(new File[0]);
    }

    // The loader takes the platform's URL handlers.
    static URLStreamHandlerFactory getStreamHandlerFactory()
    {
        return null;
    }
}
