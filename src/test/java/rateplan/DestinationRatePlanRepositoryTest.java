/*
 * Checks DestinationRatePlanRepository.getRateID and getDestRateMapByRatePlanID against rows for
 * codes 26, 260, 2601, 2602 and 2603. The rows are inserted once before all tests and then made
 * visible with reloadCaches. The lookups test the longest matching code, the newest effective date
 * not in the future, status 2 giving -1, and rereads after removeRatePlan or a failed read.
 */
package rateplan;

import static org.junit.jupiter.api.Assertions.*;

import com.zenratix.TestDatabase;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rates of a plan by destination code, and the getRateID rules it rests on. */
class DestinationRatePlanRepositoryTest {

	/**
	 * One day in milliseconds, because drpEffectiveDate holds epoch milliseconds.
	 */
	static final long DAY = 86400000L;

	static void rate(long drpID, long destID, long planID, long rateID, int status, long effective) throws Exception {
		TestDatabase.execute("insert into vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID, drpDestRateStatus, drpEffectiveDate) values (?,?,?,?,?,?)",
				drpID, destID, planID, rateID, status, effective);
	}

	@BeforeAll
	static void rows() throws Exception {
		TestDatabase.prepare();
		// Destination IDs are 2501 + index, so 2501 is "26", 2502 is "260", 2503 is "2601", 2504
		// is "2602" and 2505 is "2603".
		String[] codes = { "26", "260", "2601", "2602", "2603" };
		for (int i = 0; i < codes.length; i++) {
			TestDatabase.execute("insert into vbDestination (dtID, dtCode) values (?,?)", 2501 + i, codes[i]);
		}
		long now = System.currentTimeMillis();
		rate(2501, 2501, 2501, 2501, 1, 0);
		rate(2502, 2502, 2501, 2502, 1, 0);
		// Code 2601 has rates from two days ago, one day ago and ten days ahead, and only the
		// middle one, 2504, is both in effect and newest.
		rate(2503, 2503, 2501, 2503, 1, now - 2 * DAY);
		rate(2504, 2503, 2501, 2504, 1, now - DAY);
		rate(2505, 2503, 2501, 2505, 1, now + 10 * DAY);
		// Status 2 on code 2602 makes both the lookup and the map give -1 for it.
		rate(2506, 2504, 2501, 2506, 2, 0);
		// Code 2603 has only a future rate, so numbers under it fall back to 260.
		rate(2507, 2505, 2501, 2507, 1, now + 10 * DAY);
		// Plans 2502 and 2503 are left for removedPlanIsReadAgain, so the other tests don't load
		// them first.
		rate(2508, 2501, 2502, 2508, 1, 0);
		rate(2510, 2501, 2503, 2510, 1, 0);
		TestDatabase.reloadCaches();
	}

	static long rateID(long planID, String number, HashMap param) {
		return DestinationRatePlanRepository.getInstance().getRateID(planID, number, param);
	}

	@Test
	void longestCodeInEffectWins() {
		HashMap param = new HashMap();
		assertEquals(2504, rateID(2501, "2601555", param), "newest rate in effect of the longest code");
		assertEquals("2601", param.get("DESTINATION_CODE"));
		param.clear();
		assertEquals(-1, rateID(2501, "2602555", param), "blocked code, no fall back to 260");
		assertNull(param.get("DESTINATION_CODE"));
		assertEquals(2502, rateID(2501, "2603555", param), "only future rates: shorter code");
		assertEquals("260", param.get("DESTINATION_CODE"));
		// "2999" has no code as a prefix, and plan 2599 has no rows, so both give -1 with a null
		// param.
		assertEquals(-1, rateID(2501, "2999", null));
		assertEquals(-1, rateID(2599, "2601555", null));
	}

	@Test
	void destRateMapHoldsRatesInEffect() {
		// Destination 2505 is missing because its only rate is in the future.
		assertEquals(Map.of(2501L, 2501L, 2502L, 2502L, 2503L, 2504L, 2504L, -1L), DestinationRatePlanRepository.getInstance().getDestRateMapByRatePlanID(2501));
	}

	@Test
	void removedPlanIsReadAgain() throws Exception {
		assertEquals(2508, rateID(2502, "2655", null));
		TestDatabase.execute("update vbDestinationRatePlan set drpCallRateID = 2509 where drpID = 2508");
		// The row changed without a reload, so the cached 2508 is still returned until
		// removeRatePlan drops plan 2502.
		assertEquals(2508, rateID(2502, "2655", null), "cached");
		DestinationRatePlanRepository.getInstance().removeRatePlan(2502);
		assertEquals(2509, rateID(2502, "2655", null));

		// Renaming the table makes the read of plan 2503 fail, which gives -1 and must not be
		// cached, because the next lookup reads 2510.
		TestDatabase.execute("rename table vbDestinationRatePlan to vbDestinationRatePlanOff");
		try {
			assertEquals(-1, rateID(2503, "2655", null), "database error");
		} finally {
			TestDatabase.execute("rename table vbDestinationRatePlanOff to vbDestinationRatePlan");
		}
		assertEquals(2510, rateID(2503, "2655", null), "read on the next lookup");
	}
}
