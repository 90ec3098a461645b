/*
 * Drives AccountingAuthenticationUtil's client lookups against accounts numbered from 2001.
 * client() gives each account a password, a status, authentication-type bits and a balance. rows()
 * then adds gateways, caller IDs, calling prefixes, PINs, a gateway-bound PIN batch, a rate plan
 * with a destination and a friends-and-family rate, and reloadCaches makes the cached tables see
 * them. Each test asserts results and codes for one group of methods: originating search,
 * authentication, terminating search, rating, per-call lookups and conversions.
 */
package com.zenratix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Finding, authenticating and rating clients, and the public lookups. */
class AccountingAuthenticationUtilLookupTest {

	/**
	 * Distinct single-bit values combined with | into clAuthenticationType; for example 2004 gets
	 * CID | PFX and 2005 gets PFX | IP.
	 */
	static final int CID = 0x100, PFX = 0x10000, IP = 0x1000000;

	/**
	 * Every client gets billing password "q" plus its id and a matching vbClientBalance row
	 * holding the given balance.
	 */
	static void client(long id, int type, long parent, int status, int auth, double balance) throws Exception {
		TestDatabase.execute("insert into vbClient (clAccountID, clCustomerType, clParentAccountID, clBillingPassword, clStatus, clAuthenticationType) values (?,?,?,?,?,?)",
				id, type, parent, "q" + id, status, auth);
		TestDatabase.execute("insert into vbClientBalance (cbClientAccountID, cbBalance) values (?,?)", id, balance);
	}

	static void row(String table, Object... values) throws Exception {
		// Builds one placeholder per value, so three values give "?,?,?"; when a column list is
		// needed it is passed as part of table.
		TestDatabase.execute("insert into " + table + " values (" + "?,".repeat(values.length - 1) + "?)", values);
	}

	@BeforeAll
	static void rows() throws Exception {
		TestDatabase.prepare();
		client(2001, 1, -1, 1, IP, 5);
		client(2002, 1, -1, 1, 0, 5);
		client(2003, 1, -1, 1, CID, 5);
		client(2004, 1, -1, 1, CID | PFX, 5);
		client(2005, 1, -1, 1, PFX | IP, 5);
		client(2006, 1, -1, 1, PFX, 5);
		client(2007, 1, -1, 1, PFX, 5);
		client(2008, 1, -1, 1, 0, 5);
		// 2010's parent 2015 holds balance 100, yet the credit reported for 2010 on success is its
		// own 7.5.
		client(2010, 1, 2015, 1, 0, 7.5);
		client(2011, 2, -1, 1, 0, 5);
		client(2012, 1, -1, 1, 0, 0);
		// 2013's parent 2014 has zero balance, which authentication reports as -2.
		client(2013, 1, 2014, 1, 0, 5);
		client(2014, 1, -1, 1, 0, 0);
		client(2015, 1, -1, 1, 0, 100);
		// Status 2 makes 2016 fail authentication with -3, and getClientStatus returns that 2.
		client(2016, 1, -1, 2, 0, 5);
		client(2017, 1, -1, 1, 0, 5);
		client(2020, 1, -1, 1, 0, 5);
		client(2021, 1, -1, 1, 0, 5);
		TestDatabase.execute("update vbClient set clRatePlanID = 2040 where clAccountID = 2001");
		row("vbGateway (gwID, gwAccountID, gwIP, gwTypeID)", 2001, 2001, "127.2.0.1", 3);
		row("vbGateway (gwID, gwAccountID, gwIP, gwTypeID)", 2002, 2002, "127.2.0.2", 1);
		row("vbGateway (gwID, gwAccountID, gwIP, gwTypeID)", 2020, 2020, "127.2.0.20", 2);
		row("vbGateway (gwID, gwAccountID, gwIP, gwTypeID)", 2005, 2005, "127.2.0.5", 1);
		row("vbCallerID", 2003, 2003, "2100003");
		row("vbCallerID", 2004, 2004, "2100004");
		row("vbCallerID", 2030, 2020, "2300");
		row("vbCallerID", 2031, 2020, "230045");
		row("vbCallingID", 2004, 2004, "2204", 1);
		row("vbCallingID", 2006, 2006, "2206", 1);
		// Prefix 2207 is registered for both accounts 2006 and 2007, so a prefix search can name
		// neither.
		row("vbCallingID", 2007, 2006, "2207", 3);
		row("vbCallingID", 2008, 2007, "2207", 3);
		row("vbCallingID", 2009, 2008, "2208", 1);
		row("vbCallingID", 2021, 2021, "2221", 2);
		row("vbCallingID", 2005, 2005, "2205", 1);
		// PINs are "25" followed by the account id, so account 2010's PIN is 252010.
		for (long id : new long[] { 2005, 2010, 2011, 2012, 2013, 2016 }) {
			row("vbPin (pnAccountID, pnPinNO)", id, "25" + id);
		}
		// 2017's PIN lies in batch 2001, which vbGatewayPinBatch ties to one gateway address; any
		// other requesting gateway gets -4.
		row("vbPin (pnAccountID, pnPinNO, pnBatchID)", 2017, "252017", 2001);
		row("vbPinBatch (pbID)", 2001);
		row("vbGatewayPinBatch", 2001, "127.2.0.10");
		row("vbClientDetails", 2010, 2);
		row("vbRatePlan", 2040, 10.0);
		row("vbDestination (dtID, dtCode)", 2040, "2840");
		row("vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID)", 2040, 2040, 2040, 2040);
		row("vbFNFDestinationRatePlan", 2040, 2040, "2840999", 2041);
		TestDatabase.reloadCaches();
	}

