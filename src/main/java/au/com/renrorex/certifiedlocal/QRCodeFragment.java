package au.com.renrorex.certifiedlocal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class QRCodeFragment extends BaseFragment{
	ImageView qrcode;
	/**
	 * Set on the download thread just before the QRCODE message is sent, and read by handler on
	 * the main thread.
	 */
	Bitmap bitmap;
	/**
	 * Message codes for handler: QRCODE shows the bitmap, SUCCESS and FAIL show the claim outcome.
	 */
	final static int QRCODE = 1;
	final static int SUCCESS = 2;
	final static int FAIL = 3;
	
    /**
     * If inflation throws, including OutOfMemoryError, the host activity is finished and null is
     * returned. With both name parts missing from preferences, the name view shows a single space.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
        // Inflate the layout for this fragment
    	View view = null;
    	try{
    		view = inflater.inflate(R.layout.fragment_qrcode, container, false);	
    	}catch(Exception | OutOfMemoryError e){
    		Toast.makeText(mActivity, "Sorry, there is a shortage of memory. Please restart the app.", Toast.LENGTH_SHORT).show();
			mActivity.finish();
			return null;
    	}		
    	
		qrcode = (ImageView)view.findViewById(R.id.qrcode);
		TextView name = (TextView)view.findViewById(R.id.fullname);
		SharedPreferences pref = mActivity.getSharedPreferences("Certified", mActivity.MODE_PRIVATE);
		name.setText(pref.getString("first_name", "")+" "+pref.getString("last_name", ""));
		name.setTypeface(lato_light);
		ImageButton scanner = (ImageButton)view.findViewById(R.id.scanner);
		scanner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mActivity, ZBarScannerActivity.class);
				// 64 is the ZBar symbol type for QR codes
				intent.putExtra("SCAN_MODES", new int[]{64});
				// onActivityResult does not check this request code, so any result that is not
				// cancelled is treated as a scan.
				startActivityForResult(intent, 7);
			}
		});
		return view;
    }
    /**
     * Bound to the thread that creates the fragment; background reply handlers send it messages so
     * the views are only touched on that thread.
     */
    Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what == QRCODE){
				qrcode.setImageBitmap(bitmap);
			}else if(msg.what == SUCCESS){
				
				showAlert("Thanks", "This deal has been redeemed");
				
			}else if(msg.what == FAIL){
				
				showAlert("Oops", "This QR Card is invalid.");
			}
		};
	};
	
	/**
	 * isFirstLoaded is set right after the thread starts, whatever the outcome, so a failed
	 * download is not retried by later calls.
	 */
	public void refresh(){
		if(!isFirstLoaded){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					String mAddr = Config.HOST + "/clientAPI/qrcode";
					Log.d(TAG,"WEBSERVICE : "+mAddr);
					try {
						HttpGet method = new HttpGet(mAddr);	
						method.setHeader("X-Requested-With", "XMLHttpRequest");
						Config.client.execute(method, responseHandler);	
					}catch(Exception ie){
						Log.d(TAG," ERROR "+ie.getMessage());
						
					}
				}
			}).start();
			
			isFirstLoaded = true;
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
        // Every time the fragment starts, one screen-view hit carrying this screen's name is sent.
        Tracker tracker = GoogleAnalytics.getInstance(mActivity).getTracker("UA-00000000-0"); 
        HashMap<String, String> hitParameters = new HashMap<String, String>();
        hitParameters.put("&t", "appview");
        hitParameters.put("&cd", "QRCODE Screen");
        tracker.send(hitParameters);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d(TAG,"resultCode "+resultCode);
	    if (resultCode != Activity.RESULT_CANCELED) {
	    			// Web links are opened in the browser; anything else is claimed as a deal code
	    			if(data.getStringExtra("SCAN_RESULT").contains("http://") || data.getStringExtra("SCAN_RESULT").contains("https://")){
	    				// contains matches anywhere in the text, so a scan with a link inside
	    				// other text also opens as a link.
	    				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data
	    						.getStringExtra("SCAN_RESULT")));
	    				startActivity(i);
	    			}else{
	    				new Thread(new Runnable() {
							
							@Override
							public void run() {
								String  mAddr = null;
								try {
									// The scan text is URL-encoded as UTF-8, so a space becomes +
									// and an ampersand becomes %26.
									mAddr = Config.HOST + "/transaction/claim?qrcode="+URLEncoder.encode(data
											.getStringExtra("SCAN_RESULT"), "UTF-8");
									Log.d(TAG,"WEBSERVICE : "+mAddr);
									HttpGet method = new HttpGet(mAddr);	
									method.setHeader("X-Requested-With", "XMLHttpRequest");
									Config.client.execute(method, responseHandler2);	
								}catch(Exception ie){
									Log.d(TAG," ERROR "+ie.getMessage());
									
								}
							}
						}).start();
	    			}
	    }
	  }
	/**
	 * success must be present and read as the text true; getString gives that for a JSON boolean
	 * or a string. Any other parsed reply shows the invalid-card alert, while a body that does not
	 * parse shows nothing.
	 */
	ResponseHandler<String> responseHandler2 = new ResponseHandler<String>() {
		@Override
		public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String temp = br.readLine();
			Log.d(TAG,"RESPONSE "+temp);
			
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(temp);
				if(jsonObj.has("success")&&jsonObj.getString("success").equals("true")){
					Message msg = new Message();
					msg.what = SUCCESS;
					handler.sendMessage(msg);
				}else{
					Message msg = new Message();
					msg.what = FAIL;
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}
	};
	/**
	 * The whole body is buffered in memory before decoding. inSampleSize 2 halves each side and
	 * RGB_565 uses 2 bytes per pixel, so a 400x400 image decodes to 200x200, about 80,000 bytes.
	 * If the body is not an image, decodeStream returns null and the view's image is cleared.
	 */
	ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
		@Override
		public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			HttpEntity entity = response.getEntity(); 
			BufferedHttpEntity b_entity = new BufferedHttpEntity(entity); 
			InputStream input = b_entity.getContent();
			try {
	        	BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				options.inPurgeable = true;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
	        	bitmap = BitmapFactory.decodeStream(input,null,options);
	        	Message msg = new Message();
        		msg.what = QRCODE;
        		handler.sendMessage(msg);
	        } catch (OutOfMemoryError e) {
	        	Log.w("TAG", "-- OOM Error in setting image");
	        	handler.post(new Runnable() {
	        		public void run() {
	        			Toast.makeText(mActivity, "Sorry. Out of memory.", Toast.LENGTH_SHORT).show();
	        		}
	        	});
	        }
			return null;
		}
	};
	

	
}
