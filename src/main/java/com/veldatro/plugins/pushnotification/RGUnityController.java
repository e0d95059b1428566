/*
 * Forwards push events to the Unity game object "RGPluginManager" by method name, sending each
 * message from a background thread that retries with growing waits until delivery succeeds or the
 * attempts run out.
 */
package com.veldatro.plugins.pushnotification;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class RGUnityController implements KeyConstants{
	
	private static final String GAME_OBJECT = "RGPluginManager";
	private static final String METHOD_REMOTE_REGISTRATION = "OnPushNotificationRegistration";
	private static final String METHOD_REMOTE_NOTI_OPENED = "OnRemoteNotificationOpened";
	private static final String METHOD_LOCAL_NOTI_OPENED = "OnLocalNotificationOpened";
	private static final String METHOD_REWARD_NOTI_OPENED = "OnRewardNotificationOpened";

	public static void sendRewardDataToUnity(Context context){
		//NO reward data required if reward notification is tapped, so passing empty string
		tryToSendMessageToUnity(METHOD_REWARD_NOTI_OPENED, "");
	}
	
	public static void onRemoteRegistration(String message){
		tryToSendMessageToUnity(METHOD_REMOTE_REGISTRATION, message);
	}
	
	public static void onRemoteNotificationOpened(String message){
		tryToSendMessageToUnity(METHOD_REMOTE_NOTI_OPENED, message);
	}
	
	public static void onLocalNotificationOpened(String message){
		tryToSendMessageToUnity(METHOD_LOCAL_NOTI_OPENED, message);
	}
	
	/**
	 * Each retry multiplies the wait by five, giving sleeps of 5, 25, 125, 625 and 3125 seconds.
	 * That makes six send attempts in about 65 minutes before the thread stops, and an interrupted
	 * sleep is only logged before the next attempt.
	 */
	public static void tryToSendMessageToUnity(final String functionName, final String message){
		new Thread(new Runnable() {				
			@Override
			public void run() {
				int totalAttempt = 5;
				long delay = 1000;	//one second
				int retryCount = 0;
				// retry with growing delay until the message reaches Unity
				while(!sendMessageToUnity(functionName, message)){
					RGPushNotification.showLog("Retrying To Send Reward data To Application/Game");
					if(retryCount++ < totalAttempt){
						delay = delay * 5;
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							RGPushNotification.showErrorLog(e.getMessage());
						}
					}else{
						RGPushNotification.showLog("Retry " +totalAttempt +" time, Stoping thread");
						break;
					}
				}	
			}
		}).start();
	}
	
	
	/**
	 * Returning true means "stop retrying", not "delivered". Only an UnsatisfiedLinkError or an
	 * Exception returns false and keeps the retry loop going.
	 */
	public static boolean sendMessageToUnity(String functionName, String message){
		try{
			Class.forName("com.unity3d.player.UnityPlayer");
		}catch(Exception e){
			//For Non-Unity Application, no need to try to send data to Unity Game, may be a java application
			RGPushNotification.showErrorLog(e.getMessage());
			return true;	//Even its non-unity true, invalid flow will stop retrying unnecessary
		}
		
		try{
			UnityPlayer.UnitySendMessage(GAME_OBJECT, functionName,  message);
			RGPushNotification.showLog("Message Sent To Unity");
			return true;
		}catch(UnsatisfiedLinkError e){
			RGPushNotification.showErrorLog(e.getMessage());
		}catch (Exception e) {
			RGPushNotification.showErrorLog(e.getMessage());
		}catch (NoClassDefFoundError e) {
			RGPushNotification.showErrorLog(e.getMessage());
			return true;
		}catch (Error e) {
			RGPushNotification.showErrorLog(e.getMessage());
			return true;
		}
		return false;
	} 
}
