// Stand-in for the IM toolkit: a plain socket to the server's port.
package com.lotus.sametime.core.util.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketConnection implements Connection {
	private final int port;
	private final long timeout;

	public SocketConnection(int port, long timeout) {
		this.port = port;
		this.timeout = timeout;
	}

	public Socket connect(String host) throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), (int) timeout);
		return s;
	}
}
