/*
 * Searches nearby businesses by name as the user types and returns the one tapped. Each keystroke
 * after the second starts a worker thread that sends a GET with the stored latitude and longitude
 * and the current text. The reply is read on that thread and then parsed on the main thread
 * through handler.post. The parse fills two parallel lists, items for the shown names and
 * tagModel_items for the models, so a row's position indexes both. A tap stores that model in
 * Config.tagModel and finishes with RESULT_OK.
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
import android.widget.Toast;

import au.com.renrorex.certifiedlocal.model.TagModel;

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
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagSearchActivity extends BaseActivity implements TextWatcher{
	final String TAG= "TagSearchActivity";
	final int SEARCH=0;
	final int PROFILE=1;
	EditText searchEdit;
	ArrayList<String> items;
	ArrayAdapter<String> adapter;
	ListView searchList;
	String lat;
	String lon;
	int type; //0 means search, 1 means go to profile page
	/**
	 * Kept in step with items: index i in both lists is the same business.
	 */
	ArrayList<TagModel> tagModel_items;
	/** Counts the searches started, so one that a later keystroke has overtaken is not sent. */
	volatile int searches;
	
	Handler handler= new Handler(){
		public void handleMessage(Message msg)
		{
			// Any message refreshes the list. The adapter must be notified on the main thread, where
			// the replies' lists are filled through post.
			adapter.notifyDataSetChanged();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_search);
		searchList= (ListView)findViewById(R.id.list);
		searchEdit = (EditText)findViewById(R.id.search_edit);
		searchEdit.setTypeface(lato_light);
		searchEdit.addTextChangedListener(this);
		
		//get data
		if(Config.locationModel != null){
			lat = Config.locationModel.location_lat;
			lon = Config.locationModel.location_lon;
		}
		else{
			lat = "0";
	    	lon = "0";
	    	
	    	Toast.makeText(this, "GPS info is needed. Please wait till GPS is ready.", Toast.LENGTH_SHORT).show();
		}
    	Log.d(TAG, " TYPE : "+type);
    	
    	items= new ArrayList<String>();
    	tagModel_items= new ArrayList<TagModel>();
		adapter = new ArrayAdapter<String>(this, R.layout.listtext, items)
		{
			 public View getView(int position, View convertView, ViewGroup parent) {
		        // Get the Item from ListView
		        View view = super.getView(position, convertView, parent);
		 
		        TextView tv = (TextView) view;
		        
		        //set font
		        tv.setTypeface(lato_light);
		        // Return the view
		        return view;
		    }
		};
		searchList.setAdapter(adapter);
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String s= items.get(position);
					// The choice is passed back through Config.tagModel; the result intent itself
					// carries nothing.
					Config.tagModel = tagModel_items.get(position);
					
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
				
				finish();
			}
			
		});
	}

	@Override
	public void onStart() {
	  super.onStart();
	  Tracker tracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");
	  HashMap<String, String> hitParameters = new HashMap<String, String>();
	  hitParameters.put("&t", "appview");
	  hitParameters.put("&cd", "Gallery Tag Search Screen");
	  tracker.send(hitParameters);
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
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.d(TAG, searchEdit.getText().toString());
		// A search starts from the third character onward. Every further keystroke starts a new
		// request; they are sent one at a time, and one overtaken by a newer keystroke not at all.
		if(searchEdit.getText().toString().length() > 2)
		searchNow();
	}
	
	ResponseHandler<String> responseHandler = new ResponseHandler<String> (){
		
		@Override
		public String handleResponse(HttpResponse response) 
				throws ClientProtocolException, IOException {
			
			BufferedReader br= new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			
			final String temp= br.readLine();
			Log.d(TAG, "RESPONSE "+temp);
			handler.post(new Runnable() { public void run() {
			//parse json obj
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(temp);
				
				// A reply without results throws and is only printed. An empty results array also
				// keeps the previous names on screen, since the lists are cleared only when there
				// is something to add.
				JSONArray jsonArray= jsonObj.getJSONArray("results");
				if(jsonArray.length() >0){
					// Both lists change on the main thread, just before the adapter is notified.
					items.clear();
					tagModel_items.clear();
					for(int i=0;i<jsonArray.length();i++)
					{
						JSONObject business= jsonArray.getJSONObject(i).getJSONObject("business");
						TagModel model = new TagModel(business.getString("id"), business.getString("company"));
						items.add(business.getString("company"));
						tagModel_items.add(model);
					}
				}
				adapter.notifyDataSetChanged();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			} });
			return null;
		}
		
	};
	
	void searchNow()
	{
		// Each search takes the next number. The request is sent only while holding the activity's
		// lock, so one at a time, and only if no newer search has started since. Example:
		// keystrokes start searches 1, 2 and 3 while 1 is sending. Searches 2 and 3 wait; 2 then
		// finds searches is 3 and sends nothing, and 3 sends.
		final int search = ++searches;
		new Thread(new Runnable ()
		{
			
			@Override
			public void run() 
			{
				// The text is read when the thread runs, not when the key was pressed, so a late
				// thread sends the newest text.
				String mAddr=Config.HOST + "/clientAPI/nearbyBusinesses?lat="+lat+"&lon="+lon+"&q="+Uri.encode(searchEdit.getText().toString());
				
				StringBuilder sb= new StringBuilder();
				
				try
				{
					HttpGet method;
					method= new HttpGet(mAddr);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					
					method.setHeader("X-Requested-With", "XMLHttpRequest");
					// execute also runs responseHandler inside the lock, so the next request waits
					// until this reply has been read.
					synchronized (TagSearchActivity.this)
					{
						if(search == searches)
							Config.client.execute(method, responseHandler);
					}
				}
				catch(Exception ie)
				{
					// A failed request is only logged; the list keeps its last results.
					Log.d(TAG," ERROR "+ie.getMessage());
				}
			}
		}).start();
	}

}
