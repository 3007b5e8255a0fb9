// Stand-in for the IM toolkit: a way to reach the community server.
package com.lotus.sametime.core.util.connection;

import java.io.IOException;
import java.net.Socket;

public interface Connection {
	Socket connect(String host) throws IOException;
}
