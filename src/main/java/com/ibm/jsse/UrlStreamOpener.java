package com.ibm.jsse;

import java.net.URL;
import java.security.PrivilegedExceptionAction;

// Privileged action: open a stream to a URL.
class UrlStreamOpener implements PrivilegedExceptionAction
{
    private URL url;

    UrlStreamOpener(URL url)
    {
        this.url = url;
    }

    public Object run() throws Exception
    {
        return url.openStream();
    }
}
