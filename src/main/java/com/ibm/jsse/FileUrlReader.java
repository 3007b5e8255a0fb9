package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedExceptionAction;

// Privileged action: the absolute path of a file, to follow "file:" in a URL.
class FileUrlReader implements PrivilegedExceptionAction
{
    private File file;

    FileUrlReader(File file)
    {
        this.file = file;
    }

    public Object run() throws Exception
    {
        return file.getCanonicalPath();
    }
}
