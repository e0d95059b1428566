/*
 * Handles a tap on a posted notification. It reads the "message" JSON from the intent, picks a
 * launch intent by the payload's category, marks the stored notification data as clicked in a
 * serialized file and tells Unity. It then sends a click ack to the server when ADM is unavailable
 * and clears notifications. Per-tap state lives in static fields that onOpen resets and fills
 * first; the helpers read those fields rather than parameters.
 */
package com.veldatro.plugins.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.veldatro.plugins.utilities.DeviceUtility;
import com.veldatro.plugins.utilities.NetworkUtil;
import com.veldatro.plugins.utilities.Util;

import org.json.JSONObject;

public class NotificationOpenedManager implements KeyConstants {

	/**
	 * Set at the start of each onOpen call and read by the helpers during that call.
	 */
	private static String category;
	private static String pushPayloadData = null;
	private static boolean isLocalNotification;

	public static void onOpen(Context context, Intent intent) {
		// Resetting these keeps values from an earlier tap from leaking into this one.
		pushPayloadData = null;
		isLocalNotification = false;
		category = null;
		pushPayloadData = intent.getStringExtra("message");
		if (pushPayloadData != null) {
			JSONObject jsonObject = Util.getJsonObject(pushPayloadData);
			if (jsonObject != null) {
				category = Util.getStringFromJson(jsonObject, "category");
			}
		}

		try {
			Intent launchIntent = null;
			// Returning here skips the server ack and the notification clearing below.
			if (category == null || category.isEmpty()) {
				RGPushNotification.showErrorLog("Push Notification Canceled");
				return;
			}
			// Image notifications open their "url" in a viewer when one is present, and otherwise
			// launch the app.
			if (category.equalsIgnoreCase("image_local")
					|| category.equalsIgnoreCase("image_url")) {
				launchIntent = getLaunchIntent(intent, context);
				modifyPushDataForDeveloper(intent, context,
						"remote_notification_file.bin");
				sendAckToUnity(pushPayloadData);
			} else if (category.equalsIgnoreCase("message")) {
				launchIntent = getIntentToLaunchGame(context);
				modifyPushDataForDeveloper(intent, context,
						"remote_notification_file.bin");
				sendAckToUnity(pushPayloadData);
			} else if (category.equalsIgnoreCase("url")) {
				// URL taps send no Unity acknowledgement.
				launchIntent = getLaunchIntentForURL(intent);
				modifyPushDataForDeveloper(intent, context,
						"remote_notification_file.bin");
			} else if (category.equalsIgnoreCase("reward") || isRewardDataExists(context)) {
				launchIntent = getIntentToLaunchGame(context);
				modifyPushDataForDeveloper(intent, context,
						"file_.bin");
				RGUnityController.sendRewardDataToUnity(context);
			}

			// Relies on isLocalNotification as set by modifyPushDataForDeveloper in the branch
			// above. For a remote, non-reward tap, a pending reward file is also marked clicked.
			if (!category.equalsIgnoreCase("reward") && isRewardDataExists(context) && !isLocalNotification) {
				modifyPushDataForDeveloper(intent, context,
						"file_.bin");
			}

			if (launchIntent != null) {
				context.getApplicationContext().startActivity(launchIntent);
			} else {
				RGPushNotification.showLog("Intent to launch is null");
			}
		} catch (Exception e) {
			// Exceptions are only logged, so the ack and the clearing below still run.
			RGPushNotification.showErrorLog(e.getMessage());
		}

		sendAckToRelianceServer(context, pushPayloadData);
		RGPushNotification.clearNotifications(context, pushPayloadData, true);
	}
	
	/**
	 * True only when file_.bin deserializes to data that has not been clicked yet. A null result
	 * gives false.
	 */
	public static boolean isRewardDataExists(Context context) {
		boolean isExists = false;
		PushNotificationData lastRewardNotificationData = (PushNotificationData) Util
				.deserializeObject(context, "file_.bin");
		if (lastRewardNotificationData != null
				&& !lastRewardNotificationData.isPushMsgClicked) {
			isExists = true;
		}
		return isExists;
	}

	/**
	 * A local payload overrides the given file name with the local notification file. The stored
	 * object gets isPushMsgClicked set and is written back to the same file, and the
	 * isLocalNotification field is set as a side effect.
	 */
	private static void modifyPushDataForDeveloper(Intent intent,
			Context context, String fileName) {
		JSONObject jsonObject = Util.getJsonObject(pushPayloadData);
		if (jsonObject == null) {
			RGPushNotification.showLog("Error in Saving Message For Developer");
		} else {
			isLocalNotification = Util.getBooleanFromJson(jsonObject, "isLocalNotification");
			if (isLocalNotification) {
				fileName = "local_notification_file.bin";
			}
			RGPushNotification.showLog("FileNAme: " + fileName);

			PushNotificationData pushNotificationData = (PushNotificationData) Util
					.deserializeObject(context, fileName);
			if (pushNotificationData != null) {
				pushNotificationData.isPushMsgClicked = true;
				Util.serializeObject(context, pushNotificationData, fileName);
				RGPushNotification.showLog("Message Saved For Developer: "
						+ fileName + " :data: " + pushNotificationData.toString());
			}
		}
	}

