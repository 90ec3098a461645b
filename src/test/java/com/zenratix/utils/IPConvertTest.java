/*
 * Checks that IPConvert turns dotted IPv4 text into an unsigned 32-bit value held in a long and
 * back again, and that null, short, out-of-range or non-numeric text all give -1.
 */
package com.zenratix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IPConvertTest {

	/** Addresses stored as numbers (vbRunningCall, Asterisk channels) come back as text; a missing one is -1 and reads "-1". */
	@Test
	void roundTripAndMissingAddresses() {
		assertEquals(4294967294L, IPConvert.stringToLong("255.255.255.254"));
		assertEquals("255.255.255.254", IPConvert.longToString(4294967294L));
		assertEquals(-1, IPConvert.stringToLong(null));
		assertEquals(-1, IPConvert.stringToLong("127.1.0"));
		assertEquals(-1, IPConvert.stringToLong("127.1.0.256"));
		assertEquals(-1, IPConvert.stringToLong("unknown"));
		assertEquals("-1", IPConvert.longToString(-1));
	}
}
