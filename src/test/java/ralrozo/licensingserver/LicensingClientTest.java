package ralrozo.licensingserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenratix.TestDatabase;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicensingClientTest {

	@BeforeAll
	static void setUp() throws Exception {
		TestDatabase.prepare();
	}

	/** Job 19: without a licence server configuration there is no socket; without the licensee's product.info no product number. */
	@Test
	void noLicenceServerAndNoProductInfo() {
		assertFalse(new File(LicensingClient.LICENSING_SERVER_CONF_FILE).exists());
		assertFalse(new File("product.info").exists());
		assertThrows(Exception.class, LicensingClient::connectToServer);
		assertNull(LicensingClient.socket);
		assertThrows(IOException.class, LicensingClient::getProductNo);
	}

	/** Job 19: distinct NAS address and port pairs with a remote address, disconnected in the last five minutes. */
	@Test
	void totalPortsUsedCountsRecentDistinctPorts() throws Exception {
		int before = LicensingClient.getTotalPortsUsed();
		long now = System.currentTimeMillis();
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
