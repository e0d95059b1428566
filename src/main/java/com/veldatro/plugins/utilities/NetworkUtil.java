package com.veldatro.plugins.utilities;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil implements RGDebugTags {

	/**
	 * Sends a plain GET on its own thread, since callers also run on the main thread. A failure is
	 * only logged.
	 */
	public static void sendGetRequestToURL(final String url) {
		// A new thread per call; nothing waits for it, and a failed request is never retried.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only the response code is read, never the body.
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod("GET");
					Util.showLog("Response Code: " + connection.getResponseCode() + ", URL: " + url);
					connection.disconnect();
				} catch (Exception e) {
					Util.showLog("Request failed: " + url + ", " + e);
				}
			}
		}).start();
	}
}
