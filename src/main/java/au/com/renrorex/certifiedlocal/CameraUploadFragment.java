/*
 * Lets the user post a photo with a short description and an optional business tag. The photo must
 * already be in Config.bitmap and Config.camera_path before this screen opens. Typing '#' in the
 * description opens a suggestion list, and background threads fill it from the tag search
 * endpoint. Those results, and the upload outcome, come back through the Handler, which runs on
 * the thread that created it. The post button checks the text and starts a thread that sends a
 * multipart request, and responseHandler2 turns the reply into a SUCCESS or FAIL message. The tag
 * field opens TagSearchActivity and shows Config.tagModel when that activity returns OK.
 */
package au.com.renrorex.certifiedlocal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class CameraUploadFragment extends BaseFragment implements TextWatcher {
	EditText title;
	TextView tag;
	ImageView image;
	ListView searchList;
	ImageView arrow_rotate;
	LocationModel profileLocationModel;

	ImageButton postBtn;
	/**
	 * Static, so the rotation keeps adding up across instances of this screen: each tap adds 90,
	 * giving 90, 180, 270, 360 and onward.
	 */
	static int angle = 0;
	/**
	 * Suggestion results arrive at the handler with what 0, so these codes must stay different
	 * from 0 and from each other.
	 */
	final static int FAIL = 1;
	final static int SUCCESS = 2;
	public CameraUploadFragment() {
		super();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gallery_upload, container, false);
		searchList = (ListView) view.findViewById(R.id.list);
		arrow_rotate = (ImageView)view.findViewById(R.id.rotate);
		arrow_rotate.setVisibility(View.GONE);
		// The rotation only changes how the view draws, turning it about the drawable's centre.
		// The file written below is built from the drawable's bitmap, which the matrix does not
		// change.
		arrow_rotate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "arrow_rotate");
				angle = angle + 90;
			    Matrix matrix = new Matrix();
			    image.setScaleType(ScaleType.MATRIX);
			    matrix.postRotate(angle, image.getDrawable().getBounds().width()/2, image.getDrawable().getBounds().height()/2);
			    image.setImageMatrix(matrix);
			    
			    String root = Environment.getExternalStorageDirectory().toString();
				File myDir = new File(root + "/certified");    
				myDir.mkdirs();
				
				// The same temp file is deleted and rewritten on every tap.
				String cameraPath = root + "/certified/temp.jpg";
				try {
					BitmapDrawable btmpDr = (BitmapDrawable) image.getDrawable();
					Bitmap bitmap = btmpDr.getBitmap();
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					// The larger ratio wins, so the longer side becomes 600. For example, 1200x900
					// gives ratios 2.0 and 1.5, scale 2.0, and an output of 600x450. A 300x200
					// image gives scale 0.5 and is enlarged to 600x400.
					double scale;
					float height_scale = height/600.0f; 
					float width_scale = width/600.0f;
					if(width_scale<height_scale)
						scale = height_scale;
					else
						scale = width_scale;
					
					// The casts truncate, so a side can come out one pixel short of the exact
					// ratio.
					bitmap = Bitmap.createScaledBitmap(bitmap, (int)(width/scale), (int)(height/scale), true);
					File file = new File(cameraPath);
					file.delete();
					
					FileOutputStream outStream = new FileOutputStream(file);
					// Closing in finally releases the stream even if compress or flush throws.
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
						
						
						outStream.flush();
					} finally {
						outStream.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					Log.w("TAG", "-- Error in setting image");
				} catch(OutOfMemoryError oom) {
					Log.w("TAG", "-- OOM Error in setting image");				
				}
			    
			}
		});
		postBtn = (ImageButton) view.findViewById(R.id.post);
		postBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// The keyboard is hidden before the checks and the upload start, so an alert from
				// sendNow is not covered by it.
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
				Log.d(TAG, "title : " + title.getText().toString());
				Log.d(TAG, "business : " + tag.getText().toString());
				sendNow();
			}
		});
		
		// items and adapter are shared with the handler, which replaces the list contents when
		// suggestion results arrive.
		items = new ArrayList<String>();
		adapter = new ArrayAdapter<String>(mActivity,
				R.layout.listtext, items) {

			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view;
				textView.setTypeface(lato_light);
				return view;
			}
		};
		
		searchList.setAdapter(adapter);
		searchList.setOnItemClickListener(new OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> arg0, View arg1,
		            int position, long arg3) {

		        // Builds the new text from the text up to and including '#', then the chosen item,
		        // then a space. For example, "Great #" plus "coffee" gives "Great #coffee ". The
		        // trailing space also ends hashtag mode in onTextChanged.
		        final String  itemValue = items.get(position);
		        title.setText(keywordHistory + itemValue + " ");
		        searchList.setVisibility(View.GONE);
		        isHashStarted = false;
		        // Moves the cursor to the end so typing continues after the inserted tag.
		        title.setSelection(title.getText().toString().length());
		    }
		});
		image = (ImageView)view.findViewById(R.id.image);
		image.setImageBitmap(Config.bitmap);
		image.setScaleType(ScaleType.MATRIX);
		
		title = (EditText)view.findViewById(R.id.title);
		title.addTextChangedListener(this);
		title.setTypeface(lato_light);
		title.setTextColor(Color.BLACK);
		// With no bitmap there is nothing to post, so the dialog's OK button leaves the screen.
		if(Config.bitmap == null) {
			new AlertDialog.Builder(mActivity)
			.setTitle("Oops")
			.setMessage("Your device is not compatible with this function. You can only use your camera function.")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					((MainActivity) mActivity).onBackPressed();
				}
			})
			.show();
		} else {
			Toast.makeText(mActivity, "If your image has been rotated, please try again or change to landscape mode.", Toast.LENGTH_LONG).show();
		}
		
		title.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
                }
            }
        });
		title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId,
		            KeyEvent event) {
		        // Acts on the keyboard's Search or Done action, or on a hardware Enter key-down.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH
		                || actionId == EditorInfo.IME_ACTION_DONE
		                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
		                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		            Log.d(TAG, "DONE CLICKED ");
		        	title.clearFocus();
		        	InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
		        		      Context.INPUT_METHOD_SERVICE);
		        		imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
		        }
		        // Returning false lets the default editor action still run.
		        return false;
		    }
		});
		tag = (TextView)view.findViewById(R.id.tag);
		tag.setTextColor(Color.BLACK);
		tag.setTypeface(lato_light);
		tag.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				title.clearFocus();
				Intent intent = new Intent(mActivity, TagSearchActivity.class);
		    	// onActivityResult ignores this request code, so any OK result from this screen
		    	// updates the tag text.
		    	startActivityForResult(intent, 1);
			}
		});
		return view;
	}
	@Override
	public void onStart() {
		super.onStart();
		// Get tracker.
        Tracker tracker = GoogleAnalytics.getInstance(mActivity).getTracker("UA-XXXXXXXX-X");

        // Send a screen view.
        HashMap<String, String> hitParameters = new HashMap<String, String>();
    	// "&t" sets the hit type and "&cd" sets the screen name, in the tracker's parameter-map
    	// form.
    	hitParameters.put("&t", "appview");
    	hitParameters.put("&cd", "Camera Upload Screen");
    	tracker.send(hitParameters);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult : " + requestCode + " " + resultCode );
		if (resultCode == Activity.RESULT_OK) {
			// Reads the shared Config.tagModel, so that field must be set before an OK result
			// arrives.
			tag.setText(Config.tagModel.name);
		} 
	}
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	/**
	 * Text up to and including the '#' that started the current hashtag, used as the prefix when a
	 * suggestion is picked.
	 */
	String keywordHistory;
	/**
	 * Index just past that '#'; the search query is the text from here to the end.
	 */
	int hash_keyword_start;
	/**
	 * True while the user is typing a hashtag, from the '#' until a space, a suggestion pick, or
	 * deletion back past the '#'.
	 */
	boolean isHashStarted;
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.d(TAG, title.getText().toString());
		final String text = title.getText().toString();
		if(title.getText().toString().length() == 0) {
			searchList.setVisibility(View.GONE);
			isHashStarted = false;
		}
		else {
			Log.d(TAG, text.substring(title.getText().toString().length() - 1, title.getText().toString().length()));
			// Checks only the last character, so a '#' typed anywhere sets a new prefix and start
			// index.
			if(text.substring(title.getText().toString().length() - 1, title.getText().toString().length()).equals("#")) {
				items.clear();
				adapter.notifyDataSetChanged();
				searchList.setVisibility(View.VISIBLE);
				isHashStarted = true;
				keywordHistory = title.getText().toString();
				// For "Great #" this is 7, so "Great #cof" later queries "cof".
				hash_keyword_start = title.getText().toString().length();
			} else if(isHashStarted) {
				// The text was deleted back past the '#', so the hashtag is abandoned.
				if(title.getText().toString().length() < hash_keyword_start) {
					searchList.setVisibility(View.GONE);
					isHashStarted = false;
					return;
				}
				// Starts a new request thread on every change while hashtag mode is on. Results
				// reach the list only through responseHandler and the handler.
				Thread t = new Thread(new Runnable() {
			    	   public void run() {
			    		   String mAddr = Config.HOST + "/tag/find?q=" + Uri.encode(text.substring(hash_keyword_start));
			    		   StringBuilder url = new StringBuilder();
			    	        
			    	        
			    	        HttpGet method = null;
							try {
								method = new HttpGet(mAddr);
								List<NameValuePair> postParams = new ArrayList<NameValuePair>(2);
								
								method.setHeader("X-Requested-With", "XMLHttpRequest");
				    	        String response = Config.client.execute(method, responseHandler);
				    	        
				    	        
							} catch (Exception ie) {
								// On a network error the list keeps its previous suggestions.
								Log.d(TAG, " ERROR " + ie.getMessage());
							}
			    		   
			    	   }
			    });
				t.start();
			}
			if(isHashStarted) {
				// A trailing space ends the hashtag and hides the list. The query thread for this
				// same change has already started.
				if(text.substring(text.length() - 1, text.length()).equals(" ")) {
					searchList.setVisibility(View.GONE);
					isHashStarted = false;
				}
			}
		}
	}
	
	public void sendNow() {
		// Exactly 50 characters is accepted; 51 or more is rejected.
		if(title.getText().toString().equals("")) {
			showAlert("Oops", "Please give this photo a description.");
		} else if(title.getText().toString().length() > 50) {
			showAlert("Oops", "Please type less than fifty characters.");
		}
		else {
			Thread t = new Thread(new Runnable() {
		    	   public void run() {
		    		   
		    		   try {
		   	        String mAddr = Config.HOST + "/image/upload";
		    		   Log.d(TAG, "Config.camera_path : " + Config.camera_path);
		    		   Log.d(TAG, "title.getText().toString() : " + title.getText().toString());
		    		   
		    		   String path = Config.camera_path;
		    		   HttpPost method = new HttpPost(mAddr);
		    		   MultipartEntity mpEntity = new MultipartEntity();
		    		   String root = Environment.getExternalStorageDirectory().toString();
		   	        File myDir = new File(root + "/certified");    
		   			
		   			String tempPath = root + "/certified/temp.jpg";
		    		   
		    		   // Uploads the file at Config.camera_path, not the temp file written by the
		    		   // rotate control.
		    		   ContentBody fBody = new FileBody(new File(path));
		    		   mpEntity.addPart("file", fBody);
		    		   mpEntity.addPart("name", new StringBody("jkhkjhk"));
		    		   // The business id is sent only when a tag is shown, and it is read from
		    		   // Config.tagModel.
		    		   if(!tag.getText().toString().equals("")) {
		    			   mpEntity.addPart("business.id", new StringBody(Config.tagModel.tag_id));
		    		   }
		    		   mpEntity.addPart("description", new StringBody(title.getText().toString()));
		    		   method.setEntity(mpEntity);
		    	        
		    	        // File upload process
		    			method.setHeader("X-Requested-With", "XMLHttpRequest");
		    	        // The outcome message is posted by responseHandler2. This block posts FAIL
		    	        // only when building or sending the request throws.
		    	        String response = Config.client.execute(method, responseHandler2);

		    	        
						} catch(Exception ie) {
							ie.printStackTrace();
							handler.sendEmptyMessage(FAIL);
						}
		    		   
		    	   }
		    });
			t.start();
		}
	}
