/*
 * Holder filled by ClientGatewayCategoryRepository with the stored type only.
 */
package gateway;

/**
 * The category of a gateway IP (vbClientGatewayCategory), read when the IPTSP module
 * (configuration entry 32) is on.
 */
public class ClientGatewayDTO {

	public int m_gatewayType;
}
