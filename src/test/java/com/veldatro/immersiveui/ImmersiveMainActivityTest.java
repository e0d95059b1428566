/*
 * Checks the system UI flags that onInitImmersive leaves on the content view: bars hidden with
 * sticky immersive for mode 1 and plain immersive for mode 0. It also checks that a null activity
 * causes no exception.
 */
package com.veldatro.immersiveui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImmersiveMainActivityTest {

	private static final int BARS_HIDDEN = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

	private int flagsAfter(int mode) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImmersiveMainActivity.onInitImmersive(activity, mode);
		// The main looper is drained so that any work onInitImmersive posts has run before the
		// flags are read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.findViewById(android.R.id.content).getSystemUiVisibility();
	}

	@Test
	public void modeOneIsStickyAndOtherModesArePlainImmersive() {
		assertEquals(BARS_HIDDEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flagsAfter(1));
		assertEquals(BARS_HIDDEN | View.SYSTEM_UI_FLAG_IMMERSIVE, flagsAfter(0));
		// Passes as long as a null activity is accepted without an exception.
		ImmersiveMainActivity.onInitImmersive(null, 1);
	}
}
