/*
 * Checks that RGPluginsLog writes d and e output to RGPluginsLog.txt in external storage only
 * while isDebug is set, and that importantLog still logs under RGDebugTags.TAG with it unset.
 */
package com.veldatro.plugins.utilities;

import static com.veldatro.plugins.AndroidSystem.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RGPluginsLogTest {

	@After
	public void debugOff() {
		// isDebug is static, so it is reset after each test to keep debug output off in later
		// tests.
		RGPluginsLog.isDebug = false;
	}

	@Test
	public void debugLinesReachTheLogFileOnlyWithIsDebugWhileImportantLogAlwaysLogs() throws Exception {
		File logFile = new File(Environment.getExternalStorageDirectory(), "RGPluginsLog.txt");

		RGPluginsLog.d("quiet");
		RGPluginsLog.importantLog(RGDebugTags.TAG_PUSH_NOTI, "always");
		assertFalse(logFile.exists());
		assertNotNull(logged(RGDebugTags.TAG, "always"));

		RGPluginsLog.isDebug = true;
		RGPluginsLog.d("loud");
		RGPluginsLog.e("failed");
		// Each line is prefixed with RGDebugTags.TAG and ends in a newline; "quiet" is missing
		// because it was logged before isDebug was set.
		assertEquals(RGDebugTags.TAG + "loud\n" + RGDebugTags.TAG + "failed\n", new String(Files.readAllBytes(logFile.toPath())));
	}
}
