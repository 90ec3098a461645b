/*
 * Adjusts records and answers access requests for a third gateway type, writing every answer
 * attribute through appendMVTS. Accounting only replaces the session id, and authentication takes
 * an address or account from a user-name extra attribute. Requests without a called number are
 * handled as authentication and answered with a credit amount and a return code. Requests with one
 * are handled as authorization and answered with credit time from SOUNDED_TIME, and on success the
 * record's remote and terminating addresses are rewritten.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NexToneSpecific{
    static Logger logger = LoggerFactory.getLogger(NexToneSpecific.class);
       
    public void doAccountingModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes){
        // Whatever session id arrived is overwritten by the incoming conference id.
        accDTO.Acct_Session_Id = accDTO.h323_incoming_conf_id;                        
    }
    
    
    public void doAuthenticationModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes){
        // This attribute may hold either an IP address or an account name.
        String portaBilling_Username = (String) extraAttributes.get("PortaBilling_UserName");
        logger.debug("doAuthenticationModification:"+portaBilling_Username);
        
        if (portaBilling_Username  != null ){                   
            // An IP address becomes the remote address, and User_Name stays as received. Any other
            // value becomes User_Name, and a missing attribute changes nothing.
            if (AccountingAuthenticationUtil.isIPAddress(portaBilling_Username)){
    			accDTO.h323_remote_address = portaBilling_Username;
                logger.debug("Set to accDTO.h323_remote_address:"+portaBilling_Username);
    		}else{
                accDTO.User_Name = portaBilling_Username;
            }
        }
    }
    
    /**
     * Uses the same split as the other gateway classes: an empty or null called number means
     * authentication, and anything else means authorization. code[0] is written only with 2, and
     * only on success.
     */
    public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code){
        byte[] Attributes = new byte[0];
        
        if ((accDTO.Called_Station_Id_In == null) || accDTO.Called_Station_Id_In.length() == 0){
            try{
                
                // 7 is the return code for any result not mapped below.
                int h323_return_code = 7;
                HashMap param = new HashMap();
                int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.User_Name, accDTO.Calling_Station_Id, 
                    accDTO.h323_remote_address, senderIP, param);
                
                switch(authenticationResult){
                    case -2:
                    h323_return_code = 4;  
                    logger.debug("balance zero or negative");                                
                    break;
                    case -1:
                    h323_return_code = 2;  
                    logger.debug("originating client not found");                    
                    break;
                    case -4:    
                    h323_return_code = 2;
                    logger.debug("invalid gateway/gatekeeper received the pin");                    
                    break;
                    case 1:
                    code[0] = 2;
                    h323_return_code = 0;   
                    break;
                    default:
                    h323_return_code = 7;
                    break;
                }
                
                // code[0] equals 3 only if the caller set it so. Any other non-2 value yields an
                // empty array.
                if(code[0] == 2){   
                    
                    // Throws if CREDIT_AMOUNT is missing, and the catch below is reached after
                    // code[0] was already set.
                    double creditAmount = (Double) param.get("CREDIT_AMOUNT");                    
                    // With the 0.00 pattern, 7.456 gives 7.46 and 10 gives 10.00.
                    DecimalFormat df = new DecimalFormat("0.00");
                    logger.debug(df.format(creditAmount));
                    Attributes =  AccountingAuthenticationUtil.appendMVTS(true, 9, 101,  Attributes, "h323-credit-amount=" + df.format(creditAmount));                      
                    Attributes =  AccountingAuthenticationUtil.appendMVTS(true, 9, 103,  Attributes, "h323-return-code=" + h323_return_code);
                    logger.debug("Client Authenticated");
                    
                }else if(code[0] == 3){                    
                    Attributes =  AccountingAuthenticationUtil.appendMVTS(true, 9, 103,  Attributes, "h323-return-code=" + h323_return_code);                    
                    logger.debug("Authentication Failed");
                }
                
            }catch (Exception e){
                logger.error("Error in Radius Service",e);
            }
        }else {
            try{                
                HashMap param = new HashMap();                    
                long actualDuration = 0;
                long soundedDuration = 0;
                // On success the case below reads ACTUAL_TIME, SOUNDED_TIME and CREDIT_AMOUNT from
                // param. All three must be present with the cast types, or the catch is reached.
                int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.User_Name, accDTO.Called_Station_Id_In, 
                    accDTO.Calling_Station_Id, accDTO.Access_Number, accDTO.h323_remote_address, senderIP, param);    
                    
                logger.debug("Authorization Result:"+authorizationResult);
                
                switch(authorizationResult){
                    case 1:
                    code[0] = 2;
                    logger.debug("Client Authorized. User Name :"+accDTO.User_Name);                                        
                    actualDuration  = ((Long) param.get("ACTUAL_TIME")).longValue();
                    soundedDuration = ((Long) param.get("SOUNDED_TIME")).longValue();
                    accDTO.h323_setup_time = accDTO.h323_connect_time = System.currentTimeMillis();
                    // the terminating address becomes the remote address; the terminating one is unknown
                    accDTO.h323_remote_address = accDTO.terminating_IP_Address;                    
                    accDTO.terminating_IP_Address = "Unknown";
                    // The credit amount is formatted only for the debug log, because this answer
                    // carries credit time, not an amount.
                    double creditAmount = (Double) param.get("CREDIT_AMOUNT");
                    DecimalFormat df = new DecimalFormat("0.00");                    
                    logger.debug(df.format(creditAmount));                     
                    // Credit time comes from SOUNDED_TIME rather than ACTUAL_TIME, so a
                    // SOUNDED_TIME of 240 sends h323-credit-time=240.
                    Attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 102, Attributes,"h323-credit-time=" + soundedDuration); 
                    Attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103, Attributes,  "h323-return-code=" + 0); 
                    break;                                         
                    // Failures map -1 to 1, -4 to 12, -3 to 21, -6 to 7, -7 to 3, -2 and -12 to 4,
                    // and -5 and -8 to 99. Any other result sends nothing.
                    case -1:
                    logger.debug("Originating client not found");                    
                    Attributes =  AccountingAuthenticationUtil.appendMVTS(true, 9, 103,  Attributes, "h323-return-code=" + 1);                    
                    break;                     
                    case -4:
                    logger.debug("Insufficient balance");                    
                    Attributes =  AccountingAuthenticationUtil.appendMVTS(true, 9, 103,  Attributes, "h323-return-code=" + 12); 
                    break;  
                    case -3:
                    logger.debug("Invalid number dialed. Rate not assigned");
                    Attributes =  AccountingAuthenticationUtil.appendMVTS(true, 9, 103,  Attributes, "h323-return-code=" + 21);
                    break;                     
                    case -6:                   
                    logger.debug("Account Blocked");                    
                    Attributes =  AccountingAuthenticationUtil.appendMVTS(true, 9, 103,  Attributes, "h323-return-code=" + 7);
                    break;  
                    case -7:
                    logger.debug("PIN BUSY");
                    Attributes =  AccountingAuthenticationUtil.appendMVTS(true, 9, 103,  Attributes, "h323-return-code=" + 3);
                    break;
                    case -12:
                    case -2:
                    logger.debug("balance zero or negative");                    
                    Attributes =  AccountingAuthenticationUtil.appendMVTS(true, 9, 103,  Attributes, "h323-return-code=" + 4);
                    break;
                    case -8:
                    case -5:                        
                    logger.debug("Autherization Failed");                    
                    Attributes =  AccountingAuthenticationUtil.appendMVTS(true, 9, 103,  Attributes, "h323-return-code=" + 99);
                    break;
                }
            }catch (Exception e){
                logger.error("Error in Radius Service",e);
            }
        }
        
        // Returns whatever was appended before any exception, or an empty array if nothing was.
        return Attributes;
    }
}
