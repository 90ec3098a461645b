/*
 * Drives one calling-card call over a line-based AGI text protocol on an accepted socket. The
 * constructor runs service, which plays prompts and authenticates the caller, first by caller ID
 * and then by up to three entered card numbers. It then optionally announces the balance, reads
 * the destination, masks the caller ID, authorizes the call and optionally announces the allowed
 * time. routeAGI_service strips the longest matching calling-ID prefix and climbs the
 * parent-account chain to collect routes. It rotates equal-priority routes through a shared
 * last-hit map, then dials routes in order until one returns -1. Every helper writes one command
 * through send and then polls iStream for the reply, so calls must run strictly one after another
 * on the same streams.
 */
package ralrozo.agi;

import callroute.RouteDTO;
import callroute.RouteRepository;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.utils.MessageParser;
import com.zenratix.utils.RadiusConfiguration;

import destination.DestinationDTO;
import destination.DestinationRepository;

import gateway.GatewayDTO;
import gateway.GatewayRepository;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses only choose the three announcement flags; the whole call is handled inside the
 * constructor, so an instance is finished once constructed.
 */
public   abstract class  BasicCallingCard   {
	Logger logger =LoggerFactory.getLogger(BasicCallingCard.class);

	/**
	 * Filled from ACTUAL_TIME at authorization and put into the S() option of every Dial command;
	 * stays 0 when authorization never succeeds.
	 */
	private long actualDuration;
	/**
	 * Seconds to announce; the announcement consumes it in place by replacing it with remainders.
	 */
	private long soundedDuration;
	/**
	 * Balance formatted with two decimals, for example 12.5 becomes "12.50", so the balance
	 * announcement can split it at the dot.
	 */
	private String creditAmount;
	/**
	 * Account used for route lookup; routing overwrites it while climbing to parent accounts, and
	 * -1 means no account is left.
	 */
	private long orgAccountID;
	Socket socket;
	/**
	 * Both streams are shared by every protocol helper; after the constructor nulls them, send
	 * writes nothing.
	 */
	InputStream iStream ;
	OutputStream oStream;


