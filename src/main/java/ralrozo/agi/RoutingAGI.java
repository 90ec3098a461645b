/*
 * Handles one Asterisk AGI request on a connected socket and decides how to complete the call. A
 * dialed extension that matches a PIN is dialed directly over SIP. A number that matches a DID is
 * rung at each of its client accounts in turn. Any other call is authorized, given a random caller
 * ID, matched to a destination by longest prefix, and dialed through the routes of the caller's
 * account or of its nearest ancestor that has routes. service drives the whole flow, while exec,
 * hangUp and setCallerID each write one AGI command through send and poll the same input stream
 * for the reply, so they must run one after another on the connection. Equal-priority routes are
 * rotated across calls through a static map shared by all instances, and checkCapacity counts
 * running calls in the database before each route is dialed.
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
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.MessageParser;
import com.zenratix.utils.RadiusConfiguration;
import com.reve.db.manager.DatabaseManager;

import destination.DestinationDTO;
import destination.DestinationRepository;

import did.DIDRepository;

import gateway.GatewayDTO;
import gateway.GatewayRepository;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pin.PinDTO;
import pin.PinRepository;

import voicemail.VoiceMailRepository;

/**
 * Each instance serves exactly one request, and all of the work happens inside the constructor, so
 * a caller only constructs it with the accepted socket and the raw request text.
 */
public class RoutingAGI {

    static Logger logger = LoggerFactory.getLogger(RoutingAGI.class);
    int ACD_KEY = 1;
    int ASR_KEY = 60;
    /**
     * Shared by all instances and never cleared. It maps a key of the form
     * accountID;destinationCode;priority, such as 12;880;1, to the route that was placed first in
     * that priority group on the most recent call, and this drives the round robin in service.
     */
    static HashMap lastDestinationGatewayMap = new HashMap();
    Socket socket;
    InputStream iStream;
    OutputStream oStream;
    /**
     * Call length allowance copied from the authorizer's ACTUAL_TIME entry and passed to Dial
     * inside S(...). It stays 0 on paths that never authorize.
     */
    long actualDuration = 0;
    long routingTime = 0;

    /**
     * Runs the request synchronously: it opens the streams, calls service, then closes the
     * streams. The socket itself is not closed here.
     */
    public RoutingAGI(Socket p_socket, String p_req) {
        socket = p_socket;

        // If getting a stream fails, the fields stay null. send then skips writing, and the reads
        // in exec, hangUp and setCallerID throw exceptions that are swallowed, so service still
        // runs to its end.
        try {
            iStream = socket.getInputStream();
            oStream = socket.getOutputStream();
        } catch (Exception e) {
        }
        service(p_req);
        // Errors while closing are ignored, and the fields are nulled so that any later send
        // writes nothing.
        try {
            iStream.close();
            oStream.close();
        } catch (Exception e) {
        }
        iStream = null;
        oStream = null;
    }

