/*
 * Reuses AccountingThread's socket loop and sender checks and overrides only the request code and
 * the handling step. handle parses the request, lets the vendor class of the NAS type adjust it
 * and build the reply attributes, then answers on the same socket. Without those steps the answer
 * defaults to a reject with no attributes.
 */
package com.zenratix.authentication;

import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.accounting.AccountingThread;
import com.zenratix.vendorspecific.AsteriskSpecific;
import com.zenratix.vendorspecific.GnuGKSpecific;
import com.zenratix.vendorspecific.MVTSSpecific;
import com.zenratix.vendorspecific.NexToneSpecific;

import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers each Access-Request (code 1) of a switch in vbSharedSecret with an Access-Accept (2) or
 * Access-Reject (3) that carries the attributes its vendor class builds.
 */
public class AuthenticationThread extends AccountingThread {

    /**
     * Hides the parent's logger so these errors are logged under this class.
     */
    static Logger logger = LoggerFactory.getLogger(AuthenticationThread.class);

    public AuthenticationThread(int port) throws SocketException {
        super(port);
    }

    /** 1, Access-Request. */
    @Override
    protected byte requestCode() {
        return 1;
    }

    @Override
    protected void handle(DatagramPacket packet, String nasIP, String secret, int nasType) throws Exception {
        HashMap extraAttributes = new HashMap();
        AccountingRequestDTO dto = AccountingThread.parse(packet, extraAttributes);
        // A vendor class writes 2 into code on success only.
        byte[] code = {3};
        byte[] attributes = new byte[0];
        try {
            // For each type the modification runs first, so the response is built from the
            // adjusted request and extraAttributes.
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
        // Also reached after an exception, with code 3 and no attributes unless the vendor class
        // changed them before throwing, so every Access-Request from a known switch gets an
        // answer.
        AccountingThread.reply(socket, packet, code[0], attributes, secret);
    }
}
