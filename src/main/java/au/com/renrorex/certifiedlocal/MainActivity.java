/*
 * Drives the main screen: five tabs that each keep their own fragment stack, a sidebar list, and a
 * search panel. mStacks mirrors every fragment push and pop onto the framework back stack, and
 * mCurrentTab picks the stack that back presses and the search/back button use. At start a
 * location comes from a last known fix or a one-shot listener, and a timer run once after one
 * second picks it or the saved preferred location before loading nearby offers, then businesses.
 * Network calls run on worker threads through Config.client; their response handlers parse JSON
 * and report to the UI thread through handler messages, with the shared display_type telling
 * responseHandler which list a reply fills.
 */
package au.com.renrorex.certifiedlocal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import au.com.renrorex.certifiedlocal.model.HistoryModel;
import au.com.renrorex.certifiedlocal.model.RoundImageView;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeroxlab.widget.AnimationLayout;

public class MainActivity extends FragmentActivity implements AnimationLayout.Listener {

	/**
	 * Codes for the what field of messages sent to handler; the display types among them are also
	 * stored in display_type so responseHandler can tell which request a reply answers. Only the
	 * timer task sends GPS_START, NO_GPS_NO_LOCATION and NO_GPS_YES_LOCATION.
	 */
	final int GPS_START = 0;
	final int NO_GPS_NO_LOCATION = 1;
	final int NO_GPS_YES_LOCATION = 2;
	final int SEARCH_NEARBY_OFFER_DISPLAY = 3;
	final int SEARCH_LOCAL_BUSINESS_DISPLAY = 4;
	final int NEW_GPS_NEARBY_OFFER_DISPLAY = 5;
	final int NEW_GPS_LOCAL_BUSINESS_DISPLAY = 6;
	final int NO_DATA = 7;
	final int NEARBY_OffER_DISPLAY = 8;
	final int LOCAL_BUSINESS_DISPLAY = 9;
	/**
	 * Sent by transferHandler, editProfileHandler, avatarHandler and avatarHandler2 after they
	 * read the server's JSON reply.
	 */
	final int TRANSFER_SUCCESS = 10;
	final int TRANSFER_FAIL = 11;
	final int PROFILE_UPDATE_SUCCESS = 12;
	final int PROFILE_UPDATE_FAIL = 13;
	final int AVATAR_UPDATE_SUCCESS = 14;
	final int AVATAR_UPDATE_FAIL = 15;
	/**
	 * Sent by viewProfileHandler with the new point total as a String in msg.obj; the handler
	 * shows an empty total as 0 PTS.
	 */
	final int LATEST_POINT_UPDATE = 16;

	/**
	 * Request codes for startActivityForResult; onActivityResult only logs these two, while the
	 * location searches use 0 and 1 and the avatar pickers use 110 (camera) and 111 (gallery) as
	 * literals.
	 */
	final int REQEUST_OFFER_INTENT = 8;
	final int REQEUST_LOCAL_INTENT = 9;
	/**
	 * These two share the values of AVATAR_UPDATE_FAIL and LATEST_POINT_UPDATE, but they are only
	 * stored in display_type: responseHandler answers both with SEARCH_NEARBY_OFFER_DISPLAY, and
	 * the handler then reads display_type again to choose the deal or reward extra.
	 */
	final int SEARCH_NEARBY_DEAL_DISPLAY = 15;
	final int SEARCH_NEARBY_REWARD_DISPLAY = 16;

	private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1;
	private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1*1;

	/**
	 * Held as a field so MyLocationListener can call removeUpdates on the same manager after its
	 * first fix.
	 */
	LocationManager locationManager;

	/**
	 * Created on the first showLoadingDialog call and reused after that; dismissLoadingDialog
	 * hides it but keeps the instance.
	 */
	private ProgressDialog progress;
	private LinearLayout contentView;
	protected AnimationLayout mLayout;
	private TabHost mTabHost;
	/**
	 * Maps each tab tag, TAB_A to TAB_E, to its logical fragment stack; the bottom element is the
	 * tab's root and the top is the fragment on screen. Every push and pop here is paired with a
	 * fragment transaction or back-stack pop, and a stack size of 1 is what makes the header show
	 * the search button.
	 */
	private HashMap<String, Stack<Fragment>> mStacks;	
	/**
	 * Tag of the selected tab, written by the tab change listener and by code that jumps back to
	 * TAB_A; pushFragments, popFragments and replaceSearchButton look up mStacks with it, so it
	 * must be set before the first of them runs.
	 */
	private String mCurrentTab;
	/**
	 * Kept so the listener can be removed by reference once it has delivered a fix.
	 */
	MyLocationListener myLocationListener;

	/**
	 * Shows a gallery search result on top of the gallery tab. When the current tab's stack
	 * already holds two fragments the top one is popped first, so repeated searches from the
	 * gallery root replace the result instead of piling up: with [root, resultA], pushing resultB
	 * gives [root, resultB]. The fragment always goes into the tab5 container.
	 */
	public void pushGallerySearchFragments(String tag, final GallerySearchFragment fragment) {
		Log.d("MainActivity", "mStacks.get(mCurrentTab).size() " + mStacks.get(mCurrentTab).size());
		if (mStacks.get(mCurrentTab).size() == 2) {
			popFragments();
		}
		FragmentManager manager = getFragmentManager();
		mStacks.get(tag).push(fragment);
		FragmentTransaction ft = manager.beginTransaction();
		// All fragments of a tab are added under the tab's tag, so this lookup finds one of that
		// tab's fragments; hiding it leaves the new fragment as the visible one in the container.
		if (manager.findFragmentByTag(tag) != null) {
			ft.hide(manager.findFragmentByTag(tag));
		}

		ft.add(R.id.tab5, fragment,(tag));
		// Recording the add on the back stack lets popFragments undo it with popBackStack, which
		// removes the new fragment and shows the hidden one again.
		ft.addToBackStack(tag);
		ft.commit();
		
		// commit only schedules the transaction, so the refresh is posted half a second later to
		// run after the fragment is attached; Config.type and Config.value are read when the
		// runnable runs, not now.
		handler.postDelayed(new Runnable() {		
			@Override
			public void run() {
				fragment.refresh(Config.type, Config.value);
			}
		}, 500);
		
	}

	/**
	 * Pushes a fragment onto the named tab's logical stack and shows it in that tab's container,
	 * TAB_A in tab1 through TAB_E in tab5, hiding the fragment found under the tag and recording
	 * the add on the back stack. An unknown tag changes nothing, but the search/back button is
	 * still refreshed.
	 */
	public void pushFragments(String tag, Fragment fragment) {
		FragmentManager manager = getFragmentManager();
		// Reading mStacks.get(mCurrentTab) needs mCurrentTab set; during onCreate the listener
		// sets it when the first tab is added, before any root fragment is pushed.
		Log.d("MainActivity", "STACK CNT : " + mStacks.get(mCurrentTab).size());
		if (tag.equals("TAB_A")) {
			mStacks.get(tag).push(fragment);
			FragmentTransaction ft = manager.beginTransaction();
			if (manager.findFragmentByTag(tag) != null) {
				ft.hide(manager.findFragmentByTag(tag));
			}

			ft.add(R.id.tab1, fragment,(tag));
			ft.addToBackStack(tag);
			ft.commit();
		} else if (tag.equals("TAB_B")) {
			mStacks.get(tag).push(fragment);
			FragmentTransaction ft = manager.beginTransaction();
			if (manager.findFragmentByTag(tag) != null) {
				ft.hide(manager.findFragmentByTag(tag));
			}
			ft.add(R.id.tab2, fragment,(tag));

			ft.addToBackStack(tag);
			ft.commit();
		} else if (tag.equals("TAB_C")) {
			mStacks.get(tag).push(fragment);
			FragmentTransaction ft = manager.beginTransaction();
			if (manager.findFragmentByTag(tag) != null) {
				ft.hide(manager.findFragmentByTag(tag));
			}
			ft.add(R.id.tab3, fragment,(tag));

			ft.addToBackStack(tag);
			ft.commit();
		} else if (tag.equals("TAB_D")) {
			mStacks.get(tag).push(fragment);
			FragmentTransaction ft = manager.beginTransaction();
			if (manager.findFragmentByTag(tag) != null) {
				ft.hide(manager.findFragmentByTag(tag));
			}

			ft.add(R.id.tab4, fragment,(tag));
			ft.addToBackStack(tag);
			ft.commit();
		} else if (tag.equals("TAB_E")) {
			mStacks.get(tag).push(fragment);
			FragmentTransaction ft = manager.beginTransaction();
			if (manager.findFragmentByTag(tag) != null) {
				ft.hide(manager.findFragmentByTag(tag));
			}
			ft.add(R.id.tab5, fragment,(tag));

			ft.addToBackStack(tag);
			ft.commit();
		}

		// Runs after every branch so the header shows the search button only when the current tab
		// is at its root.
		replaceSearchButton();
	}

