/*
 * Shares JDBC connections across the program. getConnection reuses a pooled connection that still
 * answers, or opens a new one. freeConnection puts it back until ten are idle. Every caller must
 * pair them, in a finally block. getNextSequenceId uses the pool to hand out per-table counters
 * from vbSequence.
 */
package com.reve.db.manager;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out database connections from a small pool. The URL, user and password come from
 * DatabaseConf.properties in the working directory.
 */
public class DatabaseManager {

	static Logger logger = LoggerFactory.getLogger(DatabaseManager.class);
	public static final String DATABASE_CONF_FILE = "DatabaseConf.properties";
	public static final String URL = "URL";
	public static final String USER = "USER";
	public static final String PASSWORD = "PASSWORD";
	/** Idle connections kept for reuse; more may be open at once. */
	static final int MAX_IDLE_CONNECTIONS = 10;

	private static DatabaseManager databaseManager = null;
	private final ArrayList<Connection> idleConnections = new ArrayList<Connection>();
	private final Properties properties = new Properties();

	private DatabaseManager() {
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(DATABASE_CONF_FILE);
			properties.load(fin);
		} catch (Exception ex) {
			logger.error("Could not read " + DATABASE_CONF_FILE, ex);
		} finally {
			try {
				// Throwable is caught because fin is null when the file could not be opened.
				fin.close();
			} catch (Throwable t) {
			}
		}
	}

	public static DatabaseManager getInstance() {
		if (databaseManager == null) {
			createDatabaseManager();
		}
		return databaseManager;
	}

	private static synchronized void createDatabaseManager() {
		if (databaseManager == null) {
			databaseManager = new DatabaseManager();
		}
	}

	public Connection getConnection() throws SQLException {
		synchronized (idleConnections) {
			while (!idleConnections.isEmpty()) {
				// Taken from the end of the list, so the most recently returned connection is
				// reused first.
				Connection connection = idleConnections.remove(idleConnections.size() - 1);
				// isValid waits up to 2 seconds. A dead connection is closed and the loop tries
				// the next one.
				if (connection.isValid(2)) {
					return connection;
				}
				try {
					connection.close();
				} catch (SQLException ex) {
				}
			}
		}
		// Opened outside the lock, so other threads can still take or return idle connections
		// meanwhile.
		return DriverManager.getConnection(properties.getProperty(URL), properties.getProperty(USER), properties.getProperty(PASSWORD));
	}

	/**
	 * Returns the connection to the pool, or closes it when the pool is full.
	 */
	public void freeConnection(Connection connection) {
		if (connection == null) {
			return;
		}
		synchronized (idleConnections) {
			if (idleConnections.size() < MAX_IDLE_CONNECTIONS) {
				idleConnections.add(connection);
				return;
			}
		}
		try {
			connection.close();
		} catch (SQLException ex) {
		}
	}

	/**
	 * Next id for the table, counted in vbSequence: 1 for the first call, then 2, 3 ...
	 */
	public long getNextSequenceId(String tableName) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection();
			// last_insert_id(expr) stores the value for this connection. The first call for a
			// table inserts 1; later calls hit the key and turn, say, 5 into 6.
			ps = connection.prepareStatement("insert into vbSequence (seTableName, seNextID) values (?, last_insert_id(1)) on duplicate key update seNextID = last_insert_id(seNextID + 1)");
			ps.setString(1, tableName);
			ps.executeUpdate();
			ps.close();
			// last_insert_id() is kept per connection, so it must be read on the connection that
			// ran the insert.
			ps = connection.prepareStatement("select last_insert_id()");
			ResultSet resultSet = ps.executeQuery();
			resultSet.next();
			long id = resultSet.getLong(1);
			resultSet.close();
			return id;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
			freeConnection(connection);
		}
	}
}
