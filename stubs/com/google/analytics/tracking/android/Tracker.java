// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker): no analytics
// service can be had here, so send() sends nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {

	public void send(Map<String, String> params) {
	}
}
