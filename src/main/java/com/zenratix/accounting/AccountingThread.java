/*
 * Receives RADIUS packets on one UDP port in a loop, checks the sender against vbSharedSecret and
 * the request code, and parses each accepted packet into an AccountingRequestDTO. It then passes
 * the request to the vendor class for the switch's NAS type and acts on its Acct-Status-Type.
 * Subclasses change only requestCode and handle, so run and process drive every listener that
 * extends this class. parse and reply are static, which lets ExternalRoutingThread use the same
 * packet format without extending it. Each packet is handled and answered on this one thread
 * before the next receive.
 */
package com.zenratix.accounting;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.activecall.ActiveCall;
import com.zenratix.vendorspecific.AsteriskSpecific;
import com.zenratix.vendorspecific.GnuGKSpecific;
import com.zenratix.vendorspecific.MVTSSpecific;
import com.zenratix.vendorspecific.NexToneSpecific;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers every Accounting-Request (code 4) of a switch in vbSharedSecret with an
 * Accounting-Response (code 5). A Start adds the active call; a Stop stores the CDR and removes it.
 * Also holds the listening loop that AuthenticationThread reuses, and the request parser and the
 * reply writer that the other RADIUS listeners use.
 */
public class AccountingThread extends Thread {

    static Logger logger = LoggerFactory.getLogger(AccountingThread.class);
    /**
     * Bound in the constructor; protected so AuthenticationThread replies on the same socket its
     * requests arrived on.
     */
    protected DatagramSocket socket;

    public AccountingThread(int port) throws SocketException {
        socket = new DatagramSocket(port);
    }

