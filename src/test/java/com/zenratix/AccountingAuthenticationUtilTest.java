/*
 * Pins main's printed output and getDateInMS's parsing of the switch and database timestamp
 * layouts to fixed epoch values.
 */
package com.zenratix;

import static com.zenratix.AccountingAuthenticationUtil.getDateInMS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class AccountingAuthenticationUtilTest {

	/** 2024-05-13T16:28:30.296Z */
	static final long DEMO_MS = 1715617710296L;
	/** 2024-05-13 16:28:30 in the local time zone */
	static final long LOCAL_MS = LocalDateTime.of(2024, 5, 13, 16, 28, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

	/** main prints the demo date, its wall time read as UTC, in epoch milliseconds. */
	@Test
	void mainPrintsEpochMillis() {
		// System.out is swapped so main's line can be captured, and it is restored in finally even
		// if main throws.
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			AccountingAuthenticationUtil.main(new String[0]);
		} finally {
			System.setOut(original);
		}
		// The exact match, including the platform line separator, means main prints this single
		// line and nothing else.
		assertEquals(DEMO_MS + System.lineSeparator(), out.toString());
	}

	/** getDateInMS: the switch layout with its zone and a leading '*', the database layout in local time, -1 for others. */
	@Test
	void dateLayouts() throws Exception {
		// The zone named in the string is applied instead of the JVM's zone, so this gives the
		// same instant as DEMO_MS on any machine.
		assertEquals(DEMO_MS, getDateInMS("*12:28:30.296 EDT Mon May 13 2024"));
		// This layout carries no zone, so the expected value LOCAL_MS is built in the JVM's
		// default zone.
		assertEquals(LOCAL_MS, getDateInMS("2024-05-13 16:28:30"));
		assertEquals(-1, getDateInMS("13/05/2024 16:28:30"));
		// the database layout's six fraction digits are microseconds
		assertEquals(LOCAL_MS + 296, getDateInMS("2024-05-13 16:28:30.296000"));
	}
}
