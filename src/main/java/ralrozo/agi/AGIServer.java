/*
 * Listens on a TCP port and starts a new AGICallHandler thread for each accepted connection. halt
 * stops it by closing the listening socket.
 */
package ralrozo.agi;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AGIServer extends Thread {

	public int bindPort;
	ServerSocket serverSocket;
	boolean running = false;
	Socket socket;
	public static HashMap<String, String> callerIDMapping = new HashMap<String, String>();
	static Logger logger = LoggerFactory.getLogger(AGIServer.class);


	public AGIServer(int p_bindPort) {
		super("AGI Server");

		bindPort = p_bindPort;
		try {
			serverSocket = new ServerSocket(bindPort);
		} catch (Exception ex) {
			logger.error("Failed to open socket for Agi Server:" + ex);
			// A bind failure ends the whole JVM with status 1.
			System.exit(1);
		}
		// The static map is replaced by an empty one each time a server is constructed.
		callerIDMapping = new HashMap<String, String>();
		logger.debug("Agi Server started successfully at port:" + bindPort);
	}

	public void run() {

		running = true;

		try {
			while (running) {
				// accept blocks and never returns null, so this loop ends only when accept throws,
				// as it does once halt closes the socket; finally then cleans up.
				while ((socket = serverSocket.accept()) != null)
					new AGICallHandler(socket).start();
			}

		} catch (IOException e) {
		} finally {
			if (serverSocket != null && !serverSocket.isClosed())
				try {
					serverSocket.close();
				} catch (IOException e) {
				}
			serverSocket = null;
			logger.debug("AGIServer shut down.");
		}

	}

	public void halt() {
		running = false;
		// Clearing the flag alone would leave accept blocked; closing the socket wakes it with an
		// exception.
		try {
			if (serverSocket != null && !serverSocket.isClosed())
				serverSocket.close();
		} catch (Exception ex) {
			logger.error("exception duirng socket closing");
		}
	}
}
