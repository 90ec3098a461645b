/*
 * Finds a PIN either by its number or by the account that owns it, querying the table afresh each
 * time. Both public lookups share one private reader, which takes the column to match and the key
 * to bind.
 */
package pin;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PINs of the clients (vbPin), read on each call. An account has at most one PIN.
 */
public class PinRepository {

	static Logger logger = LoggerFactory.getLogger(PinRepository.class);
	static PinRepository pinRepository = null;

	private PinRepository() {
	}

	public static PinRepository getInstance() {
		if (pinRepository == null) {
			createPinRepository();
		}
		return pinRepository;
	}

	private static synchronized void createPinRepository() {
		if (pinRepository == null) {
			pinRepository = new PinRepository();
		}
	}

	/**
	 * Null when no PIN has that number.
	 */
	public PinDTO getPinByPinNO(String pinNO) {
		return getPin("pnPinNO", pinNO);
	}

	/**
	 * Null when the account has no PIN.
	 */
	public PinDTO getPinByAccountID(long accountID) {
		return getPin("pnAccountID", accountID);
	}

	private PinDTO getPin(String column, Object key) {
		PinDTO pin = null;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			// The column name is written into the SQL text, while the key goes in as a parameter.
			// Only the two public methods supply the column name.
			ps = connection.prepareStatement("select pnPinNO, pnSerialNO, pnAccountID, pnBatchID from vbPin where " + column + " = ?");
			ps.setObject(1, key);
			ResultSet resultSet = ps.executeQuery();
			// Only the first row is read, and nothing orders the rows if several match.
			if (resultSet.next()) {
				pin = new PinDTO();
				pin.pinNO = resultSet.getString(1);
				pin.pinSerialNO = resultSet.getString(2);
				pin.pinAccountID = resultSet.getLong(3);
				pin.pinBatchID = resultSet.getLong(4);
			}
			resultSet.close();
		} catch (Exception ex) {
			// A failure is logged and gives null, the same as no match.
			logger.error("Error while reading the PIN of " + column + " " + key, ex);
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
		return pin;
	}
}
