/*
 * Static helpers only. stringToLong packs the four octets big-endian into a long and longToString
 * unpacks them, so a valid address survives the round trip.
 */
package com.zenratix.utils;

/**
 * Dotted IPv4 addresses to numbers and back. A missing address is -1, written "-1".
 */
public class IPConvert {

	/**
	 * "10.0.0.1" gives 167772161; null or anything that is not four numbers 0..255 gives -1.
	 */
	public static long stringToLong(String ip) {
		if (ip == null) {
			return -1;
		}
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) {
			return -1;
		}
		long result = 0;
		try {
			for (String part : parts) {
				int n = Integer.parseInt(part);
				if (n < 0 || n > 255) {
					return -1;
				}
				// Each octet shifts the earlier ones up 8 bits, so a valid result stays within
				// 0..2^32-1 and is never negative.
				result = (result << 8) | n;
			}
		} catch (NumberFormatException ex) {
			return -1;
		}
		return result;
	}

	public static String longToString(long ip) {
		if (ip < 0) {
			return "-1";
		}
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}
}
