/*
 * Finds, per call and without caching, the entry a client has on an outgoing DID, returning its
 * status and the DID rate it is billed. The DID key is the row ID that OutgoingDIDRepository
 * returns in DIDOutgoingDTO.didID, paired with the client's account ID.
 */
package did;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clients of the outgoing DIDs (vbDIDOutgoingClient), read on each call.
 */
public class OutgoingDIDClientRepository {

	static Logger logger = LoggerFactory.getLogger(OutgoingDIDClientRepository.class);
	static OutgoingDIDClientRepository outgoingDIDClientRepository = null;

	private OutgoingDIDClientRepository() {
	}

	public static OutgoingDIDClientRepository getInstance() {
		if (outgoingDIDClientRepository == null) {
			createOutgoingDIDClientRepository();
		}
		return outgoingDIDClientRepository;
	}

	private static synchronized void createOutgoingDIDClientRepository() {
		if (outgoingDIDClientRepository == null) {
			outgoingDIDClientRepository = new OutgoingDIDClientRepository();
		}
	}

	/**
	 * Null when the client has no entry for that DID.
	 */
	public DIDOutgoingClientDTO getDIDOutgoingDTOByDidAndClientID(long didID, long clientID) {
		DIDOutgoingClientDTO didOutgoingClient = null;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			// Both keys must match. The query filters on docClientAccountID, so clientID is an
			// account ID.
			ps = connection.prepareStatement("select docStatus, docRateID from vbDIDOutgoingClient where docDIDID = ? and docClientAccountID = ?");
			ps.setLong(1, didID);
			ps.setLong(2, clientID);
			ResultSet resultSet = ps.executeQuery();
			// Only the first matching row is used. The status is not checked against
			// STATUS_ENABLED, so a disabled entry is still returned.
			if (resultSet.next()) {
				didOutgoingClient = new DIDOutgoingClientDTO();
				didOutgoingClient.status = resultSet.getInt(1);
				didOutgoingClient.rateID = resultSet.getLong(2);
			}
			resultSet.close();
		} catch (Exception ex) {
			// On failure the method returns null, which callers cannot tell apart from having no
			// entry.
			logger.error("Error while reading outgoing DID " + didID + " of client " + clientID, ex);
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
		return didOutgoingClient;
	}
}