    @Override
    public void run() {
        // One buffer serves every packet, which holds only because process finishes with a packet
        // before the next receive overwrites it.
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                // A fresh packet each time resets its length to the whole buffer, since receive
                // shrinks the length to the size of the datagram just read.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                process(packet);
            } catch (Exception e) {
                // Closing the socket makes a blocked receive throw; after stopListening that
                // exception is expected and is not logged.
                if (!socket.isClosed()) {
                    logger.error("Error in RADIUS listener", e);
                }
            }
        }
    }

    /** Closes the socket, which ends the loop. */
    public void stopListening() {
        socket.close();
    }

    /** The request code this listener answers: 4, Accounting-Request. */
    protected byte requestCode() {
        return 4;
    }

    /** Drops packets of another code and those of switches not in vbSharedSecret. */
    private void process(DatagramPacket packet) throws Exception {
        String nasIP = packet.getAddress().getHostAddress();
        String secret = SharedSecret.getInstance().getSharedSecret(nasIP);
        int nasType = SharedSecret.getInstance().getNASTypeID(nasIP);
        // NAS types 5 to 8 are the four types that handle dispatches on, and byte 0 of a RADIUS
        // packet is its code. A switch missing from vbSharedSecret has no secret to sign a reply
        // with, so it gets none.
        if (secret == null || nasType < 5 || nasType > 8 || packet.getData()[0] != requestCode()) {
            logger.debug("Dropped packet of code " + packet.getData()[0] + " from " + nasIP + " of NAS type " + nasType);
            return;
        }
        handle(packet, nasIP, secret, nasType);
    }

    protected void handle(DatagramPacket packet, String nasIP, String secret, int nasType) throws Exception {
        HashMap extraAttributes = new HashMap();
        // extraAttributes collects the attributes parse does not keep on the DTO, for the vendor
        // class to read.
        AccountingRequestDTO dto = parse(packet, extraAttributes);
        try {
            // process has already limited nasType to 5..8, so default is reached for 8 only.
            switch (nasType) {
                case 5:
                    new GnuGKSpecific().doAccountingModification(dto, nasIP, extraAttributes);
                    break;
                case 6:
                    new MVTSSpecific().doAccountingModification(dto, nasIP, extraAttributes);
                    break;
                case 7:
                    new NexToneSpecific().doAccountingModification(dto, nasIP, extraAttributes);
                    break;
                default: // 8
                    new AsteriskSpecific().doAccountingModification(dto, nasIP, extraAttributes);
            }
            // Status 1 is a Start and 2 is a Stop; any other status changes nothing but is still
            // answered below.
            if (dto.Acct_Status_Type == 1) {
                ActiveCall.getInstance().addActiveCall(dto, nasIP);
            } else if (dto.Acct_Status_Type == 2) {
                // The same choice as ManagerEventProcessor.processHangupEvent makes: a missing connect
                // time takes the disconnect time, so a call never connected is a failed call. Unlike
                // there, the running call of a port-based Stop is removed too.
                if (dto.h323_connect_time == -1) {
                    // Example: a Stop with disconnect time 1000 and no connect time gets connect
                    // time 1000; 1000 > 1000 is false, so the branch below files it as failed.
                    dto.h323_connect_time = dto.h323_disconnect_time;
                }
                AccountingDAO dao = AccountingDAO.getInstance();
                // A terminating address that is null, empty or the "-1" that
                // IPConvert.longToString writes for a missing one marks a port-based call.
                // Otherwise a disconnect later than the connect makes the call successful.
                if (dto.terminating_IP_Address == null || dto.terminating_IP_Address.equals("-1") || dto.terminating_IP_Address.length() == 0) {
                    dao.insertPortBasedCDR(dto);
                } else if (dto.h323_disconnect_time > dto.h323_connect_time) {
                    dao.insertSuccessfulStopAccountingRequest(dto, nasIP);
                } else {
                    dao.insertFailedStopAccountingRequest(dto, nasIP);
                }
                // Runs after the CDR is stored, for all three kinds of Stop, and deletes by
                // session ID and NAS address.
                ActiveCall.getInstance().removeActiveCall(dto, nasIP);
            }
        } catch (Exception e) {
            logger.error("Error while processing accounting request from " + nasIP, e);
        }
        // The Accounting-Response carries no attributes and goes out even when the processing
        // above threw, so every accepted request is answered.
        reply(socket, packet, (byte) 5, new byte[0], secret);
    }

    /**
     * Reads the identifier and the attributes of a request. Attributes that only some switch types
     * use go into extraAttributes. Text not received stays null.
     */
    public static AccountingRequestDTO parse(DatagramPacket packet, HashMap extraAttributes) {
        byte[] data = packet.getData();
        AccountingRequestDTO dto = new AccountingRequestDTO();
        // Byte 1 is the request identifier, echoed in the reply; the mask keeps it in 0..255.
        dto.Identifier = data[1] & 0xFF;
        // Attributes start after the 20-byte header (code, identifier, length, 16-byte
        // authenticator) and run to the received length, not to the end of the buffer.
        int i = 20;
        while (i + 2 <= packet.getLength()) {
            int type = data[i] & 0xFF;
            int length = data[i + 1] & 0xFF;
            // A length below 2 cannot cover its own type and length bytes and would never advance
            // i, so parsing stops there.
            if (length < 2) {
                break;
            }
            // The length counts the two header bytes: a User-Name of "bob" has length 5, and its
            // value is bytes i+2 up to i+5.
            byte[] value = Arrays.copyOfRange(data, i + 2, i + length);
            i += length;
            switch (type) {
                case 1:
                    dto.User_Name = new String(value);
                    break;
                case 5:
                    dto.Tenor_NAS_Port = String.valueOf(AccountingAuthenticationUtil.convertToInt(value));
                    break;
                case 8:
                    extraAttributes.put("NORMAL_EIGHT", AccountingAuthenticationUtil.convertToIPAddress(value));
                    break;
                case 30:
                    dto.Called_Station_Id_In = dto.Called_Station_Id_Out = new String(value);
                    break;
                case 31:
                    dto.Calling_Station_Id = new String(value);
                    break;
                case 40:
                    dto.Acct_Status_Type = (int) AccountingAuthenticationUtil.convertToInt(value);
                    break;
                case 44:
                    dto.Acct_Session_Id = new String(value);
                    break;
                case 26:
                    // A Vendor-Specific value begins with a 4-byte vendor ID, then the vendor's
                    // type byte and length byte, so the text starts at byte 6. Other vendors are
                    // ignored.
                    long vendor = AccountingAuthenticationUtil.convertToInt(Arrays.copyOf(value, 4));
                    if ((vendor == 9 || vendor == 6618) && value.length >= 6) {
                        parseVendorSpecific(dto, value[4] & 0xFF, new String(value, 6, value.length - 6), extraAttributes);
                    }
                    break;
            }
        }
        return dto;
    }

    /** One Cisco or Quintum attribute, its value "name=value" or plain. */
    private static void parseVendorSpecific(AccountingRequestDTO dto, int type, String text, HashMap extraAttributes) {
        // Without an '=' the name stays empty, so a type 1 value sets nothing, while the other
        // types keep the whole text.
        String name = "";
        int index = text.indexOf('=');
        if (index >= 0) {
            name = text.substring(0, index);
            text = text.substring(index + 1);
        }
        // Types other than 1 are taken by number, whatever name stands before the '='.
        switch (type) {
            case 1:
                if (name.equals("xpgk-request-type")) {
                    extraAttributes.put("XPGK_REQUEST_TYPE", text);
                } else if (name.equals("xpgk-dst-number-in")) {
                    extraAttributes.put("XPGK_DST_NUMBER_IN", text);
                } else if (name.equals("xpgk-dst-number-out")) {
                    extraAttributes.put("XPGK_DST_NUMBER_OUT", text);
                } else if (name.equals("h323-gw-address")) {
                    extraAttributes.put("VENDOR_SPECIFIC_H323_GW_ADDRESS", text);
                } else if (name.equals("PortaBilling_UserName")) {
                    extraAttributes.put("PortaBilling_UserName", text);
                } else if (name.equals("access-number")) {
                    dto.Access_Number = text;
                }
                break;
            case 2:
                dto.Tenor_NAS_Port = text;
                break;
            case 23:
                dto.h323_remote_address = text;
                break;
            case 25:
                dto.h323_original_setup_time = text;
                // The text is kept as received and also converted to milliseconds; a failed
                // conversion leaves -1.
                dto.h323_setup_time = getTime(text);
                break;
            case 28:
                dto.h323_connect_time = getTime(text);
                break;
            case 29:
                dto.h323_disconnect_time = getTime(text);
                break;
            case 30:
                dto.h323_disconnect_cause = text;
                break;
            case 35:
                dto.h323_incoming_conf_id = text;
                break;
        }
    }

    /** -1 when the time does not parse (getDateInMS logs why). */
    private static long getTime(String text) {
        try {
            return AccountingAuthenticationUtil.getDateInMS(text);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Sends a reply of the given code and attributes to the request's sender, signed with the
     * request authenticator and the switch's shared secret.
     */
    public static void reply(DatagramSocket socket, DatagramPacket request, byte code, byte[] attributes, String secret) throws Exception {
        byte[] data = request.getData();
        // The length is the 20-byte header plus the attributes; identifier and request
        // authenticator are copied from the request so the switch can match the reply to it.
        int length = 20 + attributes.length;
        // Bytes 4..19 of the request are its authenticator; the response authenticator is computed
        // from it, the reply's code, identifier, length and attributes, and the secret.
        byte[] authenticator = AccountingAuthenticationUtil.getResponseAuthenticator(code, data[1], length, Arrays.copyOfRange(data, 4, 20), attributes, secret.getBytes());
        // The reply goes back to the source address and port of the request.
        socket.send(AccountingAuthenticationUtil.composeRadiusPacket(request.getPort(), request.getAddress().getHostAddress(), code, data[1], (short) length, authenticator, attributes));
    }
}
