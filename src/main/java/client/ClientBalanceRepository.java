/*
 * Keeps client balances in the client cache instead of a map of its own. Each reload reads balance
 * rows and writes each value into the ClientDTO that ClientRepository returns for its account. It
 * depends on that cache already holding the client.
 */
package client;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

/**
 * Copies each client's balance from vbClientBalance into the total limit of its cached ClientDTO.
 * Registered after ClientRepository, so in every refresh the clients are reloaded first.
 */
public class ClientBalanceRepository implements Repository {

	static Logger logger = LoggerFactory.getLogger(ClientBalanceRepository.class);
	static ClientBalanceRepository clientBalanceRepository = null;
	String tableName = "vbClientBalance";

	private ClientBalanceRepository() {
		// Building the one instance is what adds it to RepositoryManager; nothing else registers
		// it.
		RepositoryManager.getInstance().addRepository(this);
	}

	public static ClientBalanceRepository getInstance() {
		if (clientBalanceRepository == null) {
			createClientBalanceRepository();
		}
		return clientBalanceRepository;
	}

	private static synchronized void createClientBalanceRepository() {
		if (clientBalanceRepository == null) {
			clientBalanceRepository = new ClientBalanceRepository();
		}
	}

	/**
	 * A full reload reads every balance. An incremental one reads the balances changed since
	 * RepositoryManager.lastModifyTime and those of the clients changed since then, which covers
	 * a client the same refresh has just added to ClientRepository. Balances of clients not cached
	 * are skipped.
	 */
	@Override
	public synchronized void reload(boolean reloadAll) {
		String sql = "select cbClientAccountID, cbBalance from vbClientBalance";
		if (!reloadAll) {
			// The join also picks up clients changed since the last refresh, even when their
			// balance row did not change.
			sql += " join vbClient on clAccountID = cbClientAccountID where cbLastModificationTime >= ? or clLastModificationTime >= ?";
		}
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement(sql);
			if (!reloadAll) {
				// Both placeholders take the same time stamp.
				ps.setLong(1, RepositoryManager.lastModifyTime);
				ps.setLong(2, RepositoryManager.lastModifyTime);
			}
			ResultSet resultSet = ps.executeQuery();
			while (resultSet.next()) {
				// A balance row whose account is not in the client cache is skipped.
				ClientDTO client = ClientRepository.getInstance().getClient(resultSet.getLong(1));
				if (client != null) {
					// The stored value is replaced, not added to. A full reload leaves clients
					// without a balance row at their current value.
					client.setTotalLimit(resultSet.getDouble(2));
				}
			}
			resultSet.close();
		} catch (Exception ex) {
			logger.error("Error while getting client balances", ex);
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

	@Override
	public String getTableName() {
		return tableName;
	}
}
