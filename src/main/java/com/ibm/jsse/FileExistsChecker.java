/*
 * Reports as a Boolean whether a file exists, as a privileged action.
 */
package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedAction;

// Privileged action: whether a file exists.
class FileExistsChecker implements PrivilegedAction
{
    private File file;

    FileExistsChecker(File file)
    {
        this.file = file;
    }

    public Object run()
    {
        return Boolean.valueOf(file.exists());
    }
}
