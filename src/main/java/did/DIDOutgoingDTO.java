/*
 * Holder filled by OutgoingDIDRepository with the DID's row ID only.
 */
package did;

/**
 * An outgoing DID (vbDIDOutgoing); OutgoingDIDClientRepository holds the clients it is enabled for.
 */
public class DIDOutgoingDTO {

	public long didID;
}
