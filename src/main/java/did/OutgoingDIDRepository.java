/*
 * Resolves a dialed number to the row ID of an outgoing DID by querying the table on every call,
 * without caching. That ID is the key OutgoingDIDClientRepository takes to find a client's entry
 * on the DID.
 */
package did;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outgoing DIDs (vbDIDOutgoing), read on each call.
 */
public class OutgoingDIDRepository {

	static Logger logger = LoggerFactory.getLogger(OutgoingDIDRepository.class);
	static OutgoingDIDRepository outgoingDIDRepository = null;

	private OutgoingDIDRepository() {
	}

	public static OutgoingDIDRepository getInstance() {
		if (outgoingDIDRepository == null) {
			createOutgoingDIDRepository();
		}
		return outgoingDIDRepository;
	}

	private static synchronized void createOutgoingDIDRepository() {
		if (outgoingDIDRepository == null) {
			outgoingDIDRepository = new OutgoingDIDRepository();
		}
	}

	/**
	 * Null when the number is not an outgoing DID.
	 */
	public DIDOutgoingDTO getDIDOutgoingDTOByDidNo(String didNO) {
		DIDOutgoingDTO didOutgoing = null;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("select doID from vbDIDOutgoing where doDIDNO = ?");
			ps.setString(1, didNO);
			ResultSet resultSet = ps.executeQuery();
			// Only the first matching row is read.
			if (resultSet.next()) {
				didOutgoing = new DIDOutgoingDTO();
				didOutgoing.didID = resultSet.getLong(1);
			}
			resultSet.close();
		} catch (Exception ex) {
			// A failed query is logged and gives null, the same as a number that is not an
			// outgoing DID. The finally block still returns the connection.
			logger.error("Error while reading outgoing DID " + didNO, ex);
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
		return didOutgoing;
	}
}
