/*
 * Collects a new user's details, checks them on the screen, and posts them from a worker thread to
 * one of two server endpoints: plain registration, or registration linked to a QR card that was
 * scanned and looked up first. Tapping the card image opens a scanner. Its result comes back
 * through onActivityResult, which keeps the code in scannned_string and asks the server whether it
 * is valid. Both HTTP replies are read on worker threads by the two response handlers, which only
 * post message codes to handler, and handler shows every alert on the main thread. The agreement
 * flag, the scanned code and the server's error message are the state shared between these paths.
 */
package au.com.renrorex.certifiedlocal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends BaseActivity {
	static final String TAG= "SignupActivity";
	
	EditText emailText;
	EditText passwordText;
	EditText firstName;EditText lastName;EditText mobile;
	ImageButton agreedBtn;
	EditText confirm_passwordText;
	ImageView cardImageView;
	/**
	 * Code from the last scan; null or empty means register without a card. It is cleared before
	 * each scan and whenever the lookup fails, and signNowPressed picks the endpoint from it.
	 */
	String scannned_string;
	/**
	 * Error text from the last failed registration reply. It is written on the worker thread
	 * before code 88 is sent and read by handler when showing it.
	 */
	String message;
	/**
	 * Per screen, so each sign-up screen starts unagreed, as its box shows.
	 */
	boolean agreed;
	/**
	 * Message codes for handler. Code 88, used without a name, carries the server's own error text
	 * in message.
	 */
	static final int REGISTRATION_SUCCESS= 0;
	static final int REGISTRATION_FAIL= 1;
	static final int SCAN_SUCCESS= 2;
	static final int SCAN_FAIL= 3;
	/**
	 * Handles the QR card lookup. Only the first line of the body is parsed. A JSON parse error
	 * drops the code and shows the invalid alert. The return value is always null.
	 */
	ResponseHandler<String> responseHandler2 = new ResponseHandler<String> (){
		
		@Override
		public String handleResponse(HttpResponse response) 
				throws ClientProtocolException, IOException {
			
			BufferedReader br= new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			
			String temp= br.readLine();
			Log.d(TAG, "RESPONSE "+temp);
			//parse json obj
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(temp);
				// The value must read as true, and getString also turns a boolean true into that
				// string. Any other reply clears the code before the fail message, so a later Sign
				// Now registers without a card.
				if(jsonObj.has("success") && jsonObj.getString("success").equals("true"))
				{
					//success
					Message msg= new Message();
					msg.what = SCAN_SUCCESS;
					handler.sendMessage(msg);
				}
				else
				{
					//fail
					scannned_string= "";
					Message msg= new Message();
					msg.what = SCAN_FAIL;
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				scannned_string= "";
				handler.sendEmptyMessage(SCAN_FAIL);
			}
			
			
			
			return null;
		}
		
	};
	ResponseHandler<String> responseHandler = new ResponseHandler<String> (){
		
		@Override
		public String handleResponse(HttpResponse response) 
				throws ClientProtocolException, IOException {
			
					// The loading dialog is dismissed first, before the body is read, whatever the
					// reply turns out to be.
					dismissLoadingDialog();
			
					BufferedReader br= new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			
					String temp= br.readLine();
					Log.d(TAG, "RESPONSE "+temp);
					//parse json obj
					JSONObject jsonObj;
					
					try {
						jsonObj = new JSONObject(temp);
						// Success needs an exact, case-sensitive Success under message; anything
						// else, including a missing key, is treated as a failure.
						if(jsonObj.has("message") && jsonObj.get("message").equals("Success"))
						{
							Log.d(TAG, "Registration SUCCESS");
							//alert
							handler.sendEmptyMessage(REGISTRATION_SUCCESS);
							
							// Records in the shared Config.state that sign-up happened, with the
							// email and password read from the fields as they stand.
							Config.state.isSignup = true;
							Config.state.email = emailText.getText().toString();
							Config.state.password = passwordText.getText().toString();
							
						}
						else
						{
							message = "";
							
							// A domainObject holding no error message, or a missing one, gives the
							// generic failure.
							if(jsonObj.has("domainObject") && !jsonObj.isNull("domainObject")){
								JSONObject obj = jsonObj.getJSONObject("domainObject");
								if(obj.has("errors") && !obj.isNull("errors")){
									// Expects domainObject.errors to be an object that itself
									// holds an errors array, and only the first entry's message is
									// used. Any other shape throws JSONException and ends in the
									// generic failure.
									JSONArray obj2 = obj.getJSONObject("errors").getJSONArray("errors");
									if(obj2.length() > 0){
										JSONObject obj3 = obj2.getJSONObject(0);
										if(obj3.has("message") && !obj3.isNull("message")){
											message = obj3.getString("message");
											// Code 88 makes handler show the server's message
											// instead of the generic text.
											handler.sendEmptyMessage(88);
										}
									}
								}		
								// Also reached when an error entry had no message, so exactly one
								// alert is sent either way.
								if(message.equals(""))
									handler.sendEmptyMessage(REGISTRATION_FAIL);
							}
							else{
								handler.sendEmptyMessage(REGISTRATION_FAIL);	
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(REGISTRATION_FAIL);
					}
					
					
					
			return null;
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getAttributes().windowAnimations = R.style.Fade;
		setContentView(R.layout.activity_signup);
		

		
		TextView agree_term = (TextView)findViewById(R.id.agree_term);
		agree_term.setTypeface(oswald);
		
		//if register successfully,show dialog, dismiss;
		//if error, alert the message
        
		agree_term.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Shows the terms through GeneralWebActivity, with the page chosen by the type
				// extra.
				Intent intent2 = new Intent(SignupActivity.this, GeneralWebActivity.class);
				intent2.putExtra("type", "terms");
				startActivity(intent2);
			}});
		
		cardImageView = (ImageView) findViewById(R.id.card);
		cardImageView.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				Log.d(TAG, "card");
				
				// The old code is dropped before scanning, so a cancelled scan leaves the sign-up
				// without a card.
				scannned_string = "";
				
				// scan QR codes only (ZBar symbol type 64)
				Intent intent = new Intent(
						SignupActivity.this,
						ZBarScannerActivity.class);
				intent.putExtra("SCAN_MODES", new int[] { 64 });
				// Request code 7 is not checked on return; any result other than cancelled is
				// treated as a scan.
				startActivityForResult(intent, 7);
			}});
		agreedBtn = (ImageButton)findViewById(R.id.agreed);
		agreedBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The image is swapped together with the flag, so the box shows what
				// signNowPressed will check.
				if(agreed){
					agreedBtn.setImageResource(R.drawable.agree_off);
					
					agreed = false;
				}
				else{
					agreedBtn.setImageResource(R.drawable.agree_on);
					
					agreed = true;
				}
			}});
		firstName = (EditText)findViewById(R.id.first_name);
		lastName = (EditText)findViewById(R.id.last_name);
		mobile = (EditText)findViewById(R.id.mobile);
		emailText = (EditText)findViewById(R.id.email);
		passwordText = (EditText)findViewById(R.id.password);
		confirm_passwordText = (EditText)findViewById(R.id.confirm_password);
		firstName.setTypeface(lato_light);
		lastName.setTypeface(lato_light);
		mobile.setTypeface(lato_light);
		emailText.setTypeface(lato_light);
		passwordText.setTypeface(lato_light);
		confirm_passwordText.setTypeface(lato_light);
	}

	@Override
	public void onStart() {
	  super.onStart();
	  Tracker tracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");
	  HashMap<String, String> hitParameters = new HashMap<String, String>();
	  hitParameters.put("&t", "appview");
	  hitParameters.put("&cd", "Signup Screen");
	  tracker.send(hitParameters);
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views. The worker threads only send codes to it.
	 */
	Handler handler= new Handler(){
		public void handleMessage(Message msg)
		{
			if(msg.what == 88){
				showAlert("Oops", message);
			}
			else if(msg.what == SCAN_SUCCESS)
			{
				//success
				showAlert("Success", "This QR Card is valid.");
				// Hiding the card image stops another scan from replacing a code the server
				// accepted.
				cardImageView.setVisibility(View.GONE);
			}
			else if(msg.what == SCAN_FAIL)
			{
				//fail
				showAlert("Oops", "It is invalid.");
			}
			else if(msg.what == REGISTRATION_SUCCESS){
				// The activity finishes only after the user presses OK.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SignupActivity.this).setTitle("Thank you")
						.setMessage("Your registration is successful.")
						.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				builder.show();
			}
			else if(msg.what==REGISTRATION_FAIL){
				showAlert("Error", "Registration failed");
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d(TAG, "resultCode "+resultCode);
		
	    // The code is kept at once, before the server answers, and only a failed lookup clears it.
	    // A Sign Now pressed in the meantime already uses the card endpoint.
	    if (resultCode != RESULT_CANCELED) {
	        
	    	// Handle successful scan
	    	scannned_string = data.getStringExtra("SCAN_RESULT");
	    	
	    	new Thread(new Runnable (){

				@Override
				public void run() {
					// The extra is read again inside the thread and URI-encoded, so the code
					// travels as a single query value.
					String mAddr=Config.HOST + "/qrCardLink/find?qrcode="+Uri.encode(data.getStringExtra("SCAN_RESULT"));
					Log.d(TAG,"WEBSERVICE : "+mAddr);

					try
					{
						HttpGet method;
						method= new HttpGet(mAddr);
						method.setHeader("X-Requested-With", "XMLHttpRequest");
						// execute runs responseHandler2 on this thread. The catch covers request
						// errors and, like a rejected code, clears the kept code.
						Config.client.execute(method, responseHandler2);

					}
					catch(Exception ie)
					{
						Log.d(TAG," ERROR "+ie.getMessage());
						scannned_string = "";
						handler.sendEmptyMessage(SCAN_FAIL);
					}

				}

	    		
	    	}).start();
	    }
	}

	/**
	 * Checks the fields in a fixed order and shows only the first problem; if all pass, a worker
	 * thread submits the form. The passwords are only compared for equality, so two empty fields
	 * pass, and the email field is not checked here. Example: mismatched passwords with the box
	 * unticked show only the password alert.
	 */
	public void signNowPressed(View vw)
	{
		if(!passwordText.getText().toString().equals(confirm_passwordText.getText().toString()))
		{
			//password fields not matched
			//alert to user
			showAlert("Oops", "Please make sure that the passwords are matching.");
		}
		else if(!agreed){
			showAlert("Oops", "Please agree to the Terms & Conditions.");
		}
		else if(mobile.getText().toString().equals(""))
		{
			showAlert("Oops", "Please fill in your mobile.");
		}
		else if(firstName.getText().toString().equals(""))
		{
			showAlert("Oops", "Please fill in your first name.");
		}
		else if(lastName.getText().toString().equals(""))
		{
			showAlert("Oops", "Please fill in your last name.");
		}

		else
		{
			//submit data to server

			new Thread(new Runnable ()
			{
				@Override
				public void run() 
				{
					// The endpoint follows the scanned code. No code gives /register/saveUser/
					// with five fields, while a kept code gives /qrCardLink/link with the same
					// fields plus qrcode. Both replies go to responseHandler.
					if(scannned_string == null || scannned_string.equals("")){
						String mAddr=Config.HOST + "/register/saveUser/";	
						StringBuilder sb= new StringBuilder();
						Log.d(TAG, "mobile"+mobile.getText().toString()+"firstNAme"+firstName.getText().toString()+"lastname"+lastName.getText().toString());
						try
						{
							HttpPost method;
							method= new HttpPost(mAddr);

							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							nameValuePairs.add(new BasicNameValuePair("firstName", firstName.getText().toString()));
							nameValuePairs.add(new BasicNameValuePair("lastName", lastName.getText().toString()));
							nameValuePairs.add(new BasicNameValuePair("mobile", mobile.getText().toString()));
							nameValuePairs.add(new BasicNameValuePair("email", emailText.getText().toString()));
							nameValuePairs.add(new BasicNameValuePair("password",passwordText.getText().toString()));

							method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							method.setHeader("X-Requested-With", "XMLHttpRequest");
							Config.client.execute(method, responseHandler);
						}
						catch(Exception ie)
						{
							Log.d(TAG," ERROR "+ie.getMessage());
							// Request or encoding errors give the generic failure alert.
							handler.sendEmptyMessage(REGISTRATION_FAIL);
						}

					}
					else{
						String mAddr=Config.HOST + "/qrCardLink/link";	
						StringBuilder sb= new StringBuilder();
						
						try
						{
							HttpPost method;
							method= new HttpPost(mAddr);

							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							nameValuePairs.add(new BasicNameValuePair("firstName", firstName.getText().toString()));
							nameValuePairs.add(new BasicNameValuePair("lastName", lastName.getText().toString()));
							nameValuePairs.add(new BasicNameValuePair("mobile", mobile.getText().toString()));
							nameValuePairs.add(new BasicNameValuePair("qrcode", scannned_string));
							
							nameValuePairs.add(new BasicNameValuePair("email", emailText.getText().toString()));
							nameValuePairs.add(new BasicNameValuePair("password",passwordText.getText().toString()));
							
							method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							method.setHeader("X-Requested-With", "XMLHttpRequest");
							Config.client.execute(method, responseHandler);
						}
						catch(Exception ie)
						{
							Log.d(TAG," ERROR "+ie.getMessage());
							handler.sendEmptyMessage(REGISTRATION_FAIL);
						}
					}
				}
			}).start();
		}

		// Logged at once, on every press including rejected ones, before the thread has sent
		// anything.
		Log.d(TAG, "signNowPressed "+emailText.getText());
	}

	public void backToLogin(View vw)
	{
		Log.d(TAG, "loginBtnPressed");
		// Finishing returns to the activity below this one on the back stack.
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.signup, menu);
		return true;
	}

}