    /**
     * Tries the PIN branch, then the DID branch, then normal gateway routing. The first branch
     * that applies returns, so a later branch runs only when the earlier ones do not match.
     */
    public void service(String p_req) {
        long start = System.currentTimeMillis();
        logger.debug("BEGIN: service :" + start);
        long orgAccountID = -1;
        logger.debug("Get an Agi Request");
        // The switch is identified by the remote address of the AGI connection. That address is
        // used later for the shared-secret lookup, for authorization and for the running-call
        // count.
        String switchIP = socket.getInetAddress().getHostAddress();
        logger.debug("Switch IP: " + switchIP);
        // MessageParser extracts each field from the raw request text p_req.
        String callerID = MessageParser.getCallerID(p_req);
        logger.debug("Caller ID: " + callerID);
        // The caller ID doubles as the user name and, in the PIN branch, as the caller's PIN
        // during authorization.
        String username = callerID;
        logger.debug("User Name: " + username);
        String originatingIP = MessageParser.getOriginatingIP(p_req);
        String dialedNumber = MessageParser.getDnid(p_req);
        logger.debug("Dialed Number: " + dialedNumber);
        String callerPIN = null; //stores the PIN of caller
        String callerSerial = null; //stores the Serial of caller
        String calledPIN = null; //stores the PIN of called party
        String calledSerial = null; //stores the Serial of called party

        /***************************************
         * if the call is for a PIN
         ***************************************/

        //extract the dialed extension
        calledSerial = MessageParser.getExtension(p_req);
        logger.debug("Called Extension : " + calledSerial);
        // Without a DNID the extension is used as the dialed number, so the DID lookup,
        // authorization and routing still have a number to work with.
        if (dialedNumber == null) {
            dialedNumber = calledSerial;
        }

        //try to match the dialed extension with a PIN
        PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(calledSerial);
        // An extension equal to a PIN number makes this a PIN-to-PIN call. This branch always
        // returns and never reaches DID or gateway routing.
        if (pinDTO != null) {
            logger.debug("Got called Party PIN:" + pinDTO.pinNO);
            calledPIN = pinDTO.pinNO;
            callerPIN = username;
            logger.debug("Got Caller PIN " + callerPIN);


            /***************************************
             * Now let's try to Authorize callerID
             ***************************************/
            //check fo pin to pin free call
            int pintoPinFreeCall = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(30L));

            // When configuration value 30 equals 1, the caller only needs to resolve to an
            // originating client. No balance or rate result is checked, and the Dial gets no S()
            // duration limit.
            if (pintoPinFreeCall == 1) {


                //makeTheCallNow
                long orgClientAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(username, dialedNumber, username, originatingIP);
                // If no originating client is found, nothing at all is sent to the switch before
                // returning.
                if (orgClientAccountID != -1) {
                    //let's originate the call
                    int result = exec("Dial", "SIP/" + calledPIN + "|45");
                    logger.debug("exec(\"Dial\", \"SIP/\" + calledPIN); returned :" + result);
                    // Only a reply of -1 is read as the call having been placed; any other reply
                    // leads to HANGUP.
                    if (result != -1) {
                        //so the exec command failed. Hang up the call
                        hangUp();
                    }
                } else {
                    //can't find the originating client
                    logger.debug("Orignating client not found for PIN call");
                }
                return;

            } else {
                HashMap param1 = new HashMap();
                // The caller is authorized against the dialed number before the PIN is rung, and
                // param1 receives the ACTUAL_TIME that becomes the S() limit.
                int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(username, dialedNumber, username, null, originatingIP, switchIP, param1);
                // Negative codes are only logged here. The single HANGUP for all of them, and for
                // any code not listed, is sent after the switch.
                switch (authorizationResult) {
                    case -8:
                    case -5:
                        logger.debug("Authorization Failed");
                        break;
                    case -7:
                        logger.debug("PIN BUSY");
                        break;
                    case -6:
                        logger.debug("Account Blocked");
                        break;
                    case -4:
                        logger.debug("insufficient balance");
                        break;
                    case -3:
                        logger.debug("invalid number dialed. Rate not assigned");
                        break;
                    case -2:
                        logger.debug("balance zero or negative");
                        break;
                    case -1:
                        logger.debug("Originating client not found");
                        break;
                    case 1:
                        logger.debug("Client Authorized. User Name :" + username);
                        //ok we can make the call now
                        actualDuration = (Long) param1.get("ACTUAL_TIME");
                        //let's originate the call
                        int result = exec("Dial", "SIP/" + calledPIN + "|45|S(" + actualDuration + ")");
                        logger.debug("exec(\"Dial\", \"SIP/\" + calledPIN); returned :" + result);
                        // A reply other than -1 means the PIN was not reached, so the called
                        // account's voicemail box is tried before hanging up.
                        if (result != -1) {
                            //the call was not completed. Now lets check if the called party has a voice mail box
                            if (VoiceMailRepository.getInstance().voiceMailExists(pinDTO.pinAccountID)) {
                                logger.debug("Going for voice mail");
                                exec("VoiceMail", calledPIN + "@default");
                            } else {
                                //no voice mail box. Hang up the call
                                hangUp();
                            }
                        }

                        break;

                }

                /**************************************
                 * now let's give some blocking message
                 **************************************/
                if (authorizationResult != 1) {
                    hangUp();
                }
                return;
            }
        }


