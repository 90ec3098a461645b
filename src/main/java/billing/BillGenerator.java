/*
 * Checks whether a call lies in a weekly time slot by turning the slot bounds and each call
 * instant into minutes of the day. Both the start and the end must fall on the slot's day, so a
 * call that crosses midnight never matches.
 */
package billing;

import java.util.Calendar;

/**
 * Time-slot matching for slotted rates (vbSlot rows).
 */
public class BillGenerator {

	/**
	 * Whether the call, from start to end (epoch ms, local time), lies in the slot: on the day
	 * (java.util.Calendar DAY_OF_WEEK, 1 Sunday .. 7 Saturday) between fromHH:fromMM and
	 * toHH:toMM, both minutes included (00:00 to 23:59 is the whole day).
	 */
	public boolean checkForMatchingInterval(int day, int fromHH, int fromMM, int toHH, int toMM, long start, long end) {
		return matches(day, fromHH * 60 + fromMM, toHH * 60 + toMM, start) && matches(day, fromHH * 60 + fromMM, toHH * 60 + toMM, end);
	}

	private boolean matches(int day, int from, int to, long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		if (calendar.get(Calendar.DAY_OF_WEEK) != day) {
			return false;
		}
		int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		// Seconds are dropped: for 08:00 to 17:30 (480 to 1050), an end at 17:30:59 gives 1050 and
		// still matches.
		return minute >= from && minute <= to;
	}
}