	/**
	 * Back handling in priority order: close the search panel, then close the sidebar, then let
	 * the top fragment consume the press, and only then act on the tab stack. At a tab root TAB_A
	 * asks to exit while any other tab returns to TAB_A; above a root the top fragment is popped.
	 */
	@Override
	public void onBackPressed() {
		if(searchPanel.getVisibility() == View.VISIBLE) {
			searchPanel.setVisibility(View.GONE);
		} else if (mLayout.isOpening()) {
			mLayout.closeSidebar();	
		} else {
			Log.d("MainActivity", "STACK : " + mStacks.get(mCurrentTab).size());
			// A true result means the fragment handled the press itself, so the stacks are left
			// alone; every fragment on the stacks is cast to BaseFragment here.
			if (((BaseFragment) mStacks.get(mCurrentTab).lastElement()).onBackPressed()) {

			} else {
				// Size 1 means the tab shows only its root fragment.
				if (mStacks.get(mCurrentTab).size() == 1) {
					if(mCurrentTab.equals("TAB_A")) {
						// The dialog does not block: the method returns at once, skipping the
						// button refresh, and only the Yes button finishes the activity.
						new AlertDialog.Builder(this)
						.setTitle("Confirm Exit")
						.setMessage("Are you sure you want to exit?")
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) { 						        
						    	Log.d("MainActivity", "NO");
						    }
						 })
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) { 
						    	Log.d("MainActivity", "YES");
						    	MainActivity.this.finish();
						    }
						})
						.show();
						
						return;
					} else {
						// mCurrentTab is set here as well as by the listener so the button refresh
						// below reads TAB_A's stack, and the frames are switched by hand the same
						// way the listener does.
						mCurrentTab = "TAB_A";
						mTabHost.setCurrentTab(0);
						this.tap1Panel.setVisibility(View.VISIBLE);
						this.tap2Panel.setVisibility(View.INVISIBLE);
						this.tap3Panel.setVisibility(View.INVISIBLE);
						this.tap4Panel.setVisibility(View.INVISIBLE);	
						this.tap5Panel.setVisibility(View.INVISIBLE);	
					}
				} else {
					// Pops both the logical stack and the newest back-stack entry, which re-shows
					// the fragment hidden by the matching push.
					popFragments();
					
					// The gallery root is refreshed after leaving a search result; the cast
					// expects the fragment now on top of TAB_E to be a GalleryFragment.
					if (mCurrentTab.equals("TAB_E")) {
						GalleryFragment gallery = (GalleryFragment) mStacks.get(mCurrentTab).lastElement();
						gallery.refresh();
					}
				}
				Log.d("MainActivity", "BACK CHANGE !!! current tabID " + mCurrentTab + " SIZE : " + mStacks.get(mCurrentTab).size());
				replaceSearchButton();
			}
		}
	}

	/**
	 * Removes the top of the tag's logical stack, then pops the framework back stack through the
	 * latest transaction recorded under that tag, inclusive.
	 */
	public void popSpecificFragments(String tag) {
		mStacks.get(tag).pop();
		FragmentManager manager = this.getFragmentManager();
		manager.popBackStack(tag, 
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Drops the top of the current tab's stack and pops the newest back-stack transaction; the two
	 * stay in step when that transaction is the push of the same fragment. java.util.Stack.pop
	 * throws EmptyStackException on an empty stack.
	 */
	public void popFragments() {
		mStacks.get(mCurrentTab).pop();

		FragmentManager manager = this.getFragmentManager();

		manager.popBackStack();		
		Log.d("MainActivity", "popFragments");
	}

	/**
	 * Pushes a tab's root fragment only when its stack is empty, so calling it again for a tab
	 * that already has a root does nothing.
	 */
	public void pushRootFragment(String tabId) {
		if ((mStacks.get(tabId).size() == 0)) {
			if (tabId.equals("TAB_A")) {
				pushFragments(tabId, new OffersFragment());
			} else if (tabId.equals("TAB_B")) {
				pushFragments(tabId, new LocalsFragment());
			} else if (tabId.equals("TAB_C")) {
				pushFragments(tabId, new QRCodeFragment());
			} else if (tabId.equals("TAB_D")) {
				pushFragments(tabId, new FavsFragment());
			} else if (tabId.equals("TAB_E")) {
				pushFragments(tabId, new GalleryFragment());
			}
		}
	}

	/**
	 * Inflates one tab indicator from tabs_icon and sets the given drawable as its icon; no parent
	 * is passed to inflate.
	 */
	private View createTabView(int id) {
		View view = LayoutInflater.from(this).inflate(R.layout.tabs_icon, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.tab_icon);
		imageView.setImageDrawable(getResources().getDrawable(id));
		return view;
	}

	/**
	 * Adds the five tabs in the order TAB_A to TAB_E, so tab index 0 is TAB_A and index 1 is
	 * TAB_B, as the setCurrentTab calls elsewhere expect. Every tab's content factory returns the
	 * same realtabcontent view; what a tab shows lives in the tab1 to tab5 frames that the change
	 * listener shows and hides.
	 */
	public void initializeTabs(){   
		TabHost.TabSpec spec;   
		TabHost.TabContentFactory factory = new TabHost.TabContentFactory() {   
			public View createTabContent(String tag){   
				View v = findViewById(R.id.realtabcontent);   
				return v;   
			}   
		};   

		spec = mTabHost.newTabSpec("TAB_A");
		mTabHost.setCurrentTab(1);
		spec.setContent(factory);   
		spec.setIndicator(createTabView(R.drawable.cell_offer_selector)); 
		// Adding the first tab selects it, which runs the change listener with TAB_A and so sets
		// mCurrentTab while all stacks are still empty.
		mTabHost.addTab(spec);   

		spec = mTabHost.newTabSpec("TAB_B");   
		spec.setContent(factory);   
		spec.setIndicator(createTabView(R.drawable.cell_local_selector)); 
		mTabHost.addTab(spec);   

		spec = mTabHost.newTabSpec("TAB_C");   
		spec.setContent(factory);   
		spec.setIndicator(createTabView(R.drawable.cell_scanner_selector)); 
		mTabHost.addTab(spec);   

		spec = mTabHost.newTabSpec("TAB_D");   
		spec.setContent(factory);   
		spec.setIndicator(createTabView(R.drawable.cell_fav_selector)); 
		mTabHost.addTab(spec);  
		
		spec = mTabHost.newTabSpec("TAB_E");   
		spec.setContent(factory);   
		spec.setIndicator(createTabView(R.drawable.cell_gallery_selector)); 
		mTabHost.addTab(spec);  
	}   

	/**
	 * Runs on every tab switch, including the selection made when the first tab is added. It
	 * records the tab, refreshes the search/back button and hides the search panel; once the tab
	 * has fragments it shows only that tab's frame, refreshes the root of TAB_C, TAB_D or TAB_E
	 * when the root is alone, and lets the top fragment check its depth.
	 */
	TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {  

		@Override
		public void onTabChanged(String tabId) {
			mCurrentTab = tabId;
			Log.d("MainActivity", "TAP CHANGE !!! current tabID " + mCurrentTab + " SIZE : " + mStacks.get(tabId).size());
			replaceSearchButton();
			searchPanel.setVisibility(View.GONE);
			
			Log.d("MainActivity", "tabID : " + tabId);
			// When the first tab is added its stack is still empty, so only mCurrentTab and the
			// header button change at that point.
			if (mStacks.get(tabId).size() > 0) {
				if(tabId.equals("TAB_A")){
					tap1Panel.setVisibility(View.VISIBLE);
					tap2Panel.setVisibility(View.INVISIBLE);
					tap3Panel.setVisibility(View.INVISIBLE);
					tap4Panel.setVisibility(View.INVISIBLE);	
					tap5Panel.setVisibility(View.INVISIBLE);	
				}
				if (tabId.equals("TAB_B")){
					tap1Panel.setVisibility(View.INVISIBLE);
					tap2Panel.setVisibility(View.VISIBLE);
					tap3Panel.setVisibility(View.INVISIBLE);
					tap4Panel.setVisibility(View.INVISIBLE);
					tap5Panel.setVisibility(View.INVISIBLE);
				} 
				if (tabId.equals("TAB_C")){
					tap1Panel.setVisibility(View.INVISIBLE);
					tap2Panel.setVisibility(View.INVISIBLE);
					tap3Panel.setVisibility(View.VISIBLE);
					tap4Panel.setVisibility(View.INVISIBLE);	
					tap5Panel.setVisibility(View.INVISIBLE);	
					
					// The refresh runs only when the root is the sole fragment, so the cast to the
					// root's type applies to the fragment on top; the favourites and gallery tabs
					// below follow the same rule.
					if (mStacks.get(tabId).size() == 1) {
						QRCodeFragment qrcode = (QRCodeFragment) mStacks.get(tabId).lastElement();
						qrcode.refresh();
					}
				}
				if (tabId.equals("TAB_D")){
					
					tap1Panel.setVisibility(View.INVISIBLE);
					tap2Panel.setVisibility(View.INVISIBLE);
					tap3Panel.setVisibility(View.INVISIBLE);
					tap4Panel.setVisibility(View.VISIBLE);
					tap5Panel.setVisibility(View.INVISIBLE);
					
					if (mStacks.get(tabId).size() == 1) {
						FavsFragment fav = (FavsFragment) mStacks.get(tabId).lastElement();
						fav.refresh();
					}
				}
				if (tabId.equals("TAB_E")){
					
					tap1Panel.setVisibility(View.INVISIBLE);
					tap2Panel.setVisibility(View.INVISIBLE);
					tap3Panel.setVisibility(View.INVISIBLE);
					tap4Panel.setVisibility(View.INVISIBLE);
					tap5Panel.setVisibility(View.VISIBLE);
					
					if (mStacks.get(tabId).size() == 1) {
						GalleryFragment gallery = (GalleryFragment) mStacks.get(tabId).lastElement();
						gallery.refresh();
					}
					Log.d("MainActivity", "GALLERY STACK SIZE " + mStacks.get(tabId).size());
				}

				// Check Depth 
				((BaseFragment) mStacks.get(tabId).lastElement()).checkDepth();
			}
		}
	};

	//--- Activity
	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		// Clears the static flag that onCreate sets, before the activity is torn down.
		Config.isOn = false;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config.isOn = true;

		setContentView(R.layout.activity_main);
		
		Log.d("MainActivity","Runtime.getRuntime().maxMemory() " + Runtime.getRuntime().maxMemory());
		
		// Loaded once and applied to most text views built here and in the sidebar adapter.
		lato_light = Typeface.createFromAsset(getAssets(), "Lato-Light.ttf");

		search_text = (EditText) findViewById(R.id.search_text);
		search_text.setTypeface(lato_light);
		search_button = ((Button) findViewById(R.id.search_id));
		back_button = ((Button) findViewById(R.id.back_id));
		avatarImage = (RoundImageView) findViewById(R.id.user_image);
		// Persisted user state lives in the private Certified preferences: preferred location,
		// avatar path, login flags, name, points and profile fields.
		SharedPreferences pref = getSharedPreferences("Certified", Context.MODE_PRIVATE);

		// A saved preferred location id restores profileLocationModel, which profileSavePressed
		// requires before it will send the profile.
		if (!pref.getString("prefered_location_id", "").equals("")) {
			profileLocationModel = new LocationModel(pref.getString("prefered_location_id", ""), pref.getString("prefered_location_name", ""), pref.getString("prefered_location_lat", ""), pref.getString("prefered_location_lon", ""));	
		}

		// avatar holds the file path of the last image chosen or taken, so the avatar is drawn
		// again at start.
		if (!pref.getString("avatar", "").equals("")) {
			setBitmapToImageView(pref.getString("avatar", ""));
		}

		// Offers camera or gallery as the avatar source. Camera first inserts a new MediaStore
		// image row so the capture is written to that URI, kept in the static Config.imageUri for
		// onActivityResult to read under request 110; gallery asks any image picker and returns
		// under 111.
		avatarImage.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				Log.d("MainActivity", "avatarImage");
				String[] addPhoto= {"Camera", "Gallery"};

				AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
				dialog.setTitle("Add image");
				dialog.setItems(addPhoto, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, 
							int id) {
						if (id == 0) {
							Log.d("MainActivity", "CAMERA");
							String fileName = "Camera_Example.jpg"; 
							ContentValues values = new ContentValues(); 
							values.put(MediaStore.Images.Media.TITLE, fileName); 
							values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera"); 
							Config.imageUri = MainActivity.this.getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);			
						    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						    intent.putExtra(MediaStore.EXTRA_OUTPUT, Config.imageUri);
						    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
						    startActivityForResult(intent, 110);
						}
						if (id == 1) {
							Log.d("MainActivity", "ALBUM");
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(Intent.createChooser(intent, "Select Picture"), 111);
						}
					}
				});
				dialog.setNeutralButton("cancel", 
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		user_name = (TextView) findViewById(R.id.user_name);
		user_name.setTypeface(lato_light);
		user_point = (TextView) findViewById(R.id.user_point);
		user_point.setTypeface(lato_light);

		// Name and points come from preferences only when either login flag is not "0"; otherwise
		// the header falls back to Config.facebook_first_name and Config.facebook_last_name when a
		// first name is present.
		if (pref.getString("logined", "0").equals("0") && pref.getString("authenticated", "0").equals("0")) {
			if (user_name.getText().equals("") && Config.facebook_first_name != null && !Config.facebook_first_name.equals("")) {
					user_name.setText(Config.facebook_first_name + " " + Config.facebook_last_name);
			}
			
		} else {
			String name = pref.getString("first_name", "0") + " " + pref.getString("last_name", "0");
			String points = pref.getString("points", "0");
			Log.d("MainActivity", "name : " + name + " points : " + points);
			user_name.setText(name);
			user_name.setTypeface(lato_light);
			// An empty saved total shows as "0 PTS"; "120" shows as "120 PTS".
			if (points.equals("")) {
				user_point.setText("0" + " PTS");	
			} else {
				user_point.setText(points + " PTS");	
			}
			
		}	

		// Both the area and its text open LocationSearchActivity through locationListener with
		// request code 0.
		LinearLayout location_button_area = (LinearLayout) this.findViewById(R.id.location_button_area);
		location_button_area.setOnClickListener(locationListener);
		search_location_text = (TextView) this.findViewById(R.id.location_text);
		search_location_text.setTypeface(lato_light);
		search_location_text.setOnClickListener(locationListener);

		search_offer_btn = (ImageButton) this.findViewById(R.id.search_offer_btn);

		search_deal_btn = (ImageButton) this.findViewById(R.id.search_deal_btn);
		search_local_btn = (ImageButton) this.findViewById(R.id.search_local_btn);
		// Offer is the starting search mode; the three *_pressed methods keep exactly one of the
		// three buttons selected, so the search threads always find one branch that builds a URL.
		search_offer_btn.setSelected(true);

		mLayout = (AnimationLayout) findViewById(R.id.animation_layout);
		mLayout.setListener(this);

		// The listener is attached before setup and before any tab exists so it catches the
		// selection made when the first tab is added.
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);   

		/* Change Tab */
		mTabHost.setOnTabChangedListener(listener);   

		/* Setup tab widget */
		mTabHost.setup();   

		/* Initialize stacks */
		mStacks = new HashMap<String, Stack<Fragment>>();   
		// The stacks must exist before initializeTabs, because the listener it triggers reads
		// them.
		mStacks.put("TAB_A", new Stack<Fragment>());   
		mStacks.put("TAB_B", new Stack<Fragment>());   
		mStacks.put("TAB_C", new Stack<Fragment>());   
		mStacks.put("TAB_D", new Stack<Fragment>());
		mStacks.put("TAB_E", new Stack<Fragment>());

		// The frames and search panel are looked up before initializeTabs too, since the listener
		// hides and shows them.
		tap1Panel = (FrameLayout) this.findViewById(R.id.tab1);
		tap2Panel = (FrameLayout) this.findViewById(R.id.tab2);
		tap3Panel = (FrameLayout) this.findViewById(R.id.tab3);
		tap4Panel = (FrameLayout) this.findViewById(R.id.tab4);
		tap5Panel = (FrameLayout) this.findViewById(R.id.tab5);

		searchPanel = (LinearLayout) this.findViewById(R.id.search);
		// The red image marks the selected search mode; reward starts red to match
		// search_offer_btn being selected.
		reward_btn_back = (ImageView) searchPanel.findViewById(R.id.reward_btn_back);
		deal_btn_back = (ImageView) searchPanel.findViewById(R.id.deal_btn_back);
		local_btn_back = (ImageView) searchPanel.findViewById(R.id.local_btn_back);
		reward_btn_back.setImageResource(R.drawable.red);
		deal_btn_back.setImageResource(R.drawable.long_white);
		local_btn_back.setImageResource(R.drawable.long_white);

		LinearLayout searchScroll = (LinearLayout) searchPanel.findViewById(R.id.search_scroll);

		int current_index = 0;
		LayoutInflater inflater=getLayoutInflater();
		// Builds one clickable row per Config.categories entry, each loading its icon from the
		// server; a click runs a category search in the current search mode.
		for (Category category : Config.categories) {
			RelativeLayout relativeLayout = (RelativeLayout)inflater.inflate(R.layout.category_relative,null,false);
			ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.icon);
			TextView category_name = (TextView) relativeLayout.findViewById(R.id.category_name);
			category_name.setText(category.category_name);
			category_name.setTypeface(lato_light);
			new DownloadImageTask(imageView).execute(Config.HOST_NORMAL + "/images/categories/" + category.category_id + "-off.png");

			// Copies the loop index into a final local so each row's listener keeps its own
			// position: the third row searches Config.categories.get(2).
			final int position = current_index;
			relativeLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) { 
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					// An empty location text means no location was chosen, so no request is sent
					// and an alert is shown instead.
					if (!search_location_text.getText().toString().equals("")) {
						new Thread(new Runnable(){

							@Override
							public void run() {
								String mAddr = null;
								// display_type is set before the request so responseHandler, which
								// reads the shared field when the reply arrives, fills the search
								// lists and not the tab lists. Config.search_condition keeps the
								// same parameters without the offset.
								if (search_offer_btn.isSelected()) {
									mAddr = Config.HOST + "/clientAPI/nearbyOffers?max=10&offset=0&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon + "&category=" + Config.categories.get(position).category_id + "&type=reward";
									display_type = SEARCH_NEARBY_REWARD_DISPLAY;
									Config.search_condition = "&max=10&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon + "&category=" + Config.categories.get(position).category_id + "&type=reward";

								} else if (search_deal_btn.isSelected()) {
									mAddr = Config.HOST + "/clientAPI/nearbyOffers?max=10&offset=0&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon + "&category=" + Config.categories.get(position).category_id + "&type=deal";
									display_type = SEARCH_NEARBY_DEAL_DISPLAY;
									Config.search_condition = "&max=10&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon + "&category=" + Config.categories.get(position).category_id + "&type=deal";

								} else if (search_local_btn.isSelected()) {
									display_type = SEARCH_LOCAL_BUSINESS_DISPLAY;
									mAddr = Config.HOST + "/clientAPI/nearbyBusinesses?max=10&offset=0&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon + "&category=" + Config.categories.get(position).category_id;
									Config.search_condition = "&max=10&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon + "&category=" + Config.categories.get(position).category_id;
								}

								Log.d("MainActivity", "WEBSERVICE : " + mAddr);
								try {
									HttpGet method = new HttpGet(mAddr);
									method.setHeader("X-Requested-With", "XMLHttpRequest");
									// execute blocks this worker thread and hands the reply to
									// responseHandler on it; any failure is only logged.
									Config.client.execute(method, responseHandler);
								} catch (Exception ie) {
									Log.d("MainActivity"," ERROR " + ie.getMessage());
								}
							}
						}).start();
					} else {
						showAlert("Oops", "You missed the location.");
					}		
				} 
			});


			searchScroll.addView(relativeLayout);
			current_index++;
		}




		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int i = dm.widthPixels / 5;


		// Runs after the stacks, frames and search panel exist, because adding the first tab fires
		// the listener that uses them.
		initializeTabs();   

		contentView = (LinearLayout) findViewById(R.id.content_panel);

		// Each root goes into its own container, tab1 to tab5, while mCurrentTab stays TAB_A; a
		// tab that already holds a root is skipped.
		pushRootFragment("TAB_A");
		pushRootFragment("TAB_B");
		pushRootFragment("TAB_C");
		pushRootFragment("TAB_D");
		pushRootFragment("TAB_E");

		mList = (ExpandableListView) findViewById(R.id.sidebar_list);
		mList.setGroupIndicator(null);

		// header1 supplies one title per group; getGroupCount is fixed at 8, so the array needs at
		// least eight entries.
		adapter = new ExpandableListAdapter(this, header1);

		mList.setAdapter(adapter);
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Returning true consumes the click and keeps the group from expanding; false lets the
		// list expand or collapse it as usual.
		mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

		    @Override
		    public boolean onGroupClick(ExpandableListView parent, View v, 
		                                int groupPosition, long id) {
		    	boolean result = false;
		    	switch (groupPosition) {
				case 0:
					Log.d("MainActivity","0");
					// Starts a history fetch, but the return value is decided now from what
					// earlier fetches stored: with no history yet the first click returns true and
					// the group stays shut, and once historyHandler has filled historyModel a
					// later click expands it.
					new Thread(new Runnable(){

						@Override
						public void run() {
							String mAddr = Config.HOST + "/transaction/index?offset=0&max=5&sort=dateCreated&order=desc" ;
							StringBuilder sb = new StringBuilder();
							try { 
								HttpGet method = new HttpGet(mAddr);
								method.setHeader("X-Requested-With", "XMLHttpRequest");
								Config.client.execute(method,historyHandler);
							} catch (Exception ie) {
								Log.d("MainActivity"," ERROR " + ie.getMessage());
							}
						}
					}).start();
					
					if (historyModel.size()!=0) {
						result = false;
					} else {
						result = true;	
					}
					break;
				case 1:
					Log.d("MainActivity","1");
					// About, Help and Terms open other activities and return false, so the group
					// also toggles in the list.
					Intent intent = new Intent(MainActivity.this, GeneralWebActivity.class);
					intent.putExtra("type", "about");
					MainActivity.this.startActivity(intent);
					result = false;
					break;
				case 2:
					Log.d("MainActivity","2");
					result = false;
					break;
				case 3:
					Log.d("MainActivity","3");
					result = false;
					break;
				case 4:
					Log.d("MainActivity","4");
					result = false;
					break;
				case 5:
					Log.d("MainActivity","5");
					Intent intent3 = new Intent(MainActivity.this, HelpActivity.class);
					intent3.putExtra("activated", "no");
					MainActivity.this.startActivity(intent3);
					result = false;
					break;
				case 6:
					Log.d("MainActivity","6");
					Intent intent2 = new Intent(MainActivity.this, GeneralWebActivity.class);
					intent2.putExtra("type", "terms");
					MainActivity.this.startActivity(intent2);
					result = false;
					break;
				case 7:
					
					// Logout always consumes the click. On Yes it closes and clears the active
					// com.facebook Session, creating and activating one first when none exists,
					// wipes every key in the Certified preferences, clears Config.facebook_email,
					// and replaces this activity with LoginActivity.
					new AlertDialog.Builder(MainActivity.this)
					.setTitle("Are you sure")
					.setMessage("Do you want to logout?")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) { 
					    	Log.d("MainActivity", "YES");	
					    	Session session = Session.getActiveSession();

					        if (session != null) {

					            if (!session.isClosed()) 
					                session.closeAndClearTokenInformation();

					        } else {
					        	 session = new Session(MainActivity.this);

					            Session.setActiveSession(session);

					            session.closeAndClearTokenInformation();
					        }
					        
					    	SharedPreferences pref = getSharedPreferences("Certified", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = pref.edit();
					    	edit.clear();
					    	edit.commit();		
					    	Config.facebook_email = null;
					    	Intent mainScreen = new Intent(MainActivity.this, LoginActivity.class);
							MainActivity.this.startActivity(mainScreen);
							MainActivity.this.finish();
					    }
					 })
					 .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) { 
					    	Log.d("MainActivity", "NO");	
					    }
					 })					
					.setIcon(android.R.drawable.ic_dialog_alert)					
					.show();
					
					result = true;
					
					
					break;
				default:
					result = false;
					break;
				}
		    	
		    	return result;
		    }
		});
		
		// With Google Play services present the best enabled provider is used and its last known
		// fix taken at once; otherwise updates are requested from GPS. The listener path sets
		// Config.currentModel only when a fix arrives, which the timer below checks.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if (ConnectionResult.SUCCESS == resultCode)  {
			Log.d("Location Updates", "Google Play services is available.");
			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			String bestProvider = locationManager.getBestProvider(criteria, true);
			// With every provider off there is no best one; GPS is then waited on, as without Play services.
			if (bestProvider == null) bestProvider = LocationManager.GPS_PROVIDER;

			// A last known fix fills both models right away, so the timer will find currentModel
			// set and send GPS_START.
			Location location = locationManager.getLastKnownLocation(bestProvider);
			if (location != null) {
				Config.locationModel = new LocationModel("", "", ""+location.getLatitude(), ""+location.getLongitude());
				Config.currentModel = new LocationModel("", "Current Location", ""+location.getLatitude(), ""+location.getLongitude());
				Toast.makeText(this, location.getLatitude() + "," + location.getLongitude(), Toast.LENGTH_SHORT).show();
			} else {
				myLocationListener = new MyLocationListener();
				// Zero minimum time and distance ask for the first fix as soon as possible; the
				// listener removes itself after it.
				locationManager.requestLocationUpdates(bestProvider, 0, 0, myLocationListener);
			}
		} else {
			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			myLocationListener = new MyLocationListener();
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
		}
		

		
		// The task runs once, one second from now, because its first run cancels the timer; a fix
		// that arrives later is not used for the start-up query.
		MyTimerTask myTask = new MyTimerTask();
		gpsChecker = new Timer();
		gpsChecker.schedule(myTask, 1000, 1500);

		// First launch with no preferred location and no activated flag: show help, open the
		// sidebar on the profile group, and set the flag so this happens only once.
		if (pref.getString("prefered_location_id", "").equals("") && pref.getString("activated", "").equals("")) {
			Intent intent = new Intent(this, HelpActivity.class);
			intent.putExtra("activated", "yes");
			this.startActivity(intent);
			mLayout.toggleSidebar();
			mList.expandGroup(3);

			SharedPreferences.Editor edit = pref.edit();
	    	edit.putString("activated", "yes");
	    	edit.commit();
	    	
		}
		
		// Clears the four shared offer lists in Config each time the activity is created.
		Config.offerReward.clear();
		Config.offerRewardFav.clear();
		Config.offerRewardLocal.clear();
		Config.offerRewardLocalFav.clear();
	}


	/**
	 * Sends the profile form. It needs a chosen location with an id and all five fields filled;
	 * the field views exist only after the adapter has built the profile child view. The request
	 * runs on a new thread and editProfileHandler reports the outcome.
	 */
	public void profileSavePressed(View vw) {
		if (profileLocationModel != null) {
			if (profileLocationModel == null || profileLocationModel.location_id == null) {
				showAlert("Oops", "Please choose your preferred location.");
			} else {
				if (!firstName.getText().toString().equals("") && !lastName.getText().toString().equals("") && !mobile.getText().toString().equals("") && !gender.getText().toString().equals("") && !birth.getText().toString().equals("")) {
					new Thread(new Runnable(){

						@Override
						public void run() {
							String mAddr = Config.HOST + "/clientAPI/editProfile";
							StringBuilder sb = new StringBuilder();
							try { 
								HttpPost method = new HttpPost(mAddr);

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
								nameValuePairs.add(new BasicNameValuePair("firstName", firstName.getText().toString()));
								nameValuePairs.add(new BasicNameValuePair("lastName", lastName.getText().toString()));
								nameValuePairs.add(new BasicNameValuePair("mobile", mobile.getText().toString()));
								nameValuePairs.add(new BasicNameValuePair("gender", gender.getText().toString()));
								nameValuePairs.add(new BasicNameValuePair("dob", birth.getText().toString()));
								nameValuePairs.add(new BasicNameValuePair("location.id", profileLocationModel.location_id));
								// The email pair is added only when Config.facebook_email is set.
								if (Config.facebook_email != null) {
									nameValuePairs.add(new BasicNameValuePair("email", Config.facebook_email));
								}
								method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
								method.setHeader("X-Requested-With", "XMLHttpRequest");
								Config.client.execute(method,editProfileHandler);
							} catch (Exception ie) {
								Log.d("MainActivity"," ERROR " + ie.getMessage());
							}
						}
					}).start();
				} else {
					showAlert("Oops", "Please fill up the form.");
				}		
			}
		} else {
			showAlert("Oops", "Please define the preferred location.");
		}		
	}
	
	/**
	 * Sends a point transfer as query parameters built from the two fields as typed; both must be
	 * non-empty. transferHandler reports the result.
	 */
	public void transferInterProcess() {
		Log.d("MainActivity", "transfer_email " + transfer_email.getText().toString());
		Log.d("MainActivity", "transfer_point " + transfer_point.getText().toString());
		if (!transfer_email.getText().toString().equals("") && !transfer_point.getText().toString().equals("")) {
			new Thread(new Runnable(){

				@Override
				public void run() {
					String mAddr = Config.HOST + "/clientAPI/transferPoints?email=" + transfer_email.getText().toString() + "&point=" + transfer_point.getText().toString();
					StringBuilder sb = new StringBuilder();
					try { 
						HttpGet method = new HttpGet(mAddr);
						method.setHeader("X-Requested-With", "XMLHttpRequest");
						Config.client.execute(method,transferHandler);
					} catch (Exception ie) {
						Log.d("MainActivity"," ERROR " + ie.getMessage());
					}
				}
			}).start();
		} else {
			showAlert("Oops", "Please fill up the form.");
		}
	}
	
	/**
	 * Layout click hook; the Enter key in the transfer points field reaches the same method.
	 */
	public void transferButtonPressed(View vw) {
		transferInterProcess();
	}

	/**
	 * Shows the search button at a tab root and the back button otherwise; an empty stack also
	 * falls into the otherwise case.
	 */
	public void replaceSearchButton() {
		Log.d("MainActivity", "TAP CHANGE !!! current tabID " + mCurrentTab + " SIZE : " + mStacks.get(mCurrentTab).size());
		if (mStacks.get(mCurrentTab).size() == 1) {
			search_button.setVisibility(View.VISIBLE);
			back_button.setVisibility(View.GONE); 			
		} else {
			back_button.setVisibility(View.VISIBLE);
			search_button.setVisibility(View.GONE);
		}

	}

	/**
	 * The header back button behaves exactly like the device back key.
	 */
	public void onClickBackButton(View vw) {
		onBackPressed();
	}    

	/**
	 * Keyword search in the selected mode. The keyword is checked first, then the location; the
	 * keyword is URI-encoded, and only the reward branch trims it first. The thread sets
	 * display_type before the request so responseHandler routes the reply to the search lists.
	 */
	public void searchButtonPressed(View vw) {

		if (search_text.getText().toString().equals("")) {
			showAlert("Oops", "You missed the keyword.");
		} else if (!search_location_text.getText().toString().equals("")) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			new Thread(new Runnable(){

				@Override
				public void run() {		
					String mAddr = null;
					if (search_offer_btn.isSelected()) {
						mAddr = Config.HOST + "/clientAPI/nearbyOffers?max=10&offset=0&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon + "&q=" + Uri.encode(search_text.getText().toString().trim()) + "&type=reward";
						display_type = SEARCH_NEARBY_REWARD_DISPLAY;
						Config.search_condition = "&max=10&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon + "&q=" + Uri.encode(search_text.getText().toString().trim()) + "&type=reward";

					} else if (search_deal_btn.isSelected()) {
						
						mAddr = Config.HOST + "/clientAPI/nearbyOffers?max=10&offset=0&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon + "&q=" + Uri.encode(search_text.getText().toString()) + "&type=deal";
						display_type = SEARCH_NEARBY_DEAL_DISPLAY;
						Config.search_condition = "&max=10&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon + "&q=" + Uri.encode(search_text.getText().toString()) + "&type=deal";
					} else if (search_local_btn.isSelected()) {
						mAddr = Config.HOST + "/clientAPI/nearbyBusinesses?max=10&offset=0&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon + "&q=" + Uri.encode(search_text.getText().toString());
						display_type = SEARCH_LOCAL_BUSINESS_DISPLAY;
						Config.search_condition = "&max=10&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon + "&q=" + Uri.encode(search_text.getText().toString());
					}
					
					try {
						HttpGet method = new HttpGet(mAddr);
						method.setHeader("X-Requested-With", "XMLHttpRequest");
						Config.client.execute(method, responseHandler);
					} catch (Exception ie) {
						Log.d("MainActivity"," ERROR " + ie.getMessage());
					}
				}
			}).start();
		} else {
			showAlert("Oops", "You missed the location.");
		}		
	}

	/**
	 * Builds the dialog once and reuses it on later calls; it cannot be dismissed by touching
	 * outside.
	 */
	public void showLoadingDialog() {
		if( progress == null ) {
			progress = new ProgressDialog( this );
			progress.setTitle("Loading");
			progress.setMessage("Please wait...");
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
		}
		progress.show();
	}

	public void showAlert(String title, String description) {
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(description)
		.setNegativeButton("OK", null)
		.show();
	}

	public void dismissLoadingDialog() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	/**
	 * Draws the saved avatar file at full resolution in RGB_565, which takes two bytes per pixel
	 * instead of four. The EXIF orientation is read into mat as 0, 90, 180 or 270 degrees. An
	 * unreadable file is only logged, and running out of memory shows a toast instead of crashing.
	 */
	public void setBitmapToImageView(String path) {
		int angle = 0;
		try {
			File f = new File(path);
			ExifInterface exif = new ExifInterface(f.getPath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				angle = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180){
				angle = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				angle = 270;
			}

			Matrix mat = new Matrix();
			mat.postRotate(angle);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(f), null, options);
			avatarImage.setCustomImage(bmp);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Log.w("TAG", "-- Error in setting image");
		} catch (OutOfMemoryError e) {
			Log.w("TAG", "-- OOM Error in setting image");
			Toast toast = Toast.makeText(MainActivity.this, "Sorry. Out of memory. Please restart the app", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Handles returns from the location searches (0 and 1), the two search-result activities, and
	 * the avatar pickers (111 gallery, 110 camera). Location results are read from
	 * Config.locationModel rather than from the returned intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("MainActivity", "onActivityResult : " + requestCode);
		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {				
				search_location_text.setText(Config.locationModel.location_suburb);
			}
			break;
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				profile_location_text.setText(Config.locationModel.location_suburb);
				// The profile keeps the same LocationModel object as Config.locationModel;
				// PROFILE_UPDATE_SUCCESS later saves its fields as the preferred location.
				profileLocationModel = Config.locationModel;
			}
			break;
		}

		if (requestCode ==  REQEUST_OFFER_INTENT) {
			Log.d("MainActivity", "REQEUST_OFFER_INTENT " + resultCode);
		} else if (requestCode ==  REQEUST_LOCAL_INTENT) {
			Log.d("MainActivity", "REQEUST_LOCAL_INTENT " + Build.VERSION.SDK_INT);
		}  else if (requestCode ==  111 && data != null && data.getData() != null) {
			Uri selectedImageUri = data.getData();

			if (Build.VERSION.SDK_INT < 19) {
			    // getPath falls back to the URI's own path when the MediaStore query gives no
			    // cursor.
			    final String imageFilePath = getPath(selectedImageUri);
			    final File f = new File(imageFilePath);
			try {
				Matrix mat = new Matrix();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				// inSampleSize 2 decodes at half width and half height, a quarter of the pixels.
				options.inSampleSize = 2;
				Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(f), null, options);
				avatarImage.setCustomImage(bmp);
				
				// Saving the path before the upload means the avatar is drawn again at next start
				// even if the upload fails.
				SharedPreferences pref = getSharedPreferences("Certified", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("avatar", imageFilePath);
				edit.commit();
				
				// The upload sends the file with fixed form parts; avatarHandler then links the
				// stored image to the profile.
				new Thread(new Runnable(){

					@Override
					public void run() {
						try {
							String mAddr = Config.HOST + "/image/upload";
							HttpPost method = new HttpPost(mAddr);
							MultipartEntity mpEntity = new MultipartEntity(); 
							ContentBody fBody = new FileBody(new File(imageFilePath));
							mpEntity.addPart("file", fBody);
							mpEntity.addPart("avatar", new StringBody("true"));
							mpEntity.addPart("name", new StringBody("a"));
							mpEntity.addPart("description", new StringBody("a"));
							method.setEntity(mpEntity);
							method.setHeader("X-Requested-With", "XMLHttpRequest");

							Config.client.execute(method, avatarHandler);
						} catch (Exception ie) {
							ie.printStackTrace();
						} 
					}
				}).start();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		    } else {
			try {
				ParcelFileDescriptor f = getContentResolver().openFileDescriptor(selectedImageUri, "r");
				Bitmap bmp = BitmapFactory.decodeFileDescriptor(f.getFileDescriptor());

				int w = bmp.getWidth();
				int h = bmp.getHeight();
				
				// Worked example: 1200x900 gives wf 3 and hf 2.25, so scale is 3 and the result is
				// 400x300; a 300x200 image gives scale 0.75 and is enlarged to 400x266, since the
				// casts truncate.
				float hf = h/400.f;
				float wf = w/400.f;
				
				// scale by the larger ratio so both sides fit in 400px
				double scale = wf;
				if (wf < hf)
					scale = hf;
				
				bmp =  Bitmap.createScaledBitmap(bmp, (int)(w/scale), (int)(h/scale), true);
				f.close();
				avatarImage.setCustomImage(bmp);
				
				// The shrunk image is written under the certified folder of external storage with
				// the current time in milliseconds as its name, so each pick makes a new file;
				// mkdirs changes nothing when the folder exists.
				String root = Environment.getExternalStorageDirectory().toString();
				File folder = new File(root + "/certified");
				folder.mkdirs();
				
				final String imageFilePath = root + "/certified" + "/" + System.currentTimeMillis() + ".jpg";

				try {
					File file = new File(imageFilePath);
					OutputStream outStream = new FileOutputStream(file);
					// Gallery images are stored at JPEG quality 80; the camera branch below uses
					// 50.
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
					outStream.flush();
					outStream.close();
					
					SharedPreferences pref = getSharedPreferences("Certified", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("avatar", imageFilePath);
					edit.commit();
					
					new Thread(new Runnable(){

						@Override
						public void run() {
							try {
								String mAddr = Config.HOST + "/image/upload";
								HttpPost method = new HttpPost(mAddr);
								MultipartEntity mpEntity = new MultipartEntity(); 
								ContentBody fBody = new FileBody(new File(imageFilePath));
								mpEntity.addPart("file", fBody);
								mpEntity.addPart("avatar", new StringBody("true"));
								mpEntity.addPart("name", new StringBody("a"));
								mpEntity.addPart("description", new StringBody("a"));
								method.setEntity(mpEntity);
								method.setHeader("X-Requested-With", "XMLHttpRequest");

								Config.client.execute(method, avatarHandler);
							} catch (Exception ie) {
								ie.printStackTrace();
							} 
						}
					}).start();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					Log.w("TAG", "-- Error in setting image");
				} catch (OutOfMemoryError e) {
					Log.w("TAG", "-- OOM Error in setting image");
				}
				
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		    }
			
			
		} else if (requestCode == 110 ) {
			// Camera result: the picture written to Config.imageUri is read at reduced size,
			// recompressed into a new file under the certified folder, decoded again at half that
			// size for the avatar, saved as the avatar path and uploaded.
			Log.d("MainActivity", "onActivityResult camera");			
			try {
				int angle = 0;

				String root = Environment.getExternalStorageDirectory().toString();
				File folder = new File(root + "/certified");
				folder.mkdirs();
				
				String imageFilePath = root + "/certified" + "/" + System.currentTimeMillis() + ".jpg";

				try {

					// readBitmap asks for inSampleSize 3, which BitmapFactory rounds down to a
					// power of two, so a 4000x3000 photo comes back as 2000x1500; decoding the
					// saved file with inSampleSize 2 then gives a 1000x750 avatar. If the URI
					// cannot be opened readBitmap returns null, compress throws, and the last
					// catch swallows it silently.
					Bitmap bitmap =readBitmap(Config.imageUri);
					File file = new File(imageFilePath);
					OutputStream outStream = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
					outStream.flush();
					outStream.close();
					final String cameraPath = imageFilePath;
					File f = new File(cameraPath);
					// The orientation is read from the JPEG just written, and turned into angle
					// and mat as in setBitmapToImageView.
					ExifInterface exif = new ExifInterface(f.getPath());
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);


					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						angle = 90;
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180){
						angle = 180;
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						angle = 270;
					}

					Matrix mat = new Matrix();
					mat.postRotate(angle);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					options.inPurgeable = true;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(f), null, options);

					SharedPreferences pref = getSharedPreferences("Certified", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("avatar", cameraPath);
					edit.commit();
					avatarImage.setCustomImage(bmp);	
					new Thread(new Runnable(){

						@Override
						public void run() {
							try {
								String mAddr = Config.HOST + "/image/upload";
								HttpPost method = new HttpPost(mAddr);
								MultipartEntity mpEntity = new MultipartEntity(); 
								ContentBody fBody = new FileBody(new File(cameraPath));
								mpEntity.addPart("file", fBody);
								mpEntity.addPart("avatar", new StringBody("true"));
								mpEntity.addPart("name", new StringBody("a"));
								mpEntity.addPart("description", new StringBody("a"));
								method.setEntity(mpEntity);
								method.setHeader("X-Requested-With", "XMLHttpRequest");

								Config.client.execute(method, avatarHandler);
							} catch (Exception ie) {
								ie.printStackTrace();
							} 
						}
					}).start();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					Log.w("TAG", "-- Error in setting image");
				} catch (OutOfMemoryError e) {
					Log.w("TAG", "-- OOM Error in setting image");
					Toast toast = Toast.makeText(MainActivity.this, "Sorry. Out of memory. Please restart the app", Toast.LENGTH_SHORT);
					toast.show();
				} catch (Exception ie) {
				}
				Log.d("MainActivity", "PATH " + Config.camera_path);
			} catch (OutOfMemoryError e) {
				Toast toast = Toast.makeText(MainActivity.this, "Sorry. Out of memory. Please restart the app", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Resolves a content URI to a file path by querying MediaStore's DATA column and reading the
	 * first row; a null URI gives null and a null cursor falls back to the URI's own path.
	 * managedQuery leaves the cursor to the activity to manage, so it is not closed here.
	 */
	public String getPath(Uri uri) {
		if( uri == null ) {
			return null;
		}
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if( cursor != null ){
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		return uri.getPath();
	}

	/**
	 * Decodes an image URI at reduced size in RGB_565. When opening fails, fileDescriptor stays
	 * null, the decode in finally throws NullPointerException, the generic catch logs it, and the
	 * method returns null.
	 */
	public Bitmap readBitmap(Uri selectedImage) {
	    Bitmap bm = null;
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = 3;
	    options.inPurgeable = true;
	    options.inPreferredConfig = Bitmap.Config.RGB_565;
	    AssetFileDescriptor fileDescriptor = null;
	    try {
	        fileDescriptor = this.getContentResolver().openAssetFileDescriptor( selectedImage, "r");
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            bm = BitmapFactory.decodeFileDescriptor( fileDescriptor.getFileDescriptor(), null, options);
	            fileDescriptor.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    return bm;
	}


	/**
	 * Adapter for the sidebar: a fixed eight groups, each with exactly one child. Group headers
	 * reuse convertView while child views are built fresh on each call, and building the profile
	 * and transfer children also reassigns the activity's form fields that profileSavePressed,
	 * transferInterProcess and setBirth read.
	 */
	class ExpandableListAdapter extends BaseExpandableListAdapter {

		private String[] tipsHeader;

		public ExpandableListAdapter(Context context, String[] tips) {
			tipsHeader = tips;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return webpages[groupPosition];
		}

		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		/**
		 * Builds the child for a group: 0 lists the latest history rows, 2 holds the social
		 * buttons, 3 the profile form, 4 the transfer form, and the rest an empty View. Any
		 * exception while building is swallowed and whatever rowView holds at that moment is
		 * returned.
		 */
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			System.out.println("getChildView..." + groupPosition);
			View rowView = convertView;
			Log.d("MainActivity", "groupPosition " + groupPosition);
			try {
				// Rows come from historyModel as historyHandler last left it; the adapter is never
				// notified of changes, so new rows appear the next time this child is built.
				if (groupPosition == 0) {
					rowView = new LinearLayout(MainActivity.this);
					
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);		


					for (int i = 0; i < historyModel.size(); i++) {
						HistoryModel history = historyModel.get(i);	

						View vw = vi.inflate(R.layout.transaction_cell, null);

						TextView title = (TextView) vw.findViewById(R.id.title);
						title.setText(history.title);
						// An empty title hides the title view so the row shows only description
						// and points.
						if (title.getText().toString().equals("")) {
							title.setVisibility(View.GONE);
						}
						TextView description = (TextView) vw.findViewById(R.id.description);
						description.setText(history.description);

						TextView points = (TextView) vw.findViewById(R.id.points);
						points.setText(history.points + " PTS");
						((LinearLayout) rowView).addView(vw);
					} 
					((LinearLayout) rowView).setOrientation(LinearLayout.VERTICAL);

				} else if (groupPosition == 1) {
					rowView = new View(MainActivity.this);
				} else if (groupPosition == 2) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = vi.inflate(R.layout.socialbuz_cell, null);
					TextView title = (TextView) rowView.findViewById(R.id.buzz_title);
					title.setTypeface(lato_light);

					ImageButton facebook = (ImageButton) rowView.findViewById(R.id.facebook_buz);
					facebook.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each social button opens GeneralWebActivity with its own type extra.
						Intent intent = new Intent(MainActivity.this, GeneralWebActivity.class);
						intent.putExtra("type", "facebook");
						MainActivity.this.startActivity(intent);	
						}
					});

					ImageButton twitter = (ImageButton) rowView.findViewById(R.id.twitter_buz);

					twitter.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MainActivity.this, GeneralWebActivity.class);
							intent.putExtra("type", "twitter");
							MainActivity.this.startActivity(intent);	
						}
					});

				} else if(groupPosition == 3) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = vi.inflate(R.layout.profile_layout, null);
					// Building this child reassigns profile_location_text and the form fields
					// every time, so the activity always works on the latest built views.
					profile_location_text = (TextView) rowView.findViewById(R.id.profile_location_text);

					SharedPreferences pref = getSharedPreferences("Certified", Context.MODE_PRIVATE);
					if (!pref.getString("prefered_location_name", "0").equals("0")) {
						profile_location_text.setText(pref.getString("prefered_location_name", ""));	
					}

					firstName = (EditText) rowView.findViewById(R.id.first);
					lastName = (EditText) rowView.findViewById(R.id.last);
					mobile = (EditText) rowView.findViewById(R.id.mobile);

					firstName.setTypeface(lato_light);
					lastName.setTypeface(lato_light);
					mobile.setTypeface(lato_light);

					// Male 0 Female 1
					gender = (TextView) rowView.findViewById(R.id.gender);
					gender.setTypeface(lato_light);
					gender.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The dialog starts on mSelect, which keeps the last choice across
							// openings; the text changes only on OK, though a choice made before
							// Cancel still moves mSelect.
							final String[] genderNums = {"Male", "Female"};

							new AlertDialog.Builder(MainActivity.this)
							.setTitle("Gender")
							.setSingleChoiceItems(genderNums, mSelect, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									mSelect = which;

								}
							})
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Log.d("MainActivity", "Selected " + genderNums[mSelect] );
									gender.setText(genderNums[mSelect]);
								}
							})
							.setNegativeButton("Cancel", null)
							.show();

						}
					});

					birth = (TextView) rowView.findViewById(R.id.birth);
					birth.setTypeface(lato_light);
					birth.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// TimePickerFragment is given the activity; setBirth is the activity's
							// method for writing a chosen value into birth.
							TimePickerFragment newFragment = new TimePickerFragment(MainActivity.this);
							newFragment.show(getSupportFragmentManager(), "timePicker");
						}
					});

					// Saved names win; the Config names fill a field only when its saved value is
					// empty.
					firstName.setText(pref.getString("first_name", ""));
					lastName.setText(pref.getString("last_name", ""));
					
					if (firstName.getText().toString().equals("") && Config.facebook_first_name != null && !Config.facebook_first_name.equals("")) {
							firstName.setText(Config.facebook_first_name);
					}
					
					if (lastName.getText().toString().equals("") && Config.facebook_last_name != null && !Config.facebook_last_name.equals("")) {
						lastName.setText(Config.facebook_last_name);
					}
					
					mobile.setText(pref.getString("mobile", ""));
					gender.setText(pref.getString("gender", ""));
					birth.setText(pref.getString("birth", ""));
					profile_location_text.setText(pref.getString("prefered_location_name", ""));
					profile_location_text.setTypeface(lato_light);
					
					// A saved birth value marks the profile as already completed: the extra-points
					// badge is hidden and isInitialAccount becomes true, so the next successful
					// save shows the plain thank-you instead of the 25-point one.
					extra_points_id = (ImageView) rowView.findViewById(R.id.extra_points_id);
					if (!birth.getText().toString().equals("")) {
						extra_points_id.setVisibility(View.GONE);
						isInitialAccount = true;
					}
					
					// Picks the profile location with request code 1; onActivityResult then copies
					// Config.locationModel into profileLocationModel.
					profile_location_text.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MainActivity.this, LocationSearchActivity.class);
							startActivityForResult(intent, 1);
						}
					});
					
					
				} else if(groupPosition == 4) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = vi.inflate(R.layout.transfer_layout, null);

					transfer_email = (EditText) rowView.findViewById(R.id.transfer_email);
					transfer_email.setTypeface(lato_light);
					transfer_point = (EditText) rowView.findViewById(R.id.transfer_points);	
					transfer_point.setTypeface(lato_light);
					
					// Enter on key-down submits the transfer and consumes the event; key-up and
					// other keys pass through.
					transfer_point.setImeActionLabel("Submit", KeyEvent.KEYCODE_ENTER);
					transfer_point.setOnKeyListener(new View.OnKeyListener() {
					    public boolean onKey(View v, int keyCode, KeyEvent event) {
					        // If the event is a key-down event on the "enter" button
					        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
					            (keyCode == KeyEvent.KEYCODE_ENTER)) {
					          // Perform action on key press
					        	transferInterProcess();
					          return true;
					        }
					        return false;
					    }
					});

				}  else if (groupPosition == 6) {
					rowView = new View(MainActivity.this);
				}  else {
					rowView = new View(MainActivity.this);
				}
			} catch (Exception ie) {

			}
			return rowView;
		}

		/**
		 * Every group has exactly one child, built by getChildView from the group position alone.
		 */
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		public Object getGroup(int groupPosition) {
			return tipsHeader[groupPosition];
		}

		/**
		 * Fixed to the eight sidebar entries; the click cases 0 to 7 and header1 follow the same
		 * order.
		 */
		public int getGroupCount() {
			return 8;
		}

		public long getGroupId(int groupPosition) {
			return 0;
		}

		/**
		 * Reuses convertView, sets the title from header1 and, per group, a side image, an icon
		 * and a text color: opaque red (0xffff0000) when expanded, opaque white when collapsed.
		 * The side image is resized to its drawable's intrinsic size on every call.
		 */
		public View getGroupView(final int groupPosition, boolean isExpanded, 
				View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = vi.inflate(R.layout.group_layout, null);
			}
			TextView titleView = (TextView) rowView.findViewById(R.id.titleView);
			titleView.setText(header1[groupPosition]);

			switch (groupPosition) {
			case 0: // Recent
				if (isExpanded) {
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_white);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.recent_on);
					titleView.setTextColor(0xffff0000);
				} else {
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_red);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.recent_off);
					titleView.setTextColor(0xffffffff);
				}
				break;
			case 1: // About
				if (isExpanded) {
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_red);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.sidebar_about2);
					titleView.setTextColor(0xffff0000);
				} else {
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_red);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.sidebar_about2);
					Log.d("MainActivity", "((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight() " + ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					titleView.setTextColor(0xffffffff);
				}
				break;
			case 2: // Social Buzz
				if (isExpanded) {
					titleView.setTextColor(0xffff0000);
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_white);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.sidebar_social_on);
				} else {
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_red);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.sidebar_social_off);
					titleView.setTextColor(0xffffffff);
				}
				break;
			case 3: // My profile
				if (isExpanded) {
					titleView.setTextColor(0xffff0000);
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_white);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.sidebar_profile_on);
				} else {
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_red);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.sidebar_profile_off2);
					titleView.setTextColor(0xffffffff);
				}
				break;
			case 4: // Transfer points
				if (isExpanded) {

					titleView.setTextColor(0xffff0000);
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_white);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.sidebar_transfer_on);
				} else {
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_red);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.sidebar_transfer_off2);
					titleView.setTextColor(0xffffffff);
				}
				break;
			case 5: // Help
				if (isExpanded) {
					titleView.setTextColor(0xffff0000);
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_red);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.sidebar_help2);
				} else {
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_red);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.sidebar_help2);
					titleView.setTextColor(0xffffffff);
				}
				break;
			case 6: // Terms and Conditions
				if (isExpanded) {
					titleView.setTextColor(0xffff0000);
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_red);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.sidebar_terms_off2);
				} else {
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_red);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.sidebar_terms_off2);
					titleView.setTextColor(0xffffffff);
				}
				break;
			case 7: // Logout
				if (isExpanded) {
					titleView.setTextColor(0xffff0000);
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_white);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.sidebar_logout2);
				} else {
					((ImageView) rowView.findViewById(R.id.group_image)).setImageResource(R.drawable.sidebar_red);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicWidth() , ((ImageView) rowView.findViewById(R.id.group_image)).getDrawable().getIntrinsicHeight());
					((ImageView) rowView.findViewById(R.id.group_image)).setLayoutParams(lp);
					((ImageView) rowView.findViewById(R.id.group_image2)).setImageResource(R.drawable.sidebar_logout2);
					titleView.setTextColor(0xffffffff);
				}
				break;
			}

			return rowView;
		}

		/**
		 * Ids are not stable; every group and child id is 0.
		 */
		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}

	static class ChildViewHolder {
		public WebView webView;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	//--- Search
	public void search_offer_pressed(View v) {
		// The three mode buttons act as a radio group: each handler selects its own button, clears
		// the other two, and turns its own backing image red.
		search_offer_btn.setSelected(true);
		search_local_btn.setSelected(false);
		search_deal_btn.setSelected(false);
		reward_btn_back.setImageResource(R.drawable.red);
		deal_btn_back.setImageResource(R.drawable.long_white);
		local_btn_back.setImageResource(R.drawable.long_white);
	}

	public void search_local_pressed(View v) {
		search_offer_btn.setSelected(false);
		search_local_btn.setSelected(true);
		search_deal_btn.setSelected(false);
		
		reward_btn_back.setImageResource(R.drawable.long_white);
		deal_btn_back.setImageResource(R.drawable.long_white);
		local_btn_back.setImageResource(R.drawable.red);
	}

	public void search_deal_pressed(View v) {
		search_offer_btn.setSelected(false);
		search_local_btn.setSelected(false);
		search_deal_btn.setSelected(true);
		
		reward_btn_back.setImageResource(R.drawable.long_white);
		deal_btn_back.setImageResource(R.drawable.red);
		local_btn_back.setImageResource(R.drawable.long_white);
	}

	/**
	 * Toggles the search panel. Opening it resets the search location to the device fix in
	 * Config.currentModel when one exists and clears the keyword; with no fix the earlier location
	 * and keyword stay.
	 */
	public void onClickSearchButton(View v) {
		if(searchPanel.getVisibility() == View.VISIBLE) {
			searchPanel.setVisibility(View.GONE);				
			Log.d("MainActivity", "onClickSearchButton -> gone");
		} else {
			searchPanel.setVisibility(View.VISIBLE);
			Log.d("MainActivity", "onClickSearchButton -> visible");

			if (Config.currentModel != null) {
				Config.locationModel = Config.currentModel;
				search_location_text.setText(Config.locationModel.location_suburb);
				search_text.setText("");
			}	
		}
	}

	public void onClickMenuButton(View v) {	
			mLayout.toggleSidebar();
	}

	public void emptyClick(View vw) {
	}

	/**
	 * Writes into the profile child's field, so the profile view must have been built before this
	 * is called.
	 */
	public void setBirth(String birth_string) {
		Log.d("MainActivity", "setBirth is called " + birth_string);
		birth.setText(birth_string);
	}

	/**
	 * Reports whether any running task has the given class as its base activity, comparing
	 * canonical class names ignoring case; getRunningTasks is asked for every task.
	 */
	protected Boolean isActivityRunning(Class activityClass) {
		ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

		for (ActivityManager.RunningTaskInfo task : tasks) {
			if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public void ignore(View vw) {
	}

	//-----------------------------------------
	ResponseHandler<String> historyHandler = new ResponseHandler<String>() {

		// Parses the transaction list reply on the request thread: only the first line of the body
		// is read, and historyModel is cleared and refilled with company name, type name and
		// points per entry, using "" and "0" for missing values. A malformed reply leaves the list
		// cleared or partly filled.
		@Override
		public String handleResponse(final HttpResponse response)
				throws ClientProtocolException, IOException {
			
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String temp = br.readLine();
			Log.d("MainActivity", "RESPONSE " + temp);
			try {
				historyModel.clear();
				JSONObject jObject = new JSONObject(temp);
				JSONArray jsonArray = jObject.getJSONArray("transactionInstanceList");
				for (int i = 0 ; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					String company = "";
					if (!obj.isNull("business")) {
						JSONObject business = obj.getJSONObject("business");
						company = business.isNull("company") ? "" : business.getString("company");	
					}
					
					String type = "";
					if (!obj.isNull("type")) {
						JSONObject typeObj = obj.getJSONObject("type");
						type = typeObj.isNull("name") ? "" : typeObj.getString("name");
					}
					
					Log.d("MainActivity", "COMPANY " + company);
					String points = obj.isNull("point") ? "0" : obj.getString("point");
					historyModel.add(new HistoryModel(company, type, points));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
	};
	
	/**
	 * A reply whose message is Success counts as a saved profile; any other JSON sends
	 * PROFILE_UPDATE_FAIL, and a reply that is not JSON is only logged, so the user sees no alert.
	 */
	ResponseHandler<String> editProfileHandler = new ResponseHandler<String>() {

		@Override
		public String handleResponse(final HttpResponse response)
				throws ClientProtocolException, IOException {
			
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String temp = br.readLine();
			Log.d("MainActivity", "RESPONSE " + temp);
			try {
				JSONObject jsonObj = new JSONObject(temp);
				if (jsonObj.has("message") && jsonObj.getString("message").equals("Success")) {
					Log.d("MainActivity", "TRANSFER SUCCESS");
					handler.sendEmptyMessage(PROFILE_UPDATE_SUCCESS);
				} else {
					handler.sendEmptyMessage(PROFILE_UPDATE_FAIL);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
	};

	/**
	 * Success means a success field reading "true"; getString also turns a JSON boolean true into
	 * "true". Other JSON sends TRANSFER_FAIL, and a reply that is not JSON is only logged.
	 */
	ResponseHandler<String> transferHandler = new ResponseHandler<String>() {

		@Override
		public String handleResponse(final HttpResponse response)
				throws ClientProtocolException, IOException {
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String temp = br.readLine(); 
			Log.d("MainActivity", "RESPONSE " + temp);
			try {
				JSONObject jsonObj = new JSONObject(temp);
				if (jsonObj.has("success") && jsonObj.getString("success").equals("true")) {
					Log.d("MainActivity", "TRANSFER SUCCESS");
					handler.sendEmptyMessage(TRANSFER_SUCCESS);
				} else {
					handler.sendEmptyMessage(TRANSFER_FAIL);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
	};
	

	/**
	 * Reads totalPoints from the profile reply, saves it as the points preference and posts it to
	 * the header through LATEST_POINT_UPDATE. A reply without totalPoints throws before anything
	 * is saved.
	 */
	ResponseHandler<String> viewProfileHandler = new ResponseHandler<String>() {

		@Override
		public String handleResponse(final HttpResponse response)
				throws ClientProtocolException, IOException {
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String temp = br.readLine(); 
			try {
				String point = "";
				JSONObject jsonObj = new JSONObject(temp);
				point = jsonObj.getString("totalPoints");
				
				SharedPreferences pref = getSharedPreferences("Certified", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("points", point);
				edit.commit();
				Message msg = new Message();
				msg.what = LATEST_POINT_UPDATE;
				msg.obj = point;
				handler.sendMessage(msg);
				// The flag is cleared before the reload starts, so only one reload happens per
				// completed profile. NEW_GPS_NEARBY_OFFER_DISPLAY then
				// chains the business request.
				if (isFirstAfterLoading) {
					isFirstAfterLoading = false;
					new Thread(new Runnable(){
	
						@Override
						public void run() {
							
							String mAddr = Config.HOST + "/clientAPI/nearbyOffers?max=10&offset=0&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon;
							display_type = NEW_GPS_NEARBY_OFFER_DISPLAY;
							Config.condition = "&max=10&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon;
							
							Log.d("MainActivity", "WEBSERVICE : " + mAddr);
							try {
								HttpGet method = new HttpGet(mAddr);
								
								method.setHeader("X-Requested-With", "XMLHttpRequest");
								Config.client.execute(method,responseHandler);
							} catch (Exception ie) {
								Log.d("MainActivity"," ERROR " + ie.getMessage());
							}
						}
					}).start();
				}	
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d("MainActivity", "viewProfileHandler" + temp);
			return null;
		}
	};
	

	/**
	 * Parses nearby offer and business replies; which lists it fills and which message it sends
	 * depend on display_type as read when the reply arrives. A reply without results, or any
	 * JSONException such as a missing required key, sends NO_DATA, and items added before the
	 * exception stay in their list.
	 */
	ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

		@Override
		public String handleResponse(final HttpResponse response)
				throws ClientProtocolException, IOException {
			// IOUtils.copy reads the whole body as characters and writes it out as bytes in the
			// default charset, and toString decodes them back the same way.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();	
			IOUtils.copy(new InputStreamReader(response.getEntity().getContent()), baos);
			Log.d("MainActivity", "DISPLAY TYPE " + display_type);
			Log.d("MainActivity", "RESPONSE " + baos.toString());
			
			try {
				JSONObject jObject = new JSONObject(baos.toString());
				if (jObject.has("results")) {
					JSONArray jsonArray = jObject.getJSONArray("results");
					if (display_type == NEW_GPS_NEARBY_OFFER_DISPLAY || display_type == SEARCH_NEARBY_OFFER_DISPLAY || display_type == SEARCH_NEARBY_DEAL_DISPLAY || display_type == SEARCH_NEARBY_REWARD_DISPLAY) {

						// The start-up query refills offerRewardArray for the offers tab; every
						// search refills Config.offerRewardSearchArray instead.
						if (display_type == NEW_GPS_NEARBY_OFFER_DISPLAY)  {
							offerRewardArray.clear();
						} else {
							Config.offerRewardSearchArray.clear();
						}
						
						for (int i = 0 ; i < jsonArray.length(); i++) {
							JSONObject obj2 = jsonArray.getJSONObject(i); 
							// Each result wraps an offer object beside a distance; name, type,
							// validity, business fields and the thumbnail are read from the offer.
							JSONObject obj = obj2.getJSONObject("offer");

							Log.d("MainActivity", "TITLE " + obj.getString("name"));

							OfferRewardItem item = new OfferRewardItem();

							item.item_distance = (obj2.has("distance")) ? obj2.getString("distance") : "";
							item.item_name = (obj.has("name")) ? obj.getString("name") : "";
							// type is required: a result without it throws and ends the whole
							// parse with NO_DATA.
							item.item_type = obj.getString("type");
							item.from = (obj.has("validFrom")) ? obj.getString("validFrom") : "" ;
							item.to = (obj.has("validTo")) ? obj.getString("validTo") : "";

							// Rewards show their value; other types show dealText, or price when
							// dealText is missing, null or empty. A deal with dealText null and
							// price 9.95 shows 9.95.
							if (item.item_type.equals("Reward")) {
								item.item_price = (obj.has("value")) ? obj.getString("value") : "";
							} else {
								item.item_price = (obj.has("dealText") && !obj.isNull("dealText")) ? obj.getString("dealText") : "";
								if (item.item_price.equals("")) {
									item.item_price = (obj.has("price") && !obj.isNull("price")) ? obj.getString("price") : "";
								}
							}


							if (obj.has("business")) {
								JSONObject obj3 = obj.getJSONObject("business");
								item.item_id = obj3.getString("id");
								item.item_company = obj3.getString("company");
								item.item_address = obj3.getString("address");
								if (obj3.has("location") && !obj3.isNull("location")) {
									JSONObject obj4 = obj3.getJSONObject("location");
									// postcode joins suburb, state and postcode with single
									// spaces.
									item.postcode = obj4.getString("suburb") + " " + obj4.getString("state") + " " + obj4.getString("postcode");		
								} else {
									item.postcode = "";
								}
							}

							// Only the first image's thumbnail is kept, and an empty string when
							// there are no images.
							if (obj.has("images") && !obj.isNull("images") && obj.getJSONArray("images").length() > 0) {
								JSONArray arrays = obj.getJSONArray("images");
								JSONObject image = arrays.getJSONObject(0);
								item.item_featured = image.getString("thumbnailPath");
							} else {
								item.item_featured = "";
							}
							
							Log.d("MainActivity", "item.item_company : " + item.item_company + "  item_featured : " + item.item_featured);
							
							if (display_type == NEW_GPS_NEARBY_OFFER_DISPLAY) {
								offerRewardArray.add(item);
							} else {
								Config.offerRewardSearchArray.add(item);
							}
						}

						// After the start-up offers are shown, the nearby businesses are requested
						// with NEW_GPS_LOCAL_BUSINESS_DISPLAY, which completes
						// the initial load.
						if (display_type == NEW_GPS_NEARBY_OFFER_DISPLAY) { 
							handler.sendEmptyMessage(NEW_GPS_NEARBY_OFFER_DISPLAY);

							new Thread(new Runnable(){

								@Override
								public void run() {

									String mAddr = Config.HOST + "/clientAPI/nearbyBusinesses?max=10&offset=0&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon;
									display_type = NEW_GPS_LOCAL_BUSINESS_DISPLAY;
									Config.condition = "&max=10&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon;

									try {
										HttpGet method = new HttpGet(mAddr);
										
										method.setHeader("X-Requested-With", "XMLHttpRequest");
										Config.client.execute(method,responseHandler);
									} catch (Exception ie) {
										Log.d("MainActivity"," ERROR " + ie.getMessage());
									}
								}
							}).start();
						} else {
							// Deal and reward searches also report SEARCH_NEARBY_OFFER_DISPLAY;
							// the handler tells them apart by display_type.
							handler.sendEmptyMessage(SEARCH_NEARBY_OFFER_DISPLAY);
						}
					
					} else if (display_type == NEW_GPS_LOCAL_BUSINESS_DISPLAY || display_type == SEARCH_LOCAL_BUSINESS_DISPLAY) {

						// The nearby list is cleared only when results is not empty, and the
						// search list on every search.
						if (jsonArray.length() > 0) {
							localArray.clear();	
						}	
						Config.localSearchArray.clear();

						for (int i = 0 ; i < jsonArray.length(); i++) {
							JSONObject obj2 = jsonArray.getJSONObject(i); 
							JSONObject obj = obj2.getJSONObject("business");
							Log.d("MainActivity", "Company " + obj.getString("company"));

							OfferRewardItem item = new OfferRewardItem();
							// Each result wraps a business object; distance and overallRating sit
							// beside it. id, overallRating, company, address, lat and lon are
							// required, so a result missing any of them ends the parse with
							// NO_DATA.
							item.item_id = obj.getString("id");
							item.item_distance = (obj2.has("distance")) ? obj2.getString("distance") : "";
							item.item_name = (obj.has("name")) ? obj.getString("name") : "";
							item.rating = obj2.getString("overallRating");
							item.item_company = obj.getString("company");
							item.item_address = obj.getString("address");
							item.item_lat = obj.getString("lat");
							item.item_lon = obj.getString("lon");

							if (obj.has("location") && !obj.isNull("location")) {
								JSONObject location = obj.getJSONObject("location");
								item.postcode = location.getString("suburb") + " " + location.getString("state") + " " + location.getString("postcode");
							}

							// Member type defaults to LITE; a first category named Petrol Stations
							// makes it PETROL and wins over memberType, otherwise a non-null
							// memberType supplies its name. Categories [Cafe] with memberType
							// named GOLD end as GOLD.
							String member_type = "LITE";
							
							if (!obj.isNull("categories")) {
								JSONArray categoryArr = obj.getJSONArray("categories");
								if (categoryArr.length() > 0) {
									JSONObject category = categoryArr.getJSONObject(0);
									if (category.getString("name").equals("Petrol Stations")) {
										member_type = "PETROL";
									}
								}
							}
							
							if (!member_type.equals("PETROL") && !obj.isNull("memberType")) {
								JSONObject memberTypeObj = obj.getJSONObject("memberType");
								member_type = memberTypeObj.getString("name");
							}
							
							
							item.item_member_type = member_type;
							
							// Business thumbnails come from featuredImage, not from the images
							// array used for offers.
							if (obj.has("featuredImage") && !obj.isNull("featuredImage")) {
								item.item_featured = obj.getJSONObject("featuredImage").getString("thumbnailPath");
							} else {
								item.item_featured = "";
							}							
							
							if (display_type == NEW_GPS_LOCAL_BUSINESS_DISPLAY) {
								localArray.add(item);
							} else {
								Config.localSearchArray.add(item);
							} 
						}

						Log.d("MainActivity", "LOCAL_BUSINESS_DISPLAY FINISHED");



						if (display_type == NEW_GPS_LOCAL_BUSINESS_DISPLAY) {
							handler.sendEmptyMessage(NEW_GPS_LOCAL_BUSINESS_DISPLAY);
						} else {
							handler.sendEmptyMessage(SEARCH_LOCAL_BUSINESS_DISPLAY);
						}
					}		
				} else {
					// A reply without a results key counts as no data.
					handler.sendEmptyMessage(NO_DATA);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(NO_DATA);
			}
			return null;
		}
	};

	/**
	 * One-shot listener: after the first fix it stops updates and sets currentModel, which the
	 * start-up timer then takes as the search location.
	 */
	private class MyLocationListener implements LocationListener {

		/**
		 * The toast and log show latitude and longitude multiplied by a million, so -33.5 appears
		 * as -3.35E7.
		 */
		public void onLocationChanged(Location location) {
			String message = String.format(
					"New Location \n Longitude: %1$s \n Latitude: %2$s",
					location.getLongitude(), location.getLatitude()
					);
			Log.d("LOCATION", location.getLatitude() * 1e6 + "    " + location.getLongitude() * 1e6);
			Toast.makeText(MainActivity.this, location.getLatitude() * 1e6 + "    " + location.getLongitude() * 1e6, Toast.LENGTH_LONG).show();
			locationManager.removeUpdates(MainActivity.this.myLocationListener);
			Config.currentModel = new LocationModel("", "Current Location", ""+location.getLatitude(), ""+location.getLongitude());

		}

		public void onStatusChanged(String s, int i, Bundle b) {

		}

		/**
		 * Only a toast is shown; the listener stays registered.
		 */
		public void onProviderDisabled(String s) {
			Toast.makeText( MainActivity.this, "Provider disabled by the user. GPS turned off", Toast.LENGTH_SHORT ).show(); 
		}

		public void onProviderEnabled(String s) {
		}
	}

	/**
	 * Opens the location search with request code 0; onActivityResult then shows the chosen suburb
	 * in the search panel.
	 */
	View.OnClickListener locationListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {	

			Intent intent = new Intent(MainActivity.this, LocationSearchActivity.class);
			startActivityForResult(intent, 0);			
		}
	};

	/**
	 * Starts the start-up load: nearby offers for the current Config.locationModel with
	 * display_type NEW_GPS_NEARBY_OFFER_DISPLAY. responseHandler shows them on the offers tab and
	 * then requests nearby businesses, so one call fills both tabs. Config.condition keeps the
	 * parameters without the offset.
	 */
	void queryOfferAndBusiness() {
		new Thread(new Runnable(){

			@Override
			public void run() {
				String mAddr = Config.HOST + "/clientAPI/nearbyOffers?max=10&offset=0&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon;
				display_type = NEW_GPS_NEARBY_OFFER_DISPLAY;
				Config.condition = "&max=10&lat=" + Config.locationModel.location_lat + "&lon=" + Config.locationModel.location_lon;
				
				Log.d("MainActivity", "WEBSERVICE : " + mAddr);
				try {
					HttpGet method = new HttpGet(mAddr);
					
					method.setHeader("X-Requested-With", "XMLHttpRequest");
					Config.client.execute(method,responseHandler);
				} catch (Exception ie) {
					Log.d("MainActivity"," ERROR " + ie.getMessage());
				}
			}
		}).start();
	}

	@Override
	public void onSidebarOpened() {
	}

	@Override
	public void onSidebarClosed() {
	}

	@Override
	public boolean onContentTouchedWhenOpening() {
		return false;
	}

	/**
	 * Runs on the Timer's own thread, so it only touches Config and preferences and posts its
	 * result to handler for the UI work.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {


			Log.d("MainActivity", "MyTimerTask Config.location = " + Config.locationModel);
			// Cancelling on the first run means the task never repeats despite its 1.5 second
			// period.
			gpsChecker.cancel();
			// Without a device fix, a saved preferred location name selects that location's saved
			// coordinates; with neither, the user is sent to the profile to set one.
			if (Config.currentModel == null) {
				SharedPreferences pref = getSharedPreferences("Certified", Context.MODE_PRIVATE);

				if (!pref.getString("prefered_location_name", "0").equals("0")) {
					Config.locationModel = new LocationModel("", "", pref.getString("prefered_location_lat", "0"), pref.getString("prefered_location_lon", "0"));
					handler.sendEmptyMessage(NO_GPS_YES_LOCATION);
				} else {
					handler.sendEmptyMessage(NO_GPS_NO_LOCATION);
				}
			} else {
				Config.locationModel = Config.currentModel;
				handler.sendEmptyMessage(GPS_START);
			}


		}

	}

	/**
	 * Created on the main thread with that thread's looper, so every message from the worker
	 * threads and the timer is handled on the UI thread; each branch answers one code.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == GPS_START) {
				Log.d("MainActivity", "GPS_START");
				queryOfferAndBusiness();
			} else if (msg.what == NO_GPS_NO_LOCATION) {				
				// The sidebar opens on the profile group (3) so a location can be set.
				Toast.makeText(MainActivity.this, "Please set up the prefered location in the profile section.", Toast.LENGTH_SHORT).show();
				mLayout.toggleSidebar();
				mList.expandGroup(3);
			} else if (msg.what == NO_GPS_YES_LOCATION) {
				showAlert("Please note", "The information displayed is being retrieved by Preferred Location. Please check your device's GPS settings.");
				queryOfferAndBusiness();
			} else if (msg.what == NO_DATA) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				Toast.makeText(MainActivity.this, "No item", Toast.LENGTH_SHORT).show();
			} else if (msg.what == NEW_GPS_NEARBY_OFFER_DISPLAY) {
				
				
				// Refreshes the offers tab's root, the bottom of TAB_A's stack, with the start-up
				// offers and selects the first tab.
				if (mStacks.get("TAB_A").size() > 0) {
					OffersFragment fragment = (OffersFragment) mStacks.get("TAB_A").elementAt(0);
					fragment.refresh(offerRewardArray, 0);
				} else {
					OffersFragment fragment = (OffersFragment) mStacks.get("TAB_A").elementAt(0);
					fragment.showEmptyView();
				}
				
				
				mTabHost.setCurrentTab(0);
			} else if (msg.what == SEARCH_NEARBY_OFFER_DISPLAY) {
				if (Config.offerRewardSearchArray.size() == 0) {
					Toast.makeText(MainActivity.this, "No Items", Toast.LENGTH_SHORT).show();	
				} else {
					searchPanel.setVisibility(View.GONE);		
					Log.d("MainActivity", "!!!!!!!!!!!!!!!!!!! " +  display_type);
					// The extra tells OfferSearchActivity which mode the search used; the results
					// are left in Config.offerRewardSearchArray.
					Intent intent = new Intent(MainActivity.this, OfferSearchActivity.class);
					if (display_type == SEARCH_NEARBY_DEAL_DISPLAY) {
						intent.putExtra("type", "deal");	
					} else if (display_type == SEARCH_NEARBY_REWARD_DISPLAY) {
						intent.putExtra("type", "reward");
					}
					
					startActivityForResult(intent, REQEUST_OFFER_INTENT);
				}
			} else if (msg.what == NEW_GPS_LOCAL_BUSINESS_DISPLAY) {
				
				// Refreshes the locals tab's root with localArray; this ends the start-up chain.
				if (mStacks.get("TAB_B").size() > 0) {
					LocalsFragment fragment = (LocalsFragment) mStacks.get("TAB_B").elementAt(0);
					fragment.refresh(localArray, 0);
				}
				
			} else if (msg.what == SEARCH_LOCAL_BUSINESS_DISPLAY) {				
				if (Config.localSearchArray.size() == 0) {
					Toast.makeText(MainActivity.this, "No Items", Toast.LENGTH_SHORT).show();	
				} else {
					// Opens the business results and selects tab index 1, TAB_B, underneath them.
					Intent intent = new Intent(MainActivity.this, LocalSearchActivity.class);
					startActivityForResult(intent, REQEUST_LOCAL_INTENT);
					searchPanel.setVisibility(View.GONE);		
					mTabHost.setCurrentTab(1);	
				}
			} else if (msg.what == TRANSFER_SUCCESS) {
				// After a transfer the profile is fetched again so viewProfileHandler updates the
				// point total.
				showAlert("Thank you!", "Your points were successfully transferred.");	
				mList.collapseGroup(4);
				transfer_email.setText("");
				transfer_point.setText("");
				
				new Thread(new Runnable(){

					@Override
					public void run() {

						String mAddr = Config.HOST + "/clientAPI/viewProfile" ;
						StringBuilder sb = new StringBuilder();
						Log.d("MainActivity", "WEBSERVICE : " + mAddr);
						try { 
							HttpGet method = new HttpGet(mAddr);
							method.setHeader("X-Requested-With", "XMLHttpRequest");
							Config.client.execute(method,viewProfileHandler);
						} catch (Exception ie) {
							Log.d("MainActivity"," ERROR " + ie.getMessage());
						}
					}
				}).start();
				
			} else if (msg.what == TRANSFER_FAIL) {
				showAlert("Sorry", "It is failed.");
			} else if (msg.what == PROFILE_UPDATE_SUCCESS) {
				// The first completed profile gets the 25-point message and sets
				// isFirstAfterLoading so viewProfileHandler reloads offers once the new total
				// arrives; later saves show the plain message.
				if (isInitialAccount == false) {
					showAlert("Thank you!", "You have earned 25 points.");
					isInitialAccount = true;	
					isFirstAfterLoading = true;
				} else {
					showAlert("Thank you!", "Your profile has been successfully updated.");	
				}
				
				// profileLocationModel is non-null here because profileSavePressed sends nothing
				// without it; its fields become the preferred location the timer falls back to at
				// the next start.
				SharedPreferences pref = getSharedPreferences("Certified", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				
				edit.putString("prefered_location_name", profileLocationModel.location_suburb);
				edit.putString("prefered_location_lat", profileLocationModel.location_lat);
				edit.putString("prefered_location_lon", profileLocationModel.location_lon);
				edit.putString("prefered_location_id", profileLocationModel.location_id);
				
				edit.putString("first_name", firstName.getText().toString());
				edit.putString("last_name", lastName.getText().toString());
				edit.putString("mobile", mobile.getText().toString());
				edit.putString("gender", gender.getText().toString());
				edit.putString("birth", birth.getText().toString());		
				edit.commit();
				
				// Reads the names straight back from the just-committed preferences to refresh the
				// header.
				String name = pref.getString("first_name", "0") + " " + pref.getString("last_name", "0");
			
				user_name.setText(name);

				// Returns the screen to the offers tab with the sidebar closed, setting
				// mCurrentTab and the frames directly as onBackPressed does.
				mList.collapseGroup(3);
				mCurrentTab = "TAB_A";
				mTabHost.setCurrentTab(0);
				mLayout.closeSidebar();
				MainActivity.this.tap1Panel.setVisibility(View.VISIBLE);
				MainActivity.this.tap2Panel.setVisibility(View.INVISIBLE);
				MainActivity.this.tap3Panel.setVisibility(View.INVISIBLE);
				MainActivity.this.tap4Panel.setVisibility(View.INVISIBLE);
				MainActivity.this.tap5Panel.setVisibility(View.INVISIBLE);
				
				// Fetches the profile so viewProfileHandler refreshes the point total in the
				// header.
				new Thread(new Runnable(){

					@Override
					public void run() {
						String mAddr = Config.HOST + "/clientAPI/viewProfile" ;
						StringBuilder sb = new StringBuilder();
						Log.d("MainActivity", "WEBSERVICE : " + mAddr);
						try { 
							HttpGet method = new HttpGet(mAddr);
							method.setHeader("X-Requested-With", "XMLHttpRequest");
							Config.client.execute(method,viewProfileHandler);
						} catch (Exception ie) {
							Log.d("MainActivity"," ERROR " + ie.getMessage());
						}
					}
				}).start();
				
			} else if (msg.what == PROFILE_UPDATE_FAIL) {
				showAlert("Sorry", "It is failed.");
			} else if (msg.what == AVATAR_UPDATE_SUCCESS) {
				showAlert("Thank you!", "Your profile image has been updated.");
				Toast.makeText(MainActivity.this, "If your image has been rotated, please try again or change to landscape mode.", Toast.LENGTH_LONG).show();
			} else if (msg.what == AVATAR_UPDATE_FAIL) {
				showAlert("Update Failed", "Please change the display image to a photograph taken from the camera.");
				Toast.makeText(MainActivity.this, "If your image has been rotated, please try again or change to landscape mode.", Toast.LENGTH_SHORT).show();
			} else if (msg.what == LATEST_POINT_UPDATE) {
				// The point total arrives as a String in msg.obj; an empty one shows as 0 PTS.
				if ( ((String) msg.obj).equals("") ) {
					user_point.setText("0" + " PTS");	
				} else {
					user_point.setText((String) msg.obj + " PTS");	
				}
				
			} else {
				// Any code not matched above only hides the search panel.
				searchPanel.setVisibility(View.GONE);				
			}
		}
	};
	/**
	 * Step one of an avatar change: an upload reply with message Success carries the stored
	 * image's id in domainObject, which is then posted to editProfile as avatar.id, with
	 * avatarHandler2 reading that reply. An unsuccessful reply sends AVATAR_UPDATE_FAIL at once; a
	 * reply that is not JSON is only logged.
	 */
	ResponseHandler<String> avatarHandler = new ResponseHandler<String>() {

		@Override
		public String handleResponse(final HttpResponse response)
				throws ClientProtocolException, IOException {
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			final String temp = br.readLine();
			Log.d("MainActivity", "avatarHandler " + temp);
			try {
				JSONObject jsonObj = new JSONObject(temp);
				if (jsonObj.has("message") && jsonObj.getString("message").equals("Success")) {
					Log.d("MainActivity", "TRANSFER SUCCESS");
					final String avatar_id = jsonObj.getJSONObject("domainObject").getString("id");

					new Thread(new Runnable(){

						@Override
						public void run() {
							String mAddr = Config.HOST + "/clientAPI/editProfile" ;
							StringBuilder sb = new StringBuilder();
							try { 
								HttpPost method = new HttpPost(mAddr);

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
								nameValuePairs.add(new BasicNameValuePair("avatar.id", avatar_id));
								method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
								method.setHeader("X-Requested-With", "XMLHttpRequest");			
								Config.client.execute(method,avatarHandler2);
							} catch (Exception ie) {
								Log.d("MainActivity"," ERROR " + ie.getMessage());
							}
						}
					}).start();
					
				} else {
					handler.sendEmptyMessage(AVATAR_UPDATE_FAIL);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
	};

	/**
	 * Step two: only a Success reply from editProfile sends AVATAR_UPDATE_SUCCESS, so the
	 * thank-you waits for both requests.
	 */
	ResponseHandler<String> avatarHandler2 = new ResponseHandler<String>() {

		@Override
		public String handleResponse(final HttpResponse response)
				throws ClientProtocolException, IOException {
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String temp = br.readLine();
			Log.d("MainActivity", "avatarHandler2 " + temp);
			try {
				JSONObject jsonObj = new JSONObject(temp);
				if (jsonObj.has("message") && jsonObj.getString("message").equals("Success")) {
					handler.sendEmptyMessage(AVATAR_UPDATE_SUCCESS);
					
				} else {
					handler.sendEmptyMessage(AVATAR_UPDATE_FAIL);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
	};

	/**
	 * Views shared across methods; profile_location_text is reassigned each time the sidebar's
	 * profile child is built.
	 */
	public TextView profile_location_text;
	public TextView search_location_text;
	public LinearLayout searchPanel;
	/**
	 * Content frames for TAB_A to TAB_E; the listener leaves only the selected tab's frame
	 * visible.
	 */
	public FrameLayout tap1Panel;
	public FrameLayout tap2Panel;
	public FrameLayout tap3Panel;
	public FrameLayout tap4Panel;
	public FrameLayout tap5Panel;

	/**
	 * Timer for the one-shot start-up location check; MyTimerTask cancels it on its first run.
	 */
	Timer gpsChecker;
	/**
	 * Location chosen for the profile, restored from preferences at start or set by the profile
	 * location search.
	 */
	LocationModel profileLocationModel;
	Typeface lato_light;
	EditText search_text;
	/**
	 * Profile form fields, assigned when the sidebar builds the profile child view.
	 */
	EditText firstName;
	EditText lastName;
	EditText mobile;
	TextView gender;
	TextView birth;
	ImageView extra_points_id;

	/**
	 * Index of the last gender choice in the dialog's list; starts at 0.
	 */
	int mSelect = 0;

	Button search_button;
	Button back_button;

	/**
	 * Transfer form fields, assigned when the sidebar builds the transfer child view.
	 */
	EditText transfer_email;
	EditText transfer_point;

	TextView user_name;
	TextView user_point;

	public ImageButton search_offer_btn;
	public ImageButton search_deal_btn;
	public ImageButton search_local_btn;

	ImageView reward_btn_back;
	ImageView deal_btn_back;
	ImageView local_btn_back;

	/**
	 * Latest transaction history rows, refilled by historyHandler on a worker thread and read by
	 * the adapter when it builds the history child.
	 */
	ArrayList<HistoryModel> historyModel = new ArrayList<HistoryModel>();

	RoundImageView avatarImage; 

	/**
	 * Shared tag for the request in flight; each request thread sets it just before calling
	 * Config.client, and responseHandler reads it when the reply arrives.
	 */
	int display_type = NEW_GPS_NEARBY_OFFER_DISPLAY;
	/**
	 * Start-up offer and business lists, shown by the roots of TAB_A and TAB_B.
	 */
	public ArrayList<OfferRewardItem> offerRewardArray = new ArrayList<OfferRewardItem>();
	public ArrayList<OfferRewardItem> localArray = new ArrayList<OfferRewardItem>();

	protected String[] mStrings = {
			"",
			"",
	};

	/**
	 * One title per sidebar group, indexed by group position.
	 */
	private String[] header1 = {
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			""
	};

	private String[] webpages = {
			"",
			"",
	};

	ExpandableListView mList;
	private ExpandableListAdapter adapter;
	/**
	 * True once a profile with a saved birth value has been built or a save has succeeded; it
	 * decides between the 25-point and plain thank-you messages.
	 */
	boolean isInitialAccount;
	/**
	 * Set after the first completed profile save so the next profile reply reloads the nearby
	 * offers once, then cleared.
	 */
	boolean isFirstAfterLoading;
	static final String TAG = "MainActivity";

}
