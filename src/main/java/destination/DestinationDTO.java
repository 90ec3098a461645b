/*
 * Plain holder for one destination, updated in place by DestinationRepository.
 */
package destination;

/**
 * One vbDestination row: a dial code such as "880" and its ID.
 */
public class DestinationDTO {

	public long m_destinationID;
	public String m_destinationCode;
}
