/*
 * Checks the update chain without waiting real time. A boot broadcast starts UpdateWeatherService,
 * the service's timer task sets an alarm, the alarm's broadcast reaches UpdateWeatherReceiver, and
 * the receiver downloads stale data. Freshness is judged by file modification time: staleCity
 * backdates a city file two hours, and fresh() accepts anything written since the test began, less
 * a second. Most tests call the receiver directly and then drain the AsyncTask serial executor and
 * the main looper, so each alarm's downloads finish before the next check.
 */
package com.NordeNo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.NordeNo.TestHost;
import com.NordeNo.data.CityWeatherManager;

import java.io.File;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** Boot starts the update service; its timer's alarm reaches its receiver, which refreshes. */
@RunWith(RobolectricTestRunner.class)
public class UpdateWeatherServiceTest {

	private static final String BEIJING = "101010100";
	private static final String SHANGHAI = "101020100";
	/**
	 * One hour in milliseconds, to match File.lastModified.
	 */
	private static final long HOUR = 3600 * 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	private long start;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		start = System.currentTimeMillis();
	}

	/** A city whose file was written two hours ago. */
	private File staleCity(String id) throws Exception {
		TestHost.addCity(id);
		File file = new File(app.getFilesDir(), "weather_" + id + ".xml");
		// setLastModified returns false when it cannot change the time, so the assertion keeps a
		// failed backdate from passing silently.
		assertTrue(file.setLastModified(start - 2 * HOUR));
		return file;
	}

	private boolean fresh(File file) {
		// The one-second slack covers file times stored more coarsely than
		// System.currentTimeMillis.
		return file.lastModified() >= start - 1000;
	}

	/** Lets every download already started finish and deliver its result. */
	private static void finishDownloads() throws InterruptedException {
		final boolean[] done = { false };
		// The serial executor runs tasks in submission order, so this marker runs only after every
		// download queued before it through the default execute. Idling the main looper afterwards
		// delivers their results.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		TestHost.idleUntil(() -> done[0]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void alarmBroadcast() throws InterruptedException {
		// onReceive is called directly with the action the alarm would carry, so no alarm
		// scheduling is needed.
		new UpdateWeatherReceiver().onReceive(app, new Intent(UpdateWeatherService.UPDATE_WEATHER_ACTION));
		finishDownloads();
	}

	@Test
	public void bootStartsServiceWhoseAlarmRefreshesAStaleCity() throws Exception {
		File beijing = staleCity(BEIJING);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdateWeatherService.class.getName(), started.getComponent().getClassName());

		ServiceController<UpdateWeatherService> service = Robolectric.buildService(UpdateWeatherService.class,
				started).create();
		try {
			// What the service's timer runs every two minutes: it sets the alarm.
			((TimerTask) ReflectionHelpers.getField(service.get(), "mTimerTask")).run();
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			// Firing the next scheduled alarm sends its broadcast to the receiver.
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			TestHost.idleUntil(() -> fresh(beijing));
		} finally {
			// Destroying in finally tears the service down even when the wait fails.
			service.destroy();
		}
	}

	@Test
	public void allCitiesModeRefreshesOneStaleCityPerAlarmThenTheAlmanac() throws Exception {
		File beijing = staleCity(BEIJING);
		File shanghai = staleCity(SHANGHAI);
		File almanac = new File(app.getFilesDir(), "calendar.xml");

		alarmBroadcast();
		// Exclusive or: exactly one of the two stale cities is refreshed per alarm, and the
		// almanac waits.
		assertTrue(fresh(beijing) ^ fresh(shanghai));
		assertFalse(almanac.exists());

		alarmBroadcast();
		assertTrue(fresh(beijing) && fresh(shanghai));
		assertFalse(almanac.exists());

		// Once no city is stale, the third alarm fetches calendar.xml.
		alarmBroadcast();
		assertTrue(almanac.exists());
	}

	@Test
	public void allCitiesModeReachesTheNinthCity() throws Exception {
		// Nine cities, the most the list holds, leave no add tile at its end.
		for (String id : new String[] { BEIJING, SHANGHAI, "101030100", "101040100", "101280101", "101280601",
				"101280800", "101281601", "101210101" }) {
			TestHost.addCity(id);
		}
		CityWeatherManager manager = CityWeatherManager.getInstance(app);
		manager.loadCityWeather();
		// All the other cities were just written and are fresh, so the alarm must reach index 8,
		// the ninth city, to refresh anything.
		File last = staleCity(manager.getItem(8).mCityId);

		alarmBroadcast();
		assertTrue(fresh(last));
	}

	@Test
	public void oneCityModeRefreshesTheCurrentCityAlmanacAndConstellationTogether() throws Exception {
		// Setting mulCitys to false selects one-city mode, and constellation_id 1 makes a
		// constellation download due as well.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mulCitys", false)
				.putInt("constellation_id", 1).commit();
		File beijing = staleCity(BEIJING);
		File shanghai = staleCity(SHANGHAI);

		alarmBroadcast();
		// The current city is the first loaded; the other stays as it was.
		assertTrue(fresh(beijing) ^ fresh(shanghai));
		assertTrue(new File(app.getFilesDir(), "calendar.xml").exists());
		assertTrue(new File(app.getFilesDir(), "constellation.xml").exists());
	}

	@Test
	public void cityNewerThanTheIntervalIsLeftAlone() throws Exception {
		// An interval of 180 minutes is three hours, longer than the two-hour age, so the city is
		// skipped while the almanac is still fetched.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("updateinterval", "180").commit();
		File beijing = staleCity(BEIJING);

		alarmBroadcast();
		assertFalse(fresh(beijing));
		assertTrue(new File(app.getFilesDir(), "calendar.xml").exists());
	}
}
