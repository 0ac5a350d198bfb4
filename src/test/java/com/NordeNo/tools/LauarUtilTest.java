/*
 * Checks LauarUtil.getLauar against known Chinese lunar dates, each given as a month name and a
 * day name such as 闰四月初一. Each case compares the exact string. The chosen days sit on month ends,
 * leap months, both new years and the 1901 and 2099 ends, where a day or month off by one would
 * show.
 */
package com.NordeNo.tools;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;

public class LauarUtilTest {

	/**
	 * The month is passed 1-based and shifted to GregorianCalendar's 0-based month. With the time
	 * at 23:59, each expected string must hold at the very end of that day, not only at midnight.
	 */
	private static String lunar(int year, int month, int day) {
		return LauarUtil.getLauar(new GregorianCalendar(year, month - 1, day, 23, 59));
	}

	@Test
	public void leapMonthsAndMonthAndYearBoundaries() {
		// leap months: the leap month follows the month of the same number
		assertEquals("四月三十", lunar(2020, 5, 22));
		assertEquals("闰四月初一", lunar(2020, 5, 23));
		assertEquals("闰四月廿九", lunar(2020, 6, 20));
		assertEquals("五月初一", lunar(2020, 6, 21));
		assertEquals("二月三十", lunar(2023, 3, 21));
		assertEquals("闰二月初一", lunar(2023, 3, 22));
		assertEquals("三月初一", lunar(2023, 4, 20));
		assertEquals("闰冬月初一", lunar(2033, 12, 22));
		assertEquals("腊月初一", lunar(2034, 1, 20));
		// big (30 days) and small (29 days) months
		assertEquals("二月三十", lunar(2024, 4, 8));
		assertEquals("三月初一", lunar(2024, 4, 9));
		// lunar new year: the last month ends on its 30th or 29th day
		assertEquals("腊月三十", lunar(2023, 1, 21));
		assertEquals("正月初一", lunar(2023, 1, 22));
		assertEquals("腊月三十", lunar(2024, 2, 9));
		assertEquals("正月初一", lunar(2024, 2, 10));
		assertEquals("腊月廿九", lunar(2025, 1, 28));
		assertEquals("正月初一", lunar(2025, 1, 29));
		// the solar new year falls inside a lunar month
		assertEquals("腊月初一", lunar(2024, 12, 31));
		assertEquals("腊月初二", lunar(2025, 1, 1));
		// the ends of the range
		assertEquals("冬月十一", lunar(1901, 1, 1));
		assertEquals("正月初一", lunar(1901, 2, 19));
		assertEquals("冬月二十", lunar(2099, 12, 31));
	}
}
