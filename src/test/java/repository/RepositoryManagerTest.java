/*
 * Runs against a live repository and makes four database changes while it is running: a client
 * balance set to zero, a client deleted, a client added, and a newer rate for plan 1001. It then
 * polls until authentication and getRateID show all four changes. The test fails if the changes do
 * not show within 15 seconds. It also waits for the replaced rate row to get status 3.
 */
package repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.TestDatabase;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rateplan.DestinationRatePlanRepository;

class RepositoryManagerTest {

	/**
	 * Starts with destination code "1001", the only code inserted, so getRateID for plan 1001
	 * resolves through that code.
	 */
	static final String NUMBER = "10015550000";

	@BeforeAll
	static void setUp() throws Exception {
		TestDatabase.prepare();
		// Only clients 1001 and 1003 exist at first, and 1002 is added during the test to check
		// that new clients are picked up.
		addClient(1001);
		addClient(1003);
		TestDatabase.execute("insert into vbDestination (dtID, dtCode) values (1001, '1001')");
		TestDatabase.execute("insert into vbCallRate (crCallRateID) values (1001), (1002)");
		// The effective date is one day ago, so rate 1001 is in effect from the start.
		TestDatabase.execute("insert into vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID, drpEffectiveDate) values (1001, 1001, 1001, 1001, ?)",
				System.currentTimeMillis() - 86400000L);
		TestDatabase.reloadCaches();
	}

	private static void addClient(long id) throws Exception {
		long now = System.currentTimeMillis();
		TestDatabase.execute("insert into vbClient (clAccountID, clBillingPassword, clLastModificationTime) values (?, ?, ?)", id, "pw" + id, now);
		TestDatabase.execute("insert into vbClientBalance (cbClientAccountID, cbBalance, cbLastModificationTime) values (?, 10, ?)", id, now);
		TestDatabase.execute("insert into vbPin (pnAccountID, pnPinNO) values (?, ?)", id, "100" + id);
	}

	/** The authentication code of the client with PIN "100" + id. */
	private static int authenticate(long id) {
		// The PIN "100" + id is passed as both of the first two arguments. The asserts below
		// expect 1 for an existing client with balance, -1 for a client that is missing or
		// deleted, and -2 for a zero balance.
		return AccountingAuthenticationUtil.authenticateOriginatingClient("100" + id, "100" + id, null, "127.1.0.8", new HashMap());
	}

	private static boolean refreshed(DestinationRatePlanRepository plans) {
		// True only when all four changes are visible at once, so polling stops as soon as the
		// last of them has loaded.
		return authenticate(1001) == -2 && authenticate(1002) == 1 && authenticate(1003) == -1 && plans.getRateID(1001, NUMBER, null) == 1002;
	}

	/** A balance, a new and a deleted client, and a newer effective rate show within a refresh; the replaced rate is marked expired. */
	@Test
	void databaseChangesShowWhileRunning() throws Exception {
		DestinationRatePlanRepository plans = DestinationRatePlanRepository.getInstance();
		assertEquals(1, authenticate(1001));
		assertEquals(1, authenticate(1003));
		assertEquals(-1, authenticate(1002));
		assertEquals(1001, plans.getRateID(1001, NUMBER, null));

		long now = System.currentTimeMillis();
		// Each change also sets its last-modification column to now.
		TestDatabase.execute("update vbClientBalance set cbBalance = 0, cbLastModificationTime = ? where cbClientAccountID = 1001", now);
		TestDatabase.execute("update vbClient set clIsDeleted = 1, clLastModificationTime = ? where clAccountID = 1003", now);
		addClient(1002);
		TestDatabase.execute("insert into vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID, drpEffectiveDate, drpLastModificationTime)"
				+ " values (1002, 1001, 1001, 1002, ?, ?)", now + 2000, now);
		assertEquals(1001, plans.getRateID(1001, NUMBER, null));

		// The single deadline covers both wait loops. If it passes, the asserts that follow report
		// which change did not show.
		long deadline = now + 15000;
		while (!refreshed(plans) && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertEquals(-2, authenticate(1001));
		assertEquals(1, authenticate(1002));
		assertEquals(-1, authenticate(1003));
		assertEquals(1002, plans.getRateID(1001, NUMBER, null));
		String status = "select drpDestRateStatus from vbDestinationRatePlan where drpID = 1001";
		// Waited for on its own, because the old row may be marked expired after the new rate is
		// already returned.
		while (((Number) TestDatabase.queryValue(status)).intValue() != 3 && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertEquals(3, ((Number) TestDatabase.queryValue(status)).intValue());
	}
}
