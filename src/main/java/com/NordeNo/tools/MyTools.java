/*
 * Static helpers with no state of their own. initAd reads TheConnect's ad-free flag and either
 * collapses the given ad area or styles the given banner and adds it. installShortcut and
 * shareFriends each build one intent and hand it to the system.
 */
package com.NordeNo.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nono.Ae77626a7345549f580d75bdcb2af4dc5;
import com.nono.TheConnect;

/**
 * Helpers shared by the screens: the ad banner, the home-screen shortcut and sharing.
 */
public class MyTools {

	/** Points asked for an ad-free app. */
	private static final int NEED_INTEGRAL = 1;

	/**
	 * Ad-free: the ad area gets height 0. Otherwise the banner is set up and added to it.
	 */
	public static void initAd(Activity activity, LinearLayout layout,
			Ae77626a7345549f580d75bdcb2af4dc5 adViewLayout) {
		// In the ad-free case the banner passed in is left unused, and the area stays in the
		// layout with zero height.
		if (TheConnect.getInstance(activity).isAdFree()) {
			// The cast needs the ad area's parent to be a LinearLayout, since the area's layout
			// params come from that parent.
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) layout
					.getLayoutParams();
			param.height = 0;
			layout.setLayoutParams(param);
		} else {
			RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			adViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL,
					RelativeLayout.TRUE);
			adViewLayout.setBgColor(Color.BLACK);
			adViewLayout.setDelayTime(10L);
			// The banner's child views with ids 2 and 3 must be TextViews; a missing id gives
			// null, and the next lines throw.
			TextView tx_content = (TextView) adViewLayout.findViewById(2);
			TextView tx_name = (TextView) adViewLayout.findViewById(3);
			tx_content.setTextColor(Color.WHITE);
			tx_name.setTextColor(Color.GRAY);
			// NEED_INTEGRAL is passed every time a banner is set up.
			TheConnect.getInstance(activity).setAdFreePoints(NEED_INTEGRAL);
			layout.addView(adViewLayout, adViewLayoutParams);
		}
	}

	/**
	 * Asks the launcher for a home-screen shortcut that starts the given intent.
	 */
	public static void installShortcut(Context context, Intent intent, String name, int iconResId) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		// The target intent travels as an extra. The broadcast returns nothing, so whether a
		// shortcut appears is up to the launcher.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, iconResId));
		context.sendBroadcast(shortcut);
	}

	/**
	 * Opens the system's share chooser with the given title and text.
	 */
	public static void shareFriends(Context context, String title, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// No new-task flag is set, so context should be an Activity. The title serves as both the
		// subject and the chooser heading.
		context.startActivity(Intent.createChooser(intent, title));
	}
}
