/*
 * Signs a user in to the server with email and password or with a Facebook access token, then
 * loads business categories, registers the device for push messages and opens the main screen.
 * Network calls run on plain threads, and their response handlers report back by sending numbered
 * messages to handler. Those messages drive the next step: 0 continues the chain, 1, 19 and 20
 * show errors, 18 offers card linking, and 2 and 3 carry QR scan outcomes. Steps share state
 * through the "Certified" SharedPreferences, static Config fields, facebookObj and
 * scannned_string. A successful login always runs in this order: message 0, responseHandler2,
 * getRegId, then startMainScreen.
 */
package au.com.renrorex.certifiedlocal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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

public class LoginActivity extends BaseActivity {
	
	/**
	 * Created in onCreate with statusCallback so Facebook session changes reach
	 * SessionStatusCallback.
	 */
	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Set to true when a session is first seen open, so repeated session callbacks don't start a
	 * second Facebook login; handler resets it on any failure code.
	 */
	boolean isFacebookLogined;
	
	static final String TAG = "LoginActivity";
	
	EditText emailText; 
	EditText passwordText;
	
	/**
	 * Message codes for handler, chosen apart from the other codes it uses (0, 1, 18, 19 and 20).
	 */
	static final int SCAN_SUCCESS = 2;
	static final int SCAN_FAIL = 3;
	/**
	 * Holds the last scanned QR text, shared by the scanner result, the card lookup and the
	 * Facebook link request; it is cleared before each scan and after a failed lookup.
	 */
	String scannned_string;
	
