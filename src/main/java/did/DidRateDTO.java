/*
 * Holder filled by DIDRateRepository, with the cost copied without conversion.
 */
package did;

/**
 * One DID rate (vbDIDRate). Rate type 2 adds cost as a connection fee, 3 adds it per minute.
 */
public class DidRateDTO {

	public int rateType;
	public double cost;
}
