/*
 * Finds a client gateway either by its ID or by IP, port and the direction it must serve, querying
 * the table on every call. Both public lookups feed one private method, which appends a fixed
 * WHERE clause and binds the keys in order.
 */
package gateway;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateways of the clients (vbGateway), read on each call.
 */
public class GatewayRepository {

	static Logger logger = LoggerFactory.getLogger(GatewayRepository.class);
	static GatewayRepository gatewayRepository = null;

	private GatewayRepository() {
	}

	public static GatewayRepository getInstance() {
		if (gatewayRepository == null) {
			createGatewayRepository();
		}
		return gatewayRepository;
	}

	private static synchronized void createGatewayRepository() {
		if (gatewayRepository == null) {
			gatewayRepository = new GatewayRepository();
		}
	}

	/**
	 * The gateway at that IP and port usable in that direction: 1 originating (type 1 or 3), 2
	 * terminating (type 2 or 3). Null when there is none.
	 */
	public GatewayDTO getGateway(String ip, int port, int direction) {
		return getGateway("gwIP = ? and gwPort = ? and gwTypeID in (?, 3) order by gwID limit 1", ip, port, direction);
	}

	/**
	 * Null when there is no such gateway.
	 */
	public GatewayDTO getGateway(long gatewayID) {
		return getGateway("gwID = ?", gatewayID);
	}

	private GatewayDTO getGateway(String condition, Object... keys) {
		GatewayDTO gateway = null;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("select gwIP, gwAccountID, gwTypeID from vbGateway where " + condition);
			// Keys are bound with setObject in argument order. Each condition must therefore list
			// its ? marks in the same order as the arguments passed to it.
			for (int i = 0; i < keys.length; i++) {
				ps.setObject(i + 1, keys[i]);
			}
			ResultSet resultSet = ps.executeQuery();
			if (resultSet.next()) {
				gateway = new GatewayDTO();
				gateway.m_gatewayIP = resultSet.getString(1);
				gateway.m_accountID = resultSet.getLong(2);
				gateway.m_gatewayTypeID = resultSet.getInt(3);
			}
			resultSet.close();
		} catch (Exception ex) {
			// A failure is logged and gives null, which reads the same as no such gateway.
			logger.error("Error while reading gateway", ex);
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
		return gateway;
	}
}