	@Override
    protected void onResume() {
        super.onResume();
      
        Log.d("LoginActivity", "onResume");
        
        // Log in automatically right after signing up
        if (Config.state.isSignup == true) {
        	
        	// The fields are filled before loginProcess because it validates and reads its
        	// credentials from these views; onCreate has already bound them by the time onResume
        	// runs.
        	emailText.setText(Config.state.email);
        	passwordText.setText(Config.state.password);
        	
        	loginProcess();
        	
        	// Cleared after starting the login so a later resume does not log in again.
        	Config.state.isSignup = false;
        	Config.state.email = "";
        	Config.state.password = "";
        }
       
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        TextView forgotText = (TextView)findViewById(R.id.forgot);
        forgotText.setTypeface(oswald);
        forgotText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("LoginActivity", "forgotText");
				Intent intent = new Intent(LoginActivity.this, ForgotActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
        
        TextView or = (TextView)findViewById(R.id.or);
        or.setTypeface(oswald_regular);
        
        emailText = (EditText)findViewById(R.id.email);
        passwordText = (EditText)findViewById(R.id.password);
        
        emailText.setTypeface(lato_light);
        passwordText.setTypeface(lato_light);
        
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);
        
        final SharedPreferences pref = getSharedPreferences("Certified", Context.MODE_PRIVATE);
        
        // "logined" becomes "1" only after an email login stored its credentials, so a returning
        // user is re-posted silently; responseHandler then skips rewriting the profile because
        // "logined" is no longer "0".
        if (pref.getString("logined", "0").equals("1")) {
        	
        	// Re-login with the stored credentials
        	showLoadingDialog();
        	Thread thread = new Thread(new Runnable() {
        		public void run() {
        			
        			String mAddr = Config.HOST + "/j_spring_security_check";
        			StringBuilder response = new StringBuilder();
        			try {

        				HttpPost method = new HttpPost(mAddr);				

        				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);				
        				nameValuePairs.add(new BasicNameValuePair("j_username", pref.getString("email", "0")));
        				nameValuePairs.add(new BasicNameValuePair("j_password", pref.getString("password", "0")));
        				nameValuePairs.add(new BasicNameValuePair("_spring_security_remember_me", "1"));
        				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));		
        				method.setHeader("X-Requested-With", "XMLHttpRequest");

        				// execute blocks this worker thread and runs responseHandler on it before
        				// returning.
        				Config.client.execute(method, responseHandler);

        			} catch (Exception ie) {
        				
        				Log.d("LoginActivity", " ERROR " + ie.getMessage());
        				dismissLoadingDialog();
        				// Code 1 reaches the handler's default branch, which shows "Login failed".
        				handler.sendEmptyMessage(1);
        			}
        		}
        	});
        	thread.start();
        } else {
        
	        // "authenticated" defaults to "0" and is set to "yes" by processFB, so only a user who
	        // finished a Facebook login before has the session reopened here;
	        // SessionStatusCallback carries on from there.
	        if (pref.getString("authenticated", "0").equals("0") == false) {
	        	Session session = Session.getActiveSession();
	        	
	        	Log.d("LoginActivity", "facebook " + (session.getAccessToken() != null ? "token present" : "no token"));
	        	
	        	// A session that is neither open nor closed is opened in place; any other state
	        	// starts a new active session with the login UI allowed.
	        	if (session.isOpened() == false && session.isClosed() == false) {
	                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
	            } else
	            	Session.openActiveSession(this, true, statusCallback);
	        }
        }
    }

	/**
	 * Filled by facebookLoginHandler with the server's Facebook login reply and read later by
	 * processFB, so processFB must not run before that reply arrives.
	 */
	JSONObject facebookObj;
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Sends one screen view hit each time the activity starts.
		Tracker easyTracker = GoogleAnalytics.getInstance(this).getTracker("UA-52884814-2");
		// send screen view hit
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd", "Login Screen");
		easyTracker.send(hitParameters);
	}
	
	
	/**
	 * Copies the profile from facebookObj into preferences and ends by sending 0 to continue to
	 * the categories, or 1 on any failure. It downloads the avatar synchronously, so callers
	 * always run it on a worker thread.
	 */
	public void processFB() {
		SharedPreferences pref = getSharedPreferences("Certified", Context.MODE_PRIVATE);
    	SharedPreferences.Editor edit = pref.edit();
		// Marks the account as Facebook-authenticated, so on the next Facebook login
		// facebookLoginHandler goes straight here and skips the card-link offer; it is saved only
		// when commit runs.
		edit.putString("authenticated", "yes");
		
		try {
			Log.d("LoginActivity", "processFB");
			
			if (facebookObj.has("user") && facebookObj.getJSONObject("user") != null) {
				Log.d("LoginActivity", "processFB USER");
				
				JSONObject user = facebookObj.getJSONObject("user");
				
				
				edit.putString("user_id", user.isNull("id")? "" : user.getString("id"));
				edit.putString("first_name", user.isNull("firstName") ? "" : user.getString("firstName"));
				edit.putString("last_name", user.isNull("lastName") ? "" : user.getString("lastName"));
				edit.putString("mobile", user.isNull("mobile") ? "" : user.getString("mobile"));
				edit.putString("gender", user.isNull("gender") ? "" : user.getString("gender"));
				
				// For example, "1990-05-21T00:00:00" parses and is reformatted as "21/05/1990".
				if (user.isNull("dob")) {
					edit.putString("birth", "");
				} else {
				
					SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					try {
						Date MyDate = newDateFormat.parse(user.getString("dob"));
						newDateFormat.applyPattern("dd/MM/yyyy");
						edit.putString("birth", newDateFormat.format(MyDate));
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				
				if (user.isNull("location") == false) {
					JSONObject location = user.getJSONObject("location");				
					edit.putString("prefered_location_id", location.getString("id"));
					edit.putString("prefered_location_name", location.getString("suburb"));
					edit.putString("prefered_location_lat", location.getString("lat"));
					edit.putString("prefered_location_lon", location.getString("lon"));
				}
				
				if (user.isNull("avatar") == false) {
					
					// The avatar is fetched only when none is stored, so later logins keep the
					// first saved file.
					if (pref.getString("avatar", "").equals("")) {
						
						JSONObject avatar = user.getJSONObject("avatar");
						
						String url = withScheme(avatar.getString("thumbnailPath"));
						
						
						
					
						// A failed download throws IOException, which the outer catch turns into
						// code 1.
						InputStream in = new java.net.URL(url).openStream();
						Bitmap bitmap = BitmapFactory.decodeStream(in);
			
						String root = Environment.getExternalStorageDirectory().toString();
						File myDir = new File(root + "/certified");
						myDir.mkdirs();
						// The file name uses the current time in milliseconds, so each download
						// writes a new file.
						String cameraPath = root + "/certified" + "/" + System.currentTimeMillis() + ".jpg";
						
					    try {
					        File file = new File (cameraPath);
					        OutputStream outStream = new FileOutputStream(file);
					        // JPEG at quality 80; responseHandler saves the same image at 100.
					        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);

					        outStream.flush();
					        outStream.close();
					        
					        // The path is stored only after the write succeeded; this commit also
					        // saves every edit made so far.
					        edit.putString("avatar", cameraPath);
							edit.commit();
					    } catch (FileNotFoundException e) {
					        e.printStackTrace();
					    } catch (IOException e) {
					        Log.w("TAG", "-- Error in setting image");
					    } catch(OutOfMemoryError oom) {
					        Log.w("TAG", "-- OOM Error in setting image");
					    }
					}
				}
				
			} else {
				edit.putString("first_name", "");
				edit.putString("last_name", "");
				edit.putString("mobile", "");
				edit.putString("gender", "");
				edit.putString("birth", "");
			}
			

			// "points" is empty when totalPoints is missing or null.
			edit.putString("points", facebookObj.has("totalPoints") && facebookObj.isNull("totalPoints") == false ? facebookObj.getString("totalPoints") : "");
			edit.commit();
			
			Log.d("LoginActivity", "BIRTH " + pref.getString("birth", ""));
				
			// Code 0 starts the category download and the rest of the post-login chain.
			handler.sendEmptyMessage(0);
			
		} catch (JSONException e) {
			e.printStackTrace();					
			handler.sendEmptyMessage(1);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Built as a field, so it handles messages on the thread that creates the activity, the UI
	 * thread; worker threads send codes here so dialogs and activity changes happen there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		
			if (msg.what == 20) {
				
				// Code 20 carries the server's error text in obj.
				showAlert("Oops", "" + msg.obj);
			}
			else if (msg.what == 19) {
				
				// Code 19 comes from responseHandler when the account has a memberType.
				showAlert("Oops", "This email has already been registered as a Certified Locals Business. Please create an account with a different email to access the mobile app.");
			} else if (msg.what == 18) {
				
				// Code 18 is sent only on a first Facebook login, to offer linking a member card
				// before the profile is stored.
				new AlertDialog.Builder(LoginActivity.this)
				.setTitle("Note")
		        .setMessage("Would you like to link member card to your facebook account?")
		        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface arg0, int arg1) {
		            	Log.d(TAG, "YES");
		            	
		            	// Cleared so an earlier scan result cannot be reused.
		            	scannned_string = "";
						
						Intent intent = new Intent(LoginActivity.this, ZBarScannerActivity.class);
						
						int[] formats = new int[1];
						formats[0] = 64; // ZBar QR code symbol type
						
						intent.putExtra("SCAN_MODES", formats);
						// Request code 7 is what onActivityResult checks to recognise the
						// scanner's result.
						startActivityForResult(intent, 7);
		            }
		        })
		        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface arg0, int arg1) {
		            	Log.d(TAG, "NO");
		            	
		            	// Declining skips linking and goes straight to storing the Facebook
		            	// profile.
		            	Thread thread = new Thread(new Runnable() {
	            			public void run() {
	            				
	            				try {
	            					processFB();							
	            					
	        					} catch (Exception e) {
	        						
	        						e.printStackTrace();
	        					}
	            			}
	            		});
	            		thread.start();

		            }
		        }).show();
			}
			
			else if (msg.what == 0) {
				
				// Code 0: fetches the business categories; responseHandler2 continues the chain.
				Thread thread2 = new Thread(new Runnable() {
            		public void run() {
            			
            			String mAddr = Config.HOST + "/businessCategory";		
            			StringBuilder response = new StringBuilder();
            			try {
            				HttpGet method = new HttpGet(mAddr);
            				
            				method.setHeader("X-Requested-With","XMLHttpRequest");

            				Config.client.execute(method, responseHandler2);
            				
            			} catch (Exception ie) {
            				
            				Log.d(TAG, " ERROR " + ie.getMessage());
            			}
            		}
            	});
            	thread2.start();
			}
			
			else if (msg.what == SCAN_SUCCESS) {
				
				// A card lookup succeeded: links the scanned card to the Facebook account of the
				// current session's access token.
				Thread thread = new Thread(new Runnable() {
        			public void run() {
        				
        				Session session = Session.getActiveSession();
        				
        				String mAddr = Config.HOST + "/qrCardLink/linkFacebook?qrcode=" + scannned_string + "&access_token=" + session.getAccessToken();
        				
        				Log.d(TAG, "WEBSERVICE : linkFacebook qrcode=" + scannned_string);
        				
        				try {

        					HttpGet method = new HttpGet(mAddr);
        					
        					method.setHeader("X-Requested-With","XMLHttpRequest");

        					// responseHandler4 runs processFB whatever the link reply says.
        					Config.client.execute(method, responseHandler4);
        					
        				} catch (Exception ie) {
        					
        					Log.d(TAG, " ERROR " + ie.getMessage());
        				}
        			}
        		});
        		thread.start();
			}
			
			else if (msg.what == SCAN_FAIL) {
				// A card lookup failed: the user may scan again or continue without linking.
				new AlertDialog.Builder(LoginActivity.this)
		        .setTitle("Oops")
		        .setMessage("It is invalid. Would you like to scan another card?")
		        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface arg0, int arg1) {
		            	Log.d(TAG, "YES");
		            	
		            	scannned_string = "";						
						Intent intent = new Intent(LoginActivity.this, ZBarScannerActivity.class);
						
						int[] formats = new int[1];
						formats[0] = 64; // ZBar QR code symbol type
						
						intent.putExtra("SCAN_MODES", formats);
						startActivityForResult(intent, 7);
		            }
		        })
		        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface arg0, int arg1) {
		            	Log.d(TAG, "NO");
		            	
		            	Thread thread = new Thread(new Runnable() {
	            			public void run() {
	            				
	            				try {
	            					processFB();							
	            					
	        					} catch (Exception e) {
	        						
	        						e.printStackTrace();
	        					}
	            			}
	            		});
	            		thread.start();
		            }
		        }).show();

			}
			else {
				// A failed Facebook sign-in may be tried again
				isFacebookLogined = false;
				// Code 1, which every failing step sends, and any code not matched above end here.
				showAlert("Error", "Login failed");
			}
		}
	};
	
	/**
	 * Handles the email login reply on the worker thread that posted it, whether the login came
	 * from the form or from stored credentials.
	 */
	ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
		
		@Override
		public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

			dismissLoadingDialog();
			
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			// Only the first line is read, so the reply must be single-line JSON.
			String temp = br.readLine();
			Log.d(TAG, "RESPONSE " + temp);
			
			try {
				
				JSONObject jsonObj = new JSONObject(temp);
				
				// The value is compared as text, so both a JSON true and the string "true" count
				// as success.
				if (jsonObj.has("success") && jsonObj.getString("success").equals("true")) {
					
					Log.d(TAG, "LOGIN SUCCESS");
					
                	SharedPreferences pref = getSharedPreferences("Certified", Context.MODE_PRIVATE);
                	
                	// The profile is stored only on a first login; a stored-credential re-login
                	// skips straight to code 0.
                	if (pref.getString("logined", "0").equals("0")) {
                					
                		SharedPreferences.Editor edit = pref.edit();
    					
    					if (jsonObj.has("user") && jsonObj.getJSONObject("user") != null) {
    						
    						JSONObject user = jsonObj.getJSONObject("user");
    						
    						// Business accounts are rejected
    						if (user.has("memberType")) {
    							
    							// Returns before any commit, so nothing from this reply is saved
    							// and the user stays logged out.
    							handler.sendEmptyMessage(19);		// ALREADY BUSINESS
    							
    							return null;
    						}
    						
                			edit.putString("user_id", user.isNull("id")? "" : user.getString("id"));
                			edit.putString("first_name", user.isNull("firstName") ? "" : user.getString("firstName"));
                			edit.putString("last_name", user.isNull("lastName") ? "" : user.getString("lastName"));
                			edit.putString("mobile", user.isNull("mobile") ? "" : user.getString("mobile"));
                			edit.putString("gender", user.isNull("gender") ? "" : user.getString("gender"));
                			
                			if (user.isNull("dob")) {
                				edit.putString("birth", "");
                			} else {
                			
	    						SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    						try {
									Date MyDate = newDateFormat.parse(user.getString("dob"));
									newDateFormat.applyPattern("dd/MM/yyyy");
									edit.putString("birth", newDateFormat.format(MyDate));
									
								} catch (ParseException e) {
									e.printStackTrace();
								}
                			}
    						
    						if (user.isNull("location") == false) {
    							JSONObject location = user.getJSONObject("location");				
    	    					edit.putString("prefered_location_id", location.getString("id"));
    	    					edit.putString("prefered_location_name", location.getString("suburb"));
    	    					edit.putString("prefered_location_lat", location.getString("lat"));
    	    					edit.putString("prefered_location_lon", location.getString("lon"));
    						}
    						
    						
    						if (user.isNull("avatar") == false) {
    							
    							if (pref.getString("avatar", "").equals("")) {
    								
    								JSONObject avatar = user.getJSONObject("avatar");
    								
    								// A thumbnail path without a scheme gets http through
    								// withScheme; a failed download throws IOException out of this
    								// handler.
    								InputStream in = new java.net.URL(withScheme(avatar.getString("thumbnailPath"))).openStream();
    								Bitmap bitmap = BitmapFactory.decodeStream(in);
    					
    								String root = Environment.getExternalStorageDirectory().toString();
    								File myDir = new File(root + "/certified");
    								myDir.mkdirs();
    								String cameraPath = root + "/certified" + "/" + System.currentTimeMillis() + ".jpg";
    								
    							    try {
    							        File file = new File (cameraPath);
    							        OutputStream outStream = new FileOutputStream(file);
    							        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

    							        outStream.flush();
    							        outStream.close();
    							        
    							        edit.putString("avatar", cameraPath);
    									edit.commit();
    							    } catch (FileNotFoundException e) {
    							        e.printStackTrace();
    							    } catch (IOException e) {
    							        Log.w("TAG", "-- Error in setting image");
    							    } catch(OutOfMemoryError oom) {
    							        Log.w("TAG", "-- OOM Error in setting image");
    							    }
    							}
    						}
    						
    						
    						// "logined" and the credentials are stored only when the reply has a
    						// user object, so only then will onCreate log in again automatically.
    						edit.putString("logined", "1");
                			edit.putString("email", emailText.getText().toString());
                			edit.putString("password", passwordText.getText().toString());
        					
    					} else {
    						// Without a user object, "logined" stays "0" and the next launch shows
    						// the form again.
    						edit.putString("first_name", "");
	        				edit.putString("last_name", "");
	        				edit.putString("mobile", "");
	        				edit.putString("gender", "");
	        				edit.putString("birth", "");
    					}
    					
    					edit.putString("points", jsonObj.has("totalPoints") && jsonObj.isNull("totalPoints") == false ? jsonObj.getString("totalPoints") : "");
    					edit.commit();
    					
    					Log.d(TAG, "BIRTH " + pref.getString("birth", ""));
                	}
					
					// Code 0 is sent for first and repeated logins alike.
					handler.sendEmptyMessage(0);
				} else {
					
					// A non-null error string becomes code 20 so the server's own text is shown;
					// otherwise the generic code 1 is sent.
					if (jsonObj.has("error") && jsonObj.isNull("error") == false) {
						Message msg = new Message();
						msg.what = 20;
						msg.obj = jsonObj.getString("error");
						
						handler.sendMessage(msg);
					} else 
						handler.sendEmptyMessage(1);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(1);
			}
			return null;
		}
	};
	
	/**
	 * Handles the server's reply to the Facebook token login and decides between card linking and
	 * storing the profile directly.
	 */
	ResponseHandler<String> facebookLoginHandler = new ResponseHandler<String>() {
		
		@Override
		public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

			dismissLoadingDialog();
			
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String temp = br.readLine();
			Log.d(TAG, "facebookLoginHandler " + temp);
			
			try {
				
				// Kept in a field because processFB, run later and on another thread, reads it.
				facebookObj = new JSONObject(temp);
				
				if (facebookObj.has("authenticated") && facebookObj.getString("authenticated").equals("true")) {
					
					Log.d(TAG, "FACEBOOK LOGIN SUCCESS");
					
                	SharedPreferences pref = getSharedPreferences("Certified", Context.MODE_PRIVATE);
                	
                	// Ask to link a member card only on the first Facebook login
                	String authenticated = pref.getString("authenticated", "");
                	if (authenticated.equals("yes")) {
                		// processFB downloads the avatar synchronously, so it gets its own thread.
                		Thread thread = new Thread(new Runnable() {
                			public void run() {
                				
                				try {
                					processFB();							
                					
            					} catch (Exception e) {
            						e.printStackTrace();
            					}
                			}
                		});
                		thread.start();

                	} else {
                		// First Facebook login: ask about linking a member card before storing the
                		// profile.
                		handler.sendEmptyMessage(18);
                	}		                			
				} else {
					handler.sendEmptyMessage(1);
				}
				
			
				
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(1);
			}
			return null;
		}
	};
	
	/**
	 * Handles the category list reply and then starts push registration.
	 */
	ResponseHandler<String> responseHandler2 = new ResponseHandler<String>() {
		
		@Override
		public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

			dismissLoadingDialog();
			
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String temp = br.readLine();
			Log.d(TAG, "RESPONSE " + temp);
			
			try {
				
				JSONArray jsonArray = new JSONArray(temp);
				
				// Cleared first so a repeated login does not duplicate the list; an empty array
				// leaves it empty.
				Config.categories.clear();
				
				if (jsonArray.length() > 0) {
					
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						
						Config.categories.add(new Category(obj.getString("id"), obj.getString("name")));
					}
				}
				
				// Reached only when the reply parsed, so a non-JSON reply stops the chain before
				// the main screen.
				getRegId();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	};

	/**
	 * Created on first use in getRegId and reused after that.
	 */
	GoogleCloudMessaging gcm;
	String regid;
	/**
	 * Sender id passed to gcm.register.
	 */
	String PROJECT_NUMBER = "1023651313043";
	
	/**
	 * Registers for push messages and posts the token to the server in the background. The main
	 * screen opens either from push_responseHandler when the post gets a reply, or from
	 * onPostExecute when an IOException left an error message.
	 */
	public void getRegId(){
	    new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	            String msg = "";
	            try {
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
	                }
	                // register blocks until it returns a registration id, which is why this runs
	                // in doInBackground.
	                regid = gcm.register(PROJECT_NUMBER);

	                
	                String mAddr = Config.HOST + "/device/register";
	                StringBuilder response = new StringBuilder();

	    			SharedPreferences pref = getSharedPreferences("Certified", Context.MODE_PRIVATE);
	    			
	    			
	    			HttpPost method = new HttpPost(mAddr);
	    			
	    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

	   

	    					
	    			// "-1" is sent when no user id was ever stored.
	    			nameValuePairs.add(new BasicNameValuePair("user.id", pref.getString("user_id", "-1")));
	    			nameValuePairs.add(new BasicNameValuePair("deviceType", "ANDROID"));
	    			nameValuePairs.add(new BasicNameValuePair("deviceToken", regid));
	    			nameValuePairs.add(new BasicNameValuePair("deviceName", android.os.Build.MODEL));
	    			method.setEntity(new UrlEncodedFormEntity(nameValuePairs));			
	    			

	    			method.setHeader("X-Requested-With","XMLHttpRequest");

	    			// push_responseHandler opens the main screen from this background thread once
	    			// any reply arrives.
	    			Config.client.execute(method, push_responseHandler);
	    			
	    			Log.d("GCM", "===========   " + regid);
	    				               
	                
	            } catch (IOException ex) {
	                msg = "Error :" + ex.getMessage();
	            }
	            // An empty string means the post went through and push_responseHandler has already
	            // opened the main screen.
	            return msg;
	        }

	        @Override
	        protected void onPostExecute(String msg) {
	            // A failed push registration does not hold back the signed-in user
	            if (msg.length() > 0) {
	            	startMainScreen();
	            }
	        }
	    }.execute(null, null, null);
	}

	/** Opens the main screen in place of this one. */
	void startMainScreen() {
		Intent intent = new Intent(LoginActivity.this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// finish drops the login screen so going back does not return to it.
		finish();
	}

	/** A thumbnail path may come without a scheme; http is then assumed. */
	static String withScheme(String url) {
		return url.contains("http://") || url.contains("https://") ? url : "http://" + url;
	}
	
	/**
	 * Ignores the reply content; any HTTP reply to the device registration counts as done.
	 */
	ResponseHandler<String> push_responseHandler = new ResponseHandler<String>() {
		
		@Override
		public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

			startMainScreen();
			
			return null;
		}
	};
	
	/**
	 * Handles the Facebook link reply; its text is only logged, and processFB always follows.
	 */
	ResponseHandler<String> responseHandler4 = new ResponseHandler<String>() {
		
		@Override
		public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String temp = br.readLine();
			Log.d(TAG, "RESPONSE " + temp);
			
			Thread thread = new Thread(new Runnable() {
				public void run() {
					
					try {
						processFB();							
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
			return null;
		}
	};
	
	/**
	 * Handles the card lookup reply and turns it into SCAN_SUCCESS or SCAN_FAIL for handler.
	 */
	ResponseHandler<String> responseHandler3 = new ResponseHandler<String>() {
		
		@Override
		public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String temp = br.readLine();
			Log.d(TAG, "RESPONSE " + temp);
			
			try {
				
				JSONObject jsonObj = new JSONObject(temp);
				
				// A reply that isn't JSON sends no message, so the flow stops there with no
				// dialog.
				if (jsonObj.has("success") && jsonObj.getString("success").equals("true")) {
					Message msg = new Message();
					msg.what = SCAN_SUCCESS;
					
					handler.sendMessage(msg);
				} else {
					// Cleared so a failed code cannot be used in the link request.
					scannned_string = "";
					
					Message msg = new Message();
					msg.what = SCAN_FAIL;
					
					handler.sendMessage(msg);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	};
	
	public void signBtnPressed(View vw)
	{
		Log.d("LoginActivity", "signBtnPressed");
		
		Intent intent = new Intent(this, SignupActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	/**
	 * Posts the form's email and password to the login endpoint on a worker thread;
	 * responseHandler decides what follows.
	 */
	public void loginProcess()
	{
		// A blank email or a blank password gets the same alert, and no request is sent.
		if (emailText.getText().toString().equals("")) {
			showAlert("Oops", "Please fill up the form.");
		} else if (passwordText.getText().toString().equals("")) {
			showAlert("Oops", "Please fill up the form.");
		} else {
						
			showLoadingDialog();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					
					String mAddr = Config.HOST + "/j_spring_security_check";
	    			StringBuilder response = new StringBuilder();
	    			
	    			final SharedPreferences pref = getSharedPreferences("Certified", Context.MODE_PRIVATE);
	    			
	    			
					try {

						HttpPost method = new HttpPost(mAddr);				

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);				
						nameValuePairs.add(new BasicNameValuePair("j_username", emailText.getText().toString()));
						nameValuePairs.add(new BasicNameValuePair("j_password", passwordText.getText().toString()));
						nameValuePairs.add(new BasicNameValuePair("_spring_security_remember_me", "1"));
						method.setEntity(new UrlEncodedFormEntity(nameValuePairs));		
						

						method.setHeader("X-Requested-With","XMLHttpRequest");

						// Failures thrown here are caught below, which closes the loading dialog
						// and sends code 1.
						Config.client.execute(method, responseHandler);

					} catch (Exception ie) {
						Log.d(TAG, " ERROR " + ie.getMessage());
						dismissLoadingDialog();
						handler.sendEmptyMessage(1);
					}
				}
			});
			thread.start();
		}
	}
 
	
	public void loginBtnPressed(View vw)
	{
		// Only the email is logged; the password is printed as a mask.
		Log.d(TAG, emailText.getText() + " --- ********");
		
		loginProcess();
	}
	/**
	 * Starts a Facebook login; SessionStatusCallback picks up once the session opens.
	 */
	public void facebookBtnPressed(View vw)
	{
		Session session = Session.getActiveSession();
    	
    	Log.d(TAG, "facebook " + (session.getAccessToken() != null ? "token present" : "no token"));
    	
    	if (session.isOpened() == false && session.isClosed() == false) {
            session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
        } else
        	Session.openActiveSession(this, true, statusCallback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the Facebook session first, so a Facebook login result completes
		// the session before the scanner check below.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		
		// Code 7 is the scanner; any result other than cancelled is read as a scan.
		if (requestCode == 7 && resultCode != RESULT_CANCELED) {
            
            // Handle successful scan
        	
            String contents = data.getStringExtra("SCAN_RESULT");
            // Kept in the field because the link request made after a successful lookup reads it
            // again.
            scannned_string = contents;
            
    		Thread thread = new Thread(new Runnable() {
    			public void run() {
    				
    				// Looks up the scanned code; responseHandler3 reports whether it is a valid
    				// card.
    				String mAddr = Config.HOST + "/qrCardLink/find?qrcode=" + scannned_string;
    				
    				Log.d(TAG, "WEBSERVICE : " + mAddr);
    				
    				try {

    					HttpGet method = new HttpGet(mAddr);
    					
    					method.setHeader("X-Requested-With","XMLHttpRequest");

    					Config.client.execute(method, responseHandler3);
    					
    				} catch (Exception ie) {
    					
    					Log.d(TAG, " ERROR " + ie.getMessage());
    				}
    			}
    		});
    		thread.start();
    		
        }
	}
	


	/**
	 * Reacts to Facebook session changes by reading the user's profile and then logging in to the
	 * server with the session's access token.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(final Session session, SessionState state, Exception exception) {
        	
        	Log.d("SessionStatusCallback", "SessionStatusCallback !!!");
        	
        	
            if (session != null) {
            	
            	Log.d("FB", "SESSION is NOT NULL " + (session.getAccessToken() != null ? "token present" : "no token"));
            	
            	// isFacebookLogined stops repeated callbacks for the same open session from
            	// starting another login.
            	if (session.isOpened() && isFacebookLogined == false) {
            		
					Log.d("FB", "SESSION IS OPENED");
					isFacebookLogined = true;
            	
                Bundle params = new Bundle();
                params.putString("access_token", session.getAccessToken());
                
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(LoginActivity.this,
                        Arrays.asList("email"));
                // Asks for the email permission, which the profile request below reads.
                session.requestNewReadPermissions(newPermissionsRequest);
                
                showLoadingDialog();
                
                // Requests the "me" profile; the callback below continues the login when it
                // completes.
                Request request = new Request(session, "me", params, HttpMethod.GET, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        
                    	Log.d("data number ", "~~~~ " + response.toString());
                    	
                    	final GraphObject graphObject = response.getGraphObject();
                    	// No profile data ends the attempt with code 1, which also resets
                    	// isFacebookLogined.
                    	if (graphObject == null) {
                    		dismissLoadingDialog();
                    		handler.sendEmptyMessage(1);
                    		return;
                    	}
                    	
                    	JSONObject jsonUser = graphObject.getInnerJSONObject();
                    
                    	try {
							// If a field is missing, the JSONException is only logged, the login
							// still goes ahead, and any Config values set before the missing field
							// keep their new values.
							Log.d("EMAIL", " ~~~~ " + jsonUser.getString("email"));
							
							Config.facebook_email = jsonUser.getString("email");
							Config.facebook_first_name = jsonUser.getString("first_name");
							Config.facebook_last_name = jsonUser.getString("last_name");
							
						} catch (JSONException e) {
							Log.e(TAG, e.toString());
							e.printStackTrace();
						}

                    	// Log in to the server with the Facebook access token
                    	Thread thread = new Thread(new Runnable() {
                    		public void run() {
                    			
                    			// The server authenticates using the access token in the query
                    			// string; facebookLoginHandler handles the reply.
                    			String mAddr = Config.HOST + "/j_spring_security_facebook_json?access_token=" + session.getAccessToken();
                    			StringBuilder response = new StringBuilder();
                    			try {

                    				HttpPost method = new HttpPost(mAddr);				

                    				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);				
                    				
                    				nameValuePairs.add(new BasicNameValuePair("_spring_security_remember_me", "1"));
                    				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));		
                    				
                    				method.setHeader("X-Requested-With","XMLHttpRequest");

                    				Config.client.execute(method, facebookLoginHandler);
                    				
                    				
                    				
                    			} catch (Exception ie) {
                    				Log.d(TAG, " ERROR " + ie.getMessage());
                    				dismissLoadingDialog();
                    				handler.sendEmptyMessage(1);
                    			}
                    		}
                    	});
                    	thread.start();
                    }
                });
                request.executeAsync();
            	} else
            		Log.d("FB", "SESSION is NOT OPENED ");
            }
        }
    }
	
	
}
