/*
 * Keeps routes in memory so a lookup by account, switch and destination needs no query. reload()
 * updates routeByID row by row. When it has read any row at all, it rebuilds the key index and the
 * account set from every cached route. All reads and writes go through synchronized methods on the
 * one instance, so a lookup never sees a half-built index.
 */
package callroute;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

/**
 * Caches vbRoute rows. Routes are kept by ID, updated in place, and indexed by account, switch
 * (vbSharedSecret ssID) and destination, each list sorted by priority.
 */
public class RouteRepository implements Repository {

	static Logger logger = LoggerFactory.getLogger(RouteRepository.class);
	/**
	 * Every live route by rtID; rows flagged deleted are removed from it.
	 */
	HashMap<Long, RouteDTO> routeByID;
	/** "accountID;switchID;destinationID" to its routes, by priority then route ID. */
	HashMap<String, ArrayList<RouteDTO>> routesByKey;
	/**
	 * Accounts that own at least one cached route, rebuilt together with routesByKey.
	 */
	HashSet<Long> accountsWithRoute;
	static RouteRepository routeRepository = null;
	String tableName = "vbRoute";

	private RouteRepository() {
		routeByID = new HashMap<Long, RouteDTO>();
		routesByKey = new HashMap<String, ArrayList<RouteDTO>>();
		accountsWithRoute = new HashSet<Long>();
		RepositoryManager.getInstance().addRepository(this);
	}

	/**
	 * Creation is checked once without a lock and again under it, so only one instance is built
	 * and registered.
	 */
	public static RouteRepository getInstance() {
		if (routeRepository == null) {
			createRouteRepository();
		}
		return routeRepository;
	}

	private static synchronized void createRouteRepository() {
		if (routeRepository == null) {
			routeRepository = new RouteRepository();
		}
	}

	/**
	 * A full reload reads live rows; an incremental one reads every row changed since
	 * RepositoryManager.lastModifyTime, deleted ones included. The index is rebuilt when any row
	 * was read.
	 */
	@Override
	public synchronized void reload(boolean reloadAll) {
		// An incremental reload must include deleted rows so they can be removed; a full one needs
		// only live rows.
		String sql = "select rtID, rtClientAccountID, rtSwitchID, rtDestinationID, rtTerminatingGWID, rtPriority, rtRoutingProtocolID, rtTerminatingPort, rtStripDigits, rtPrefix, rtCapacity, rtIsDeleted from vbRoute where " + (reloadAll ? "rtIsDeleted = 0" : "rtLastModificationTime >= ?");
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement(sql);
			if (!reloadAll) {
				ps.setLong(1, RepositoryManager.lastModifyTime);
			}
			ResultSet resultSet = ps.executeQuery();
			boolean changed = false;
			while (resultSet.next()) {
				changed = true;
				long routeID = resultSet.getLong(1);
				// Column 12 is rtIsDeleted; a deleted row is dropped and none of its other columns
				// are read.
				if (resultSet.getBoolean(12)) {
					routeByID.remove(routeID);
					continue;
				}
				// An existing object is updated rather than replaced, so RouteDTO references held
				// elsewhere see the new values.
				RouteDTO row = routeByID.get(routeID);
				if (row == null) {
					row = new RouteDTO();
					row.m_routeID = routeID;
					routeByID.put(routeID, row);
				}
				row.m_accountID = resultSet.getLong(2);
				row.m_switchID = resultSet.getLong(3);
				row.m_destinationID = resultSet.getLong(4);
				row.m_terminatingGWID = resultSet.getLong(5);
				row.priority = resultSet.getInt(6);
				row.m_routingProtocolID = resultSet.getInt(7);
				row.m_terminatingPort = resultSet.getInt(8);
				row.m_stripDigits = resultSet.getInt(9);
				row.m_prefix = resultSet.getString(10);
				row.m_capacity = resultSet.getInt(11);
			}
			resultSet.close();
			// The whole index is rebuilt from routeByID, not only the rows read, because a changed
			// row may have moved to another key and a removed one must leave its list.
			if (changed) {
				routesByKey.clear();
				accountsWithRoute.clear();
				for (RouteDTO route : routeByID.values()) {
					// For account 5, switch 2 and destination 40 the key is "5;2;40".
					String key = route.m_accountID + ";" + route.m_switchID + ";" + route.m_destinationID;
					ArrayList<RouteDTO> list = routesByKey.get(key);
					if (list == null) {
						list = new ArrayList<RouteDTO>();
						routesByKey.put(key, list);
					}
					list.add(route);
					accountsWithRoute.add(route.m_accountID);
				}
				Comparator<RouteDTO> byPriority = new Comparator<RouteDTO>() {
					public int compare(RouteDTO a, RouteDTO b) {
						// Priority 1 sorts before 2; two routes of priority 3 with IDs 7 and 9
						// sort 7 then 9, so the order is always the same.
						return a.priority != b.priority ? Integer.compare(a.priority, b.priority) : Long.compare(a.m_routeID, b.m_routeID);
					}
				};
				for (ArrayList<RouteDTO> list : routesByKey.values()) {
					Collections.sort(list, byPriority);
				}
			}
		} catch (Exception ex) {
			// A failure while reading rows leaves those already read updated in routeByID, but the
			// index is not rebuilt until a later reload reads a row.
			logger.error("Error while getting routes", ex);
		} finally {
			try {
				// Catching Throwable also covers ps still being null when no connection could be
				// had.
				ps.close();
			} catch (Throwable t) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Answers from the set built at the last rebuild, not from the database.
	 */
	public synchronized boolean isClientHaveRoute(long accountID) {
		return accountsWithRoute.contains(accountID);
	}

	/**
	 * The routes sorted by priority in a new list (callers reorder it for round robin), or null
	 * when there are none.
	 */
	public synchronized ArrayList<RouteDTO> getRouteByClientSwitchID(long accountID, long switchID, long destinationID) {
		ArrayList<RouteDTO> list = routesByKey.get(accountID + ";" + switchID + ";" + destinationID);
		// Only the list is copied; its elements are the shared cached RouteDTO objects.
		return list == null ? null : new ArrayList<RouteDTO>(list);
	}

	@Override
	public String getTableName() {
		return tableName;
	}
}
