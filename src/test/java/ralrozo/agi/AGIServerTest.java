/*
 * Runs AGIServer on a free port and drives its FastAGI scripts over TCP, with call acting as
 * Asterisk. call connects from a chosen source address, sends the agi_ header, answers each
 * command line and collects the commands until the server closes the connection. The static setup
 * seeds clients, PINs, a caller ID, DID and voice mail rows and a shared secret for the switch,
 * reloads caches and then starts the server; halt stops it after all tests. Each test compares the
 * exact command sequence a script emits, so any change in prompts, order or argument format shows
 * up as a list mismatch.
 */
package ralrozo.agi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenratix.TestDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The FastAGI scripts through AGIServer, with the test playing Asterisk: it calls
 * from the switch 127.4.0.8 and answers every command. Card 4100001 holds 12.07, card 4100002 holds
 * 0; account 4003 has caller ID 4300003 and a voice mail box; DID 4552000 rings 4002 then 4003,
 * DID 4552001 rings 4001.
 */
public class AGIServerTest {

	static final String SWITCH = "127.4.0.8";
	static final String WRONG_NUMBER = "EXEC Playback you-dialed-wrong-number";
	static AGIServer server;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		TestDatabase.prepare();
		for (int id = 4001; id <= 4003; id++) {
			TestDatabase.execute("insert into vbClient (clAccountID, clCustomerID, clBillingPassword) values (?, ?, 'pw')", id, "s" + id);
		}
		TestDatabase.execute("insert into vbClientBalance (cbClientAccountID, cbBalance) values (4001, 12.07), (4002, 0), (4003, 5)");
		TestDatabase.execute("insert into vbPin (pnAccountID, pnPinNO, pnSerialNO) values (4001, '4100001', '4200001'), (4002, '4100002', '4200002')");
		TestDatabase.execute("insert into vbCallerID (ciID, ciAccountID, ciCallerID) values (4003, 4003, '4300003')");
		TestDatabase.execute("insert into vbDIDClient (dclID, dclDIDNO, dclAccountID) values (4001, '4552000', 4002), (4002, '4552000', 4003), (4003, '4552001', 4001)");
		TestDatabase.execute("insert into vbVoiceMail (vmAccountID) values (4003)");
		TestDatabase.execute("insert into vbSharedSecret (ssID, ip, NASTypeID, ssSecret) values (4001, ?, 8, 'secret4')", SWITCH);
		TestDatabase.reloadCaches();
		// The port of a ServerSocket that has just been closed is taken as free for AGIServer.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new AGIServer(port);
		server.start();
	}

	@AfterAll
	static void stop() {
		server.halt();
	}

	/**
	 * Plays Asterisk: sends the request header, then answers each command line (GET DATA with the
	 * next digits, EXEC Dial with dial, others 0) until the script closes the connection; returns
	 * the commands received.
	 */
	static List<String> call(String from, String script, String callerID, String dnid, String extension, int dial, String... digits) throws Exception {
		List<String> commands = new ArrayList<String>();
		Deque<String> answers = new ArrayDeque<String>(Arrays.asList(digits));
		try (Socket socket = new Socket()) {
			// Binding the local end to from makes the server see the switch address as the caller,
			// and that address decides whether it answers at all.
			socket.bind(new InetSocketAddress(from, 0));
			socket.connect(new InetSocketAddress("127.0.0.1", port));
			// Ten seconds without a command ends the call through the catch below, instead of
			// leaving the test hanging.
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			// The blank line ends the header; agi_arg_1 and the unique ID are the same for every
			// call.
			out.write(("agi_network_script: " + script + "\nagi_callerid: " + callerID + "\nagi_dnid: " + dnid + "\nagi_extension: " + extension
					+ "\nagi_uniqueid: 4700000099.1\nagi_arg_1: 127.4.0.20\n\n").getBytes());
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			for (String line; (line = in.readLine()) != null;) {
				commands.add(line);
				// GET DATA takes the next digits, or " (timeout)" once they run out; EXEC Dial
				// gets dial, so 0 lets a script go on and -1 ends it; every other command gets 0.
				// With digits 4999, 4100001, the first GET DATA reads 4999.
				String result = line.startsWith("GET DATA") ? (answers.isEmpty() ? " (timeout)" : answers.poll()) : line.startsWith("EXEC Dial") ? "" + dial : "0";
				out.write(("200 result=" + result + "\n").getBytes());
			}
		} catch (IOException e) {
			// a reset or a timeout ends the call; the commands so far are the result
		}
		return commands;
	}

	/** Free PIN-to-PIN call, DID clients in turn with the voice mail fallback, licence refusal. */
	@Test
	void routeAGI() throws Exception {
		// Row 30 exists only for the two PIN-to-PIN calls below and is deleted in finally, so
		// later calls and tests run without it.
		TestDatabase.execute("insert into vbConfiguration (cfID, cfValue) values (30, '1')");
		try {
			assertEquals(List.of("EXEC Dial SIP/4100002|45", "HANGUP"), call(SWITCH, "route.agi", "4100001", "unknown", "4100002", 0));
			// Answering the Dial with -1 stops the script before it sends HANGUP.
			assertEquals(List.of("EXEC Dial SIP/4100002|45"), call(SWITCH, "route.agi", "4100001", "unknown", "4100002", -1));
		} finally {
			TestDatabase.execute("delete from vbConfiguration where cfID = 30");
		}
		// 4552000 first rings 4002 by its PIN 4100002, then 4003 by its caller ID 4300003, then
		// falls back to 4003's voice mail box.
		assertEquals(List.of("EXEC Dial SIP/4100002|45", "EXEC Dial SIP/4300003|45", "EXEC VoiceMail 4300003@default"),
				call(SWITCH, "route.agi", "4999999", "4552000", "4552000", 0));
		assertEquals(List.of("EXEC Dial SIP/4100002|45"), call(SWITCH, "route.agi", "4999999", "4552000", "4552000", -1));
		// 4001 has no voice mail, so the unanswered Dial is followed only by HANGUP.
		assertEquals(List.of("EXEC Dial SIP/4100001|45", "HANGUP"), call(SWITCH, "route.agi", "4999999", "4552001", "4552001", 0));
		// An outside number gets nothing but HANGUP, which is the licence refusal.
		assertEquals(List.of("HANGUP"), call(SWITCH, "route.agi", "4100001", "4801712345", "4801712345", 0));
		// a switch without a vbSharedSecret row gets no answer at all
		assertEquals(List.of(), call("127.4.0.9", "route.agi", "4100001", "4801712345", "4801712345", 0));
	}

	/** A caller that hangs up before the header's empty line has the connection closed. */
	@Test
	void headerCutShort() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(10000);
			// Only the first header line goes out before shutdownOutput ends the stream, so the
			// header's empty line never arrives.
			socket.getOutputStream().write("agi_network_script: route.agi\n".getBytes());
			socket.shutdownOutput();
			// -1 shows the server closed the connection without writing a single command.
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	/** Licence refusal, and the PIN-to-PIN Dial with the caller's serial as caller ID. */
	@Test
	void routeWithMinuteAGI() throws Exception {
		assertEquals(List.of("HANGUP"), call(SWITCH, "route_with_minute.agi", "4100001", "4801712345", "4801712345", 0));
		// The card's serial 4200001, not its card number, becomes the caller ID.
		assertEquals(List.of("SET CALLERID \"4200001\"", "EXEC Dial SIP/4100002", "HANGUP"),
				call(SWITCH, "route_with_minute.agi", "4100001", "unknown", "4100002", 0));
	}

	/** Balance in dollars and cents, an unknown card, a zero balance. */
	@Test
	void ivrBalance() throws Exception {
		// 12.07 is read out as 12 dollars and 7 cents.
		assertEquals(List.of("ANSWER", "EXEC Playback welcome", "EXEC Playback your", "EXEC Playback card-balance-is", "SAY NUMBER \"12\"  \"\"",
				"EXEC Playback dollars", "EXEC Playback and", "SAY NUMBER \"7\"  \"\"", "EXEC Playback cents", "EXEC Playback vm-goodbye", "HANGUP"),
				call(SWITCH, "ivr_balance.agi", "4100001", "unknown", "s", 0));
		assertEquals(List.of("ANSWER", "EXEC Playback welcome", "EXEC Playback your", "EXEC Playback card-is-invalid", "EXEC Playback vm-goodbye", "HANGUP"),
				call(SWITCH, "ivr_balance.agi", "4999", "unknown", "s", 0));
		// A zero balance is said as 0 dollars, and the "and ... cents" part is left out.
		assertEquals(List.of("ANSWER", "EXEC Playback welcome", "EXEC Playback your", "EXEC Playback card-balance-is", "SAY NUMBER \"0\"  \"\"",
				"EXEC Playback dollars", "EXEC Playback vm-goodbye", "HANGUP"),
				call(SWITCH, "ivr_balance.agi", "4100002", "unknown", "s", 0));
	}

	/**
	 * Login by card number after a caller ID that is no card, balance, destination, masked
	 * caller ID, licence refusal; three wrong cards; the balance only where the variant announces it.
	 */
	@Test
	void callingCards() throws Exception {
		// The caller ID 4999 is not a card, so login asks for digits: 4999 fails, 4100001 logs in,
		// and 4801712345 is the destination.
		List<String> commands = call(SWITCH, "calling_card_balance_minute.agi", "4999", "4551000", "s", 0, "4999", "4100001", "4801712345");
		// Command 12 is the SET CALLERID carrying a random masked ID; the regex pulls out its
		// digits so the expected list can include them.
		String masked = commands.get(12).replaceAll("SET CALLERID \"(\\d+)\"", "$1");
		// The cents are said here as "07", unlike the "7" of ivr_balance.agi.
		assertEquals(List.of("EXEC Playback welcome", "EXEC Playback please-enter-your", "GET DATA \"card-number\" 10000 20", "EXEC Playback card-is-invalid",
				"EXEC Playback please-enter-your", "GET DATA \"card-number\" 10000 20", "EXEC Playback vm-youhave", "SAY NUMBER \"12\"  \"\"",
				"EXEC Playback dollars", "SAY NUMBER \"07\"  \"\"", "EXEC Playback cents", "GET DATA \"pls-entr-num-uwish2-call\" 10000 25",
				"SET CALLERID \"" + masked + "\"", WRONG_NUMBER, "HANGUP"), commands);
		assertNotEquals("4100001", masked);
		// The masked ID maps back to the card in AGIServer.callerIDMapping.
		assertEquals("4100001", AGIServer.callerIDMapping.get(masked));
		// masked caller IDs are up to six random digits, fresh for every call
		Set<String> cardIDs = new HashSet<String>(), minuteIDs = new HashSet<String>();
		for (int i = 0; i < 100; i++) {
			// The empty braces create an anonymous subclass of BasicCallingCard so that its
			// getRandomCallerID can be called.
			cardIDs.add(new BasicCallingCard() {}.getRandomCallerID());
			minuteIDs.add(RoutingWithMinuteAnnouncementAGI.getRandomCallerID());
		}
		// More than 90 distinct values out of 100 draws shows the IDs are not reused.
		assertTrue(cardIDs.size() > 90 && minuteIDs.size() > 90, cardIDs.size() + " and " + minuteIDs.size() + " distinct");

		List<String> wrongCards = new ArrayList<String>(List.of("EXEC Playback welcome"));
		for (int i = 0; i < 3; i++) {
			wrongCards.addAll(List.of("EXEC Playback please-enter-your", "GET DATA \"card-number\" 10000 20", "EXEC Playback card-is-invalid"));
		}
		wrongCards.addAll(List.of("EXEC Playback please-try-again-later", "EXEC Playback vm-goodbye", "HANGUP"));
		// Only three entries are read: after the third wrong card the script gives up, so 4100001
		// is never used.
		assertEquals(wrongCards, call(SWITCH, "calling_card.agi", "4999", "4551000", "s", 0, "4991", "4992", "4993", "4100001"));

		commands = call(SWITCH, "calling_card_minute.agi", "4100001", "4551000", "s", 0, "4801712345");
		// Index 2, the random SET CALLERID, falls between the two sublists and is not compared.
		assertEquals(List.of("EXEC Playback welcome", "GET DATA \"pls-entr-num-uwish2-call\" 10000 25"), commands.subList(0, 2));
		assertEquals(List.of(WRONG_NUMBER, "HANGUP"), commands.subList(3, commands.size()));
		// This variant announces the balance with vm-youhave.
		assertTrue(call(SWITCH, "calling_card_music_untill_connect.agi", "4100001", "4551000", "s", 0, "4801712345").contains("EXEC Playback vm-youhave"));
	}
}
