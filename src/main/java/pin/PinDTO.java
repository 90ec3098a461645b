/*
 * Holder filled by PinRepository, copying all four columns exactly as read.
 */
package pin;

/**
 * One vbPin row: a PIN (card number) of a client account, its serial number and its batch (-1
 * when none).
 */
public class PinDTO {

	public String pinNO;
	public String pinSerialNO;
	public long pinAccountID;
	public long pinBatchID;
}
