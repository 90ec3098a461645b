/*
 * Rewrites incoming accounting and authentication records for one gateway type and answers its
 * access requests, with a static map shared between the answer path and the accounting path. An
 * access request with no called number is handled as authentication and answered with a return
 * code and a credit amount. A request with a called number is handled as authorization and
 * answered with a session time limit. A successful authorization stores its record in
 * authorizedMap. A later accounting record with the same key can borrow that record's calling
 * number, and a Stop record (status type 2) removes the entry, so authorization has to come before
 * the accounting records that look it up.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GnuGKSpecific{
    static Logger logger = LoggerFactory.getLogger(GnuGKSpecific.class); 
    /**
     * The key is User_Name joined to Called_Station_Id_In with no separator, so user 1001 dialing
     * 5550 is stored under 10015550. The map is static, so every instance shares it. An entry
     * stays until a Stop removes it or a later authorization with the same key replaces it.
     */
    static HashMap authorizedMap = new HashMap();
    
    
    public void doAccountingModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes){
        // Joins seven raw fields with semicolons. It has to run before the two assignments below,
        // because it captures terminating_IP_Address and h323_remote_address before they are
        // overwritten.
        accDTO.uniqueCheckingStr = accDTO.Identifier +";"+accDTO.h323_original_setup_time +';' +
                            accDTO.terminating_IP_Address + ';' + accDTO.h323_remote_address + ';' + accDTO.Called_Station_Id_In + ';' +
                            accDTO.Tenor_NAS_Port + ';'+ accDTO.Acct_Session_Id;                 
        accDTO.terminating_IP_Address =   accDTO.h323_remote_address;
        // If the NORMAL_EIGHT key is absent, h323_remote_address becomes null.
        accDTO.h323_remote_address =  (String) extraAttributes.get("NORMAL_EIGHT");
        // Records whose user name equals the calling number take the path that may borrow the
        // calling number stored at authorization. That path also removes the entry on a Stop.
        if ((accDTO.User_Name).equals(accDTO.Calling_Station_Id)){
			modifyFromAuthorizationMessage(accDTO);
		} else if (accDTO.Acct_Status_Type == 2) {
			// The Stop of any other call drops its stored authorization too.
			authorizedMap.remove(accDTO.User_Name + accDTO.Called_Station_Id_In);
		}
    }
    
    /**
     * Applies the same address shift as accounting, but touches neither the map nor the check
     * string.
     */
    public void doAuthenticationModification(AccountingRequestDTO accDTO, String senderIP,  HashMap extraAttributes){
        accDTO.terminating_IP_Address = accDTO.h323_remote_address;
        accDTO.h323_remote_address =  (String) extraAttributes.get("NORMAL_EIGHT"); 
    }
    
    /**
     * Returns the attribute bytes to send back and reports the outcome through code[0]. This
     * method only ever writes 2 there, the RADIUS Access-Accept code, so on failure code[0] keeps
     * whatever value the caller put in.
     */
    public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP,  HashMap extraAttributes, byte[] code){
        logger.debug("AuthenticationAuthorization request for gnugk");             
        byte[] Attributes = new byte[0];     
        
        if ((accDTO.Called_Station_Id_In == null) || accDTO.Called_Station_Id_In.length() == 0){                                 
            logger.debug("Authentication request for gnugk");             
            try{
                
                int h323_return_code = 7;
                HashMap param = new HashMap();
                int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.User_Name, accDTO.Calling_Station_Id, 
                    accDTO.h323_remote_address, senderIP, param);
                
                switch(authenticationResult){
                    // Maps results to return codes: -2 gives 4, -1 and -4 give 2, 1 gives 0 and
                    // sets code[0] to 2, and any other result gives 7.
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
                }
                
                // Case 3 runs only when the caller passed code[0] as 3, since this method never
                // writes 3. Any value other than 2 or 3 leaves Attributes empty.
                switch(code[0]){
                    case 3:                        
                    Attributes =  AccountingAuthenticationUtil.append(true, 103,  Attributes, "h323-return-code=" + h323_return_code);
                    logger.debug("Authentication Failed");
                    break;
                    case 2:                                            
                    // The unboxing throws if CREDIT_AMOUNT is absent. The catch then returns the
                    // still-empty array while code[0] is already 2.
                    double creditAmount = (Double) param.get("CREDIT_AMOUNT");
                    // Formats with two fixed decimals and DecimalFormat's default half-even
                    // rounding, so 12.5 becomes 12.50 and 3.14159 becomes 3.14.
                    DecimalFormat df = new DecimalFormat("0.00");
                    Attributes =  AccountingAuthenticationUtil.append(true, 101,  Attributes, "h323-credit-amount=" + df.format(creditAmount));  
                    Attributes =  AccountingAuthenticationUtil.append(true, 103,  Attributes, "h323-return-code=" + h323_return_code);
                    Attributes =  AccountingAuthenticationUtil.append(true, 107,  Attributes, "h323-preferred-lang=En" );
                    Attributes =  AccountingAuthenticationUtil.append(true, 110,  Attributes, "h323-currency=USD" );
                    logger.debug("Client Authenticated");
                    break;                    
                }
                
            }catch (Exception e){
                logger.error("Error in Radius Service",e);
            }
        }       
        else {
            logger.debug("Authorization request for gnugk");
            try{
                HashMap param = new HashMap();
                String key = null;
                
                long actualDuration = 0; 
                
                int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.User_Name, accDTO.Called_Station_Id_In, 
                    accDTO.Calling_Station_Id, accDTO.Access_Number, accDTO.h323_remote_address, senderIP, param);
                
                logger.debug("Authorization Result:" + authorizationResult);
                
                switch(authorizationResult){
                    case 1:
                    code[0] = 2;
                    logger.debug("Client Authorized. User Name :" + accDTO.User_Name);
                    
                    // ACTUAL_TIME must be present as a Long. Otherwise the catch is reached after
                    // code[0] has already been set to 2.
                    actualDuration  = ((Long) param.get("ACTUAL_TIME")).longValue();
                    
                    accDTO.h323_setup_time = accDTO.h323_connect_time = System.currentTimeMillis();
                                        
                    // Sends the duration as numeric attribute 27, the RADIUS Session-Timeout,
                    // through the int form of append. The long is narrowed to int.
                    Attributes = AccountingAuthenticationUtil.append(false, 27,  Attributes, (int) actualDuration);
                    // remembered until the matching stop record arrives
                    key = accDTO.User_Name + accDTO.Called_Station_Id_In;
                    // The map holds this same record object, so later changes to accDTO are also
                    // seen through the map.
                    authorizedMap.put(key, accDTO);                                            
                    break;                                         
                    // Each failure appends only an h323-return-code string. Results not listed,
                    // such as 0, leave Attributes empty.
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
            }catch (Exception ex){
                logger.error("Error in GnuGK Authorization", ex);
            }
        }
        return Attributes;
    }
    
    
    /**
     * Copies the stored calling number into accDTO only when the stored record's user name and
     * calling number differ. For example, a stored record with user 1001 and caller 5551234 turns
     * an accounting calling number of 1001 into 5551234.
     */
    private void modifyFromAuthorizationMessage(AccountingRequestDTO accDTO){
		String key = accDTO.User_Name + accDTO.Called_Station_Id_In;
		AccountingRequestDTO authorizedDTO = (AccountingRequestDTO)authorizedMap.get(key);
		if(authorizedDTO != null && authorizedDTO.User_Name != null && authorizedDTO.Calling_Station_Id != null){
			if(!authorizedDTO.User_Name.equals(authorizedDTO.Calling_Station_Id)){
				accDTO.Calling_Station_Id=authorizedDTO.Calling_Station_Id;
			}
		}
		switch(accDTO.Acct_Status_Type){
			// Removal waits for the Stop record, so Start and interim records can still find the
			// entry.
			case 2:
				authorizedMap.remove(key);	
			break;
		}	
    }
}
