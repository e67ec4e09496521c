// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging): register()
// hands back a registration id made from the package name, the sender ids and a random install id
// kept in the app's SharedPreferences, so it stays the same for one install. No messages arrive.
package com.google.android.gms.gcm;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public class GoogleCloudMessaging {

	private static final String PREFS = "com.google.android.gms.gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Answers at once with no network call, so it never fails with SERVICE_NOT_AVAILABLE as the
	 * library's blocking register can.
	 */
	public String register(String... senderIds) throws IOException {
		SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String installId = pref.getString("install_id", null);
		if (installId == null) {
			installId = UUID.randomUUID().toString();
			pref.edit().putString("install_id", installId).commit();
		}
		StringBuilder source = new StringBuilder(context.getPackageName());
		for (String id : senderIds)
			source.append(',').append(id);
		source.append(',').append(installId);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes("UTF-8"));
			StringBuilder regId = new StringBuilder("APA91");
			for (byte b : digest)
				regId.append(String.format("%02x", b));
			return regId.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
