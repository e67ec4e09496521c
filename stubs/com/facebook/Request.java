// Stand-in for the Facebook Android SDK 3.x (com.facebook.Request): answers Graph API requests
// from the Session stand-in's account. "me" gives id, first_name, last_name and, once the
// "email" permission is granted, email; other paths give an empty object. An access token other
// than the account's gives no graph object, as an error would. The callback runs on the main thread.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	/**
	 * The httpMethod argument is ignored here, unlike the SDK, where it sets how the request is
	 * sent.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	/**
	 * The answer is worked out at once on the calling thread, and nothing is returned; the SDK's
	 * executeAsync runs the request in the background and returns a RequestAsyncTask.
	 */
	public void executeAsync() {
		final Response response = execute();
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.onCompleted(response);
				}
			});
		}
	}

	private Response execute() {
		String token = parameters != null && parameters.getString("access_token") != null
				? parameters.getString("access_token") : session.getAccessToken();
		if (token == null || !token.equals(Session.TOKEN_PREFIX + Session.ACCOUNT_EMAIL))
			return new Response(null, "OAuthException: invalid access token");
		JSONObject json = new JSONObject();
		try {
			if ("me".equals(graphPath)) {
				json.put("id", Session.ACCOUNT_ID);
				json.put("first_name", Session.ACCOUNT_FIRST_NAME);
				json.put("last_name", Session.ACCOUNT_LAST_NAME);
				if (session.hasPermission("email"))
					json.put("email", Session.ACCOUNT_EMAIL);
			}
		} catch (JSONException e) {
			return new Response(null, e.toString());
		}
		final JSONObject inner = json;
		return new Response(new GraphObject() {
			public JSONObject getInnerJSONObject() {
				return inner;
			}
		}, null);
	}
}
