/*
 * Shows a paged grid of gallery photos that match one search term, fetched from the server 15 at a
 * time. refresh() sets the query field and value, clears both photo stores and page counter, then
 * calls download(), which starts a worker thread for the HTTP request. responseHandler parses the
 * reply on that thread, advances paging and posts the image array to handler, which stores each
 * photo and updates the grid on the handler's thread. Pull-to-refresh and scrolling near the
 * bottom call download() again for the next page. The isDownloading and isTransmit flags keep a
 * second request from starting while one is in flight.
 */
package au.com.renrorex.certifiedlocal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import au.com.renrorex.certifiedlocal.model.GalleryModel;
import au.com.renrorex.certifiedlocal.model.IconAdapter;
import au.com.renrorex.certifiedlocal.model.TagModel;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class GallerySearchFragment extends BaseFragment implements ScrollViewListener{
	
	GridView mGridView;
	PullToRefreshGridView mPullRefreshGridView;
	/**
	 * Photos keyed by their gallery id string; the click listener looks entries up by view id, so
	 * a view with id 42 finds key "42".
	 */
	HashMap<String, GalleryModel> photos = new HashMap<String, GalleryModel>();
	ArrayList<String> gridSource;
	IconAdapter iconAdapter;
	/**
	 * Query parameter name and its value, both set only by refresh() and read by each download.
	 */
	String type;
	String value;
	Intent detailView;
	int current_num_photos = 0;
	/**
	 * True from the moment a request is started until its reply is handled or the request throws.
	 */
	boolean isDownloading;
	/**
	 * Zero-based page index; the request offset is paging * 15, so paging 2 asks for items 30 to
	 * 44.
	 */
	int paging = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		View view = null;

		
		// If inflation throws or runs out of memory, a toast is shown, the activity is finished
		// and a null view is returned.
		try{
			view = inflater.inflate(R.layout.fragment_gallery, container,
					false);
		}catch(Exception e){
			Toast.makeText(mActivity, "Sorry, there is a shortage of memory. Please restart the app.", Toast.LENGTH_SHORT).show();
			mActivity.finish();
			return view;
		}catch(OutOfMemoryError e1){
			Toast.makeText(mActivity, "Sorry, there is a shortage of memory. Please restart the app.", Toast.LENGTH_SHORT).show();
			mActivity.finish();
			return view;
		}
		
		
		// Hides the activity's search button, then keeps the activity's search and back buttons in
		// the inherited fields before replaceSearchButton(false) runs.
		mActivity.findViewById(R.id.search_id).setVisibility(View.GONE);
		search_button = (Button) mActivity.findViewById(R.id.search_id);
		back_button = (Button) mActivity.findViewById(R.id.back_id);
		
		replaceSearchButton(false);
		
		// This layout's own add and search controls are hidden; the query comes only through
		// refresh().
		ImageView add_button = (ImageView) view.findViewById(R.id.add_button);
		add_button.setVisibility(View.GONE);
		
		ImageView search_button = (ImageView) view.findViewById(R.id.search_button);
		search_button.setVisibility(View.GONE);
		
		EditText search_edit = (EditText) view.findViewById(R.id.search_edit);
		search_edit.setVisibility(View.GONE);

		detailView = new Intent(mActivity, GalleryDetail.class);

		mPullRefreshGridView = (PullToRefreshGridView) view
				.findViewById(R.id.gallery_scroll);


		mGridView = mPullRefreshGridView.getAdapterView();

		iconAdapter = new IconAdapter(mActivity, true);
		iconAdapter.setGalleryView(this);
		mGridView.setAdapter(iconAdapter);

		// A pull loads the next page rather than restarting at page 0; while a request is running
		// it only shows a toast and ends the spinner.
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if(!isDownloading){
					download();
				}else{
					Toast.makeText(mActivity, "Please wait.", Toast.LENGTH_SHORT).show();
					mPullRefreshGridView.onRefreshComplete();
				}
			}
		});
		
		Log.d(TAG, "GallerySearchFragment create");

		return view;

	}	

	@Override
	public void onStart() {
		super.onStart();  // Always call the superclass method first

		// Get tracker.
		Tracker t = GoogleAnalytics.getInstance(mActivity).getTracker( "UA-XXXXXXXX-X");

		// Build and send a screen view.
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd","Gallery Search Screen");
		t.send(hitParameters);
	}

	/**
	 * Clearing both stores and resetting paging first makes the new query start at offset 0 with
	 * no earlier results mixed in; download() still does nothing if a request is already running.
	 */
	public void refresh(String type, String value){
		this.type = type;
		this.value = value;
		Log.d(TAG, "GallerySearchFragment refresh");
		Config.photos_search.clear();
		photos.clear();
		paging = 0;
		download();
	}

	/**
	 * Opens the Uri through the content resolver and decodes it at a requested one-third scale.
	 * The decode happens in the finally block, so it runs only when the descriptor opened; null is
	 * returned if the file is missing or decoding fails.
	 */
	public Bitmap readBitmap(Uri selectedImage) {
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 3;
        options.inPurgeable = true;
        AssetFileDescriptor fileDescriptor =null;
        try {
           fileDescriptor = mActivity.getContentResolver().openAssetFileDescriptor( selectedImage, "r");
        } catch (FileNotFoundException e) {
           e.printStackTrace();
        } finally{
           try {
               if (fileDescriptor != null) {
                   bm = BitmapFactory.decodeFileDescriptor( fileDescriptor.getFileDescriptor(), null, options);
                   fileDescriptor.close();
               }
           } catch (IOException e) {
               e.printStackTrace();
                }
            }
        return bm;
    }
	/**
	 * Message code for a page of photos that parsed into a JSON array.
	 */
	static final int ORIGINAL_PHOTOS_DOWNLOADED = 1;

	
	public void download() {
		
		// Ends any refresh spinner at once, whether or not a request starts below.
		mPullRefreshGridView.onRefreshComplete();
		
		if (!isDownloading) {
			// Set here, before the worker starts, so a second call at once starts no second request.
			isDownloading = true;
			Thread thread = new Thread(new Runnable() {
				
				
				public void run() {

					try {
						// For example, type "tag", value "red car" and paging 1 give
						// "...gallery?tag=red%20car&max=15&offset=15".
						String mAddr = Config.HOST + "/clientAPI/gallery?" + type + "=" + Uri.encode(value) + "&max=15&offset=" + (paging * 15) ;
						Log.d(TAG, "mAddr" + mAddr);
						StringBuilder retStr = new StringBuilder();
						HttpGet method = new HttpGet(mAddr);
						method.setHeader("X-Requested-With", "XMLHttpRequest");    
						// The client runs responseHandler on this worker thread before execute
						// returns.
						String responseBody = Config.client.execute(method, responseHandler);
					} catch (Exception ex) {
						ex.printStackTrace();
						// No reply came, so a later pull or scroll may ask for the page again.
						isDownloading = false;
						isTransmit = false;
					}
				}
			});

			thread.start();
		}
	}
	
	public GallerySearchFragment(){
		
	}
	
	
	 ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

	    	 // Only the first line of the body is read, so the whole JSON reply must arrive on one
	    	 // line.
	    	 public String handleResponse(HttpResponse response)
	    			 throws ClientProtocolException, IOException {
	    		 
	    		 // Any response, even one that fails to parse, clears isDownloading and isTransmit on
	    		 // the way out, after paging has advanced, so the next pull or scroll can load the next
	    		 // page and none meanwhile asks for the same page.
	    		 BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	    		 String temp = br.readLine();
	    		 Log.d(TAG, "RESPONSE " + temp);
	    		 
	    		 try {
					JSONArray jsonPhoto = new JSONObject(temp).getJSONArray("images");
					Message msg = new Message();
					msg.obj = jsonPhoto;
					msg.what = ORIGINAL_PHOTOS_DOWNLOADED;
					// paging advances only when the "images" array parses, so a reply that fails
					// to parse leaves the same page to be asked for next time.
					paging ++;
					// The array is passed to handler so storing and adapter updates run on the
					// thread that created the fragment rather than this worker.
					handler.sendMessage(msg);
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
	    		 isDownloading = false;
	    		 isTransmit = false;
	    		 
	    		 return null;
	    	 }
	     };
	
	/**
	 * Created with no looper argument, so it runs messages on the looper of the thread that builds
	 * the fragment.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what == ORIGINAL_PHOTOS_DOWNLOADED){
				
				Display display = mActivity.getWindowManager().getDefaultDisplay();
				int width = display.getWidth();  // deprecated
				Log.d(TAG, "WIDTH " + width);
				
				JSONArray jsonPhoto = (JSONArray)msg.obj;
				int i = 0;
				try {
					// If an item is not a JSON object, the loop stops there: earlier items stay
					// stored but notifyDataSetChanged is skipped.
					for (i = 0 ; i < jsonPhoto.length() ; i ++){				
						JSONObject photo = jsonPhoto.getJSONObject(i);
						storeToMemory(photo);
						
					}
					iconAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				
				
				// photos holds every page so far, so the dialog appears only when nothing at all
				// has been stored; its OK button sends the user back through MainActivity.
				if(photos.size() == 0){
					new AlertDialog.Builder(mActivity)
				    .setTitle("Oops")
				    .setMessage("We could not find any results.")
				    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	((MainActivity)mActivity).onBackPressed();
				        }
				     })
				    .show();
				}
				
			}
			
			
		}
	};
	
	
	
	/**
	 * Builds two GalleryModel objects with the same fields, one put in photos and one appended to
	 * Config.photos_search. Missing createdBy, tags, business or comments fall back to "", an
	 * empty list, "" and "0". A missing id, path, description or likes throws, and the photo goes
	 * into neither store. With only firstName "Ann", createdBy becomes "Ann " with a trailing
	 * space. A repeated id replaces the map entry but adds a second list entry.
	 */
	public void storeToMemory(JSONObject photo){
		try {
			
			String createdBy = "";
			if(photo.has("createdBy") && !photo.isNull("createdBy")){
				JSONObject name_obj = photo.getJSONObject("createdBy");
				String first_name = "";
				String last_name = "";
				if(name_obj.has("firstName") && !name_obj.isNull("firstName"))
					first_name = name_obj.getString("firstName");
				if(name_obj.has("lastName") && !name_obj.isNull("lastName"))
					last_name = name_obj.getString("lastName");
				createdBy = first_name + " " + last_name;
			}
			ArrayList<TagModel> tags = new ArrayList<TagModel>();
			if(photo.has("tags") && !photo.isNull("tags")){
				
				JSONArray tagsArray = photo.getJSONArray("tags");
				for(int j=0 ; j < tagsArray.length() ; j++){
					JSONObject tag = tagsArray.getJSONObject(j);
					tags.add(new TagModel(tag.getString("id"),tag.getString("name")));
				}
			}
			
			String company = "";
			String business_id = "";
			if(photo.has("business") && !photo.isNull("business")){
				JSONObject business_obj = photo.getJSONObject("business");
				// The business id is read only when a company name is present, and a missing id
				// then drops the whole photo.
				if(business_obj.has("company") && !business_obj.isNull("company")){
					company = business_obj.getString("company");
					business_id = business_obj.getString("id");
				}	
			}
			
			photos.put(photo.getString("id"), new GalleryModel(
					photo.getString("id"),
					photo.getString("path"),
        			createdBy,
        			photo.getString("description"),
        			tags,
        			photo.getString("likes"),
        			company, business_id, photo.getString("path"), photo.has("comments") && !photo.isNull("comments") ? photo.getString("comments") : "0"
        			)
				);
			
			Config.photos_search.add(
					new GalleryModel(
        			photo.getString("id"),
        			photo.getString("path"),
        			createdBy,
        			photo.getString("description"),
        			tags,
        			photo.getString("likes"),
        			company, business_id, photo.getString("path"), photo.has("comments") && !photo.isNull("comments") ? photo.getString("comments") : "0")
        			
        			);
		} catch (JSONException e) {	
			e.printStackTrace();
		}
	}
	
	/**
	 * position indexes Config.photos_search and must be in range; the chosen item reaches
	 * GalleryDetail only through Config.gallery_search_selection, while the intent carries just
	 * the "search" extra.
	 */
	public void goDetail(int position){
		
		GalleryModel model = Config.photos_search.get(position);		
		detailView.putExtra("search", "yes");
		Config.gallery_search_selection = position;
		startActivityForResult(detailView, 100);
	}
	/**
	 * The clicked view's id must be a key of photos. The list is searched for the first entry with
	 * the same gallery_id; if none matches, gallery_search_selection keeps its previous value.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Log.d(TAG, "GO DETAIL " + v.getId());
			
			GalleryModel model = photos.get("" + v.getId());	
			
			Log.d(TAG, "" + model);
			for (int i = 0 ; i < Config.photos_search.size(); i ++){
				GalleryModel photo = Config.photos_search.get(i);
				if (model.gallery_id.equals(photo.gallery_id)) {
					Config.gallery_search_selection = i;
					break;
				}
			}
			detailView.putExtra("search", "yes");
			startActivityForResult(detailView, 100);
		}
	};
	LinearLayout gallery_layout;
	
	@Override
	public void onScrollChanged(ScrollViewExt scrollView, int x, int y,
			int oldx, int oldy) {
		
		// diff is how many pixels of the last child lie below the visible area: bottom 2000,
		// height 800 and scrollY 1150 give 50, which is under 100 and loads a page.
		View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView
                .getScrollY()));

        if (!isTransmit && diff <100) {
        	download();
            Log.d(TAG, "BOTTOM REACHED !!!!");
            // Set after the call so further scroll events do nothing until the response handler
            // clears it.
            isTransmit = true;
        }
		
	}
	
	
	
	
}
