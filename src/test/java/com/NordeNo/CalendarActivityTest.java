/*
 * Tests the almanac screen against the server TestHost runs, comparing each shown field with the
 * matching attribute of the server's answer for the same day. settle waits for a download's
 * progress dialog to close. showDate opens the date dialog, picks a day, settles and checks the
 * shown entry. The tests keep the picker from showDate and press it again after a new date_bn
 * click, relying on the activity reusing that dialog.
 */
package com.NordeNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The almanac screen, opened as the tools page's t2 tile opens it. */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

	/** The views the screen fills, and the stand-in's attribute each one shows. */
	private static final int[] VIEWS = { R.id.text_date, R.id.text_week, R.id.text_calendar_date,
			R.id.text_suitable, R.id.text_avoid, R.id.text_jsyq, R.id.text_xsyj, R.id.text_mrtszf, R.id.text_wh,
			R.id.text_chong, R.id.text_pzbj };
	/**
	 * Parallel to VIEWS: index i pairs a view with the attribute whose value it must show, so both
	 * arrays need the same length and order.
	 */
	private static final String[] ATTRS = { "chinaCalendar", "week", "ganzhi", "suitable", "avoid", "auspic",
			"inauspic", "urakata", "five", "rush", "peng" };

	/**
	 * Taken when the test instance is built, in yyyyMMdd form.
	 */
	private final String today = day(Calendar.getInstance());

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
	}

	private static String day(Calendar c) {
		return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
	}

	/** The stand-in's answer for that day, as the app would download it. */
	private static String almanac(String date) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new URL("http://weather.example/xml/almanac_new.jsp?d=" + date).openStream(), "UTF-8"));
		// Only the first line is read, so the answer is expected on a single line.
		String line = in.readLine();
		in.close();
		return line;
	}

	private static void assertShows(Activity activity, String xml) {
		for (int i = 0; i < VIEWS.length; i++) {
			// The leading space keeps a name from matching the tail of a longer attribute name.
			// The first match wins, and the attribute name serves as the assertion's message.
			Matcher m = Pattern.compile(" " + ATTRS[i] + "=\"([^\"]*)\"").matcher(xml);
			// If the attribute is missing, find returns false and group then throws
			// IllegalStateException.
			m.find();
			assertEquals(ATTRS[i], m.group(1), ((TextView) activity.findViewById(VIEWS[i])).getText().toString());
		}
	}

	/** Idles until the download's progress dialog has closed. */
	private static void settle() throws Exception {
		// The ProgressDialog check passes over a date dialog that happens to be the latest, so the
		// wait ends only after a download dialog has closed.
		TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	private static Calendar otherDayOfThisYear() {
		Calendar other = Calendar.getInstance();
		// Moves three days back, or three forward within the first five days of the year, so the
		// day stays in this year: day 3 becomes day 6, and December 31 becomes December 28.
		other.add(Calendar.DAY_OF_MONTH, other.get(Calendar.DAY_OF_YEAR) > 5 ? -3 : 3);
		return other;
	}

	/** Picks the day in the date dialog and checks that its entry is shown; gives the dialog. */
	private static DatePickerDialog showDate(Activity activity, Calendar date) throws Exception {
		activity.findViewById(R.id.date_bn).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		pick(picker, date, DialogInterface.BUTTON_POSITIVE);
		settle();
		assertShows(activity, almanac(day(date)));
		return picker;
	}

	private static void pick(DatePickerDialog picker, Calendar c, int which) {
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		press(picker, which);
	}

	/** A dialog button's listener runs from the main looper. */
	private static void press(DatePickerDialog picker, int which) {
		picker.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTodayAPickedDateOfThisYearRefusesAnotherYearAndReturnsToToday() throws Exception {
		CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		// The first open downloads today's entry.
		settle();
		assertShows(activity, almanac(today));

		Calendar other = otherDayOfThisYear();
		DatePickerDialog picker = showDate(activity, other);

		Calendar nextYear = (Calendar) other.clone();
		nextYear.add(Calendar.YEAR, 1);
		activity.findViewById(R.id.date_bn).performClick();
		// A date in the next year is refused with a toast, and the earlier day stays shown.
		pick(picker, nextYear, DialogInterface.BUTTON_POSITIVE);
		assertEquals("查询日期必须为本年度内的", ShadowToast.getTextOfLatestToast());
		assertShows(activity, almanac(day(other)));

		// No idling follows, so the return to today must show today's entry without waiting for a
		// download.
		activity.findViewById(R.id.today_calendar_layout).performClick();
		assertShows(activity, almanac(today));
	}

	@Test
	public void fetchesOnceADayAndTheUpdateAreaAndDialogTodayButtonWork() throws Exception {
		Robolectric.buildActivity(CalendarActivity.class).setup();
		settle();
		String todays = almanac(today);

		// Reopened the same day: no download (no new progress dialog), the kept entry is shown.
		TestHost.serverDown(true);
		// The dialog seen before reopening must still be the latest one afterwards, which proves
		// no progress dialog was opened.
		Dialog before = ShadowDialog.getLatestDialog();
		CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		assertSame(before, ShadowDialog.getLatestDialog());
		assertShows(activity, todays);

		// The update area downloads again; a failed download says so.
		activity.findViewById(R.id.update_calendar_layout).performClick();
		TestHost.idleUntil(() -> "更新黄历信息失败".equals(ShadowToast.getTextOfLatestToast()));
		assertShows(activity, todays);
		// So does an empty answer.
		ShadowToast.reset();
		// The earlier toast was cleared first, so the wait below needs a new failure toast caused
		// by the empty answer.
		TestHost.serverAnswers("");
		activity.findViewById(R.id.update_calendar_layout).performClick();
		TestHost.idleUntil(() -> "更新黄历信息失败".equals(ShadowToast.getTextOfLatestToast()));
		assertShows(activity, todays);

		// From a picked date, the picker's "今天" button goes back to today.
		TestHost.serverDown(false);
		// With the server back, a picked day downloads again; the neutral button then returns to
		// today's entry.
		DatePickerDialog picker = showDate(activity, otherDayOfThisYear());
		activity.findViewById(R.id.date_bn).performClick();
		press(picker, DialogInterface.BUTTON_NEUTRAL);
		assertShows(activity, todays);
	}
}
