/*
 * Turns Asterisk manager event text from one Asterisk server into channel rows, active calls and
 * call detail records. The thread loop pops raw messages from the shared EventQueue and passes
 * each to handleEvent, which reads the Event header and dispatches on it. A Newchannel in state
 * Ring or Down inserts an originating or terminating channel row, and Newdnid rewrites an
 * originating row. Link joins the two rows and registers an active call, and Unlink stamps the
 * disconnect time. Hangup either drops an originating row, or turns a terminating row into a CDR
 * and removes the active call. The two channel tables, keyed by server address and numeric unique
 * id, are the state these steps share, so Link, Unlink and Hangup find data only when the matching
 * Newchannel was handled first.
 */
package ralrozo.asterisk;

import client.CallingIDRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingDAO;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.activecall.ActiveCall;
import com.zenratix.utils.IPConvert;
import com.reve.db.manager.DatabaseManager;

import ralrozo.agi.AGIServer;

import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pin.PinDTO;
import pin.PinRepository;

public class ManagerEventProcessor extends Thread {
	static Logger logger=LoggerFactory.getLogger(ManagerEventProcessor.class);
	/**
	 * Written by halt from another thread and read by the loop once per turn, so a halt takes
	 * effect only after the event in hand has been handled.
	 */
	public volatile boolean running = false;
	
	String asteriskIPAddr;
	/**
	 * Numeric form of the server address, stored in every channel row and used in each lookup so
	 * that rows from different Asterisk servers sharing the tables stay apart.
	 */
	long asteriskAddressInLong;
	EventQueue eQueue;
	/**
	 * Only its socket is used here, and only when a Shutdown event arrives.
	 */
	AcctManager m_accountManager;
	
	public ManagerEventProcessor(String p_asteriskIPAddr, long p_asteriskAddressInLong, EventQueue p_eQueue, AcctManager p_accountManager) {
		// The thread name carries the server address, so log lines from several processors can be
		// told apart.
		super("Manager Event Processor Thread:" + p_asteriskIPAddr);
		m_accountManager = p_accountManager;
		asteriskIPAddr = p_asteriskIPAddr;
		asteriskAddressInLong = p_asteriskAddressInLong;
		eQueue = p_eQueue;
	}
	
	/**
	 * Only clears the flag; it does not interrupt the thread or wake a pending pop.
	 */
	public void halt(){
		running = false;
	}
	
	@Override
	public void run(){
		running = true;
		// Events are handled one at a time, in queue order, which the Newchannel, Link and Hangup
		// sequence relies on.
		while (running){
			try{
				logger.debug("Event queue size is:"+eQueue.countItems());
				String event = eQueue.pop();
				logger.debug("Sending event for processing");
				handleEvent(event);
				logger.debug("Even processed ");
			}catch (Exception ex){
				// Any exception is logged and the loop goes on with the next message, so one bad
				// event does not stop the thread.
				logger.error("Got Exception at receiving message from Queue and Processing it",ex);
			}
		}
	}
	
	/**
	 * Returns the text after "Event:" up to the next CRLF, skipping the one character that follows
	 * the colon; for "Event: Hangup\r\n" it returns "Hangup". The value is not trimmed, and it is
	 * null when the key or a following CRLF is missing.
	 */
	String getEventFromPacket(final String msg){
		int indexOfEvent = msg.indexOf("Event:");
		if ( indexOfEvent < 0){
			return null;
		}
		int indexofNewLine = msg.indexOf("\r\n",indexOfEvent+"Event:".length());
		if ( indexofNewLine < 0){
			return null;
		}
		return msg.substring(indexOfEvent+"Event:".length()+1, indexofNewLine); 
	}
	
	/**
	 * Same scan as the event reader, for the first "State:" header; the result is not trimmed, so
	 * "State: Ring\r\n" gives "Ring" only when exactly one space follows the colon.
	 */
	String getStateFromMessage(final String msg){
		int indexOfState = msg.indexOf("State:");
		// An index from indexOf is never greater than the length, so in practice only a missing
		// key (index -1) returns null.
		if ( indexOfState>=0 && indexOfState <= msg.length() ){
		} else{
			return null;
		}
		int indexofNewLine = msg.indexOf("\r\n",indexOfState+"State:".length());
		if ( indexofNewLine < 0){
			return null;
		}
		return msg.substring(indexOfState+"State:".length()+1, indexofNewLine);
	}
	 
	/**
	 * Unlike the other readers, this one does not skip a character after the colon and instead
	 * trims, so "CallerIDNum:5551234\r\n" and "CallerIDNum: 5551234\r\n" both give "5551234".
	 */
	String getCallerIDNum(final String msg){
		int indexOfCallerIDNum = msg.indexOf("CallerIDNum:");
		if ( indexOfCallerIDNum>=0 && indexOfCallerIDNum <= msg.length() ){
		} else{
			return null;
		}
		int indexofNewLine = msg.indexOf("\r\n",indexOfCallerIDNum+"CallerIDNum:".length());
		if ( indexofNewLine < 0){
			return null;
		}
		return msg.substring(indexOfCallerIDNum+"CallerIDNum:".length(), indexofNewLine).trim();
	}

	/**
	 * The key includes the colon, so a "CallerIDNum:" header is never mistaken for this one.
	 */
	String getCallerID(final String msg){
		int indexOfCallerID = msg.indexOf("CallerID:");
		if ( indexOfCallerID>=0 && indexOfCallerID <= msg.length() ){
		} else{
			return null;
		}
		int indexofNewLine = msg.indexOf("\r\n",indexOfCallerID+"CallerID:".length());
		if ( indexofNewLine < 0){
			return null;
		}
		return msg.substring(indexOfCallerID+"CallerID:".length()+1, indexofNewLine).trim();
	}

