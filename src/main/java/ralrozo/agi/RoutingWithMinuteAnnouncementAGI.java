/*
 * Answers one Asterisk AGI request over an already open switch socket and decides where the call
 * goes. It first tries direct PIN-to-PIN calls, then the DID's target accounts, and only then
 * billed routing. Billed routing checks the switch's shared-secret entry and authorizes the
 * caller, who hears the minutes they can talk. It then picks destination routes by longest prefix,
 * rotates routes of equal priority, and dials them in order. Every step is a blocking AGI command
 * written through send() and answered by polling iStream, so commands must go one at a time in the
 * order the dialogue needs.
 */
package ralrozo.agi;

import callroute.RouteDTO;
import callroute.RouteRepository;

import client.CallerIDRepository;
import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.utils.MessageParser;
import com.zenratix.utils.RadiusConfiguration;

import destination.DestinationDTO;
import destination.DestinationRepository;

import did.DIDRepository;

import gateway.GatewayDTO;
import gateway.GatewayRepository;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pin.PinDTO;
import pin.PinRepository;

import voicemail.VoiceMailRepository;

/**
 * This class has the functionality to play the call duration to the Originating
 * caller
 *
 */

public class RoutingWithMinuteAnnouncementAGI {

	/**
	 * Socket and streams are set by the four-argument constructor; every AGI helper below reads
	 * replies from iStream and writes through send().
	 */
	Logger logger = LoggerFactory.getLogger(RoutingWithMinuteAnnouncementAGI.class);
	Socket socket;
	InputStream iStream;
	OutputStream oStream;
	/**
	 * service declares its own local actualDuration, so the Dial strings read that local value,
	 * not this field.
	 */
	long actualDuration = 0;

	/**
	 * Does the whole request inside the constructor: service runs to completion before the streams
	 * are closed.
	 */
	public RoutingWithMinuteAnnouncementAGI(Socket socket, InputStream inputStream, OutputStream outputStream,
			String req) {

		this.socket = socket;
		this.iStream = inputStream;
		this.oStream = outputStream;

		service(req);

		try {
			iStream.close();
			oStream.close();

		} catch (Exception e) {

		}

		// With oStream null, any later send() call writes nothing instead of throwing.
		iStream = null;
		oStream = null;
	}

	public RoutingWithMinuteAnnouncementAGI() {

	}

