/*
 * Drives the settings screen row by row and checks what each click stores in the default
 * SharedPreferences, which service or activity it starts or stops, and which dialog or toast it
 * shows. Rows are found by their title text through row(). The tests therefore depend on each row
 * keeping a textView1 title, a textView2 summary and, for toggles, a checkBox1, all inside a child
 * of a group under baseLayout. clickStarts pairs a click with the next activity start that
 * Robolectric recorded, and returns null when nothing was started.
 */
package com.NordeNo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.NordeNo.AboutActivity;
import com.NordeNo.AppWidgetHelpActivity;
import com.NordeNo.R;
import com.NordeNo.service.UpdateWeatherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Set by open() and read by row(), so open() must run before any row lookup. Reopening
	 * replaces it with a fresh activity.
	 */
	private SettingsActivity settings;

	private SettingsActivity open() {
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		return settings;
	}

	/** The row whose title (textView1) reads title. */
	private View row(String title) {
		ViewGroup base = (ViewGroup) settings.findViewById(R.id.baseLayout);
		for (int g = 0; g < base.getChildCount(); g++) {
			// Only group children of baseLayout can hold rows; any other child is passed over.
			if (!(base.getChildAt(g) instanceof ViewGroup)) continue;
			ViewGroup group = (ViewGroup) base.getChildAt(g);
			for (int i = 0; i < group.getChildCount(); i++) {
				// Each child of a group is one row, and its title is searched within it. Children
				// without a textView1 give null and are skipped.
				TextView t = (TextView) group.getChildAt(i).findViewById(R.id.textView1);
				// contentEquals compares against the CharSequence as it is, with no conversion to
				// String. The first row with a matching title wins.
				if (t != null && title.contentEquals(t.getText())) return group.getChildAt(i);
			}
		}
		// Failing as an assertion turns a missing or renamed row into a test failure instead of a
		// null pointer further on.
		throw new AssertionError("no row " + title);
	}

	private String summary(String title) {
		return ((TextView) row(title).findViewById(R.id.textView2)).getText().toString();
	}

	private Intent clickStarts(String title) {
		row(title).performClick();
		// Robolectric hands out recorded starts one intent per call, so each click's start must be
		// read right after that click.
		return shadowOf(settings).getNextStartedActivity();
	}

	private static String serviceName(Intent i) {
		return i.getComponent().getClassName();
	}

	@Test
	public void rowsStoreSettingsAndDriveTheService() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		open();
		// a new user: auto update on, so the service starts and the interval row is live
		assertEquals(UpdateWeatherService.class.getName(), serviceName(shadowOf(settings).getNextStartedService()));
		assertEquals("已设置30分钟", summary("自动更新间隔"));

		row("自动更新").performClick();
		// The default is true, so reading false proves that the click wrote false.
		assertFalse(prefs.getBoolean("autoupdate", true));
		assertEquals(UpdateWeatherService.class.getName(), serviceName(shadowOf(settings).getNextStoppedService()));
		View tips = row("自动更新间隔");
		assertEquals("未开启自动更新", summary("自动更新间隔"));
		assertFalse(tips.isClickable());
		assertEquals(settings.getResources().getColor(R.color.gray), ((TextView) tips.findViewById(R.id.textView1)).getCurrentTextColor());

		row("自动更新").performClick();
		// The default is now false, so reading true proves the second click wrote true.
		assertTrue(prefs.getBoolean("autoupdate", false));
		assertEquals(UpdateWeatherService.class.getName(), serviceName(shadowOf(settings).getNextStartedService()));
		assertTrue(tips.isClickable());
		assertEquals(settings.getResources().getColor(R.color.black), ((TextView) tips.findViewById(R.id.textView1)).getCurrentTextColor());

		tips.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 5 is the five-hour choice. Clicking it stores "300", the interval in minutes (5 ×
		// 60), and the summary repeats the label.
		assertEquals("5小时", dialog.getListView().getAdapter().getItem(5));
		shadowOf(dialog).clickOnItem(5);
		assertEquals("300", prefs.getString("updateinterval", null));
		assertEquals("已设置5小时", summary("自动更新间隔"));
		assertFalse(dialog.isShowing());

		row("多个城市自动更新").performClick();
		assertFalse(prefs.getBoolean("mulCitys", true));
		row("进入软件自动更新天气").performClick();
		assertTrue(prefs.getBoolean("inAuto", false));

		// the stored values are what a reopened screen shows and preselects
		open();
		// open() built a new activity over the same preferences, so these checks read only stored
		// state.
		assertEquals("已设置5小时", summary("自动更新间隔"));
		row("自动更新间隔").performClick();
		// The dialog preselects position 5, the item clicked before the reopen.
		assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		assertFalse(((CheckBox) row("多个城市自动更新").findViewById(R.id.checkBox1)).isChecked());
		assertTrue(((CheckBox) row("进入软件自动更新天气").findViewById(R.id.checkBox1)).isChecked());
	}

	@Test
	public void actionRows() {
		open();
		row("检测更新").performClick();
		assertEquals("没有新版本", ShadowToast.getTextOfLatestToast());

		Intent chooser = clickStarts("分享软件");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the send intent as its EXTRA_INTENT, and that is where the shared
		// text is checked.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("下载地址：http://weather.example/download"));

		row("建议反馈").performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// rating: no market app -> a toast; with one -> its market page
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals(null, clickStarts("评价软件"));
		assertEquals("您的手机未安装任何市场，暂时无法评价", ShadowToast.getTextOfLatestToast());
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.NordeNo"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "market.example";
		info.activityInfo.name = "Market";
		// Registering a resolver for exactly this intent lets the same click go through and start
		// it.
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(market, info);
		assertEquals(market.getData(), clickStarts("评价软件").getData());

		// widget help: three pages, the dots follow, the last page's button closes it
		Intent help = clickStarts("如何添加桌面插件");
		assertEquals(AppWidgetHelpActivity.class.getName(), help.getComponent().getClassName());
		Activity helpScreen = Robolectric.buildActivity(AppWidgetHelpActivity.class, help).setup().get();
		ViewPager pager = (ViewPager) helpScreen.findViewById(R.id.viewpagerLayout);
		int[] dots = { R.id.first_dot_icon, R.id.second_dot_icon, R.id.third_dot_icon };
		// On each page in turn, only the dot with the same index uses the light drawable.
		for (int page = 0; page < 3; page++) {
			pager.setCurrentItem(page);
			for (int d = 0; d < 3; d++) {
				ImageView dot = (ImageView) helpScreen.findViewById(dots[d]);
				assertEquals(d == page ? R.drawable.current_page_light : R.drawable.current_page_dark,
						shadowOf(dot.getDrawable()).getCreatedFromResId());
			}
		}
		// The return button is looked up through the pager because it sits on one of the pager's
		// pages.
		pager.findViewById(R.id.return_bn).performClick();
		assertTrue(helpScreen.isFinishing());

		Intent about = clickStarts("关于我们");
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		// The about screen is built from the intent the click recorded, as the system would start
		// it.
		Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		aboutScreen.findViewById(R.id.btn_return).performClick();
		assertTrue(aboutScreen.isFinishing());
	}
}
