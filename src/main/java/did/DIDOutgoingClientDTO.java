/*
 * Holder filled by OutgoingDIDClientRepository, which copies the status unfiltered, so disabled
 * entries arrive too.
 */
package did;

/**
 * One client of an outgoing DID (vbDIDOutgoingClient): its status and the DID rate it pays.
 */
public class DIDOutgoingClientDTO {

	public static final int STATUS_ENABLED = 1;
	public int status;
	public long rateID;
}
