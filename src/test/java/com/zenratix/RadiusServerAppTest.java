/*
 * Launches RadiusServerApp in a separate JVM and checks its version option and a full start and
 * stop. For the start test it writes free ports, a vbSharedSecret row and a Manager login into the
 * database, plays the Manager itself, and probes every port it configured. The finally block
 * restores those rows so later tests see the default configuration.
 */
package com.zenratix;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RadiusServerAppTest {

	@BeforeAll
	static void setUp() throws Exception {
		TestDatabase.prepare();
	}

	/** The server in a child JVM, in this working directory (the test database's properties). */
	private static ProcessBuilder server(String... args) {
		// surefire.test.class.path is read first when it is set, falling back to this JVM's
		// java.class.path, so the child can load the same classes.
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), RadiusServerApp.class.getName()));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets one reader capture all output and keeps the child from
		// blocking on an unread error pipe.
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	private static int freePort() throws Exception {
		// A port is used only if it is free for both TCP and UDP; both sockets close before it is
		// returned, so the server can bind it.
		try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(tcp.getLocalPort())) {
			return tcp.getLocalPort();
		}
	}

	/** -v prints the version line and exits 0. */
	@Test
	void versionOption() throws Exception {
		Process process = server("-v").start();
		// A bounded wait makes a server that ignores -v fail the test instead of hanging it.
		assertTrue(process.waitFor(20, SECONDS));
		assertEquals(0, process.exitValue());
		String out = new String(process.getInputStream().readAllBytes());
		assertTrue(out.contains("ralroZo RadiusServer Version " + RadiusServerApp.VERSION), out);
	}

	/** Start brings up both RADIUS ports, the Manager client and the AGI server; SIGTERM halts them and exits. */
	@Test
	void startAndStopOnSigterm() throws Exception {
		int auth = freePort(), acct = freePort(), agi = freePort();
		// The test acts as the Manager, listening with backlog 1 on the loopback address that the
		// vbAsteriskManager_1_4 row points the server to.
		ServerSocket manager = new ServerSocket(0, 1, InetAddress.getByName("127.1.0.1"));
		Socket managerConnection = null;
		Process process = null;
		try {
			// Entries 1 and 2 hold the two RADIUS ports as text; finally puts back the usual 1812
			// and 1813.
			TestDatabase.execute("update vbConfiguration set cfValue = ? where cfID = 1", "" + auth);
			TestDatabase.execute("update vbConfiguration set cfValue = ? where cfID = 2", "" + acct);
			// replace works whether or not the schema already defines entry 17, which finally
			// deletes again.
			TestDatabase.execute("replace into vbConfiguration (cfID, cfValue) values (17, ?)", "" + agi);
			TestDatabase.execute("insert into vbSharedSecret (ssID, ip, NASTypeID, ssSecret) values (1002, '127.1.0.8', 8, 'secret1')");
			TestDatabase.execute("insert into vbAsteriskManager_1_4 (amID, amIP, amUser, amPassword, amPort) values (1002, '127.1.0.1', 'admin1', 'secret1', ?)",
					manager.getLocalPort());
			process = server().start();
			StringBuffer out = new StringBuffer();
			BufferedReader processOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// The child's output is drained in a daemon thread so it never blocks on a full pipe;
			// StringBuffer because that thread appends while this one reads.
			Thread reader = new Thread(() -> processOut.lines().forEach(line -> out.append(line).append('\n')));
			reader.setDaemon(true);
			reader.start();

			manager.setSoTimeout(20000);
			// accept waits up to 20 seconds, which also serves as the wait for the server to
			// start.
			managerConnection = manager.accept();
			managerConnection.setSoTimeout(10000);
			BufferedReader managerIn = new BufferedReader(new InputStreamReader(managerConnection.getInputStream()));
			// The login lines show that the server read the Manager row, including its user name.
			assertEquals("Action: login", managerIn.readLine());
			assertEquals("Username: admin1", managerIn.readLine());
			assertTrue(out.toString().contains("ralroZo RadiusServer " + RadiusServerApp.VERSION + " started successfully."), out.toString());
			// Binding a port the server already holds fails, which shows each RADIUS port is bound
			// without sending a packet.
			assertThrows(SocketException.class, () -> new DatagramSocket(auth).close());
			assertThrows(SocketException.class, () -> new DatagramSocket(acct).close());
			long deadline = System.currentTimeMillis() + 10000;
			// The AGI server may bind after the startup message is printed, so the connection is
			// retried every 100 ms until the deadline.
			while (true) {
				try (Socket agiConnection = new Socket("127.1.0.8", agi)) {
					break;
				} catch (ConnectException e) {
					assertTrue(System.currentTimeMillis() < deadline, "AGI server not up: " + out);
					Thread.sleep(100);
				}
			}

			// destroy sends SIGTERM on Unix; exit code 0 and a logoff sent to the Manager show
			// that the orderly shutdown ran.
			process.destroy();
			assertTrue(process.waitFor(10, SECONDS), out.toString());
			assertEquals(0, process.exitValue());
			// readAllBytes returns only once the server closes the Manager connection, which
			// happens after the logoff.
			String managerRest = new String(managerConnection.getInputStream().readAllBytes());
			assertTrue(managerRest.contains("Action: logoff"), managerRest);
		} finally {
			if (process != null) {
				// Has no effect if the process already exited, and keeps a server from outliving a
				// failed assertion.
				process.destroyForcibly();
			}
			if (managerConnection != null) {
				managerConnection.close();
			}
			manager.close();
			TestDatabase.execute("update vbConfiguration set cfValue = '1812' where cfID = 1");
			TestDatabase.execute("update vbConfiguration set cfValue = '1813' where cfID = 2");
			TestDatabase.execute("delete from vbConfiguration where cfID = 17");
			TestDatabase.execute("delete from vbSharedSecret where ssID = 1002");
			TestDatabase.execute("delete from vbAsteriskManager_1_4 where amID = 1002");
		}
	}
}
