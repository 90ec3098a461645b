package com.zenratix.authentication;

import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.accounting.AccountingThread;
import com.zenratix.vendorspecific.AsteriskSpecific;
import com.zenratix.vendorspecific.GnuGKSpecific;
import com.zenratix.vendorspecific.MVTSSpecific;
import com.zenratix.vendorspecific.NexToneSpecific;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers each Access-Request (code 1) of a switch in vbSharedSecret with an Access-Accept (2) or
 * Access-Reject (3) that carries the attributes its vendor class builds.
 */
public class AuthenticationThread extends Thread {

    static Logger logger = LoggerFactory.getLogger(AuthenticationThread.class);
    DatagramSocket socket;

    public AuthenticationThread(int port) throws SocketException {
        socket = new DatagramSocket(port);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                process(packet);
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    logger.error("Error in authentication thread", e);
                }
            }
        }
    }

    /** Closes the socket, which ends the loop. */
    public void stopListening() {
        socket.close();
    }

    private void process(DatagramPacket packet) throws Exception {
        String nasIP = packet.getAddress().getHostAddress();
        String secret = SharedSecret.getInstance().getSharedSecret(nasIP);
        int nasType = SharedSecret.getInstance().getNASTypeID(nasIP);
        if (secret == null || nasType < 5 || nasType > 8 || packet.getData()[0] != 1) {
            logger.info("Dropped packet of code " + packet.getData()[0] + " from " + nasIP + " of NAS type " + nasType);
            return;
        }
        HashMap extraAttributes = new HashMap();
        AccountingRequestDTO dto = AccountingThread.parse(packet, extraAttributes);
        // A vendor class writes 2 into code on success only.
        byte[] code = {3};
        byte[] attributes = new byte[0];
        try {
            switch (nasType) {
                case 5:
                    GnuGKSpecific gnugk = new GnuGKSpecific();
                    gnugk.doAuthenticationModification(dto, nasIP, extraAttributes);
                    attributes = gnugk.getAuthenticationAuthorizationResponse(dto, nasIP, extraAttributes, code);
                    break;
                case 6:
                    MVTSSpecific mvts = new MVTSSpecific();
                    mvts.doAuthenticationModification(dto, nasIP, extraAttributes);
                    attributes = mvts.getAuthenticationAuthorizationResponse(dto, nasIP, extraAttributes, code);
                    break;
                case 7:
                    NexToneSpecific nextone = new NexToneSpecific();
                    nextone.doAuthenticationModification(dto, nasIP, extraAttributes);
                    attributes = nextone.getAuthenticationAuthorizationResponse(dto, nasIP, extraAttributes, code);
                    break;
                default: // 8
                    AsteriskSpecific asterisk = new AsteriskSpecific();
                    asterisk.doAuthenticationModification(dto, nasIP, extraAttributes);
                    attributes = asterisk.getAuthenticationAuthorizationResponse(dto, nasIP, extraAttributes, code);
            }
        } catch (Exception e) {
            logger.error("Error while processing access request from " + nasIP, e);
        }
        AccountingThread.reply(socket, packet, code[0], attributes, secret);
    }
}
