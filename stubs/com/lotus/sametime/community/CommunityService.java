// Stand-in for the IM toolkit: logs in to the community server over a socket,
// changes the user's status, resolves names and logs out. Login events are
// delivered on the AWT event thread.
package com.lotus.sametime.community;

import com.lotus.sametime.core.types.STUserStatus;
import com.lotus.sametime.core.util.connection.Connection;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class CommunityService {
	private final Vector<LoginListener> listeners = new Vector<>();
	private Connection[] connectivity = new Connection[0];
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;

	public void addLoginListener(LoginListener l) {
		listeners.add(l);
	}

	public void removeLoginListener(LoginListener l) {
		listeners.remove(l);
	}

	public void setConnectivity(Connection[] connectivity) {
		this.connectivity = connectivity;
	}

	public synchronized boolean isLoggedIn() {
		return socket != null;
	}

	public CommunityService getLogin() {
		return this;
	}

	/** Logs in through the first connection that reaches the server. */
	public synchronized void loginByPassword(String host, String user, String password) {
		for (Connection c : connectivity) {
			try {
				socket = c.connect(host);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
				String[] answer = request("LOGIN", user, password);
				if (answer[0].equals("OK")) {
					fire(true);
				} else {
					System.out.println("Login failed: " + answer[1]);
					close();
				}
				return;
			} catch (IOException e) {
				System.out.println("Login failed: " + e);
				close();
			}
		}
	}

	public void changeMyStatus(STUserStatus status) {
		try {
			request("STATUS", Short.toString(status.getStatusType()), status.getDescription());
		} catch (IOException e) {
			System.out.println("Status not sent: " + e);
		}
	}

	public synchronized void logout() {
		if (socket == null)
			return;
		try {
			request("LOGOUT");
		} catch (IOException e) {
			// the server is gone already
		}
		close();
		fire(false);
	}

	/** Sends one request and returns the answer's tab-separated fields. */
	public synchronized String[] request(String... fields) throws IOException {
		if (out == null)
			return new String[] {"FAIL", "not logged in"};
		out.println(String.join("\t", fields));
		String line = in.readLine();
		if (line == null)
			throw new IOException("connection closed by the server");
		return line.split("\t");
	}

	private void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// nothing to do
		}
		socket = null;
		out = null;
	}

	private void fire(boolean loggedIn) {
		LoginEvent e = new LoginEvent(this);
		for (LoginListener l : listeners.toArray(new LoginListener[0]))
			EventQueue.invokeLater(() -> {
				if (loggedIn)
					l.loggedIn(e);
				else
					l.loggedOut(e);
			});
	}
}
