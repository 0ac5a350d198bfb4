/*
 * Wires the five tab areas of the hosting activity's bottom bar. On a tap it finds the tab's index
 * in parallel id arrays, restyles every tab so only that one looks selected, and starts the
 * matching screen. The constructor does all the setup and needs the activity's content view
 * already set, since it finds every tab by id. It also stores the almanac and constellation tab
 * layouts in static fields and hides them according to the saved preferences; building another
 * MainBottom replaces those fields.
 */
package com.NordeNo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bottom bar of MainSreen (layout function_module in func_Fram): weather, trend, almanac,
 * constellation and settings. A tap marks the tab and opens its screen above MainSreen.
 * The almanac and constellation tabs are kept in static fields, so that SettingActivity can show
 * and hide them; they start hidden when the "calendar" or "constellation" preference is false.
 */
public class MainBottom implements View.OnClickListener {

	/**
	 * Null until the first MainBottom is built.
	 */
	public static LinearLayout mCalendar_Layout;
	public static LinearLayout mConstellation_Layout;

	/**
	 * These six arrays are parallel: index i is the same tab in each, in the order weather, trend,
	 * calendar, constellation, setting. A new tab needs an entry at the same index in all of them.
	 */
	private final int mTabIds[] = {R.id.weather_layout, R.id.trend_layout, R.id.calendar_layout,
			R.id.constellation_layout, R.id.setting_layout};
	private final int mButtonIds[] = {R.id.button_weather, R.id.button_trend, R.id.button_calendar,
			R.id.button_constellation, R.id.button_setting};
	private final int mTextIds[] = {R.id.text_weather, R.id.text_trend, R.id.text_calendar,
			R.id.text_constellation, R.id.text_setting};
	private final int mSelectIcons[] = {R.drawable.fun_weather, R.drawable.fun_trend,
			R.drawable.fun_calendar, R.drawable.fun_constellation, R.drawable.fun_setting};
	private final int mUnselectIcons[] = {R.drawable.fun_weather_unselect, R.drawable.fun_trend_unselect,
			R.drawable.fun_calendar_unselect, R.drawable.fun_constellation_unselect,
			R.drawable.fun_setting_unselect};
	private final Class<?> mScreens[] = {WeatherActivity.class, TrendActivity.class,
			CalendarActivity.class, ConstellationActivity.class, SettingActivity.class};

	private Activity mActivity;

	public MainBottom(Activity activity) {
		mActivity = activity;
		// Every tab id must exist in the activity's layout; otherwise findViewById returns null
		// and this line throws.
		for (int i = 0; i < mTabIds.length; i++) {
			mActivity.findViewById(mTabIds[i]).setOnClickListener(this);
		}

		mCalendar_Layout = (LinearLayout) mActivity.findViewById(R.id.calendar_layout);
		mConstellation_Layout = (LinearLayout) mActivity.findViewById(R.id.constellation_layout);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// Both preferences default to true, so a tab is shown unless its preference was saved as
		// false.
		if (!pref.getBoolean("calendar", true)) {
			mCalendar_Layout.setVisibility(View.GONE);
		}
		if (!pref.getBoolean("constellation", true)) {
			mConstellation_Layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Example: a tap on trend_layout matches at i = 1, marks tab 1 and starts TrendActivity. A
		// view whose id is in no slot does nothing.
		for (int i = 0; i < mTabIds.length; i++) {
			if (v.getId() == mTabIds[i]) {
				selectTab(i);
				Intent intent = new Intent(mActivity, mScreens[i]);
				mActivity.startActivity(intent);
				break;
			}
		}
	}

	/**
	 * The chosen tab shows its fun_* icon and a white label, the others their *_unselect icon and a
	 * gray label.
	 */
	private void selectTab(int index) {
		// All five tabs are redrawn each time, so the previously selected tab is reset without
		// tracking which one it was.
		for (int i = 0; i < mTabIds.length; i++) {
			ImageView button = (ImageView) mActivity.findViewById(mButtonIds[i]);
			TextView text = (TextView) mActivity.findViewById(mTextIds[i]);
			if (i == index) {
				button.setImageResource(mSelectIcons[i]);
				text.setTextColor(mActivity.getResources().getColor(R.color.white));
			} else {
				button.setImageResource(mUnselectIcons[i]);
				text.setTextColor(mActivity.getResources().getColor(R.color.gray));
			}
		}
	}
}
