/*
 * Looks up in the database, on each call, a client's rate plan for a calling ID or a switch IP.
 * One query covers both and ranks a calling-ID match above a switch-IP match.
 */
package client;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rate plans a client uses instead of its own for one calling ID (dial prefix) or one switch IP
 * (vbClientMultiRatePlan), read on each call. Used when configuration entry 27 is 1.
 */
public class ClientMultiRatePlanRepository {

	static Logger logger = LoggerFactory.getLogger(ClientMultiRatePlanRepository.class);
	static ClientMultiRatePlanRepository clientMultiRatePlanRepository = null;

	private ClientMultiRatePlanRepository() {
	}

	public static ClientMultiRatePlanRepository getInstance() {
		if (clientMultiRatePlanRepository == null) {
			createClientMultiRatePlanRepository();
		}
		return clientMultiRatePlanRepository;
	}

	private static synchronized void createClientMultiRatePlanRepository() {
		if (clientMultiRatePlanRepository == null) {
			clientMultiRatePlanRepository = new ClientMultiRatePlanRepository();
		}
	}

	/**
	 * The plan set for the calling ID, else the one set for the switch IP, else -1.
	 */
	public long getPrefixOrSwitchIPBasedRatePlanID(long accountID, String callingID, String switchIP) {
		long ratePlanID = -1;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			// "cmrCallingID is null" is false for calling-ID rows, and false sorts first. With a
			// row (callingID "880", plan 12) and a row (switch IP only, plan 15) both matching,
			// plan 12 is returned. A null callingID matches no row by calling ID, so only the IP
			// can match.
			ps = connection.prepareStatement("select cmrRatePlanID from vbClientMultiRatePlan where cmrAccountID = ? and (cmrCallingID = ? or cmrSwitchIP = ?) order by cmrCallingID is null limit 1");
			ps.setLong(1, accountID);
			ps.setString(2, callingID);
			ps.setString(3, switchIP);
			ResultSet resultSet = ps.executeQuery();
			if (resultSet.next()) {
				// Among several rows of the same kind, no order is set, so any one may be
				// returned.
				ratePlanID = resultSet.getLong(1);
			}
			resultSet.close();
		} catch (Exception ex) {
			logger.error("Error while reading the multi rate plan of account " + accountID, ex);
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
		// -1 also when the query fails.
		return ratePlanID;
	}
}
