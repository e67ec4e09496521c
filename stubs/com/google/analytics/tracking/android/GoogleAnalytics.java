// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.GoogleAnalytics):
// hands out one Tracker per tracking id; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import java.util.HashMap;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker();
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