	/**
	 * Defaults to launching the app and switches to a URL view intent only when the payload has a
	 * non-empty "url".
	 */
	private static Intent getLaunchIntent(Intent intent, Context context) {
		Intent launchIntent = getIntentToLaunchGame(context);
		JSONObject jsonObject = Util.getJsonObject(pushPayloadData);
		if (jsonObject != null) {
			String url = Util.getStringFromJson(jsonObject, "url", null);
			if (url != null && !url.isEmpty()) {
				launchIntent = getLaunchIntentForURL(intent);
			}
		}
		return launchIntent;
	}

	private static Intent getIntentToLaunchGame(Context context) {
		// getLaunchIntentForPackage returns null when the package has no launcher activity. onOpen
		// then only logs.
		return context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
	}

	/**
	 * Returns null when the payload is not JSON or has no usable url. FLAG_ACTIVITY_NEW_TASK is
	 * needed because the activity is started from a non-activity context.
	 */
	private static Intent getLaunchIntentForURL(Intent intent) {
		Intent launchIntent = null;
		JSONObject jsonObject = Util.getJsonObject(pushPayloadData);
		if (jsonObject != null) {
			String url = Util.getStringFromJson(jsonObject, "url");
			if (url != null && !url.isEmpty()) {
				launchIntent = new Intent(Intent.ACTION_VIEW);
				launchIntent.setData(Uri.parse(url));
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				Util.showLog("Url is Empty or null");
			}
		}
		return launchIntent;
	}

	/**
	 * The parameter shadows the static field. The isLocalNotification key chooses between the
	 * local and remote Unity callbacks, each passed an empty string.
	 */
	private static void sendAckToUnity(String pushPayloadData) {
		JSONObject jsonObject = Util.getJsonObject(pushPayloadData);
		if (pushPayloadData == null || jsonObject == null) {
			RGPushNotification
					.showLog("Cannot called Unity Functions, Payload is Null");
		} else {
			boolean isLocalNotification = Util.getBooleanFromJson(jsonObject,
					"isLocalNotification");
			if (isLocalNotification) {
				RGUnityController.onLocalNotificationOpened("");
				RGPushNotification.showLog("Local Notification Opened");
			} else {
				RGUnityController.onRemoteNotificationOpened("");
				RGPushNotification.showLog("Remote Notification Opened");
			}
		}
	}

	/**
	 * The ack is sent only when ADM is unavailable and the payload is remote. A negative pnid
	 * skips it, and an unparsable one counts as 0 and is still sent. For example, pnid "42" gives
	 * enterNotifyPushAndroid1.0.php?imi=<android id>&pid=42&flag=1&gid=<game id>.
	 */
	private static void sendAckToRelianceServer(final Context context,
			final String pushPayloadData) {
		if (!DeviceUtility.isADMAvailable()) {
			JSONObject jsonObject = Util.getJsonObject(pushPayloadData);
			if (jsonObject == null) {
				RGPushNotification.showLog("Error in Sending Ack");
			} else {
				String strPid = Util.getStringFromJson(jsonObject, "pnid", "");
				int pid = parseInt(strPid, 0);
				if (pid < 0) {
					RGPushNotification
							.showLog("PID is less than 0, So not sending Ack to server");
					return;
				}

				boolean isNotificationLocal = Util.getBooleanFromJson(
						jsonObject, "isLocalNotification");

				if (!isNotificationLocal) {
					final int PID_FLAG_ON_CLICK_NOTIFICATION = 1;
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder
							.append(RGPushNotification
									.getPushNotificationURL(context))
							.append("enterNotifyPushAndroid1.0.php")
							.append("?imi=")
							.append(DeviceUtility.getAndroidId(context))
							.append("&pid=")
							.append(Util.getStringFromJson(jsonObject, "pnid",
									"")).append("&flag=")
							.append(PID_FLAG_ON_CLICK_NOTIFICATION)
							.append("&gid=")
							.append(RGPushNotification.getGameId(context));
					NetworkUtil.sendGetRequestToURL(stringBuilder.toString());
				}
			}
		}
	}

	/**
	 * Any parse failure, including a null string, returns defaultValue.
	 */
	private static int parseInt(String strId, int defaultValue) {
        int id = defaultValue;
        try {
            id = Integer.parseInt(strId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }
}