	/**
	 * Follows three paths in order, PIN call, DID targets, then billed routing, and returns as
	 * soon as one of them handles the call.
	 */
	public void service(String req) {
		long start = System.currentTimeMillis();
		logger.debug("BEGIN: service :" + start);
		String originatingIP = MessageParser.getOriginatingIP(req);
		long orgAccountID = -1;

		logger.debug("Get an Agi Request");
		// The switch's address is both the shared-secret lookup key and the IP passed to
		// authorization and capacity checks.
		String switchIP = socket.getInetAddress().getHostAddress();
		logger.debug("Switch IP: " + switchIP);

		// Get Caller ID
		String callerID = MessageParser.getCallerID(req);
		logger.debug("Caller ID: " + callerID);

		// Get UserName
		String username = callerID;
		logger.debug("User Name: " + username);

		// Get Dialed Number
		String dialedNumber = MessageParser.getDnid(req);
		logger.debug("Dialed Number: " + dialedNumber);

		String callerPIN = null;
		String callerSerial = null; // will be populated in the second step
		String calledPIN = null;
		String calledSerial = null;
		calledSerial = MessageParser.getExtension(req);
		logger.debug("Called Extension : " + calledSerial);

		// Without a DNID the called extension becomes the dialed number for the DID and routing
		// lookups.
		if (dialedNumber == null)
			dialedNumber = calledSerial;

		// The called extension is looked up as a PIN; only when it is one does the direct PIN path
		// below run.
		PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(calledSerial);
		if (pinDTO != null) // Call Comes to PinNO (both Org or Terminator)
		{
			logger.debug("Got called Party PIN" + pinDTO.pinNO);
			calledPIN = pinDTO.pinNO;

			// caller party check is caller party from PIN ???
			callerPIN = username;
			logger.debug("Got Caller PIN " + callerPIN);

			// The caller ID itself is tried as a PIN; a match dials straight to the called PIN.
			PinDTO callerPINDTO = PinRepository.getInstance().getPinByPinNO(callerPIN);
			if (callerPINDTO != null) // if found the caller id exists with the
										// pin no
			{
				logger.debug("Got caller PinDTO");
				callerSerial = callerPINDTO.pinSerialNO;
				logger.debug("Got Caller Serial" + callerSerial);

				// The caller ID shown to the called party becomes the caller's PIN serial.
				setCallerID(callerSerial);
				logger.debug("Caller Serial : " + callerSerial + " and caller PIN:" + callerPIN);
				logger.debug("Called Serial : " + calledSerial + " and called PIN:" + calledPIN);

				int result = exec("Dial", "SIP/" + calledPIN);

				logger.debug("exec(\"Dial\", \"SIP/\" + calledPIN); returned :" + result);
				// Voicemail or hangup follows only when Dial returned something other than -1;
				// with -1 the method simply returns.
				if (result != -1) {
					if (VoiceMailRepository.getInstance().voiceMailExists(pinDTO.pinAccountID)) {
						logger.debug("Going for voice mail");
						exec("VoiceMail", calledPIN + "@default");
					} else
						hangUp();
				}
				return;
			}

			// A caller ID that is not a PIN may still be allowed if it maps to an account with a
			// client record.
			long accountID = CallerIDRepository.getInstance().getAccountID(callerPIN);
			if (accountID != -1) {
				ClientDTO clientDTO = ClientRepository.getInstance().getClient(accountID);
				if (clientDTO != null) {
					logger.debug("Got callerID Client");

					logger.debug("Called Serial : " + calledSerial + " and called PIN:" + calledPIN);

					int result = exec("Dial", "SIP/" + calledPIN);

					logger.debug("exec(\"Dial\", \"SIP/\" + calledPIN); returned :" + result);
					if (result != -1) {
						if (VoiceMailRepository.getInstance().voiceMailExists(pinDTO.pinAccountID)) {
							logger.debug("Going for voice mail");
							exec("VoiceMail", calledPIN + "@default");
						} else
							hangUp();
					}
					return;
				}
			}
		}

	// Get the target clients of the DID
		try {
			// Any exception in the DID branch is logged and control falls through to billed
			// routing.
			ArrayList targetClientList = DIDRepository.getInstance().getTargetClientAccountIDListByDIDNO(dialedNumber);
			if (targetClientList != null) {
				String lastDIDPIN = null;
				long lastDIDPINAccountID = -1;
				// sequential search till found
				for (int i = 0; i < targetClientList.size(); i++) {
					// Targets are dialed one after another in list order, and a Dial result of -1
					// ends the method at once.
					Long clientAccountID = (Long) targetClientList.get(i);

					// check if pin target first
					PinDTO pinDTO1 = PinRepository.getInstance().getPinByAccountID(clientAccountID);
					// Accounts without a PIN are dialed by their last registered caller ID, and
					// are skipped when they have none.
					if (pinDTO1 == null) {
						// check for not last caller ID there can be more than
						// one caller ID
						String clientCallerID = CallerIDRepository.getInstance().getLastCallerID(clientAccountID);
						if (clientCallerID != null) {
							lastDIDPIN = clientCallerID;
							lastDIDPINAccountID = clientAccountID;
							int result = exec("Dial", "SIP/" + clientCallerID);
							logger.debug("exec(\"Dial\", \"SIP/" + clientCallerID + "); returned :" + result);
							if (result == -1)
								return;
						}
					} else // match of PIN
					{
						// The last dialed target is remembered so voicemail can go to it after the
						// loop.
						lastDIDPIN = pinDTO1.pinNO;
						lastDIDPINAccountID = pinDTO1.pinAccountID;
						int result = exec("Dial", "SIP/" + pinDTO1.pinNO);
						logger.debug("exec(\"Dial\", \"SIP/" + pinDTO1.pinNO + "); returned :" + result);
						if (result == -1)
							return;
					}
				}

				// A non-empty target list always ends the method here, even when no target could
				// be dialed.
				if (targetClientList.size() > 0)
				{
					if(lastDIDPIN != null)
					{
						if(VoiceMailRepository.getInstance().voiceMailExists(lastDIDPINAccountID))
						{
							logger.debug("Going for voice mail");
							exec("VoiceMail", lastDIDPIN+"@default");
						}else
							hangUp();
					}
					return;
				}
			}

		} catch (Exception ex) {
			logger.error("Exception while getting the DID clients", ex);
		}

		// check if shared secret is valid : only valid for routing. So it will
		// bnot work for pin related number
		long switchID = SharedSecret.getInstance().getSharedSecretID(switchIP);
		// Without a shared-secret entry the method returns without sending HANGUP.
		if (switchID == -1L) {
			logger.debug("NO Shared Secret Entry found for the switch ip :" + switchIP);
			return;
		}

		// The dialed number is later inserted into an EXEC Dial line, where '|' splits arguments
		// and a line break ends the command. Such numbers are refused before authorization.
		if (dialedNumber != null && containsCommandSeparator(dialedNumber)) {
			logger.debug("Dialed number contains AGI command separators: " + dialedNumber);
			hangUp();
			return;
		}

		// authorizeOriginatingClient fills this map; only ACTUAL_TIME and ACCOUNT_ID are read
		// back, both as Long.
		HashMap param = new HashMap();

		// Authorize the Origination Client
		int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(username, dialedNumber,
				callerID, null, originatingIP, switchIP, param);

		logger.debug("Authorization Result:" + authorizationResult);

		// This local shadows the field and feeds the S() option of every Dial below.
		long actualDuration = 0;

		switch (authorizationResult) {
		case -1: {
			logger.debug("Originating client not found");
			break;
		}
		case -2: {
			logger.debug("balance zero or negative");
			break;
		}
		case -3: {
			logger.debug("invalid number dialed. Rate not assigned");
			break;
		}
		case -4: {
			logger.debug("insufficient balance");
			break;
		}
		case -5: {
			logger.debug("Autherization Failed");
			break;
		}
		case -6: {
			logger.debug("Account Blocked");
			break;
		}
		case -7: {
			logger.debug("PIN BUSY");
			break;
		}
		case -8: {
			logger.debug("Autherization Failed");
			break;
		}
		case 1: {
			logger.debug("Client Authorized. User Name :" + callerID);
			actualDuration = (Long) param.get("ACTUAL_TIME");
			Playback("vm-youhave");
			// Whole minutes are announced with the remainder dropped: an ACTUAL_TIME of 1830 is
			// spoken as 30.
			sayNumber(Long.toString(actualDuration / 60));
			Playback("minutes");
			break;
		}

		}

		// Every negative code only logs in the switch above; this check is what hangs those calls
		// up.
		if (authorizationResult != 1) {
			hangUp();
			return;
		}

		// The caller is shown a random six-digit ID, and the real caller ID is stored under it in
		// AGIServer.callerIDMapping.
		String newCallerID = getRandomCallerID();

		AGIServer.callerIDMapping.put(newCallerID, callerID);

		setCallerID(newCallerID);

		orgAccountID = (Long) param.get("ACCOUNT_ID");
		logger.debug("client account ID: " + orgAccountID);

		ArrayList<RouteDTO> routeList = new ArrayList<RouteDTO>();

		HashMap routeListMap = new HashMap();

		// Stays equal to the dialed number unless one of the account's calling IDs is a prefix of
		// it.
		String dialedNumberWithoutCallingID = dialedNumber;

		if (orgAccountID != -1) {
			String callingID = null;

			ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgAccountID);

			if (allCallingIDList != null) {
				for (int i = 0; i < allCallingIDList.size(); i++) {
					String temp = (String) allCallingIDList.get(i);

					// The longest matching calling ID wins: with "88" and "8801" listed and
					// "8801712345" dialed, "8801" is stripped, leaving "712345".
					if (dialedNumber.startsWith(temp)) {
						if ((callingID == null) || (callingID.length() < temp.length()))
							callingID = temp;
					}
				}
			}

			if (callingID != null)
				dialedNumberWithoutCallingID = dialedNumber.substring(callingID.length());
		}

