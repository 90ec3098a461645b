/*
 * Plays the Asterisk Manager interface with a ServerSocket on 127.4.0.1. It drives AcctManager
 * through login, subscription, reconnection, logoff and a stream of call events, then checks the
 * rows those events leave in the test database. read, accept and event frame messages as CRLF
 * lines closed by an empty line. waitFor polls a Check, because the results are written by other
 * threads rather than the test's own. Two tests exercise ManagerMessageQueue and EventQueue
 * directly, and the failed-call processor thread is started once as a daemon before any test runs.
 */
package ralrozo.asterisk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenratix.TestDatabase;
import com.zenratix.accounting.RadiusFailedCallProcessorThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Manager client as RadiusServerApp creates it, with the test playing the
 * Asterisk Manager interface on 127.4.0.1.
 */
public class AcctManagerTest {

	/**
	 * A condition that waitFor polls; it may throw, as the database counts can.
	 */
	interface Check {
		boolean ok() throws Exception;
	}

	@BeforeAll
	static void start() throws Exception {
		TestDatabase.prepare();
		RadiusFailedCallProcessorThread failed = RadiusFailedCallProcessorThread.getInstance();
		// getInstance hands back one thread, and starting it only while it is NEW keeps it from
		// being started twice.
		if (failed.getState() == Thread.State.NEW) {
			failed.setDaemon(true);
			failed.start();
		}
	}

	/** One message up to its empty line, or null when the connection ends first. */
	static String read(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		// Reads one byte at a time and stops once the bytes end in CRLF CRLF, so any bytes of the
		// next message stay in the stream.
		for (int b; !message.toString().endsWith("\r\n\r\n");) {
			if ((b = in.read()) < 0) {
				return null;
			}
			message.write(b);
		}
		return message.toString();
	}

	/**
	 * Accepts the client's connection, checks its login and subscription, answers Success a little
	 * later, as a busy Asterisk does.
	 */
	static Socket accept(ServerSocket server) throws Exception {
		Socket socket = server.accept();
		socket.setSoTimeout(10000);
		assertEquals("Action: login\r\nUsername: admin4\r\nSecret: secret4\r\n\r\n", read(socket));
		Thread.sleep(100);
		socket.getOutputStream().write("Response: Success\r\n\r\n".getBytes());
		// The subscription is expected on the same socket, after the Success has been sent.
		assertEquals("ACTION: EVENTS\r\nEVENTMASK: call,system\r\n\r\n", read(socket));
		return socket;
	}

	/** Sends one event; each field is a "Key: value" line. */
	static void event(Socket socket, String event, String... fields) throws Exception {
		StringBuilder text = new StringBuilder("Event: " + event + "\r\n");
		for (String field : fields) {
			text.append(field).append("\r\n");
		}
		socket.getOutputStream().write(text.append("\r\n").toString().getBytes());
	}

	static boolean waitFor(Check check) throws Exception {
		// Polls every 50 ms and gives up with false after about 10 s.
		for (long end = System.currentTimeMillis() + 10000; !check.ok(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
		}
		return true;
	}

	static long count(String tableAndWhere, Object... params) throws Exception {
		// The count arrives as some Number type, so it is widened to long through Number.
		return ((Number) TestDatabase.queryValue("select count(*) from " + tableAndWhere, params)).longValue();
	}

	static ServerSocket manager() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.4.0.1"));
		// accept gives up after 10 s if the client never connects.
		server.setSoTimeout(10000);
		return server;
	}

	/**
	 * Login, subscription, a new login after a connection closed before the login response,
	 * after a Shutdown event and after the Manager closes the connection, logoff on halt.
	 */
	@Test
	void logsInAgainAfterShutdown() throws Exception {
		try (ServerSocket server = manager()) {
			AcctManager client = new AcctManager("127.4.0.1", "admin4", "secret4", server.getLocalPort());
			client.start();
			// This first connection receives the login but no response and is then closed, so the
			// client has to connect again.
			try (Socket unanswered = server.accept()) {
				unanswered.setSoTimeout(10000);
				assertEquals("Action: login\r\nUsername: admin4\r\nSecret: secret4\r\n\r\n", read(unanswered));
			}
			try (Socket first = accept(server)) {
				// After Shutdown the client opens a second connection while the first is still
				// open; read on first returns null once the client closes it.
				event(first, "Shutdown");
				try (Socket second = accept(server)) {
					assertNull(read(first));
					// A close from the Manager side also has to lead to a third login.
					second.close();
					try (Socket third = accept(server)) {
						client.halt();
						// halt sends the logoff on the connection that is still live.
						assertEquals("Action: logoff\r\n\r\n", read(third));
					}
				}
			}
		}
	}