        /***************************************
         * Get the DID Clients
         ***************************************/

        try {
            // Looks up the client accounts that own the dialed number as a DID. A null list means
            // the number is not a DID, and control falls through to normal routing, as it also
            // does when anything in this block throws.
            ArrayList targetClientList = DIDRepository.getInstance().getTargetClientAccountIDListByDIDNO(dialedNumber);
            if (targetClientList != null) {
                // These hold the last client that had something dialable, so voicemail is offered
                // to that client if nobody answers.
                String lastDIDPIN = null;
                long lastDIDPINAccountID = -1;


                //dial the PIN or the caller ID of each client of the DID
                for (int i = 0; i < targetClientList.size(); i++) {
                    // Clients are tried in list order, and the first Dial that returns -1 ends the
                    // request.
                    Long clientAccountID = (Long) targetClientList.get(i);
                    PinDTO pinDTO1 = PinRepository.getInstance().getPinByAccountID(clientAccountID);
                    String clientCallerID = null;
                    // A client without a PIN is reached through the last caller ID recorded for
                    // it, if there is one. Clients with neither a PIN nor a caller ID are skipped.
                    if (pinDTO1 == null) {
                        //so no pin is assigned to this client
                        clientCallerID = CallerIDRepository.getInstance().getLastCallerID(clientAccountID);
                        if (clientCallerID != null) {
                            lastDIDPIN = clientCallerID;
                            lastDIDPINAccountID = clientAccountID;
                            // This uses the same dial string as a PIN call: the caller ID serves
                            // as the SIP peer name, with a 45 ring timeout.
                            int result = exec("Dial", "SIP/" + clientCallerID + "|45");
                            logger.debug("exec(\"Dial\", \"SIP/" + clientCallerID + "); returned :" + result);
                            if (result == -1) {
                                //call originated successfully
                                return;
                            }

                        }
                    } else {
                        lastDIDPIN = pinDTO1.pinNO;
                        lastDIDPINAccountID = pinDTO1.pinAccountID;

                        int result = exec("Dial", "SIP/" + pinDTO1.pinNO + "|45");
                        logger.debug("exec(\"Dial\", \"SIP/" + pinDTO1.pinNO + "); returned :" + result);
                        if (result == -1) {
                            //call originated successfully
                            return;
                        }
                    }
                } //end of for each client

                // An empty list is treated like no DID, and routing continues below. A non-empty
                // list always returns here, and if no client had a PIN or caller ID, nothing
                // further is sent.
                if (targetClientList.size() > 0) {

                    //call can't be originated to any pin. Now lets check for VoiceMail
                    if (lastDIDPIN != null) {
                        //so one of the PIN is associated with the DID. Lets check for voice mail
                        if (VoiceMailRepository.getInstance().voiceMailExists(lastDIDPINAccountID)) {
                            logger.debug("Going for voice mail");
                            exec("VoiceMail", lastDIDPIN + "@default");
                        } else {
                            //no voice mail box. Hang up the call
                            hangUp();
                        }
                    }

                    //call won't be originated to any of the clients for this DID. So return. No further
                    //processing is necessary
                    return;
                }
            }
        } catch (Exception ex) {
            // Errors in the DID lookup are logged, and the call then proceeds as a normally routed
            // call.
            logger.error("Exception while getting the DID clients", ex);
        }
        /******************************************************
         * now lets continue the routing
         *******************************************************/

        //start the service
        long switchID = SharedSecret.getInstance().getSharedSecretID(switchIP);
        // If the switch IP has no shared-secret entry, processing stops without sending HANGUP.
        if (switchID == -1) {
            logger.debug("NO Shared Secret Entry found for the switch ip :" + switchIP);
            return;
        }

