/*
 * Decides whether a PIN batch may place calls through a given gateway IP by checking for a
 * matching row on every call, with no cache. The batch ID and the IP arrive packed in one string
 * and are split here.
 */
package pin;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateways (switch IPs) the PINs of a batch may call through (vbGatewayPinBatch), read on each
 * call.
 */
public class GatewayPinBatchRepository {

	static Logger logger = LoggerFactory.getLogger(GatewayPinBatchRepository.class);
	static GatewayPinBatchRepository gatewayPinBatchRepository = null;

	private GatewayPinBatchRepository() {
	}

	public static GatewayPinBatchRepository getInstance() {
		if (gatewayPinBatchRepository == null) {
			createGatewayPinBatchRepository();
		}
		return gatewayPinBatchRepository;
	}

	private static synchronized void createGatewayPinBatchRepository() {
		if (gatewayPinBatchRepository == null) {
			gatewayPinBatchRepository = new GatewayPinBatchRepository();
		}
	}

	/**
	 * The key is "batchID;gatewayIP", e.g. "4;10.0.0.1". True when that gateway is allowed for
	 * that batch.
	 */
	public boolean checkGateway(String batchAndGateway) {
		// Only the first ';' splits the key, so "4;a;b" checks gateway "a;b".
		int separator = batchAndGateway.indexOf(';');
		boolean allowed = false;
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("select gpbPinBatchID from vbGatewayPinBatch where gpbPinBatchID = ? and gpbGatewayIP = ?");
			// A key with no ';' or a non-numeric batch part throws here, inside the try, so it is
			// logged and the answer is false.
			ps.setLong(1, Long.parseLong(batchAndGateway.substring(0, separator)));
			ps.setString(2, batchAndGateway.substring(separator + 1));
			ResultSet resultSet = ps.executeQuery();
			// Any returned row means allowed; the selected column itself is never read.
			allowed = resultSet.next();
			resultSet.close();
		} catch (Exception ex) {
			// Query failures also give false, so an error denies the gateway.
			logger.error("Error while checking gateway of PIN batch " + batchAndGateway, ex);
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
		return allowed;
	}
}
