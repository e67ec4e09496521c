// Stand-in for the Facebook Android SDK 3.x (com.facebook.UiLifecycleHelper): onCreate makes an
// active Session when there is none. The callback would be added to the session in onResume,
// which the app never calls.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Activity activity;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null)
			Session.setActiveSession(new Session(activity));
	}
}
