/*
 * Plain public fields with no logic. AccountingThread.parse fills them from one packet, and then
 * the switch's vendor class and the listeners read and set them before a call is added, stored or
 * routed.
 */
package com.zenratix.accounting;

/**
 * One RADIUS request (or one Asterisk call built from manager events) as the vendor classes,
 * the listeners and the CDR writer see it. Text fields not received stay null; times are epoch
 * milliseconds, -1 when not received.
 */
public class AccountingRequestDTO {

	public int Identifier;
	public int Acct_Status_Type;
	public String User_Name;
	public String Calling_Station_Id;
	/**
	 * parse fills both In and Out from the same Called-Station-Id attribute.
	 */
	public String Called_Station_Id_In;
	public String Called_Station_Id_Out;
	public String Acct_Session_Id;
	public String Tenor_NAS_Port;
	public String Access_Number;
	public String h323_remote_address;
	public String terminating_IP_Address;
	public String h323_original_setup_time;
	public long h323_setup_time = -1;
	public long h323_connect_time = -1;
	public long h323_disconnect_time = -1;
	public String h323_disconnect_cause;
	public String h323_incoming_conf_id;
	/** Key that tells a repeated Stop of the same call from a new one. */
	public String uniqueCheckingStr;
}
