/*
 * Parses the parameters of an authentication header into a map keyed by lower-cased name, so
 * lookups through get or findValue ignore case. The constructor walks the string once with a
 * single index. A token not followed by '=', such as the scheme, is skipped. A later parameter
 * with the same name replaces an earlier one, and a null header leaves the map empty.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of an authentication header, name=value or
 * name="quoted value" separated by commas, after the scheme if any.
 */
class HeaderBlock {
    private final Map<String, String> values = new HashMap<>();

    HeaderBlock(String header) {
        if (header == null) {
            return;
        }
        int i = 0, n = header.length();
        while (i < n) {
            while (i < n && (header.charAt(i) == ',' || Character.isWhitespace(header.charAt(i)))) {
                i++;
            }
            int start = i;
            while (i < n && header.charAt(i) != '=' && header.charAt(i) != ',' && !Character.isWhitespace(header.charAt(i))) {
                i++;
            }
            String name = header.substring(start, i);
            while (i < n && Character.isWhitespace(header.charAt(i))) {
                i++;
            }
            if (i >= n || header.charAt(i) != '=') {
                continue; // the scheme, or a lone token
            }
            i++;
            while (i < n && Character.isWhitespace(header.charAt(i))) {
                i++;
            }
            StringBuilder value = new StringBuilder();
            if (i < n && header.charAt(i) == '"') {
                // Inside quotes a backslash takes the next character as it is, so realm="a\"b"
                // gives a"b. The i++ below steps past the closing quote.
                for (i++; i < n && header.charAt(i) != '"'; i++) {
                    if (header.charAt(i) == '\\' && i + 1 < n) {
                        i++;
                    }
                    value.append(header.charAt(i));
                }
                i++;
            } else {
                // An unquoted value runs to the next comma, so "algorithm=MD5, qop=auth" gives MD5
                // once trimmed.
                for (; i < n && header.charAt(i) != ','; i++) {
                    value.append(header.charAt(i));
                }
            }
            values.put(name.toLowerCase(), value.toString().trim());
        }
    }

    String get(String name) {
        return values.get(name.toLowerCase());
    }

    String findValue(String name) {
        return get(name);
    }
}
