// Stand-in for Google Analytics (no registry here serves it): hands out its logger and trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Logger logger = new Logger();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