	/**
	 * Skips one character after the colon and then trims; null when the key or its line end is
	 * missing.
	 */
	String getUsername(final String msg){
		int indexOfUsername = msg.indexOf("Username:");
		if ( indexOfUsername>=0 && indexOfUsername <= msg.length() ){
		} else{
			return null;
		}
		int indexofNewLine = msg.indexOf("\r\n",indexOfUsername+"Username:".length());
		if ( indexofNewLine < 0){
			return null;
		}
		return msg.substring(indexOfUsername+"Username:".length()+1, indexofNewLine).trim();
	}
	
	/**
	 * Reads the dialled number; on a Newchannel and on Newdnid this value becomes the called
	 * station id after any calling-id prefix is removed.
	 */
	String getDNID(final String msg){
		int indexOfDNID = msg.indexOf("DNID:");
		if ( indexOfDNID>=0 && indexOfDNID <= msg.length() ){
		} else{
			return null;
		}
		int indexofNewLine = msg.indexOf("\r\n",indexOfDNID+"DNID:".length());
		if ( indexofNewLine < 0){
			return null;
		}
		return msg.substring(indexOfDNID+"DNID:".length()+1, indexofNewLine).trim();
	}

	String getRemoteIP(final String msg){
		int indexOfRemoteIP = msg.indexOf("RemoteIP:");
		if ( indexOfRemoteIP>=0 && indexOfRemoteIP <= msg.length() ){
		} else{
			return null;
		}
		int indexofNewLine = msg.indexOf("\r\n",indexOfRemoteIP+"RemoteIP:".length());
		if ( indexofNewLine < 0){
			return null;
		}
		return msg.substring(indexOfRemoteIP+"RemoteIP:".length()+1, indexofNewLine).trim();
	}

	/**
	 * "Uniqueid:" with its colon does not match "Uniqueid1:" or "Uniqueid2:", so in a Link message
	 * this reader finds nothing unless a plain Uniqueid header is also present.
	 */
	String getUniqueID(final String msg){
		int indexOfUniqueid = msg.indexOf("Uniqueid:");
		if ( indexOfUniqueid>=0 && indexOfUniqueid <= msg.length() ){
		} else{
			return null;
		}
		int indexofNewLine = msg.indexOf("\r\n",indexOfUniqueid+"Uniqueid:".length());
		if ( indexofNewLine < 0){
			return null;
		}
		return msg.substring(indexOfUniqueid+"Uniqueid:".length()+1, indexofNewLine).trim();
	}
	
	/**
	 * Link and Unlink carry the originating channel's id in Uniqueid1 and the terminating
	 * channel's id in Uniqueid2.
	 */
	String getUniqueID1(final String msg){
		int indexOfUniqueid1 = msg.indexOf("Uniqueid1:");
		if ( indexOfUniqueid1>=0 && indexOfUniqueid1 <= msg.length() ){
		} else{
			return null;
		}
		int indexofNewLine = msg.indexOf("\r\n",indexOfUniqueid1+"Uniqueid1:".length());
		if ( indexofNewLine < 0){
			return null;
		}
		return msg.substring(indexOfUniqueid1+"Uniqueid1:".length()+1, indexofNewLine).trim();
	}
	
	String getUniqueID2(final String msg){
		int indexOfUniqueid2 = msg.indexOf("Uniqueid2:");
		if ( indexOfUniqueid2>=0 && indexOfUniqueid2 <= msg.length() ){
		} else{
			return null;
		}
		int indexofNewLine = msg.indexOf("\r\n",indexOfUniqueid2+"Uniqueid2:".length());
		if ( indexofNewLine < 0){
			return null;
		}
		return msg.substring(indexOfUniqueid2+"Uniqueid2:".length()+1, indexofNewLine).trim();
	}
	
	String getChannelValue(final String msg){
		int indexOfChannel = msg.indexOf("Channel:");
		if ( indexOfChannel >=0 && indexOfChannel <= msg.length() ){
		} else {
			return null;
		}
		int indexofNewLine = msg.indexOf("\r\n", indexOfChannel + "Channel:".length());
		if ( indexofNewLine < 0){
			return null;
		}
		return msg.substring(indexOfChannel + "Channel:".length()+1, indexofNewLine).trim();
	}
	
	/**
	 * Returns 0 when the key or its line end is missing, so a Hangup without a cause is recorded
	 * with cause "0".
	 */
	int getDisconnectCauseCode(final String msg){
		int indexOfCause = msg.indexOf("Cause:");
		if (indexOfCause >= 0 && indexOfCause <= msg.length()){
		} else {
			return 0;
		}
		int indexofNewLine = msg.indexOf("\r\n", indexOfCause + "Cause:".length());
		if(indexofNewLine < 0){
			return 0;
		}
		
		// A value that is not a decimal integer throws NumberFormatException, which ends the whole
		// event in handleEvent's catch before the hangup is processed.
		return Integer.parseInt(msg.substring(indexOfCause + "Cause:".length()+1, indexofNewLine).trim());
	}
	
