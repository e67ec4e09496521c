/*
 * Shows a paged list of nearby offers and rewards, fetching each page from the server on a
 * background thread. download builds the request URL from query_type, paging and a condition
 * string in Config. responseHandler parses the JSON reply into OfferRewardItem objects, advances
 * paging and posts refresh to the main thread through handler. refresh copies the items into
 * Config.offerRewardSearch for search types 1 and 2, or into Config.offerReward otherwise, and
 * tells the OfferAdapter its data changed. isTransmit and the adapter's transmit state are cleared
 * when a reply arrives or the request fails, so another page can be asked for.
 */
package au.com.renrorex.certifiedlocal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import au.com.renrorex.certifiedlocal.model.OfferAdapter;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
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
public class OffersFragment extends BaseFragment{

	/**
	 * Despite its name, this holds the ListView that shows the offers.
	 */
	ListView scrollView;
	/**
	 * Only showEmptyView changes its visibility, and nothing here hides it again once shown.
	 */
	RelativeLayout empty_offer;
	LinearLayout linear;
	LinearLayout.LayoutParams layoutParams;
	/**
	 * Page counter starting at 1; the request offset is paging*10, so the first request asks for
	 * offset 10 and each reply with results moves to the next page.
	 */
	public int paging = 1;
	/**
	 * One reply's parsed items; cleared at the start of each reply that has results and handed to
	 * refresh, which copies them into the Config lists.
	 */
	ArrayList<OfferRewardItem> offerRewardArray = new ArrayList<OfferRewardItem>();
	/**
	 * Bound to the looper of the thread that creates the fragment; the download thread posts all
	 * view work through it.
	 */
	Handler handler = new Handler();
	LayoutInflater inflater;
	/**
	 * Picks the URL in download and the target list in refresh: 0 uses Config.condition, 1 and 2
	 * use Config.search_condition. Set only by refresh, and 0 until then.
	 */
	int query_type;
	/**
	 * Created in onCreateView, so refresh and the reply handling need the view to exist before
	 * they run.
	 */
	OfferAdapter offerAdapter;
	@Override
	public void onStart() {
		super.onStart();
        // Every time the fragment starts, one screen-view hit carrying this screen's name is sent.
        Tracker tracker = GoogleAnalytics.getInstance(mActivity).getTracker("UA-00000000-0"); 
        HashMap<String, String> hitParameters = new HashMap<String, String>();
        hitParameters.put("&t", "appview");
        hitParameters.put("&cd", "Deal & Reward Screen");
        tracker.send(hitParameters);
	}
    /**
     * Inflates the layout, binds the review, favourite and star views held in fields it inherits,
     * and attaches a new OfferAdapter to the list. If inflation throws, including
     * OutOfMemoryError, a toast is shown, the host activity is finished and null is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
        // Inflate the layout for this fragment
    	
    	View view = null;
    	try{
    		view = inflater.inflate(R.layout.fragment_offers, container, false);	
    	}catch(Exception | OutOfMemoryError e){
    		Toast.makeText(mActivity, "Sorry, there is a shortage of memory. Please restart the app.", Toast.LENGTH_SHORT).show();
			mActivity.finish();
    		return view;
    	}
    	FRAGMENT_TYPE = "TAB_A";
		// The search and back buttons belong to the activity's layout, not this fragment's, so
		// they are looked up through mActivity.
		search_button = (Button)mActivity.findViewById(R.id.search_id);
		back_button = (Button)mActivity.findViewById(R.id.back_id);
		
		detailScroll = (ScrollView)view.findViewById(R.id.detailScroll);
		deal_group = (LinearLayout)view.findViewById(R.id.deal_group);
		reward_group = (LinearLayout)view.findViewById(R.id.reward_group);
		review_group = (LinearLayout)view.findViewById(R.id.review_group);
		fav_btn = (ImageView)view.findViewById(R.id.fav_btn);
		post_btn = (ImageView)view.findViewById(R.id.postBtn);
		review_edit = (EditText)view.findViewById(R.id.review_edit);
		review_edit.setTypeface(lato_light);
		
		// Star ids double as the rating value read by ratingListner
		star1 = (ImageView)view.findViewById(R.id.star1);
		// Replacing the id means later lookups by R.id.star1 no longer find this view; the same
		// holds for the other four stars.
		star1.setId(1);
		star1.setOnClickListener(ratingListner);
		star2 = (ImageView)view.findViewById(R.id.star2);
		star2.setId(2);
		star2.setOnClickListener(ratingListner);
		star3 = (ImageView)view.findViewById(R.id.star3);
		star3.setId(3);
		star3.setOnClickListener(ratingListner);
		star4 = (ImageView)view.findViewById(R.id.star4);
		star4.setId(4);
		star4.setOnClickListener(ratingListner);
		star5 = (ImageView)view.findViewById(R.id.star5);
		star5.setId(5);
		star5.setOnClickListener(ratingListner);
		
    	scrollView = (ListView)view.findViewById(R.id.offerView);
    	offerAdapter = new OfferAdapter(mActivity,this,false,handler);
    	scrollView.setAdapter(offerAdapter);
    	layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	
		empty_offer = (RelativeLayout)view.findViewById(R.id.empty_offer);
		return view;
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
	}
    /**
     * Shows the empty-state layout; it needs onCreateView to have run.
     */
    public void showEmptyView(){
    	empty_offer.setVisibility(View.VISIBLE);
    }
	/**
	 * Runs on the main thread when posted from responseHandler. It only reads items, appending
	 * each one to the shared list chosen by type; for example, 3 items with type 0 grow
	 * Config.offerReward by 3 before the adapter is notified.
	 */
	public void refresh(ArrayList<OfferRewardItem> items, int type){
		query_type = type;

		offerAdapter.setQueryType(query_type);
		inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Log.d(TAG,"!!refresh-- "+items.size()+" TYPE : "+type);
		
		// A search's first fill replaces the search list; later pages and other results are appended
		if(query_type==1||query_type==2){
			if(paging==1)
				Config.offerRewardSearch.clear();
			for(int i=0; i < items.size(); i++){
				OfferRewardItem item = items.get(i);
				Config.offerRewardSearch.add(item);
			}
		}else{
			for(int i=0; i < items.size(); i++){
				OfferRewardItem item = items.get(i);
				
				Config.offerReward.add(item);
			}
		}
		// Adapter change notices must be given on the main thread, which is why the reply handling
		// posts this method instead of calling it.
		offerAdapter.notifyDataSetChanged();
		Log.d(TAG,"Config.offerReward : "+items.size());
		Log.d(TAG,"Config.offerReward 2 : "+Config.offerReward.size());
	}
    /**
     * Returns at once; the request and its reply handling both run on the new thread.
     */
    public void download(){
    	Log.d(TAG,"download()");
    	new Thread(new Runnable () {
			@Override
			public void run() {
				String mAddr = null;
				// For example paging 3 and type 0 give HOST/clientAPI/nearbyOffers?offset=30
				// followed by Config.condition. Type 2 differs from 1 only by an '&' right after
				// '?'. Any other type leaves mAddr null, so building the HttpGet throws and the
				// catch below clears the flags.
				if(query_type==0)
					mAddr = Config.HOST + "/clientAPI/nearbyOffers"+"?offset="+(paging*10)+Config.condition;
				else if(query_type==1)
					mAddr = Config.HOST + "/clientAPI/nearbyOffers"+"?offset="+(paging*10)+Config.search_condition;
				else if(query_type==2)
					mAddr = Config.HOST + "/clientAPI/nearbyOffers"+"?&offset="+(paging*10)+Config.search_condition;
				Log.d(TAG,"WEBSERVICE : "+mAddr);
				try {
					HttpGet method = new HttpGet(mAddr);	
					method.setHeader("X-Requested-With", "XMLHttpRequest");
					// Shares Config.client with other screens; execute calls responseHandler on
					// this same thread.
					Config.client.execute(method, responseHandler);	
				}catch(Exception ie){
					Log.d(TAG," ERROR "+ie.getMessage());
					// No reply came, so reaching the bottom again may ask for the page once more. Posted,
					// since the caller marks the fetch under way only after starting this thread.
					handler.post(new Runnable() {
						public void run() {
							offerAdapter.setTransmitDone();
							isTransmit = false;
						}
					});
				}
			}
		}).start();
    	
		
    }
	/**
	 * Reads only the first line of the body, so the JSON must arrive on one line. The transmit
	 * state is cleared before parsing, so a reply that fails to parse still lets the next page be
	 * asked for. A reply without results changes nothing else.
	 */
	ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
		@Override
		public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {	
			offerAdapter.setTransmitDone();
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String temp = br.readLine();
			Log.d(TAG,"responseHandler "+temp);
			isTransmit = false;
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(temp);
			
				if(jsonObj.has("results")){
					JSONArray jsonArray = jsonObj.getJSONArray("results");
					offerRewardArray.clear();
					for(int i=0; i<jsonArray.length(); i++){
						JSONObject obj2 = jsonArray.getJSONObject(i);
						JSONObject obj = obj2.getJSONObject("offer");
						Log.d(TAG,"TITLE "+obj.getString("name"));
						OfferRewardItem item = new OfferRewardItem();
						// distance sits beside offer in each result, not inside it.
						item.item_distance = obj2.has("distance")?obj2.getString("distance"):"";
						item.item_name = obj.has("name")?obj.getString("name"):"";
						// type, and the business id, company and address, are read without a has
						// check, so a missing key throws and drops the whole page into the catch
						// below.
						item.item_type = obj.getString("type");
						item.from = obj.has("validFrom")&&!obj.isNull("validFrom")?obj.getString("validFrom"):"";
						item.to = obj.has("validTo")&&!obj.isNull("validTo")?obj.getString("validTo"):"";
												
						// Rewards show value; other types show dealText, falling back to price
						// when dealText is absent, null or empty. For example a Deal with null
						// dealText and price 9.95 gets item_price 9.95.
						if(item.item_type.equals("Reward"))
							item.item_price = obj.has("value")?obj.getString("value"):"";
						else{
							item.item_price = obj.has("dealText")&&!obj.isNull("dealText")?obj.getString("dealText"):"";
							if(item.item_price.equals(""))
								item.item_price = obj.has("price")&&!obj.isNull("price")?obj.getString("price"):"";
						}
						
						// Without business, the id, company, address and postcode fields are not
						// set here.
						if(obj.has("business")){
							JSONObject obj3 = obj.getJSONObject("business");
							item.item_id = obj3.getString("id");
							item.item_company = obj3.getString("company");
							item.item_address = obj3.getString("address");
							
							if(obj3.has("location")&&!obj3.isNull("location")){
								JSONObject location = obj3.getJSONObject("location");
								// Suburb, state and postcode joined with single spaces into one
								// string.
								item.postcode = location.getString("suburb")+" "+location.getString("state")+" "+location.getString("postcode");
								
							}
							else
								item.postcode = "";
							
						}
						
						// Only the first image's thumbnailPath is used; a missing, null or empty
						// images array gives an empty string.
						if(obj.has("images")&&!obj.isNull("images")){
							if(obj.getJSONArray("images").length()>0){
								JSONArray arrays = obj.getJSONArray("images");
								JSONObject image = arrays.getJSONObject(0);
								item.item_featured = image.getString("thumbnailPath");
							}else{
								item.item_featured = "";
							}
						}else{
							item.item_featured = "";
							
						}
						Log.d(TAG,"item_featured : "+item.item_featured);
						offerRewardArray.add(item);
					}
					// Advanced before refresh runs, so refresh sees the number of the next page to
					// fetch.
					paging++;
					// Hands the list to the main thread, since this code runs on the download
					// thread.
					handler.postDelayed(new Runnable() {
						public void run() {
							refresh(offerRewardArray,query_type);
						}
					}, 100);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.postDelayed(new Runnable() {
					public void run() {
						Toast.makeText(mActivity, "No more items", Toast.LENGTH_SHORT).show();
					}
				}, 100);
			}
			return null;
		}
	};
	
	
}
