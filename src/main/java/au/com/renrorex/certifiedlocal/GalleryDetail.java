/*
 * Shows gallery photos full screen: onCreate reads a "search" extra to choose between
 * Config.photos_search and Config.photos, hands that list to a FullScreenImageAdapter inside a
 * ViewPager, and opens the page at the matching stored selection index. State is shared through
 * static Config fields: the two selection indices, the current photo in Config.model and, when a
 * tag or business is picked, Config.type and Config.value, which the activity leaves behind with
 * result code 7 before finishing. Liking and reporting send GET requests on worker threads through
 * Config.client, and their response handlers post message codes to the main-thread handler, which
 * updates the like count and shows alerts. The options menu offers sharing, which downloads the
 * current image, saves it as a PNG and opens a send chooser. Swipe gestures move the selection
 * index within the list bounds and redraw through showSpecificImage.
 */
package au.com.renrorex.certifiedlocal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.renrorex.certifiedlocal.lazyloading.ImageLoader;
import au.com.renrorex.certifiedlocal.model.FullScreenImageAdapter;

import com.facebook.Session;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryDetail extends BaseActivity{

	private GestureDetector gestureDetector;

	ImageButton done_btn,comment_btn;
	/**
	 * View ids that listener compares against v.getId(); the values 1 to 6 pick the done, like,
	 * more, comment, business and tag branches.
	 */
	static final int DONE_BTN   = 1;
	static final int LIKE_BTN   = 2;
	static final int MORE_BTN   = 3;
	static final int COMMENT_BTN = 4;
	static final int BUSINESS_TEXT = 5;
	static final int TAG_TEXT = 6;
	ImageView backView,like_btn;
	TextView like_text,name,title,comment_text,takenAt,business;
	ImageLoader imageLoader;
	LinearLayout taken_group,tag;
	/**
	 * True only when the launching intent carried search="yes"; it selects which Config list and
	 * index every method reads, and in search mode tag and business taps do nothing.
	 */
	boolean isSearched;
	ImageView more_button;
	TouchImageView zoomView;
	static final String TAG = "GalleryDetail";
	/**
	 * This will show all images in full screen
	 * If you swipe left, it will show next image
	 * If you swipe right, it will show previous image
	 * */
	private FullScreenImageAdapter adapter;
	private ViewPager viewPager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.activity_gallerydetail);
			//-- checking which activity is launching this activity
			Intent i = getIntent();
			// The null check on the extra runs first, so getString is reached only when "search"
			// exists; any value other than "yes" gives false.
			isSearched = i.getExtras().get("search")!=null&&i.getExtras().getString("search").equals("yes");
			viewPager = (ViewPager) findViewById(R.id.pager);

			if(isSearched)
				adapter = new FullScreenImageAdapter(GalleryDetail.this,Config.photos_search,isSearched);
			else
				adapter = new FullScreenImageAdapter(GalleryDetail.this,Config.photos,isSearched);
			// The adapter is both the page source and the page-change listener, so it is told of
			// every page switch.
			viewPager.setAdapter(adapter);
			viewPager.setOnPageChangeListener(adapter);

			// The first page shown comes from the index stored before launch, e.g. a
			// gallery_selection of 3 opens the fourth photo.
			if(isSearched)
				viewPager.setCurrentItem(Config.gallery_search_selection);
			else
				viewPager.setCurrentItem(Config.gallery_selection);
		}
		catch(Exception e)
		{
			// Any failure while building the layout or pager is reported as a memory problem, and
			// finish is posted to handler with a 200 ms delay instead of being called at once.
			Toast.makeText(GalleryDetail.this, "Please try later. There is a memory issue in this device.", Toast.LENGTH_SHORT).show();
			handler.postDelayed(new Runnable(){
				public void run()
				{
					finish();
				}
			}, 200);
		}
	}



	@Override
	public void onStart() {
		super.onStart();

		// Each time the screen starts, one hit is sent with hit type appview (&t) and screen name
		// "Gallery Detail Screen" (&cd).
		Tracker t = GoogleAnalytics.getInstance(GalleryDetail.this).getTracker("UA-00000000-0");
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd", "Gallery Detail Screen");
		t.send(hitParameters);
	}


	/**
	 * Only writes a debug log line.
	 */
	public void ignore(View v){
		Log.d(TAG, "ignore");
	}

	/**
	 * Dispatches on view id: done finishes, like posts to the server, more opens the options menu,
	 * comment opens the comment screen, and business hands the business id back to the caller.
	 */
	OnClickListener listener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			Log.d(TAG, "BTN ID "+v.getId());
			if(v.getId()==DONE_BTN)
				GalleryDetail.this.finish();
			else if(v.getId()==LIKE_BTN)
			{
				// The request runs off the main thread, and its outcome reaches the views only as
				// messages to handler, since Android views may be touched only on the main thread.
				new Thread(new Runnable(){
					@Override
					public void run()
					{


						// The URL ends with the current photo's gallery_id, e.g. HOST +
						// "/image/like/42" for id 42.
						String mAddr = Config.HOST + "/image/like/"+Config.model.gallery_id;
						Log.d(TAG, "WEBSERVICE : "+mAddr);
						try {
							HttpGet method = new HttpGet(mAddr);
							method.setHeader("X-Requested-With", "XMLHttpRequest");
							// responseHandler1 parses the reply and posts either LIKE_SUCCESS with
							// the new count or LIKE_FAIL.
							Config.client.execute(method, responseHandler1);
						} catch (Exception ie) {
							
							Log.d(TAG, " ERROR "+ie.getMessage());
							// Network or request errors end in the same LIKE_FAIL alert as a
							// negative reply.
							handler.sendEmptyMessage(LIKE_FAIL);
						}
					}
				}).start();
			}
			else if(v.getId()==MORE_BTN)
			{
				openOptionsMenu();

			}
			else if(v.getId()==COMMENT_BTN)
			{
				Intent intent = new Intent(GalleryDetail.this, GalleryCommentActivity.class);
				// Request code 7 is the one onActivityResult checks before refreshing the comment
				// count.
				startActivityForResult(intent, 7);
			}
			else if(v.getId()==TAG_TEXT)
			{
				// tag taps are handled by the listener set in showSpecificImage()
			}
			else if(v.getId()==BUSINESS_TEXT)
			{
				Log.d(TAG,"BUSINESS : "+ Config.model.business_id);
				if(!isSearched)
				{
					// A picked business is passed back through static Config fields together with
					// result code 7; in search mode the tap only logs.
					Config.type="business";
					Config.value = Config.model.business_id;
					setResult(7);
					finish();
				}
			}
		}
	};

	/**
	 * Gives the gesture detector the touch first; a touch it does not consume shows zoomView with
	 * the bitmap now in backView, but only while zoomView is hidden. Errors, such as a drawable
	 * that is not a BitmapDrawable, are swallowed and the touch is reported as not consumed.
	 */
	OnTouchListener touchListener = new OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				if (gestureDetector.onTouchEvent(event))
				{
					return true;
				}
				else{
					Log.d(TAG, "CENTER");
					try{
						if(zoomView.getVisibility()==View.GONE)
						{
							zoomView.setVisibility(View.VISIBLE);
							BitmapDrawable drawable = (BitmapDrawable) backView.getDrawable();
							Bitmap bitmap = drawable.getBitmap();
							zoomView.setImageBitmap(bitmap);
						}
					}catch(Exception e){}
				}
			}
			catch (Exception e) {
			}
			return false;
		}
	};

	/**
	 * Rebuilds the detail views for the photo at the active selection index: Config.model is
	 * reloaded from the active list, tag labels are redrawn, the text fields are filled, the
	 * placeholder is set before the image loader is asked for model.path, and zoom is reset.
	 */
	public void showSpecificImage()
	{
		if(isSearched)
			Config.model = Config.photos_search.get(Config.gallery_search_selection);
		else
			Config.model = Config.photos.get(Config.gallery_selection);
		// Each call adds one TextView per tag, so clearing first keeps tags of earlier photos from
		// piling up.
		tag.removeAllViews();
		for(int i = 0;i<Config.model.tags.size();i++)
		{
			TextView text = new TextView(this);
			text.setText("#"+Config.model.tags.get(i).name);
			text.setTypeface(lato_light);
			text.setTextColor(Color.WHITE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(4, 2, 2, 2);
			tag.addView(text,params);
			// Each tag's view carries its own id and click listener, so a tap filters by that tag.
			text.setTag(Config.model.tags.get(i).tag_id);
			
			text.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Log.d(TAG,"CLICKED TAG :"+v.getTag());
					if(!isSearched)
					{
						Log.d(TAG,"CLICKED --- no");
						Config.type="tag";
						// The tag id stored with setTag is read back here as the filter value
						// handed to the caller.
						Config.value = v.getTag().toString();
						setResult(7);
						finish();
					}
					else{
						Log.d(TAG,"CLICKED --- yes");
					}
					
				}
				
			});
			
		}
		
		
		name.setText(Config.model.createdBy);
		title.setText(Config.model.description);
		business.setText(Config.model.company);
		// The taken-at group is shown only when company is non-null and non-empty.
		if(Config.model.company!=null&&!Config.model.company.equals("")){
			taken_group.setVisibility(View.VISIBLE);
		}else{
			taken_group.setVisibility(View.GONE);
		}
		// likes is shown as stored, e.g. "12" becomes "12 Likes".
		like_text.setText(Config.model.likes+" Likes");
		backView.setImageResource(R.drawable.new_thumbnail);
		imageLoader.DisplayImage(Config.model.path,backView);
		zoomView.setZoom(1.0f);
		// Zoom is reset at once, while hiding zoomView is posted to handler with a 100 ms delay.
		handler.postDelayed(new Runnable(){
			public void run()
			{
				zoomView.setVisibility(View.GONE);
			}
		}, 100);
	}

	/**
	 * Reads only the first line of the body as JSON. A reply such as
	 * {"success":"true","domainObject":{"likes":"12"}} posts LIKE_SUCCESS carrying "12"; any other
	 * success value posts LIKE_FAIL, and unparsable JSON or a missing domainObject or likes throws
	 * JSONException, which also posts LIKE_FAIL. It returns null because the result is delivered
	 * through handler.
	 */
	ResponseHandler<String> responseHandler1 = new ResponseHandler<String>(){

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String temp;
			temp = br.readLine();
			Log.d(TAG, "RESPONSE "+temp);
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(temp);
				Log.d(TAG, "SUCCESS "+jsonObj.optString("success"));



				// Success requires the string "true", not just the presence of the key.
				if(jsonObj.has("success")&&jsonObj.getString("success").equals("true"))
				{
					JSONObject obj = jsonObj.getJSONObject("domainObject");
					Log.d(TAG, "No. "+obj.getString("likes"));
					Message msg = new Message();
					msg.what = LIKE_SUCCESS;
					msg.obj = obj.getString("likes");
					handler.sendMessage(msg);
				}
				else
				{
					Message msg = new Message();
					msg.what = LIKE_FAIL;
					handler.sendMessage(msg);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(LIKE_FAIL);
			}




			return null;
		}};
		/**
		 * Parses the first body line of the report reply the same way: success equal to "true"
		 * posts REPORT_SUCCESS and any other value posts REPORT_FAIL.
		 */
		ResponseHandler<String> responseHandler2 = new ResponseHandler<String>(){

			@Override
			public String handleResponse(HttpResponse response)
					throws ClientProtocolException, IOException {

				BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String temp;
				temp = br.readLine();
				Log.d(TAG, "RESPONSE "+temp);
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(temp);
					Log.d(TAG, "SUCCESS "+jsonObj.optString("success"));
					if(jsonObj.has("success")&&jsonObj.getString("success").equals("true"))
					{
						Message msg = new Message();
						msg.what = REPORT_SUCCESS;
						handler.sendMessage(msg);
					}
					else
					{
						Message msg = new Message();
						msg.what = REPORT_FAIL;
						handler.sendMessage(msg);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}




				return null;
			}};

			/**
			 * Message codes for handler; they share values with the button ids but are only
			 * compared against msg.what.
			 */
			static final int LIKE_SUCCESS = 1;
			static final int LIKE_FAIL = 2;
			static final int REPORT_SUCCESS = 3;
			static final int REPORT_FAIL = 4;
			/**
			 * Created with the activity on the main thread, so worker threads reach the views only
			 * through it. LIKE_SUCCESS writes the returned count both to like_text and to
			 * Config.model.likes, so a later redraw of the same photo shows the new count.
			 */
			Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg)
				{
					if(msg.what==LIKE_SUCCESS)
					{
						like_text.setText(msg.obj+" Likes");
						Config.model.likes = ""+msg.obj;
						showAlert("Thank you", "You have liked this image.");
					}
					else if(msg.what==LIKE_FAIL){
						showAlert("Oops", "Failed.");
					}
					else if(msg.what==REPORT_SUCCESS)
					{
						showAlert("Image reported", "An admin will take the action on all reported offenses within 24 hours.");
					}
					else if(msg.what==REPORT_FAIL)
					{
						showAlert("Oops", "Failed.");
					}
				}
			};

			/**
			 * Starts the same comment screen as the comment button, with request code 7.
			 */
			public void openCommentView()
			{
				Intent intent = new Intent(GalleryDetail.this, GalleryCommentActivity.class);
				startActivityForResult(intent, 7);
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {

				super.onActivityResult(requestCode, resultCode, data);
				// Every result is also passed to the active Facebook Session.
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);


				// Any result other than RESULT_CANCELED must carry "comment_number" in data.
				if(requestCode==7&&resultCode!=RESULT_CANCELED){
					// The returned count is stored as a string on the current model before the
					// adapter redraws its comment view.
					Config.model.comments = data.getStringExtra("comment_number");
					adapter.updateCommentView();
				}
			}




			@Override
			public boolean onTouchEvent(MotionEvent event){
				Log.d(TAG,"onTOuCH EVENT");

				try {
					if (gestureDetector.onTouchEvent(event))
					{
						return true;
					}
					else{
						Log.d(TAG, "CENTER");
						try{
							if(zoomView.getVisibility()==View.GONE)
							{
								zoomView.setVisibility(View.VISIBLE);
								BitmapDrawable drawable = (BitmapDrawable) backView.getDrawable();
								Bitmap bitmap = drawable.getBitmap();
								zoomView.setImageBitmap(bitmap);
							}
						}catch(Exception e){}
					}
				}
				catch (Exception e) {
				}
				return false;
			}



			@Override
			protected void onDestroy(){
				super.onDestroy();
				Log.d(TAG, "gallery detail recycling ! ");
			}

			/**
			 * Treats a fling as a horizontal swipe when vertical drift is at most 200 px,
			 * horizontal travel exceeds 120 px and horizontal speed exceeds 200 px per second. A
			 * left swipe advances the index unless it is already the last, a right swipe steps
			 * back unless it is 0; e.g. with 5 photos at index 4, a left swipe changes nothing. It
			 * returns false on every path, so the fling is never reported as consumed.
			 */
			private class SwipeGestureDetector extends SimpleOnGestureListener {

				private static final int SWIPE_MAX_OFF_PATH = 200;
				private static final int SWIPE_MIN_DISTANCE = 120;
				private static final int SWIPE_THRESHOLD_VELOCITY = 200;
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					try {
						float diffAbs = Math.abs(e1.getY() - e2.getY());
						// Positive diff means the finger moved left, e.g. starting at x 500 and
						// ending at x 300 gives 200, enough for a left swipe.
						float diff = e1.getX() - e2.getX();



						Log.d(TAG, "diff "+diff);
						if (diffAbs > SWIPE_MAX_OFF_PATH)
							return false;

						// Left swipe
						if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							zoomView.setVisibility(View.GONE);
							Log.d(TAG, "SWIPE LEFT "+Config.gallery_selection);
							if(isSearched)
							{
								// Comparing index + 1 with size stops at the last photo, e.g.
								// index 4 of 5 photos gives 5, so nothing moves.
								if(Config.gallery_search_selection+1!=Config.photos_search.size())
								{
									Config.gallery_search_selection++;
									Config.model = Config.photos_search.get(Config.gallery_search_selection);
									showSpecificImage();
								}
							}
							else
							{
								if(Config.gallery_selection+1!=Config.photos.size())
								{
									Config.gallery_selection++;
									Config.model = Config.photos.get(Config.gallery_selection);
									showSpecificImage();
								}
							}
						}  else if (-diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							zoomView.setVisibility(View.GONE);
							Log.d(TAG, "SWIPE RIGHT "+Config.gallery_selection);
							if(isSearched)
							{
								if(Config.gallery_search_selection-1>=0)
								{
									Config.gallery_search_selection--;
									Config.model = Config.photos_search.get(Config.gallery_search_selection);
									showSpecificImage();
								}
							}
							else
							{
								if(Config.gallery_selection-1>=0)
								{
									Config.gallery_selection--;
									Config.model = Config.photos.get(Config.gallery_selection);
									showSpecificImage();
								}
							}

						}
					} catch (Exception e) {
						Log.e("YourActivity", "Error on gestures");
					}
					return false;
				}
			}

			@Override
			public boolean onCreateOptionsMenu(Menu menu) {
				// Item ids 1 and 2 are the values onOptionsItemSelected tests for share and
				// report.
				menu.add(0, 1, 0, "Share");
				menu.add(0, 2, 0, "Report offensive image");
				return true;
			}
			@Override
			public boolean onOptionsItemSelected(MenuItem item) {

				Log.d(TAG, "selected "+item.getItemId());
				if(item.getItemId()==1)
				{

					// Download, decoding and file writing run on a worker thread. The image is
					// decoded at half width and height (inSampleSize 2), written as a PNG to
					// certified/Image-N.png on external storage with N random from 0 to 9999,
					// replacing any file of that name, and offered through an ACTION_SEND chooser.
					new Thread(new Runnable(){

						@Override
						public void run() {
							try {
								URL url = new URL(Config.model.path);
								InputStream in = url.openStream();

								BitmapFactory.Options options=new BitmapFactory.Options();
								options.inPurgeable=true; 

								options.inSampleSize=2;
								options.inPreferredConfig = Bitmap.Config.ARGB_8888;
								Bitmap finalBitmap = BitmapFactory.decodeStream(in,null, options);

								String root = Environment.getExternalStorageDirectory().toString();
								File myDir = new File(root + "/certified");    
								myDir.mkdirs();
								Random generator = new Random(); 
								int n = 10000;
								n = generator.nextInt(n);
								String fname = "Image-"+ n +".png";
								File file = new File (myDir, fname);
								if (file.exists ()) file.delete (); 
								try {
									FileOutputStream out = new FileOutputStream(file);
									finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
									out.flush();
									out.close();
									Uri contentUri = Uri.fromFile(file);
									Intent emailIntent1 = new Intent(android.content.Intent.ACTION_SEND);
									emailIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									emailIntent1.putExtra(Intent.EXTRA_STREAM, contentUri);
									emailIntent1.setType("image/png");
									startActivity(Intent.createChooser(emailIntent1, "Send Image using"));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							catch (Exception e) {
								Log.e("Error", e.getMessage());
								e.printStackTrace();
							}
							catch (OutOfMemoryError e)   
							{     
								Log.w("TAG", "-- OOM Error in setting image");
							}
						}}).start();


				}
				else if(item.getItemId()==2){

					// Sends the report the same way as a like, to /clientAPI/reportImage/ with
					// responseHandler2, and request errors post REPORT_FAIL.
					new Thread(new Runnable(){
						@Override
						public void run()
						{


							String mAddr = Config.HOST + "/clientAPI/reportImage/"+Config.model.gallery_id;
							Log.d(TAG, "WEBSERVICE : "+mAddr);
							try {
								HttpGet method = new HttpGet(mAddr);
								method.setHeader("X-Requested-With", "XMLHttpRequest");
								Config.client.execute(method, responseHandler2);
							} catch (Exception ie) {
								
								Log.d(TAG, " ERROR "+ie.getMessage());
								handler.sendEmptyMessage(REPORT_FAIL);
							}
						}
					}).start();
				}
				return false;
			}
}
