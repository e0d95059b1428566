/*
 * Registers the device for push messages through either GCM or ADM, saves the game id and server
 * URL in shared preferences, and reports the resulting registration id both to a server as a GET
 * request with device details and to Unity through RGUnityController. registerForGCM has to run
 * before GCM callbacks and unregisterFromGCM can reach the listener, since it creates that
 * listener and sets appId and the static context. A GCM id is cached with the app version code,
 * and a missing id or a version change starts registration on a background thread, so the first
 * call returns null and the id arrives later through onRegistrationReceived. Tap data saved for
 * reward, remote and local notifications is handed out once as JSON and then deleted, and shown
 * notifications can be cancelled.
 */
package com.veldatro.plugins.pushnotification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.veldatro.plugins.utilities.DeviceUtility;
import com.veldatro.plugins.utilities.NetworkUtil;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.Util;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

/**
 * All state is static, and an instance is made only to act as the listener that registerForGCM
 * creates.
 */
public class RGPushNotification implements PushNotificationListener, KeyConstants, RGDebugTags{

	private static final String TAG = "RG_GCM: ";
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	protected static Context context;
	private static GoogleCloudMessaging gcm;
	/**
	 * Null until registerForGCM runs, so the registration thread and unregisterFromGCM check it
	 * before calling.
	 */
	private static PushNotificationListener listener;
	
	private static String appId;
	/**
	 * Set from the cache by registerForGCM or later by the registration thread, so
	 * getRegistrationId() can return null while registration is still running.
	 */
	private static String regId;

	/**
	 * Stores 1 for enabled and 2 for disabled.
	 */
	public static void setPushNotificationState(Context context, boolean val){
		showLog("Setting push notification state: " + val);
		Util.putIntInSharedPref(context, "rg_is_push_notification_enabled", val?1:2);
	}

	/**
	 * Any stored value other than 2 counts as enabled.
	 */
	public static boolean isNotificationEnabled(Context context){
		return Util.getIntFromSharedPref(context, "rg_is_push_notification_enabled") != 2;
	}

	/**
	 * An explicit disable (2) is kept as it is, and every other stored state is rewritten as
	 * enabled (1).
	 */
	private static void SetNotificationState(Context context){
		if(Util.getIntFromSharedPref(context, "rg_is_push_notification_enabled") == 2){ //Disabled
			showLog("PushNotification is Disabled");
		}else{
			showLog("PushNotification is Enable");
			setPushNotificationState(context, true);
		}
	}

	/**
	 * Stores 1 for background and 0 for foreground, and if the write throws it retries with 0.
	 */
	public static void setIsGameInBackground(Context context, boolean value){
		try {
			Util.putIntInSharedPref(context, "rg_push_isAppInBackground", value?1:0);
			showLog("Set App in Background: " + value);
		} catch (Exception e) {
			showLog("Set App in Background: true, occured Exception");
			Util.putIntInSharedPref(context, "rg_push_isAppInBackground", 0);
		}
	}

