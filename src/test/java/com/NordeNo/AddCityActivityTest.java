/*
 * Drives AddCityActivity as reached from the city manager, and checks its grid, its searches of
 * the city database and what adding a city leaves behind. Each test starts from one saved city,
 * 北京. shown and cities turn the grid and the saved list into comma-joined strings, so each assert
 * compares a whole value. The network work that an add starts is waited out with
 * TestHost.idleUntil on a condition.
 */
package com.NordeNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.NordeNo.activity.MainActivity;
import com.NordeNo.data.CityWeatherManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Adding a city from the hot grid or a search of the shipped city database. */
@RunWith(RobolectricTestRunner.class)
public class AddCityActivityTest {

	private CityManagerActivity mManager;
	private AddCityActivity mActivity;
	private GridView mGrid;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
	}

	/** Opens the city manager with 北京 and taps its + tile, as the user does. */
	private void openFromManager() throws Exception {
		TestHost.addCity("101010100");
		mManager = Robolectric.buildActivity(CityManagerActivity.class).setup().get();
		GridView cities = (GridView) mManager.findViewById(R.id.CityItemGrid);
		// With one city saved, the grid holds 北京 and then the plus tile, so position 1 is the plus
		// tile.
		cities.performItemClick(cities.getChildAt(1), 1, 1);
		assertTrue(mManager.isFinishing());
		Intent next = shadowOf(mManager).getNextStartedActivity();
		assertEquals(AddCityActivity.class.getName(), next.getComponent().getClassName());
		// The recorded intent is used to build the next screen, because Robolectric does not start
		// it by itself.
		mActivity = Robolectric.buildActivity(AddCityActivity.class, next).setup().get();
		mGrid = (GridView) mActivity.findViewById(R.id.GridHotCity);
	}

	private void type(String key) {
		((EditText) mActivity.findViewById(R.id.FindKeyEditText)).setText(key);
		// Idling the main looper lets any work posted by the text change finish before the grid is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The grid's entries as shown: "name" or "name - parent". */
	private String shown() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < mGrid.getAdapter().getCount(); i++) {
			// A fresh row is built for each index instead of reading the grid's children, so
			// entries that are off screen count too.
			View v = mGrid.getAdapter().getView(i, null, mGrid);
			TextView parent = (TextView) v.findViewById(R.id.griditem_city_parent);
			// The parent text is appended right after the name, so a row with a visible parent
			// reads like 北海 - 广西.
			s.append(i > 0 ? "," : "").append(((TextView) v.findViewById(R.id.griditem_city_name)).getText())
					.append(parent.getVisibility() == View.VISIBLE ? parent.getText() : "");
		}
		return s.toString();
	}

	private void pick(int position) {
		mGrid.performItemClick(mGrid.getChildAt(position), position, position);
	}

	private String cities() {
		CityWeatherManager manager = CityWeatherManager.getInstance(mActivity);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < manager.getSize(); i++) {
			String name = manager.getItem(i).mCityName;
			// An entry with an empty name is written as +, which lets the plus tile appear in the
			// expected string.
			s.append(i > 0 ? "," : "").append(name.length() > 0 ? name : "+");
		}
		return s.toString();
	}

	private boolean visible(int id) {
		return mActivity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void addsASearchedCityBeforeThePlusTileAndShowsItOnTheMainScreen() throws Exception {
		openFromManager();
		// The hot grid holds 16 cities before any search.
		assertEquals(16, mGrid.getAdapter().getCount());
		assertEquals("北京", shown().split(",")[0]);

		type("bei");
		// A lowercase pinyin prefix matches; 北京 shows no parent while 北海 does.
		assertEquals("北京,北海 - 广西", shown());
		pick(1);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Adding shows a progress dialog, and the screen finishes only after that work ends.
		TestHost.idleUntil(() -> mActivity.isFinishing());

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Intent main = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The new city goes before the plus tile and becomes the current city, and its weather
		// file is written.
		assertEquals("北京,北海,+", cities());
		assertEquals("101301301", CityWeatherManager.getInstance(mActivity).getCurInfo().mCityId);
		assertTrue(new File(CityWeatherManager.FILE_PATH, "weather_101301301.xml").exists());
	}

	@Test
	public void searchesPinyinPrefixThenNameClosingItsCursorsAndSaysWhenNothingMatches() throws Exception {
		openFromManager();
		List<Cursor> cursors = new ArrayList<Cursor>();
		// The activity's own database is closed and replaced by the same file opened with a cursor
		// factory that records every cursor, so the test can check that each query closed what it
		// opened.
		SQLiteDatabase db = ReflectionHelpers.getField(mActivity, "mDB");
		db.close();
		ReflectionHelpers.setField(mActivity, "mDB", SQLiteDatabase.openDatabase(db.getPath(),
				(d, driver, table, query) -> {
					cursors.add(new SQLiteCursor(driver, table, query));
					return cursors.get(cursors.size() - 1);
				}, SQLiteDatabase.OPEN_READONLY));
		// An uppercase pinyin key also matches. The results use one column, hide the hot-city
		// caption and show the clear button.
		type("SHEN");
		assertEquals("深圳 - 广东,沈阳 - 辽宁", shown());
		assertEquals(1, mGrid.getNumColumns());
		assertFalse(visible(R.id.TextDefaultCity));
		assertTrue(visible(R.id.add_city_delete_bn));

		// A Chinese key gives these four results in this order.
		type("海");
		assertEquals("上海,海口 - 海南,西宁 - 青海,北海 - 广西", shown());
		type("an");
		assertEquals("", shown());
		assertTrue(visible(R.id.empty_textview));
		// The three searches opened five cursors in all, and every one was closed.
		assertEquals(5, cursors.size());
		for (Cursor cursor : cursors) {
			assertTrue(cursor.isClosed());
		}

		// The clear button empties the key and brings back the 16-city, 4-column hot grid.
		mActivity.findViewById(R.id.add_city_delete_bn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", ((EditText) mActivity.findViewById(R.id.FindKeyEditText)).getText().toString());
		assertEquals(16, mGrid.getAdapter().getCount());
		assertEquals(4, mGrid.getNumColumns());
		assertTrue(visible(R.id.TextDefaultCity));
		assertFalse(visible(R.id.empty_textview));
		assertFalse(visible(R.id.add_city_delete_bn));

		// Back returns to the city manager and finishes this screen.
		mActivity.findViewById(R.id.add_city_back_bn).performClick();
		assertEquals(CityManagerActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void refusesADuplicateAndSaysWhenTheNetworkOrServiceFails() throws Exception {
		openFromManager();
		// Position 0 is 北京, which is already saved, so it is refused at once.
		pick(0);
		assertEquals("不能重复添加此城市", ShadowToast.getTextOfLatestToast());

		// With the server down, the add fails with a toast and the progress dialog is closed.
		TestHost.serverDown(true);
		pick(1);
		TestHost.idleUntil(() -> "添加城市失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With no active network the add is refused before any download, so the toast is checked
		// without idling.
		shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		pick(1);
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
		// None of the failed adds changed the saved list or started another screen.
		assertEquals("北京,+", cities());
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}
}
