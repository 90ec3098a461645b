/*
 * Reads dial prefixes straight from the database on every call. Two list methods share a query
 * that excludes one caType, which leaves the wanted type plus type 3. getAccountID finds the
 * longest stored prefix of a dialed number and reports its owners through the caller's map.
 */
package client;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dial prefixes (calling IDs) of the clients, from vbCallingID, read on each call. caType is 1
 * for an originating prefix, 2 for a terminating one and 3 for both.
 */
public class CallingIDRepository {

	static Logger logger = LoggerFactory.getLogger(CallingIDRepository.class);
	static CallingIDRepository callingIDRepository = null;

	private CallingIDRepository() {
	}

	public static CallingIDRepository getInstance() {
		if (callingIDRepository == null) {
			createCallingIDRepository();
		}
		return callingIDRepository;
	}

	private static synchronized void createCallingIDRepository() {
		if (callingIDRepository == null) {
			callingIDRepository = new CallingIDRepository();
		}
	}

	/**
	 * The account's originating and both-way prefixes, or null when it has none.
	 */
	public ArrayList<String> getOrgBothCallingIDList(long accountID) {
		// Leaving out type 2 keeps types 1 and 3.
		return getCallingIDList(accountID, 2);
	}

	/**
	 * The account's terminating and both-way prefixes, or null when it has none.
	 */
	public ArrayList<String> getTerBothCallingIDList(long accountID) {
		// Leaving out type 1 keeps types 2 and 3.
		return getCallingIDList(accountID, 1);
	}

	private ArrayList<String> getCallingIDList(long accountID, int otherType) {
		ArrayList<String> callingIDs = new ArrayList<String>();
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("select caCallingID from vbCallingID where caAccountID = ? and caType <> ?");
			ps.setLong(1, accountID);
			ps.setInt(2, otherType);
			ResultSet resultSet = ps.executeQuery();
			while (resultSet.next()) {
				callingIDs.add(resultSet.getString(1));
			}
			resultSet.close();
		} catch (Exception ex) {
			logger.error("Error while reading calling IDs of account " + accountID, ex);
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
		// An empty result and a failed query both give null.
		return callingIDs.isEmpty() ? null : callingIDs;
	}

	/**
	 * True when a calling ID is a prefix of the dialed number. Puts into param the longest such
	 * prefix (CALLING_ID_CODE), how many accounts have it (CALLING_ID_COUNT), and an account having
	 * it as originating or both (ACCOUNT_ID_ORG) and as terminating or both (ACCOUNT_ID_TER), each
	 * only when there is one.
	 */
	public boolean getAccountID(String dialedNumber, HashMap param) {
		String callingID = null;
		HashSet<Long> accountIDs = new HashSet<Long>();
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			// Selects every stored calling ID that is a prefix of the number, longest first and
			// then by caID. For "8801712" with "88" and "880" stored, the rows for "880" come
			// first.
			ps = connection.prepareStatement("select caCallingID, caAccountID, caType from vbCallingID where caCallingID = left(?, char_length(caCallingID)) order by char_length(caCallingID) desc, caID");
			ps.setString(1, dialedNumber);
			ResultSet resultSet = ps.executeQuery();
			// The loop stops at the first row with a different calling ID, so only rows of the
			// longest prefix are read.
			while (resultSet.next() && (callingID == null || callingID.equals(resultSet.getString(1)))) {
				callingID = resultSet.getString(1);
				Long accountID = resultSet.getLong(2);
				int type = resultSet.getInt(3);
				accountIDs.add(accountID);
				if (type == 1 || type == 3) {
					// When several accounts share the prefix, each later row overwrites the key,
					// so the last matching row in caID order wins.
					param.put("ACCOUNT_ID_ORG", accountID);
				}
				if (type == 2 || type == 3) {
					param.put("ACCOUNT_ID_TER", accountID);
				}
			}
			resultSet.close();
		} catch (Exception ex) {
			logger.error("Error while finding the calling ID of " + dialedNumber, ex);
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
		if (callingID == null) {
			return false;
		}
		param.put("CALLING_ID_CODE", callingID);
		// Counts distinct accounts: two rows of one account give 1.
		param.put("CALLING_ID_COUNT", Long.valueOf(accountIDs.size()));
		return true;
	}
}
