/*
 * Shows the user's favourite businesses and favourite offers in two lists, and two tab buttons
 * switch between them. refresh() fetches the favourite businesses through Config.client on a
 * background thread. Their response handler parses the reply into localArray, posts LOCAL to
 * handler, and then starts a second request for the favourite offers from inside itself, even when
 * the first reply fails to parse. The offers handler fills offerRewardArray and posts DEAL. On the
 * UI thread, handler copies each array into a shared Config list and notifies the matching
 * adapter.
 */
package au.com.renrorex.certifiedlocal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import au.com.renrorex.certifiedlocal.model.LocalAdapter;
import au.com.renrorex.certifiedlocal.model.OfferAdapter;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two public arrays are written by worker threads inside the response handlers and read on the
 * UI thread by handler. Each array is cleared at the start of its reply, so a parse that fails
 * partway leaves a partial list and sends no message.
 */
@SuppressLint("ValidFragment")
public class FavsFragment extends BaseFragment {
	

	 /**
	  * Background images behind the two tabs: the selected tab's image gets the red drawable and
	  * the other gets long_white.
	  */
	 ImageView local_back;
	 ImageView offer_back;
	
	 /**
	  * Values for Message.what that tell handler which list a reply filled: LOCAL for businesses,
	  * DEAL for offers.
	  */
	 static final int LOCAL = 1;
	 static final int DEAL = 2;
	 
	 LinearLayout offer_linear;
	 LinearLayout local_linear;
	 /**
	  * Placeholder shown when the favourite businesses list is empty; only refreshLocal changes
	  * it.
	  */
	 RelativeLayout empty_fav;
	 
	 
	 ListView local_scrollview;
	 ListView offer_scrollview;
	 
	 ImageButton localBtn, dealBtn;
	 
	 public ArrayList<OfferRewardItem> offerRewardArray = new ArrayList<OfferRewardItem>();
	 
	 public ArrayList<OfferRewardItem> localArray = new ArrayList<OfferRewardItem>();
	 
	OfferAdapter offerAdapter;
	LocalAdapter localAdapter;
	
	private Timer favTimer;

	/**
	 * Starts false, so the first refresh() downloads. After that, refresh() downloads again only
	 * when Config.pressedFav is set.
	 */
	boolean isFirstLoad;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// If inflation throws or runs out of memory, the activity is finished and null is returned
		// before any findViewById call on a null view.
		View view = null;
		try{
			view = inflater.inflate(R.layout.fragment_favs,container,false);
		}catch(Exception | OutOfMemoryError e1){
			Toast.makeText(mActivity, "Sorry, there is a shortage of memory. Please restart the app.", Toast.LENGTH_SHORT).show();
			mActivity.finish();
			return view;
		}
		
		empty_fav = (RelativeLayout) view.findViewById(R.id.empty_fav);
		
		
		// The search and back buttons are looked up in the host activity's layout, not in this
		// fragment's view.
		search_button = (Button) mActivity.findViewById(R.id.search_id);
	    back_button = (Button) mActivity.findViewById(R.id.back_id);
	    
		detailScroll = (ScrollView) view.findViewById(R.id.detailScroll);
		
		deal_group = (LinearLayout) view.findViewById(R.id.deal_group);
		reward_group = (LinearLayout) view.findViewById(R.id.reward_group);
		review_group = (LinearLayout) view.findViewById(R.id.review_group);
		
		fav_btn = (ImageView) view.findViewById(R.id.fav_btn);
		post_btn = (ImageView) view.findViewById(R.id.postBtn);
	
		review_edit = (EditText) view.findViewById(R.id.review_edit);
		review_edit.setTypeface(lato_light);
		
		star1 = (ImageView) view.findViewById(R.id.star1);
		// Each star's id is replaced by its position 1 to 5, and all five share ratingListner.
		// After this, findViewById with R.id.star1 to star5 no longer finds these views.
		star1.setId(1);
		star1.setOnClickListener(ratingListner);
		
		star2 = (ImageView) view.findViewById(R.id.star2);
		star2.setId(2);
		star2.setOnClickListener(ratingListner);
		
		star3 = (ImageView) view.findViewById(R.id.star3);
		star3.setId(3);
		star3.setOnClickListener(ratingListner);
		
