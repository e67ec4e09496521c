/*
 * Copies a push message's title, description and transid extras into Config, then opens
 * PushNotificationActivity to display them.
 */
package au.com.renrorex.certifiedlocal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the GCM messages (com.google.android.c2dm.intent.RECEIVE) and shows them on the push
 * screen, which reads its title, text and transaction id from Config. A message can start the app's
 * process, so the shared client is made here too, as the push screen is no BaseActivity.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Config.push_title = intent.getStringExtra("title");
		Config.push_description = intent.getStringExtra("description");
		Config.push_transid = intent.getStringExtra("transid");
		// Runs before startActivity because the message may have started a fresh process whose
		// first screen is the push screen.
		BaseActivity.createClient();
		Intent push = new Intent(context, PushNotificationActivity.class);
		// A receiver's context is not an Activity, so starting one from it requires a new task.
		push.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(push);
	}
}
