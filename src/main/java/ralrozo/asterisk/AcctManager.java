/*
 * Keeps a session with an Asterisk Manager interface. A thread connects, logs in with the stored
 * username and secret, and subscribes to call and system events. It then reads the socket into a
 * ManagerMessageQueue, which cuts the byte stream into messages that end in a blank line, and
 * pushes each message onto an EventQueue that the ManagerEventProcessor drains. run must be the
 * entry point, since it sets running before login, and login retries init every two seconds until
 * one succeeds. A read failure closes the socket and logs in again; halt sends a logoff, stops the
 * processor and clears running, which every loop checks.
 */
package ralrozo.asterisk;

import com.zenratix.utils.IPConvert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class AcctManager extends Thread {

	/**
	 * One buffer serves both init and run, so messages read after the login reply stay queued and
	 * run delivers them later.
	 */
	ManagerMessageQueue managerMessageQueue;

	public AcctManager() {
	}

	static Logger logger =  LoggerFactory.getLogger(AcctManager.class);

	Socket socket = null;
	/**
	 * Volatile so that clearing it from halt on another thread is seen by the loops in login, init
	 * and run.
	 */
	volatile boolean running = false;
	InputStream  inputStream; 
	OutputStream outPutStream;
	public int asteriskMangerPort;
	String asteriskIPAddr;	
	String managerUsername;
	String managerSecret;
	long asteriskAddressInLong;
	EventQueue eventQueue;
	ManagerEventProcessor mep;
	
	public AcctManager(String p_asteriskIPAddr,
			String p_managerUsername,
			String p_managerSecret,
			int p_managerPort
			) {
		
		super("Manager:"+p_asteriskIPAddr);
		
		asteriskMangerPort = p_managerPort;
		asteriskIPAddr = p_asteriskIPAddr;
		asteriskAddressInLong = IPConvert.stringToLong(p_asteriskIPAddr);
		
		managerUsername = p_managerUsername;
		managerSecret = p_managerSecret;

		eventQueue = new EventQueue();
		mep = new ManagerEventProcessor(asteriskIPAddr,asteriskAddressInLong,eventQueue,this);
		managerMessageQueue = new ManagerMessageQueue();
		
	}

	 public void login() {
		// With running false this returns at once without connecting, which is why run sets it
		// first.
		while(running) {
			if(init()) {				
				String str = "Manager connected successfully with Asterisk :"+asteriskIPAddr;
				logger.debug(str);
				System.out.println(str);
					break;
			} else {
				try {
					// The interrupt is swallowed, so only clearing running stops the retries.
					Thread.sleep(2000);
				} catch(InterruptedException e) {
					
				}
			}
		}
	}
	
	public void halt() {
		logOff();
		mep.halt();
		running = false;
	}

	/**
	 * Drops any old socket, connects, sends the login and waits for the first message carrying
	 * "Response:". Returns false on connect failure, on a non-Success result, on a broken
	 * connection, or when running is cleared.
	 */
	public boolean  init(){
		if(socket!=null){			
			try{socket.close();} catch(Exception ex){}			
		}
		socket = null;
		if(socket==null) {
			try {
				socket = new Socket(asteriskIPAddr, asteriskMangerPort);
				inputStream  = socket.getInputStream();
				outPutStream = socket.getOutputStream();
			} catch(Exception ex) {
				logger.error("waiting for asterisk manger to come up... at Host:"+asteriskIPAddr+" at Port"+asteriskMangerPort
						+ " got exception:"+ex);
				return false;
			}
		}
		// The login is written before any read, so the first reply with "Response:" belongs to it;
		// messages without that header are skipped and the loop keeps waiting.
		loginAction(managerUsername, managerSecret);			
		String resp = null;
		int n = -1;

		while(running) {
			try {
				// read blocks for at least one byte and returns 0 only when the buffer is full.
				n = managerMessageQueue.read(inputStream);
				if(n==0){
					try{Thread.sleep(50);}catch(InterruptedException e){}
					continue;
				}
				resp = managerMessageQueue.getNextMessage();
				
				logger.debug("Got Response for login request");

				if(resp==null){
					try{Thread.sleep(50);}catch(InterruptedException e){}
					continue;
				}

				int indexofResp = resp.indexOf("Response:");
				if(indexofResp>-1) {
					// For "Response: Success\r\n", the offset of 10 skips the 9 characters of
					// "Response:" plus the space, and the text up to CRLF, trimmed, is "Success".
					String result = resp.substring(indexofResp+10,resp.indexOf("\r\n",indexofResp)).trim();
					if(!result.equalsIgnoreCase("Success")){
						return false;
					} else {
						sendEvent("call,system");
						return true;
					}
				}
			} catch (IOException e) {
				// A broken connection fails the login, so login() waits and connects again.
				logger.error("Got exception while waiting for the login response", e);
				return false;
			}
		}
		
		// Reached only when running is cleared while waiting for the reply.
		return false;
	
	}
	
	 public void run() {
		
		 	running = true;
			login();
			// Started after login returns, which can happen without a connection if running was
			// cleared.
			mep.start();
			String resp = null;
			int n = -1;
			
			while(running) {
				try {
					n = managerMessageQueue.read(inputStream);
					if(n==0){ 
						try{Thread.sleep(10);} catch(InterruptedException e){}
						continue;
					}

					// Drains every complete message; a partial one stays in the buffer for the
					// next read.
					while((resp = managerMessageQueue.getNextMessage())!=null) {
						eventQueue.push(resp);
					}
					
				} catch(Exception ex) {
						
						// Any Exception drops the socket and blocks in login until a new session
						// is up.
						if(socket!= null && !socket.isClosed()) {
							try {socket.close();}catch(Exception e){}
						}
						
						socket = null;
						logger.error("Got exception at socket read",ex);
						login();

				} catch(Throwable th) {
					logger.error("Got throwable ",th);
				}
			}
			
			if(socket!= null && !socket.isClosed()) {
				try {socket.close();}catch(Exception ex){}
				socket = null;
			}
	}

	 /**
	  * Failures are logged, not thrown; before the first connect the stream is null and the data
	  * is dropped.
	  */
	 public void send(byte[] data){		
		try{ 
			if(outPutStream!=null) {
				outPutStream.write(data);
				outPutStream.flush();
				}
		} catch(Exception x){
			logger.error("Could not send data to Asterisk Manager" + x);
		}
		
		}
	
	 void sendEvent(String eventName){
		 String sendEvent = "ACTION: EVENTS\r\nEVENTMASK: "+eventName+"\r\n\r\n";
		 send(sendEvent.getBytes());
	}
	
	 void loginAction(String username, String password){
		  String loginAction = "Action: login\r\nUsername: "+username+"\r\nSecret: "+password+"\r\n\r\n";
		  send(loginAction.getBytes());
		  logger.debug("login action send");
	}
	
	 void logOff(){
		  String logOffAction = "Action: logoff\r\n\r\n";
		  send(logOffAction.getBytes());
		  logger.debug("log off option send");
	}
	 

	
	 /**
	  * endIndex is exclusive; returns the index of the first '\r' of the terminator, or -1.
	  */
	 int containsTwoSlashRslashN(byte[] data, int offset, int endIndex) {
			// The bound keeps i+3 below endIndex: for "a\r\n\r\n" with offset 0 and endIndex 5, i
			// runs to 1 and 1 is returned.
			for(int i=offset;i<=endIndex-4;++i) {
				if(data[i] == '\r' && data[i+1] == '\n' && data[i+2] == '\r' && data[i+3] == '\n') {
					return i;
				}
			}
			return -1;
	}
	 

}
