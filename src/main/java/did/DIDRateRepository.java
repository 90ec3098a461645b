/*
 * Fetches one DID rate by its ID straight from the database on each call, with no cache, and
 * returns its type and cost. The connection comes from DatabaseManager and is handed back in
 * finally whether or not the query worked.
 */
package did;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DID rates (vbDIDRate), read on each call.
 */
public class DIDRateRepository {

	static Logger logger = LoggerFactory.getLogger(DIDRateRepository.class);
	static DIDRateRepository didRateRepository = null;

	private DIDRateRepository() {
	}

	public static DIDRateRepository getInstance() {
		if (didRateRepository == null) {
			createDIDRateRepository();
		}
		return didRateRepository;
	}

	private static synchronized void createDIDRateRepository() {
		if (didRateRepository == null) {
			didRateRepository = new DIDRateRepository();
		}
	}

	/**
	 * Null when there is no such rate.
	 */
	public DidRateDTO getDIDRateByID(long rateID) {
		DidRateDTO didRate = null;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("select draRateType, draCost from vbDIDRate where draID = ?");
			ps.setLong(1, rateID);
			ResultSet resultSet = ps.executeQuery();
			if (resultSet.next()) {
				didRate = new DidRateDTO();
				// Type and cost are copied as stored; nothing checks that the type is one of the
				// values DidRateDTO describes.
				didRate.rateType = resultSet.getInt(1);
				didRate.cost = resultSet.getDouble(2);
			}
			resultSet.close();
		} catch (Exception ex) {
			// A failure is logged and leaves null, the same answer as a missing rate.
			logger.error("Error while reading DID rate " + rateID, ex);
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
		return didRate;
	}
}
