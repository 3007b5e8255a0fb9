package com.ibm.net.ssl.www.protocol.https;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The header lines of a request or a response, in order. A line with a key
 * and no value is a request line; a response's status line has a value and
 * no key; a line with neither has been removed.
 */
public class HeaderTable {
    private final List<String> keys = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    private int find(String key) {
        for (int i = keys.size() - 1; i >= 0; i--) {
            if (key == null ? keys.get(i) == null && values.get(i) != null : key.equalsIgnoreCase(keys.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Sets the value of key, replacing the line that has it, or adds it. */
    public void putHeader(String key, String value) {
        int i = find(key);
        if (i < 0) {
            addHeader(key, value);
        } else {
            values.set(i, value);
        }
    }

    public void addHeader(String key, String value) {
        keys.add(key);
        values.add(value);
    }

    public void putIfAbsent(String key, String value) {
        if (find(key) < 0) {
            addHeader(key, value);
        }
    }

    /** The last value of key; the status line for null. */
    public String get(String key) {
        int i = find(key);
        return i < 0 ? null : values.get(i);
    }

    public int size() {
        return keys.size();
    }

    public int findIndex(String key) {
        return find(key);
    }

    public String getKey(int i) {
        return i < keys.size() ? keys.get(i) : null;
    }

    public String getValue(int i) {
        return i < values.size() ? values.get(i) : null;
    }

    public void setLine(int i, String key, String value) {
        keys.set(i, key);
        values.set(i, value);
    }

    /** Sets the first line to the request line, or puts it first. */
    public void setRequestLine(String line, String value) {
        if (!keys.isEmpty() && values.get(0) == null) {
            setLine(0, line, value);
        } else {
            keys.add(0, line);
            values.add(0, value);
        }
    }

    public void reset() {
        keys.clear();
        values.clear();
    }

    /** The values of each key, in order; the status line under null. */
    public Map<String, List<String>> asMap() {
        return getFiltered(new String[0]);
    }

    /** As asMap, without request lines and the excluded keys. */
    public Map<String, List<String>> getFiltered(String[] excluded) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        next:
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            if (values.get(i) == null) {
                continue;
            }
            for (String x : excluded) {
                if (x.equalsIgnoreCase(key)) {
                    continue next;
                }
            }
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(values.get(i));
        }
        for (Map.Entry<String, List<String>> e : map.entrySet()) {
            e.setValue(Collections.unmodifiableList(e.getValue()));
        }
        return Collections.unmodifiableMap(map);
    }
}
