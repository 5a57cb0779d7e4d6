/*
 * Checks that TimeOfDay parses colon-separated hour, minute and seconds fields and zero-pads them
 * in toString. It also checks that isAfter compares the whole time field by field, while
 * minuteIsAfter stops at the minute.
 */
package arc.clock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class TimeOfDayTest {

	/**
	 * Parses both strings before comparing, so a parse error in either argument surfaces inside
	 * the calling assertion.
	 */
	private static boolean after(String a, String b) {
		return TimeOfDay.parse(a).isAfter(TimeOfDay.parse(b));
	}

	@Test
	void parseAndIsAfterCompareTheTimeAsAWhole() {
		TimeOfDay t = TimeOfDay.parse("7:5:9");
		assertEquals(7, t.hour());
		assertEquals(5, t.minute());
		assertEquals(9, t.seconds());
		assertEquals("07:05:09", t.toString());
		// A single field leaves minute null, and a null input gives a null TimeOfDay rather than
		// an exception.
		assertNull(TimeOfDay.parse("10").minute());
		assertNull(TimeOfDay.parse(null));
		assertThrows(NumberFormatException.class, () -> TimeOfDay.parse("10:xx"));

		assertTrue(after("10:05", "09:30"));
		assertTrue(after("10:05:10", "09:30:50"));
		// Equal hours fall through to minutes: 31 beats 30 even though 00 seconds is less than 59.
		assertTrue(after("10:31:00", "10:30:59"));
		assertFalse(after("09:30", "10:05"));
		assertFalse(after("10:29:59", "10:30:00"));
		// With equal hours and minutes the seconds must be greater.
		assertFalse(after("10:30:00", "10:30:00"));
		// One extra second is enough when hour and minute are equal.
		assertTrue(after("10:30:01", "10:30:00"));
		// A missing field on either side is not compared.
		assertTrue(after("10", "10:45"));

		assertTrue(TimeOfDay.parse("10:05").minuteIsAfter(TimeOfDay.parse("09:30")));
		// Equal hour and minute give false, so minuteIsAfter is strict at minute precision.
		assertFalse(TimeOfDay.parse("10:30").minuteIsAfter(TimeOfDay.parse("10:30")));
	}
}
