/*
 * Checks the first two pages of the main screen against the weather file that TestHost stores for
 * one city. It also covers how the pages react to a reordered file, a refresh, failed downloads
 * and a missing city. setUp writes the city and keeps the file's text in xml, and tag() reads
 * elements from that text, so expectations come from the data rather than from fixed values.
 * enter() builds MainActivity and advances the main looper one second so that messages delayed at
 * startup run. A test that rewrites the file must do so before enter(), since the pages show what
 * the file holds when the activity starts.
 */
package com.NordeNo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.NordeNo.R;
import com.NordeNo.TestHost;
import com.NordeNo.tools.LauarUtil;
import com.NordeNo.util.WeatherInfoUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The weather page and the trend page of the main screen, fed by the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherPagesTest {

	private File file;
	/**
	 * Read once in setUp and never refreshed, so after a test rewrites the file, tag() still
	 * answers from the first text.
	 */
	private String xml; // the stand-in's answer for the city, as the app stored it

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		TestHost.addCity("101010100");
		file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "weather_101010100.xml");
		xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private MainActivity enter() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// One second of looper time lets the delayed startup message run, the one that pins the
		// forecast row height checked at the end of weatherPageShowsTheCity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	/** Text of the n-th element "name" of the stand-in's answer. */
	private String tag(String name, int n) {
		// The pattern [^<]* stops at the next tag, so only elements holding plain text match. The
		// name goes into the pattern unquoted.
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		// find runs n + 1 times, so n counts from 0: n = 2 takes the third match. Its result is
		// not checked, so group reports the last match found.
		for (int i = 0; i <= n; i++) {
			m.find();
		}
		return m.group(1);
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static int temperature(String range, int part) {
		// Strips ℃ and splits on the full-width tilde. For "2～10℃", part 0 gives 2 and part 1
		// gives 10; the tests treat part 0 as the low and part 1 as the high.
		return Integer.parseInt(range.replace("℃", "").split("～")[part]);
	}

	@Test
	public void weatherPageShowsTheCity() {
		MainActivity activity = enter();
		// The parent of the realtime block is taken as the weather page. Lookups stay inside it,
		// because the trend page reuses ids such as textview_city_name and update_weather_layout.
		View page = (View) activity.findViewById(R.id.realtime_weather_relativelayout).getParent();
		assertEquals("北京", text(page, R.id.textview_city_name));
		assertEquals(tag("realTimeTem", 0).replace("℃", "°"), text(page, R.id.text_realtime_temperature));
		assertEquals(tag("conditionDay", 0), text(page, R.id.text_weather_describle));
		// Each end of the range gets ° in place of ℃, followed by a space and then the wind type
		// and power with no separator.
		assertEquals(tag("temRange", 0).replace("～", "°～").replace("℃", "°") + " " + tag("windTypeDay", 0)
				+ tag("windPowerDay", 0), text(page, R.id.text_temperature_range));
		assertEquals(LauarUtil.getLauar(Calendar.getInstance()) + " " + tag("weekday", 0), text(page, R.id.text_week));
		// substring(5) drops the first five characters of the publish date text.
		assertEquals("天气数据由专业气象台于" + tag("date", 0).substring(5) + "发布", text(page, R.id.text_publish_time));
		int[][] days = { { R.id.second_day_text, R.id.second_day_weather, R.id.second_day_high_temp, R.id.second_day_low_temp, R.id.second_day_icon },
				{ R.id.third_day_text, R.id.third_day_weather, R.id.third_day_high_temp, R.id.third_day_low_temp, R.id.third_day_icon },
				{ R.id.fourth_day_text, R.id.fourth_day_weather, R.id.fourth_day_high_temp, R.id.fourth_day_low_temp, R.id.fourth_day_icon },
				{ R.id.fifth_day_text, R.id.fifth_day_weather, R.id.fifth_day_high_temp, R.id.fifth_day_low_temp, R.id.fifth_day_icon } };
		// Day 0 fills the top block, and days 1 to 4 fill the four forecast rows. Each row is
		// matched by index against the n-th weekday, condition and range.
		for (int d = 1; d <= 4; d++) {
			int[] ids = days[d - 1];
			assertEquals(tag("weekday", d), text(page, ids[0]));
			assertEquals(tag("conditionDay", d), text(page, ids[1]));
			// The high view takes part 1 of the range and the low view takes part 0.
			assertEquals(temperature(tag("temRange", d), 1) + "°", text(page, ids[2]));
			assertEquals(temperature(tag("temRange", d), 0) + "°", text(page, ids[3]));
			// The icon must be the drawable that WeatherInfoUtil.getWeatherIcon picks for the
			// day's condition with a second argument of 0.
			assertEquals(WeatherInfoUtil.getWeatherIcon(tag("conditionDay", d), 0),
					shadowOf(page.findViewById(ids[4]).getBackground()).getCreatedFromResId());
		}
		// Splitting on both | and space gives the same words as MoreGuideActivityTest's
		// replace-then-split, so the indices agree across the two tests.
		String[] others = tag("others", 0).split("[| ]");
		assertEquals(others[2], text(page, R.id.text_ziwaixian));
		assertEquals(others[3], text(page, R.id.text_shushi));
		assertEquals(others[7], text(page, R.id.text_chuanyi));
		assertEquals(others[11], text(page, R.id.text_ganmao));
		// the 1 s message pinned the forecast row to its laid-out height
		View week = page.findViewById(R.id.weahter_zs_layout);
		assertTrue(week.getHeight() > 0);
		// A height equal to the laid-out height shows the row's params were set to a fixed pixel
		// value.
		assertEquals(week.getHeight(), week.getLayoutParams().height);
	}

	@Test
	public void trendPagePlotsFiveDays() {
		MainActivity activity = enter();
		((ViewPager) activity.findViewById(R.id.viewpagerLayout)).setCurrentItem(1);
		// Idling runs the page-change work that swaps the dots and the hint texts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.current_page_dark, shadowOf(((ImageView) activity.findViewById(R.id.first)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.current_page_light, shadowOf(((ImageView) activity.findViewById(R.id.second)).getDrawable()).getCreatedFromResId());
		// The hint texts are looked up from the decor view because they sit outside the pages.
		assertEquals("上一屏:天气", text(activity.getWindow().getDecorView(), R.id.textLeft));
		assertEquals("下一屏:工具箱", text(activity.getWindow().getDecorView(), R.id.textRight));

		View page = (View) activity.findViewById(R.id.trend_top).getParent();
		int[] weekdays = { R.id.weekday1, R.id.weekday2, R.id.weekday3, R.id.weekday4, R.id.weekday5 };
		int[] dates = { R.id.data1, R.id.data2, R.id.data3, R.id.data4, R.id.data5 };
		int[] days = { R.id.weatherday1, R.id.weatherday2, R.id.weatherday3, R.id.weatherday4, R.id.weatherday5 };
		int[] nights = { R.id.weathernight1, R.id.weathernight2, R.id.weathernight3, R.id.weathernight4, R.id.weathernight5 };
		// Both start outside any expected temperature, so the first day sets them. The five days
		// need differing temperatures, since perDegree divides by max - min.
		int min = 99;
		int max = -99;
		for (int i = 0; i < 5; i++) {
			assertEquals(tag("weekday", i).replace("星期", "周"), text(page, weekdays[i]));
			// date 0 is the publish time, the days' dates follow
			assertEquals(tag("date", i + 1).replaceFirst("^\\d+年", "").replace("月", "/").replace("日", ""), text(page, dates[i]));
			assertEquals(tag("conditionDay", i), text(page, days[i]));
			assertEquals(tag("conditonNight", i), text(page, nights[i]));
			min = Math.min(min, temperature(tag("temRange", i), 0));
			max = Math.max(max, temperature(tag("temRange", i), 1));
		}

		// the chart: white dots at the heights of the highs and lows, red day and green night lines
		View chart = ((ViewGroup) page.findViewById(R.id.trend_content)).getChildAt(0);
		// Drawing into a bitmap reads real pixels only under the NATIVE graphics mode declared on
		// the class.
		Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		// Each day owns one column of the chart width, and its dots sit at the column's centre.
		int column = chart.getWidth() / 5;
		// Half the chart height spans the whole temperature range, using integer halving. For
		// example, a height of 400 with temperatures 2 to 12 gives 200 / 10 = 20 pixels per
		// degree.
		float perDegree = (float) (chart.getHeight() / 2) / (max - min);
		float[][] y = new float[2][5];
		for (int i = 0; i < 5; i++) {
			for (int part = 0; part < 2; part++) {
				// Part 0 reads the high (index 1) and part 1 the low (index 0), so y[0] is the day
				// line and y[1] the night line.
				int t = temperature(tag("temRange", i), 1 - part);
				// Warmer is higher: max maps to height/4 + 5 and min to 3·height/4 + 5. With
				// height 400 and t = max, y = 0·20 + 100 + 5 = 105.
				y[part][i] = (max - t) * perDegree + chart.getHeight() / 4 + 5;
				assertEquals("dot " + i + "/" + part, Color.WHITE, bitmap.getPixel(i * column + column / 2, (int) y[part][i]));
			}
		}
		for (int i = 0; i < 4; i++) {
			// Each segment is sampled at the boundary between columns i and i+1, at the mean of
			// the two dot heights, which is the midpoint of a straight line between them.
			assertEquals(Color.RED, bitmap.getPixel(i * column + column, (int) ((y[0][i] + y[0][i + 1]) / 2)));
			assertEquals(Color.GREEN, bitmap.getPixel(i * column + column, (int) ((y[1][i] + y[1][i + 1]) / 2)));
		}
	}

	@Test
	public void feedWithRealTimeAfterTheDaysAndThunderShowersIsShown() throws Exception {
		// the publish time and temperature after the five days; the second day 雷阵雨转多云
		Files.write(file.toPath(), xml.replaceFirst("(<date>[^<]*</date><realTimeTem>[^<]*</realTimeTem>)(.*</fifth>)", "$2$1")
				.replaceFirst("(<tomorrow>.*?<conditionDay>)[^<]*", "$1雷阵雨转多云").getBytes(StandardCharsets.UTF_8));
		View page = (View) enter().findViewById(R.id.realtime_weather_relativelayout).getParent();
		assertEquals(tag("realTimeTem", 0).replace("℃", "°"), text(page, R.id.text_realtime_temperature));
		assertEquals("天气数据由专业气象台于" + tag("date", 0).substring(5) + "发布", text(page, R.id.text_publish_time));
		// The second day's combined condition must still resolve to the leizhenyu drawable.
		assertEquals(R.drawable.leizhenyu,
				shadowOf(page.findViewById(R.id.second_day_icon).getBackground()).getCreatedFromResId());
	}

	@Test
	public void refreshDownloadsAgainAndFailureShowsToast() throws Exception {
		// an older download of the city, with another name and temperature
		Files.write(file.toPath(), xml.replaceFirst("city=\"[^\"]*\"", "city=\"旧城\"")
				.replaceFirst("<realTimeTem>[^<]*<", "<realTimeTem>99℃<").getBytes(StandardCharsets.UTF_8));
		MainActivity activity = enter();
		View weather = (View) activity.findViewById(R.id.realtime_weather_relativelayout).getParent();
		View trend = (View) activity.findViewById(R.id.trend_top).getParent();
		assertEquals("99°", text(weather, R.id.text_realtime_temperature));
		assertEquals("旧城", text(trend, R.id.textview_city_name));

		((ViewPager) activity.findViewById(R.id.viewpagerLayout)).setCurrentItem(1);
		trend.findViewById(R.id.update_weather_layout).performClick();
		// The latest dialog is the progress dialog opened by the click, and its closing marks the
		// end of the refresh.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		TestHost.idleUntil(() -> !progress.isShowing());
		// The saved download equals the first file text without surrounding whitespace, and both
		// pages now show it.
		assertEquals(xml.trim(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals("北京", text(weather, R.id.textview_city_name));
		assertEquals(tag("realTimeTem", 0).replace("℃", "°"), text(weather, R.id.text_realtime_temperature));
		assertEquals("北京", text(trend, R.id.textview_city_name));

		// with the service unreachable, an empty answer or a blank first line: the failure toast,
		// the dialog closed, the page kept
		for (String body : new String[] { null, "", " \n" }) {
			// Clearing toasts makes the wait below see only this round's toast.
			ShadowToast.reset();
			if (body == null) {
				TestHost.serverDown(true);
			} else {
				TestHost.serverAnswers(body);
			}
			weather.findViewById(R.id.update_weather_layout).performClick();
			final Dialog dialog = ShadowDialog.getLatestDialog();
			TestHost.idleUntil(() -> "更新天气信息失败".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(dialog.isShowing());
			assertEquals("北京", text(weather, R.id.textview_city_name));
		}
		assertFalse(activity.isFinishing());
	}

	@Test
	public void withoutCityThePagesStayEmptyRefreshDoesNothingThenACityAddedShows() throws Exception {
		// Deleting the file before the activity starts leaves the pages with no city data to show.
		file.delete();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View weather = (View) activity.findViewById(R.id.realtime_weather_relativelayout).getParent();
		View trend = (View) activity.findViewById(R.id.trend_top).getParent();
		assertEquals(View.INVISIBLE, weather.findViewById(R.id.realtime_weather_relativelayout).getVisibility());
		assertEquals(View.INVISIBLE, weather.findViewById(R.id.weahter_zs_layout).getVisibility());
		assertEquals(View.INVISIBLE, trend.findViewById(R.id.trend_top).getVisibility());
		weather.findViewById(R.id.update_weather_layout).performClick();
		trend.findViewById(R.id.update_weather_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Neither click opened a dialog, so no refresh was attempted without a city.
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertFalse(activity.isFinishing());

		// back from adding a city: both pages show it, the trend rows too
		TestHost.setUp();
		TestHost.addCity("101010100");
		// Pause then resume, as after returning from another screen. The pages must take up the
		// new city on resume, not only at creation.
		controller.pause().resume();
		assertEquals(View.VISIBLE, weather.findViewById(R.id.realtime_weather_relativelayout).getVisibility());
		assertEquals("北京", text(trend, R.id.textview_city_name));
		assertEquals(View.VISIBLE, trend.findViewById(R.id.trend_top).getVisibility());
		assertEquals(View.VISIBLE, trend.findViewById(R.id.trend_bottom).getVisibility());
	}
}