	/**
	 * Runs the entire call synchronously, then closes both streams, ignoring close failures.
	 */
	public BasicCallingCard( Socket p_socket ,InputStream p_inputStream , OutputStream p_outPutStream,	String req  ,boolean announceBalance , boolean announceMinute , boolean musicUntillConnect )   {

		socket = p_socket;
		actualDuration =0;
		creditAmount = "0";
		orgAccountID =0;
		iStream =p_inputStream ;
		oStream =p_outPutStream;
		service( req ,  announceBalance , announceMinute , musicUntillConnect   );

		try{
			iStream.close();
			oStream.close();
		}catch(Exception e){
		}
		iStream = null;
		oStream =null;
	}
	/**
	 * Leaves the socket and streams null; service reads the socket's address, so they must be set
	 * before it runs.
	 */
	public BasicCallingCard(){}
	/**
	 * Every early exit plays a prompt and hangs up; only an authenticated and authorized call
	 * reaches routing.
	 */
	protected void service(String req ,  boolean announceBalance  , boolean announceMinute  , boolean musicUntillConnect  ) {
		// Getting the caller ID
		String callerID = MessageParser.getCallerID(req);
		logger.debug("got caller ID:" + callerID );	


		// Getting the dialed number
		String dialedNumber = MessageParser.getDnid(req);
		logger.debug("called number is:" + dialedNumber  );			

		// Getting the unique ID
		String uniqueID = MessageParser.getUniqueid(req);
		logger.debug("unique ID is:" + uniqueID  );


		// getting Extension 
		String extension = MessageParser.getExtension(req);
		logger.debug("got Extension :" + extension);


		//Getting Originating IP
		String originatingIP = MessageParser.getOriginatingIP(req);


		// Getting gateway IP who send this message
		String switchIP = socket.getInetAddress().getHostAddress();
		logger.debug("got switch ip:" + switchIP );

		MessageParser.getUsername(req);		

		// Accounting: Authorize request
				
		
			Playback("welcome");					
		

		// Out-parameter map filled by the accounting calls; it is cleared before each reuse so
		// keys from an earlier attempt cannot be read.
		HashMap param = new HashMap();
		// a result of 1 means the client is authenticated
		int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient (callerID,callerID,originatingIP, switchIP, param);
		logger.debug("Authentication Result:" + authenticationResult    );

		// On success, the entered card number replaces callerID for all later accounting, masking
		// and routing.
		if(authenticationResult != 1   )  {

			logger.debug("Login Caller ID is not authorized." );
		
			// ask for calling card
			int cardDigitLengthInt =20;
			for(int i=0 ; i <3 ; i++){
				
					Playback("please-enter-your");
				
				callerID= getData("card-number" ,10000  , cardDigitLengthInt);
				logger.debug("Got Card number: " + callerID );
				param.clear();
				authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient (callerID,callerID,originatingIP,  switchIP, param);	
				logger.debug("Authentication Result:" + authenticationResult    );
				if(authenticationResult == 1   ) {
					logger.debug("Client Authenticated. User Name :" + callerID );

					DecimalFormat df = new DecimalFormat("0.00"); 
					// CREDIT_AMOUNT must be a Double in param; a missing key or another type
					// throws here.
					creditAmount = df.format(((Double)param.get("CREDIT_AMOUNT")).doubleValue());
					break;
				}else{
					Playback("card-is-invalid");					
				}
			}// end of for for calling card
		}else{

			logger.debug("Client Authorized. User Name :" + callerID );

			DecimalFormat df = new DecimalFormat("0.00"); 
			creditAmount = df.format(((Double)param.get("CREDIT_AMOUNT")).doubleValue());
		}


		String destNumber = null;
		// After three failed card attempts, authenticationResult is still not 1, so the else
		// branch at the end plays goodbye and hangs up.
		if(authenticationResult == 1   ) {


			if(announceBalance) {	
				Playback("vm-youhave");

				// Example: "12.50" gives sayNumber("12"), "dollars", sayNumber("50"), "cents".
				if ( creditAmount.contains(".") ) {
					int dotIndex = creditAmount.indexOf(".");
					sayNumber(creditAmount.substring(0 ,dotIndex ));
					Playback("dollars");
					sayNumber(creditAmount.substring(dotIndex+1) );
					Playback("cents");
				}

			}
			// ask for Destination number
			int destinationNumberLengthInt = 25;
			 // getData returns null when no result line arrives in time; that null is checked only
			 // after the caller ID has been masked.
			 destNumber = getData("pls-entr-num-uwish2-call" ,10000  , destinationNumberLengthInt);
			// caller id masking

			String newCallerID ="";
			newCallerID = getRandomCallerID(); 

			logger.debug("Setting new caller ID:" + newCallerID);
			
			// Lets the masked ID be mapped back to the real caller or card number.
			AGIServer.callerIDMapping.put(newCallerID ,callerID);
			setCallerID(newCallerID);

			if(destNumber == null) {
				
					Playback("you-dialed-wrong-number");
				
				hangUp();
				return;
			}

			param.clear();
			// Success must leave ACTUAL_TIME, SOUNDED_TIME and ACCOUNT_ID in param as Long values,
			// or the casts below throw.
			int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient (callerID,destNumber,callerID,null,originatingIP, switchIP, param);
			if(authorizationResult == 1   ) {
				actualDuration = ((Long)param.get("ACTUAL_TIME" )).longValue();
				soundedDuration = ((Long)param.get("SOUNDED_TIME")).longValue();
				orgAccountID = ((Long)param.get("ACCOUNT_ID")).longValue();
				SetVar(destNumber);
				
				logger.debug("AnnounceMinute:" + announceMinute);
				logger.debug("SoundedDuration:" + soundedDuration);
				// Example: 3725 s says 1 hours, leaves 125, says 2 minutes, leaves 5, says 5
				// seconds; because the tests are strict, exactly 3600 is said as 60 minutes.
				if(announceMinute && soundedDuration > 0) {
					Playback("vm-youhave");
					if(soundedDuration > 3600 ) {
					 sayNumber(Integer.toString((int)soundedDuration /3600));
					 Playback("hours");
					 soundedDuration = soundedDuration %3600;
					}
					if(soundedDuration > 60 ) {
					 sayNumber(Integer.toString((int)soundedDuration /60));
					 Playback("minutes");
					 soundedDuration = soundedDuration %60;
					} 
					if(soundedDuration > 0   ) {
					 sayNumber(Integer.toString((int)soundedDuration ));
					 Playback("seconds");
					}
				}

			} else{
				Playback("you-dialed-wrong-number");
				hangUp();
				return;
			}
		}else{	
			Playback("please-try-again-later");
			Playback("vm-goodbye");
			hangUp();
			return;
		}

		 // The full dialed number is passed; calling-ID stripping happens inside routing.
		 routeAGI_service(  switchIP,  callerID, destNumber, originatingIP , musicUntillConnect   );
	

	}

