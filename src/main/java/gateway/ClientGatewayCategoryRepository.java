/*
 * Looks up the category type of a gateway by its IP and wraps it in a ClientGatewayDTO. It reads
 * the table on each call, with no cache. The connection is borrowed from DatabaseManager and given
 * back in finally, even when the query fails.
 */
package gateway;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Categories of gateway IPs (vbClientGatewayCategory), read on each call.
 */
public class ClientGatewayCategoryRepository {

	static Logger logger = LoggerFactory.getLogger(ClientGatewayCategoryRepository.class);
	static ClientGatewayCategoryRepository clientGatewayCategoryRepository = null;

	private ClientGatewayCategoryRepository() {
	}

	public static ClientGatewayCategoryRepository getInstance() {
		if (clientGatewayCategoryRepository == null) {
			createClientGatewayCategoryRepository();
		}
		return clientGatewayCategoryRepository;
	}

	private static synchronized void createClientGatewayCategoryRepository() {
		if (clientGatewayCategoryRepository == null) {
			clientGatewayCategoryRepository = new ClientGatewayCategoryRepository();
		}
	}

	/**
	 * Null when the IP has no category.
	 */
	public ClientGatewayDTO getClientGtwayTypeDTOByGatewayIP(String gatewayIP) {
		ClientGatewayDTO clientGateway = null;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("select cgcGatewayType from vbClientGatewayCategory where cgcGatewayIP = ?");
			// The IP is bound exactly as given; the code does no trimming or normalising.
			ps.setString(1, gatewayIP);
			ResultSet resultSet = ps.executeQuery();
			// The first matching row wins, and the type is copied as stored without being checked.
			if (resultSet.next()) {
				clientGateway = new ClientGatewayDTO();
				clientGateway.m_gatewayType = resultSet.getInt(1);
			}
			resultSet.close();
		} catch (Exception ex) {
			// Errors are logged and the method returns null, as for an uncategorised IP.
			logger.error("Error while reading the category of gateway " + gatewayIP, ex);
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
		return clientGateway;
	}
}
