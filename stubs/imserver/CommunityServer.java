// Stand-in for the IM toolkit's community server: a small user directory on a
// local port that checks passwords, resolves names to ids and records status
// changes and logouts, printing what it records.
package imserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage: java imserver.CommunityServer PORT USERS_FILE. Each line of the users
 * file is "id;name;password". Requests and answers are tab-separated lines:
 * LOGIN id password, RESOLVE name, STATUS type description, LOGOUT; answered
 * "OK id name" or "FAIL reason".
 */
public class CommunityServer implements Runnable {
	private final ServerSocket server;
	private final Map<String, String[]> users = new HashMap<>();
	/** What the server has recorded, in order; each is printed too. */
	public final List<String> records = new ArrayList<>();

	public CommunityServer(ServerSocket server, String usersFile) throws IOException {
		this.server = server;
		for (String line : Files.readAllLines(Paths.get(usersFile))) {
			String[] user = line.split(";");
			if (user.length == 3)
				users.put(user[0], user);
		}
	}

	public static void main(String[] args) throws IOException {
		new CommunityServer(new ServerSocket(Integer.parseInt(args[0])), args[1]).run();
	}

	public void run() {
		try {
			while (true) {
				Socket s = server.accept();
				new Thread(() -> serve(s)).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private synchronized void record(String what) {
		records.add(what);
		System.out.println(what);
	}

	private String[] find(String nameOrId) {
		for (String[] user : users.values())
			if (user[0].equals(nameOrId) || user[1].equalsIgnoreCase(nameOrId))
				return user;
		return null;
	}

	private void serve(Socket s) {
		String[] me = null;
		try (Socket sock = s;
				BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(sock.getOutputStream(), true, StandardCharsets.UTF_8)) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] req = line.split("\t", 3);
				if (req[0].equals("LOGIN") && req.length == 3) {
					String[] user = users.get(req[1]);
					if (user == null || !user[2].equals(req[2])) {
						record("refused " + req[1]);
						out.println("FAIL\twrong user id or password");
						continue;
					}
					me = user;
					record("login " + me[0]);
					out.println("OK\t" + me[0] + "\t" + me[1]);
				} else if (me == null) {
					out.println("FAIL\tnot logged in");
				} else if (req[0].equals("RESOLVE") && req.length == 2) {
					String[] user = find(req[1]);
					record("resolve " + req[1] + (user == null ? ": unknown" : " -> " + user[0]));
					out.println(user == null ? "FAIL\tno such user: " + req[1] : "OK\t" + user[0] + "\t" + user[1]);
				} else if (req[0].equals("STATUS") && req.length == 3) {
					record("status " + me[0] + " " + req[1] + " " + req[2]);
					out.println("OK\t" + me[0] + "\t" + me[1]);
				} else if (req[0].equals("LOGOUT")) {
					record("logout " + me[0]);
					out.println("OK\t" + me[0] + "\t" + me[1]);
					me = null;
					return;
				} else {
					out.println("FAIL\tbad request");
				}
			}
		} catch (IOException e) {
			// client gone
		}
		if (me != null)
			record("dropped " + me[0]);
	}
}
