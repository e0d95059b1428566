/*
 * Asks the user for one Android runtime permission and reports the outcome to a Unity game object
 * as JSON. The static requestForPermission answers at once when the API level is below 23 or the
 * permission is already held; otherwise it packs the texts into arguments and shows this fragment
 * as an invisible, frameless dialog. Once that dialog is shown, onShow starts the request, either
 * directly or through a rationale AlertDialog, and the system answer comes back in
 * onRequestPermissionsResult, which dismisses the fragment and sends each result. A
 * shared-preference int keyed by the permission name records that the rationale was shown.
 */
package com.veldatro.plugins.utilities;

import static com.veldatro.plugins.utilities.RGDebugTags.TAG;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class PermissionDialog extends DialogFragment implements ActivityCompat.OnRequestPermissionsResultCallback, DialogInterface.OnShowListener {

    private static final String DIALOG_TAG = "PermissionDialog";

    /**
     * Passed to every requestPermissions call here and checked in onRequestPermissionsResult;
     * results under any other code are only logged.
     */
    private static final int REQUEST_CODE = 12324;

    /**
     * Argument keys shared by the static requestForPermission, which writes the Bundle, and
     * onCreate, which reads it back.
     */
    private static final String KEY_PERMISSION_REQUESTED = "askedPermission", KEY_RATIONAL_MSG = "rational_Msg", KEY_TEXT_POSITIVE_BUTTON = "positiveBtnText",
	    KEY_TEXT_NEGATIVE_BUTTON = "negativeButtonText", KEY_TEXT_NEUTRAL_BUTTON = "neutralButtonText";

    /**
     * Holds the last grant result copied from onRequestPermissionsResult; starts as denied.
     */
    private int grantResult = PackageManager.PERMISSION_DENIED;

    private String requestedPermission;

    private String msgRational;

    private String txtPositiveBtn;

    private String txtNegativeBtn;

    private String txtNeutralBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The translucent theme with no frame keeps the host dialog invisible, so only the system
	// prompt or the rationale dialog is seen.
	setStyle(STYLE_NO_FRAME,
		 android.R.style.Theme_Translucent_NoTitleBar);
	// Arguments are set only by the static requestForPermission; a fragment created another way
	// has null arguments and fails here.
	requestedPermission = getArguments().getString(KEY_PERMISSION_REQUESTED);
	msgRational = getArguments().getString(KEY_RATIONAL_MSG);
	txtPositiveBtn = getArguments().getString(KEY_TEXT_POSITIVE_BUTTON);
	txtNegativeBtn = getArguments().getString(KEY_TEXT_NEGATIVE_BUTTON);
	txtNeutralBtn = getArguments().getString(KEY_TEXT_NEUTRAL_BUTTON);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	Dialog dialog = super.onCreateDialog(savedInstanceState);
	// Permission work waits for onShow, so requestPermissions runs only after the fragment is
	// attached and its dialog is on screen.
	dialog.setOnShowListener(this);
	return dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
	requestForPermission();

    }

    private void requestForPermission() {
	// A stored value above zero means the rationale dialog was shown for this permission at least
	// once; the branch below writes it as 1.
	boolean isRationalDialogAsked = Util.getIntFromSharedPref(getContext(),
					 requestedPermission) > 0;
	// Rationale shown before and the system no longer offers one: request directly, as the final
	// branch does, so the system decides the answer.
	if (isRationalDialogAsked
		&& !shouldShowRequestPermissionRationale(requestedPermission)) {
	    String[] permissions = { requestedPermission };
	    requestPermissions(permissions, REQUEST_CODE);
	}

	else if (shouldShowRequestPermissionRationale(requestedPermission)) {
	    // remember that the rationale dialog has been shown for this permission
	    Util.putIntInSharedPref(getContext(), requestedPermission,
				    1);
	    // The neutral text is passed along; showRationalDialog adds only negative and positive
	    // buttons, each only when its text is non-empty.
	    showRationalDialog(getContext(), msgRational, txtPositiveBtn,
			       txtNegativeBtn, txtNeutralBtn);
	} else {
	    String[] permissions = { requestedPermission };
	    requestPermissions(permissions, REQUEST_CODE);
	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
					   int[] grantResults) {
	try {
	    // Closes the invisible host fragment's dialog before reporting, whatever the request code.
	    getDialog().dismiss();
	    if (requestCode != REQUEST_CODE) {
		RGPluginsLog.importantLog(TAG,
					  "request code does not match, Request Code: "
					  + requestCode);
	    } else if (permissions != null && permissions.length > 0
		       && grantResults != null && grantResults.length > 0) {
		for (int i = 0; i < permissions.length; i++) {
		    RGPluginsLog.importantLog(TAG, "Permission: " + permissions[i]
					      + ", Granted: " + grantResults[i]);
		    // Each entry is paired with grantResults at the same index; the two flags are read
		    // after the answer, so shouldShowRequestPermissionRationale reflects the user's latest
		    // choice.
		    this.grantResult = grantResults[i];
		    boolean isRationalDialogAsked = Util
						     .getIntFromSharedPref(getContext(),
							     requestedPermission) > 0;
		    boolean canShowRationalDialog = shouldShowRequestPermissionRationale(requestedPermission);
		    sendResultToUnity(getContext(), permissions[i], this.grantResult, isRationalDialogAsked, canShowRationalDialog, false);
		}
	    }
	} catch (Exception e) {
	    // Any failure here, such as a null dialog after the fragment is gone, is printed and no
	    // result is sent.
	    e.printStackTrace();
	}
    }

    public void showRationalDialog(final Context context, String msg, String okBtn,
				   String cancelBtn, String neutralBtn) {
	AlertDialog.Builder builder = new AlertDialog.Builder(context,
							      android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
	// Not cancelable, so the dialog closes only through a button.
	builder.setCancelable(false);
	builder.setMessage(msg);
	if (cancelBtn != null && !cancelBtn.isEmpty()) {
	    builder.setNegativeButton(cancelBtn,
				      new DialogInterface.OnClickListener() {

					  @Override
					  public void onClick(DialogInterface dialog,
							      int which) {
					      RGPluginsLog.importantLog(TAG,
									"Dialog Cancel Button Pressed");
					      boolean isRationalDialogAsked = Util
									       .getIntFromSharedPref(context,
										       requestedPermission) > 0;
					      boolean canShowRationalDialog = shouldShowRequestPermissionRationale(requestedPermission);
					      
					      // Reports a denial with isExitClicked true without asking the system,
					      // then cancels the host fragment's dialog.
					      sendResultToUnity(context, requestedPermission,
							      PackageManager.PERMISSION_DENIED, isRationalDialogAsked, canShowRationalDialog, true);
					      getDialog().cancel();
					  }
				      });
	}
	if (okBtn != null && !okBtn.isEmpty()) {
	    builder.setPositiveButton(okBtn,
				      new DialogInterface.OnClickListener() {

					  @Override
					  public void onClick(DialogInterface dialog,
							      int which) {
					      RGPluginsLog.importantLog(TAG,
									"Dialog Positive Button Pressed");
					      String[] permissions = { requestedPermission };
					      // The system answer arrives in onRequestPermissionsResult just as for a
					      // direct request.
					      requestPermissions(permissions, REQUEST_CODE);
					  }
				      });
	}

	AlertDialog dialog = builder.create();
	dialog.show();
    }

    /**
     * Builds a JSON object with the five fields, for example
     * {"permission":"android.permission.CAMERA","grantResult":0,"isRationalAsked":false,"canShowRationalDialog":false,"isExitClicked":false}
     * for a permission already held, and hands it to UnityController, which delivers it to
     * RGPluginManager.OnPermissionRequestResult on a background thread.
     */
    private static void sendResultToUnity(Context context, String permission,
					  int grantResult,
					  boolean isRationalAsked,
					  boolean canShowRationalDialog, boolean isExitClicked) {
	JSONObject jsonObject;
	try {
	    jsonObject = new JSONObject();
	    jsonObject.put("permission", permission);
	    jsonObject.put("grantResult", grantResult);
	    jsonObject.put("isRationalAsked", isRationalAsked);
	    jsonObject.put("canShowRationalDialog", canShowRationalDialog);
	    jsonObject.put("isExitClicked", isExitClicked);
	    RGPluginsLog.importantLog(TAG, "Data Send To Unity: " + jsonObject.toString());
	    UnityController.sendMessageToUnity("RGPluginManager",
			    "OnPermissionRequestResult",
			    jsonObject.toString());
	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

    public static void requestForPermission(final Context context, String permission,
					    String rationalMsg, String positiveBtn, String negativeBtn,
					    String neutralBtn) {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the >= test is true only for a
	    // granted permission.
	    if (context.checkSelfPermission(permission) >= PackageManager.PERMISSION_GRANTED) {
		sendResultToUnity(context, permission, PackageManager.PERMISSION_GRANTED, false, false, false);
	    } else {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_PERMISSION_REQUESTED, permission);
		bundle.putString(KEY_RATIONAL_MSG, rationalMsg);
		bundle.putString(KEY_TEXT_NEGATIVE_BUTTON, negativeBtn);
		bundle.putString(KEY_TEXT_POSITIVE_BUTTON, positiveBtn);
		bundle.putString(KEY_TEXT_NEUTRAL_BUTTON, neutralBtn);
		PermissionDialog dialog = new PermissionDialog();
		dialog.setArguments(bundle);
		System.out.println("Show Called");
		// The cast requires context to be an Activity; any other Context throws ClassCastException
		// here.
		dialog.show(((Activity) context).getFragmentManager(), DIALOG_TAG);
	    }
	} else {
	    // Below API 23 permissions are granted at install time, so a grant is reported at once.
	    RGPluginsLog.importantLog(TAG,
				      "API level less than 23, so no requirement to check permission");
	    sendResultToUnity(context, permission, PackageManager.PERMISSION_GRANTED, false, false, false);
	}
    }
}