	/**
	 * Returns false when the read throws or the stored value is zero or negative.
	 */
	public static boolean isAppInBackground(Context context){
		boolean isBackground = false;
		try {
			int val = Util.getIntFromSharedPref(context, "rg_push_isAppInBackground");
			if(val > 0){
				isBackground = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isBackground;
	}

	public static String registerForGCM(Context context, String applicationId, String gameId, String pushUrl){
		SetNotificationState(context);	//Set state value

		RGPushNotification.context = context;
		listener = new RGPushNotification();
		appId = applicationId;
		saveGameId(context, gameId);
		savePushNotificationURL(context, pushUrl);

		// Without Play Services the static regId stays as it was (null on a first call), so the
		// code below sends no server request and Unity receives an empty string.
		if(DeviceUtility.checkPlayServices(context)){
			gcm = GoogleCloudMessaging.getInstance(context);
			regId = getRegistrationId(context);
			if(regId == null || regId.isEmpty()){				
				registerWithGCM(context, applicationId);
				//regId value will be obtained in onRegistrationReceived event
				return null;
			}
		}else{
			Log.w(TAG, TAG + "No valid Google Play Services Found");
		}
		// A valid cached id is reported again on every call, so the server and Unity get it even
		// when nothing has changed.
		listener.onRegistrationReceived(context, regId);
		showLog("Saved Registration Id" +regId);
		return regId;	
	}

	/**
	 * Always returns null, and the id sent to the server is the one saved in preferences under
	 * rg_reg_id, not the value ADM returns here.
	 */
	public static String registerForADM(Context context, String gameId, String pushUrl){
		showLog("Registering for Amazon Push Notification");

		RGPushNotification.context = context;
		saveGameId(context, gameId);
		savePushNotificationURL(context, pushUrl);

		if(!DeviceUtility.isADMAvailable()){
			showErrorLog("ADM is Not Available in This Device");
		}else{
			ADM adm = new ADM(context);
			if (adm.getRegistrationId() == null) {
				adm.startRegister();
			}
			String regId = Util.getStringFromPref(context, "rg_reg_id");
			ADMManager.sendRegIdToRelianceServer(context, regId);
		}
		return null;
	}

	/**
	 * Uses the listener from the last registerForGCM call; before any such call there is none, and
	 * only the unregistration runs.
	 */
	public static void unregisterFromGCM(Context context){
		gcm = GoogleCloudMessaging.getInstance(context);
		try {
			gcm.unregister();
			
			if(listener != null){
				listener.onUnregistrationReceived(context);
			}
		} catch (IOException e) {
			showErrorLog(e.getMessage());
		}
	}
	
	public static void unregisterFromADM(Context context){
		try {
			ADM adm = new ADM(context);
			adm.startUnregister();
		} catch (Exception e) {
			showErrorLog(e.getMessage());
		}
	}

	@Override
	public void onRegistrationReceived(Context context, final String regId) {
		// Reads the game id and URL back from preferences, which registerForGCM writes before
		// registration can finish.
		showLog("new Registration Id " +regId);
		sendRegIdToRelianceServer(context, regId, getGameId(context), getPushNotificationURL(context));
		sendRegIdToUnity(regId);
	}

	@Override
	public void onUnregistrationReceived(Context context) {
		showLog("Unregistered from GCM Successfully");
	}

	/**
	 * pushUrl is joined to the script name with no separator added, so it must already end with a
	 * path separator. The model, id, manufacturer and language are Uri-encoded, while the app
	 * version, Android id and game id are appended as they are. A null or empty id sends nothing.
	 */
	private static void sendRegIdToRelianceServer(final Context context, final String regId, final String gameId, final String pushUrl){
		if(regId != null && !regId.isEmpty()){
			String url = pushUrl + "enterDetailsAndroid1.0.php";
			StringBuilder builder = new StringBuilder();
			builder.append(url);
			builder.append("?app=").append(DeviceUtility.getAppVersionName(context));
			builder.append("&dev=").append(Uri.encode(android.os.Build.MODEL));
			builder.append("&os=").append("Android_v").append(android.os.Build.VERSION.SDK_INT);
			builder.append("&reg=").append(Uri.encode(regId));
			builder.append("&imi=").append(DeviceUtility.getAndroidId(context));
			builder.append("&manf=").append(Uri.encode(android.os.Build.MANUFACTURER));
			builder.append("&sdk=").append(android.os.Build.VERSION.SDK_INT);
			builder.append("&lan=").append(Uri.encode(Locale.getDefault().getLanguage()));
			builder.append("&gid=").append(gameId);

			NetworkUtil.sendGetRequestToURL(builder.toString());
		}else{
			showErrorLog("Reg Id is null or empty");
		}
	}
	
	/**
	 * A null or empty id reaches Unity as an empty string, so Unity is notified in every case.
	 */
	private static void sendRegIdToUnity(String regId){
		if(regId != null && !regId.isEmpty()){
			RGUnityController.onRemoteRegistration(regId);
		}else{
			RGUnityController.onRemoteRegistration("");
		}
	}

	/**
	 * gcm.register blocks on the network, so it runs on its own thread. On success the id is
	 * cached before the listener runs, and on failure it is only logged, with no retry and no
	 * callback.
	 */
	private static void registerWithGCM(final Context context, final String senderId){

		new Thread(new Runnable() {

			@Override
			public void run() {
				showLog("Start Registration with google Server");

				try {
					if(gcm == null){
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					showLog("GCM Project ID:"+senderId);
					regId = gcm.register(senderId);
					showLog("Device Registered Successfully, \n" +regId);

					storeRegId(context, regId);
					if(listener != null){
						listener.onRegistrationReceived(context, regId);
					}
				} catch (Exception e) {
					showLog("Erorr in registration "+(e.getMessage() != null ? e.getMessage() : ""));
				}				
			}
		}).start();

	}

	/**
	 * Saving the current version code next to the id is what lets getRegistrationId detect an app
	 * update, and commit writes synchronously before the listener is called.
	 */
	private static void storeRegId(Context context, String regId){
		int appVersion = DeviceUtility.getAppVersionCode(context);
		showLog("Saving reg Id on App version: " +appVersion);
		SharedPreferences.Editor prefEditor = getSharedPref(context).edit();
		prefEditor.putString(PROPERTY_REG_ID, regId);
		prefEditor.putInt(PROPERTY_APP_VERSION, appVersion);
		prefEditor.commit();

		showLog("Saved New Reg Id successfully");
	}

	/**
	 * Returns null when no id is stored or when the stored version differs from the current one.
	 * For example, an id saved under version 12 and read under version 13 gives null, which
	 * triggers a new registration.
	 */
	private static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getSharedPref(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId == null || registrationId.equals("")) {
			showLog("Registration Not Found");
			return null;
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = DeviceUtility.getAppVersionCode(context);
		if (registeredVersion != currentVersion) {
			showLog("App version Changed, Will register again");
			return null;
		}
		return registrationId;
	}

	public static void clearNotification(Context context){
		// Cancels every notification this app is showing, whatever its id.
		NotificationManager notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notiManager.cancelAll();
	}

	/**
	 * Null or unparseable payloads cancel nothing, even though the log says all were cancelled.
	 * Local and remote openings cancel one fixed notification id each.
	 */
	protected static void clearNotifications(Context context, String pushPayload, boolean clearHistory){
		NotificationManager notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		showLog("pushPayload:"+pushPayload);
		// A payload marked isLocalNotification clears local history (when clearHistory is set) and
		// cancels id 3, and any other parsed payload clears remote history and cancels id 2.
		JSONObject jsonObject = Util.getJsonObject(pushPayload);
		if(pushPayload != null && jsonObject != null){

			showLog("isLocal: "+Util.getBooleanFromJson(jsonObject, "isLocalNotification"));
			showLog("is Local: "+jsonObject.toString());
			if(Util.getBooleanFromJson(jsonObject, "isLocalNotification")){
				//local opened
				if(clearHistory){
					RGNotificationBuilder.clearLocalNotiHistory(context);
				}
				notiManager.cancel(3);
				showLog("Cancelled Local Notification");
			}else{
				//remote opened
				if(clearHistory){
					RGNotificationBuilder.clearRemoteNotiHistory(context);
				}
				notiManager.cancel(2);
				showLog("Cancelled Remote Notification");
			}	
		}else{
			showLog("Cancelled All Notification");
		}
	}

	protected static void clearRemoteDataForDeveloper(Context context){
		Util.deleteSerializedObject(context, "remote_notification_file.bin");
	}

	protected static void clearLocalDataForDeveloper(Context context){
		Util.deleteSerializedObject(context, "local_notification_file.bin");
	}

	protected static void clearRewardDataForDeveloper(Context context){
		Util.deleteSerializedObject(context, "file_.bin");
	}

	/**
	 * The result is JSON with pushClicked and pushData only when a stored object exists and was
	 * clicked. In every other case, including a failed read or a failed cast, it returns null.
	 */
	protected static String getSavedPushData(Context context, String fileName) {
		try {
			PushNotificationData pushObj = (PushNotificationData) Util
					.deserializeObject(context, fileName);

			if (pushObj != null && pushObj.isPushMsgClicked) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("pushClicked", pushObj.isPushMsgClicked);
				jsonObject.put("pushData", pushObj.pushData);
				return jsonObject.toString();
			}
		} catch (Exception e) {
			showErrorLog(e.getMessage());
		}
		return null;
	}

	/**
	 * Reads and writes a private preferences file named after this class, "RGPushNotification",
	 * which holds the GCM id and its version.
	 */
	private static SharedPreferences getSharedPref(Context context){
		return context.getSharedPreferences(RGPushNotification.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private static void saveGameId(Context context, String gameId){
		Util.putStringInSharedPref(context, "rg_game_id", gameId);
	}

	private static void savePushNotificationURL(Context context, String pushUrl){
		Util.putStringInSharedPref(context, "rg_push_url", pushUrl);
	}

	protected static String getGameId(Context context){
		return Util.getStringFromPref(context, "rg_game_id");
	}

	protected static String getPushNotificationURL(Context context){
		return Util.getStringFromPref(context, "rg_push_url");
	}

	/**
	 * Returns data if notification tray was clicked. Only for Locally Stored Reward data.
	 */
	public static String getDataForReward(Context context) {
		// The file is deleted only after a non-null result, so data that was not clicked stays for
		// a later call, and a second call after a hit returns null. The remote and local getters
		// below follow the same read-then-delete pattern.
		String pushData = getSavedPushData(context, "file_.bin");
		if(pushData != null){
			clearRewardDataForDeveloper(context);
		}
		return pushData;
	}

	/**
	 * returns data related to remote notification.
	 */
	public static String getDataForRemoteNotification(Context context) {
		String pushData = getSavedPushData(context, "remote_notification_file.bin");
		if(pushData != null){
			clearRemoteDataForDeveloper(context);
		}
		return pushData;
	}

	/**
	 * returns data related to local notification.
	 */
	public static String getDataForLocalNotification(Context context) {
		String pushData = getSavedPushData(context, "local_notification_file.bin");
		if(pushData != null){
			clearLocalDataForDeveloper(context);
		}
		return pushData;
	}

	public static String getApplicationId(){
		return appId;
	}

	/**
	 * Returns the static field, not the cached preference, so it can be null before GCM
	 * registration finishes.
	 */
	public static String getRegistrationId(){
		return regId;
	}

	public static void showLog(String msg){
		Log.d(TAG_PUSH_NOTI, TAG_PUSH_NOTI + msg);
	}

	public static void showErrorLog(String msg){
		Log.e(TAG_PUSH_NOTI, TAG_PUSH_NOTI + msg);
	}

}
