/*
 * Holds one call rate's billing figures as public fields, with getters for most of them.
 */
package rate;

/**
 * One vbCallRate row as RateRepository loads it. Intervals and durations are in seconds, charges
 * per minute; m_isSlotted 2 means the flat rate applies, any other value means vbSlot rows do.
 */
public class RateDTO {

	public long m_rateID;
	public double m_connectionFee;
	public int m_firstInterval;
	public int m_incrementInterval;
	public double m_flatRate;
	public int m_gracePeriod;
	public int m_failedCallDuration;
	public int m_isSlotted;
	/**
	 * taxPercentage has no getter and is read as the field.
	 */
	public double taxPercentage;

	public int getFirstInterval() {
		return m_firstInterval;
	}

	public int getIncrementInterval() {
		return m_incrementInterval;
	}

	public double getFlatRate() {
		return m_flatRate;
	}

	public int getGracePeriod() {
		return m_gracePeriod;
	}

	public int getFailedCallDuration() {
		return m_failedCallDuration;
	}

	/**
	 * Returns the raw int, so compare it with 2 rather than treating it as a flag.
	 */
	public int getIsSlotted() {
		return m_isSlotted;
	}
}
