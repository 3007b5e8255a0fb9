package com.ibm.net.ssl.www.protocol.http;

import java.util.HashSet;
import java.util.Set;

/**
 * The requests in progress: find marks one begun, store marks it over. The
 * idle kept-alive clients themselves are pooled by HttpClient.
 */
class ConnectionCache {
    static final ConnectionCache INSTANCE = new ConnectionCache();
    private final Set<CacheKey> active = new HashSet<>();

    synchronized void find(CacheKey key) {
        active.add(key);
    }

    synchronized void store(CacheKey key) {
        active.remove(key);
    }
}
