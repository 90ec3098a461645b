/*
 * Runs its own receive loop on a separate UDP port and turns each Access-Request into a routing
 * answer. process parses the packet with AccountingThread.parse, finds and authorizes the
 * originating account, and strips the client's calling ID from the called number. It then walks
 * the client and its parents for the longest destination code with routes and appends two redirect
 * attributes for each route whose gateway exists and has capacity. An Access-Accept goes out only
 * when at least one route was added; anything else is a reject.
 */
package com.zenratix.routing;

import callroute.RouteDTO;
import callroute.RouteRepository;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.accounting.AccountingThread;

import destination.DestinationDTO;
import destination.DestinationRepository;

import gateway.GatewayDTO;
import gateway.GatewayRepository;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ralrozo.agi.RoutingAGI;

/**
 * Answers each Access-Request (code 1) of a switch in vbSharedSecret with the routes of the
 * originating client for the called number, found as RoutingAGI finds them (without its round
 * robin), once AccountingAuthenticationUtil authorizes the call. Reply attributes are Quintum
 * (vendor 6618) "name=value" VSAs: an Access-Accept holds, per route in order, 108
 * h323-redirect-ip-address "IP:port" and 106 h323-redirect-number; an Access-Reject holds 103
 * h323-return-code, 1 without a client, 21 without a route, else the code that GnuGKSpecific sends
 * for the refused authorization (none for a result it does not list).
 */
public class ExternalRoutingThread extends Thread {

    static Logger logger = LoggerFactory.getLogger(ExternalRoutingThread.class);
    DatagramSocket socket;

    public ExternalRoutingThread(int port) throws SocketException {
        socket = new DatagramSocket(port);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        // The loop has no exit; each failure is logged and the next packet is read.
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                process(packet);
            } catch (Exception e) {
                logger.error("Error in routing thread", e);
            }
        }
    }

    private void process(DatagramPacket packet) throws Exception {
        String switchIP = packet.getAddress().getHostAddress();
        String secret = SharedSecret.getInstance().getSharedSecret(switchIP);
        // Unlike AccountingThread, the NAS type is not checked: any switch with a shared secret
        // gets routing answers.
        if (secret == null || packet.getData()[0] != 1) {
            logger.debug("Dropped packet of code " + packet.getData()[0] + " from " + switchIP);
            return;
        }
        AccountingRequestDTO dto = AccountingThread.parse(packet, new HashMap());
        String number = dto.Called_Station_Id_In == null ? "" : dto.Called_Station_Id_In;
        // When the request carries no remote address, the switch's own address is taken as the
        // caller's.
        String originatingIP = dto.h323_remote_address == null ? switchIP : dto.h323_remote_address;
        long accountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(dto.User_Name, number, dto.Calling_Station_Id, originatingIP);
        // -1 marks a missing account and reaches getReturnCode as return code 1; only a result of
        // 1 goes on to routing.
        int result = accountID == -1 ? -1 : AccountingAuthenticationUtil.authorizeOriginatingClient(dto.User_Name, dto.Called_Station_Id_In,
                dto.Calling_Station_Id, dto.Access_Number, originatingIP, switchIP, new HashMap());
        byte[] attributes = new byte[0];
        if (result == 1) {
            // the longest calling ID of the client is stripped
            String callingID = "";
            ArrayList<String> callingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(accountID);
            if (callingIDList != null) {
                for (String temp : callingIDList) {
                    // Example: calling IDs "88" and "8801" both match "8801712345"; the longer
                    // wins, leaving "712345" to route.
                    if (number.startsWith(temp) && temp.length() > callingID.length()) {
                        callingID = temp;
                    }
                }
            }
            number = number.substring(callingID.length());
            long switchID = SharedSecret.getInstance().getSharedSecretID(switchIP);
            // the longest destination code with routes; a client without one uses its parent's
            ArrayList routes = null;
            // Ends once routes is found or the parent chain runs out, when a client is missing
            // from ClientRepository or its parent is -1.
            for (long id = accountID; id != -1 && routes == null; ) {
                if (RouteRepository.getInstance().isClientHaveRoute(id)) {
                    // Codes are tried from the longest possible length down to 1: with a maximum
                    // of 5 and number "712345", "71234" comes first, then "7123", and so on. The
                    // first destination whose lookup returns a non-null list ends the search, even
                    // if a shorter code would also match.
                    int codeLength = Math.min(DestinationRepository.getInstance().getMaxDestinationCodeLength(), number.length());
                    for (; codeLength > 0 && routes == null; codeLength--) {
                        DestinationDTO destinationDTO = DestinationRepository.getInstance().getDestination(number.substring(0, codeLength));
                        if (destinationDTO != null) {
                            routes = RouteRepository.getInstance().getRouteByClientSwitchID(id, switchID, destinationDTO.m_destinationID);
                        }
                    }
                }
                if (routes == null) {
                    ClientDTO clientDTO = ClientRepository.getInstance().getClient(id);
                    id = clientDTO == null ? -1 : clientDTO.getParentAccountNo();
                }
            }
            // Routes are appended in the repository's order; a route whose gateway is unknown or
            // that fails RoutingAGI.checkCapacity is skipped.
            for (int i = 0; routes != null && i < routes.size(); i++) {
                RouteDTO route = (RouteDTO) routes.get(i);
                GatewayDTO gatewayDTO = GatewayRepository.getInstance().getGateway(route.getTerminatingGWID());
                if (gatewayDTO == null || !RoutingAGI.checkCapacity(route, gatewayDTO, switchIP)) {
                    continue;
                }
                String prefix = route.getPrefix() == null ? "" : route.getPrefix();
                attributes = AccountingAuthenticationUtil.append(true, 108, attributes, "h323-redirect-ip-address=" + gatewayDTO.getGatewayIP() + ':' + route.getTerminatingPort());
                // The redirect number drops m_stripDigits from the front and adds the prefix:
                // prefix "00", strip 1 and number "712345" give "0012345".
                attributes = AccountingAuthenticationUtil.append(true, 106, attributes, "h323-redirect-number=" + prefix + number.substring(route.m_stripDigits));
            }
        }
        byte code = 2;
        // No attributes means no usable route; an authorized call with no route therefore gets 21
        // from getReturnCode.
        if (attributes.length == 0) {
            code = 3;
            int returnCode = getReturnCode(result);
            if (returnCode != 0) {
                attributes = AccountingAuthenticationUtil.append(true, 103, attributes, "h323-return-code=" + returnCode);
            }
        }
        AccountingThread.reply(socket, packet, code, attributes, secret);
    }

    /** The h323-return-code of an authorization result, as GnuGKSpecific sends it; 1 is a call without a route, 0 sends none. */
    private static int getReturnCode(int authorizationResult) {
        switch (authorizationResult) {
            case 1:
            case -3:
                return 21;
            case -1:
                return 1;
            case -4:
                return 12;
            case -6:
                return 7;
            case -7:
                return 3;
            case -12:
            case -2:
                return 4;
            case -8:
            case -5:
                return 99;
            default:
                return 0;
        }
    }
}
