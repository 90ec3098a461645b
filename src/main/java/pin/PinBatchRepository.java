/*
 * Reads one PIN batch by ID from the database on each call, without caching, and reports whether
 * its PINs may hold several calls at once. The connection from DatabaseManager is handed back in
 * finally.
 */
package pin;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PIN batches (vbPinBatch), read on each call.
 */
public class PinBatchRepository {

	static Logger logger = LoggerFactory.getLogger(PinBatchRepository.class);
	static PinBatchRepository pinBatchRepository = null;

	private PinBatchRepository() {
	}

	public static PinBatchRepository getInstance() {
		if (pinBatchRepository == null) {
			createPinBatchRepository();
		}
		return pinBatchRepository;
	}

	private static synchronized void createPinBatchRepository() {
		if (pinBatchRepository == null) {
			pinBatchRepository = new PinBatchRepository();
		}
	}

	/**
	 * Null when there is no such batch.
	 */
	public PinBatchDTO getPinBatch(long pinBatchID) {
		PinBatchDTO pinBatch = null;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("select pbMultiCallAllow from vbPinBatch where pbID = ?");
			ps.setLong(1, pinBatchID);
			ResultSet resultSet = ps.executeQuery();
			if (resultSet.next()) {
				pinBatch = new PinBatchDTO();
				// The ID comes from the argument rather than the row, because the query selects
				// only the flag.
				pinBatch.pinBatchID = pinBatchID;
				// getBoolean reads the stored flag, and JDBC maps a SQL NULL to false.
				pinBatch.m_multiCallAllow = resultSet.getBoolean(1);
			}
			resultSet.close();
		} catch (Exception ex) {
			// On failure null is returned, the same as for an unknown batch.
			logger.error("Error while reading PIN batch " + pinBatchID, ex);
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
		return pinBatch;
	}
}
