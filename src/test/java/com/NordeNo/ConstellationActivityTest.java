/*
 * Drives ConstellationActivity under Robolectric against the local weather server, comparing what
 * the screen shows with the fortune that server returns for the same sign. pick chooses a sign
 * from the sign menu dialog. settle waits until the progress dialog has been dismissed.
 * assertShows then reads the star images and texts for today and tomorrow and checks them against
 * fortune(). Both tests share the default preferences, which keep the chosen sign and the date of
 * its last download. They also rely on TestHost.setUp, which routes HTTP to the server and resets
 * the app singletons.
 */
package com.NordeNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.NordeNo.data.CityWeatherManager;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The constellation screen and its detail screen, opened as the t3 tile opens them. */
@RunWith(RobolectricTestRunner.class)
public class ConstellationActivityTest {

	/**
	 * Index n-1 holds the drawable for a rating of n, so rating parts 1 to 5 map to one to five
	 * stars; any other value throws out of range. In VIEWS, row 0 is today and row 1 tomorrow,
	 * matching result[0] and result[1] of fortune.
	 */
	private static final int[] STARS = { R.drawable.star, R.drawable.twostar, R.drawable.threestar,
			R.drawable.fourstar, R.drawable.fivestar };
	/** Per day: the four star ratings, then the five texts, in the order of the stand-in's parts. */
	private static final int[][] VIEWS = {
			{ R.id.imgstar_today_zhys, R.id.imgstar_today_aqys, R.id.imgstar_today_gzzt, R.id.imgstar_today_lctz,
					R.id.text_jkzs_today, R.id.text_stzs_today, R.id.text_xyys_today, R.id.text_xysz_today,
					R.id.text_spxz_today },
			{ R.id.imgstar_tomorrow_zhys, R.id.imgstar_tomorrow_aqys, R.id.imgstar_tomorrow_gzzt,
					R.id.imgstar_tomorrow_lctz, R.id.text_jkzs_tomorrow, R.id.text_stzs_tomorrow,
					R.id.text_xyys_tomorrow, R.id.text_xysz_tomorrow, R.id.text_spxz_tomorrow } };

