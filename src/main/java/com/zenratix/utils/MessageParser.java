/*
 * Each getter looks up one fixed key in the raw request text through getValue. The text is
 * searched again on every call instead of being parsed once into a map.
 */
package com.zenratix.utils;

/**
 * Values of a FastAGI request header: "agi_key: value" lines, newline separated, ended by an empty
 * line. A key that is not in the header gives null.
 */
public class MessageParser {

	public static String getCallerID(String req) {
		return getValue(req, "agi_callerid");
	}

	/**
	 * The dialed number, or null when it is absent or "unknown".
	 */
	public static String getDnid(String req) {
		String dnid = getValue(req, "agi_dnid");
		return "unknown".equals(dnid) ? null : dnid;
	}

	public static String getExtension(String req) {
		return getValue(req, "agi_extension");
	}

	public static String getUniqueid(String req) {
		return getValue(req, "agi_uniqueid");
	}

	public static String getUsername(String req) {
		return getValue(req, "agi_accountcode");
	}

	/**
	 * The caller's IP, which the dialplan passes as the AGI's first argument.
	 */
	public static String getOriginatingIP(String req) {
		return getValue(req, "agi_arg_1");
	}

	/**
	 * The text after "key:" on the line that starts with it, trimmed (this also drops a '\r' and
	 * the zero bytes of the unused read buffer).
	 */
	private static String getValue(String req, String key) {
		// The leading newline lets the first line match like the others and keeps a key from
		// matching the tail of a longer one.
		String text = "\n" + req;
		int index = text.indexOf("\n" + key + ":");
		if (index < 0) {
			return null;
		}
		// start skips the newline, the key and the colon: for "agi_dnid: 123", index 0 gives start
		// 10 and the trimmed value "123".
		int start = index + key.length() + 2;
		int end = text.indexOf('\n', start);
		return text.substring(start, end < 0 ? text.length() : end).trim();
	}
}