	/** Messages are split out whole when the stream holds more than the buffer's free room. */
	@Test
	void messagesLongerThanTheFreeRoomStayWhole() throws Exception {
		String[] messages = new String[3];
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Each message is exactly its length: 7 bytes of "Event: ", length - 11 x's and 4 bytes of
		// CRLF CRLF, so the stream holds 5000 + 99000 + 10000 = 114000 bytes.
		int[] lengths = { 5000, 99000, 10000 };
		for (int i = 0; i < 3; i++) {
			messages[i] = "Event: " + "x".repeat(lengths[i] - 11) + "\r\n\r\n";
			stream.write(messages[i].getBytes());
		}
		InputStream in = new ByteArrayInputStream(stream.toByteArray());
		ManagerMessageQueue queue = new ManagerMessageQueue();
		ArrayList<String> received = new ArrayList<>();
		// Ten reads put a bound on the loop in case the messages never come out whole.
		for (int reads = 0; received.size() < 3 && reads < 10; reads++) {
			queue.read(in);
			for (String message; (message = queue.getNextMessage()) != null;) {
				received.add(message);
			}
		}
		assertTrue(Arrays.asList(messages).equals(received), received.size() + " messages");
	}

	/** The event queue wakes every waiting consumer and counts its items across the wrap. */
	@Test
	void eventQueueWakesEveryConsumer() throws Exception {
		EventQueue queue = new EventQueue();
		List<String> popped = Collections.synchronizedList(new ArrayList<String>());
		Thread[] consumers = new Thread[2];
		for (int i = 0; i < 2; i++) {
			consumers[i] = new Thread(() -> popped.add(queue.pop()));
			consumers[i].setDaemon(true);
			consumers[i].start();
		}
		for (Thread consumer : consumers) {
			// Pushing only after both consumers are waiting checks that each of them is woken,
			// rather than one finding an item already there.
			assertTrue(waitFor(() -> consumer.getState() == Thread.State.WAITING));
		}
		// Both items go in while the test holds the queue's monitor; the consumers may take them
		// in either order, hence the sort.
		synchronized (queue) {
			queue.push("a");
			queue.push("b");
		}
		for (Thread consumer : consumers) {
			consumer.join(5000);
		}
		assertEquals(Arrays.asList("a", "b"), popped.stream().sorted().collect(Collectors.toList()));

		// 4997 push-pop pairs move the queue's positions forward without leaving items behind, so
		// c and d land where the count has to handle the wrap.
		for (int i = 0; i < 4997; i++) {
			queue.push("x");
			queue.pop();
		}
		queue.push("c");
		queue.push("d");
		assertEquals(2, queue.countItems());
	}

