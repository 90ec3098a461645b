/*
 * Keeps an in-memory copy of the destination table. Reloads apply either every live row or only
 * the rows changed since the last sync, and lookups by ID or code are answered from memory. Reload
 * and every getter lock the same instance, so a lookup never sees a batch half applied.
 */
package destination;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

/**
 * Caches vbDestination rows, keyed by ID and by code. Both maps hold the same DestinationDTO
 * instances, which reloads update in place.
 */
public class DestinationRepository implements Repository {

	static Logger logger = LoggerFactory.getLogger(DestinationRepository.class);
	HashMap<Long, DestinationDTO> destinationByID;
	HashMap<String, DestinationDTO> destinationByCode;
	int maxDestinationCodeLength = 0;
	static DestinationRepository destinationRepository = null;
	String tableName = "vbDestination";

	private DestinationRepository() {
		destinationByID = new HashMap<Long, DestinationDTO>();
		destinationByCode = new HashMap<String, DestinationDTO>();
		// Registers itself with RepositoryManager during construction, so the manager already
		// holds the single instance by the time getInstance returns it.
		RepositoryManager.getInstance().addRepository(this);
	}

	public static DestinationRepository getInstance() {
		if (destinationRepository == null) {
			createDestinationRepository();
		}
		return destinationRepository;
	}

	/**
	 * The second check under the class lock keeps racing callers to one instance.
	 */
	private static synchronized void createDestinationRepository() {
		if (destinationRepository == null) {
			destinationRepository = new DestinationRepository();
		}
	}

	/**
	 * A full reload reads live rows; an incremental one reads every row changed since
	 * RepositoryManager.lastModifyTime, deleted ones included, and applies them.
	 */
	@Override
	public synchronized void reload(boolean reloadAll) {
		// Because the incremental query uses >=, a row stamped exactly at lastModifyTime is read
		// again on the next pass. Applying a row twice leaves the same state, so the repeat
		// changes nothing.
		String sql = "select dtID, dtCode, dtIsDeleted from vbDestination where " + (reloadAll ? "dtIsDeleted = 0" : "dtLastModificationTime >= ?");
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
				long destinationID = resultSet.getLong(1);
				String code = resultSet.getString(2);
				DestinationDTO row = destinationByID.get(destinationID);
				// Drops the old code key before the row is applied, but only while that key still
				// points at this DTO. For example, if ID 7 moves from "88" to "880", key "88" is
				// removed, but a "88" now owned by another ID is kept.
				if (row != null && destinationByCode.get(row.m_destinationCode) == row) {
					destinationByCode.remove(row.m_destinationCode);
				}
				if (resultSet.getBoolean(3)) {
					destinationByID.remove(destinationID);
					continue;
				}
				if (row == null) {
					row = new DestinationDTO();
					row.m_destinationID = destinationID;
					destinationByID.put(destinationID, row);
				}
				row.m_destinationCode = code;
				destinationByCode.put(code, row);
			}
			resultSet.close();
			// The maximum is rescanned over all codes instead of being raised per row, because a
			// removed or shortened code can lower it. Codes "1", "44" and "880" give 3.
			if (changed) {
				maxDestinationCodeLength = 0;
				for (String code : destinationByCode.keySet()) {
					maxDestinationCodeLength = Math.max(maxDestinationCodeLength, code.length());
				}
			}
		} catch (Exception ex) {
			logger.error("Error while getting destinations", ex);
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
	}

	public synchronized DestinationDTO getDestination(String code) {
		return destinationByCode.get(code);
	}

	public synchronized DestinationDTO getDestination(long id) {
		return destinationByID.get(id);
	}

	/** Length of the longest code, where callers start their longest-prefix search. */
	public synchronized int getMaxDestinationCodeLength() {
		return maxDestinationCodeLength;
	}

	public synchronized int getTotalDestinationCount() {
		return destinationByID.size();
	}

	@Override
	public String getTableName() {
		return tableName;
	}
}
