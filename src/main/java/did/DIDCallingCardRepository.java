/*
 * Checks whether a dialed number is a calling-card access number and, if so, returns its selling
 * rate ID. It queries the database on every call and keeps no cache. Each lookup borrows a
 * connection from DatabaseManager and hands it back in finally.
 */
package did;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calling-card access numbers (vbDIDCallingCard), read on each call.
 */
public class DIDCallingCardRepository {

	static Logger logger = LoggerFactory.getLogger(DIDCallingCardRepository.class);
	static DIDCallingCardRepository didCallingCardRepository = null;

	private DIDCallingCardRepository() {
	}

	public static DIDCallingCardRepository getInstance() {
		if (didCallingCardRepository == null) {
			createDIDCallingCardRepository();
		}
		return didCallingCardRepository;
	}

	private static synchronized void createDIDCallingCardRepository() {
		if (didCallingCardRepository == null) {
			didCallingCardRepository = new DIDCallingCardRepository();
		}
	}

	/**
	 * Null when the number is not a calling-card DID.
	 */
	public DIDCallingCardDTO getDIDCallingCardDTO(String didNO) {
		DIDCallingCardDTO didCallingCard = null;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("select dccSellingRateID from vbDIDCallingCard where dccDIDNO = ?");
			ps.setString(1, didNO);
			ResultSet resultSet = ps.executeQuery();
			// If several rows share the number, only the first one is read.
			if (resultSet.next()) {
				didCallingCard = new DIDCallingCardDTO();
				didCallingCard.sellingRateID = resultSet.getLong(1);
			}
			resultSet.close();
		} catch (Exception ex) {
			// A query failure is logged and yields null, so callers see it the same as an unknown
			// number.
			logger.error("Error while reading calling-card DID " + didNO, ex);
		} finally {
			try {
				// Errors from closing and releasing are swallowed, so cleanup never replaces the
				// result.
				ps.close();
			} catch (Throwable t) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable t) {
			}
		}
		return didCallingCard;
	}
}
