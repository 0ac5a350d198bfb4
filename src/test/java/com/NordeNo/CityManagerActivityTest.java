/*
 * Tests the city manager grid over cities saved through TestHost. Each cell is read back as a
 * short string: "..." while that city is loading, "+" for the plus tile, otherwise the name,
 * weather description and temperature range. A running refresh-all shows as the refresh area being
 * disabled. The long-press menu is driven through the AlertDialog Robolectric shows for it.
 */
package com.NordeNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.NordeNo.data.CityWeatherManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The city manager's grid, current city, long-press update/delete and refresh-all. */
@RunWith(RobolectricTestRunner.class)
public class CityManagerActivityTest {

	private CityManagerActivity mActivity;
	private GridView mGrid;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
	}

	private void open(String... ids) throws Exception {
		for (String id : ids) {
			TestHost.addCity(id);
		}
		mActivity = Robolectric.buildActivity(CityManagerActivity.class).setup().get();
		mGrid = (GridView) mActivity.findViewById(R.id.CityItemGrid);
	}

	/** The cell the grid shows at i: "name describe range", "+" or "..." while it loads. */
	private String cell(int i) {
		// A fresh cell view is built for the index, so the state read comes from the adapter
		// rather than from a stale child.
		View v = mGrid.getAdapter().getView(i, null, mGrid);
		if (v.findViewById(R.id.pbUpdateItem).getVisibility() == View.VISIBLE) {
			return "...";
		}
		if (v.findViewById(R.id.ivPlus).getVisibility() == View.VISIBLE) {
			return "+";
		}
		return text(v, R.id.tvCityName) + " " + text(v, R.id.tvDescribe) + " " + text(v, R.id.tvTemperature);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private int position(String name) {
		for (int i = 0; i < mGrid.getAdapter().getCount(); i++) {
			// The trailing space keeps one name from matching a longer name that starts with it.
			if (cell(i).startsWith(name + " ")) {
				return i;
			}
		}
		throw new AssertionError(name);
	}

	/** Long-presses the cell and picks the context menu's item, as the user does. */
	private void longPressAndPick(int position, String item) {
		// showContextMenu returns true only when a menu was shown. Its items are matched by label,
		// not by position.
		assertTrue(mGrid.getChildAt(position).showContextMenu());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = menu.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(item)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(item);
	}

	private boolean refreshing() {
		// The refresh area stays disabled for as long as a refresh-all runs.
		return !mActivity.findViewById(R.id.manager_refresh_city_layout).isEnabled();
	}

	@Test
	public void showsCitiesRefreshesThemOneByOneAndPicksTheCurrent() throws Exception {
		open("101010100", "101020100");
		// Two cities plus the plus tile.
		assertEquals(3, mGrid.getAdapter().getCount());
		int beijing = position("北京");
		// A loaded cell shows the name, a one-word description, then two signed whole-degree
		// temperatures joined by ～.
		assertTrue(cell(beijing).matches("北京 \\S+ -?\\d+°～-?\\d+°"));
		assertEquals("+", cell(2));

		mActivity.findViewById(R.id.manager_refresh_city_layout).performClick();
		assertTrue(refreshing());
		// Right after the click only the first city is loading, so cities refresh one at a time in
		// grid order.
		assertEquals("...", cell(0));
		assertFalse(cell(1).equals("..."));
		TestHost.idleUntil(() -> !refreshing());
		// A successful refresh shows no toast.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertTrue(cell(0).matches("\\S+ \\S+ -?\\d+°～-?\\d+°"));
		assertTrue(cell(1).matches("\\S+ \\S+ -?\\d+°～-?\\d+°"));

		longPressAndPick(0, "更新天气");
		assertEquals("...", cell(0));
		TestHost.idleUntil(() -> !cell(0).equals("..."));
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		String other = cell(1).split(" ")[0];
		// Tapping a city makes it current and closes the manager.
		mGrid.performItemClick(mGrid.getChildAt(1), 1, 1);
		assertEquals(other, CityWeatherManager.getInstance(mActivity).getCurInfo().mCityName);
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void deleteAsksFirstAndBringsBackThePlusTile() throws Exception {
		open("101010100", "101020100", "101030100", "101040100", "101280101", "101280601", "101210101",
				"101190101", "101200101");
		// Nine cities fill all nine cells, so no plus tile is shown.
		assertEquals(9, mGrid.getAdapter().getCount());
		assertFalse(cell(8).equals("+"));
		int shanghai = position("上海");

		longPressAndPick(shanghai, "删除城市");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除当前所选城市？", shadowOf(confirm).getMessage().toString());
		// Cancelling keeps 上海 where it was.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(confirm.isShowing());
		assertEquals(9, mGrid.getAdapter().getCount());
		assertEquals(shanghai, position("上海"));

		longPressAndPick(shanghai, "删除城市");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the delete the count stays nine because the plus tile returns in the last cell;
		// 上海's weather file is also removed.
		assertEquals(9, mGrid.getAdapter().getCount());
		assertEquals("+", cell(8));
		for (int i = 0; i < 8; i++) {
			assertFalse(cell(i).startsWith("上海 "));
		}
		assertFalse(new File(CityWeatherManager.FILE_PATH, "weather_101020100.xml").exists());
	}

	@Test
	public void refreshAllDrawsACityWithNoForecastYetAndFillsIt() throws Exception {
		// 上海 is saved while the server answers with a page holding no forecast, and then normal
		// answers resume, so 上海 starts with no forecast to draw.
		TestHost.serverAnswers("<html></html>");
		TestHost.addCity("101020100");
		TestHost.serverDown(false);
		open("101010100");
		mActivity.findViewById(R.id.manager_refresh_city_layout).performClick();
		String first = cell(0), second = cell(1);
		// Exactly one of the two cells is loading at first.
		assertTrue(first.equals("...") != second.equals("..."));
		TestHost.idleUntil(() -> !refreshing());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertTrue(cell(position("上海")).matches("上海 \\S+ -?\\d+°～-?\\d+°"));
	}

	@Test
	public void refreshAllFailsWithAMessage() throws Exception {
		open("101010100", "101020100");
		// A down server, an empty body and a whitespace-only body must each end the refresh with
		// the failure toast and leave no cell loading.
		for (String body : new String[] { null, "", " \n" }) {
			if (body == null) {
				TestHost.serverDown(true);
			} else {
				TestHost.serverAnswers(body);
			}
			// The toast is reset each round, so the wait needs that round's own toast.
			ShadowToast.reset();
			mActivity.findViewById(R.id.manager_refresh_city_layout).performClick();
			TestHost.idleUntil(() -> "更新天气信息失败".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(refreshing());
			assertFalse(cell(0).equals("...") || cell(1).equals("..."));
		}

		ShadowToast.reset();
		// With no active network, the refresh is refused at once with a toast and never starts.
		shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		mActivity.findViewById(R.id.manager_refresh_city_layout).performClick();
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
		assertFalse(refreshing());
	}
}
