/*
 * Prepares requests and replies for an Asterisk gateway. Both modification methods cut any text up
 * to and including '@' from the remote address in the DTO. The accounting modification also stores
 * a composite string built from several DTO fields. The response method picks authentication or
 * authorization from the called number and calls AccountingAuthenticationUtil. It returns the
 * reply attributes as one byte array and reports success by writing 2 into code[0].
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsteriskSpecific {

	static Logger logger = LoggerFactory.getLogger(AsteriskSpecific.class);

	public void doAccountingModification(AccountingRequestDTO accDTO,
			String senderIP, HashMap extraAttributes) {

		if (accDTO.h323_remote_address != null) {
			int index = accDTO.h323_remote_address.indexOf('@');
			if (index >= 0)
				accDTO.h323_remote_address = accDTO.h323_remote_address
						.substring(index + 1);
		}

		// There is a ';' between each of the later fields but none between the setup-time term,
		// the 59L term and the terminating address, so those run together at the start of the
		// string.
		accDTO.uniqueCheckingStr = accDTO.h323_original_setup_time
				+ 59L + accDTO.terminating_IP_Address
				+ ';' + accDTO.h323_remote_address
				+ ';' + accDTO.Called_Station_Id_In
				+ ';' + accDTO.Tenor_NAS_Port
				+ ';' + accDTO.Acct_Session_Id;
	}

	public void doAuthenticationModification(AccountingRequestDTO accDTO,
			String senderIP, HashMap extraAttributes) {
		// Authentication requests get the same '@' trimming as accounting, so the util calls below
		// receive only the host part.
		if (accDTO.h323_remote_address != null) {
			int index = accDTO.h323_remote_address.indexOf('@');
			if (index >= 0)
				accDTO.h323_remote_address = accDTO.h323_remote_address
						.substring(index + 1);
		}
	}

	public byte[] getAuthenticationAuthorizationResponse(
			AccountingRequestDTO accDTO, String senderIP,
			HashMap extraAttributes, byte[] code) {

		logger.debug("AuthenticationAuthorization request for Asterisk");

		// Starts empty, so if no append runs (an exception, or a result with no case) the caller
		// receives a zero-length array.
		byte[] Attributes = new byte[0];
		// A missing called number, or the "-1" marker, means the request is an authentication. Any
		// other value means it is an authorization for that number.
		if (accDTO.Called_Station_Id_In == null
				|| accDTO.Called_Station_Id_In.equals("-1")) {
			// Authenticate
			logger.debug("Authentication request for Asterisk");
			try {
				// Stays 7 when the util returns a value not listed in the switch.
				int h323_return_code = 7;
				HashMap param = new HashMap();
				String s_gwIP =senderIP;
				String s_callingStationId=accDTO.Calling_Station_Id;
				// "-1" marks an absent calling number, so the user name is sent in its place.
				if(s_callingStationId.equals("-1")){
					s_callingStationId = accDTO.User_Name;
				}

				int authenticationResult = AccountingAuthenticationUtil
						.authenticateOriginatingClient(accDTO.User_Name, s_callingStationId,
								accDTO.h323_remote_address, s_gwIP, param);
				switch (authenticationResult) {
				case -1:
					h323_return_code = 2;// Gateway Block
					logger.debug("originating client not found");
					break;
				case -4:
					h323_return_code = 2;// Gateway Block
					logger.debug("invalid gateway/gatekeeper received the pin");
					break;
				case -2:
					h323_return_code = 4;// Zero Balance
					logger.debug("balance zero or negative");
					break;
				case 1:
					code[0] = 2;
					h323_return_code = 0;
					break;
				default:
					h323_return_code = 7;
					break;
				}

				// This method only ever writes 2 into code[0]. The case 3 branch therefore runs
				// only when the caller passed 3 in and authentication did not succeed.
				switch (code[0]) {
				case 2:
					// Expects param to hold a Double under CREDIT_AMOUNT after the util call. A
					// missing entry throws before any append, and the catch leaves the reply
					// empty.
					double creditAmount = (Double) param.get("CREDIT_AMOUNT");
					DecimalFormat df = new DecimalFormat("0.00");
					// Each append returns the array with one more text attribute added, so the
					// order of these calls is the order of the attributes in the reply.
					Attributes = AccountingAuthenticationUtil.append(true,
							101, Attributes,
							"h323-credit-amount"
									+ "="
									+ df.format(creditAmount));
					Attributes = AccountingAuthenticationUtil.append(true,
							103, Attributes,
							"h323-return-code" + "=" + h323_return_code);
					Attributes = AccountingAuthenticationUtil.append(true,
							107, Attributes,
							"h323-preferred-lang" + "=En");
					Attributes = AccountingAuthenticationUtil.append(true,
							110, Attributes,
							"h323-currency" + "=USD");
					logger.debug("Client Authenticated");
					break;
				case 3:
					Attributes = AccountingAuthenticationUtil.append(true,
							103, Attributes,
							"h323-return-code" + "=" + h323_return_code);
					logger.debug("Authentication Failed");
					break;
				}
			} catch (Exception e) {
				logger.error("Error in Radius Service", e);
			}
		} else {
			// Authorize
			logger.debug("Authorization request for Asterisk");
			try {
				HashMap param = new HashMap();
				long actualDuration = 0;
				int authorizationResult = AccountingAuthenticationUtil
						.authorizeOriginatingClient(
								accDTO.User_Name,
								accDTO.Called_Station_Id_In,
								accDTO.Calling_Station_Id.equals("-1") ? accDTO.User_Name
										: accDTO.Calling_Station_Id,
								accDTO.Access_Number, accDTO.h323_remote_address,
								senderIP, param);
				logger.debug("Authorization Result:" + authorizationResult);
				// Results -8 and -5 are handled only in this switch with return code 99. The next
				// switch has no cases for them, so they get one attribute, not two.
				switch (authorizationResult) {
				case -8:
				case -5:
					logger.debug("Autherization Failed");
					Attributes = AccountingAuthenticationUtil.append(true,
							103, Attributes,
							"h323-return-code" + "="
									+ 99);
					break;
				}
				switch (authorizationResult) {
				case -1:
					logger.debug("Originating client not found");
					Attributes = AccountingAuthenticationUtil.append(true,
							103, Attributes,
							"h323-return-code" + "=" + 1);
					break;
				case -2:
					logger.debug("balance zero or negative");
					Attributes = AccountingAuthenticationUtil.append(true,
							103, Attributes,
							"h323-return-code" + "=" + 4);
					break;
				case -3:
					logger.debug("invalid number dialed. Rate not assigned");
					Attributes = AccountingAuthenticationUtil.append(true,
							103, Attributes,
							"h323-return-code" + "=" + 21);
					break;
				case -4:
					logger.debug("insufficient balance");
					Attributes = AccountingAuthenticationUtil.append(true,
							103, Attributes,
							"h323-return-code" + "="
									+ 12);
					break;
				case -6:
					logger.debug("Account Blocked");
					Attributes = AccountingAuthenticationUtil.append(true,
							103, Attributes,
							"h323-return-code" + "="
									+ 7);
					break;
				case -7:
					logger.debug("PIN BUSY");
					Attributes = AccountingAuthenticationUtil.append(true,
							103, Attributes,
							"h323-return-code" + "=" + 3);
					break;
				// On success the reply carries the credit amount and the allowed time, and no
				// return code is added.
				case 1:
					code[0] = 2;
					logger.debug("Client Authorized. User Name :"
							+ accDTO.User_Name);
					// ACTUAL_TIME must be a Long in param. It is sent unchanged as
					// h323-credit-time.
					actualDuration = (Long) param.get("ACTUAL_TIME");
					double creditAmount = (Double) param.get("CREDIT_AMOUNT");
					DecimalFormat df = new DecimalFormat("0.00");
					// Both the setup and connect times in the DTO are set to the same current
					// millisecond.
					accDTO.h323_setup_time =
							accDTO.h323_connect_time =System .currentTimeMillis();

					Attributes = AccountingAuthenticationUtil.append(true,
							101, Attributes,
							"h323-credit-amount"
									+ "="
									+ df.format(creditAmount));
					Attributes = AccountingAuthenticationUtil.append(true,
							102, Attributes,
							"h323-credit-time" + "=" + actualDuration);
					break;
				}
			} catch (Exception ex) {
				logger.error("Error in Asterisk Authorization", ex);
			}
		}
		// The array holds whatever was appended before any exception. In the authorization path
		// that is at most the 99 code from the first switch.
		return Attributes;
	}

}
