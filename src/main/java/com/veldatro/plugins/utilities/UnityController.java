/*
 * Delivers a message to a Unity game object on a new background thread, retrying failed sends with
 * a growing delay. sendMessageToGameObject returns true on success, and also returns true to stop
 * retries when the Unity player class cannot be loaded or an Error other than UnsatisfiedLinkError
 * is thrown.
 */
package com.veldatro.plugins.utilities;

import com.unity3d.player.UnityPlayer;

public class UnityController implements RGDebugTags{
	
	public static void sendMessageToUnity(String gameObject, String methodName, String message) {
		tryToSendMessageToUnity(gameObject, methodName, message);
	}

	private static void tryToSendMessageToUnity(final String gameObject, final String functionName, final String message){
		new Thread(new Runnable() {
			public void run() {
				int retryCount = 0;
				int maxRetryCount = 5;
				long timeToSleep = 1000;
				// retry with a growing delay until the message is delivered or retries run out
				while (!(sendMessageToGameObject(gameObject, functionName, message))) {
					RGPluginsLog.e(TAG_ASSET_BUNDLE, "Retrying To Send Reward data To Application/Game");
					retryCount++;
					if (retryCount <= maxRetryCount) {
						// The delay grows fivefold before each sleep: 5, 25, 125, 625 and 3125
						// seconds, so at most six attempts are made before the loop stops.
						timeToSleep = timeToSleep *5;
						try {
							Thread.sleep(timeToSleep);
						} catch (InterruptedException e) {
							RGPluginsLog.e(TAG_ASSET_BUNDLE, e);
						}
					}else {
						RGPluginsLog.e(TAG_ASSET_BUNDLE, "Retry " + maxRetryCount + " time, Stoping thread");
						break;
					}
				}
			}
		}).start();
	}
	
	private static boolean sendMessageToGameObject(String gameObject, String functionName, String message){
		try {
			Class.forName("com.unity3d.player.UnityPlayer");
		}catch (Exception e) {
			RGPluginsLog.e(TAG_ASSET_BUNDLE, e);
			// Returning true ends the retry loop, since a missing class will not appear on a later
			// attempt.
			return true;
		}
		boolean isSuccess = false;
		try {
			UnityPlayer.UnitySendMessage(gameObject, functionName, message);
			isSuccess = true;
			RGPluginsLog.importantLog(TAG_ASSET_BUNDLE, "Message Sent To Unity");
		}catch (UnsatisfiedLinkError e) {
			RGPluginsLog.e(TAG_ASSET_BUNDLE, e.getMessage());
		}
		catch (Exception e) {
			RGPluginsLog.e(TAG_ASSET_BUNDLE, e.getMessage());
		}catch (NoClassDefFoundError e) {
			RGPluginsLog.e(TAG_ASSET_BUNDLE, e.getMessage());
			return  true;
		}
		catch (Error e) {
			RGPluginsLog.d(TAG_ASSET_BUNDLE, e.getMessage());
			return  true;
		}
		
		return isSuccess;
	}
}
