/*
 * Holder for one dated rate entry; drpID is the key ExpiredRateMarkerThread takes.
 */
package rateplan;

/**
 * One vbDestinationRatePlan entry of a destination: the rate in force from effectiveDate (epoch
 * ms) on; rateID is -1 when the destination is blocked.
 */
public class DestinationRatePlanDTO {

	public long drpID;
	public long effectiveDate;
	public long rateID;
}
