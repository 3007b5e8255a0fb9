package com.ibm.net.ssl.www.protocol.http;

/**
 * A request in progress: the file it asks for, and the client that serves it.
 */
class CacheKey {
    final String file;
    HttpClient client;

    CacheKey(String file, HttpClient client) {
        this.file = file;
        this.client = client;
    }
}
