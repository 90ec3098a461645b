/*
 * Rewrites accounting and authentication records for another gateway type from its vendor extra
 * attributes, and answers access requests chosen by the XPGK_REQUEST_TYPE extra attribute. A user
 * request runs authentication and returns only a return code. A number request runs authorization
 * and, on success, returns credit time and a return code. The class holds no state, and each
 * method works only on the record and attribute map it is given.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MVTSSpecific{
    static Logger logger= LoggerFactory.getLogger(MVTSSpecific.class);
    
    public void doAccountingModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes){
        // Built before any field below is changed. Unlike the other gateway's string, it leaves
        // out Identifier.
        accDTO.uniqueCheckingStr = (accDTO.h323_original_setup_time + ";" +accDTO.terminating_IP_Address + ';' + accDTO.h323_remote_address + ';' + accDTO.Called_Station_Id_In + ';' + accDTO.Tenor_NAS_Port + ';'+ accDTO.Acct_Session_Id);
        String meraH323_gw_address = (String) extraAttributes.get("VENDOR_SPECIFIC_H323_GW_ADDRESS");
        
        String xpgk_dst_number_in = (String) extraAttributes.get("XPGK_DST_NUMBER_IN");
        String xpgk_dst_number_out = (String) extraAttributes.get("XPGK_DST_NUMBER_OUT");
        accDTO.terminating_IP_Address = accDTO.h323_remote_address;
        // Unlike the authentication path, this copies the gateway address even when it is absent,
        // which leaves h323_remote_address null.
        accDTO.h323_remote_address = meraH323_gw_address;  
        // A destination-in number replaces both called numbers, and a destination-out number then
        // overrides only the outgoing one. In 123 with out 00123 gives In 123 and Out 00123, while
        // in 123 alone gives 123 for both.
        if (xpgk_dst_number_in != null){
			accDTO.Called_Station_Id_In = xpgk_dst_number_in;
			accDTO.Called_Station_Id_Out = xpgk_dst_number_in;
        }       
        if (xpgk_dst_number_out != null){
			accDTO.Called_Station_Id_Out = xpgk_dst_number_out;
        }
    }
    
    
    /**
     * Replaces the remote address and the incoming called number only with extra attributes that
     * are present, so absent ones keep their earlier values.
     */
    public void doAuthenticationModification(AccountingRequestDTO accDTO, String senderIP,  HashMap extraAttributes){
        accDTO.terminating_IP_Address = accDTO.h323_remote_address;        
        String remoteAddress = (String) extraAttributes.get("VENDOR_SPECIFIC_H323_GW_ADDRESS"); 
        if (remoteAddress != null) {
			accDTO.h323_remote_address =  remoteAddress;
        }
         if (extraAttributes.get("XPGK_DST_NUMBER_IN") != null){
			accDTO.Called_Station_Id_In = (String) extraAttributes.get("XPGK_DST_NUMBER_IN"); 
        }
        
    }
    
    /**
     * A missing request type, or any type other than user or number (compared ignoring case),
     * returns an empty array with code[0] untouched. code[0] is only ever set to 2, and only on
     * success.
     */
    public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP,  HashMap extraAttributes, byte[] code){
        
        String xpgk_request_type = (String) extraAttributes.get("XPGK_REQUEST_TYPE");
        byte[] Attributes = new byte[0];
        
        if( xpgk_request_type != null && xpgk_request_type.equalsIgnoreCase("user")){
            HashMap param = new HashMap();
            // A calling number of -1 is replaced by the user name. This branch has no try block,
            // so an exception here, such as one from a null Calling_Station_Id, reaches the
            // caller.
            int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.User_Name, (accDTO.Calling_Station_Id.equals("-1") ? accDTO.User_Name : accDTO.Calling_Station_Id), 
                accDTO.h323_remote_address, senderIP, param);
            if(authenticationResult == 1)
            {
                code[0] = 2;
                logger.debug("User authenticated");
                // Sends return code 0 on success and 7 for any other result, with no credit
                // amount.
                Attributes =  AccountingAuthenticationUtil.appendMVTS(true, 7, 103,  Attributes, "h323-return-code=" + 0); 
            }else{
                logger.debug("User denied");
                Attributes =  AccountingAuthenticationUtil.appendMVTS(true, 7, 103,  Attributes, "h323-return-code=" + 7);
            }
        }else if( xpgk_request_type != null && xpgk_request_type.equalsIgnoreCase("number")){
            try{
                HashMap param = new HashMap();                                
                long actualDuration = 0;
                // Applies the same -1 substitution to the calling number as the user branch.
                int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.User_Name, accDTO.Called_Station_Id_In, 
                    (accDTO.Calling_Station_Id.equals("-1") ? accDTO.User_Name : accDTO.Calling_Station_Id), accDTO.Access_Number, accDTO.h323_remote_address, senderIP, param);
                logger.debug("Authorization Result:" + authorizationResult);
                switch(authorizationResult){
                    case 1:
                    code[0] = 2;
                    logger.debug("Client Authorized. User Name :" + accDTO.User_Name);
                    // ACTUAL_TIME must be present as a Long. Otherwise the catch logs the error
                    // after code[0] has already been set to 2.
                    actualDuration  = ((Long) param.get("ACTUAL_TIME")).longValue();                    
                    accDTO.h323_setup_time = accDTO.h323_connect_time = System.currentTimeMillis();                    
                    // Sends the ACTUAL_TIME number as credit time, so a value of 300 gives
                    // h323-credit-time=300.
                    Attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 102, Attributes,  "h323-credit-time=" + actualDuration); 
                    Attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103, Attributes,  "h323-return-code=" + 0); 
                    break;                    
                    // Failures go through append rather than appendMVTS, with the same
                    // result-to-return-code mapping as the other gateway classes. Results not
                    // listed leave Attributes empty.
                    case -1:
                    logger.debug("Originating client not found");
                    Attributes =  AccountingAuthenticationUtil.append(true, 103,  Attributes, "h323-return-code=" + 1); 
                    break;                     
                    case -4:
                    logger.debug("insufficient balance");
                    Attributes =  AccountingAuthenticationUtil.append(true, 103,  Attributes, "h323-return-code=" + 12);
                    break;  
                    case -3:
                    logger.debug("invalid number dialed. Rate not assigned");
                    Attributes =  AccountingAuthenticationUtil.append(true, 103,  Attributes, "h323-return-code=" + 21);
                    break;                     
                    case -6:                   
                    logger.debug("Account Blocked");
                    Attributes =  AccountingAuthenticationUtil.append(true, 103,  Attributes, "h323-return-code=" + 7);
                    break;  
                    case -7:
                    logger.debug("PIN BUSY");
                    Attributes =  AccountingAuthenticationUtil.append(true, 103,  Attributes, "h323-return-code=" + 3);
                    break;
                    case -12:
                    case -2:
                    logger.debug("balance zero or negative");
                    Attributes =  AccountingAuthenticationUtil.append(true, 103,  Attributes, "h323-return-code=" + 4);
                    break;
                    case -8:
                    case -5:                        
                    logger.debug("Autherization Failed");
                    Attributes =  AccountingAuthenticationUtil.append(true, 103,  Attributes, "h323-return-code=" + 99);
                    break;
                }
            }catch (Exception e){
                logger.error("Error in Radius Service",e);
            }
        }        
        return Attributes;
    }
}
