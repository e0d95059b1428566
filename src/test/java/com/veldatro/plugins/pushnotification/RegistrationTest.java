/*
 * Checks GCM and ADM registration against a local push server: which id each call returns, what
 * Unity hears and what request the server gets, or that it gets none. GCM registration is tested
 * with and without Play services installed, and ADM registration with and without the Amazon
 * manufacturer.
 */
package com.veldatro.plugins.pushnotification;

import static com.veldatro.plugins.AndroidSystem.awaitLog;
import static com.veldatro.plugins.AndroidSystem.deliver;
import static com.veldatro.plugins.AndroidSystem.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.amazon.device.messaging.ADM;
import com.veldatro.plugins.AndroidSystem;
import com.veldatro.plugins.utilities.Util;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import server.PushServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PushServer server;

	@Before
	public void startServer() throws Exception {
		server = new PushServer();
		// The plugin keeps the last GCM id and listener in statics, which an earlier test may have set.
		for (String name : new String[] {"regId", "listener"}) {
			Field field = RGPushNotification.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void gcmIdReachesServerAndUnityAndIsReusedOnTheNextCall() throws Exception {
		AndroidSystem.installPlayServices();
		// Drops any id the plugin still holds, so the first register call has none to return.
		RGPushNotification.unregisterFromGCM(app);
		// The first call returns null; the new id arrives later through the Unity callback.
		assertNull(RGPushNotification.registerForGCM(app, "sender-1", "game-1", server.url()));

		awaitLog("UnityPlayer", "RGPluginManager.OnPushNotificationRegistration(");
		// Once the callback has run, the getter gives the id, and the sender id is reported as the
		// application id.
		String id = RGPushNotification.getRegistrationId();
		assertNotNull(id);
		assertEquals("sender-1", RGPushNotification.getApplicationId());
		awaitLog("UnityPlayer", "RGPluginManager.OnPushNotificationRegistration(" + id + ")");
		String request = awaitLog("PushServer", "/enterDetailsAndroid1.0.php?app=");
		// The id is URL-encoded in the query, and the game id comes last.
		assertTrue(request, request.contains("&reg=" + Uri.encode(id) + "&") && request.endsWith("&gid=game-1"));

		// A second call returns the stored id at once.
		assertEquals(id, RGPushNotification.registerForGCM(app, "sender-1", "game-1", server.url()));
		RGPushNotification.unregisterFromGCM(app);
	}

	@Test
	public void withoutPlayServicesUnityGetsAnEmptyIdAndNothingIsSent() throws Exception {
		// Without Play services the call still gives null, Unity hears an empty id, and the server
		// gets no request for game-2.
		assertNull(RGPushNotification.registerForGCM(app, "sender-1", "game-2", server.url()));
		awaitLog("UnityPlayer", "RGPluginManager.OnPushNotificationRegistration()");
		assertNull(logged("PushServer", "game-2"));
	}

	@Test
	public void admRegistersOnlyOnAmazonDevices() throws Exception {
		// On a device whose manufacturer is not Amazon, no ADM id is produced.
		RGPushNotification.registerForADM(app, "game-3", server.url());
		deliver();
		assertNull(new ADM(app).getRegistrationId());

		ShadowBuild.setManufacturer("Amazon");
		// The model goes into the request as dev, encoded as Fire%20HD%208.
		ShadowBuild.setModel("Fire HD 8");
		RGPushNotification.registerForADM(app, "game-3", server.url());
		deliver();
		String id = new ADM(app).getRegistrationId();
		// The ADM id is also kept under the rg_reg_id preference.
		assertEquals(id, Util.getStringFromPref(app, "rg_reg_id"));
		String request = awaitLog("PushServer", "/enterDetailsAmazon1.0.php?app=");
		assertTrue(request, request.contains("&dev=Fire%20HD%208&")
				&& request.contains("&reg=" + Uri.encode(id) + "&") && request.endsWith("&gid=game-3"));

		// Unregistering leaves ADM with no id.
		RGPushNotification.unregisterFromADM(app);
		deliver();
		assertNull(new ADM(app).getRegistrationId());
	}
}
