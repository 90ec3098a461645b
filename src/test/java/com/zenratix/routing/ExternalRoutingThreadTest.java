/*
 * Starts an ExternalRoutingThread on a free port against a test database that holds one PIN
 * client, and checks that routing requests are rejected. An unknown user gets return code 1, and a
 * known PIN calling a number gets 99. The thread is left running as a daemon.
 */
package com.zenratix.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenratix.RadiusTestPacket;
import com.zenratix.RadiusTestPacket.Reply;
import com.zenratix.TestDatabase;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Routing requests answered by ExternalRoutingThread, behind the licence (entry 19 unset). */
class ExternalRoutingThreadTest {

	static int port;

	@BeforeAll
	static void start() throws Exception {
		TestDatabase.prepare();
		RadiusTestPacket.addSwitches();
		TestDatabase.execute("insert into vbClient (clAccountID, clCustomerID, clBillingPassword, clParentAccountID) values (3010, 'r3010', 'pw-r3010', -1)");
		TestDatabase.execute("insert into vbPin (pnAccountID, pnPinNO, pnSerialNO) values (3010, '3100010', '3010')");
		TestDatabase.reloadCaches();
		port = RadiusTestPacket.freePort();
		ExternalRoutingThread thread = new ExternalRoutingThread(port);
		// it has no way to stop; as a daemon it ends with the JVM
		thread.setDaemon(true);
		thread.start();
	}

	static Reply route(String user, String number) throws Exception {
		// Routing requests come from the type-8 address signed with secret8, with the user in
		// attributes 1 and 31 and the number in Called-Station-Id (30).
		return new RadiusTestPacket(1).attr(1, user).attr(31, user).attr(30, number).send("127.3.0.8", port, "secret8");
	}

	@Test
	void rejectUnknownClientAndUnlicensedCall() throws Exception {
		// An unknown user is answered here with return code 1, not the 2 that authentication uses.
		Reply reply = route("3999990", "35551234");
		assertEquals(3, reply.code);
		assertEquals(List.of("6618/103/h323-return-code=1"), reply.attributes);
		reply = route("3100010", "377731234567");
		assertEquals(3, reply.code);
		assertEquals(List.of("6618/103/h323-return-code=99"), reply.attributes);
	}
}
