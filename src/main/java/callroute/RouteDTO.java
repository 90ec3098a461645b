/*
 * Holds one route row as plain fields that RouteRepository fills in directly, so the cached object
 * and the row stay in step without a new object being built.
 */
package callroute;

/**
 * One vbRoute row: for an account, a switch and a destination, the terminating gateway to try.
 * Instances are cached and updated in place by RouteRepository, so callers may keep them (and use
 * them as map keys) across calls.
 */
public class RouteDTO {

	/** Lower values are tried first; routes of equal priority take turns. */
	public int priority;
	/** Leading digits removed from the dialed number before the prefix is put in front. */
	public int m_stripDigits;
	/**
	 * Key of the object in RouteRepository's routeByID; it is set once, when the object is first
	 * created.
	 */
	long m_routeID;
	/**
	 * These three fields make up the lookup key RouteRepository builds; changing them changes
	 * which list the route is in after the next rebuild.
	 */
	long m_accountID;
	long m_switchID;
	long m_destinationID;
	long m_terminatingGWID;
	int m_routingProtocolID;
	int m_terminatingPort;
	String m_prefix;
	int m_capacity;

	public long getRouteID() {
		return m_routeID;
	}

	/** Gateway ID, as GatewayRepository.getGateway(long) takes it. */
	public long getTerminatingGWID() {
		return m_terminatingGWID;
	}

	/** 1 SIP, 2 H323. */
	public int getRoutingProtocolID() {
		return m_routingProtocolID;
	}

	public int getTerminatingPort() {
		return m_terminatingPort;
	}

	/** Digits put in front of the dialed number, or null for none. */
	public String getPrefix() {
		return m_prefix;
	}

	/** Most calls the route may carry at once from one switch to its gateway. */
	public int getCapacity() {
		return m_capacity;
	}
}
