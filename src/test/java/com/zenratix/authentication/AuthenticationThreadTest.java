/*
 * Starts an AuthenticationThread on a free port against a prepared test database. It checks, for
 * each switch type, whether the reply is an Access-Accept (code 2) or an Access-Reject (code 3),
 * and which reply attributes come back for PIN, gateway-address and licence-refused requests. The
 * static setup seeds three clients, reloads caches and then starts the one thread that every test
 * shares; stop ends it after the last test. Every request goes through send, which derives both
 * the source address and the shared secret from the switch type, so a test picks the switch
 * dialect by that number alone.
 */
package com.zenratix.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenratix.RadiusTestPacket;
import com.zenratix.RadiusTestPacket.Reply;
import com.zenratix.TestDatabase;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Access-Requests of each switch type answered by AuthenticationThread. */
class AuthenticationThreadTest {

	/**
	 * Shared by all tests: it is created once in start and stopped once in stop, so no single test
	 * may halt it.
	 */
	static AuthenticationThread thread;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		TestDatabase.prepare();
		RadiusTestPacket.addSwitches();
		// 3001 PIN client, 3002 PIN client without balance, 3003 authenticated by its gateway's IP
		TestDatabase.execute("insert into vbClient (clAccountID, clCustomerID, clBillingPassword, clAuthenticationType) values (3001, 'r3001', 'pw-r3001', 0), (3002, 'r3002', 'pw-r3002', 0), (3003, 'r3003', 'pw-r3003', 16777216)");
		// 3002 gets a zero balance so that its PIN is known yet still rejected; 3003's 7.5 is what
		// the gateway-address lookups report.
		TestDatabase.execute("insert into vbClientBalance (cbClientAccountID, cbBalance) values (3001, 12.5), (3002, 0), (3003, 7.5)");
		TestDatabase.execute("insert into vbPin (pnAccountID, pnPinNO, pnSerialNO) values (3001, '3100001', '3001'), (3002, '3100002', '3002')");
		TestDatabase.execute("insert into vbGateway (gwID, gwAccountID, gwIP, gwTypeID) values (3003, 3003, '127.3.0.53', 1)");
		// The rows inserted above reach the server only after this reload, so it has to come
		// before the thread starts answering.
		TestDatabase.reloadCaches();
		port = RadiusTestPacket.freePort();
		thread = new AuthenticationThread(port);
		thread.start();
	}

	@AfterAll
	static void stop() {
		thread.stopListening();
	}

	static Reply send(int type, RadiusTestPacket request) throws Exception {
		return request.send("127.3.0." + type, port, "secret" + type);
	}

	static RadiusTestPacket request(String user) {
		// RADIUS code 1 is Access-Request; the user goes in both User-Name (1) and
		// Calling-Station-Id (31).
		return new RadiusTestPacket(1).attr(1, user).attr(31, user);
	}

	static void assertReply(int code, List<String> attributes, Reply reply) {
		assertEquals(code, reply.code);
		assertEquals(attributes, reply.attributes);
	}

	/**
	 * The balance 12.5 seeded in start comes back with two decimals, as 12.50.
	 */
	static final List<String> ACCEPT_12_50 = List.of("6618/101/h323-credit-amount=12.50", "6618/103/h323-return-code=0", "6618/107/h323-preferred-lang=En", "6618/110/h323-currency=USD");

	@Test
	void asteriskAuthenticationAcceptsAPinWithBalanceAndRejectsUnknownAndEmptyOnes() throws Exception {
		assertReply(2, ACCEPT_12_50, send(8, request("3100001")));
		// An unknown PIN gives return code 2.
		assertReply(3, List.of("6618/103/h323-return-code=2"), send(8, request("3999999")));
		// 3100002 exists but has a balance of 0, and gets return code 4 instead.
		assertReply(3, List.of("6618/103/h323-return-code=4"), send(8, request("3100002")));
	}

	@Test
	void asteriskAuthorizationIsRefusedByTheLicence() throws Exception {
		// Adding a Called-Station-Id (30) makes this the authorization for that number, which is
		// answered with return code 99.
		assertReply(3, List.of("6618/103/h323-return-code=99"), send(8, request("3100001").attr(30, "3800000")));
	}

	/** GnuGK: Framed-IP-Address is the originating gateway, the remote address the terminating one. */
	@Test
	void gnugkFindsTheClientByFramedIPAddress() throws Exception {
		// Framed-IP-Address carries the four address bytes as a big-endian int, which is the
		// ByteBuffer default.
		int framedIP = ByteBuffer.wrap(InetAddress.getByName("127.3.0.53").getAddress()).getInt();
		RadiusTestPacket swapped = request("3999998").attr(8, framedIP).vsa(9, 23, "h323-remote-address=127.3.0.59");
		assertReply(2, List.of("6618/101/h323-credit-amount=7.50", "6618/103/h323-return-code=0", "6618/107/h323-preferred-lang=En", "6618/110/h323-currency=USD"), send(5, swapped));
		// When 3003's address appears only as the remote address, the terminating side, no client
		// is found and the reply carries return code 2.
		assertReply(3, List.of("6618/103/h323-return-code=2"), send(5, request("3999998").vsa(9, 23, "h323-remote-address=127.3.0.53")));
		assertReply(3, List.of("6618/103/h323-return-code=99"), send(5, request("3100001").attr(30, "3800000")));
	}

	/** MVTS: the request type decides; the number may come as xpgk-dst-number-in alone. */
	@Test
	void mvtsAnswersByRequestType() throws Exception {
		// MVTS replies use vendor 7 and carry no credit amount.
		assertReply(2, List.of("7/103/h323-return-code=0"), send(6, request("3100001").vsa(9, 1, "xpgk-request-type=user")));
		// An unknown user gets return code 7 here rather than the 2 of the other switch types.
		assertReply(3, List.of("7/103/h323-return-code=7"), send(6, request("3999999").vsa(9, 1, "xpgk-request-type=user")));
		// xpgk-dst-number-in alone, with no Called-Station-Id, still makes a number request; it is
		// refused with 99 under vendor 6618.
		assertReply(3, List.of("6618/103/h323-return-code=99"), send(6, request("3100001").vsa(9, 1, "xpgk-request-type=number").vsa(9, 1, "xpgk-dst-number-in=3800000")));
	}

	/** NexTone: PortaBilling_UserName replaces the user name, or the remote address when it is an IP. */
	@Test
	void nextoneTakesPortaBillingUserName() throws Exception {
		// The user 3999997 is unknown; PortaBilling_UserName 3100001 substitutes the PIN of client
		// 3001, whose 12.50 comes back under vendor 9.
		assertReply(2, List.of("9/101/h323-credit-amount=12.50", "9/103/h323-return-code=0"), send(7, request("3999997").vsa(9, 1, "PortaBilling_UserName=3100001")));
		assertReply(2, List.of("9/101/h323-credit-amount=7.50", "9/103/h323-return-code=0"), send(7, request("3999997").vsa(9, 1, "PortaBilling_UserName=127.3.0.53")));
		// Without that attribute the unknown user stays in place and is rejected with 2.
		assertReply(3, List.of("9/103/h323-return-code=2"), send(7, request("3999997")));
		assertReply(3, List.of("9/103/h323-return-code=99"), send(7, request("3100001").attr(30, "3800000")));
	}
}
