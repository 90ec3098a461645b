/*
 * Checks, on each call, whether the dialed number is a friends-and-family number of the caller's
 * rate plan, querying the table every time. The database lookup finishes and its connection is
 * released before RateRepository is consulted.
 */
package rateplan;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rate.RateRepository;

/**
 * Friends-and-family numbers of rate plans (vbFNFDestinationRatePlan), read on each call: a
 * number listed for the plan is charged at its own rate.
 */
public class FNFDestinationRatePlanRepository {

	static Logger logger = LoggerFactory.getLogger(FNFDestinationRatePlanRepository.class);
	static FNFDestinationRatePlanRepository fnfDestinationRatePlanRepository = null;

	private FNFDestinationRatePlanRepository() {
	}

	public static FNFDestinationRatePlanRepository getInstance() {
		if (fnfDestinationRatePlanRepository == null) {
			createFNFDestinationRatePlanRepository();
		}
		return fnfDestinationRatePlanRepository;
	}

	private static synchronized void createFNFDestinationRatePlanRepository() {
		if (fnfDestinationRatePlanRepository == null) {
			fnfDestinationRatePlanRepository = new FNFDestinationRatePlanRepository();
		}
	}

	/**
	 * Rate ID of the dialed number when it is one of the plan's friends-and-family numbers, with
	 * the number put into param as DESTINATION_CODE; -1 otherwise. The rate is loaded into
	 * RateRepository if it is not there yet.
	 */
	public long getRateID(long ratePlanID, String dialedNumber, HashMap param) {
		long rateID = -1;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			// Both keys must match exactly. The whole dialed number is compared, not a prefix, so
			// "5551234" listed for plan 5 matches only that full number.
			ps = connection.prepareStatement("select fnfCallRateID from vbFNFDestinationRatePlan where fnfRPID = ? and fnfNumber = ?");
			ps.setLong(1, ratePlanID);
			ps.setString(2, dialedNumber);
			ResultSet resultSet = ps.executeQuery();
			if (resultSet.next()) {
				rateID = resultSet.getLong(1);
			}
			resultSet.close();
		} catch (Exception ex) {
			// A failure leaves rateID at -1, so an error falls back to the same path as an
			// unlisted number.
			logger.error("Error while getting friends-and-family rate", ex);
		} finally {
			try {
				ps.close();
			} catch (Throwable t) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable t) {
			}
		}
		if (rateID != -1) {
			// Loads the rate only when the cache lacks it, passing the ID as a string; for
			// example, 42 becomes "42".
			if (RateRepository.getInstance().getRate(rateID) == null) {
				RateRepository.getInstance().loadListCallRate(Long.toString(rateID));
			}
			// A null param is allowed; the rate is still loaded and its ID returned.
			if (param != null) {
				param.put("DESTINATION_CODE", dialedNumber);
			}
		}
		return rateID;
	}
}