		logger.debug("dialedNumberWithoutCallingID: " + dialedNumberWithoutCallingID);

		// Origination Client
		while ((orgAccountID != -1) && (!(RouteRepository.getInstance().isClientHaveRoute(orgAccountID)))) {
			// Climbs the parent chain until an account with routes is found; a missing client ends
			// the climb with -1.
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgAccountID);
			if (clientDTO != null)
				orgAccountID = clientDTO.getParentAccountNo();
			else
				orgAccountID = -1;
		}

		// Each pass searches destinations for the current account, and a pass that finds no route
		// moves up to the parent and tries again.
		while (true) {
			// Codes are tried longest first, capped at the number's length; for "712345" with a
			// maximum of 8 the tries are 6, 5, ... 1 digits.
			int codeLength = DestinationRepository.getInstance().getMaxDestinationCodeLength();
			int dialedNumberLength = dialedNumberWithoutCallingID.length();

			if (codeLength > dialedNumberLength)
				codeLength = dialedNumberLength;

			while (codeLength > 0) {
				DestinationDTO destinationDTO = DestinationRepository.getInstance()
						.getDestination(dialedNumberWithoutCallingID.substring(0, codeLength));

				// Prefixes with no destination, or with no route for this account and switch, step
				// down one digit and skip the configuration check.
				if (destinationDTO == null) {
					codeLength--;
					continue;
				}

				ArrayList tempRouteList = RouteRepository.getInstance().getRouteByClientSwitchID(orgAccountID,
						switchID, destinationDTO.m_destinationID);

				if (tempRouteList == null) {
					codeLength--;
					continue;
				}

				// Walks the route list one priority group at a time, so routes that share a
				// priority must be adjacent.
				for (int i = 0; i < tempRouteList.size(); i++) {
					RouteDTO routeDTO = (RouteDTO) tempRouteList.get(i);

					// as in the calling cards: the account ID offset by 59, then a colon
					String key = orgAccountID + 59 + ":" + destinationDTO.m_destinationCode + ';' + routeDTO.priority;
					// The key is built by arithmetic before concatenation: account 100 gives
					// "159:" followed by the destination code, ';' and the priority.
					RouteDTO lastHit = (RouteDTO) RoutingAGI.lastDestinationGatewayMap.get(key);
					int firstSamePriorityIndex = i;
					int lastSamePriorityIndex = tempRouteList.size() - 1;

					// stays before the group when the last hit is gone
					int lastHitIndex = firstSamePriorityIndex - 1;

					// A stored last hit rotates the group so the route after it comes first. With
					// group A, B, C and last hit B, the order becomes C, A, B and C is stored.
					if (lastHit != null) {
						// sequencing
						ArrayList roundRobinList = new ArrayList();

						// Finds where the group ends (the first route whose priority differs) and
						// where the last hit sits in it.
						for (int j = firstSamePriorityIndex; j <= lastSamePriorityIndex; j++) {
							RouteDTO tempRoute = (RouteDTO) tempRouteList.get(j);

							if (lastHit.priority != tempRoute.priority) {
								lastSamePriorityIndex = j - 1;
								break;
							}

							// If the last hit is no longer in the group, lastHitIndex stays one
							// before the group and the order is unchanged, with its first route
							// stored.
							if (tempRoute.getRouteID() == lastHit.getRouteID())
								lastHitIndex = j;
						}

						for (int k = lastHitIndex + 1; k <= lastSamePriorityIndex; k++)
							roundRobinList.add(tempRouteList.get(k));

						for (int k = firstSamePriorityIndex; k <= lastHitIndex; k++)
							roundRobinList.add(tempRouteList.get(k));

						// The rotated group is written back over the same index range of
						// tempRouteList.
						for (int k = 0, l = firstSamePriorityIndex; k < roundRobinList.size()
								&& l < tempRouteList.size(); k++, l++) {
							tempRouteList.set(l, roundRobinList.get(k));
						}

						RoutingAGI.lastDestinationGatewayMap.put(key, roundRobinList.get(0));

						// Jumps to the group's last index so the outer i++ starts the next group.
						i = lastSamePriorityIndex;
					} else {
						// With no stored hit the group keeps its order, its first route is
						// recorded, and i moves to the group's last index.
						RoutingAGI.lastDestinationGatewayMap.put(key, tempRouteList.get(i));

						for (; i < tempRouteList.size() - 1; i++) {
							RouteDTO routeDTO1 = (RouteDTO) tempRouteList.get(i);
							RouteDTO routeDTO2 = (RouteDTO) tempRouteList.get(i + 1);

							if (routeDTO1.priority != routeDTO2.priority)
								break;
						}
					}
				}

				// Routes from every matched prefix are appended in order, and the map keeps only
				// the first occurrence of each RouteDTO.
				for (int i = 0; i < tempRouteList.size(); i++) {
					RouteDTO routeDTO = (RouteDTO) tempRouteList.get(i);

					if (routeListMap.get(routeDTO) == null) {
						routeListMap.put(routeDTO, routeDTO);

						routeList.add(routeDTO);
					}
				}

				// configuration 21: use the longest matching destination only
				String useLongestDest = RadiusConfiguration.getInstance()
						.getConfigurationValue(21L);

				// Setting -1 and then decrementing ends the prefix loop after the first
				// destination that had routes.
				if ((useLongestDest != null) && (Long.parseLong(useLongestDest) == 1L))
					codeLength = -1;

				codeLength--;
			}

			// fall back to the parent client
			if ((routeList.size() == 0) && (orgAccountID != -1)) {
				// Routing falls back to the parent only when nothing was found; once any route
				// exists the search ends.
				ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgAccountID);
				if (clientDTO != null)
					orgAccountID = clientDTO.getParentAccountNo();
				else
					orgAccountID = -1;
			} else
				break;
		}

		logger.debug("RouteList size: " + routeList.size());
		// Logs the gateway IP of every candidate route before dialing.
		for (int i = 0; i < routeList.size(); i++) {
			RouteDTO routeDTO = routeList.get(i);

			GatewayDTO gatewayDTO = GatewayRepository.getInstance().getGateway(routeDTO.getTerminatingGWID());

			logger.debug(gatewayDTO.m_gatewayIP);
		}

		long end = System.currentTimeMillis();
		logger.debug("End Finding Rout:" + end);

		logger.debug("Time Required to calculate routes:" + (end - start) + " ms ");

		int reply = 0;

		boolean successfulCall = false;

		// Routes are tried in list order; a route whose gateway fails RoutingAGI.checkCapacity is
		// skipped without dialing.
		for (int i = 0; i < routeList.size(); i++) {
			RouteDTO dto = routeList.get(i);
			GatewayDTO gatewayDTO = GatewayRepository.getInstance().getGateway(dto.getTerminatingGWID());

			if (RoutingAGI.checkCapacity(dto, gatewayDTO, switchIP)) {
				logger.debug("Protocol ID: " + dto.getRoutingProtocolID());

				String dialedNumberAfterPrefixStrip = dialedNumberWithoutCallingID;

				// m_stripDigits drops that many leading digits: stripping 2 from "712345" leaves
				// "2345".
				if (dto.m_stripDigits > 0)
					dialedNumberAfterPrefixStrip = dialedNumberWithoutCallingID.substring(dto.m_stripDigits);

				logger.debug("dialedNumber after digit Strip:" + dialedNumberAfterPrefixStrip);

				// protocol 1 is SIP, protocol 2 is H323
				if (dto.getPrefix() == null) {
					// Asterisk Dial arguments: 60 seconds to ring, and S(n) hangs up n seconds
					// after answer, so the call is capped at the authorized duration.
					if (dto.getRoutingProtocolID() == 1) {
						reply = exec("Dial", "SIP/" + dialedNumberAfterPrefixStrip + '@' + gatewayDTO.getGatewayIP()
								+ ':' + dto.getTerminatingPort() + "|60|S(" + actualDuration + ")");
					} else if (dto.getRoutingProtocolID() == 2) {
						reply = exec("Dial", "H323/" + dialedNumberAfterPrefixStrip + '@' + gatewayDTO.getGatewayIP()
								+ ':' + dto.getTerminatingPort() + "|60|S(" + actualDuration + ")");
					}
				} else {
					if (dto.getRoutingProtocolID() == 1) {
						reply = exec("Dial", "SIP/" + dto.getPrefix() + dialedNumberAfterPrefixStrip + '@'
								+ gatewayDTO.getGatewayIP() + ':' + dto.getTerminatingPort() + "|60|S("
								+ actualDuration + ")");
					}
					else if (dto.getRoutingProtocolID() == 2) {
						reply = exec("Dial", "H323/" + dto.getPrefix() + dialedNumberAfterPrefixStrip + '@'
								+ gatewayDTO.getGatewayIP() + ':' + dto.getTerminatingPort() + "|60|S("
								+ actualDuration + ")");
					}
				}

				// A reply of -1 stops the route loop and counts as the call having taken place, so
				// no HANGUP is sent.
				if (reply == -1) {
					successfulCall = true;
					break;
				} else
					successfulCall = false;
			}
		}

		if (!successfulCall) {
			hangUp();
		}
	}

	/**
	 * Only the four characters that can end or split an AGI command line are checked.
	 */
	private static boolean containsCommandSeparator(String value) {
		return value.indexOf('|') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0
				|| value.indexOf('"') >= 0;
	}

	/**
	 * Returns -1 when no "200 result=" line arrives within 3000 polls of 20 ms, about a minute, or
	 * when reading fails.
	 */
	int exec(String command, String option) {
		int reply = -1;
		String createCommand = "EXEC " + command + " " + option;
		logger.debug("sending:" + createCommand);
		send((createCommand + "\n").getBytes());
		// Only as many bytes as are available are read; unused buffer bytes stay zero and are
		// removed by trim below.
		byte[] response = new byte[1024];
		String resp = null;
		int available = 0;
		try {
			// Each poll that reads data without a result line still counts toward the 3000 tries.
			for (int i = 0; i < 3000; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					resp = new String(response);
					logger.debug("got result in Exec:" + resp);

					if (resp.indexOf("200 result=") > -1) {
						// Everything after the first '=' is parsed: "200 result=0" gives 0, while
						// trailing text after the number makes parseInt throw and -1 is returned.
						String resultCode = resp.substring(resp.indexOf("=") + 1).trim();
						reply = Integer.parseInt(resultCode);
						return reply;
					}
				} else
					Thread.sleep(20);
			}
		} catch (Exception ex) {
		}
		return reply;
	}

	/**
	 * Waits up to 200 polls of 5 ms, about a second, for the "200 result" reply, then returns
	 * either way.
	 */
	void hangUp() {
		String hangUP = "HANGUP\n";
		send(hangUP.getBytes());
		byte[] response = new byte[50];
		String resp = null;
		int available = 0;
		try {
			for (int i = 0; i < 200; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					resp = new String(response);
					if (resp.indexOf("200 result") > -1) {
						logger.debug("Got HangUp Result:" + resp);
						return;
					}
				} else
					Thread.sleep(5);
			}
		} catch (Exception ex) {
		}
	}

	// function for number to word
	void sayNumber(String number) {
		// The second, empty quoted argument is the SAY NUMBER escape digits, so no key interrupts
		// it.
		String sayNumber = "SAY NUMBER \"" + number + "\"  \"\"\n";
		send(sayNumber.getBytes());
		byte[] response = new byte[100];
		int available = 0;
		try {
			// Any bytes read count as the reply; the content is never checked, and the wait ends
			// after about five seconds.
			for (int i = 0; i < 1000; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					return;
				} else
					Thread.sleep(5);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Answers the channel and, like the other helpers, treats the first bytes read as the reply.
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
				} else
					Thread.sleep(5);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Plays a sound file without answering the channel first, using Playback's noanswer option.
	 */
	void Playback(String fileName) {
		String createCommand = "EXEC Playback " + fileName + "|noanswer\n";

		send(createCommand.getBytes());

		byte[] response = new byte[100];
		int available = 0;
		try {
			for (int i = 0; i < 1000; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					return;
				} else
					Thread.sleep(5);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the channel variable DNID through the Set application and waits up to about five
	 * seconds for any reply.
	 */
	void SetVar(String destNumber) {
		String createCommand = "EXEC Set DNID=" + destNumber + "\n";

		send(createCommand.getBytes());

		byte[] response = new byte[100];
		int available = 0;
		try {
			for (int i = 0; i < 1000; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					return;
				} else
					Thread.sleep(5);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The ID is sent quoted as a SET CALLERID command; the reply is read but not checked.
	 */
	void setCallerID(String callerID) {
		String setCallerID = "SET CALLERID \"" + callerID + "\"\n";
		send(setCallerID.getBytes());
		byte[] response = new byte[100];

		int available = 0;

		try {
			for (int i = 0; i < 1000; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					return;
				} else
					Thread.sleep(5);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Six random digits are built as a number, so leading zeros drop out: digits 0, 4, 2, 1, 7, 9
	 * give "42179".
	 */
	public static String getRandomCallerID() {
		Random rnd = new Random();
		long retValue = 0;
		for (int i = 0; i < 6; i++) {
			retValue = retValue * 10 + rnd.nextInt(10);
		}
		return "" + retValue;
	}

	/**
	 * Same command as the String overload, for numeric IDs.
	 */
	void setCallerID(long callerID) {
		String setCallerID = "SET CALLERID \"" + callerID + "\"\n";
		send(setCallerID.getBytes());
		byte[] response = new byte[50];
		int available = 0;

		try {
			for (int i = 0; i < 1000; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					return;
				} else
					Thread.sleep(5);
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Write failures are logged, not thrown, so callers keep polling for a reply that may never
	 * come.
	 */
	public void send(byte[] data) {
		try {
			if (oStream != null) {
				oStream.write(data);
				oStream.flush();
			}
		} catch (Exception x) {
			logger.error("Could not send data to  ", x);
		}
	}
}
