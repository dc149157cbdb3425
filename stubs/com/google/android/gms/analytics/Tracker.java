// Stand-in for Google Analytics' tracker: instead of sending a hit, it logs the hit's fields.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final String trackingId;
	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		fields.put("&ate", enabled ? "1" : "0");
	}

	public void setScreenName(String screenName) {
		fields.put("&cd", screenName);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(fields);
		sent.putAll(hit);
		// Logs the hit instead of sending it, unlike Google Analytics.
		Log.i("GAv4", "Hit for " + trackingId + ": " + sent);
	}
}
