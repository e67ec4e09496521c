/*
 * Lets a user ask for a password-reset email. The screen takes an email address, posts it to the
 * server's reset endpoint on a background thread, and reports the outcome. responseHandler runs on
 * that worker thread and turns the reply into a message code. handler then shows the matching
 * dialog on the UI thread: 0 for success, 18 for a field error whose text is carried in msg.obj,
 * and 1 for every other failure.
 */
package au.com.renrorex.certifiedlocal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotActivity extends BaseActivity {

	static final String TAG = "ForgotActivity";

	EditText emailText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fade window animation is set before the content view is attached.
		getWindow().getAttributes().windowAnimations = R.style.Fade;
		setContentView(R.layout.activity_forgot);

		emailText = (EditText) findViewById(R.id.email);
		emailText.setTypeface(lato_light);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.forgot, menu);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

		Tracker easyTracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd","Forgot Password Screen");
		easyTracker.send(hitParameters);
	}
	
	/**
	 * The empty check uses the raw text, while the trimmed text is sent, so input of only spaces
	 * passes the check and is sent as an empty email.
	 */
	public void requestNowPressed(View vw) {
		Log.d(TAG, "signNowPressed " + emailText.getText());

		if (emailText.getText().toString().equals("")) {
			showAlert("Oops", "Please fill up the form.");
		} else {
			showLoadingDialog();
			new Thread(new Runnable() {
				public void run() {

					String mAddr = Config.HOST + "/reset/request";
					StringBuilder sb = new StringBuilder();
					try {
						HttpPost method = new HttpPost(mAddr);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("email", emailText.getText().toString().trim()));
						method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						method.setHeader("X-Requested-With", "XMLHttpRequest");
						// If execute throws, the loading dialog is closed and the failure shown.
						Config.client.execute(method, responseHandler);
					} catch (Exception ie) {
						Log.d(TAG, " ERROR " + ie.getMessage());
						// The loading dialog is closed on this failure path as well as in
						// responseHandler, so it never stays open after a request ends.
						dismissLoadingDialog();
						handler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}

	ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			// Closed first, so the dialog disappears whatever the reply holds.
			dismissLoadingDialog();

			BufferedReader br = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
			String temp = br.readLine();
			Log.d(TAG, "RESPONSE " + temp);
			try {
				JSONObject jsonObj = new JSONObject(temp);

				// Success requires a "message" exactly equal to "Success". Any other value counts
				// as failure.
				if (jsonObj.has("message")
						&& jsonObj.get("message").equals("Success")) {
					Log.d(TAG, "Registration SUCCESS");
					handler.sendEmptyMessage(0);

				} else {
					// An "email" entry under "errors" is shown word for word from the server. Any
					// other failure, a reply that is not JSON included, gets the generic message.
					if (jsonObj.has("errors") && !jsonObj.isNull("errors")) {
						JSONObject error = jsonObj.getJSONObject("errors");
						if (error.has("email") && !error.isNull("email")) {
							Message msg = new Message();
							msg.what = 18;
							msg.obj = error.getString("email");
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(1);
						}
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(1);
			}

			return null;
		}
	};

	/**
	 * Maps the codes posted by the worker thread to dialogs on the UI thread. Any code other than
	 * 18 or 0 shows the generic "Registration failed" alert.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 18) {
				showAlert("Error", "" + msg.obj);
			} else if (msg.what == 0) {
				// Pressing OK finishes this activity, so the user returns to the previous screen
				// once the request succeeds.
				new AlertDialog.Builder(ForgotActivity.this)
						.setTitle("Thank you")
						.setMessage(
								"You will receive an email for resetting your password.")
						.setNegativeButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface arg0,
											int arg1) {
										finish();
									}
								}).show();
			} else {
				showAlert("Error", "Registration failed");
			}
		}
	};

	/**
	 * Returns to the login screen by finishing this activity; no request is sent.
	 */
	public void backToLogin(View vw) {
		Log.d(TAG, "loginBtnPressed");
		finish();
	}

}
