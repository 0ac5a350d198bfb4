/*
 * Converts a Gregorian date to a lunar month-and-day label. The date becomes a day count since
 * 1970-01-01, shifted so that lunar new year 1900 is day 0. Whole lunar years are subtracted using
 * yearDays, then months in order, with the leap month right after the month it shares a number
 * with, until the remainder falls inside one month. Every month length comes from the bits of that
 * year's LUNAR_INFO entry, read by leapMonth, leapDays and monthDays. The class holds no mutable
 * state.
 */
package com.NordeNo.tools;

import java.util.Calendar;

/**
 * 农历(阴历)日期: 由公历日期算出农历的月份和日, 适用于1900年1月31日(农历1900年正月初一)至2100年底.
 *
 * LUNAR_INFO 每个数字是农历一年的月份表(公开的标准农历表, 据天文历算得出):
 * 低4位(0-3)是闰哪个月, 0为无闰月; 第15位到第4位依次是正月到腊月, 1为大月(30天), 0为小月(29天);
 * 第16位是闰月的大小, 1为30天.
 */
public class LauarUtil {

	/**
	 * The index is year minus 1900, so the table covers 1900 to 2100 and any lookup outside that
	 * range throws ArrayIndexOutOfBoundsException.
	 */
	private static final long[] LUNAR_INFO = new long[] {
		0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900-1909
		0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910-1919
		0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920-1929
		0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930-1939
		0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940-1949
		0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950-1959
		0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960-1969
		0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970-1979
		0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980-1989
		0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990-1999
		0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000-2009
		0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010-2019
		0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020-2029
		0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030-2039
		0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040-2049
		0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050-2059
		0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060-2069
		0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070-2079
		0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080-2089
		0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090-2099
		0x0d520 // 2100
	};

	private static final String[] MONTH_NAMES = new String[] {
		"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"
	};

	private static final String[] DAY_NAMES = new String[] {
		"初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
		"十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
		"廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"
	};

	/** 公历1900年1月31日(农历1900年正月初一)距1970年1月1日的天数 */
	private static final long BASE_DAY = -25537;

	/**
	 * 取得某公历日期的农历月日, 如 "正月初一", "闰四月十五", "腊月三十".
	 * 只看calendar的年月日字段(本地日期), 不看时刻.
	 */
	public static String getLauar(Calendar calendar) {
		// Precondition: the date must lie in the covered range. Before 1900-01-31 the offset is
		// negative, both loops are skipped, and DAY_NAMES is read at a negative index.
		long offset = epochDay(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH)) - BASE_DAY;

		// 逐年减去农历年的天数
		int year = 1900;
		int daysOfYear = yearDays(year);
		// After this loop, offset is the 0-based day within lunar year `year`.
		while (offset >= daysOfYear) {
			offset -= daysOfYear;
			year++;
			daysOfYear = yearDays(year);
		}

		// 逐月减去天数, 闰月紧跟在同号的月份之后
		int leap = leapMonth(year);
		boolean isLeap = false;
		int month = 1;
		// Example with leap = 4: once month 4's days are subtracted, an offset still below
		// leapDays means the leap fourth month, so month stays 4 and isLeap is set. Otherwise the
		// leap days are subtracted too and month becomes 5.
		while (true) {
			int days = monthDays(year, month);
			if (offset < days) {
				break;
			}
			offset -= days;
			if (leap == month) {
				days = leapDays(year);
				if (offset < days) {
					isLeap = true;
					break;
				}
				offset -= days;
			}
			month++;
		}

		// offset is now 0 to 29 within the month, so DAY_NAMES[0] is 初一 and DAY_NAMES[29] is 三十.
		return (isLeap ? "闰" : "") + MONTH_NAMES[month - 1] + "月" + DAY_NAMES[(int) offset];
	}

	/** 农历某年的总天数 */
	private static int yearDays(int year) {
		// Starts from twelve 29-day months and adds one day for each set bit from 0x8000 down to
		// 0x10; the loop stops before 0x8, so bits 0-3, which hold the leap month number, are not
		// counted.
		int sum = 12 * 29;
		for (int bit = 0x8000; bit > 0x8; bit >>= 1) {
			if ((LUNAR_INFO[year - 1900] & bit) != 0) {
				sum++;
			}
		}
		return sum + leapDays(year);
	}

	/** 农历某年闰哪个月, 1-12, 没有闰月为0 */
	private static int leapMonth(int year) {
		return (int) (LUNAR_INFO[year - 1900] & 0xf);
	}

	/** 农历某年闰月的天数, 没有闰月为0 */
	private static int leapDays(int year) {
		if (leapMonth(year) == 0) {
			return 0;
		}
		return (LUNAR_INFO[year - 1900] & 0x10000) != 0 ? 30 : 29;
	}

	/** 农历某年某月(非闰月)的天数 */
	private static int monthDays(int year, int month) {
		// Month 1 tests 0x10000 >> 1 = 0x8000 (bit 15) and month 12 tests 0x10 (bit 4). month must
		// be 1-12, because month 0 would test the leap-size bit.
		return (LUNAR_INFO[year - 1900] & (0x10000 >> month)) != 0 ? 30 : 29;
	}

	/** 公历日期距1970年1月1日的天数(前推的格里历) */
	private static long epochDay(int year, int month, int day) {
		// Counts in 400-year eras whose years start on March 1, so the leap day falls at the end
		// of a year. Example: 1970-01-01 gives y = 1969, era = 4, yoe = 369, doy = 306, doe =
		// 135080, and 4 * 146097 + 135080 - 719468 = 0. 1900-01-31 gives -25537, which matches
		// BASE_DAY.
		long y = month <= 2 ? year - 1 : year;
		// Makes the division round toward minus infinity for negative years.
		long era = (y >= 0 ? y : y - 399) / 400;
		long yoe = y - era * 400;
		// Maps March..February to 0..11 and gives the day within the March-based year. For
		// example, January maps to 10, so day 1 gives (153 * 10 + 2) / 5 + 0 = 306.
		long doy = (153 * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
		long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
		return era * 146097 + doe - 719468;
	}
}
