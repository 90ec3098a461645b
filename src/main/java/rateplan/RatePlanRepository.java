/*
 * Reads one rate plan's tax percentage from the database on each call, with no cache. It borrows a
 * connection from DatabaseManager and returns it in finally.
 */
package rateplan;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads rate plans (vbRatePlan) on each call, so a change shows at once. The rates of a plan are
 * looked up in DestinationRatePlanRepository.
 */
public class RatePlanRepository {

	static Logger logger = LoggerFactory.getLogger(RatePlanRepository.class);
	static RatePlanRepository ratePlanRepository = null;

	private RatePlanRepository() {
	}

	public static RatePlanRepository getInstance() {
		if (ratePlanRepository == null) {
			createRatePlanRepository();
		}
		return ratePlanRepository;
	}

	private static synchronized void createRatePlanRepository() {
		if (ratePlanRepository == null) {
			ratePlanRepository = new RatePlanRepository();
		}
	}

	/**
	 * Tax percentage of the plan, 0 when the plan is unknown or the query fails.
	 */
	public double getTaxPercengate(long ratePlanID) {
		double tax = 0;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("select rpTaxPercentage from vbRatePlan where rpID = ?");
			ps.setLong(1, ratePlanID);
			ResultSet resultSet = ps.executeQuery();
			// Only the first matching row is read, and the value is returned as stored, with no
			// range check.
			if (resultSet.next()) {
				// getDouble returns 0 for a SQL NULL, so a plan with no tax set also yields 0.
				tax = resultSet.getDouble(1);
			}
			resultSet.close();
		} catch (Exception ex) {
			// The error is only logged and tax stays 0, so a caller cannot tell a failed read from
			// an untaxed or unknown plan.
			logger.error("Error while getting tax of rate plan " + ratePlanID, ex);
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
		return tax;
	}
}
