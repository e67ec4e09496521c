// Stand-in for the Facebook Android SDK 3.x (com.facebook.Session): signs in one account at once,
// with no login screen. Its access token is "fbtoken-" followed by the account's email, which is
// how the backend stand-in knows whose token it is. Status callbacks run on the main thread.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {

	// The one account this stand-in signs in.
	static final String ACCOUNT_ID = "100000000000001";
	static final String ACCOUNT_EMAIL = "facebook.member@example.com";
	static final String ACCOUNT_FIRST_NAME = "Facebook";
	static final String ACCOUNT_LAST_NAME = "Member";
	static final String TOKEN_PREFIX = "fbtoken-";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private volatile String accessToken;

	/**
	 * The context is ignored, unlike the SDK, whose constructor can load a cached token through it
	 * and so start in CREATED_TOKEN_LOADED.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	// allowLoginUI does not matter here: the account signs in without a login screen.
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		if (state != SessionState.CREATED)
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that is already opened or closed.");
		if (request.callback != null && !callbacks.contains(request.callback))
			callbacks.add(request.callback);
		permissions.add("basic_info");
		accessToken = TOKEN_PREFIX + ACCOUNT_EMAIL;
		setState(SessionState.OPENED);
	}

	// The account grants every permission asked for, at once; the token stays the same.
	public void requestNewReadPermissions(NewPermissionsRequest request) {
		if (state != SessionState.OPENED)
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
		for (String permission : request.permissions)
			if (!permissions.contains(permission))
				permissions.add(permission);
	}

	// No login screen is ever started, so no activity result belongs to this session.
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions.clear();
		setState(SessionState.CLOSED);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}

	private void setState(final SessionState newState) {
		state = newState;
		Handler main = new Handler(Looper.getMainLooper());
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			main.post(new Runnable() {
				public void run() {
					callback.call(Session.this, newState, null);
				}
			});
		}
	}
}