	/**
	 * Dispatches on the event name; names not listed here fall through and are dropped. Each
	 * handler below takes its own database connection, so events share no transaction.
	 */
	void handleEvent(final String message){
		long startTime = System.currentTimeMillis();
		try{
			// Messages without an Event header, such as action responses, are dropped here before
			// any parsing.
			if ( message.indexOf("Event:") < 0){
				return;
			}
			final String event = getEventFromPacket(message);
			// If the Event line lacks a trailing CRLF, event is null and this call throws, which
			// is caught by the outer catch.
			if ( event.equals("Shutdown")){
				logger.debug("Got Event Shutdown");
				// Waits two seconds, then closes the old socket: the manager's own reading thread
				// then fails its next read and logs in again. An interrupt during the wait is ignored.
				// The socket is taken first, so a new login made meanwhile, after Asterisk closed the
				// old connection itself, is kept.
				Socket oldSocket = m_accountManager.socket;
				try{
					Thread.sleep(2000);
				}catch (Exception ex){
				}
				try{ oldSocket.close(); }catch (Exception ex){}
				return;
			}
			// Peer registration updates carry no call data and are ignored.
			if ( event.equals("PeerStatus")){
				return;
			}
			if ( event.equals("Newchannel")){
				// A Newchannel without a State header gives null here and the event ends in the
				// outer catch; states other than Ring and Down are ignored.
				String state = getStateFromMessage(message);
				if ( state.equals("Ring")){
					String callerID = getCallerIDNum(message);
					logger.debug("in ring state got caller id:"+callerID);
					String dnid = getDNID(message);
					logger.debug("in ring state got dnid id:"+dnid);
					String remoteIP = getRemoteIP(message);
					logger.debug("in ring state got remote id:"+remoteIP);
					String uniqueID = getUniqueID(message);
					logger.debug("in ring state got unique id:"+uniqueID);
					// A ringing new channel is treated as the inbound leg and stored as the
					// originating channel.
					saveOrgChannel(callerID, dnid, remoteIP, uniqueID);
				} else if(state.equals("Down")){
					String dnid = getDNID(message);
					logger.debug("in down state got dnid id:"+dnid);
					String remoteIP = getRemoteIP(message);
					logger.debug("in down state got remoteIP:"+remoteIP);
					String uniqueID = getUniqueID(message);
					logger.debug("in down state got uniqueID:"+uniqueID);
					logger.debug("Got Terminting channel");
					// A new channel in Down state is treated as the outbound leg; no caller id is
					// read for it, so its row stores a null calling station.
					saveTerChannel(null, dnid, remoteIP, uniqueID);
				}
			} else if ( event.equals("Link")){
				String orgUniqueID = getUniqueID1(message); //originating unique id
				String terUniqueID = getUniqueID2(message); //terminating unique id 
				
				saveLinkEvent(orgUniqueID, terUniqueID);
			} else if( event.equals("Unlink")){
				String orgUniqueID = getUniqueID1(message); //originating unique id
				String terUniqueID = getUniqueID2(message); //terminating unique id
				
				// Only the terminating id is used by saveUnlinkEvent; the originating id is passed
				// but not read there.
				saveUnlinkEvent(orgUniqueID, terUniqueID);			
			} else if ( event.equals("Hangup")){
				logger.debug("Got Hangup Event");
				String uniqueIDFromHangup = getUniqueID(message);
				int disconnectCauseCode = getDisconnectCauseCode(message);
				// The cause code is parsed before processing, so a malformed cause prevents the
				// hangup from being recorded at all.
				processHangupEvent(uniqueIDFromHangup, disconnectCauseCode);
			} else if( event.equals("Newdnid")){
				String dnid = getDNID(message);
				String uniqueID = getUniqueID(message);
				String callerID = getCallerIDNum(message);
				
				// A dialled number learned after the channel was created replaces the one stored
				// with the originating row.
				updateOrgDnid(dnid, uniqueID, callerID);
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		// Reached after normal handling or a caught exception, but not after the early returns
		// above, so Shutdown, PeerStatus and header-less messages are not timed.
		logger.debug("Time required to handle the event:"+(System.currentTimeMillis()-startTime));
	}

	/**
	 * Turns an Asterisk unique id into the numeric key used in both channel tables by replacing
	 * each dot with a zero, for example "1183384456.12" becomes 1183384456012. A null id throws
	 * NullPointerException, and a value that still contains non-digits throws
	 * NumberFormatException.
	 */
	private long getUniqueIDInLong(String uniqueID) {
		uniqueID = uniqueID.replace('.','0');
		return Long.parseLong(uniqueID);
	}

	/**
	 * Inserts the originating channel row. When the caller maps to a client account, the longest
	 * calling-id prefix of that account that starts the dialled number is split off and stored on
	 * its own, so later steps can rebuild the full number by joining the two parts again.
	 */
	private void saveOrgChannel(String callerID, String dnid, String remoteIP, String uniqueID) {
		Connection connection = null;
		PreparedStatement ps = null;
		try{
			String incomingCallingID = null; 
			if( dnid != null){
				// A result of -1 means no originating account matched; the dialled number is then
				// stored unchanged with a null calling id.
				long orgClientAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(callerID, dnid, callerID, remoteIP);
				if ( orgClientAccountID != -1 ){
					ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID);
					if ( allCallingIDList != null ){
						for( int i=0;i<allCallingIDList.size();i++ ){
							String temp = (String)allCallingIDList.get(i);
							// Longest prefix wins: with the list ["88", "8801"] and dnid
							// "880155512", both match, "88" is taken first and then replaced by
							// the longer "8801".
							if( dnid.startsWith(temp) ){
								if( incomingCallingID == null ){
									incomingCallingID = temp;
								} else if( incomingCallingID.length() < temp.length() ){
									incomingCallingID = temp;
								}
							}	
						} 
						if( incomingCallingID != null){
							// Continuing the example, the stored called number becomes "55512" and
							// the calling id "8801".
							dnid = dnid.substring(incomingCallingID.length());
							logger.debug("Found callingID="+incomingCallingID);
						}
					}
				}
			}
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("insert into vbAsteriskOrgChannel (aocID, asteriskIP, callingStationID, incomingCallingID, calledStationID, orgIPAddress, uniqueID, creationTime) values (?,?,?,?,?,?,?,?)");
			// The primary key comes from the database manager's sequence for this table rather
			// than from the insert itself.
			long id = DatabaseManager.getInstance().getNextSequenceId("vbAsteriskOrgChannel");
			ps.setLong(1, id);
			ps.setLong(2, asteriskAddressInLong);
			ps.setString(3, callerID);
			ps.setString(4, incomingCallingID);
			ps.setString(5, dnid);
			ps.setLong(6, IPConvert.stringToLong(remoteIP));
			ps.setLong(7, getUniqueIDInLong(uniqueID));
			// creationTime is what the 24-hour purge in processHangupEvent compares against.
			ps.setLong(8, System.currentTimeMillis());
			ps.execute();
		}catch (Exception ex){
			// Any failure, including a bad remote IP or unique id, is only logged, so no row
			// exists and a later Link for this channel will not find it.
			logger.error("Error while saving Org Channel", ex);
		}finally{
			if ( ps != null ){
				try{
					ps.close();
				}catch (Exception ex2){}
				ps = null;
			}
			if ( connection != null ){
				try{
					DatabaseManager.getInstance().freeConnection(connection);
				}catch (Exception ex2){}
			}
		}
	}

	/**
	 * Inserts the terminating channel row with the same longest-prefix split as the originating
	 * side, but using the terminating account's calling-id list and storing the prefix as
	 * outgoingCallingID.
	 */
	private void saveTerChannel(String callerID, String dnid, String remoteIP, String uniqueID) {
		Connection connection = null;
		PreparedStatement ps = null;
		try{
			String outgoingCallingID = null; 
			if( dnid != null){
				long terClientAccountID = AccountingAuthenticationUtil.getTerminatingClientAccountID(remoteIP, 5060, dnid, false);
				if ( terClientAccountID != -1 ){
					ArrayList allCallingIDList = CallingIDRepository.getInstance().getTerBothCallingIDList(terClientAccountID);
					if ( allCallingIDList != null ){
						for( int i=0;i<allCallingIDList.size();i++ ){
							String temp = (String)allCallingIDList.get(i);
							if( dnid.startsWith(temp) ){
								if( outgoingCallingID == null ){
									outgoingCallingID = temp;
								} else if( outgoingCallingID.length() < temp.length() ){
									outgoingCallingID = temp;
								}
							}	
						} 
						if( outgoingCallingID != null){
							dnid = dnid.substring(outgoingCallingID.length());
						}
					}
				}
			}
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("insert into vbAsteriskTerChannel (atcID, asteriskIP, callingStationID, outgoingCallingID, calledStationID, terIPAddress, uniqueID, linkedOrgChannelID, setupTime, connectTime, disconnectTime) values(?,?,?,?,?,?,?,?,?,?,?)");
			long id = DatabaseManager.getInstance().getNextSequenceId("vbAsteriskTerChannel");
			ps.setLong(1, id);
			ps.setLong(2, asteriskAddressInLong);
			// Always null from handleEvent, which makes processHangupEvent use its
			// called-number-only query for rows written here.
			ps.setString(3, callerID);
			ps.setString(4, outgoingCallingID);
			ps.setString(5, dnid);
			ps.setLong(6, IPConvert.stringToLong(remoteIP));
			ps.setLong(7, getUniqueIDInLong(uniqueID));
			// 0 marks a channel not yet linked; processHangupEvent chooses how to find the
			// originating row from this value.
			ps.setLong(8, 0); //linkedOrgChannelID
			long currentTime = System.currentTimeMillis();
			// All three times start equal; a call is later counted successful only if
			// disconnectTime grows past connectTime, for example Link at t=1000 and Unlink at
			// t=61000. A call that was never linked or unlinked keeps them equal and lands in the
			// failed CDRs.
			ps.setLong(9, currentTime); //setuptime
			ps.setLong(10, currentTime);  //connect time
			ps.setLong(11, currentTime);  //disconnect time
			ps.execute();
		}catch (Exception ex){
			logger.error("Error while saving Ter Channel", ex);
		}finally{
			if ( ps != null ){
				try{
					ps.close();
				}catch (Exception ex2){}
			}
			if ( connection != null ){
				try{
					DatabaseManager.getInstance().freeConnection(connection);
				}catch (Exception ex2){}
			}
		}
	}

	/**
	 * Pairs the originating and terminating rows named in a Link event, marks the terminating row
	 * as connected and linked, then registers an active call. Both rows must already exist,
	 * otherwise nothing is written.
	 */
	private void saveLinkEvent(String orgUniqueID, String terUniqueID) {
		long connectTime = System.currentTimeMillis();
		Connection connection = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		try{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			long orgID = 0;
			long orgIPAddress = 0;
			long terID = 0;
			long terIPAddress = 0;
			long setupTime = 0;

			String orgCallingStationID = null;
			String orgCalledStationID = null;
			String incomingCallingID = null;
			String outgoingCallingID = null;
			String terCallingStationID = null;
			String terCalledStationID = null;

			//fetch the originating channel from vbAsteriskOrgChannel table
			ResultSet resultSet = stmt.executeQuery("select aocID, callingStationID, incomingCallingID, calledStationID, orgIPAddress from vbAsteriskOrgChannel where asteriskIP = "+asteriskAddressInLong+" and uniqueID ="+getUniqueIDInLong(orgUniqueID));
			if ( resultSet.next() ){
				orgID = resultSet.getLong("aocID")	;
				orgCallingStationID = resultSet.getString("callingStationID");
				// callerIDMapping is a shared map kept on AGIServer; when it has an entry for the
				// stored caller, the mapped value is reported instead. The entry is left in place
				// here and removed only at hangup.
				if ( AGIServer.callerIDMapping.containsKey(orgCallingStationID) ){
					orgCallingStationID = AGIServer.callerIDMapping.get(orgCallingStationID);
					logger.debug("Got Orginanal Caller ID:"+orgCallingStationID);
				}
				incomingCallingID = resultSet.getString("incomingCallingID");
				orgCalledStationID = resultSet.getString("calledStationID");
				orgIPAddress = resultSet.getLong("orgIPAddress");
				logger.debug("Originating Channel Found with ID="+orgID+" and IP="+orgIPAddress);
			} else {
				logger.debug("Originating Channel not found in link Event");
				//unique id not found
				resultSet.close();
				// Returning from inside try still runs the finally block, so the statement and
				// connection are released.
				return;
			}
			resultSet.close();
			
			//fetch data from vbAsteriskTerChannel table
			resultSet = stmt.executeQuery("select atcID, callingStationID, outgoingCallingID, calledStationID, terIPAddress, setupTime from vbAsteriskTerChannel where asteriskIP = "+asteriskAddressInLong+" and uniqueID ="+getUniqueIDInLong(terUniqueID));
			if ( resultSet.next() ){
				terID = resultSet.getLong("atcID")	;
				terCallingStationID = resultSet.getString("callingStationID");
				outgoingCallingID = resultSet.getString("outgoingCallingID");
				terCalledStationID = resultSet.getString("calledStationID");
				terIPAddress = resultSet.getLong("terIPAddress");
				setupTime = resultSet.getLong("setupTime");
				logger.debug("Terminating Channel found with ID="+terID+" and IP:"+terIPAddress);
			} else {
				logger.debug("Terminating Channel not found in link Event");
				resultSet.close();
				return;
			}
			resultSet.close();
			
			//now start to update the terminating channel
 			ps = connection.prepareStatement("update vbAsteriskTerChannel set linkedOrgChannelID = ? , connectTime = ?, disconnectTime = ? where asteriskIP = ? and uniqueID = ?");
			ps.setLong(1, orgID);
			ps.setLong(2, connectTime);
			ps.setLong(3, connectTime);
			ps.setLong(4, asteriskAddressInLong);
			ps.setLong(5, getUniqueIDInLong(terUniqueID));
			ps.execute();
			// When the caller is a known pin, the pin number from the repository is used as the
			// calling station and user name.
			PinDTO pDTO = PinRepository.getInstance().getPinByPinNO(orgCallingStationID);
			if( pDTO != null){
				orgCallingStationID = pDTO.pinNO;			
			}
			//start to add the active call
			AccountingRequestDTO accDTO = new AccountingRequestDTO();
			accDTO.Calling_Station_Id = orgCallingStationID;
			accDTO.User_Name = orgCallingStationID;
			accDTO.terminating_IP_Address = IPConvert.longToString(terIPAddress);
			// The calling id split off at channel creation is joined back to the stored number,
			// for example "8801" plus "55512" gives "880155512"; without a prefix the stored
			// number is used as is.
			accDTO.Called_Station_Id_In = incomingCallingID;
			if ( accDTO.Called_Station_Id_In == null ){
				accDTO.Called_Station_Id_In = orgCalledStationID;
			} else {
				accDTO.Called_Station_Id_In += orgCalledStationID;
			}
			accDTO.Called_Station_Id_Out = outgoingCallingID;
			if ( accDTO.Called_Station_Id_Out == null ){
				accDTO.Called_Station_Id_Out = terCalledStationID;
			} else {
				accDTO.Called_Station_Id_Out += terCalledStationID;
			}
			accDTO.h323_remote_address = IPConvert.longToString(orgIPAddress);
			accDTO.uniqueCheckingStr = (accDTO.Acct_Session_Id = getUniqueIDInLong(orgUniqueID)+";"+getUniqueIDInLong(terUniqueID)+";"+asteriskIPAddr+";"+orgCalledStationID);
			accDTO.h323_setup_time = setupTime;
			// The disconnect time is set to the connect time, matching the zero-duration state
			// just written to the terminating row.
			accDTO.h323_disconnect_time = connectTime;
			accDTO.h323_connect_time = connectTime;
			logger.debug("Adding Active Call with session ID:"+accDTO.Acct_Session_Id);
			ActiveCall.getInstance().addActiveCall(accDTO, asteriskIPAddr);
		}catch (Exception ex){
			logger.error("Error while saving Link Event",ex);
		}finally{
			// Closing the statement also closes any result set still open on it.
			if ( stmt != null ){
				try{
					stmt.close();
				}catch (Exception ex2){}
			}
			if ( ps != null ){
				try{
					ps.close();
				}catch (Exception ex2){}
			}
			if ( connection != null ){
				try{
					DatabaseManager.getInstance().freeConnection(connection);
				}catch (Exception ex2){}
			}
		}
	}

	/**
	 * Handles a late dialled number for an originating channel: the account is looked up again
	 * with the stored caller and address, the new number is split by the longest matching
	 * calling-id prefix, and the row's caller, prefix and called number are overwritten.
	 */
	private void updateOrgDnid(String dnid, String uniqueID, String callerID) {
		// Without a dialled number there is nothing to rewrite and no connection is taken.
		if ( dnid == null )return;
		
		Connection connection = null;
		PreparedStatement ps = null;
		Statement stmt = null;
	    
		try{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			long orgID = 0;
			long orgIPAddress = 0;
			String CallerID = null;
			String incomingCallingID = null;
			//fetch the originating channel from vbAsteriskOrgChannel table
			ResultSet resultSet = stmt.executeQuery("select aocID, callingStationID, incomingCallingID, calledStationID, orgIPAddress from vbAsteriskOrgChannel where asteriskIP = "+asteriskAddressInLong+" and uniqueID ="+getUniqueIDInLong(uniqueID));
			if ( resultSet.next() ){
				orgID = resultSet.getLong("aocID");
				CallerID = resultSet.getString("callingStationID");
				orgIPAddress = resultSet.getLong("orgIPAddress");
			} else {
				logger.debug("Originating Channel not found in link Event");
				//unique id not found
				resultSet.close();
				return;
			}
			resultSet.close();
			//no originating channel ID, nothing to update
			if ( orgID == 0 ) return;
			
			// The stored caller and origin address are used for the account lookup because the
			// event itself carries no remote address.
			long orgClientAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(CallerID, dnid, CallerID, IPConvert.longToString(orgIPAddress));
			if ( orgClientAccountID != -1 ){
				ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID);
				if ( allCallingIDList != null ){
					for( int i=0;i<allCallingIDList.size();i++ ){
						String temp = (String)allCallingIDList.get(i);
						if( dnid.startsWith(temp) ){
							if( incomingCallingID == null ){
								incomingCallingID = temp;
							} else if( incomingCallingID.length() < temp.length() ){
								incomingCallingID = temp;
							}
						}	
					} 
					if( incomingCallingID != null){
						dnid = dnid.substring(incomingCallingID.length());
					}
				}
			}
 			ps = connection.prepareStatement("update vbAsteriskOrgChannel set callingStationID=?,incomingCallingID=?, calledStationID= ? where asteriskIP = ? and uniqueID = ?");
 			// The caller id from the Newdnid event is written as given, replacing the value stored
 			// when the channel rang.
 			ps.setString(1, callerID);
			ps.setString(2, incomingCallingID);
 			ps.setString(3, dnid);
			ps.setLong(4, asteriskAddressInLong);
			ps.setLong(5, getUniqueIDInLong(uniqueID));
			ps.execute();
		}catch (Exception ex){
			logger.error("Error while updateing callerID in Org Channel", ex);
		}finally{
			if ( stmt != null ){
				try{
					stmt.close();
				}catch (Exception ex2){}
			}
			if ( ps != null ){
				try{
					ps.close();
				}catch (Exception ex2){}
			}
			if ( connection != null ){
				try{
					DatabaseManager.getInstance().freeConnection(connection);
				}catch (Exception ex2){}
			}
		}
	}
	
