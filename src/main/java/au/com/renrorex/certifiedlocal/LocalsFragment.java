/*
 * Shows pages of nearby businesses both as a list and as map markers, with a detail panel opened
 * from a marker's info window. download fetches one page on a new thread; responseHandler parses
 * the JSON reply on that thread into localArray, raises paging and posts refresh to the main
 * thread. refresh copies the items into the Config result lists, places a marker per item and
 * updates the adapter. onScrollChanged starts the next download near the bottom, and isTransmit
 * stops a second request from starting while one is under way.
 */
package au.com.renrorex.certifiedlocal;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import au.com.renrorex.certifiedlocal.model.LocalAdapter;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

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

public class LocalsFragment extends BaseFragment implements OnMarkerClickListener, ScrollViewListener
{
	private GoogleMap googleMap;
	ListView scrollView;
	LinearLayout map_linear;
	
	/**
	 * Starts at 1 and is raised after each reply that has "results", so it names the page the next
	 * download asks for.
	 */
	public int paging = 1;
	/**
	 * Holds only the newest parsed page; each reply clears it before parsing.
	 */
	public ArrayList<OfferRewardItem> localArray = new ArrayList<OfferRewardItem>();
	
	LocalAdapter localAdapter;
	
	LayoutInflater inflater;
	
	ImageButton listBtn, mapBtn;
	ImageView list_back, map_back;
	
	/**
	 * 0 selects Config.condition and 1 Config.search_condition in download; refresh also picks the
	 * target list by it.
	 */
	int query_type;
	
	/**
	 * Runs on download's worker thread, since execute hands the reply to this handler on the
	 * calling thread; execute's result is not used, so returning null has no effect.
	 */
	ResponseHandler<String> responseHandler = new ResponseHandler<String>()
	{
		 public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException
		 {
			 localAdapter.setTransmitDone();
			 
			 BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent() ) );
			 // Only the first line of the body is read, so the JSON must arrive on a single line.
			 String temp = br.readLine();
	    	 Log.d( TAG, "responseHandler " + temp);
				