	/**
	 * Written directly to age the saved download date, and read to check that a download rewrote
	 * it.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		// The keys constellation_id and constellation_publishtime used below live in these default
		// preferences.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Formats the date offset days from now in the default zone. For example, day(-1, "yyyyMMdd")
	 * gives yesterday as eight digits, which is how the saved date is made stale.
	 */
	private static String day(int offset, String format) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat(format).format(c.getTime());
	}

	/** The stand-in's fortune of sign cid, today's parts then tomorrow's. */
	private static String[][] fortune(int cid) throws Exception {
		// Only the first line of the answer is read, so both attributes must sit on it; the
		// request follows the proxy system properties that TestHost sets.
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new URL("http://weather.example/xml/constell.jsp?cid=" + cid).openStream(), "UTF-8"));
		String xml = in.readLine();
		in.close();
		String[][] result = new String[2][];
		String[] attrs = { "fortune", "fortuneSec" };
		for (int i = 0; i < 2; i++) {
			// The value runs to the next double quote and is split on a literal |. Parts 0 to 3
			// are ratings, 4 to 8 texts, and 9 the long text shown on the detail screen.
			Matcher m = Pattern.compile(" " + attrs[i] + "=\"([^\"]*)\"").matcher(xml);
			// If the attribute is absent, find returns false and group throws
			// IllegalStateException, which fails the test.
			m.find();
			result[i] = m.group(1).split("\\|");
		}
		return result;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the background drawable was created from, so it compares directly
	 * with R.drawable ids.
	 */
	private static int drawn(Activity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** The sign of that index with the stand-in's fortune of cid index + 1. */
	private static void assertShows(Activity activity, int index, String name, int icon) throws Exception {
		assertEquals(name, text(activity, R.id.text_constellation_name));
		assertEquals(icon, drawn(activity, R.id.constellation_icon));
		// Menu item 3 is compared with cid 4 and item 7 with cid 8, which is why the detail check
		// later fetches fortune(8).
		String[][] fortune = fortune(index + 1);
		for (int d = 0; d < 2; d++) {
			for (int i = 0; i < 4; i++) {
				// A rating part "3" parses to 3 and must show STARS[2], threestar.
				assertEquals(STARS[Integer.parseInt(fortune[d][i]) - 1], drawn(activity, VIEWS[d][i]));
			}
			for (int i = 4; i < 9; i++) {
				assertEquals(fortune[d][i], text(activity, VIEWS[d][i]));
			}
		}
	}

	/** Picks a sign from the open sign menu and waits for its download. */
	private static void pick(int index) throws Exception {
		// The menu may appear only after the looper runs, so this waits for a showing dialog that
		// is not the progress dialog; the cast then takes that dialog to be an AlertDialog.
		TestHost.idleUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		});
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		// Runs what the click posted on the main looper before settle starts waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Done once the latest dialog is a ProgressDialog that is no longer showing; idleUntil fails
	 * this after ten seconds.
	 */
	private static void settle() throws Exception {
		TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void twoSignsInTurnShowTheirOwnFortuneTheNextDayRefreshKeepsTheSignAndDetailShowsIt() throws Exception {
		// No sign chosen yet: the sign menu opens by itself.
		ConstellationActivity activity = Robolectric.buildActivity(ConstellationActivity.class).setup().get();
		pick(3);
		settle();
		assertShows(activity, 3, "巨蟹座", R.drawable.juxiezuo);
		assertEquals("(6.22-7.22)", text(activity, R.id.text_constellation_publish_date));

		// switch_bn reopens the sign menu, so pick(7) can choose another sign.
		activity.findViewById(R.id.switch_bn).performClick();
		pick(7);
		settle();
		assertShows(activity, 7, "天蝎座", R.drawable.tianxiezuo);

		// The next day: the saved date is yesterday's, so reopening refreshes the saved sign.
		prefs.edit().putString("constellation_publishtime", day(-1, "yyyyMMdd")).commit();
		// No menu is picked here: the sign saved by pick(7) is downloaded again because its saved
		// date is yesterday's.
		activity = Robolectric.buildActivity(ConstellationActivity.class).setup().get();
		settle();
		// The refresh must have written today's date back.
		assertEquals(day(0, "yyyyMMdd"), prefs.getString("constellation_publishtime", ""));
		assertShows(activity, 7, "天蝎座", R.drawable.tianxiezuo);

		activity.findViewById(R.id.constellation_detail_layout).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The detail screen is built from the intent the main screen fired, as the system would
		// start it.
		Activity detail = Robolectric.buildActivity(ConstellationDetailActivity.class, intent).setup().get();
		String[][] fortune = fortune(8);
		assertEquals("天蝎座(10.24-11.22)", text(detail, R.id.text_constellation_detail_name));
		assertEquals("发布日期:" + day(0, "yyyy-MM-dd"), text(detail, R.id.text_constellation_detail_publish_date));
		// Part 9 of each day is the long text, and it must open with the sign's name.
		assertEquals(fortune[0][9], text(detail, R.id.text_today_detail));
		assertEquals(fortune[1][9], text(detail, R.id.text_tomorrow_detail));
		assertTrue(fortune[0][9].startsWith("天蝎座"));
	}

	@Test
	public void backgroundUpdateFetchesTheSavedSignAndAFailedPickSaysSo() throws Exception {
		// The service's update of a sign saved yesterday fetches that sign; the screen then shows it.
		prefs.edit().putInt("constellation_id", 10).putString("constellation_publishtime", day(-1, "yyyyMMdd"))
				.commit();
		// The update runs through the manager with no activity open; the wait ends when the saved
		// date turns to today.
		CityWeatherManager.getInstance(RuntimeEnvironment.getApplication()).updateConstellation();
		TestHost.idleUntil(() -> day(0, "yyyyMMdd").equals(prefs.getString("constellation_publishtime", "")));
		ConstellationActivity activity = Robolectric.buildActivity(ConstellationActivity.class).setup().get();
		// Sign 10 was saved directly, so the screen must show cid 11 without opening the menu.
		assertShows(activity, 10, "水瓶座", R.drawable.shuipingzuo);

		// With the proxy pointed away from the server, the pick's download fails and a toast must
		// report it.
		TestHost.serverDown(true);
		activity.findViewById(R.id.switch_bn).performClick();
		pick(0);
		TestHost.idleUntil(() -> "更新星座信息失败".equals(ShadowToast.getTextOfLatestToast()));
		// So does an empty answer.
		ShadowToast.reset();
		// An HTTP 200 with no body must also end in the failure toast.
		TestHost.serverAnswers("");
		activity.findViewById(R.id.switch_bn).performClick();
		pick(1);
		TestHost.idleUntil(() -> "更新星座信息失败".equals(ShadowToast.getTextOfLatestToast()));
	}
}
