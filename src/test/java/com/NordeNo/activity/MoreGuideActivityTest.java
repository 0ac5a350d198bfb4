/*
 * Checks that the guide screen fills its twelve index text views from the current city's stored
 * weather file. The test prepares storage and one city through TestHost, then loads the city list
 * through the CityWeatherManager singleton so that a current city exists. It then builds the
 * activity and compares each view with a word cut from the file's others element.
 */
package com.NordeNo.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.NordeNo.R;
import com.NordeNo.TestHost;
import com.NordeNo.data.CityWeatherManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoreGuideActivityTest {

	@Test
	public void showsTheCurrentCitysTwelveIndicesOfToday() throws Exception {
		TestHost.setUp();
		TestHost.addCity("101010100");
		Context app = RuntimeEnvironment.getApplication();
		// as the main screen leaves it: the saved cities loaded, the first one current
		CityWeatherManager.getInstance(app).loadCityWeather();
		MoreGuideActivity guide = Robolectric.buildActivity(MoreGuideActivity.class).setup().get();

		// today's "others" line as the stand-in sent it: date|city, then the index words
		String xml = new String(Files.readAllBytes(Paths.get(app.getFilesDir() + "/weather_101010100.xml")),
				StandardCharsets.UTF_8);
		// The offset 8 is the length of the opening tag, so the substring is the element's text
		// alone.
		String others = xml.substring(xml.indexOf("<others>") + 8, xml.indexOf("</others>"));
		String[] words = others.replace('|', ' ').split(" ");
		int[] ids = { R.id.text_ziwaixian, R.id.text_shushi, R.id.text_liangshai, R.id.text_chuanyi, R.id.text_xiche,
				R.id.text_ganmao, R.id.text_lvyou, R.id.text_chenlian, R.id.text_yundong, R.id.text_yuehui,
				R.id.text_dasan, R.id.text_gouwu };
		// These are positions into words, paired in order with ids. Words 0 and 1 come from the
		// date|city prefix, so the positions start at 2, and the gaps are words that no view here
		// is checked against.
		int[] fields = { 2, 3, 5, 7, 9, 11, 13, 15, 17, 18, 19, 22 };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(words[fields[i]], ((TextView) guide.findViewById(ids[i])).getText().toString());
		}
		assertEquals(View.VISIBLE, guide.findViewById(R.id.sv_guide).getVisibility());
	}
}
