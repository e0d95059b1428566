/*
 * Runs a whole game session end to end and prints what Unity and the push server received. It
 * asserts only that the registration callback and the server request appear in the logs.
 */
package com.veldatro.plugins;

import static com.veldatro.plugins.AndroidSystem.awaitLog;

import android.app.Activity;

import com.veldatro.immersiveui.ImmersiveMainActivity;
import com.veldatro.plugins.pushnotification.RGLocalNotification;
import com.veldatro.plugins.pushnotification.RGPushNotification;
import com.veldatro.plugins.utilities.sqlite.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.PushServer;

/**
 * Plays a Unity game that loads the plugin: its activity, on a device with Google Play services,
 * makes the calls that the game's scripts make. Run it with: mvn -B test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	public static class GameActivity extends Activity {
	}

	@Test
	public void playGame() throws Exception {
		// Registered first, before any call that looks up the package's launcher activity.
		AndroidSystem.registerLauncher(GameActivity.class);
		// Without Play services, GCM registration gives Unity an empty id and sends nothing to the
		// server.
		AndroidSystem.installPlayServices();
		// Local server whose requests are logged under the PushServer tag; its url is passed to
		// the plugin as the server address.
		PushServer server = new PushServer();
		Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();

		ImmersiveMainActivity.onInitImmersive(game, 1);
		RGPushNotification.setIsGameInBackground(game, false);
		RGPushNotification.registerForGCM(game, "123456789", "game-1", server.url());
		// Schedules the notification through an alarm, which this session never fires.
		RGLocalNotification.showLocalNotification_Message(game, "Your energy is full", "energy", 1, 60000);

		// The database runs apart from the push flow; its row is only printed.
		DatabaseHelper database = new DatabaseHelper(game, "game.db");
		database.execSQLStatement("CREATE TABLE scores (player TEXT, score INTEGER)", true);
		database.execSQLStatement("INSERT INTO scores VALUES ('ann', 120)", true);
		System.out.println("Database: " + database.getRow("SELECT * FROM scores"));

		// Registration results can arrive after the call returns, so these waits poll the logs for
		// up to ten seconds.
		awaitLog("UnityPlayer", "OnPushNotificationRegistration");
		awaitLog("PushServer", "enterDetailsAndroid1.0.php");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			System.out.println("Unity received: " + item.msg);
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushServer")) {
			System.out.println("Server received: " + item.msg);
		}
		server.stop();
	}
}
