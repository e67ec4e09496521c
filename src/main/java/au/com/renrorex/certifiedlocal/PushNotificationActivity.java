/*
 * Shows the title and text of a received push message, both taken from Config, and lets the user
 * share them through the system chooser. Coming back from the chooser starts a background login
 * with the email and password kept in the Certified preferences, whatever the chooser's result.
 * Once any login reply arrives, whatever its status, responseHandler posts the push transaction id
 * to saveSocialMediaShare on another thread, and responseHandler2 only logs the first line of that
 * reply. Every request goes through the shared Config.client.
 */
package au.com.renrorex.certifiedlocal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class PushNotificationActivity extends Activity {

	TextView title;
	TextView contents;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_notification);
		title = (TextView)findViewById(R.id.title);
		contents = (TextView)findViewById(R.id.contents);
		// The font is loaded from assets each time the activity is created.
		Typeface lato_light = Typeface.createFromAsset(getAssets(),
				"Lato-Light.ttf");
		title.setText(Config.push_title);
		title.setTypeface(lato_light);
		contents.setTypeface(lato_light);
		contents.setText(Config.push_description);
	}

	// After logging in, records the share for the pushed transaction
	ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			// The login reply's body and status are never read; its arrival alone triggers this
			// post.
			new Thread(new Runnable() {
				public void run() {

					String mAddr = Config.HOST + "/clientAPI/saveSocialMediaShare";

					try {
						HttpPost method = new HttpPost(mAddr);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
								2);
						// Config.push_transid is sent as given, with nothing here checking it.
						nameValuePairs.add(new BasicNameValuePair("transid",
								Config.push_transid));

						method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						method.setHeader("X-Requested-With", "XMLHttpRequest");
						Config.client.execute(method, responseHandler2);

					} catch (Exception ie) {
						Log.d("PusH", " ERROR " + ie.getMessage());
					}

				}
			}).start();

			return null;
		}
	};
	ResponseHandler<String> responseHandler2 = new ResponseHandler<String>() {
		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			// Reads and logs just the first line of the reply; nothing acts on it.
			BufferedReader br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			String temp = br.readLine();
			Log.d("PUSH", "RESPONSE " + temp);

			return null;
		}
	};

	/**
	 * Takes a View so it can be used as a click handler. The title becomes the subject and the
	 * contents the body of a plain-text share.
	 */
	public void share(View vw) {

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title
				.getText().toString());
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, contents.getText()
				.toString());
		startActivityForResult(Intent.createChooser(emailIntent, "Share now"), 1);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Request and result codes are only logged, so a cancelled chooser still leads to the
		// login and share record below.
		Log.d("SHARE RESPONSE", "PUSH data : ----" + data + " --- "
				+ resultCode);

		new Thread(new Runnable() {
			public void run() {
				SharedPreferences pref = getSharedPreferences("Certified",
						Activity.MODE_PRIVATE);
				String mAddr = Config.HOST + "/j_spring_security_check";
				StringBuilder params = new StringBuilder();
				try {
					HttpPost method = new HttpPost(mAddr);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							2);
					// Stored credentials missing from preferences are sent as the string 0.
					nameValuePairs.add(new BasicNameValuePair("j_username",
							pref.getString("email", "0")));
					nameValuePairs.add(new BasicNameValuePair("j_password",
							pref.getString("password", "0")));
					nameValuePairs.add(new BasicNameValuePair(
							"_spring_security_remember_me", "1"));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					method.setHeader("X-Requested-With", "XMLHttpRequest");
					Config.client.execute(method, responseHandler);

				} catch (Exception ie) {

				}

			}
		}).start();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.push_notification, menu);
		return true;
	}
	@Override
	public void onBackPressed() {
		// When Config.isOn is false, the login screen is opened before this activity closes, so
		// the user does not just leave the app.
		if(!Config.isOn){
			Intent mainScreen = new Intent(this, LoginActivity.class);
			startActivity(mainScreen);
		}
		finish();
	}
}