	static long find(String userName, String dialed, String callerID, String gateway) {
		return AccountingAuthenticationUtil.getOriginatingClientAccountID(userName, dialed, callerID, gateway);
	}

	@Test
	void originatingClientIsFoundByGatewayCallerIDPINThenPrefix() {
		// The PIN and caller ID given here belong to other clients, and 2001 still wins through
		// its gateway.
		assertEquals(2001, find("252010", "2999", "2100003", "127.2.0.1"), "IP-auth gateway owner wins over caller ID and PIN");
		assertEquals(-1, find(null, "2999", null, "127.2.0.20"), "a terminating gateway names no one");
		assertEquals(2003, find(null, "2999", "2100003", "127.2.0.2"), "gateway owner without IP auth gives way to the caller ID");
		assertEquals(-1, find(null, "2999", "2199999", "127.2.0.2"));
		// No gateway: 2004 is found by caller ID and accepted because the dialed number starts
		// with its own prefix 2204.
		assertEquals(2004, find(null, "2204555", "2100004", null));
		assertEquals(-1, find("252010", "2999555", "2100004", null), "caller-ID client dialling without its prefix");
		assertEquals(2005, find("252005", "2999", "2199999", "127.2.0.99"), "a PIN needs no IP or prefix check");
		assertEquals(2006, find(null, "2206123", null, null));
		assertEquals(-1, find(null, "2207123", null, null), "prefix of two accounts");
		assertEquals(-1, find(null, "2208123", null, null), "prefix of a client without prefix auth");

		// This variant takes a port instead of a user name and reaches the same results as find
		// for gateway and prefix.
		assertEquals(2001, AccountingAuthenticationUtil.getOrgClientAccountIDFromIPAndPrefix("2999", null, "127.2.0.1", 5060));
		assertEquals(2006, AccountingAuthenticationUtil.getOrgClientAccountIDFromIPAndPrefix("2206123", null, null, 5060));
		assertEquals(-1, AccountingAuthenticationUtil.getOrgClientAccountIDFromIPAndPrefix("2208123", null, null, 5060), "prefix of a client without prefix auth");
		assertEquals(-1, AccountingAuthenticationUtil.getOrgClientAccountIDFromIPAndPrefix("2999", "2100003", "127.2.0.99", 5060), "no caller-ID step");
	}

