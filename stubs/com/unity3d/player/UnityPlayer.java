package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which a game brings: it logs each message that the
 * plugin sends to the game's scripts, so that a run shows what the game received.
 */
public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
	}
}
