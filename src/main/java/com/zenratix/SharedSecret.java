/*
 * Looks up a switch by IP address in vbSharedSecret on every call. All three public getters go
 * through one helper that returns the row as strings, and each getter parses or picks its column.
 * A failed query looks the same as an unknown address.
 */
package com.zenratix;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The switches allowed to talk to the server (vbSharedSecret), looked up by IP address on each
 * call: their ID, switch type (NASTypeID) and RADIUS shared secret.
 */
public class SharedSecret {

	static Logger logger = LoggerFactory.getLogger(SharedSecret.class);
	static SharedSecret sharedSecret = null;

	private SharedSecret() {
	}

	public static SharedSecret getInstance() {
		if (sharedSecret == null) {
			createSharedSecret();
		}
		return sharedSecret;
	}

	private static synchronized void createSharedSecret() {
		if (sharedSecret == null) {
			sharedSecret = new SharedSecret();
		}
	}

	/** ssID of the switch, -1 when the address is unknown. */
	public long getSharedSecretID(String ip) {
		// Each getter runs its own query, so asking for the ID, the type and the secret of one
		// address costs three round trips.
		String[] row = getRow(ip);
		return row == null ? -1 : Long.parseLong(row[0]);
	}

	/** Switch type of the address, -1 when unknown. */
	public int getNASTypeID(String ip) {
		String[] row = getRow(ip);
		return row == null ? -1 : Integer.parseInt(row[1]);
	}

	/** Shared secret of the address, null when unknown. */
	public String getSharedSecret(String ip) {
		String[] row = getRow(ip);
		return row == null ? null : row[2];
	}

	/**
	 * ssID, NASTypeID and ssSecret of the address's row, or null when there is none or the query
	 * fails.
	 */
	private String[] getRow(String ip) {
		String[] row = null;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("select ssID, NASTypeID, ssSecret from vbSharedSecret where ip = ?");
			ps.setString(1, ip);
			ResultSet resultSet = ps.executeQuery();
			// Only the first row is used when several rows have the same IP.
			if (resultSet.next()) {
				// Kept as strings so one array can carry all three columns; the getters parse the
				// numbers.
				row = new String[] { resultSet.getString(1), resultSet.getString(2), resultSet.getString(3) };
			}
			resultSet.close();
		} catch (Exception ex) {
			logger.error("Error while getting shared secret of " + ip, ex);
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
		return row;
	}
}
