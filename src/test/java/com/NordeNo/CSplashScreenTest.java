/*
 * Checks the splash on Robolectric's paused main looper. Nothing starts until the looper clock
 * passes SPLASH_DELAY, and a back press before then keeps MainActivity from starting.
 */
package com.NordeNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.NordeNo.activity.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CSplashScreenTest {

	@Test
	public void opensMainActivityAfterDelayAndFinishes() {
		CSplashScreen splash = Robolectric.buildActivity(CSplashScreen.class).setup().get();
		// Setup alone does not run the delayed runnable, because the main looper's clock has not
		// advanced.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CSplashScreen.SPLASH_DELAY));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backBeforeDelayLeavesAppClosed() {
		ActivityController<CSplashScreen> controller = Robolectric
				.buildActivity(CSplashScreen.class).setup();
		controller.get().onBackPressed();
		// The activity is taken through to destroyed before the delay passes, as when the user
		// leaves. The posted runnable still runs when the looper idles and must do nothing.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CSplashScreen.SPLASH_DELAY));
		assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
	}
}
