/*
 * Looks up caller IDs in the database on every call, through one helper that runs a
 * single-parameter query and collects the first column as strings. Each public method adds only
 * the query and how an empty result is reported: -1, null or a null list.
 */
package client;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caller IDs of the clients (vbCallerID), read on each call. A caller ID belongs to one account;
 * an account may have several.
 */
public class CallerIDRepository {

	static Logger logger = LoggerFactory.getLogger(CallerIDRepository.class);
	static CallerIDRepository callerIDRepository = null;

	private CallerIDRepository() {
	}

	public static CallerIDRepository getInstance() {
		if (callerIDRepository == null) {
			createCallerIDRepository();
		}
		return callerIDRepository;
	}

	private static synchronized void createCallerIDRepository() {
		if (callerIDRepository == null) {
			callerIDRepository = new CallerIDRepository();
		}
	}

	/**
	 * -1 when the caller ID is null or unknown.
	 */
	public long getAccountID(String callerID) {
		ArrayList<String> accountIDs = query("select ciAccountID from vbCallerID where ciCallerID = ?", callerID);
		// With several rows the first one the database returns is used. A null caller ID makes the
		// comparison with null match no row, so the result is -1.
		return accountIDs.isEmpty() ? -1 : Long.parseLong(accountIDs.get(0));
	}

	/**
	 * The caller ID added last to the account, or null when it has none.
	 */
	public String getLastCallerID(long accountID) {
		// The highest ciID is taken as the newest.
		ArrayList<String> callerIDs = query("select ciCallerID from vbCallerID where ciAccountID = ? order by ciID desc limit 1", accountID);
		return callerIDs.isEmpty() ? null : callerIDs.get(0);
	}

	/**
	 * Every caller ID that starts with the given character, or null when none does.
	 */
	public ArrayList<String> getCallerIDByPrefix(String firstCharacter) {
		// left(ciCallerID, 1) is compared with the whole argument, so an argument longer than one
		// character matches nothing.
		ArrayList<String> callerIDs = query("select ciCallerID from vbCallerID where left(ciCallerID, 1) = ?", firstCharacter);
		return callerIDs.isEmpty() ? null : callerIDs;
	}

	/**
	 * The first column of every row the query gives for the key; empty when none or on error.
	 */
	private ArrayList<String> query(String sql, Object key) {
		ArrayList<String> values = new ArrayList<String>();
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement(sql);
			// setObject lets the same helper take a String or a long key.
			ps.setObject(1, key);
			ResultSet resultSet = ps.executeQuery();
			while (resultSet.next()) {
				values.add(resultSet.getString(1));
			}
			resultSet.close();
		} catch (Exception ex) {
			// On a failure partway through, the values read so far are still returned.
			logger.error("Error while reading caller IDs for " + key, ex);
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
		return values;
	}
}
