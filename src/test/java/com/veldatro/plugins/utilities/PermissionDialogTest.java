/*
 * Checks the JSON that PermissionDialog reports to Unity. The report holds the permission, the
 * grant result, whether the rationale was asked, whether it may be shown and whether Exit was
 * pressed, and it is checked for a granted permission, a denial and an exit from the rationale
 * dialog. The last test checks that two Unity messages sent back to back each reach their own
 * object and method.
 */
package com.veldatro.plugins.utilities;

import static com.veldatro.plugins.AndroidSystem.awaitLog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionDialogTest {

	private static final String CAMERA = Manifest.permission.CAMERA;

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private void request() {
		// After the permission come the rationale text and three button labels; the looper is
		// drained so the dialog's posted work runs.
		PermissionDialog.requestForPermission(activity, CAMERA, "The camera takes your photo", "OK", "Exit", "Later");
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aGrantedPermissionIsReportedAtOnce() throws Exception {
		// When the permission is already granted, the result is sent at once with grantResult 0
		// and no rationale.
		shadowOf(activity.getApplication()).grantPermissions(CAMERA);
		request();
		awaitLog("UnityPlayer", "RGPluginManager.OnPermissionRequestResult({\"permission\":\"android.permission.CAMERA\",\"grantResult\":0,"
				+ "\"isRationalAsked\":false,\"canShowRationalDialog\":false,\"isExitClicked\":false})");
	}

	@Test
	public void aDenialIsReportedAfterTheSystemAnswers() throws Exception {
		request();
		// Without a grant, the system permission activity is started, and the test then answers in
		// its place.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
		PermissionDialog dialog = (PermissionDialog) activity.getFragmentManager().findFragmentByTag("PermissionDialog");
		// The test answers with request code 12324; a denial is reported as grantResult -1.
		dialog.onRequestPermissionsResult(12324, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		awaitLog("UnityPlayer", "{\"permission\":\"android.permission.CAMERA\",\"grantResult\":-1,"
				+ "\"isRationalAsked\":false,\"canShowRationalDialog\":false,\"isExitClicked\":false}");
	}

	@Test
	public void theRationaleDialogsCancelButtonIsAnExit() throws Exception {
		// When a rationale is due, a dialog is shown first.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		request();
		AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button counts as Exit, and the report shows grantResult -1.
		rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		awaitLog("UnityPlayer", "{\"permission\":\"android.permission.CAMERA\",\"grantResult\":-1,"
				+ "\"isRationalAsked\":true,\"canShowRationalDialog\":true,\"isExitClicked\":true}");
	}

	@Test
	public void messagesSentOneAfterAnotherReachTheirOwnObjects() throws Exception {
		// Each message is logged as object.method(argument) under the UnityPlayer tag.
		UnityController.sendMessageToUnity("Inventory", "OnItem", "sword");
		UnityController.sendMessageToUnity("RGPluginManager", "OnItem", "shield");
		awaitLog("UnityPlayer", "Inventory.OnItem(sword)");
		awaitLog("UnityPlayer", "RGPluginManager.OnItem(shield)");
	}
}
