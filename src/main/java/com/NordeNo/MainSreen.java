/*
 * Sets up the main_module layout without a title bar and hands the activity to MainBottom, then
 * reports resume and pause to MobclickAgent.
 */
package com.NordeNo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.mobclick.android.MobclickAgent;

/**
 * The old main screen: a content area (containerBody) above the bottom bar of MainBottom. Each tab
 * of the bar opens its screen above this one, and the back key returns here.
 */
public class MainSreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_module);
		// Must follow setContentView, because MainBottom looks up the bar's views. The instance is
		// not kept, since the tab views hold it as their click listener.
		new MainBottom(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each onResume report is matched by the onPause report below, so the two stay paired.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