	/**
	 * Stamps the current time as the terminating channel's disconnect time. If no row matches, the
	 * update changes nothing and no error is raised.
	 */
	private void saveUnlinkEvent(String orgUniqueID, String terUniqueID) {
		long disconnectTime = System.currentTimeMillis();
		Connection connection = null;
		PreparedStatement ps = null;
		try{
 			connection = DatabaseManager.getInstance().getConnection();
 			ps = connection.prepareStatement("update vbAsteriskTerChannel set disconnectTime = ? where asteriskIP = ? and uniqueID = ?");
			ps.setLong(1, disconnectTime);
			ps.setLong(2, asteriskAddressInLong);
			ps.setLong(3, getUniqueIDInLong(terUniqueID));
			ps.execute();
		}catch (Exception ex){
			logger.error("Error while saving Unlink Event",ex);
		}finally{
			if ( ps != null ){
				try{
					ps.close();
				}catch (Exception ex2){}
			}
			if ( connection != null ){
				try{
					DatabaseManager.getInstance().freeConnection(connection);
				}catch (Exception ex2){}
			}
		}
	}

	/**
	 * Closes out a channel when Asterisk reports its hangup. An id found in the originating table
	 * only removes that row; otherwise the terminating row is read, its originating partner is
	 * found by link or by matching numbers, a CDR is written through AccountingDAO and the
	 * terminating row is deleted.
	 */
	public void processHangupEvent( String uniqueID, int disconnectCauseCode){
		Connection connection = null;
		Statement stmt = null;
		PreparedStatement ps = null;
	    long aocID = 0, orgUniqueID = 0, terUniqueID = 0;	    
		try{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			long uniqueIDLong = getUniqueIDInLong(uniqueID);
			// The hangup's id is checked against the originating table first, so each hangup is
			// handled as exactly one of the two legs.
			ResultSet resultSet = stmt.executeQuery("select aocID from vbAsteriskOrgChannel where asteriskIP = "+asteriskAddressInLong+" and uniqueID ="+uniqueIDLong);
			if ( resultSet.next() ){
				aocID = resultSet.getLong("aocID");	
				logger.debug("Originating channel ID="+aocID);
			}
			resultSet.close();
			if ( aocID != 0  ) {
				// Besides this row, any originating row older than 86,400,000 ms (one day) is
				// deleted, with no server filter, which clears rows whose hangup never arrived.
				stmt.executeUpdate("delete from vbAsteriskOrgChannel where aocID = "+aocID+" or creationTime < "+(System.currentTimeMillis()-(1000*60*60*24)));
			} else{
				// No originating row matched, so the id is treated as a terminating channel's. If
				// no terminating row exists either, atcID stays 0 and no CDR is written.
				terUniqueID = uniqueIDLong; 
				resultSet = stmt.executeQuery("select atcID, callingStationID, outgoingCallingID, calledStationID, terIPAddress, linkedOrgChannelID, setupTime, connectTime, disconnectTime from vbAsteriskTerChannel where asteriskIP = "+asteriskAddressInLong+" and uniqueID ="+terUniqueID);
				long atcID = 0;
				String terCallingStationID = null;
				String orgCallingStationID = null;
				String incomingCallingID = null;
				String outgoingCallingID = null;
				String terCalledStationID = null;
				String orgCalledStationID = null;
				String changedCallerID = null;
				long orgIPAddress = 0;
				long terIPAddress = 0;
				long linkedOrgChannelID = 0;
				long setupTime = 0;
				long connectTime = 0;
				long disconnectTime = 0;				
				if ( resultSet.next()  ) {
					atcID = resultSet.getLong("atcID");	
					terCallingStationID = resultSet.getString("callingStationID");
					outgoingCallingID = resultSet.getString("outgoingCallingID");
					terCalledStationID = resultSet.getString("calledStationID");
					terIPAddress = resultSet.getLong("terIPAddress");
					linkedOrgChannelID = resultSet.getLong("linkedOrgChannelID");
					setupTime = resultSet.getLong("setupTime");
					connectTime = resultSet.getLong("connectTime");
					disconnectTime = resultSet.getLong("disconnectTime");
					
					logger.debug("terminating channel ID="+atcID+" and linkedOrgChannelID="+linkedOrgChannelID);
				}
				resultSet.close();
				if ( atcID == 0 ){
					// neither channel table knows this channel, so there is no call to account
				} else if ( linkedOrgChannelID == 0 ){
					//yet have not linkedOrgChannel
					//so check for orgChannel table using the terCallingStationID and terCalledStationID from pin no to serial no
					PinDTO pdto = PinRepository.getInstance().getPinByPinNO(terCalledStationID);
					if ( pdto != null ){
						terCalledStationID = pdto.pinSerialNO;
					}
					logger.debug("TerCallingStationID:"+terCallingStationID);
					// The caller is added to the search only when the terminating row has one;
					// rows from saveTerChannel hold null, so the second query is used for them.
					if ( terCallingStationID != null ) {
						// Ordered by creation time and only the first row is read, so among
						// several matching originating channels the oldest is chosen.
						ps = connection.prepareStatement("select aocID, callingStationID, incomingCallingID, calledStationID, orgIPAddress, uniqueID from vbAsteriskOrgChannel where callingStationID  =? and calledStationID = ? and asteriskIP = ? order by creationTime");
						ps.setString(1, terCallingStationID);
						ps.setString(2, String.valueOf(terCalledStationID));
						ps.setLong(3, asteriskAddressInLong);
					} else {
						ps = connection.prepareStatement("select aocID, callingStationID, incomingCallingID, calledStationID, orgIPAddress, uniqueID from vbAsteriskOrgChannel where calledStationID = ? and asteriskIP = ? order by creationTime");
						ps.setString(1, String.valueOf(terCalledStationID));
						ps.setLong(2, asteriskAddressInLong);
					}
					resultSet = ps.executeQuery();
					// If no originating row matches, the CDR is still written, with null
					// originating fields and 0 as the originating id in the session id.
					if ( resultSet.next() ){
						aocID = resultSet.getLong("aocID");
						orgCallingStationID = resultSet.getString("callingStationID");
						if ( AGIServer.callerIDMapping.containsKey(orgCallingStationID) ){
							changedCallerID = orgCallingStationID;
							orgCallingStationID = AGIServer.callerIDMapping.get(orgCallingStationID);
							logger.debug("Got Orginanal Caller ID at hangup:"+orgCallingStationID);
						}
						incomingCallingID = resultSet.getString("incomingCallingID");
						orgCalledStationID = resultSet.getString("calledStationID");
						orgIPAddress = resultSet.getLong("orgIPAddress");
						orgUniqueID = resultSet.getLong("uniqueID");
					}
					resultSet.close();
					//build and store the accounting data
					PinDTO pDTO = PinRepository.getInstance().getPinByPinNO(orgCallingStationID);
					if( pDTO != null){
						logger.debug("orgCallingStationID:"+orgCallingStationID+" changed to "+pDTO.pinNO);
						orgCallingStationID = pDTO.pinNO;	
					}
					// Deletes this terminating row and any terminating row set up more than one
					// day ago, across all servers; it runs before the CDR is written, so a CDR
					// failure does not leave the row behind.
					stmt.executeUpdate("delete from vbAsteriskTerChannel where atcID ="+atcID+" or setupTime < "+(System.currentTimeMillis()-(1000*60*60*24)));
					
					AccountingRequestDTO accDTO = new AccountingRequestDTO();
					accDTO.Calling_Station_Id = orgCallingStationID;
					accDTO.User_Name = orgCallingStationID;
					accDTO.terminating_IP_Address = IPConvert.longToString(terIPAddress);
					accDTO.Called_Station_Id_In = incomingCallingID;
					if ( accDTO.Called_Station_Id_In == null ){
						accDTO.Called_Station_Id_In = orgCalledStationID;
					} else { 
						accDTO.Called_Station_Id_In += orgCalledStationID;
					}
					accDTO.Called_Station_Id_Out = outgoingCallingID; 
					if ( accDTO.Called_Station_Id_Out == null ){
						accDTO.Called_Station_Id_Out = terCalledStationID;
					} else {
						accDTO.Called_Station_Id_Out += terCalledStationID;
					}
					
					accDTO.h323_remote_address =  IPConvert.longToString(orgIPAddress);
					// Built the same way as in saveLinkEvent; it matches the active call's id only
					// when both legs were read from the same rows.
					accDTO.uniqueCheckingStr = (accDTO.Acct_Session_Id=orgUniqueID+";"+terUniqueID+";"+asteriskIPAddr+";"+orgCalledStationID);
					accDTO.h323_setup_time = setupTime;
					accDTO.h323_connect_time = connectTime;
					accDTO.h323_disconnect_time = disconnectTime;
					// Fallbacks run in this order so each can use the one before it: with
					// disconnect -1, connect -1 and setup -1 at time 5000, all three become 5000.
					if ( accDTO.h323_disconnect_time == -1 ){
						accDTO.h323_disconnect_time = System.currentTimeMillis();
					}
					if ( accDTO.h323_connect_time == -1 ){
						accDTO.h323_connect_time = accDTO.h323_disconnect_time;
					}
					if ( accDTO.h323_setup_time == -1 ){
						accDTO.h323_setup_time = accDTO.h323_connect_time; 
					}
					// The cause is stored in hexadecimal, for example cause 16 becomes "10" and
					// cause 0 becomes "0".
					accDTO.h323_disconnect_cause = Integer.toHexString(disconnectCauseCode);

					//get the instance of accountingDAO					
					AccountingDAO dao = AccountingDAO.getInstance();
					try{
						// Without a usable terminating address the call goes to the port-based
						// CDRs and the active call is not removed.
						if( accDTO.terminating_IP_Address == null || accDTO.terminating_IP_Address.equals("-1") || accDTO.terminating_IP_Address.length() ==0 ) {
							logger.debug("Terminating IP not found. Adding to port based CDR");
							dao.insertPortBasedCDR(accDTO);
						} else {
							// Strictly greater: equal connect and disconnect times, as left by a
							// call that never completed Link and Unlink, count as failed.
							if ( accDTO.h323_disconnect_time > accDTO.h323_connect_time ){
								logger.debug("Adding to successfulCDR");
								dao.insertSuccessfulStopAccountingRequest(accDTO, asteriskIPAddr);
							} else {
								logger.debug("Adding to failed CDR");
								dao.insertFailedStopAccountingRequest(accDTO, asteriskIPAddr);
							}						
							ActiveCall.getInstance().removeActiveCall(accDTO, asteriskIPAddr);
						}
					}catch (Exception ex){
						// Caught here so that a failed CDR insert still lets the caller-id mapping
						// cleanup below run.
						logger.error("Error while inserting CDR",ex);
					}
				} else {
					//linked originating channel known, so use it
					resultSet = stmt.executeQuery("select aocID, callingStationID, incomingCallingID, calledStationID, orgIPAddress, uniqueID from vbAsteriskOrgChannel where aocID ="+linkedOrgChannelID);
					if ( resultSet.next() ){
						aocID = resultSet.getLong("aocID");
						orgCallingStationID = resultSet.getString("callingStationID");
						if ( AGIServer.callerIDMapping.containsKey(orgCallingStationID) ){
							changedCallerID = orgCallingStationID;
							orgCallingStationID = AGIServer.callerIDMapping.get(orgCallingStationID);
							logger.debug("Got Orginanal Caller ID at hangup:"+orgCallingStationID);
						}
						incomingCallingID = resultSet.getString("incomingCallingID");
						orgCalledStationID = resultSet.getString("calledStationID");
						orgIPAddress = resultSet.getLong("orgIPAddress");
						orgUniqueID = resultSet.getLong("uniqueID");
						logger.debug("Found linked originating channel with uniqueID:"+orgUniqueID);
					}
					resultSet.close();
					// Same cleanup as the unlinked path: this row plus any terminating rows more
					// than a day old, deleted before the CDR is written.
					stmt.executeUpdate("delete from vbAsteriskTerChannel where atcID ="+atcID+" or setupTime< "+(System.currentTimeMillis()-(1000*60*60*24)));
					//build and store the accounting data
					PinDTO pDTO = PinRepository.getInstance().getPinByPinNO(orgCallingStationID);
					if( pDTO != null){
						logger.debug("orgCallingStationID:"+orgCallingStationID+" changed to "+pDTO.pinNO);
						orgCallingStationID = pDTO.pinNO;	
					}
										
					AccountingRequestDTO accDTO = new AccountingRequestDTO();
					accDTO.Calling_Station_Id = orgCallingStationID;
					accDTO.User_Name = orgCallingStationID;
					accDTO.terminating_IP_Address = IPConvert.longToString(terIPAddress);
					accDTO.Called_Station_Id_In = incomingCallingID;
					if ( accDTO.Called_Station_Id_In == null ){
						accDTO.Called_Station_Id_In = orgCalledStationID;
					} else { 
						accDTO.Called_Station_Id_In += orgCalledStationID;
					}
					accDTO.Called_Station_Id_Out = outgoingCallingID; 
					if ( accDTO.Called_Station_Id_Out == null ){
						accDTO.Called_Station_Id_Out = terCalledStationID;
					} else {
						accDTO.Called_Station_Id_Out += terCalledStationID;
					}
					
					
					accDTO.h323_remote_address =  IPConvert.longToString(orgIPAddress);
					accDTO.uniqueCheckingStr = (accDTO.Acct_Session_Id=orgUniqueID+";"+terUniqueID+";"+asteriskIPAddr+";"+orgCalledStationID);
					accDTO.h323_setup_time = setupTime;
					accDTO.h323_connect_time = connectTime;
					accDTO.h323_disconnect_time = disconnectTime;
					if ( accDTO.h323_disconnect_time == -1 ){
						accDTO.h323_disconnect_time = System.currentTimeMillis();
					}
					if ( accDTO.h323_connect_time == -1 ){
						accDTO.h323_connect_time = accDTO.h323_disconnect_time;
					}
					if ( accDTO.h323_setup_time == -1 ){
						accDTO.h323_setup_time = accDTO.h323_connect_time; 
					}
					accDTO.h323_disconnect_cause = Integer.toHexString(disconnectCauseCode);
					
					//get the instance of accountingDAO
					AccountingDAO dao = AccountingDAO.getInstance();
					try{
						if( accDTO.terminating_IP_Address == null || accDTO.terminating_IP_Address.equals("-1") || accDTO.terminating_IP_Address.length() ==0 ) {
							logger.debug("Terminating IP not found. Adding to port based CDR");
							dao.insertPortBasedCDR(accDTO);
						} else {
							if ( accDTO.h323_disconnect_time > accDTO.h323_connect_time ){
								logger.debug("Adding to successfulCDR");
								dao.insertSuccessfulStopAccountingRequest(accDTO, asteriskIPAddr);
							} else {
								logger.debug("Adding to failed CDR");
								dao.insertFailedStopAccountingRequest(accDTO, asteriskIPAddr);
							}
							logger.debug("Removing Active Call with session ID:"+accDTO.Acct_Session_Id);
							ActiveCall.getInstance().removeActiveCall(accDTO, asteriskIPAddr);
						}
					}catch (Exception ex){
						logger.error("Error while inserting CDR",ex);
					}
				}
				// The caller-id mapping read at Link or here is dropped once the call is
				// accounted, so a later call from the same caller is not reported under the old
				// mapping.
				if ( changedCallerID != null ){
					AGIServer.callerIDMapping.remove(changedCallerID);
				}
			}			
		} catch(Exception ex){
			logger.error("Error while Processing Hangup Event",ex);
		}
		finally{
			// Each resource is closed on its own and close failures are ignored, so the connection
			// is always handed back to the pool.
			if ( stmt != null ){
				try{
					stmt.close();
				}catch (Exception ex2){}
			}
			if ( ps != null ){
				try{
					ps.close();
				}catch (Exception ex2){}
			}
			if ( connection != null ){
				try{
					DatabaseManager.getInstance().freeConnection(connection);
				}catch (Exception ex2){}
			}
		}
	}
}
