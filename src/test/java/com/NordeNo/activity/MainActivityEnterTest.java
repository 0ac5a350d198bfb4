/*
 * Tests entry into MainActivity with one city's weather file written before each test. It covers
 * the tools page tiles, the one-time desktop shortcut offer, and the prompt shown when stored
 * weather is old. enter builds the activity and advances the looper one second so that delayed
 * start-up work, such as the dialogs, has run. Dialogs are read as Robolectric's latest alert
 * dialog and accepted through their positive button. Results are checked through recorded
 * broadcasts, preferences and the weather file's modification time.
 */
package com.NordeNo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.NordeNo.CSplashScreen;
import com.NordeNo.CalendarActivity;
import com.NordeNo.ConstellationActivity;
import com.NordeNo.R;
import com.NordeNo.TestHost;
import com.NordeNo.data.CityWeatherManager;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityEnterTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		app = RuntimeEnvironment.getApplication();
		TestHost.addCity("101010100");
	}

	private MainActivity enter() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	@Test
	public void toolsPageTilesOpenTheirScreens() {
		MainActivity activity = enter();
		((ViewPager) activity.findViewById(R.id.viewpagerLayout)).setCurrentItem(2);
		// Page 2 of the pager holds the tiles; each tile matches the screen at the same position
		// in the two arrays.
		int[] tiles = { R.id.t2, R.id.t3, R.id.t4, R.id.t5 };
		Class<?>[] screens = { CalendarActivity.class, ConstellationActivity.class, MoreGuideActivity.class,
				SettingsActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			activity.findViewById(tiles[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// t1 opens a dialog instead of starting a screen.
		activity.findViewById(R.id.t1).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void oneCityOffersTheShortcutOnce() {
		// As after adding the first city: the manager already holds it and the + entry.
		CityWeatherManager.getInstance(app).loadCityWeather();
		MainActivity activity = enter();
		// The shortcut offer must be the latest alert dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否在桌面上创建快捷方式？", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent shortcut = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
				shortcut = sent;
			}
		}
		assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent start = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(CSplashScreen.class.getName(), start.getComponent().getClassName());
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// The icon is compared by full resource name rather than by id.
		assertEquals(app.getResources().getResourceName(R.drawable.icon), icon.resourceName);
		// Accepting stores shortcut as true, and the second entry below relies on that flag to
		// show no offer.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("shortcut", false));

		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		// With the flag set, a second entry shows no alert dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void expiredWeatherAsksThenRefreshes() throws Exception {
		// shortcut is preset to true so the shortcut offer cannot replace the expiry prompt as the
		// latest dialog.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("shortcut", true).commit();
		final File file = new File(app.getFilesDir(), "weather_101010100.xml");
		// 11 * 3600 * 1000 ms is eleven hours, which the app must treat as expired.
		final long old = System.currentTimeMillis() - 11 * 3600 * 1000L;
		file.setLastModified(old);
		enter();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前天气信息已过期，是否更新？", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The refresh rewrites the file, so a modified time later than old marks the update as
		// done.
		TestHost.idleUntil(() -> file.lastModified() > old);

		// With "inAuto" the update runs without asking.
		ShadowAlertDialog.reset();
		// Clears the statics left by the first entry before the file is aged again.
		TestHost.setUp();
		file.setLastModified(old);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("inAuto", true).commit();
		enter();
		TestHost.idleUntil(() -> file.lastModified() > old);
		// With inAuto set, nothing is asked: the latest dialog is the update's progress dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}
}
