package com.veldatro.plugins.pushnotification;

import java.io.Serializable;

/**
 * The payload's pushData saved for the game, with whether its notification was tapped.
 */
public class PushNotificationData implements Serializable {

	/**
	 * Instances are saved with Java serialization, so this number must stay fixed for saved files
	 * to read back.
	 */
	private static final long serialVersionUID = 1L;

	public boolean isPushMsgClicked;
	public String pushData;

	public PushNotificationData(String pushData) {
		this.pushData = pushData;
	}

	@Override
	public String toString() {
		return "isPushMsgClicked: " + isPushMsgClicked + ", pushData: " + pushData;
	}
}
