package com.zenratix.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenratix.RadiusTestPacket;
import com.zenratix.RadiusTestPacket.Reply;
import com.zenratix.TestDatabase;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 9: routing requests answered by ExternalRoutingThread. */
class ExternalRoutingThreadTest {

	static int port;

	@BeforeAll
	static void start() throws Exception {
		TestDatabase.prepare();
		RadiusTestPacket.addSwitches();
		// 3010 dials through its calling ID 3777; 3011 is its child without routes
		TestDatabase.execute("insert into vbClient (clAccountID, clCustomerID, clBillingPassword, clParentAccountID) values (3010, 'r3010', 'pw-r3010', -1), (3011, 'r3011', 'pw-r3011', 3010)");
		TestDatabase.execute("insert into vbPin (pnAccountID, pnPinNO, pnSerialNO) values (3010, '3100010', '3010'), (3011, '3100011', '3011')");
		TestDatabase.execute("insert into vbCallingID (caID, caAccountID, caCallingID, caType) values (3010, 3010, '3777', 1)");
		TestDatabase.execute("insert into vbDestination (dtID, dtCode) values (3011, '31'), (3012, '312')");
		TestDatabase.execute("insert into vbGateway (gwID, gwAccountID, gwIP, gwTypeID) values (3101, 3019, '127.3.0.101', 2), (3102, 3019, '127.3.0.102', 2), (3103, 3019, '127.3.0.103', 2), (3104, 3019, '127.3.0.104', 2)");
		// through switch 3008 (127.3.0.8): id, destination, gateway, priority, port, strip digits, prefix, capacity
		TestDatabase.execute("insert into vbRoute (rtID, rtClientAccountID, rtSwitchID, rtDestinationID, rtTerminatingGWID, rtPriority, rtTerminatingPort, rtStripDigits, rtPrefix, rtCapacity) values "
				+ "(3101, 3010, 3008, 3012, 3101, 2, 5060, 0, '399', 5), (3102, 3010, 3008, 3012, 3102, 1, 1720, 2, null, 5), "
				+ "(3103, 3010, 3008, 3012, 3103, 0, 5060, 0, null, 1), (3104, 3010, 3008, 3011, 3104, 0, 5060, 0, null, 5)");
		// route 3103's one call in progress (127.3.0.103 through 127.3.0.8)
		TestDatabase.execute("insert into vbRunningCall (rcID, sessionID, nasIPAddress, terIPAddress, creationTime) values (3103, 'r-route-3103', ?, ?, ?)", 0x7F030008L, 0x7F030067L, System.currentTimeMillis());
		TestDatabase.reloadCaches();
		port = RadiusTestPacket.freePort();
		ExternalRoutingThread thread = new ExternalRoutingThread(port);
		// it has no way to stop; as a daemon it ends with the JVM
		thread.setDaemon(true);
		thread.start();
	}

	@AfterAll
	static void stop() throws Exception {
		TestDatabase.execute("delete from vbRunningCall where rcID = 3103");
	}

	static Reply route(String user, String number) throws Exception {
		return new RadiusTestPacket(1).attr(1, user).attr(31, user).attr(30, number).send("127.3.0.8", port, "secret8");
	}

	@Test
	void acceptListsTheRoutesOfTheLongestDestinationInPriorityOrder() throws Exception {
		List<String> routes = List.of("6618/108/h323-redirect-ip-address=127.3.0.102:1720", "6618/106/h323-redirect-number=234567",
				"6618/108/h323-redirect-ip-address=127.3.0.101:5060", "6618/106/h323-redirect-number=39931234567");
		Reply reply = route("3100010", "377731234567");
		assertEquals(2, reply.code);
		assertEquals(routes, reply.attributes);
		reply = route("3100011", "31234567");
		assertEquals(2, reply.code);
		assertEquals(routes, reply.attributes);
	}

	@Test
	void rejectWithoutClientOrRoute() throws Exception {
		Reply reply = route("3999990", "35551234");
		assertEquals(3, reply.code);
		assertEquals(List.of("6618/103/h323-return-code=1"), reply.attributes);
		reply = route("3100010", "37773888");
		assertEquals(3, reply.code);
		assertEquals(List.of("6618/103/h323-return-code=21"), reply.attributes);
	}
}