	/**
	 * Builds an ordered route list from destination prefixes and then tries each route; if the
	 * switch is unknown, it returns without sending HANGUP.
	 */
	public void routeAGI_service( String p_switchIP ,String callerID ,String dialedNumber, String originatingIP ,boolean musicUntillConnect) {
	
		
		long start = 0;

		// Measure server latencies


			start = System.currentTimeMillis();
			logger.debug("BEGIN: service :" + start  );
	
		logger.debug("Get an Agi Request"  );

		// Getting gateway IP who send this message
		String switchIP = p_switchIP;
		logger.debug("Switch IP: " + switchIP  );

		// -1 means the switch address has no shared-secret entry.
		long switchID = SharedSecret.getInstance().getSharedSecretID(switchIP);

		if(switchID == -1) {
			logger.debug("NO Shared Secret Entry found for the switch ip :" + switchIP  );
			return;
		}
		
		GatewayDTO gatewayDTO  ;
		ArrayList routeList = new ArrayList();
		HashMap routeListMap = new HashMap();

		DestinationDTO destinationDTO;
		
		
		RouteDTO lastHit   = null;
		


		// STEP 1. get Client's Calling ID List
		// STEP 2. get lconger length callingIDs
		String dialedNumberWithoutCallingID =dialedNumber;
		// Keeps the longest calling ID that prefixes the number; with IDs "00" and "0011", dialing
		// "00114455" routes on "4455".
		if(orgAccountID != -1 ) {

			String callingID = null;
			ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgAccountID);
			if(allCallingIDList != null) {
				for(int i = 0; i < allCallingIDList.size(); i++) {
					String temp = (String)allCallingIDList.get(i);
					if(dialedNumber.startsWith(temp)) {
						if(callingID == null || callingID.length() < (temp).length() ){
						callingID= temp;
						}
					}
				}// end of for loop
			} // end of if
			// STEP 3 - dedl with dialedNumberWithoutCallingID
			if(callingID != null) {
				dialedNumberWithoutCallingID = dialedNumber.substring(callingID.length());

			}

		} // end of calling ID digit stripping		

