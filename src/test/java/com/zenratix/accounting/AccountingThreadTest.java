/*
 * Runs one AccountingThread on a free UDP port, with the four test switches and account 3020
 * reachable by its PIN, and sends it accounting requests as each switch type would. A Start must
 * add a vbRunningCall row; a Stop must remove it and store exactly one record, in the table chosen
 * by switch type and connect time. Every accepted request gets an empty Accounting-Response;
 * unknown senders and other codes get none. The failed-call processor thread is started too, and
 * the failed-call test polls because its row may appear after the reply.
 */
package com.zenratix.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenratix.RadiusTestPacket;
import com.zenratix.TestDatabase;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Accounting Start / Stop of each switch type answered and stored by AccountingThread. */
class AccountingThreadTest {

	static final String CONNECT = "10:00:00.000 GMT Mon May 13 2024";
	/**
	 * CONNECT as epoch milliseconds; the disconnect time one minute later is CONNECT_MS + 60000.
	 */
	static final long CONNECT_MS = 1715594400000L;
	static AccountingThread thread;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		TestDatabase.prepare();
		RadiusTestPacket.addSwitches();
		// Account 3020 has PIN 3100020, which request sends as both User-Name and
		// Calling-Station-Id.
		TestDatabase.execute("insert into vbClient (clAccountID, clCustomerID, clBillingPassword) values (3020, 'r3020', 'pw-r3020')");
		TestDatabase.execute("insert into vbClientBalance (cbClientAccountID, cbBalance) values (3020, 1)");
		TestDatabase.execute("insert into vbPin (pnAccountID, pnPinNO, pnSerialNO) values (3020, '3100020', '3020')");
		TestDatabase.reloadCaches();
		RadiusFailedCallProcessorThread failed = RadiusFailedCallProcessorThread.getInstance();
		// The processor is a singleton shared by the run, so it is started only once, as a daemon
		// so it does not keep the JVM alive.
		if (failed.getState() == Thread.State.NEW) {
			failed.setDaemon(true);
			failed.start();
		}
		port = RadiusTestPacket.freePort();
		thread = new AccountingThread(port);
		thread.start();
	}

	@AfterAll
	static void stop() {
		thread.stopListening();
	}

	static RadiusTestPacket request(int statusType, String session) {
		// 1 User-Name and 31 Calling-Station-Id carry the PIN, 30 Called-Station-Id the dialed
		// number, 40 Acct-Status-Type (1 Start, 2 Stop) and 44 Acct-Session-Id.
		return new RadiusTestPacket(4).attr(1, "3100020").attr(31, "3100020").attr(30, "3800001").attr(40, statusType).attr(44, session);
	}

	/** Sends the request from switch type's address and expects an empty Accounting-Response. */
	static void send(int type, RadiusTestPacket request) throws Exception {
		RadiusTestPacket.Reply reply = request.send("127.3.0." + type, port, "secret" + type);
		// Code 5 is Accounting-Response.
		assertEquals(5, reply.code);
		assertEquals(List.of(), reply.attributes);
	}

	static Object value(String sql, Object... params) throws Exception {
		return TestDatabase.queryValue(sql, params);
	}

	static long count(String table, String session) throws Exception {
		return ((Number) value("select count(*) from " + table + " where Acct_Session_Id = ?", session)).longValue();
	}

	/** Asterisk and NexTone send no terminating address: the Stop is a port-based CDR. */
	@Test
	void startAddsARunningCallAndStopStoresAPortBasedCDR() throws Exception {
		send(8, request(1, "r-ast-1"));
		assertEquals(3020L, ((Number) value("select orgClientAccountID from vbRunningCall where sessionID = 'r-ast-1'")).longValue());
		// The sending switch's address, stored as a 32-bit number with the first octet in the high
		// byte.
		assertEquals(0x7F030008L, ((Number) value("select nasIPAddress from vbRunningCall where sessionID = 'r-ast-1'")).longValue());
		send(8, request(2, "r-ast-1"));
		// A repeated Stop is still answered but must not store a second CDR.
		send(8, request(2, "r-ast-1"));
		assertNull(value("select rcID from vbRunningCall where sessionID = 'r-ast-1'"));
		assertEquals(1, count("vbPortBasedCDR", "r-ast-1"));
		// A Stop without a terminating address goes only to vbPortBasedCDR, not to the successful
		// or failed call tables.
		assertEquals(0, count("vbStop_Accounting_Request", "r-ast-1") + count("vbFailedCall", "r-ast-1"));

		// NexTone's session id is its incoming conference id
		send(7, request(1, "r-nx-0").vsa(9, 35, "h323-incoming-conf-id=r-nx-1"));
		// The running call and the CDR are keyed by the conference id r-nx-1, not by the
		// Acct-Session-Id r-nx-0.
		assertEquals(0x7F030007L, ((Number) value("select nasIPAddress from vbRunningCall where sessionID = 'r-nx-1'")).longValue());
		send(7, request(2, "r-nx-0").vsa(9, 35, "h323-incoming-conf-id=r-nx-1"));
		assertNull(value("select rcID from vbRunningCall where sessionID = 'r-nx-1'"));
		assertEquals(1, count("vbPortBasedCDR", "r-nx-1"));
	}

	/** MVTS: the remote address is the terminating one, h323-gw-address the originating one. */
	@Test
	void stopWithConnectedTimeStoresASuccessfulCDROnce() throws Exception {
		// h323-remote-address becomes terIPAddress here and terminating_IP_Address in the CDR,
		// while h323-gw-address is stored as h323_remote_address.
		RadiusTestPacket start = request(1, "r-mvts-1").vsa(9, 23, "h323-remote-address=127.3.0.61").vsa(9, 1, "h323-gw-address=127.3.0.62");
		send(6, start);
		assertEquals(0x7F03003DL, ((Number) value("select terIPAddress from vbRunningCall where sessionID = 'r-mvts-1'")).longValue());
		// The same Stop is sent twice; both get a reply, but the CDR is stored only once.
		for (int i = 0; i < 2; i++) {
			send(6, request(2, "r-mvts-1").vsa(9, 23, "h323-remote-address=127.3.0.61").vsa(9, 1, "h323-gw-address=127.3.0.62")
					.vsa(9, 25, "h323-setup-time=" + CONNECT).vsa(9, 28, "h323-connect-time=" + CONNECT)
					.vsa(9, 29, "h323-disconnect-time=10:01:00.000 GMT Mon May 13 2024").vsa(9, 30, "h323-disconnect-cause=10"));
		}
		assertNull(value("select rcID from vbRunningCall where sessionID = 'r-mvts-1'"));
		assertEquals(1, count("vbStop_Accounting_Request", "r-mvts-1"));
		assertEquals("127.3.0.6;127.3.0.61;127.3.0.62;3800001;10", value("select concat_ws(';', NAS_IP_Address, terminating_IP_Address, h323_remote_address, Called_Station_Id_In, h323_disconnect_cause) from vbStop_Accounting_Request where Acct_Session_Id = 'r-mvts-1'"));
		// Zone-tagged switch times are stored as epoch milliseconds: connect is CONNECT_MS and
		// disconnect is 60000 later.
		assertEquals(CONNECT_MS + ";" + (CONNECT_MS + 60000), value("select concat(h323_connect_time, ';', h323_disconnect_time) from vbStop_Accounting_Request where Acct_Session_Id = 'r-mvts-1'"));
	}

	/** GnuGK: Framed-IP-Address becomes the remote address; a call never connected is a failed call. */
	@Test
	void stopWithoutConnectedTimeStoresAFailedCall() throws Exception {
		// Framed-IP-Address (8) is an integer attribute, so the address bytes are read as one
		// big-endian int.
		int framedIP = ByteBuffer.wrap(InetAddress.getByName("127.3.0.64").getAddress()).getInt();
		send(5, request(2, "r-gk-1").attr(8, framedIP).vsa(9, 23, "h323-remote-address=127.3.0.63")
				.vsa(9, 25, "h323-setup-time=" + CONNECT).vsa(9, 29, "h323-disconnect-time=" + CONNECT));
		long deadline = System.currentTimeMillis() + 5000;
		// The failed-call row may appear after the reply, so this polls for up to 5 seconds
		// instead of asserting at once.
		while (count("vbFailedCall", "r-gk-1") == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		// The Framed-IP-Address value ends up in h323_remote_address, while h323-remote-address
		// fills terminating_IP_Address.
		assertEquals("127.3.0.5;127.3.0.63;127.3.0.64", value("select concat_ws(';', NAS_IP_Address, terminating_IP_Address, h323_remote_address) from vbFailedCall where Acct_Session_Id = 'r-gk-1'"));
		assertEquals(0, count("vbStop_Accounting_Request", "r-gk-1") + count("vbPortBasedCDR", "r-gk-1"));
	}

	@Test
	void requestsFromUnknownAddressesOrOfOtherCodesGetNoAnswer() throws Exception {
		// An address with no vbSharedSecret row gets no answer; the 500 ms timeout keeps the wait
		// short.
		assertNull(request(1, "r-unknown").timeout(500).send("127.3.0.9", port, "secret8"));
		// Code 1 (Access-Request) sent to the accounting port from a known switch gets no reply.
		assertNull(new RadiusTestPacket(1).attr(1, "3100020").timeout(500).send("127.3.0.8", port, "secret8"));
		assertNull(value("select rcID from vbRunningCall where sessionID = 'r-unknown'"));
	}
}