        /***************************************
         * Now let's try to Authorize callerID
         ***************************************/
        HashMap param = new HashMap();
        //callerID = username
        int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(username, dialedNumber, username, null, originatingIP, switchIP, param);
        // param is filled by the authorizer. The routing below reads ACTUAL_TIME for the S() limit
        // and ACCOUNT_ID as the starting account.
        logger.debug("Authorization Result:" + authorizationResult);
        // Uses the same result codes as the PIN branch. Only 1 continues, and every other code is
        // hung up just below.
        switch (authorizationResult) {
            case -8:
            case -5:
                logger.debug("Authorization Failed");
                break;
            case -7:
                logger.debug("PIN BUSY");
                break;
            case -6:
                logger.debug("Account Blocked");
                break;
            case -4:
                logger.debug("insufficient balance");
                break;
            case -3:
                logger.debug("invalid number dialed. Rate not assigned");
                break;
            case -2:
                logger.debug("balance zero or negative");
                break;
            case -1:
                logger.debug("Originating client not found");
                break;
            case 1:
                logger.debug("Client Authorized. User Name :" + username);
                //ok we can make the call now
                actualDuration = (Long) param.get("ACTUAL_TIME");
                break;

        }

        /**************************************
         * now let's give some blocking message
         **************************************/
        if (authorizationResult != 1) {
            //hangup
            hangUp();

            return;
        }

        /***************************************
         *lets generate some random callerID
         ***************************************/
        String newCallerID = getRandomCallerID();
        //adding the callerID mapping
        AGIServer.callerIDMapping.put(newCallerID, callerID);
        //now setting the callerID
        setCallerID(newCallerID);

        //the account ID returned from the authorizing function
        orgAccountID = (Long) param.get("ACCOUNT_ID");
        logger.debug("client account ID: " + orgAccountID);
        // routeList holds the final dialing order. routeListMap is used only as a membership set,
        // so a route found under several destination prefixes is added once, according to RouteDTO
        // equality.
        ArrayList routeList = new ArrayList();
        HashMap routeListMap = new HashMap();

