/*
 * Holder filled by PinBatchRepository; the ID is copied from the lookup argument, not read back.
 */
package pin;

/**
 * One vbPinBatch row. With m_multiCallAllow false a PIN of the batch may hold one call at a time.
 */
public class PinBatchDTO {

	long pinBatchID;
	public boolean m_multiCallAllow;

	public long getpinBatchID() {
		return pinBatchID;
	}
}