	    	 isTransmit = false;
	    	 localArray.clear();
			 try
			 {
				 JSONObject jsonObj = new JSONObject( temp );
				 // With no "results" key, paging stays put and no refresh is posted.
				 if( jsonObj.has("results") )
				 {
					 JSONArray jsonArray = jsonObj.getJSONArray("results");
					 for( int i=0; i<jsonArray.length(); i++ )
					 {
						 JSONObject result = jsonArray.getJSONObject( i );
						 // getString throws JSONException when id, overallRating, company,
						 // address, lat or lon is missing, which ends the whole page: items parsed
						 // so far stay in localArray, but no refresh is posted for them.
						 JSONObject obj = result.getJSONObject("business");
						 Log.d( TAG, "Company " + obj.getString("company"));
						 OfferRewardItem item = new OfferRewardItem();
						 item.item_id = obj.getString("id");
						 item.item_distance = result.has("distance") ? result.getString("distance") : "";
						 item.item_name = obj.has("name") ? obj.getString("name") : "";
						 item.rating = result.getString("overallRating");
						 item.item_company = obj.getString("company");
						 item.item_address = obj.getString("address");
						 item.item_lat = obj.getString("lat");
						 item.item_lon = obj.getString("lon");
						 if( obj.has("location") && obj.isNull("location") == false )
						 {
							 JSONObject location = obj.getJSONObject("location");
							 // Suburb, state and postcode joined by single spaces.
							 item.postcode = location.getString("suburb") + " " + location.getString("state") + " " + location.getString("postcode");
						 }
						 
						 // Member type rule: a first category named "Petrol Stations" gives PETROL
						 // and skips memberType; otherwise a non-null memberType's name is used;
						 // otherwise it stays LITE. A business with categories [Bakery] and
						 // memberType null ends as LITE.
						 String member_type = "LITE";
						 // isNull is also true for an absent key, so a business without categories
						 // is not an error.
						 if( obj.isNull("categories") == false )
						 {
							 JSONArray categoryArr = obj.getJSONArray("categories");
							 if( categoryArr.length() > 0 )
							 {
								JSONObject category = categoryArr.getJSONObject(0);
								if( category.getString("name").equals("Petrol Stations") )
									member_type = "PETROL";
							 }
						 }
						 
						 if( member_type.equals("PETROL") == false && obj.isNull("memberType") == false )
						 {
							 JSONObject memberTypeObj =  obj.getJSONObject("memberType");
							 member_type = memberTypeObj.getString("name");
						 }
						 
						 item.item_member_type = member_type;
						 if( obj.has("featuredImage") && obj.isNull("featuredImage") == false )
						 {
							 JSONObject featuredImageObj = obj.getJSONObject("featuredImage");
							 item.item_featured = featuredImageObj.getString("thumbnailPath");
						 }
						 else
						 {
							 item.item_featured = "";
						 }
						 localArray.add( item );
					 }
					 
					 // Raised before refresh runs, so refreshes from downloads see paging of 2 or
					 // more and append rather than clear.
					 paging++;
					 // refresh touches the map and the adapter, so it runs on the main thread, on a
					 // copy that the next page's reply on this thread leaves alone.
					 final ArrayList<OfferRewardItem> page = new ArrayList<OfferRewardItem>( localArray );
					 handler.postDelayed(new Runnable() 
					 {
					      @Override
					      public void run() 
					      {
					    	  refresh( page, query_type );
					      }
					 }, 100);
				 }
			 }
			 catch( JSONException e )
			 {
				 e.printStackTrace();
				 
				 handler.postDelayed(new Runnable() 
				 {
				      @Override
				      public void run() 
				      {
				    	  
				      }
				 }, 100);
			 }
			 return null;
		 }
	};
	
	Handler handler = new Handler();
	LinearLayout.LayoutParams layoutParams;
	LinearLayout linear;
	
	@Override
	public void onStart()
	{
		super.onStart();

		// Google Analytics
	  	Tracker mGaTracker = GoogleAnalytics.getInstance(mActivity).getTracker("UA-00000000-0");
		HashMap<String, String> event1 = new HashMap<String, String>();
		event1.put(Fields.HIT_TYPE,"appview");
		event1.put(Fields.SCREEN_NAME, "Locals Screen");
		mGaTracker.send(event1);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The map fragment lives in the host activity's support fragment manager, so it is looked
		// up there, cast to whichever host type this is.
		if( mActivity instanceof MainActivity )
    	{
    		SupportMapFragment st = (SupportMapFragment) ((MainActivity)mActivity).getSupportFragmentManager().findFragmentById(R.id.local_map);
    		googleMap = st.getMap();
    	}
    	else
    	{
    		SupportMapFragment st = (SupportMapFragment) ((LocalSearchActivity)mActivity).getSupportFragmentManager().findFragmentById( R.id.local_map );
    		googleMap = st.getMap();
    	}

		// Without a map, no listeners are set and refresh skips every marker step, while the list
		// still fills.
		if( googleMap == null )
		{
			Toast.makeText(mActivity, "Please update google map. It is too old version", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Showing info window automatically for selected marker
			googleMap.setOnMarkerClickListener(this);
			googleMap.setInfoWindowAdapter(new MapDialogAdapter( mActivity ));
			
			googleMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener()
			{
				@Override
				public void onInfoWindowClick(Marker marker) 
				{
					Log.d(TAG, "onInfoWindowClick ID : " + marker.getTitle() );
					// Every marker except the current-location one is titled with its item id in
					// refresh, so the title is the id passed to downloadDetail.
					if( marker.getTitle().equals("Current Location") == false )
					{
				        if( mActivity instanceof MainActivity )
				    	{
				        	replaceSearchButton(false);
				        	
				        	detailScroll.setVisibility( View.VISIBLE );
				        	downloadDetail( marker.getTitle() );
				        }
				        else if( mActivity instanceof LocalSearchActivity )
				        {
				        	detailScroll.setVisibility( View.VISIBLE );
				        	downloadDetail( marker.getTitle() );
				        }
					}
				}
			});
		
			Log.d(TAG, "map is well loaded");
		}
	}
	
	public LocalsFragment()
	{
	}
	
	/*
     * Stores the items in the shared result lists, adds a map marker for each one
     * and refreshes the list adapter.
     */
    public void refresh(final ArrayList<OfferRewardItem> items, final int query_type )
    {
    	this.query_type = query_type;
    	localAdapter.setQueryType(query_type);
    	Log.d(TAG, "refresh");
    	// Each call first records query_type, so a following download builds its address from the
    	// same condition.
    	if( paging == 1 && googleMap != null )
    		googleMap.clear();
    	
    	// Query type 1 replaces the search list on its first fill and appends later pages, while
    	// other types append to Config.offerRewardLocal.
    	if( this.query_type == 1 && paging == 1 )
    		Config.offerRewardLocalSearch.clear();
    	
    	for( int i=0; i<items.size(); i++ )
        {
        	final OfferRewardItem item = items.get(i);
        	if( this.query_type == 1 )
            	Config.offerRewardLocalSearch.add( item );
        	else
        		Config.offerRewardLocal.add( item );
			// Add marker
        	if( googleMap != null )
        	{
    			// The camera moves to the first item of each call at zoom 11.5, tilt 25, so every
    			// new page recentres the map; the current-location pin is added at that point too
    			// when Config.currentModel is set.
    			if( i == 0 )
        		{
    				// Latitude and longitude are strings parsed with Double.parseDouble, which
    				// throws NumberFormatException on text that is not a number.
    				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition( new CameraPosition.Builder()
						.target( new LatLng(Double.parseDouble(item.item_lat), Double.parseDouble(item.item_lon)) )
						.zoom(11.5f)
						.bearing(0)
						.tilt(25)
						.build()));
    				
    				if( Config.currentModel != null )
    				{
    					googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(Config.currentModel.location_lat), 
    	        				Double.parseDouble(Config.currentModel.location_lon) ) ).title("Current Location")
    	        				.icon(BitmapDescriptorFactory.fromResource(R.drawable.current)));
    				}
        		}
    			
    			// Only PETROL gets its own icon; LITE and every other member type use the silver
    			// pin. The snippet is company and address, each followed by " --- ".
    			if( item.item_member_type.equals("PETROL") )
    			{
    				googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(item.item_lat), 
        				Double.parseDouble(item.item_lon) ) ).title(item.item_id)
        				.icon(BitmapDescriptorFactory.fromResource(R.drawable.petrol_icon))
        				.snippet( item.item_company + " --- " + item.item_address + " --- "));
        		}
        		else if( item.item_member_type.equals("LITE") )
        		{
        			googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(item.item_lat), 
        				Double.parseDouble(item.item_lon) ) ).title(item.item_id)
        				.icon(BitmapDescriptorFactory.fromResource(R.drawable.silver_pin))
        				.snippet( item.item_company + " --- " + item.item_address + " --- "));
        		}
        		else
        		{
        			googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(item.item_lat), 
        				Double.parseDouble(item.item_lon) ) ).title(item.item_id)
        				.icon(BitmapDescriptorFactory.fromResource(R.drawable.silver_pin))
        				.snippet( item.item_company + " --- " + item.item_address + " --- "));
        		}
        	}
        }
    	// Called after all markers, so the list redraws once per page.
    	localAdapter.notifyDataSetChanged();
    }
    
	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
    	View view = null;
    	try
    	{
    		// If inflation fails, the user is told, the host activity finishes and null is
    		// returned without setting up anything below.
    		view = inflater.inflate(R.layout.fragment_locals, container, false);
    	}
    	catch( Exception e )
		{
    		Toast.makeText(mActivity, "Sorry, there is a shortage of memory. Please restart the app.", Toast.LENGTH_SHORT).show();
    		mActivity.finish();
    		return view;
		}
    	catch(OutOfMemoryError e)
		{
    		Toast.makeText(mActivity, "Sorry, there is a shortage of memory. Please restart the app.", Toast.LENGTH_SHORT).show();
    		mActivity.finish();
    		return view;
		}
    	
    	// Matches the tag under which the activity keeps this fragment's stack.
    	FRAGMENT_TYPE = "TAB_B";    	
    	
    	// Looked up in the activity's layout, not this fragment's view.
    	search_button = (Button)mActivity.findViewById(R.id.search_id);
    	back_button = (Button)mActivity.findViewById(R.id.back_id);
    	
    	detailScroll = (ScrollView)view.findViewById( R.id.detailScroll );
		deal_group = (LinearLayout)view.findViewById(R.id.deal_group);
		reward_group = (LinearLayout)view.findViewById(R.id.reward_group);
		review_group = (LinearLayout)view.findViewById(R.id.review_group);
    	fav_btn = (ImageView)view.findViewById( R.id.fav_btn );
    	post_btn = (ImageView)view.findViewById( R.id.postBtn );
    	review_edit = (EditText)view.findViewById( R.id.review_edit );
    	review_edit.setTypeface(lato_light);
    	star1 = (ImageView)view.findViewById(R.id.star1);
		// The stars get ids 1 to 5 in place of their layout ids, and all share ratingListner.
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
    	
    	scrollView = (ListView)view.findViewById( R.id.scrollView );
    	// The adapter gets this fragment and the main-thread handler, and responseHandler calls
    	// its setTransmitDone when a reply arrives.
    	localAdapter = new LocalAdapter(mActivity, this, false, handler);
    	scrollView.setAdapter( localAdapter );
    	    	
        map_linear = (LinearLayout)view.findViewById( R.id.map_linear );
    	
    	layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	listBtn = (ImageButton)view.findViewById( R.id.list_selector );
    	mapBtn = (ImageButton)view.findViewById( R.id.map_selector );
    	
    	list_back = (ImageView)view.findViewById( R.id.list_back_id );
    	map_back = (ImageView)view.findViewById( R.id.map_back_id );
    	
    	// The list and map buttons toggle which of the two panels is visible and swap the red and
    	// white backgrounds to match.
    	listBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				list_back.setImageResource(R.drawable.red);
				map_back.setImageResource(R.drawable.long_white);
				
				listBtn.setSelected( true );
				mapBtn.setSelected( false );
				
				scrollView.setVisibility( View.VISIBLE );
				map_linear.setVisibility( View.GONE );
			}
		});
        
        mapBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				list_back.setImageResource(R.drawable.long_white);
				map_back.setImageResource(R.drawable.red);
				
				listBtn.setSelected( false );
				mapBtn.setSelected( true );
				
				scrollView.setVisibility( View.GONE );
				map_linear.setVisibility( View.VISIBLE );
			}
		});
        
        // The list is the panel chosen when the view is first built.
        listBtn.setSelected( true );
		mapBtn.setSelected( false );
        
        return view;
    }

	@Override
	public boolean onMarkerClick(Marker marker) 
	{
		// Returning false keeps the map's default marker click behaviour, which opens the info
		// window and centres on the marker.
		return false;
	}
	
	/**
	 * The request runs on a new thread. The offset is paging*10, e.g. paging 3 gives offset=30.
	 * The condition string is appended straight after the number. A failure is logged and lets the
	 * next page be asked for again.
	 */
	public void download()
    {
		Log.d(TAG, "download");
    	new Thread(new Runnable()
    	{
			    public void run()
			    {
			    	String mAddr = null;
			    	// A query_type other than 0 or 1 leaves mAddr null.
			    	if( query_type == 0 )
			    	{
			    		mAddr = Config.HOST + "/clientAPI/nearbyBusinesses?offset=" + paging*10 + Config.condition;
			    	}
			    	else if( query_type == 1 )
			    	{
			    		mAddr = Config.HOST + "/clientAPI/nearbyBusinesses?offset=" + paging*10 + Config.search_condition;
			    	}
			    	
			    	Log.d( TAG, "WEBSERVICE : " + mAddr );
			    	
			    	try 
			    	{
						HttpGet method = new HttpGet( mAddr );
						// The X-Requested-With header is sent with every page request.
						method.setHeader("X-Requested-With", "XMLHttpRequest");
						// The reply is handled by responseHandler on this same worker thread
						// before execute returns.
						Config.client.execute( method, responseHandler );
			    	}
			 	    catch (Exception ie) 
				 	{
						Log.d( TAG, " ERROR " + ie.getMessage() );
						// No reply came, so reaching the bottom again may ask for the page once more. Posted,
						// since the caller marks the fetch under way only after starting this thread.
						handler.post( new Runnable()
						{
							public void run()
							{
								localAdapter.setTransmitDone();
								isTransmit = false;
							}
						});
				 	}
			    }
		}).start();
    }

	/**
	 * Uses the last child of the scroll view as the content whose bottom edge is measured.
	 */
	@Override
	public void onScrollChanged(ScrollViewExt scrollView, int x, int y,	int oldx, int oldy) 
	{
    	// We take the last son in the scrollview
    	View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
    	// Distance in pixels from the visible bottom to the content's end; with a bottom of 2000,
    	// a height of 800 and a scrollY of 1150, diff is 50.
    	int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()) );
    	
    	// close to the bottom: load the next page
    	if ( !isTransmit && diff < 100 )
    	{
			// paging was raised when the last page parsed, so it already names the next one.
			download();
			Log.d(TAG, "BOTTOM REACHED !!!!");
			isTransmit = true;
    	}
	}
}
