/*
 * A lazily created singleton whose only lookup runs one select on vbConfiguration per call through
 * a DatabaseManager connection that is freed in finally. Errors are logged and reported as null,
 * so callers cannot tell a missing entry from a failed read.
 */
package com.zenratix.utils;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Numbered entries of vbConfiguration, read from the database on each call so that a change
 * applies at once.
 */
public class RadiusConfiguration {

	static Logger logger = LoggerFactory.getLogger(RadiusConfiguration.class);
	private static RadiusConfiguration radiusConfiguration = null;

	private RadiusConfiguration() {
	}

	public static RadiusConfiguration getInstance() {
		if (radiusConfiguration == null) {
			createRadiusConfiguration();
		}
		return radiusConfiguration;
	}

	/**
	 * Checked again under the class lock so two first callers create only one instance.
	 */
	private static synchronized void createRadiusConfiguration() {
		if (radiusConfiguration == null) {
			radiusConfiguration = new RadiusConfiguration();
		}
	}

	/**
	 * The value of entry id, or null when it is not set or cannot be read.
	 */
	public String getConfigurationValue(long id) {
		String value = null;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("select cfValue from vbConfiguration where cfID = ?");
			ps.setLong(1, id);
			ResultSet resultSet = ps.executeQuery();
			// Only the first row is read if several rows share the cfID.
			if (resultSet.next()) {
				value = resultSet.getString(1);
			}
			resultSet.close();
		} catch (Exception ex) {
			logger.error("Error while reading configuration entry " + id, ex);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception ex) {
			}
			DatabaseManager.getInstance().freeConnection(connection);
		}
		return value;
	}
}
