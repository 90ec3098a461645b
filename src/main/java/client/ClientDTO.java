/*
 * Carries one client's settings between the cache and callers. The private fields are reached
 * through getters and setters, some of which are only setters. The public fields are read and
 * written directly.
 */
package client;

/**
 * One vbClient row as ClientRepository caches it, plus the client's balance (totalLimit), which
 * ClientBalanceRepository keeps equal to vbClientBalance.
 */
public class ClientDTO {

	/**
	 * The account number that ClientRepository.getClient(long) is called with when balances are
	 * applied.
	 */
	private long accountID;
	private String customerID;
	private int customerTypeID;
	private long parentAccountNo;
	private long ratePlanID;
	private String billingPassword;
	private int statusID;
	private int maxConcurrentCallLimit;
	private long terRatePlanID;
	private byte IVRLanguage;
	private byte IVRCurrency;
	private boolean videoStatus;
	private boolean authByPIN;
	private boolean authByCallerID;
	private boolean authByPrefix;
	private boolean authByIP;
	private boolean disableChildIVR;
	private int topUpRatePlan;
	private int proxymedia;
	/**
	 * Overwritten by ClientBalanceRepository on each reload that reads the client's balance row.
	 */
	private double totalLimit;

	/**
	 * These public fields have no accessors; code sets and reads them directly.
	 */
	public boolean callRecord;
	public boolean fileSharing;
	public boolean chat;
	public int m_ANIAsCallBackCallerID;
	public long m_ResPartitionID;
	public long moneyTransferRatePlanID;
	public int m_resellerType;
	public boolean playMinIvr;
	public boolean playBalanceIVR;

	public long getAccountID() {
		return accountID;
	}

	public void setAccountID(long accountID) {
		this.accountID = accountID;
	}

	public void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	/**
	 * Only types 1 and 3 may originate calls.
	 */
	public int getCustomerTypeID() {
		return customerTypeID;
	}

	public void setCustomerTypeID(int customerTypeID) {
		this.customerTypeID = customerTypeID;
	}

	/**
	 * -1 when the client has no parent.
	 */
	public long getParentAccountNo() {
		return parentAccountNo;
	}

	public void setParentAccountNo(long parentAccountNo) {
		this.parentAccountNo = parentAccountNo;
	}

	public long getRatePlanID() {
		return ratePlanID;
	}

	public void setRatePlanID(long ratePlanID) {
		this.ratePlanID = ratePlanID;
	}

	public String getBillingPassword() {
		return billingPassword;
	}

	public void setBillingPassword(String billingPassword) {
		this.billingPassword = billingPassword;
	}

	/**
	 * 2 means blocked.
	 */
	public int getStatusID() {
		return statusID;
	}

	public void setStatusID(int statusID) {
		this.statusID = statusID;
	}

	/**
	 * -1 means no limit.
	 */
	public int getMaxConcurrentCallLimit() {
		return maxConcurrentCallLimit;
	}

	public void setMaxConcurrentCallLimit(int maxConcurrentCallLimit) {
		this.maxConcurrentCallLimit = maxConcurrentCallLimit;
	}

	public void setTerRatePlanID(long terRatePlanID) {
		this.terRatePlanID = terRatePlanID;
	}

	public void setIVRLanguage(byte IVRLanguage) {
		this.IVRLanguage = IVRLanguage;
	}

	public void setIVRCurrency(byte IVRCurrency) {
		this.IVRCurrency = IVRCurrency;
	}

	public void setVideoStatus(boolean videoStatus) {
		this.videoStatus = videoStatus;
	}

	public void setAuthByPIN(boolean authByPIN) {
		this.authByPIN = authByPIN;
	}

	public boolean getAuthByCallerID() {
		return authByCallerID;
	}

	public void setAuthByCallerID(boolean authByCallerID) {
		this.authByCallerID = authByCallerID;
	}

	public boolean getAuthByPrefix() {
		return authByPrefix;
	}

	public void setAuthByPrefix(boolean authByPrefix) {
		this.authByPrefix = authByPrefix;
	}

	public boolean getAuthByIP() {
		return authByIP;
	}

	public void setAuthByIP(boolean authByIP) {
		this.authByIP = authByIP;
	}

	public void setDisableChildIVR(boolean disableChildIVR) {
		this.disableChildIVR = disableChildIVR;
	}

	public void setTopUpRatePlan(int topUpRatePlan) {
		this.topUpRatePlan = topUpRatePlan;
	}

	public void setProxymedia(int proxymedia) {
		this.proxymedia = proxymedia;
	}

	/**
	 * The client's balance; 0 until ClientBalanceRepository finds a vbClientBalance row.
	 */
	public double getTotalLimit() {
		return totalLimit;
	}

	/**
	 * Takes the balance as read, with no check on its sign or size.
	 */
	public void setTotalLimit(double totalLimit) {
		this.totalLimit = totalLimit;
	}
}
