/*
 * A single test that drives the app as a launcher would and reports what appears. The start
 * activity is built through its whole setup lifecycle. For the splash, the main looper's clock is
 * advanced by SPLASH_DELAY so its posted runnable records the next intent; Robolectric only
 * records started intents, so that intent is then built as a second activity. show prints the
 * visible text tree and any dialog still showing, then draws the decor view into a bitmap and
 * writes it out.
 */
package com.NordeNo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.NordeNo.CSplashScreen;
import com.NordeNo.TestHost;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on Robolectric, the Android host here, as a launcher does: the weather stand-in
 * up on loopback, a named network, then the activity named by the "start" property (default
 * CSplashScreen, whose delay passes and whose intent is followed). It prints the texts the screen
 * shows and writes a PNG of it under target/. Run: mvn test -Dtest=StartApp [-Dstart=CLASS]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestHost.setUp();
		String name = System.getProperty("start", CSplashScreen.class.getName());
		// asSubclass makes a class name that is not an Activity fail here with ClassCastException.
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class))
				.setup().get();
		if (activity instanceof CSplashScreen) {
			show(activity);
			// The splash is shown before its delay passes, so its picture is taken first.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CSplashScreen.SPLASH_DELAY));
			Intent next = shadowOf(activity).getNextStartedActivity();
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		}
		// Two more seconds of main-looper time let tasks posted during setup run before the final
		// screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		show(activity);
	}

	private static void show(Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		System.out.println("== " + name + " ==");
		View root = activity.getWindow().getDecorView();
		print(root);
		// The latest dialog may belong to an earlier screen, so it is printed only while it is
		// still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- dialog --");
			print(dialog.getWindow().getDecorView());
		}
		// The decor view must already be laid out, because a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist. The file is named after the activity, so each
		// run overwrites the previous picture of that screen.
		File png = new File("target", name + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: " + png.getAbsolutePath());
	}

	/** Prints each shown text on the screen, in layout order. */
	private static void print(View view) {
		// A hidden view, or one with no on-screen area, is skipped along with all its children.
		if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			// Children are visited depth-first, which produces the printed layout order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
