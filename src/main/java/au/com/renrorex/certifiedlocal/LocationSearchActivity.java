/*
 * Lets the user pick a location by typing part of its name. Once the field holds more than two
 * characters, every text change starts a background request to the host's location finder, with
 * the typed text as q. The first line of the reply is parsed as a JSON array on the main thread.
 * It refills two lists: suburb names shown in the ListView, and a parallel list of LocationModel
 * objects. Tapping a row stores the matching model in Config.locationModel and finishes with
 * RESULT_OK, so the caller reads its choice from Config rather than from the result Intent.
 */
package au.com.renrorex.certifiedlocal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSearchActivity extends BaseActivity implements TextWatcher{
	final String TAG = "LocationSearchActivity";
	ListView searchList;
	EditText searchEdit;
	ArrayAdapter<String> adapter;
	/**
	 * Suburb names shown by adapter; index i here names element i of locationModel_items, because
	 * both lists are cleared together and appended in the same loop.
	 */
	ArrayList<String> items;
	ArrayList<LocationModel> locationModel_items;
	int type;
	final int SEARCH = 0,PROFILE = 1;
	/** Counts the searches started, so one that a later keystroke has overtaken is not sent. */
	volatile int searches;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_search);
		searchList = (ListView) findViewById(R.id.list);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchEdit.setTypeface(lato_light);
		searchEdit.addTextChangedListener(this);
		Log.d(TAG, " TYPE : " + type);
		items = new ArrayList<String>();
		locationModel_items = new ArrayList<LocationModel>();
		// The adapter wraps items itself, so changes to that list appear once notifyDataSetChanged
		// runs; getView only applies the lato_light typeface to each new or recycled row.
		adapter = new ArrayAdapter<String>(this,R.layout.listtext,items){

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView textView = (TextView) super.getView(position, convertView, parent);
				textView.setTypeface(lato_light);
				return textView;
			}
		};
		searchList.setAdapter(adapter);
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String s = items.get(position);
					// position indexes both lists, which works only while they keep the same
					// length and order.
					Config.locationModel = locationModel_items.get(position);
					Intent intent = new Intent();
					// The Intent carries no extras; the choice travels through
					// Config.locationModel.
					setResult(RESULT_OK, intent);
					finish();
				
			}
		});
	}

	@Override
	public void onStart() {
	    super.onStart();
	    // Runs on every start, so each return to this screen sends another appview hit under the
	    // same screen name.
	    Tracker easyTracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");

	    HashMap<String, String> hitParameters = new HashMap<String, String>();
	    hitParameters.put("&t", "appview");
	    hitParameters.put("&cd", "Location Search Screen");

	    easyTracker.send(hitParameters);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.location_search, menu);
		return true;
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.d(TAG, searchEdit.getText().toString());
		// Three characters is the threshold: typing "ab" sends nothing and "abc" starts one
		// search. Each further change starts another, including a deletion that leaves three or
		// more characters.
		if(searchEdit.getText().toString().length()>2)
			searchNow();
	}
	
	void searchNow(){
		// The network call runs off the main thread, one search at a time; the lists change and
		// the adapter is notified on the main thread, through handler.
		final int search = ++searches;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The text is read when the thread runs, not when the key was pressed, so an older
				// thread may send newer text; Uri.encode escapes spaces and reserved characters in
				// the query.
				String mAddr = Config.HOST + "/location/find?q=" + Uri.encode(searchEdit.getText().toString());

				HttpGet method = null;
				StringBuilder builder = new StringBuilder();
				
				try {
						method = new HttpGet(mAddr);
						ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
						method.setHeader("X-Requested-With", "XMLHttpRequest");
						// The lock is held for the whole request, so a newer thread waits until
						// the earlier request finishes before it checks its number.
						synchronized (LocationSearchActivity.this) {
							if (search == searches)
								Config.client.execute(method, responseHandler);
						}
						
					
					
				} catch (Exception ie) {
					Log.d(TAG, " ERROR " + ie.getMessage());
				}
			}
		}).start();
	}
	
	/**
	 * Runs on the worker thread inside execute and reads only the first line of the body, so a
	 * reply spread over several lines is parsed from its first line alone.
	 */
	ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

		@Override
		public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			final String temp = br.readLine();
			Log.d(TAG, "RESPONSE " + temp);
			// The lists and the adapter are changed only inside this posted Runnable, which keeps
			// them on the main thread.
			handler.post(new Runnable() { public void run() {
			JSONArray jsonArray;
			
			try {
				jsonArray = new JSONArray(temp);
				// An empty array leaves the previous results in place, since the lists are cleared
				// only when something came back.
				if(jsonArray.length()>0){
					items.clear();
					locationModel_items.clear();
					 for(int i=0;i<jsonArray.length();i++){
			    	        	JSONObject obj = jsonArray.getJSONObject(i);
			    	        	// Every element needs id, suburb, lat and lon; a missing key
			    	        	// throws JSONException, which leaves the entries added so far and
			    	        	// notifies no change.
			    	        	LocationModel model = new LocationModel(obj.getString("id"),obj.getString("suburb"),obj.getString("lat"),
			    	        			obj.getString("lon"));
			    	        	items.add(obj.getString("suburb"));
			    	        	locationModel_items.add(model);
								
			    	        }
				 }
				 adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			} });
			
			// The value returned through execute is ignored, so null is enough.
			return null;
		}
	};
	
	/**
	 * Created during construction on the main thread, so what is posted to it, and
	 * notifyDataSetChanged, runs on that thread's looper.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// A message sent here only redraws the list from its current contents.
			adapter.notifyDataSetChanged();
		}
		
	};
	
}
