package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class represents an SSL URL connection. It is an abstract class that
 * keeps the header fields of the connection in a {@link HeaderTable}.
 */
// We extend URLConnection so that we have the getInputStream() and
// getOutputStream() methods already defined for us.
abstract class SslUrlConnection extends URLConnection {
    // This is just a little caching for performance
    private String contentType;
    private int contentLength;

    // A hash table of KEY-VALUE pairs (both strings) from the headers.
    protected HeaderTable headers;

    /**
     * Constructs a URL connection to the specified URL. A connection to
     * the object referenced by the URL is not created.
     * @param url The Specified URL.   
     */
    public SslUrlConnection(URL url) {
        // call superclass constructor to set this.url
        super(url);
        contentLength = -1;
        headers = new HeaderTable();
    }

    /**
     * Gets the header information from the connection.
     * @return The Request headers information.   
     */
    public HeaderTable getHeaders() {
        return headers;
    }

    /**
     * Sets the header information to the connection.
     * @param headers The Requests header information.   
     */
    public void setHeaders(HeaderTable headers) {
        this.headers = headers;
    }

    /**
     * Sets a general request property specified by a
     * key-value pair.
     * @param key   the keyword by which the request is known
     *                  (e.g., "<code>accept</code>").
     * @param value  the value associated with it.
     */
    public void setRequestProperty(String key, String value) {
        if (connected)
            throw new IllegalStateException(decode(""));

        if (key == null) {
            throw new NullPointerException(decode(""));
        }

        headers.putHeader(key, value);
    }

    /**
     * Returns the value of the named header field.
     *
     * @param name the name of a header field.
     * @return the value of the named header field, or <code>null</code>
     *              if there is no such field in the header.
     */
    public String getHeaderField(String name) {
        try {
            getInputStream();
        } catch(Exception e) {
            return null;
        }
        return (headers == null) ? null : headers.get(name);
    }

    /**
     * Returns the key for the <code>n</code><sup>th</sup> header field.
     * It returns <code>null</code> if there are fewer than
     * <code>n+1</code> fields.
     *
     * @param n   an index, where <code>n>=0</code>.
     * @return the key for the <code>n</code><sup>th</sup> header field,
     *           or <code>null</code> if there are fewer than <code>n+1</code>
     *          fields.
     */
    public String getHeaderFieldKey(int n) {
        try {
            getInputStream();
        } catch(Exception e) {
            return null;
        }
        return (headers == null) ? null : headers.getKey(n);
    }

    /**
     * Returns the value for the <code>n</code><sup>th</sup> header field.
     * It returns <code>null</code> if there are fewer than
     * <code>n+1</code>fields.
     *
     * @param   n   an index, where <code>n>=0</code>.
     * @return  the value of the <code>n</code><sup>th</sup> header field,
     *               or <code>null</code> if there are fewer than <i>n+1</i>
     *               fields.
     */
    public String getHeaderField(int n) {
        try {
            getInputStream();
        } catch(Exception e) {
            return null;
        }
        return (headers == null) ? null : headers.getValue(n);
    }

    /**
     * Gets the content type of the response. It is taken from the headers
     * or, failing that, guessed from the stream, the headers and the URL.
     *
     * @return the data type of the content.
     * @see     #getHeaderField
     */
    public String getContentType() {
        String guessed;
        InputStream in;

        if (contentType == null) {
            // See if we've been given the header
            contentType = getHeaderField(decode(""));
        }
        if (contentType == null) {
            // Otherwise, we'll have to guess it
            guessed = null;
            try {
                in = getInputStream();
                guessed = guessContentTypeFromStream(in);
            } catch (IOException e) {
            }

            String headerValue = headers.get(decode(""));
            contentType = guessed;
            if (contentType == null) {
                contentType =
                headers.get(decode(""));
            }

            if (contentType == null) {
                // Fall back to a guess from the URL
                if (url.getFile().endsWith(""))
                    contentType = decode("");
                else
                    contentType = guessContentTypeFromName(url.getFile());
            }
            // Use the default type if nothing was found or the other
            // header holds an unrecognised value
            if (contentType == null ||
                    headerValue != null &&
                    !headerValue.equalsIgnoreCase(decode("")) &&
                    !headerValue.equalsIgnoreCase(decode("")) &&
                    !headerValue.equalsIgnoreCase(decode(""))) {
                contentType = decode("");
            }
        }
        return contentType;
    }

    /**
     * Sets the cached content type.
     *
     * @param ct The content type.   
     */
    public void setContentType(String ct) {
        contentType = ct;
    }

    /**
     * Returns the content length of the resource.
     *
     * @return  the content length of the resource that this connection's URL
     *            references, or <code>-1</code> if the content length is
     *            not known.
     * @see     #getHeaderField
     */
    public int getContentLength() {
        try {
            getInputStream();
        } catch(Exception e) {
            return -1;
        }

        int l = contentLength;
        if (l < 0) {
            try {
                l = Integer.parseInt(headers.get(decode("")));
                contentLength = l;
            } catch (Exception e) { }
        }

        return l;
    }

    /**
     * Sets the cached content length.
     *
     * @param length The content length of the resource 
     */
    protected void setContentLength(int length) {
        contentLength = length;
    }

    /**
     * Returns true if the file part of the URL has no query string.
     */
    public boolean hasNoQuery() {
        return (url.getFile().indexOf('?')<0);
    }

    /**
     * Clears the URL of this connection.
     */
    public void clearUrl() {
        url = null;
    }

    /**
     * Simple decode method
     */
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 28; break;
                case 1: key = 37; break;
                case 2: key = 49; break;
                case 3: key = 80; break;
                default: key = 43; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