		logger.debug("dialedNumberWithoutCallingID: " +dialedNumberWithoutCallingID );
		// Climbs parent accounts until one has any route or the chain ends at -1.
		while(      ( orgAccountID != -1 )&&( !RouteRepository.getInstance().isClientHaveRoute(orgAccountID) )   ) {
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgAccountID);
			if(clientDTO != null) {
				orgAccountID = clientDTO.getParentAccountNo();
			} else {
				orgAccountID = -1;
			}
		}




		// Restarts the prefix search for the parent account whenever an account yields no routes
		// at all.
		while(true) {

			// Tries prefixes from longest to shortest, capped at the number's length; for "4455"
			// with a maximum code length of 6, it tries "4455", "445", "44", "4".
			int codeLength = DestinationRepository.getInstance().getMaxDestinationCodeLength();
			int dialedNumberLength = dialedNumberWithoutCallingID.length();
			if(codeLength > dialedNumberLength  ) {
				codeLength = dialedNumberLength;
			}
			while(codeLength > 0) {


				destinationDTO = DestinationRepository.getInstance().getDestination(dialedNumberWithoutCallingID.substring(0,codeLength));
				if(destinationDTO == null) {
					codeLength--;	
					continue;
				}
				// now we find destination
				ArrayList tempRouteList = RouteRepository.getInstance().getRouteByClientSwitchID(orgAccountID  ,switchID 	,  destinationDTO.m_destinationID);
				if(tempRouteList == null ) {
					codeLength--;	
					continue;
				}
				RouteDTO routeDTO;
				


				// I am implementing ROUND ROBIN from here with cache
				for(int i = 0; i < tempRouteList.size(); i++) {

					routeDTO = (RouteDTO)tempRouteList.get(i);
					// the account ID is offset numerically by 59; a colon, not route.agi's semicolon,
					// separates it from the destination code
					String key = orgAccountID + 59L + ":" + destinationDTO.m_destinationCode + ';' + routeDTO.priority;	
					lastHit = (RouteDTO)RoutingAGI.lastDestinationGatewayMap.get(key);

					int firstSamePriorityIndex = i;
					int lastSamePriorityIndex = tempRouteList.size() -1;
					int lastHitIndex = firstSamePriorityIndex - 1; // stays before the group when the last hit is gone
					if(lastHit != null) {
						RouteDTO tempRoute;
						ArrayList roundRobinList = new ArrayList();
						for(int j =firstSamePriorityIndex; j <= lastSamePriorityIndex; j++){
							tempRoute  = (RouteDTO)tempRouteList.get(j);
							if(lastHit.priority != tempRoute.priority ) {
								lastSamePriorityIndex  = j-1;
								break;
							}
							if(tempRoute.getRouteID() == lastHit.getRouteID() ) {
								lastHitIndex = j;
							}
						} // end os priority index finder

						// Rotation example: a run at indexes 2..4 with the last hit at 3 becomes
						// [4, 2, 3], and route 4 is stored as the new last hit; if the last hit is
						// not in the run, the order stays the same.
						for(int k =lastHitIndex+1 ; k <= lastSamePriorityIndex; k++ ) {
							roundRobinList.add(tempRouteList.get(k) );
						}
						for(int k =firstSamePriorityIndex; k <= lastHitIndex ; k++ ) {
							roundRobinList.add(tempRouteList.get(k) );
						}
						int l = firstSamePriorityIndex;
						for(int k = 0; k < roundRobinList.size() ; k++,l++) {
							// Guards against writing past the list end.
							if(l < tempRouteList.size()) {
							tempRouteList.set(l,roundRobinList.get(k));
							}else{
								break;
							}
						}// end of round robin list process

						// in this case the last hit moves to the first route of the rotated list
						RoutingAGI.lastDestinationGatewayMap.put(key ,roundRobinList.get(0));
						i = lastSamePriorityIndex;
					}// end if last hit is not null
					else{

						// On the first use of a key, it records the run's first route and advances
						// i to the run's last index.
						RoutingAGI.lastDestinationGatewayMap.put(key ,tempRouteList.get(i));
						for(	;		(i < tempRouteList.size()-1);i++){
							RouteDTO routeDTO1  = (RouteDTO)tempRouteList.get(i);
							RouteDTO routeDTO2= (RouteDTO)tempRouteList.get(i+1);
							if(routeDTO1.priority != routeDTO2.priority) {
								break;
							}
						}

					}


				}// end of creating round robin list

				// copy new tempRouteList to routeList

				int i = 0;
				// Adds routes in list order; a route already present, by the map's key equality,
				// keeps its earlier position.
				for(i = 0; i < tempRouteList.size(); i++) {
					routeDTO = (RouteDTO)tempRouteList.get(i);
					if(   routeListMap.get(routeDTO) == null) {
						routeListMap.put(routeDTO,routeDTO);
						routeList.add(routeDTO);
					}
				}

				// now I shall decide on destination
				String useLongestDest = RadiusConfiguration.getInstance().getConfigurationValue(21);
				if( ( useLongestDest == null) ||( Long.parseLong(useLongestDest) != 1) ) {	
					codeLength--;
					continue;
				}
				break;			
			}// end od destination code reduction

			// Only an empty result moves to the parent account; any routes found at some prefix
			// end the outer loop.
			if(		( routeList.size() == 0)    )  {
				if(  orgAccountID != -1 ) {
					ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgAccountID);
					if(clientDTO != null) {
						orgAccountID = clientDTO.getParentAccountNo();
					} else {
						orgAccountID = -1;
					}

					continue;
				} else{ // no parent client left
					break;
				}
			} // routelist size is 0  
			break;	
		} // end of while(true) for withi

		logger.debug("RouteList size: " + routeList.size());


		
		for(int i =0 ; i < routeList.size(); i++) {
			RouteDTO routeDTO = (RouteDTO)routeList.get(i);

			gatewayDTO = GatewayRepository.getInstance().getGateway(routeDTO.getTerminatingGWID());
			logger.debug(gatewayDTO.m_gatewayIP  );
		}


		// Measure server latencies
		long end = System.currentTimeMillis();
		logger.debug("End Finding Rout:" + end);
		logger.debug("Time Required to calculate routes:" + (end - start) + " ms "  );

		int reply = 0;
		boolean successfulCall = false;
	
		for(int i = 0; i < routeList.size(); i++) {
			RouteDTO dto = (RouteDTO)routeList.get(i); 

			gatewayDTO = GatewayRepository.getInstance().getGateway(dto.getTerminatingGWID());

			// Routes failing RoutingAGI.checkCapacity are skipped without dialing.
			if(RoutingAGI.checkCapacity( dto,  gatewayDTO  , switchIP)) {

				logger.debug("Protocol ID: " + dto.getRoutingProtocolID() );

				//	now check the digit manipulation in dialed number 
				String dialedNumberAfterPrefixStrip = dialedNumberWithoutCallingID;

				if(dto.m_stripDigits > 0 ) {

					// Example: m_stripDigits 2 turns "4455" into "55"; the route prefix, if any,
					// is prepended afterwards.
					dialedNumberAfterPrefixStrip = dialedNumberWithoutCallingID.substring(dto.m_stripDigits);
				}

				logger.debug("dialedNumber after digit Strip:"+   dialedNumberAfterPrefixStrip );


				// The Dial options are a 60-second ring timeout, optional music while ringing, and
				// S() capping the connected time at actualDuration seconds.
				String timeoutAndMusic = null;
				if(musicUntillConnect ) {
					timeoutAndMusic = "|60|m";
				} else{
					timeoutAndMusic = "|60";
				}
				
				
				if(dto.getPrefix()== null) {
				
				

					// Protocol 1 dials SIP and 2 dials H323; any other ID sends nothing and leaves
					// reply as it was.
					if(dto.getRoutingProtocolID() == 1) {
						reply = exec("Dial","SIP/" + dialedNumberAfterPrefixStrip + '@' + gatewayDTO.getGatewayIP() + ':' +dto.getTerminatingPort() +timeoutAndMusic + "|S("+actualDuration +")" );
					}else if(dto.getRoutingProtocolID() == 2) {
						reply = exec("Dial","H323/" + dialedNumberAfterPrefixStrip + '@' + gatewayDTO.getGatewayIP() + ':' +dto.getTerminatingPort() +timeoutAndMusic + "|S("+actualDuration +")"   );
					}
				}else{
					if(dto.getRoutingProtocolID() == 1) {
						reply = exec("Dial","SIP/" + dto.getPrefix() +dialedNumberAfterPrefixStrip + '@' + gatewayDTO.getGatewayIP() + ':' +dto.getTerminatingPort()+timeoutAndMusic + "|S("+actualDuration +")");
					}else if(dto.getRoutingProtocolID() == 2) {
						reply = exec("Dial","H323/" + dto.getPrefix()+dialedNumberAfterPrefixStrip + '@' + gatewayDTO.getGatewayIP() + ':' +dto.getTerminatingPort()+timeoutAndMusic + "|S("+actualDuration +")");

					}
				}
				// Only -1 stops the loop. exec also returns -1 when no result line arrives or
				// parsing fails, so those cases stop the search too.
				if(reply == -1) {
					successfulCall  = true;
					break;
				}else{
					successfulCall = false;
				}
			}

		}
		// HANGUP is sent only if no route returned -1.
		if(!successfulCall  ) {
			hangUp();
		}


	
	 }// end of routeAGI_service function
	
	
	



	/**
	 * Polls up to 3000 times with 20 ms sleeps and parses everything after the first '=' as the
	 * result; "200 result=0" returns 0, while trailing text makes parseInt throw and the catch
	 * returns -1.
	 */
	int exec(String command, String option) {


		int reply = -1;
		String createCommand = "EXEC " + command + " " + option;
		logger.debug("sending:" + createCommand);
		send((createCommand + "\n").getBytes());

		byte[] response = new byte[1024];
		String resp = null;
		int available = 0;
		try {
			for (int i = 0; i < 3000; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					resp = new String(response);
					logger.debug("got result in Exec:" +resp);
					if (resp.indexOf("200 result=") > -1) {
						String resultCode = resp.substring(resp.indexOf("=") + 1).trim();
						reply = Integer.parseInt(resultCode);						
						return reply;
					}
				} else {
					Thread.sleep(20);
				}
			}
		}catch(Exception ex) {
			return reply;
		}
		return reply;
	}

	/**
	 * Waits up to 200 polls of 5 ms and returns quietly whether or not a result arrives.
	 */
	void hangUp() {
		String hangUP = "HANGUP\n";
		send(hangUP.getBytes());
		byte[] response = new byte[50];
		String resp = null;
		int available = 0;
		try{
			for (int i = 0; i < 200; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					resp = new String(response);
					if (resp.indexOf("200 result") > -1) {
						logger.debug("Got HangUp Result:" + resp);
						return;
					}
				} else {
					Thread.sleep(5);
				}
			}
		}catch(Exception ex){
			return;
		}

	}

	/**
	 * Sends the number with an empty escape-digit string, and returns on the first available reply
	 * bytes without reading their content.
	 */
	void sayNumber(String number) {

		String sayNumber= "SAY NUMBER \"" + number+ "\"  \""+"\"\n";
		send(sayNumber.getBytes());
		byte[] response = new byte[50];
		int available = 0;
		try{
			for (int i = 0; i < 1000; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					return;
				}else {
					Thread.sleep(5);
				}
			}
		}catch(Exception e){

		}

	}

	/**
	 * Treats any reply bytes as completion; gives up silently after 1000 polls of 5 ms.
	 */
	void answer() {
		String answer = "ANSWER\n";
		send(answer.getBytes());
		byte[] response = new byte[1024];
		int available = 0;
		try {
			for (int i = 0; i < 1000; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					return;
				}else{
					Thread.sleep(5);				
				}
			}
		}catch(Exception e) {

		}
	}

	/**
	 * The file name is sent unquoted; any reply counts as finished playback.
	 */
	void Playback(String fileName) {

		String createCommand = "EXEC Playback " +fileName+ "\n";
		send(createCommand.getBytes());

		byte[] response = new byte[200];
		int available = 0;
		try{
			for (int i = 0; i < 1000; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					return ;

				}else{
					Thread.sleep(5);
				}
			}
		}catch(Exception e){

		}
	}

	/**
	 * Stores the destination in the channel variable DNID, waiting up to 2000 polls for any reply.
	 */
	void SetVar(String destNumber ) {

		String createCommand = "EXEC Set DNID="+destNumber +"\n" ;
		send(createCommand.getBytes());

		byte[] response = new byte[50];
		int available = 0;
		try{
			for (int i = 0; i < 2000; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					return;
				}else{
					Thread.sleep(5);
				}
			}
		}catch(Exception e){
		}
	}

	/**
	 * Returns on the first reply bytes without checking whether the result reports success.
	 */
	void setCallerID(String callerID ){
		String setCallerID= "SET CALLERID \""+callerID+"\"\n";
		send(setCallerID.getBytes());

		byte[] response = new byte[50];
		int available = 0;		
		try{
			for(int i=0; i<1000;i++){
				if ((available =iStream.available())>0) {
					iStream.read(response,0,available);
					return;
				}else{
					Thread.sleep(5);
				}
			}
		}catch(Exception e){

		}
	}




	/**
	 * Polls timeout times with 5 ms sleeps, so 10000 can wait about 50 s. For "200 result=12345
	 * (timeout)", the '(' search starts at index 10 and finds 17, so substring(11,17) trims to
	 * "12345". Without '(', it reads to the buffer end, and trim drops the trailing zero bytes. It
	 * returns null when no result line arrives.
	 */
	String getData(String filename , int timeout , int maxDigits ) {
		String data= null;
		String getData= "GET DATA \""+filename+"\" " + timeout+ " "+ maxDigits +"\n";
		send( getData.getBytes());         
		byte[] response = new byte[200];
		String resp = null;
		int available = 0;
		try{
			for(int i=0; i<timeout;i++){
				if ((available =iStream.available())>0) {
					iStream.read(response,0,available);
					resp = new String(response);
					logger.debug("respose for get data:" + resp);
					int indexOfequal = resp.indexOf("200 result=")  ;
					if( indexOfequal > -1) { 
						int  lastIndex = resp.indexOf("(",indexOfequal  + 10);
						if(( lastIndex == -1)|| ( lastIndex <indexOfequal  + 10 )) {
							lastIndex = resp.length();
						}
						data = resp.substring(indexOfequal +11 ,lastIndex).trim(); 
						logger.debug("got data:" + data);
						return data; 
					}

				}else{
					Thread.sleep(5);
				}
			}
		}catch(Exception ex){
			return data;
		}
		return data;	
	}

	/**
	 * Builds six random digits as a long, so leading zeros are lost; digits 0,0,4,1,2,3 give
	 * "4123".
	 */
	public String getRandomCallerID() {

		
		Random rnd = new Random();
		long retValue = 0;
		
		for(int i = 0; i < 6; i++ ) {
			retValue = retValue * 10 + rnd.nextInt(10);
		}
		return "" + retValue; 
	}
	


	/**
	 * Write failures are only logged, and the caller then polls until its loop ends.
	 */
	public void send(byte[] data) {
		try {
			if (oStream != null) {
				oStream.write(data);
				oStream.flush();
			}
		} catch (Exception x) {
			logger.error("Could not send data from basic calling card agi  ");
		}
	}

}
