/*
 * Answers, by a fresh query on every call, whether an account has a row in vbVoiceMail. The lazily
 * created singleton holds no state of its own. Each call takes a connection from DatabaseManager
 * and frees it in finally.
 */
package voicemail;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accounts that have a voice mail box (vbVoiceMail), read on each call.
 */
public class VoiceMailRepository {

	static Logger logger = LoggerFactory.getLogger(VoiceMailRepository.class);
	static VoiceMailRepository voiceMailRepository = null;

	private VoiceMailRepository() {
	}

	public static VoiceMailRepository getInstance() {
		if (voiceMailRepository == null) {
			createVoiceMailRepository();
		}
		return voiceMailRepository;
	}

	private static synchronized void createVoiceMailRepository() {
		if (voiceMailRepository == null) {
			voiceMailRepository = new VoiceMailRepository();
		}
	}

	/**
	 * False when the account has no box or the query fails.
	 */
	public boolean voiceMailExists(long accountID) {
		boolean exists = false;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("select vmAccountID from vbVoiceMail where vmAccountID = ?");
			ps.setLong(1, accountID);
			ResultSet resultSet = ps.executeQuery();
			// next() is true if at least one row matched, so duplicate rows for an account still
			// give true.
			exists = resultSet.next();
			resultSet.close();
		} catch (Exception ex) {
			logger.error("Error while checking voice mail of account " + accountID, ex);
		} finally {
			// Each close is guarded on its own, so a failure here, or a null statement when
			// getConnection threw, still lets the connection be freed below.
			try {
				ps.close();
			} catch (Throwable t) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable t) {
			}
		}
		return exists;
	}
}