		star4 = (ImageView) view.findViewById(R.id.star4);
		star4.setId(4);
		star4.setOnClickListener(ratingListner);
		
		star5 = (ImageView) view.findViewById(R.id.star5);
		star5.setId(5);
		star5.setOnClickListener(ratingListner);
		
		FRAGMENT_TYPE = "TAB_D";
		
		local_scrollview = (ListView) view.findViewById(R.id.local_scrollview);
		localAdapter = new LocalAdapter(mActivity, this, true,handler);
		local_scrollview.setAdapter(localAdapter);
		
		offer_scrollview = (ListView) view.findViewById(R.id.favOfferView);
		offerAdapter = new OfferAdapter(mActivity, this, true,handler);
		offer_scrollview.setAdapter(offerAdapter);
		
		
		localBtn = (ImageButton) view.findViewById(R.id.list_selector);
		dealBtn = (ImageButton) view.findViewById(R.id.map_selector);
		
		local_back = (ImageView) view.findViewById(R.id.local_back_id);
		offer_back = (ImageView) view.findViewById(R.id.offer_back_id);
		
	
		// Selecting the local tab turns its background red, shows the business list and hides the
		// offer list. The deal listener below does the reverse. Exceptions are swallowed, so a
		// missing view leaves the tabs unchanged.
		localBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try{
					local_back.setImageResource(R.drawable.red);
					offer_back.setImageResource(R.drawable.long_white);
					localBtn.setSelected(true);
					dealBtn.setSelected(false);
					local_scrollview.setVisibility(View.VISIBLE);
					offer_scrollview.setVisibility(View.GONE);
				}catch(Exception e){}
			}
		});
		
		dealBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try{
					local_back.setImageResource(R.drawable.long_white);
					offer_back.setImageResource(R.drawable.red);
					localBtn.setSelected(false);
					dealBtn.setSelected(true);
					local_scrollview.setVisibility(View.GONE);
					offer_scrollview.setVisibility(View.VISIBLE);
				}catch(Exception e){}
			}
		});
		
		
		// Only the selected flags are set here. The tab backgrounds and list visibility keep their
		// layout values until a tab is tapped.
		localBtn.setSelected(true);
		dealBtn.setSelected(false);
	
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Sends one appview hit named "Fav Screen" each time the fragment starts.
		Tracker easyTracker = GoogleAnalytics.getInstance(mActivity).getTracker("UA-XXXXXXXX-X");
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd","Fav Screen");
		easyTracker.send(hitParameters);
	}
		
	/**
	 * Runs on the UI thread from handler. It replaces the contents of Config.offerRewardLocalFav
	 * with items and toggles the placeholder: 0 items shows empty_fav, 3 items hides it.
	 */
	public void refreshLocal(ArrayList<OfferRewardItem> items){
		Log.d(TAG, "refreshLocal "+items.size());
		inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) ;
		
		// Cleared before copying so that repeated refreshes replace the entries instead of
		// appending duplicates.
		Config.offerRewardLocalFav.clear();
		
		if(items.size() > 0){
			empty_fav.setVisibility(View.GONE);
		}
		
		if(items.size() == 0){
			empty_fav.setVisibility(View.VISIBLE);
		}
		
		for(int i=0;i<items.size();i++){
			OfferRewardItem item = items.get(i);
			Config.offerRewardLocalFav.add(item);
		}
		localAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Same copy-and-notify step for the offers list into Config.offerRewardFav, without touching
	 * the empty placeholder.
	 */
	public void refreshDeal(ArrayList<OfferRewardItem> items){
		Log.d(TAG, "refreshDeal "+items.size());
		
		Config.offerRewardFav.clear();
		
		for(int i=0;i<items.size();i++){
			OfferRewardItem item = items.get(i);
			Config.offerRewardFav.add(item);
		}
		
		offerAdapter.notifyDataSetChanged();
	}


	/**
	 * Downloads only on the first call or after Config.pressedFav was set, and resets that flag at
	 * once.
	 */
	public void refresh() {
		Log.d(TAG, "refresh()");
		if(!isFirstLoad || Config.pressedFav){
			Log.d(TAG, "refresh() -- download");
			Config.pressedFav = false;
			new Thread(new Runnable() {
		        public void run() {
		        	SharedPreferences prefs = mActivity.getSharedPreferences("Certified", Context.MODE_PRIVATE);
		            
		        	String mAddr = null;
		    		// Latitude and longitude are appended only when Config.currentModel is set,
		    		// concatenated as they are.
		    		if(Config.currentModel == null){
		    			mAddr = Config.HOST + "/clientAPI/favourites";
		    		}else{
		    			mAddr = Config.HOST + "/clientAPI/favourites?lat="+Config.currentModel.location_lat+"&lon="+Config.currentModel.location_lon;
		    		}
		    		
		            StringBuilder sb = new StringBuilder();
		            Log.d(TAG, "FAV WEBSERVICE : "+mAddr);
		            try{
			            HttpGet method = new HttpGet(mAddr);
			            method.setHeader("X-Requested-With", "XMLHttpRequest");
			            // execute blocks this worker thread until favLocalHandler returns. A
			            // thrown error is only logged, and neither list is updated.
			            Config.client.execute(method, favLocalHandler);
		            }catch(Exception ie){
		            	Log.d(TAG, " ERROR "+ie.getMessage());
		            }
		        }
		    }).start();
			// Set right after the thread starts, not after a successful reply, so a failed first
			// download is not retried by later refresh() calls unless Config.pressedFav is set.
			isFirstLoad = true;
		}
	}
	
	/**
	 * Runs on the worker thread. It expects a JSON object whose "results" array holds entries with
	 * a "business" object, plus "distance" and "overallRating" beside it.
	 */
	ResponseHandler<String> favLocalHandler = new ResponseHandler<String>() {
		
		public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Only the first line of the body is read, so the whole JSON reply must be on one
            // line.
            String temp = br.readLine();
            Log.d(TAG, "favLocalHandler "+temp);
            localArray.clear();
            try {
            	JSONObject tmp = new JSONObject(temp);
                JSONArray jsonArray = tmp.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj2 = jsonArray.getJSONObject(i);
                    JSONObject obj = obj2.getJSONObject("business");
                   
                    OfferRewardItem item = new OfferRewardItem();
                    Log.d(TAG, "distance -- "+obj2.optString("distance"));
                    item.item_id = obj.getString("id");
                    
                    // A missing or JSON-null distance becomes "", and the formatting below then
                    // skips it.
                    item.item_distance = (obj2.has("distance") && !obj2.isNull("distance"))?obj2.getString("distance"):"";
                    if(obj.has("location") && !obj.isNull("location")){
                    	JSONObject location = obj.getJSONObject("location");
                    	// Builds "suburb state postcode". When location is missing, postcode stays
                    	// unset here, whereas the deals handler sets it to "".
                    	item.postcode = location.getString("suburb") + " " + location.getString("state") + " " + location.getString("postcode");
                    }
                    // Rounds to at most one decimal place and drops a trailing zero: "3.456"
                    // becomes "3.5", and "12.0" becomes "12".
                    if(!item.item_distance.equals("")){
                    	double value = Double.parseDouble(item.item_distance);
                    	DecimalFormat df = new DecimalFormat("#.#");
                    	item.item_distance = df.format(value);
                    }
                    
                    item.item_name = (obj.has("name"))?obj.getString("name"):"";
                    // A missing or null rating defaults to "0".
                    item.rating = (obj2.has("overallRating") && !obj2.isNull("overallRating"))?obj2.getString("overallRating"):"0";
                    // company and address are required. If either is absent, a JSONException stops
                    // parsing, and no LOCAL message is sent.
                    item.item_company = obj.getString("company"); 
                    item.item_address = obj.getString("address");
                    if(obj.has("featuredImage") && !obj.isNull("featuredImage")){
                    	item.item_featured = obj.getJSONObject("featuredImage").getString("thumbnailPath");
                    }else{
                    	item.item_featured = "";
                    }
                    localArray.add(item);
                    
                }
                // Posted only after the whole array parses, so handler never sees a half-built
                // list.
                Message msg = new Message();
    			msg.what = LOCAL;
    			handler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            } 
            
            // The offers request is started here, after the business reply is handled, so the two
            // downloads run one after the other.
            new Thread(new Runnable() {
		        public void run() {
		        	SharedPreferences prefs = mActivity.getSharedPreferences("Certified", Context.MODE_PRIVATE);
		            
		        	String mAddr = null;
		    		if(Config.currentModel == null){
		    			mAddr = Config.HOST + "/clientAPI/favouriteOffers";
		    		}else{
		    			mAddr = Config.HOST + "/clientAPI/favouriteOffers?lat="+Config.currentModel.location_lat+"&lon="+Config.currentModel.location_lon;
		    		}
		    		
		            StringBuilder sb = new StringBuilder();
		            Log.d(TAG, "WEBSERVICE : "+mAddr);
		            try{
			            HttpGet method = new HttpGet(mAddr);
			            method.setHeader("X-Requested-With", "XMLHttpRequest");
			            Config.client.execute(method, favDealsHandler);
		            }catch(Exception ie){
		            	Log.d(TAG, " ERROR "+ie.getMessage());
		            }
		        }
		    }).start();
            
            return null;
		}
    };
    
    /**
     * Runs on a worker thread. This reply is a top-level JSON array of offers, each with "type"
     * and an optional "business" object.
     */
    ResponseHandler<String> favDealsHandler = new ResponseHandler<String>() {
		
		public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String temp = br.readLine();
            Log.d(TAG, "favDealsHandler "+temp);
            offerRewardArray.clear();
            try {
                JSONArray jsonArray = new JSONArray(temp);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                   
                    Log.d(TAG,obj.optString("name")+" !!!TYPE "+obj.getString("type"));
                    
                    OfferRewardItem item = new OfferRewardItem();
                    item.item_name = (obj.has("name"))?obj.getString("name"):""; 
                    item.item_type = obj.getString("type"); 
                
                    item.item_price = "";
                    
                    // Rewards take "value". Other types prefer "dealText" and fall back to
                    // "price"; for example, dealText null and price "20" gives "20".
                    if(item.item_type.equals("Reward")){
						item.item_price = (obj.has("value"))?obj.getString("value"):"";
					}else{
						item.item_price = (obj.has("dealText") && !obj.isNull("dealText"))?obj.getString("dealText"):((obj.has("price") && !obj.isNull("price"))?obj.getString("price"):"");
						Log.d(TAG, "item_price : "+item.item_price);
						// Covers "dealText" present but empty: with dealText "" and price "15",
						// item_price becomes "15".
						if(item.item_price.equals("")){
							item.item_price = (obj.has("price") && !obj.isNull("price"))?obj.getString("price"):"";
						}
					}
					
                    // Offers without a business leave id, company, address, postcode and image
                    // unset.
                    if(obj.has("business")){
                    	JSONObject obj3 = obj.getJSONObject("business");
                    	item.item_id = obj3.getString("id"); 
                        item.item_company = obj3.getString("company"); 
                        item.item_address = obj3.getString("address");
                        if(obj3.has("location") && !obj3.isNull("location")){
                        	JSONObject location = obj3.getJSONObject("location");
                        	item.postcode = location.getString("suburb") + " " + location.getString("state") + " " + location.getString("postcode");
                        }else{
                        	item.postcode = "";
                        }
                        
                        // Uses the thumbnail of the first image only, and "" when there are no
                        // images.
                        if(obj.has("images") && !obj.isNull("images") && obj.getJSONArray("images").length() > 0){
                        	item.item_featured = obj.getJSONArray("images").getJSONObject(0).getString("thumbnailPath");
        				}else{
        					item.item_featured = "";
        				}
                    }
                    
            
            		item.from = (obj.has("validFrom"))?obj.getString("validFrom"):"";
                    item.to = (obj.has("validTo"))?obj.getString("validTo"):"";
                    offerRewardArray.add(item);
                    
                }
                Message msg = new Message();
    			msg.what = DEAL;
    			handler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            } 
            return null;
		}
    };
    
    
	
	/**
	 * Created without a Looper argument, so it handles messages on the thread that builds the
	 * fragment. That lets the worker-thread handlers change lists and views only through here.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == LOCAL) {
				refreshLocal(localArray);
			} else if (msg.what == DEAL) {
				refreshDeal(offerRewardArray);
			} 
		}
	};
}
