package com.ibm.net.ssl.www.protocol.http;

/**
 * The proxy a connection is opened through (host null for none), and the
 * default port of its protocol.
 */
class ServerConfig {
    String host;
    int port;

    ServerConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    int getDefaultPort() {
        return 80;
    }
}
