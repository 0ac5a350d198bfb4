/*
 * Shows the splash layout. After SPLASH_DELAY milliseconds on the main thread it starts
 * MainActivity and finishes itself. It skips both if the splash is already finishing.
 */
package com.NordeNo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.NordeNo.activity.MainActivity;

/**
 * The launcher screen: shows the splash image for a moment, then opens the main screen, unless
 * the user has backed out of it by then.
 */
public class CSplashScreen extends Activity {

	/** How long the splash stays, in milliseconds. */
	public static final int SPLASH_DELAY = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		// The Handler is bound to the main thread's looper, so the runnable runs there. It is
		// never removed, so it still fires after a back press and depends on the isFinishing
		// check.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Backed out of before the delay ended: the app stays closed.
				if (isFinishing()) {
					return;
				}
				startActivity(new Intent(CSplashScreen.this, MainActivity.class));
				// Finishing keeps the splash out of the back stack, so back from the main screen
				// leaves the app.
				finish();
			}
		}, SPLASH_DELAY);
	}
}
