/*
 * Implements Basic authentication on top of AuthScheme. The credentials are encoded once, when the
 * object is built, as Base64 of "user:password". The same header value is then sent for every
 * request. The type is 'p' for a proxy and 's' for a server. Only the URL constructors record a
 * covered path.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * Basic authentication: the user and password in Base64.
 */
class BasicAuthScheme extends AuthScheme {
    static final char schemeCode = 'B';
    private String credentials;

    BasicAuthScheme(boolean proxy, URL url, String realm, PasswordAuthentication pa) {
        // Encodes right away, so the password characters are not kept in this object; only the
        // Base64 text is.
        this(proxy, url, realm, encode(pa));
    }

    BasicAuthScheme(boolean proxy, String host, int port, String realm, PasswordAuthentication pa) {
        this(proxy, host, port, realm, encode(pa));
    }

    BasicAuthScheme(boolean proxy, URL url, String realm, String credentials) {
        super(proxy ? 'p' : 's', schemeCode, url, realm);
        this.credentials = credentials;
    }

    BasicAuthScheme(boolean proxy, String host, int port, String realm, String credentials) {
        super(proxy ? 'p' : 's', schemeCode, host, port, realm);
        this.credentials = credentials;
    }

    private static String encode(PasswordAuthentication pa) {
        // The password char array is turned into a String. The whole "user:password" text is then
        // encoded as ISO-8859-1 bytes, one byte per character.
        String plain = pa.getUserName() + ":" + new String(pa.getPassword());
        return new Base64Encoder().encodeToString(plain.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    /** The longest directory both paths are in. */
    static String relativePath(String a, String b) {
        // Counts the leading characters the two paths share. For example, "/a/bc/d" and "/a/bx"
        // share "/a/b", which normalizePath cuts to "/a/".
        int i = 0;
        for (int n = Math.min(a.length(), b.length()); i < n && a.charAt(i) == b.charAt(i); i++) {
        }
        return normalizePath(a.substring(0, i));
    }

    boolean isRequestable() {
        // Basic can be sent before any challenge, because its header does not depend on the
        // server's challenge.
        return true;
    }

    String getHeaderName() {
        // The header name follows the type set at construction: Authorization for a server,
        // Proxy-Authorization for a proxy.
        return type == 's' ? "Authorization" : "Proxy-Authorization";
    }

    String getAuthHeader(URL url, String method) {
        return "Basic " + credentials;
    }

    boolean parseAuthenticationInfo(String info) {
        // Always false, so isRequestable(challenge) never accepts a new challenge for these same
        // credentials.
        return false;
    }

    void checkAuthenticationInfo(String info, String method, URL url) {
    }

    boolean addAuthHeader(SecureHttpConnection conn, HeaderBlock challenge, String header) {
        // The header value does not depend on the challenge or on the URL and method passed to
        // getAuthHeader.
        conn.setHeaderInternal(getHeaderName(), getAuthHeader(conn.getURL(), conn.getMethod()));
        return true;
    }

    /** Base64, as CharacterEncoder writes it. */
    static class Base64Encoder extends CharacterEncoder {
        private static final char[] digits =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

        /**
         * Three input bytes make one atom of four output characters.
         */
        protected int getBytesPerAtom() {
            return 3;
        }

        protected int getBytesPerLine() {
            // 57 bytes per line gives 76 characters. With no line suffix, though, a long value
            // still stays on one line.
            return 57;
        }

        /** No line breaks: the text is one header value. */
        protected void encodeLineSuffix(OutputStream os) {
        }

        protected void encodeAtom(OutputStream os, byte[] data, int offset, int len) throws IOException {
            // Packs up to three bytes into 24 bits, with zeros filling the missing bytes.
            int bits = (data[offset] & 0xff) << 16 | (len > 1 ? (data[offset + 1] & 0xff) << 8 : 0)
                    | (len > 2 ? data[offset + 2] & 0xff : 0);
            for (int i = 0; i < 4; i++) {
                // Writes a digit for each position i from 0 to len and '=' for the rest. One byte
                // gives two digits and "==", and two bytes give three digits and "=". For example,
                // "Ma" (0x4D, 0x61) gives bits 0x4D6100, which produces "TWE=".
                os.write(i <= len ? digits[bits >> (18 - 6 * i) & 0x3f] : '=');
            }
        }
    }
}
