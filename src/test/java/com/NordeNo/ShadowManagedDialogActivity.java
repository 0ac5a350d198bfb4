/*
 * Lets managed dialogs in tests run through the framework's own dialog code, while every other
 * Activity method keeps Robolectric's shadow behaviour.
 */
package com.NordeNo;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity.showDialog calls only onCreateDialog(int), while Android
 * calls onCreateDialog(int, Bundle) (which SettingsActivity overrides). This runs Android's own
 * Activity.showDialog instead. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// realActivity is the activity this shadow is bound to. The @Direct call runs the real
		// method instead of this shadow, so it does not loop back here.
		return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
	}

	/**
	 * Reflector interface naming the framework method to call; its signature must match
	 * Activity.showDialog(int, Bundle).
	 */
	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