	/** Channel rows, the active call on Link, and the successful, failed and port-based CDRs. */
	@Test
	void eventsMakeCallsAndCdrs() throws Exception {
		try (ServerSocket server = manager()) {
			AcctManager client = new AcctManager("127.4.0.1", "admin4", "secret4", server.getLocalPort());
			client.start();
			try (Socket socket = accept(server)) {
				event(socket, "Newchannel", "State: Ring", "CallerIDNum: 4123456", "DNID: 4801712345", "RemoteIP: 127.4.0.21", "Uniqueid: 4700000001.1");
				event(socket, "Newchannel", "State: Down", "DNID: 4801712345", "RemoteIP: 127.4.0.22", "Uniqueid: 4700000001.2");
				event(socket, "Newdnid", "CallerIDNum: 4123456", "DNID: 4801799999", "Uniqueid: 4700000001.1");
				event(socket, "Link", "Uniqueid1: 4700000001.1", "Uniqueid2: 4700000001.2");
				// The session joins both unique IDs without their dots (4700000001.1 becomes
				// 470000000101), the Manager host and the Newdnid number 4801799999, which
				// replaced the first DNID.
				String session = "470000000101;470000000102;127.4.0.1;4801799999";
				assertTrue(waitFor(() -> count("vbRunningCall where sessionID = ?", session) == 1));
				event(socket, "Unlink", "Uniqueid1: 4700000001.1", "Uniqueid2: 4700000001.2");
				// Hanging up the terminating channel after Unlink writes the stop record, and
				// cause 16 is stored as "10".
				event(socket, "Hangup", "Uniqueid: 4700000001.2", "Cause: 16");
				assertTrue(waitFor(() -> count("vbStop_Accounting_Request where uniqueCheckingStr = ?", session) == 1));
				// Called_Station_Id_In holds the Newdnid number and Out holds the first DNID; the
				// terminating address is the Down channel's RemoteIP, and the remote address is
				// the Ring channel's.
				assertEquals("4123456,4801799999,4801712345,127.4.0.22,127.4.0.21,10", TestDatabase.queryValue("select concat_ws(',', Calling_Station_Id, "
						+ "Called_Station_Id_In, Called_Station_Id_Out, terminating_IP_Address, h323_remote_address, h323_disconnect_cause) "
						+ "from vbStop_Accounting_Request where uniqueCheckingStr = ?", session));
				assertEquals(0, count("vbRunningCall where sessionID = ?", session));
				assertEquals(0, count("vbAsteriskTerChannel where uniqueID = 470000000102"));
				event(socket, "Hangup", "Uniqueid: 4700000001.1", "Cause: 16");
				// The org channel row goes away only with its own Hangup.
				assertTrue(waitFor(() -> count("vbAsteriskOrgChannel where uniqueID = 470000000101") == 0));

				// linked, no Unlink: failed call
				event(socket, "Newchannel", "State: Ring", "CallerIDNum: 4123456", "DNID: 4801712346", "RemoteIP: 127.4.0.21", "Uniqueid: 4700000002.1");
				event(socket, "Newchannel", "State: Down", "DNID: 4801712346", "RemoteIP: 127.4.0.22", "Uniqueid: 4700000002.2");
				event(socket, "Link", "Uniqueid1: 4700000002.1", "Uniqueid2: 4700000002.2");
				event(socket, "Hangup", "Uniqueid: 4700000002.2", "Cause: 17");
				String failed = "470000000201;470000000202;127.4.0.1;4801712346";
				// Cause 17 is stored as "11"; the call is recorded as failed and leaves no running
				// call and no stop record.
				assertTrue(waitFor(() -> count("vbFailedCall where uniqueCheckingStr = ? and h323_disconnect_cause = '11'", failed) == 1
						&& count("vbRunningCall where sessionID = ?", failed) == 0));
				assertEquals(0, count("vbStop_Accounting_Request where uniqueCheckingStr = ?", failed));

				// no RemoteIP on the terminating channel, never linked: port-based CDR of the org channel with that number
				event(socket, "Newchannel", "State: Ring", "CallerIDNum: 4123457", "DNID: 4801712347", "RemoteIP: 127.4.0.21", "Uniqueid: 4700000003.1");
				event(socket, "Newchannel", "State: Down", "DNID: 4801712347", "Uniqueid: 4700000003.2");
				event(socket, "Hangup", "Uniqueid: 4700000003.2", "Cause: 16");
				// With no terminating RemoteIP and no Link, the Hangup produces a port-based CDR
				// keyed the same way, carrying the org channel's caller ID.
				assertTrue(waitFor(() -> count("vbPortBasedCDR where uniqueCheckingStr = ? and Calling_Station_Id = '4123457'",
						"470000000301;470000000302;127.4.0.1;4801712347") == 1));
			} finally {
				// halt in finally keeps the client from running on after a failed assertion.
				client.halt();
			}
		}
	}
}
