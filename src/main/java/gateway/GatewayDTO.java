/*
 * Holder filled by GatewayRepository. The port is not kept, and only code in this package can set
 * the account and type.
 */
package gateway;

/**
 * One vbGateway row: a client's gateway at an IP and port. The type is 1 originating, 2
 * terminating or 3 both.
 */
public class GatewayDTO {

	public String m_gatewayIP;
	long m_accountID;
	int m_gatewayTypeID;

	public String getGatewayIP() {
		return m_gatewayIP;
	}

	public long getAccountID() {
		return m_accountID;
	}

	public int getGatewayTypeID() {
		return m_gatewayTypeID;
	}
}
