/*
 * Lists the accounts a dialed incoming DID should reach, reading the client table afresh on every
 * call. Rows come back sorted by dclID, so a caller walking the list meets them in that order.
 */
package did;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clients an incoming DID rings (vbDIDClient), read on each call, in the order they were added.
 */
public class DIDRepository {

	static Logger logger = LoggerFactory.getLogger(DIDRepository.class);
	static DIDRepository didRepository = null;

	private DIDRepository() {
	}

	public static DIDRepository getInstance() {
		if (didRepository == null) {
			createDIDRepository();
		}
		return didRepository;
	}

	private static synchronized void createDIDRepository() {
		if (didRepository == null) {
			didRepository = new DIDRepository();
		}
	}

	/**
	 * Account IDs of the DID's clients, or null when it has none.
	 */
	public ArrayList<Long> getTargetClientAccountIDListByDIDNO(String didNO) {
		// The list is created up front so the loop can add to it; an empty list is turned into
		// null at the return.
		ArrayList<Long> accountIDs = new ArrayList<Long>();
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("select dclAccountID from vbDIDClient where dclDIDNO = ? order by dclID");
			ps.setString(1, didNO);
			ResultSet resultSet = ps.executeQuery();
			while (resultSet.next()) {
				accountIDs.add(resultSet.getLong(1));
			}
			resultSet.close();
		} catch (Exception ex) {
			// If the query fails before any row is read, the result is null, the same as a DID
			// with no clients. A failure midway returns the rows read so far.
			logger.error("Error while reading the clients of DID " + didNO, ex);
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
		return accountIDs.isEmpty() ? null : accountIDs;
	}
}
