/*
 * Checks two static LicensingClient routines against the test database. Connecting to a licence
 * server that no longer listens leaves LicensingClient.socket null, while the product number is
 * still read from product.info. getTotalPortsUsed counts recent distinct ports.
 */
package ralrozo.licensingserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenratix.TestDatabase;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicensingClientTest {

	@BeforeAll
	static void setUp() throws Exception {
		TestDatabase.prepare();
	}

	/** No licence server answers on the configured address and port; the product number is read from product.info. */
	@Test
	void noLicenceServerAnswersAndProductNoIsRead() throws Exception {
		int port;
		// Opening and then closing a ServerSocket yields a port with nothing listening on it.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		// Both files are written before connectToServer reads them and deleted in finally, so no
		// other test sees them.
		Path conf = Paths.get(LicensingClient.LICENSING_SERVER_CONF_FILE), productInfo = Paths.get("product.info");
		try {
			Files.writeString(conf, "SERVER=127.0.0.1\nPORT=" + port + "\n");
			Files.writeString(productInfo, "PRODUCT_NO=4711\n");
			LicensingClient.connectToServer();
			assertNull(LicensingClient.socket);
			assertEquals("4711", LicensingClient.getProductNo());
		} finally {
			Files.deleteIfExists(conf);
			Files.deleteIfExists(productInfo);
		}
	}

	/** Distinct NAS address and port pairs with a remote address, disconnected in the last five minutes. */
	@Test
	void totalPortsUsedCountsRecentDistinctPorts() throws Exception {
		// Rows left by other tests may already count, so the check is made relative to this value.
		int before = LicensingClient.getTotalPortsUsed();
		long now = System.currentTimeMillis();
		// NAS port 1001 used twice counts once, and 1004 counts once; 1002 ended ten minutes ago
		// and 1003 has remote -1, so the total rises by 2.
		stop("1001", "127.1.0.30", now - 60000);
		stop("1001", "127.1.0.31", now - 30000);
		stop("1002", "127.1.0.30", now - 10 * 60000);
		stop("1003", "-1", now - 60000);
		stop("1004", "127.1.0.30", now - 1000);
		assertEquals(before + 2, LicensingClient.getTotalPortsUsed());
	}

	private static void stop(String port, String remote, long disconnect) throws Exception {
		TestDatabase.execute("insert into vbStop_Accounting_Request (NAS_IP_Address, User_Name, Calling_Station_Id, Called_Station_Id_In,"
				+ " Called_Station_Id_Out, Acct_Session_Id, Tenor_NAS_Port, Access_Number, h323_remote_address, terminating_IP_Address,"
				+ " h323_disconnect_cause, h323_incoming_conf_id, h323_setup_time, h323_connect_time, h323_disconnect_time)"
				+ " values ('127.1.0.19', '1001', '1001', '1009', '1009', ?, ?, '-1', ?, '127.1.0.40', '10', '-1', ?, ?, ?)",
				"1" + disconnect, port, remote, disconnect - 20000, disconnect - 10000, disconnect);
	}
}
