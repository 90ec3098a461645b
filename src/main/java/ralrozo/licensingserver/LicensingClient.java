/*
 * Gathers helpers around a licensing check. run loops while running holds, logging a notice to the
 * log and standard output whenever it wakes past a fixed calendar date, then sleeps four hours.
 * The static helpers open a socket to the first reachable server and port pair from a properties
 * file, read a product number from another file, and count recently used ports from accounting
 * records. The class extends nothing, so run blocks whoever calls it.
 */
package ralrozo.licensingserver;

import com.zenratix.RadiusServerApp;
import com.reve.db.manager.DatabaseManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicensingClient {
	
	static Logger logger = LoggerFactory.getLogger(LicensingClient.class);
	public static final String LICENSING_SERVER_CONF_FILE = "LicensingServerConf.properties";
	public static final String PORT = "PORT"; 
	public static final String SERVER = "SERVER";
	public static final String PRODUCT = "PRODUCT_NO";
	public static Socket socket;
	public boolean running;	
	/**
	 * Three days is 259,200,000 ms and two hours is 7,200,000 ms; both products fit in int before
	 * widening to long.
	 */
	long waitingTimeForServerDown = 3 * 24 * 60 * 60 * 1000;	
	long checkingInterval = 2 * 60 * 60 * 1000; 
	RadiusServerApp radiusServer;


	/**
	 * This form leaves radiusServer null.
	 */
	public LicensingClient(long waitingTimeForServerDown, long checkingInterval) {
		this.waitingTimeForServerDown = waitingTimeForServerDown;
		this.checkingInterval = checkingInterval;
		running = true;
	}
	
	public LicensingClient(RadiusServerApp radiusServer) {
		this.radiusServer = radiusServer;
		waitingTimeForServerDown = 3 * 24 * 60 * 60 * 1000;		 
		checkingInterval = 2 * 60 * 60 * 1000;
		running = true;
	}

	public LicensingClient() {
		// Same as the RadiusServerApp constructor with a null server.
		this(null);
	}

	public void run() {
		while (running) {
			try {
				long currentTime =System.currentTimeMillis();
				// GregorianCalendar months count from zero.
				long expireTime =  new GregorianCalendar(2009,0,20).getTimeInMillis();
					
				if(currentTime > expireTime){					
					logger.debug("LICENSE EXPIRED");
					System.out.println("LICENSE EXPIRED");
				} 
				// Every exception, interruption included, is swallowed, so the loop keeps going
				// until running is cleared.
				Thread.sleep(4*60*60*1000); // sleep for 4 hours
			} catch (Exception ex) {
				
			}
		}
	}

	
	/**
	 * It creates a connection with licensing server
	 * @throws Exception
	 */
	
	 public static void connectToServer() throws Exception {
		Properties properties = new Properties();
		FileInputStream fin = new FileInputStream(LICENSING_SERVER_CONF_FILE);
		properties.load(fin);
		fin.close();

		String portList = properties.getProperty(PORT);
		String serverList = properties.getProperty(SERVER);

		// Entries may be split by comma, space or semicolon. A missing SERVER or PORT key passes
		// null here and the method throws.
		StringTokenizer stkServer = new StringTokenizer(serverList, ", ;");
		socket = null;
		// Every port is tried for each server in turn: SERVER "a,b" with PORT "1 2" tries a:1,
		// a:2, b:1, b:2.
		while (stkServer.hasMoreTokens()) {
			String server = stkServer.nextToken();
			StringTokenizer stkPort = new StringTokenizer(portList, ", ;");
				while (stkPort.hasMoreTokens()) {
					int port = Integer.parseInt(stkPort.nextToken());
						try {
							socket = new Socket(server, port);
							 // The first connection stays open in the static socket. If none
							 // succeeds, socket stays null and no exception reaches the caller.
							 return;
						}catch (Exception ex) {
							socket = null;
							ex.printStackTrace();
					}
				}
		}
	}
	
	 public static String getProductNo() throws IOException {
		FileInputStream fout = new FileInputStream("product.info");
		Properties prop = new Properties();
		prop.load(fout);
		fout.close();
		// Null when product.info has no PRODUCT_NO key.
		return (String) prop.get(PRODUCT);
	}
	
	 /*
	    * Method for getting the total port used by the ipg in five 
	    * minute time duration
	    * 
	    */ 
	    public static int  getTotalPortsUsed(){
	    	int totalPorts = 0;
			long dateTo = System.currentTimeMillis();
			// look back five minutes
			long dateFrom = dateTo - (1000 * 60 * 5);
			

			// Times are epoch milliseconds. Grouping yields one row per distinct NAS address and
			// port pair, so counting rows counts distinct ports that ended calls in the window.
			String query = "select NAS_IP_Address,Tenor_NAS_Port from vbStop_Accounting_Request " +
			" where h323_remote_address !='-1' "+
			" and h323_disconnect_time between " + dateFrom+" and "+ dateTo +
			" group by   NAS_IP_Address, Tenor_NAS_Port";
			
			try {
				Connection connection = DatabaseManager.getInstance().getConnection();
				Statement stmt = connection.createStatement();
				ResultSet result = stmt.executeQuery(query);
				while(result.next()){
					totalPorts ++;
				}
				result.close();
				stmt.close();
				DatabaseManager.getInstance().freeConnection(connection);
				
			} catch (Exception ex) {
				// On failure the count reached so far is returned.
				ex.printStackTrace();
			}
	    	
	    	return totalPorts;  	
	    	
	    }
}
