/*
 * Runs the SametimeClient frame end to end against a CommunityServer on a free local port, posting
 * AWT events to components found by name and checking the frame, the server's records and the
 * files written. Tests share the static server, port and client and run in @Order, each leaving
 * the frame in the login state the next expects, so none can run alone. The first starts child
 * JVMs; the rest call main in this JVM.
 */
package oem.edge.ed.odc.applet;

import static org.junit.jupiter.api.Assertions.*;

import imserver.CommunityServer;
import java.awt.*;
import java.awt.event.*;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.*;

/** Drives the real frame under a display (Xvfb) against the stand-in community server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SametimeClientTest {
	static CommunityServer server;
	static int port;
	static SametimeClient client;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 picks a free port; the bound socket itself goes to the server, so the port cannot
		// be taken in between.
		ServerSocket ss = new ServerSocket(0);
		port = ss.getLocalPort();
		server = new CommunityServer(ss, System.getProperty("basedir") + "/stubs/imserver/users.txt");
		new Thread(server).start();
	}

	static Component find(Container c, String name) {
		for (Component child : c.getComponents()) {
			if (name.equals(child.getName()))
				return child;
			if (child instanceof Container) {
				Component found = find((Container) child, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Only showing components count, so a closed dialog still listed among the windows is not
	 * found again.
	 */
	static Component find(String name) {
		for (Window w : Window.getWindows()) {
			Component c = name.equals(w.getName()) ? w : find(w, name);
			if (c != null && c.isShowing())
				return c;
		}
		return null;
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, then an empty invokeAndWait lets events
	 * already queued run before the final assert.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		EventQueue.invokeAndWait(() -> {});
		assertTrue(done.getAsBoolean());
	}

	/**
	 * invokeLater keeps the test thread from waiting on handlers that may open dialogs.
	 */
	static void later(Component c, AWTEvent e) {
		EventQueue.invokeLater(() -> c.dispatchEvent(e));
	}

	/**
	 * Dispatches TEXT_VALUE_CHANGED itself so text listeners see the change even where setText
	 * fires none.
	 */
	static void type(String name, String text) throws Exception {
		TextField tf = (TextField) find(name);
		EventQueue.invokeAndWait(() -> {
			tf.setText(text);
			tf.dispatchEvent(new TextEvent(tf, TextEvent.TEXT_VALUE_CHANGED));
		});
	}

	static void press(String name) {
		Button b = (Button) find(name);
		later(b, new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
	}

	/**
	 * Found by position: in these tests menu 0 holds log on and log off, and menu 1 holds add and
	 * remove.
	 */
	static MenuItem menu(int m, int i) {
		return client.getMenuBar().getMenu(m).getItem(i);
	}

	static void choose(MenuItem item) {
		EventQueue.invokeLater(() -> item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel())));
	}

	static Choice status() {
		return (Choice) find("StatusCB");
	}

	static void login(String pwd) throws Exception {
		waitFor(() -> find("LoginDlg") != null);
		type("UidTF", "ann01");
		type("PwdTF", pwd);
		press("OkBtn");
	}

	/**
	 * Starts a JVM on the same class path in dir, closes its stdin after writing so reads see end
	 * of input, and requires it to end within 20 seconds.
	 */
	static Process run(File dir, String stdin, String... args) throws Exception {
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = SametimeClient.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		p.getOutputStream().write(stdin.getBytes());
		p.getOutputStream().close();
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		return p;
	}

	@Test
	@Order(0)
	void startErrorsEndWithStatusOne(@org.junit.jupiter.api.io.TempDir File dir) throws Exception {
		Process p = run(dir, "1533\n", "extra");
		assertEquals(1, p.exitValue());
		assertTrue(new String(p.getInputStream().readAllBytes()).contains("too many arguments"));
		p = run(dir, "1533\n");
		assertEquals(1, p.exitValue());
		assertTrue(new String(p.getInputStream().readAllBytes()).contains("edesign.ini"));
		Files.writeString(dir.toPath().resolve("edesign.ini"), "");
		// With an empty edesign.ini, start-up reaches the port, and an empty line, a non-number
		// and no input each fail there.
		for (String line : new String[] {"\n", "abc\n", ""}) {
			p = run(dir, line);
			assertEquals(1, p.exitValue(), line);
			assertTrue(new String(p.getInputStream().readAllBytes()).contains("unable to read port"), line);
		}
	}

	@Test
	@Order(1)
	void startOpensFrameAndLoginDialog() throws Exception {
		// main runs in this JVM, so the files go to its working directory; the broken buddy line
		// must be skipped, leaving Bob and Carl.
		Files.writeString(Path.of("edesign.ini"), "IMIDENTITY=ann01\n");
		Files.writeString(Path.of("stbuddy.dat"), "Bob;bob02;\nbroken line\nCarl;carl03;\n");
		System.setIn(new ByteArrayInputStream((port + "\n").getBytes()));
		SametimeClient.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (f instanceof SametimeClient && f.isShowing())
				client = (SametimeClient) f;
		waitFor(() -> find("LoginDlg") != null);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		waitFor(() -> client.getX() == (screen.width - 231) / 2); // the X server reports the frame's place later
		assertEquals("Disconnected", status().getSelectedItem());
		assertEquals("ann01", ((TextField) find("UidTF")).getText());
		// The user id comes from IMIDENTITY, so focus should start in the password field.
		waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == find("PwdTF"));
	}

	@Test
	@Order(2)
	void loginChecksFieldsAndPassword() throws Exception {
		// A blank user id counts as empty, so OK stays disabled despite a password.
		type("UidTF", "   ");
		type("PwdTF", "x");
		assertFalse(find("OkBtn").isEnabled());
		TextField pwd = (TextField) find("PwdTF");
		int recorded = server.records.size();
		EventQueue.invokeAndWait(() -> pwd.dispatchEvent(new ActionEvent(pwd, ActionEvent.ACTION_PERFORMED, "x")));
		Thread.sleep(200);
		assertEquals(recorded, server.records.size()); // Enter does nothing while OK is disabled
		login("wrong");
		waitFor(() -> server.records.contains("refused ann01"));
		Thread.sleep(300);
		assertFalse(menu(0, 1).isEnabled());
		assertTrue(menu(0, 0).isEnabled());

		choose(menu(0, 0));
		login("secret");
		waitFor(() -> menu(0, 1).isEnabled());
		assertFalse(menu(0, 0).isEnabled());
		// After login the status choice has three items, and the user id is saved to edesign.ini.
		assertEquals(3, status().getItemCount());
		assertEquals("I Am Away", status().getItem(1));
		ConfigFile cfg = new ConfigFile();
		cfg.load("edesign.ini");
		assertEquals("ann01", cfg.getProperty("IMIDENTITY", null));
		assertArrayEquals(new String[] {"Bob", "Carl"}, listItems().getItems());
	}

	static java.awt.List listItems() {
		return (java.awt.List) find("AwarenessListItems");
	}

	@Test
	@Order(3)
	void statusIsSentToServer() throws Exception {
		later(status(), new ItemEvent(status(), ItemEvent.ITEM_STATE_CHANGED, "I Am Away", ItemEvent.SELECTED));
		waitFor(() -> server.records.contains("status ann01 96 I Am Away"));
	}

	@Test
	@Order(4)
	void addResolvesNamesAtServer() throws Exception {
		// "dave" matches the server's Dave by name, ignoring case; the list shows the server's
		// name, third.
		choose(menu(1, 0));
		waitFor(() -> find("AddDialog") != null);
		type("AddNameTF", "dave");
		press("AddOkBtn");
		waitFor(() -> listItems().getItemCount() == 3);
		assertEquals("Dave", listItems().getItem(2));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The failure reason is printed to standard output, so it is captured here and the stream
		// restored in finally for later tests.
		System.setOut(new PrintStream(printed, true));
		try {
			choose(menu(1, 0));
			waitFor(() -> find("AddDialog") != null);
			type("AddNameTF", "zed");
			press("AddOkBtn");
			waitFor(() -> printed.toString().contains("no such user: zed"));
		} finally {
			System.setOut(out);
		}
		assertEquals(3, listItems().getItemCount());
	}

	@Test
	@Order(5)
	void removeDropsSelectedUsers() throws Exception {
		assertFalse(menu(1, 1).isEnabled());
		java.awt.List list = listItems();
		// List.select fires no ItemEvent, so one is dispatched by hand to enable remove.
		EventQueue.invokeAndWait(() -> {
			list.select(0);
			list.dispatchEvent(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, 0, ItemEvent.SELECTED));
		});
		assertTrue(menu(1, 1).isEnabled());
		choose(menu(1, 1));
		waitFor(() -> list.getItemCount() == 2);
		assertArrayEquals(new String[] {"Carl", "Dave"}, list.getItems());
	}

	@Test
	@Order(6)
	void logoffAndCloseStoreTheList() throws Exception {
		choose(menu(0, 1));
		waitFor(() -> menu(0, 0).isEnabled());
		assertEquals("Disconnected", status().getSelectedItem());
		assertTrue(server.records.contains("logout ann01"));
		// Logging off writes the list back in the file's name;id; form, with Dave's id as the
		// server resolved it.
		assertEquals("Carl;carl03;\nDave;dave04;\n", Files.readString(Path.of("stbuddy.dat")));
		int recorded = server.records.size();
		// While disconnected, a status change must send nothing to the server.
		later(status(), new ItemEvent(status(), ItemEvent.ITEM_STATE_CHANGED, "I Am Active", ItemEvent.SELECTED));
		Thread.sleep(300);
		assertEquals(recorded, server.records.size());

		choose(menu(0, 0));
		login("secret");
		waitFor(() -> menu(0, 1).isEnabled());
		assertArrayEquals(new String[] {"Carl", "Dave"}, listItems().getItems());
		// Deleting the file shows that closing the window writes it again; closing also logs out,
		// giving a second logout record.
		Files.delete(Path.of("stbuddy.dat"));
		later(client, new WindowEvent(client, WindowEvent.WINDOW_CLOSING));
		waitFor(() -> Files.exists(Path.of("stbuddy.dat")));
		assertEquals(2, server.records.stream().filter("logout ann01"::equals).count());
	}
}
