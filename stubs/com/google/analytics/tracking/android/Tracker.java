// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker):
// send() keeps a copy of the last hit instead of sending it.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final String trackingId;
	private Map<String, String> lastHit;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public synchronized void send(Map<String, String> params) {
		lastHit = new HashMap<String, String>(params);
		lastHit.put("&tid", trackingId);
	}

	// For tests: the parameters of the last send(), plus "&tid", the tracking id; null before any.
	public synchronized Map<String, String> getLastHit() {
		return lastHit;
	}
}
