// Stand-in for the Facebook Android SDK 3.x (com.facebook.SessionState): the states the Session stand-in goes through.
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has CREATED_TOKEN_LOADED, OPENING, OPENED_TOKEN_UPDATED and
	 * CLOSED_LOGIN_FAILED.
	 */
	CREATED, OPENED, CLOSED
}
