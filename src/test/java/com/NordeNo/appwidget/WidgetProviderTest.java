/*
 * Exercises the two home-screen widget providers on Robolectric's widget host. It covers the text
 * the widgets show, how they fit their declared size, city switching on tap, opening the main
 * screen, and refresh broadcasts. The WidgetHost shadow, installed for the whole class through
 * @Config, turns a push addressed to a provider into a push to each of its widget ids, so views
 * pushed from broadcasts reach host.getViewFor. setUp clears the providers' static mCurCityId so
 * that no current city carries over between tests.
 */
package com.NordeNo.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.NordeNo.R;
import com.NordeNo.TestHost;
import com.NordeNo.activity.MainActivity;
import com.NordeNo.data.CityWeatherManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets on a widget host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetProviderTest.WidgetHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetProviderTest {

	/** The host's widget service: a push to a provider reaches each of its widgets, as on a device. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Delegating to the per-id form sends the views to every widget of the provider.
			// Without it, provider-wide pushes would not reach the views the test reads.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		// These static fields live as long as the JVM, so each test starts them from empty.
		Widget2x1Provider.mCurCityId = "";
		Widget4x1Provider.mCurCityId = "";
	}

	private int dp(int dp) {
		// Converts dp to pixels with rounding: at density 1.5, 146 dp gives 219 px.
		return Math.round(dp * app.getResources().getDisplayMetrics().density);
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetsShowTheCityAndSwitchOnTap() throws Exception {
		// Two cities whose files hold an old realtime temperature, 99℃.
		for (String city : new String[] { "101010100", "101020100" }) {
			TestHost.addCity(city);
			Path file = Paths.get(app.getFilesDir() + "/weather_" + city + ".xml");
			// Every realtime element is set to a known value, so a later refresh shows up as a
			// change away from 99℃.
			Files.writeString(file, Files.readString(file).replaceAll("<realTimeTem>[^<]*", "<realTimeTem>99℃"));
		}
		int[] ids = new int[2];
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
		int[] layouts = { R.layout.appwidget_2x1, R.layout.appwidget_4x1 };
		// Width and height in dp, paired by index k with layouts and providers.
		int[][] sizes = { { 146, 72 }, { 294, 72 } };
		List<Class<? extends AppWidgetProvider>> providers = Arrays.asList(Widget2x1Provider.class,
				Widget4x1Provider.class);
		for (int k = 0; k < 2; k++) {
			// The id is kept in ids for the refresh check after the loop.
			int id = ids[k] = host.createWidget(providers.get(k), layouts[k]);
			View widget = host.getViewFor(id);
			String first = text(widget, R.id.cityName);
			// Either city is accepted as the one shown first.
			assertTrue(first, first.equals("北京") || first.equals("上海"));
			assertEquals("99℃", text(widget, R.id.nowTem));
			// The range reads as two integers, possibly negative, joined by " - " and ending in °.
			assertTrue(text(widget, R.id.temperatureTo).matches("-?\\d+ - -?\\d+°"));
			assertTrue(text(widget, R.id.week).startsWith("星期"));
			// At the size its res/xml info declares, each text shows whole.
			widget.measure(View.MeasureSpec.makeMeasureSpec(dp(sizes[k][0]), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dp(sizes[k][1]), View.MeasureSpec.EXACTLY));
			// Measure and then layout, so assertShownWhole checks real bounds at the declared
			// size.
			widget.layout(0, 0, dp(sizes[k][0]), dp(sizes[k][1]));
			TestHost.assertShownWhole(widget, R.id.cityName, R.id.nowTem, R.id.temperatureTo, R.id.week,
					R.id.chinaCal);

			// The switch tap goes as a broadcast to the declared provider, which pushes the next city.
			widget.findViewById(R.id.widget_4x1_layout1).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			String second = text(host.getViewFor(id), R.id.cityName);
			assertEquals(new HashSet<String>(Arrays.asList("北京", "上海")),
					new HashSet<String>(Arrays.asList(first, second)));
			// The switch also moves CityWeatherManager's current city to the one now shown.
			assertEquals(second, CityWeatherManager.getInstance(app).getCurInfo().mCityName);

			// The host redraws the widget from the views last pushed, as after a rotation; its taps still work.
			host.reconstructWidgetViewAsIfPhoneWasRotated(id);
			widget = host.getViewFor(id);
			// Past the last city it wraps to the first, not to the add tile.
			widget.findViewById(R.id.widget_4x1_layout1).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// With two cities, two switches bring back the first one.
			assertEquals(first, text(host.getViewFor(id), R.id.cityName));

			widget.findViewById(R.id.weathericon4x1).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Tapping the icon starts MainActivity, recorded on the application.
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		}

		// The app refreshes the city both widgets show; its update broadcast brings the new data to both.
		CityWeatherManager manager = CityWeatherManager.getInstance(app);
		// Refreshing the current city starts a download. The wait ends when the first widget's
		// temperature leaves 99℃.
		manager.updateWeather(manager.getCurInfo());
		TestHost.idleUntil(() -> !text(host.getViewFor(ids[0]), R.id.nowTem).equals("99℃"));
		assertTrue(text(host.getViewFor(ids[0]), R.id.nowTem).matches("-?\\d+℃"));
		// Both widgets must show the same refreshed temperature, so one update broadcast reaches
		// both providers.
		assertEquals(text(host.getViewFor(ids[0]), R.id.nowTem), text(host.getViewFor(ids[1]), R.id.nowTem));
	}

	@Test
	public void withoutCityShowsUnknown() {
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
		View widget = host.getViewFor(host.createWidget(Widget4x1Provider.class, R.layout.appwidget_4x1));
		for (int id : new int[] { R.id.cityName, R.id.nowTem, R.id.temperatureTo, R.id.week, R.id.chinaCal,
				R.id.weatherState }) {
			// With no city added, every text field shows the same placeholder.
			assertEquals("未知", text(widget, id));
		}
	}
}
