/*
 * Gives tests one shared database and helpers. prepare rebuilds the schema once per JVM. execute
 * and queryValue each run one parameterised statement on a connection taken from DatabaseManager
 * and freed in finally. reloadCaches makes the cached repositories read their tables again after a
 * test inserts rows.
 */
package com.zenratix;

import callroute.RouteRepository;

import client.ClientBalanceRepository;
import client.ClientRepository;

import com.reve.db.manager.DatabaseManager;

import destination.DestinationRepository;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The test database: schema.sql is loaded afresh once per test run, before any test touches it.
 * Each test class then inserts its own rows, in its own range of ids.
 */
public class TestDatabase {

	/**
	 * Read and set only under prepare's class lock; every test class in the run shares it, so the
	 * schema is dropped and rebuilt just once.
	 */
	private static boolean loaded = false;

	public static synchronized void prepare() throws Exception {
		if (loaded) {
			return;
		}
		Connection connection = DatabaseManager.getInstance().getConnection();
		try (Statement stmt = connection.createStatement()) {
			ResultSet tables = stmt.executeQuery("show tables");
			StringBuilder drop = new StringBuilder();
			while (tables.next()) {
				// Collects every table into a single statement, so tables a, b and c give "drop
				// table a,b,c".
				drop.append(drop.length() == 0 ? "drop table " : ",").append(tables.getString(1));
			}
			// An empty database yields no statement, since "drop table" alone is not valid SQL.
			if (drop.length() > 0) {
				stmt.execute(drop.toString());
			}
			// The schema.file property overrides the default path, which is relative to the
			// working directory.
			String schema = new String(Files.readAllBytes(Paths.get(System.getProperty("schema.file", "../../schema.sql"))), "UTF-8");
			// Comment lines starting with -- are blanked before splitting on ';', so a semicolon
			// inside such a comment does not split a statement.
			for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
				// Skips the empty piece after the last ';' and any blank gaps.
				if (sql.trim().length() > 0) {
					stmt.execute(sql);
				}
			}
		} finally {
			DatabaseManager.getInstance().freeConnection(connection);
		}
		// Set only after the whole schema ran, so a failed load is retried by the next prepare
		// call.
		loaded = true;
	}

	/**
	 * Reads the tables that are cached at first use again in full, so that rows a test class
	 * inserted are seen without waiting for the next refresh.
	 */
	public static void reloadCaches() {
		ClientRepository.getInstance().reload(true);
		ClientBalanceRepository.getInstance().reload(true);
		DestinationRepository.getInstance().reload(true);
		RouteRepository.getInstance().reload(true);
	}

	/** Runs one statement with its parameters; returns the update count. */
	public static int execute(String sql, Object... params) throws Exception {
		Connection connection = DatabaseManager.getInstance().getConnection();
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// Parameters are numbered from 1, and setObject lets the driver choose the SQL
				// type from each Java value.
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		} finally {
			DatabaseManager.getInstance().freeConnection(connection);
		}
	}

	/** The first column of the first row, or null. */
	public static Object queryValue(String sql, Object... params) throws Exception {
		Connection connection = DatabaseManager.getInstance().getConnection();
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet resultSet = ps.executeQuery();
			// Only the first row's first column is read; any further rows are ignored.
			return resultSet.next() ? resultSet.getObject(1) : null;
		} finally {
			DatabaseManager.getInstance().freeConnection(connection);
		}
	}
}
