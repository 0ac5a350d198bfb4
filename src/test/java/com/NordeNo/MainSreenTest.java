/*
 * Tests the MainSreen tab bar and the weather, trend and settings screens it opens, with two
 * cities' weather files written before each test. Tapping a tab only records the started intent,
 * so openTab builds the target activity from that intent as the system would. Checks read texts,
 * the lit page dot, exact pixel colours of the drawn trend chart and preference list clicks.
 * Swipes are built from down, move and up touch events. The weather and trend screens keep the
 * current city in step, as the last test shows.
 */
package com.NordeNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.NordeNo.data.CityWeatherManager;
import com.NordeNo.service.UpdateWeatherService;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The old main screen, its bottom bar and the weather, trend and settings tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainSreenTest {

	private Application app;
	/**
	 * The main screen last started; tapTab and openTab act on it, so startMain must run first.
	 */
	private MainSreen main;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		app = RuntimeEnvironment.getApplication();
		// Both cities are written after setUp, so every test starts with the same two weather
		// files.
		TestHost.addCity("101010100");
		TestHost.addCity("101020100");
	}

	/**
	 * Each call builds a new MainSreen and replaces main, which lets the settings test see the
	 * saved choice on a fresh screen.
	 */
	private MainSreen startMain() {
		main = Robolectric.buildActivity(MainSreen.class).setup().get();
		return main;
	}

	/** Taps a tab of the bar and checks the screen it asks the host to start. */
	private Intent tapTab(int tab, Class<?> screen) {
		main.findViewById(tab).performClick();
		// getNextStartedActivity consumes the recorded intent. A tap that starts nothing leaves it
		// null, and the next line then throws.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Taps a tab and starts its screen, as the host would. */
	private <T extends Activity> T openTab(int tab, Class<T> screen) {
		return Robolectric.buildActivity(screen, tapTab(tab, screen)).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A finger swipe from fromX to toX across the middle of the screen. */
	private static void swipe(Activity activity, float fromX, float toX) {
		// All three events share the down time t and keep y at 250 while x moves from fromX to
		// toX. For example, 250 to 100 is a 150-pixel leftward swipe, which steps to the next
		// city; 100 to 250 steps back.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 250, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 250, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 250, 0));
	}

	/** The page dot shown lit, or -1. */
	private static int litDot(WeatherActivity activity) {
		int[] dots = {R.id.page1, R.id.page2, R.id.page3};
		// If more than one dot showed current_page_light the last one wins; -1 means none did.
		int lit = -1;
		for (int i = 0; i < dots.length; i++) {
			ImageView dot = (ImageView) activity.findViewById(dots[i]);
			if (shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.current_page_light) {
				lit = i;
			}
		}
		return lit;
	}

	private static String city(int index) {
		// Reads the name of the item at index straight from the CityWeatherManager singleton.
		return CityWeatherManager.getInstance(null).getItem(index).mCityName;
	}

	/** Counts the pixels of the given colour in the drawn view. */
	private static int pixels(View view, int color) {
		// The view must already be laid out, since createBitmap throws on a zero width or height.
		// Pixels are counted only on exact ARGB equality, so blended edge pixels do not count.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				if (bitmap.getPixel(x, y) == color) {
					count++;
				}
			}
		}
		return count;
	}

	/** Taps the preference with this key in the settings list. */
	private static void tapPreference(SettingActivity settings, String key) {
		ListView list = settings.getListView();
		// Items are found by key rather than position, so a reordered settings list does not break
		// the test; performItemClick acts as a user tap on the item.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		// Reached only when no item in the list carries the key.
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void tabsOpenTheirScreensWeatherAndTrendShowTheCurrentCity() {
		startMain();
		// These three tabs are checked only for the screen they ask to start; no activity is built
		// for them.
		tapTab(R.id.calendar_layout, CalendarActivity.class);
		tapTab(R.id.constellation_layout, ConstellationActivity.class);
		tapTab(R.id.setting_layout, SettingActivity.class);

		WeatherActivity weather = openTab(R.id.weather_layout, WeatherActivity.class);
		ImageView icon = (ImageView) main.findViewById(R.id.button_weather);
		// After the tap, the weather tab's bar icon must show fun_weather.
		assertEquals(R.drawable.fun_weather, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(city(0), text(weather, R.id.textview_city_name));
		assertTrue(text(weather, R.id.update_time).endsWith("更新"));
		assertEquals(0, litDot(weather));
		// A moment after start the index area shows all three rows whole, the page dots below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Both text views inside third_line_zs must be laid out at least as large as they measure
		// unbounded.
		TestHost.assertShownWhole(weather.findViewById(R.id.third_line_zs), R.id.text_yundong, R.id.text_gouwu);
		// A 150-pixel leftward swipe moves to the second city and lights the second dot.
		swipe(weather, 250, 100);
		assertEquals(city(1), text(weather, R.id.textview_city_name));
		assertEquals(1, litDot(weather));

		TrendActivity trend = openTab(R.id.trend_layout, TrendActivity.class);
		assertEquals(city(1) + "温度趋势图", text(trend, R.id.textview_trend_city_name));
		View chart = trend.findViewById(R.id.trend_content);
		// The drawn chart must contain some exact red and some exact green pixels.
		assertTrue(pixels(chart, 0xFFFF0000) > 0);
		assertTrue(pixels(chart, 0xFF00FF00) > 0);
		// From the second city a leftward swipe wraps to the first, skipping the + entry.
		swipe(trend, 250, 100);
		assertEquals(city(0) + "温度趋势图", text(trend, R.id.textview_trend_city_name));
	}

	@Test
	public void settingsShowAndHideTheAlmanacAndConstellationTabsAndRunTheService() {
		startMain();
		// Settings is built while main stays alive, and each preference tap must change main's tab
		// visibility at once.
		SettingActivity settings = openTab(R.id.setting_layout, SettingActivity.class);
		View calendarTab = main.findViewById(R.id.calendar_layout);
		View constellationTab = main.findViewById(R.id.constellation_layout);
		// The first "calendar" tap hides only the calendar tab; the second tap shows it again.
		tapPreference(settings, "calendar");
		assertEquals(View.GONE, calendarTab.getVisibility());
		assertEquals(View.VISIBLE, constellationTab.getVisibility());
		tapPreference(settings, "constellation");
		assertEquals(View.GONE, constellationTab.getVisibility());
		tapPreference(settings, "calendar");
		assertEquals(View.VISIBLE, calendarTab.getVisibility());

		// The saved choice holds for a main screen started later.
		startMain();
		// The new main screen must follow the saved switches: calendar on, constellation still
		// off.
		assertEquals(View.VISIBLE, main.findViewById(R.id.calendar_layout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.constellation_layout).getVisibility());
		// The switch is stored as false under the key constellation in the default preferences.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("constellation", true));

		settings = openTab(R.id.setting_layout, SettingActivity.class);
		// Turning autoupdate off stops UpdateWeatherService and disables updateinterval; turning
		// it on again starts the service and re-enables it. Each getNext call consumes one
		// recorded service intent.
		tapPreference(settings, "autoupdate");
		assertEquals(UpdateWeatherService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(settings.findPreference("updateinterval").isEnabled());
		tapPreference(settings, "autoupdate");
		assertEquals(UpdateWeatherService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(settings.findPreference("updateinterval").isEnabled());
	}

	@Test
	public void oneCityOffersAShortcutThatOpensTheApp() {
		// Deleting the second city's file leaves one city, the case in which the weather screen
		// must offer the shortcut dialog.
		new File(app.getFilesDir(), "weather_101020100.xml").delete();
		CityWeatherManager.getInstance(app).loadCityWeather();
		Robolectric.buildActivity(WeatherActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否在桌面上创建快捷方式？", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// All broadcasts are searched for the launcher's install action; get() throws if none was
		// sent.
		Intent shortcut = shadowOf(app).getBroadcastIntents().stream()
				.filter(sent -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())).findFirst().get();
		Intent start = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut target must resolve to a declared activity, and that activity must be the
		// splash screen; the failure message names the component.
		assertNotNull(start.getComponent().toString(), app.getPackageManager().resolveActivity(start, 0));
		assertEquals(CSplashScreen.class.getName(), start.getComponent().getClassName());
	}

	@Test
	public void trendWithoutCityTakesSwipesThenShowsACityAddedMeanwhile() throws Exception {
		// With no weather files there is no city.
		new File(app.getFilesDir(), "weather_101010100.xml").delete();
		new File(app.getFilesDir(), "weather_101020100.xml").delete();
		ActivityController<TrendActivity> controller = Robolectric.buildActivity(TrendActivity.class).setup();
		TrendActivity trend = controller.get();
		// With no city, the chart's top area stays invisible, and swipes either way must not
		// throw.
		assertEquals(View.INVISIBLE, trend.findViewById(R.id.trend_top).getVisibility());
		swipe(trend, 250, 100);
		swipe(trend, 100, 250);

		// Back from adding a city: its chart and both rows show.
		TestHost.setUp();
		// setUp clears the statics, so the resumed screen finds only the city written here.
		TestHost.addCity("101010100");
		// Pausing and resuming mimics the return from another screen, after which the chart and
		// both rows must show.
		controller.pause().resume();
		assertEquals(city(0) + "温度趋势图", text(trend, R.id.textview_trend_city_name));
		assertEquals(View.VISIBLE, trend.findViewById(R.id.trend_top).getVisibility());
		assertEquals(View.VISIBLE, trend.findViewById(R.id.trend_bottom).getVisibility());
	}

	@Test
	public void flingsStepThroughTheCitiesSkippingThePlusEntry() {
		startMain();
		WeatherActivity weather = openTab(R.id.weather_layout, WeatherActivity.class);
		// Two cities and the + entry: two dots, the + entry has none.
		assertEquals(View.VISIBLE, weather.findViewById(R.id.page2).getVisibility());
		// page3 stays gone because the third entry is the + entry, which has no dot.
		assertEquals(View.GONE, weather.findViewById(R.id.page3).getVisibility());
		// A 30-pixel swipe is too short to change city.
		swipe(weather, 250, 220);
		assertEquals(city(0), text(weather, R.id.textview_city_name));
		// A rightward swipe from the first city wraps to the last real city, not the + entry, and
		// lights dot 1.
		swipe(weather, 100, 250);
		assertEquals(city(1), text(weather, R.id.textview_city_name));
		assertEquals(1, litDot(weather));
		// A leftward swipe from the last city wraps back to the first.
		swipe(weather, 250, 100);
		assertEquals(city(0), text(weather, R.id.textview_city_name));
		assertEquals(0, litDot(weather));
		swipe(weather, 250, 100);
		assertEquals(city(1), text(weather, R.id.textview_city_name));

		// The trend screen opens on the city chosen here and steps back the same way.
		TrendActivity trend = openTab(R.id.trend_layout, TrendActivity.class);
		// The trend screen opens on city(1), the last city shown on the weather screen, and a
		// rightward swipe steps back to city(0).
		swipe(trend, 100, 250);
		assertEquals(city(0) + "温度趋势图", text(trend, R.id.textview_trend_city_name));
	}
}