/* 
    * Callback for image upload service */ 
   ResponseHandler<String> responseHandler2 = new ResponseHandler<String>() { 
        // Only the first line of the body is read, as a JSON object. "message" equal to "Success"
        // sets Config.isUploaded and posts SUCCESS; any other message, no message or a body that
        // is not JSON posts FAIL.
        public String handleResponse(
            final HttpResponse response
        ) throws ClientProtocolException, IOException { 
            
            BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
    		 
    		// Only the first line of the body is read, so a reply spread over several lines will
    		// not parse as one object.
    		String output = br.readLine();
    		
            Log.d(TAG, "RESPONSE " + output);
            
            try {
					
				JSONObject jsonObj = new JSONObject(output);
				Log.d(TAG, "message " + jsonObj.optString("message"));
				if(jsonObj.has("message") && jsonObj.getString("message").equals("Success")) {
					Log.d(TAG, "LOGIN SUCCESS");
					Config.isUploaded = true;
					handler.sendEmptyMessage(SUCCESS);
				} else {
		    		   handler.sendEmptyMessage(FAIL);
		    	   }
			
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(FAIL);
			} 
     
            // The return value is ignored by the callers, which pass their results through the
            // handler instead.
            return null; 
        } 
    }; 
    
	/**
	 * Built without a Looper argument, so it handles messages on the thread that creates the
	 * fragment. Background threads send it their results so the dialogs and the list change on
	 * that thread.
	 */
	Handler handler = new Handler() {
		
		@Override
	    public void handleMessage(Message msg) {
			// After a successful upload, the OK button in this dialog leaves the screen.
			if(msg.what == SUCCESS) {
				new AlertDialog.Builder(mActivity)
				.setTitle("Thank you for submitting")
				.setMessage("Your photo will be uploaded to the Gallery.")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MainActivity) mActivity).onBackPressed();
					}
				})
				.show(); 
			}
			else if(msg.what == FAIL) {
				showAlert("Error", "It is failed");
			} else {
				// The suggestions are swapped in here, on the thread that draws the list.
				items.clear();
				items.addAll((ArrayList<String>) msg.obj);
				adapter.notifyDataSetChanged();
			}
		}
	};
	ArrayList<String> items;
	ArrayAdapter<String> adapter;
	
	/**
	 * Expects a JSON array of objects with "name" on the first line. It posts the names as 0, and
	 * the handler replaces items with them wholesale, so an empty array clears the list.
	 */
	ResponseHandler<String> responseHandler = new ResponseHandler<String>() { 
        public String handleResponse(
            final HttpResponse response
        ) throws ClientProtocolException, IOException { 
            
            BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
    		 
    		String output = br.readLine();
    		
            Log.d(TAG, "RESPONSE " + output);
            
            try {
				// A reply that is not a JSON array is only logged, so no message is sent and the
				// list stays as it was.
				JSONArray jsonArray = new JSONArray(output);
				ArrayList<String> names = new ArrayList<String>();
				if(jsonArray.length()>0) {
					for(int i=0;i<jsonArray.length();i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						// getString throws if any entry lacks "name", and then the whole batch is
						// dropped.
						names.add(obj.getString("name"));
					}
				}
				handler.obtainMessage(0, names).sendToTarget();

				
			} catch (JSONException e) {
				e.printStackTrace();
			} 
     
            return null; 
        } 
    };
}