	/**
	 * The second and third arguments stay null here, so only the PIN and the requesting gateway
	 * vary.
	 */
	static int authenticate(String pin, String requestingGateway, HashMap param) {
		return AccountingAuthenticationUtil.authenticateOriginatingClient(pin, null, null, requestingGateway, param);
	}

	@Test
	void authenticationAndAuthorizationCodes() throws Exception {
		HashMap param = new HashMap();
		// Success returns 1 and fills param with the client's credit and account id under the
		// class's keys; each failure has its own negative code.
		assertEquals(1, authenticate("252010", "127.2.0.10", param));
		assertEquals(7.5, param.get(AccountingAuthenticationUtil.CREDIT_AMOUNT));
		assertEquals(2010L, param.get(AccountingAuthenticationUtil.ACCOUNT_ID));
		assertEquals(-1, authenticate("252011", "127.2.0.10", new HashMap()), "customer type 2");
		assertEquals(-2, authenticate("252013", "127.2.0.10", new HashMap()), "parent without credit");
		assertEquals(-3, authenticate("252016", "127.2.0.10", new HashMap()));
		// The same PIN that fails from another gateway passes from the one its batch allows.
		assertEquals(1, authenticate("252017", "127.2.0.10", new HashMap()));
		assertEquals(-4, authenticate("252017", "127.2.0.11", new HashMap()), "gateway not in the PIN batch");
		// Here the gateway is the third argument and the PIN null: 2005 owns that gateway.
		assertEquals(1, AccountingAuthenticationUtil.authenticateOriginatingClient(null, null, "127.2.0.5", "127.2.0.10", new HashMap()),
				"IP client with prefixes, no dialed number");
		// The entry is deleted in finally so the gateway restriction holds again for tests that
		// run later in this JVM.
		try {
			TestDatabase.execute("insert into vbConfiguration (cfID, cfValue) values (29, '1')");
			assertEquals(1, authenticate("252017", "127.2.0.11", new HashMap()), "entry 29 allows all gateways");
		} finally {
			TestDatabase.execute("delete from vbConfiguration where cfID = 29");
		}

		// The two overloads differ in arguments: one takes the PIN first, the other an account id
		// and the dialed number.
		assertEquals(-3, AccountingAuthenticationUtil.authorizeOriginatingClient("252010", null, null, null, null, "127.2.0.10", new HashMap()));
		assertEquals(-8, AccountingAuthenticationUtil.authorizeOriginatingClient(2010L, "2840123", "127.2.0.10", null, null, new HashMap()));
	}

	@Test
	void terminatingClientByPINThenGatewayThenUniquePrefix() {
		// The PIN is tried first, so 2010 wins over 2020, which owns the gateway.
		assertEquals(2010, AccountingAuthenticationUtil.getTerminatingClientAccountID("127.2.0.20", 5060, "252010", false));
		assertEquals(2020, AccountingAuthenticationUtil.getTerminatingClientAccountID("127.2.0.20", 5060, "252010", true), "routed call skips the PIN");
		// 2002 owns the given gateway but is skipped; 2021 is found by its prefix 2221, which no
		// other account shares.
		assertEquals(2021, AccountingAuthenticationUtil.getTerminatingClientAccountID("127.2.0.2", 5060, "2221000", false), "originating gateway is passed over");
		assertEquals(-1, AccountingAuthenticationUtil.getTerminatingClientAccountID("127.2.0.99", 5060, "2207000", false), "prefix of two accounts");
		assertEquals(-1, AccountingAuthenticationUtil.getTerminatingClientAccountID("127.2.0.99", 5060, "2204000", false), "originating-only prefix");
	}