        /***************************************
         * Find the calling ID
         ***************************************/
        String callingID = null; //the calling ID
        // Starts as the full number and stays that way when no calling ID matches or when the
        // account is -1.
        String dialedNumberWithoutCallingID = dialedNumber;
        if (orgAccountID != -1) {
            ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgAccountID);
            if (allCallingIDList != null) {
                String temp;
                for (int i = 0; i < allCallingIDList.size(); i++) {
                    temp = (String) allCallingIDList.get(i);
                    // Keeps the longest calling ID that is a prefix of the dialed number. For
                    // example, with IDs 00 and 0011 and a dial of 0011880171, callingID becomes
                    // 0011 and the remainder is 880171.
                    if (dialedNumber.startsWith(temp)) {
                        if (callingID == null || callingID.length() < temp.length()) {
                            callingID = temp;
                        }
                    }
                }
            }
            // The calling ID is removed only from the number used for routing. Authorization above
            // already ran on the full dialed number.
            if (callingID != null) {
                dialedNumberWithoutCallingID = dialedNumber.substring(callingID.length());
            }
        } //end of getting calling ID
        logger.debug("dialedNumberWithoutCallingID: " + dialedNumberWithoutCallingID);

        //now if the client does not have an route then get the parent route
        while (orgAccountID != -1 && RouteRepository.getInstance().isClientHaveRoute(orgAccountID) == false) {
            // Climbs the parent chain until it finds an account that has routes. A client that
            // cannot be loaded ends the climb at -1.
            ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgAccountID);
            if (clientDTO != null) {
                orgAccountID = clientDTO.getParentAccountNo();
            } else {
                orgAccountID = -1;
            }

        }



        /*******************************************************************
         * now get destination
         *******************************************************************/
        while (true) {
            // Longest-prefix search: it starts from the longest configured destination code,
            // capped at the number's length, and drops one digit per miss. For example, a maximum
            // of 4 with number 880171 tries 8801, then 880, 88 and 8.
            int codeLength = DestinationRepository.getInstance().getMaxDestinationCodeLength();
            int dialedNumberLength = dialedNumberWithoutCallingID.length();
            if (codeLength > dialedNumberLength) {
                codeLength = dialedNumberLength;
            }

            while (codeLength > 0) {
                // A prefix with no destination, or a destination with no routes for this account
                // and switch, only shortens the prefix.
                DestinationDTO destinationDTO = DestinationRepository.getInstance().getDestination(dialedNumberWithoutCallingID.substring(0, codeLength));
                if (destinationDTO == null) {
                    codeLength--;
                } else {
                    // Routes come back sorted by priority, so routes of equal priority sit next to
                    // each other, and the loop below rotates each such group in place.
                    ArrayList tempRouteList = RouteRepository.getInstance().getRouteByClientSwitchID(orgAccountID, switchID, destinationDTO.m_destinationID);
                    if (tempRouteList == null) {
                        codeLength--;
                    } else {
                        //now apply the round robin
                        //fron begining to end everything is sorted by priority
                        for (int i = 0; i < tempRouteList.size(); i++) {
                            RouteDTO routeDTO = (RouteDTO) tempRouteList.get(i);
                            // The key is built per account, destination code and priority. The ';'
                            // char is appended to a String, so it joins as text rather than as a
                            // number.
                            String key = orgAccountID + ";" + destinationDTO.m_destinationCode + ';' + routeDTO.priority;
                            // lastHit is the route that was placed first for this group on the
                            // previous call with the same key.
                            RouteDTO lastHit = (RouteDTO) lastDestinationGatewayMap.get(key);
                            //lastHit stores the last route used for this account,
                            //destination code and priority

                            //firstSamePriorityIndex stores the index from wherer the same priority gwid is started
                            int firstSamePriorityIndex = i;  //increase it later
                            // Both bounds are provisional; the scan below shrinks
                            // lastSamePriorityIndex to the end of the group.
                            int lastSamePriorityIndex = tempRouteList.size() - 1;  //change it later
                            int lastHitIndex = firstSamePriorityIndex - 1;   //change it later; stays before the group when the last hit is gone


                            RouteDTO tempRoute;
                            if (lastHit != null) {

                                // Worked example: a group A,B,C at indices 0 to 2 with lastHit B
                                // gives roundRobinList C,A,B, so C is stored and tried first now.
                                // On the next call, lastHit C gives A,B,C. If the stored route is
                                // no longer in the group, lastHitIndex stays one before the group
                                // and the order is unchanged.
                                ArrayList roundRobinList = new ArrayList();
                                //lets first get the last used prority index
                                for (int j = firstSamePriorityIndex; j <= lastSamePriorityIndex; j++) {
                                    tempRoute = (RouteDTO) tempRouteList.get(j);
                                    //the routes are sorted according to priority. So when the priority changes then the round robin ends
                                    if (lastHit.priority != tempRoute.priority) {
                                        // The first route with a different priority ends the
                                        // group. If none differs, the group runs to the end of the
                                        // list.
                                        lastSamePriorityIndex = j - 1;
                                        break;
                                    }

                                    // The match is made by route ID, not by object identity, so a
                                    // freshly loaded RouteDTO still counts as the last hit.
                                    if (tempRoute.getRouteID() == lastHit.getRouteID()) {
                                        lastHitIndex = j;
                                    }
                                }

                                //till here we have the last used index. So now lets rearrange it in round robin mode
                                //first move the elements after the last used index first
                                for (int k = lastHitIndex + 1; k <= lastSamePriorityIndex; k++) {
                                    roundRobinList.add(tempRouteList.get(k));
                                }

                                //now move the elements from the begining
                                for (int k = firstSamePriorityIndex; k <= lastHitIndex; k++) {
                                    roundRobinList.add(tempRouteList.get(k));
                                }

                                //now the round robin array list is ready. Lets populate it
                                int l = firstSamePriorityIndex;
                                // Writes the rotated group back over the same index range. The
                                // list size is unchanged because the rotation has exactly the
                                // group's length.
                                for (int k = 0; k < roundRobinList.size() && l < tempRouteList.size(); k++, l++) {
                                    tempRouteList.set(l, roundRobinList.get(k));
                                }

                                //now store the last used
                                lastDestinationGatewayMap.put(key, roundRobinList.get(0));

                                //skip past the routes with this priority
                                i = lastSamePriorityIndex;
                            } else //if the last hit is not found
                            {
                                // This key has not been seen before, so the current order is kept
                                // and its first route is recorded; the next call will rotate from
                                // there.
                                lastDestinationGatewayMap.put(key, tempRouteList.get(i));

                                //skip past the routes with this priority
                                for (; i < tempRouteList.size() - 1; i++) {
                                    // Advances i to the last route of this priority group, and the
                                    // outer loop's i++ then moves on to the next group.
                                    RouteDTO routeDTO1 = (RouteDTO) tempRouteList.get(i);
                                    RouteDTO routeDTO2 = (RouteDTO) tempRouteList.get(i + 1);
                                    if (routeDTO1.priority != routeDTO2.priority) {
                                        break;
                                    }
                                }
                            }


                        }

                        //now move from tempRouteList into routeList
                        for (int i = 0; i < tempRouteList.size(); i++) {
                            RouteDTO routeDTO = (RouteDTO) tempRouteList.get(i);
                            // Routes already collected from a longer prefix keep their earlier
                            // position, and duplicates are skipped.
                            if (routeListMap.get(routeDTO) == null) {
                                routeListMap.put(routeDTO, routeDTO);
                                routeList.add(routeDTO);
                            }
                        }

                        //it is required because we can find a longest match within the routes
                        String useLongestDest = RadiusConfiguration.getInstance().getConfigurationValue(21L);
                        // When configuration value 21 equals 1, the search stops at the longest
                        // matching destination. Any other value, or none, keeps shortening the
                        // prefix, so routes for shorter prefixes are appended after the longer
                        // ones.
                        if (useLongestDest == null || Long.parseLong(useLongestDest) != 1) {
                            codeLength--;
                        } else {
                            break;
                        }
                    }
                }

            }
            //now if the route list is zero then do the loop for parent account id

            if (routeList.size() == 0 && orgAccountID != -1) {
                // No prefix produced a route for this account, so the whole prefix search is
                // retried with the parent account. This ends once an account yields routes or the
                // chain reaches -1.
                ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgAccountID);
                if (clientDTO != null) {
                    orgAccountID = clientDTO.getParentAccountNo();
                } else {
                    orgAccountID = -1;
                }
            } else {
                // Reached when routes were found or when no account is left to try. routeList may
                // still be empty, in which case the dial loop does nothing and HANGUP is sent.
                break;
            }
        } //end of while loop for recursive finding of account

        logger.debug("RouteList size: " + routeList.size());

        /*******************************************************************
         * now according to the routes do the actual routing
         *******************************************************************/
        for (int i = 0; i < routeList.size(); i++) {
            // Only logs the terminating gateway of each route in dialing order; nothing is dialed
            // here.
            RouteDTO routeDTO = (RouteDTO) routeList.get(i);
            GatewayDTO gatewayDTO = GatewayRepository.getInstance().getGateway(routeDTO.getTerminatingGWID());
            logger.debug(gatewayDTO.m_gatewayIP);
        }

        // The measured time starts at the beginning of service, so it also covers the PIN, DID and
        // authorization steps.
        long end1 = System.currentTimeMillis();
        logger.debug("End Finding Rout:" + end1);
        logger.debug("Time Required to calculate routes:" + (end1 - start) + " ms ");

        // Characters such as '|', ',' or '&' would be read by the switch as extra Dial fields or
        // devices, so a number containing them is hung up instead of dialed.
        if (!isDialableNumber(dialedNumberWithoutCallingID)) {
            logger.debug("Dialed number contains dial string separators: " + dialedNumberWithoutCallingID);
            hangUp();
            return;
        }

        // reply is overwritten by each attempted route, and successfulCall records whether any
        // Dial returned -1.
        int reply = 0;
        boolean successfulCall = false;
        for (int i = 0; i < routeList.size(); i++) {

            RouteDTO dto = (RouteDTO) routeList.get(i);
            GatewayDTO gatewayDTO = GatewayRepository.getInstance().getGateway( dto.getTerminatingGWID());

            //now check the capacity for this particular route
            boolean capacityOK = checkCapacity(dto, gatewayDTO, switchIP);
            // A route is skipped when its gateway already carries as many running calls from this
            // switch as the route's capacity allows.
            if (capacityOK == false) {
                continue;
            }

            //try to call
            logger.debug("Protocol ID: " + dto.getRoutingProtocolID());
            String dialedNumberAfterPrefixStrip = dialedNumberWithoutCallingID;
            // Removes a leading count of digits before the prefix is added. For example,
            // m_stripDigits 2 on 00880171 gives 880171, and prefix 9 then makes the SIP target
            // 9880171@gateway:port.
            if (dto.m_stripDigits > 0) {
                dialedNumberAfterPrefixStrip = dialedNumberWithoutCallingID.substring(dto.m_stripDigits);
            }
            logger.debug("dialedNumber after digit Strip:" + dialedNumberAfterPrefixStrip);

            //protocol 1 is SIP, protocol 2 is H323
            if (dto.getPrefix() == null) {
                if (dto.getRoutingProtocolID() == 1) {
                    // The Dial arguments are the target at the gateway's IP and terminating port,
                    // a ring timeout of 60, and S() with the authorized duration.
                    reply = exec("Dial", "SIP/" + dialedNumberAfterPrefixStrip + '@' + gatewayDTO.getGatewayIP() + ':' + dto.getTerminatingPort() + "|60|S(" + actualDuration + ")");
                } else if (dto.getRoutingProtocolID() == 2) {
                    reply = exec("Dial", "H323/" + dialedNumberAfterPrefixStrip + '@' + gatewayDTO.getGatewayIP() + ':' + dto.getTerminatingPort() + "|60|S(" + actualDuration + ")");
                }
            } else {
                if (dto.getRoutingProtocolID() == 1) {
                    reply = exec("Dial", "SIP/" + dto.getPrefix() + dialedNumberAfterPrefixStrip + '@' + gatewayDTO.getGatewayIP() + ':' + dto.getTerminatingPort() + "|60|S(" + actualDuration + ")");
                } else if (dto.getRoutingProtocolID() == 2) {
                    reply = exec("Dial", "H323/" + dto.getPrefix() + dialedNumberAfterPrefixStrip + '@' + gatewayDTO.getGatewayIP() + ':' + dto.getTerminatingPort() + "|60|S(" + actualDuration + ")");
                }
            }

            // The first route whose Dial returns -1 ends the loop; any other reply moves on to the
            // next route.
            if (reply == -1) {
                successfulCall = true;
                break;
            } else {
                successfulCall = false;
            }

        }

        /***************************************
         * now if not successful then hangUp
         ***************************************/
        if (successfulCall == false) {
            //call was not successful
            //try to hangup
            hangUp();
        }


    }

    /**
     * Returns true when fewer calls are running from switchIP to this gateway than the route's
     * capacity. For example, capacity 10 with 9 matching rows in vbRunningCall allows the route,
     * while 10 rows blocks it. A capacity of 0 never allows the route.
     */
    public static boolean checkCapacity(RouteDTO dto, GatewayDTO gatewayDTO, String switchIP) {
        int totalCall = 0;

        Connection cn = null;
        Statement stmt = null;
        String sql = null;

        try {
            cn = DatabaseManager.getInstance().getConnection();
            stmt = cn.createStatement();
            // Both addresses are stored as numbers, so each IP string is converted with
            // IPConvert.stringToLong before the comparison.
            sql = "select count(*) from vbRunningCall where terIPAddress = " + IPConvert.stringToLong(gatewayDTO.getGatewayIP()) + " and nasIPAddress = " + IPConvert.stringToLong(switchIP);
            ResultSet resultSet = stmt.executeQuery(sql);
            if (resultSet.next()) {
                totalCall = resultSet.getInt(1);
            }
            resultSet.close();
            if (totalCall < dto.getCapacity()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception x) {
            logger.error("Couldn't get activeCall" + x, x);
        } finally {
            // The statement is closed and the connection is handed back to DatabaseManager on
            // every path, including the returns inside the try.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Throwable t) {
            };
            try {
                if (cn != null) {
                    DatabaseManager.getInstance().freeConnection(cn);
                }
            } catch (Exception ex) {
            }

        }
        //this is on exception. So return true
        return true;

    }

    /**
     * Rejects null and any character that would split the Dial argument string or the AGI command
     * line. An empty string passes.
     */
    private static boolean isDialableNumber(String number) {
        if (number == null) {
            return false;
        }
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c == '|' || c == ',' || c == '&' || c == '\r' || c == '\n') {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends "EXEC command option" as one AGI line and returns the integer after '=' in the first
     * reply that contains "200 result=". It returns -1 if no such reply arrives within the polling
     * window, or if reading or parsing throws.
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
            // Up to 6000 polls, with a 20 ms sleep whenever nothing is available, so the wait
            // lasts roughly 120 seconds while Dial rings or stays connected.
            for (int i = 0; i < 6000; i++) {
                if ((available = iStream.available()) > 0) {
                    iStream.read(response, 0, available);
                    resp = new String(response);
                    if (resp.indexOf("200 result=") > -1) {
                        // Takes everything after the first '=' and trims it; trim also drops the
                        // zero bytes left in the unused part of the buffer. For example, "200
                        // result=0" followed by a newline gives 0.
                        String resultCode = resp.substring(resp.indexOf("=") + 1).trim();
                        reply = Integer.parseInt(resultCode);
                        logger.debug("got reply from socket:" + reply);
                        return reply;
                    }

                } else {
                    Thread.sleep(20);
                }
            }
        } catch (Exception ex) {
        } // 2 minutes
        return reply;
    }

    /**
     * Sends HANGUP and waits up to about one second, 200 polls of 5 ms, for a "200 result" line.
     * No reply, or an error, is ignored.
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
                } // ok. Continue
                else {
                    Thread.sleep(5);
                }
            }
        } catch (Exception ex) {
        } // just ignore as it is hanging up
    }

    /**
     * Sends ANSWER and does not wait for or read the switch's reply.
     */
    void answer() {
        String answer = "ANSWER\n";
        send(answer.getBytes());
    }

    /**
     * Builds six random decimal digits into a long, so leading zeros vanish: the digits
     * 0,0,7,1,3,9 give 7139. A new Random is created on every call.
     */
    public String getRandomCallerID() {
        Random rnd = new Random();
        long retValue = 0;
        for (int i = 0; i < 6; i++) {
            retValue = retValue * 10 + rnd.nextInt(10);
        }
        return (retValue + "");
    }

    /**
     * Sends SET CALLERID with the value in double quotes, then waits up to about five seconds,
     * 1000 polls of 5 ms, for any reply, which is read and discarded.
     */
    void setCallerID(String callerID) {
        String setCallerID = "SET CALLERID \"" + callerID + "\"\n";
        send(setCallerID.getBytes());
        byte[] response = new byte[50];
        int available = 0;
        try {
            for (int i = 0; i < 1000; i++) {
                if ((available = iStream.available()) > 0) {
                    iStream.read(response, 0, available);
                    return;
                } else {
                    Thread.sleep(5);
                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes and flushes the raw bytes. Nothing is written once the output stream is null, and
     * write errors are only logged.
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
