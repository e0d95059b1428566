/*
 * Puts the activity's content view into Android full-screen immersive mode. It adds system UI
 * flags to the view's current visibility on the UI thread.
 */
package com.veldatro.immersiveui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * This class has static method onInitImmersive() which applies all the required Immersive flags to view.
 * These flags make activity full screen.
 */

public class ImmersiveMainActivity {

	/**
	 * Passing 1 as mode selects sticky immersive, and any other value selects plain immersive. A
	 * null activity is only reported on standard output.
	 */
	public static void onInitImmersive(Activity mainActivity, int mode) {

		System.out.print("THIS FUNCTION IS CALLED onInitImmersive ");
		if (mainActivity == null) {
			System.out.print("Main activity passed as parameter is null");
		} else {

			// setSystemUiVisibility has to run on the UI thread, so the work is posted through
			// runOnUiThread and may run after this method returns.
			mainActivity.runOnUiThread(new Runnable() {

				@SuppressLint("NewApi")
				@Override
				public void run() {
					// Below API 19 nothing is changed.
					if (Build.VERSION.SDK_INT >= 19) {
						View contentView = mainActivity
								.findViewById(android.R.id.content);

						// Starting from the current flags keeps any visibility flags already set
						// on the view.
						int uiOptions = contentView.getSystemUiVisibility();

						if (Build.VERSION.SDK_INT >= 14) {
							uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
							uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
						}
						if (Build.VERSION.SDK_INT >= 16) {
							uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
							uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
						}

						if (Build.VERSION.SDK_INT >= 18) {
							if (mode == 1) {// For Immersive sticky
								uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
							} else {// For Immersive mode
								uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
							}
						}

						contentView.setSystemUiVisibility(uiOptions);
					}
				}
			});

		}
	}

}