	@Test
	void rateOfOriginatingClient() throws Exception {
		HashMap param = new HashMap();
		// The dialed number starts with destination code 2840, whose destination-rate row gives
		// rate 2040; param receives that code and the plan's tax 10.0.
		assertEquals(2040, AccountingAuthenticationUtil.getOriginatingRateID(2001, null, "2840123", "127.2.0.1", param));
		assertEquals("2840", param.get(AccountingAuthenticationUtil.DESTINATION_CODE));
		assertEquals(10.0, param.get(AccountingAuthenticationUtil.TAX));
		// 2840999 is also a friends-and-family number on plan 2040, mapped to 2041; with false the
		// ordinary destination rate 2040 comes back.
		assertEquals(2041, AccountingAuthenticationUtil.getOriginatingRateID(2001, null, "2840999", "127.2.0.1", new HashMap(), true), "friends-and-family rate first");
		assertEquals(2040, AccountingAuthenticationUtil.getOriginatingRateID(2001, null, "2840999", "127.2.0.1", new HashMap(), false));
		// A blank dialed number matches no destination and gives -1.
		assertEquals(-1, AccountingAuthenticationUtil.getOriginatingRateID(2001, null, " ", "127.2.0.1", new HashMap()));
	}

	@Test
	void lookupsReadPerCall() {
		assertEquals(2010, AccountingAuthenticationUtil.getOrginatingClientIdFromPIN("252010"));
		assertEquals(-1, AccountingAuthenticationUtil.getOrginatingClientIdFromPIN("252011"), "customer type 2");
		assertEquals(-1, AccountingAuthenticationUtil.getOrginatingClientIdFromPIN("259999"));
		// Both 2300 and 230045 are registered and 23004567 starts with both, so the longest
		// matching prefix wins.
		assertEquals("230045", AccountingAuthenticationUtil.getPrefixFromCallerID("23004567"));
		assertEquals("2300", AccountingAuthenticationUtil.getPrefixFromCallerID("2300999"));
		// A number that matches no registered prefix, or an empty one, gives null.
		assertNull(AccountingAuthenticationUtil.getPrefixFromCallerID("2399"));
		assertNull(AccountingAuthenticationUtil.getPrefixFromCallerID(""));
		// vbClientDetails gives 2010 payment type 2; an unknown account gives 0, as
		// getClientStatus does below.
		assertEquals(2, AccountingAuthenticationUtil.getPaymentTypeFromAccountID(2010));
		assertEquals(0, AccountingAuthenticationUtil.getPaymentTypeFromAccountID(2999));
		assertEquals(2, AccountingAuthenticationUtil.getClientStatus(2016));
		assertEquals(0, AccountingAuthenticationUtil.getClientStatus(2999));
	}

	@Test
	void byteAndAddressConversions() {
		assertTrue(AccountingAuthenticationUtil.isIPAddress("127.2.0.255"));
		// Exactly four dot-separated numeric parts are required, none above 255; null gives false
		// instead of an exception.
		assertFalse(AccountingAuthenticationUtil.isIPAddress("127.2.0"));
		assertFalse(AccountingAuthenticationUtil.isIPAddress("127.2.0.256"));
		assertFalse(AccountingAuthenticationUtil.isIPAddress("127.2.a.1"));
		assertFalse(AccountingAuthenticationUtil.isIPAddress(null));
		// (byte) 200 is -56 as a signed byte, so the conversion must read each byte as unsigned to
		// print 200.
		assertEquals("127.2.0.200", AccountingAuthenticationUtil.convertToIPAddress(new byte[] { 127, 2, 0, (byte) 200 }));
		assertNull(AccountingAuthenticationUtil.convertToIPAddress(new byte[0]));
		// Big-endian and unsigned: {1, 2} is 1*256 + 2 = 258, and four -1 bytes give 2^32 - 1
		// rather than -1, which needs a long result.
		assertEquals(258, AccountingAuthenticationUtil.convertToInt(new byte[] { 1, 2 }));
		assertEquals(4294967295L, AccountingAuthenticationUtil.convertToInt(new byte[] { -1, -1, -1, -1 }));
		assertEquals(0, AccountingAuthenticationUtil.convertToInt(new byte[0]));
		// 300 is 1*256 + 44, written as four big-endian bytes.
		assertArrayEquals(new byte[] { 0, 0, 1, 44 }, AccountingAuthenticationUtil.convertToByte(300));
	}
}
