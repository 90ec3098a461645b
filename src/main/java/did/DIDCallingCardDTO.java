/*
 * Holder returned by DIDCallingCardRepository, with the selling rate ID copied as stored.
 */
package did;

/**
 * A DID used as a calling-card access number (vbDIDCallingCard) and the DID rate it adds to calls.
 */
public class DIDCallingCardDTO {

	public long sellingRateID;
}
