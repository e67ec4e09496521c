/*
 * Shows search results in a five-tab TabHost where only TAB_A stays on this screen; picking any
 * other tab finishes the activity. Fragments go into one container through the FragmentManager
 * back stack, and mStacks mirrors that stack for TAB_A, so every push and pop must change both in
 * step. The root OffersFragment is refreshed with Config.offerRewardSearchArray half a second
 * after it is added, in mode 1 for the "deal" type and mode 2 otherwise. Back presses go first to
 * the top fragment, then pop one level, and finish the activity when only the root remains.
 */
package au.com.renrorex.certifiedlocal;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Stack;

public class OfferSearchActivity extends FragmentActivity {
	static final String TAG = "OfferSearchActivity";
	private TabHost mTabHost;
	/**
	 * Only TAB_A gets a stack, so a push or pop with any other tag throws NullPointerException
	 * from mStacks.get.
	 */
	private HashMap<String, Stack<Fragment>> mStacks;
	LinearLayout contentView;
	FrameLayout tap1Panel;
	private String mCurrentTab;
	String type;
	/**
	 * Created with the activity on the main thread, so the delayed refresh runs there.
	 */
	Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offer_search);
		// onStart sends a second hit under another screen name, so a first launch records two
		// appviews.
		Tracker easyTracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");

	    HashMap<String, String> hitParameters = new HashMap<String, String>();
	    hitParameters.put("&t", "appview");
	    hitParameters.put("&cd", "Deal/Reward Search Screen");

	    easyTracker.send(hitParameters);
		// The extra is required: the refresh in pushOfferFragments calls type.equals, which throws
		// if it is null.
		type = getIntent().getStringExtra("type");
		
		Log.d(TAG, "SEARCH TYPE " + type);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setOnTabChangedListener(listener);
        // setup must come before addTab for a TabHost found by id, which is why it runs before
        // initializeTabs.
        mTabHost.setup(); 

        mStacks = new HashMap<String, Stack<Fragment>>();
        mStacks.put("TAB_A", new Stack<Fragment>());
        mCurrentTab = "TAB_A";
        tap1Panel = (FrameLayout) findViewById(R.id.tab1);
        initializeTabs();
        contentView = (LinearLayout) findViewById(R.id.content_panel);
        // Pushes the root fragment, so TAB_A's stack starts at size one, which backProcess treats
        // as the bottom. A recreated screen first drops the fragments put back from its saved state.
        if (savedInstanceState != null)
        	getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        pushOfferFragments(mCurrentTab,new OffersFragment());
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    Tracker easyTracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");

	    HashMap<String, String> hitParameters = new HashMap<String, String>();
	    hitParameters.put("&t", "appview");
	    hitParameters.put("&cd", "DEAL & REWARD Search Screen");

	    easyTracker.send(hitParameters);
	}
	
	public void pushOfferFragments(String tag, final OffersFragment fragment) {
		final FragmentManager manager = getFragmentManager();
		Log.d(TAG, "STACK CNT : " + mStacks.get(mCurrentTab).size());
		mStacks.get(tag).push(fragment);
        FragmentTransaction ft = manager.beginTransaction();
        // Hides the fragment found under this tag so the new one shows on top in the same
        // container. The hide and the add share one back-stack entry, so popping it removes the
        // new fragment and shows the hidden one again.
        if (manager.findFragmentByTag(tag) != null)
        ft.hide(manager.findFragmentByTag(tag));
        ft.add(R.id.tab1, fragment, tag);
        ft.addToBackStack(tag);
        // commit is scheduled rather than run at once, so the refresh below waits 500 ms instead
        // of calling the fragment now.
        ft.commit();
        handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// A type of "reward", or any value other than "deal", gives mode 2.
				if(type.equals("deal")){
					fragment.refresh(Config.offerRewardSearchArray,1);
				}else{
					fragment.refresh(Config.offerRewardSearchArray,2);
				}
			}
		}, 500);
	}
	
	/**
	 * Any Fragment is accepted here, but onBackPressed casts the top of the stack to BaseFragment,
	 * so a pushed fragment of another type makes a back press throw ClassCastException.
	 */
	public void pushDetailFragments(String tag, final Fragment fragment) {
		final FragmentManager manager = getFragmentManager();
		Log.d(TAG, "STACK CNT : " + mStacks.get(mCurrentTab).size());
		mStacks.get(tag).push(fragment);
        FragmentTransaction ft = manager.beginTransaction();
        if (manager.findFragmentByTag(tag) != null)
        ft.hide(manager.findFragmentByTag(tag));
        ft.add(R.id.tab1, fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
        
	}

	private View createTabView(int id) {
		View view = LayoutInflater.from(this).inflate(R.layout.tabs_icon, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.tab_icon);
		imageView.setImageDrawable(getResources().getDrawable(id));
		return view;
	}

	public void initializeTabs(){
        /* Setup your tab icons and content views.  Nothing special in this.. */
		TabHost.TabSpec spec = mTabHost.newTabSpec("TAB_A");
		mTabHost.setCurrentTab(1);
		spec.setContent(new TabHost.TabContentFactory() {
	        public View createTabContent(String tag) {
	        	// Every tab returns the same content view; the tabs differ only in their icons.
	        	return findViewById(R.id.realtabcontent);
	        }
	    });
        spec.setIndicator(createTabView(R.drawable.cell_offer_selector));
        mTabHost.addTab(spec);
        
        spec = mTabHost.newTabSpec("TAB_B");
        spec.setContent(new TabHost.TabContentFactory() {
	        public View createTabContent(String tag) {
	        	return findViewById(R.id.realtabcontent);
	        }
	    });
        spec.setIndicator(createTabView(R.drawable.cell_local_selector));        
        mTabHost.addTab(spec);
                
        spec = mTabHost.newTabSpec("TAB_C");
        spec.setContent(new TabHost.TabContentFactory() {
	        public View createTabContent(String tag) {
	        	return findViewById(R.id.realtabcontent);
	        }
	    });
        spec.setIndicator(createTabView(R.drawable.cell_scanner_selector));
        mTabHost.addTab(spec);
        
        spec = mTabHost.newTabSpec("TAB_D");
        spec.setContent(new TabHost.TabContentFactory() {
	        public View createTabContent(String tag) {
	        	return findViewById(R.id.realtabcontent);
	        }
	    });
        spec.setIndicator(createTabView(R.drawable.cell_fav_selector));
        mTabHost.addTab(spec);
        
        spec = mTabHost.newTabSpec("TAB_E");
        spec.setContent(new TabHost.TabContentFactory() {
	        public View createTabContent(String tag) {
	        	return findViewById(R.id.realtabcontent);
	        }
	    });
        spec.setIndicator(createTabView(R.drawable.cell_gallery_selector));
        mTabHost.addTab(spec);
    }

	TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tabId) {
			mCurrentTab = tabId;
			Log.d(TAG, "tabID : " + tabId
					);
			Log.d(TAG, "TabHost.OnTabChangeListener "
					+ tabId);
			 // Tabs B to E therefore act only as exits from this activity.
			 if(!tabId.equals("TAB_A")){
				 finish();
			}
		}
	};
	
	@Override
	public void onBackPressed() {
	 
		Log.d(TAG, "onBackPressed " + mStacks.get("TAB_A").size());
		// lastElement throws on an empty stack, which the root push in onCreate prevents. A
		// fragment that returns true has consumed the press, and nothing is popped.
		if (!((BaseFragment) mStacks.get("TAB_A").lastElement()).onBackPressed()) {
			backProcess();
		}
	}
	/**
	 * Pops the top back-stack entry and the tag's top element together; every entry is named
	 * TAB_A, so a pop by name would take them all.
	 */
	public void popSpecificFragments(String tag) {
        // A tag other than TAB_A makes mStacks.get return null, so this throws before the back
        // stack is touched.
        mStacks.get(tag).pop();
        getFragmentManager().popBackStack();
    }
	
	 public void popFragments() {
		 
	        mStacks.get("TAB_A").pop();
	        FragmentManager ft = getFragmentManager();
	        // popBackStack is asynchronous while the mirror stack shrinks at once, so the two
	        // sizes can differ until the pop runs.
	        ft.popBackStack();
	        Log.d(TAG, "popFragments");
	    }
	  
	    public void backProcess() {
	        // Size one means only the root OffersFragment is left. For example, root plus a detail
	        // fragment is 2: one back press pops to 1, and the next finishes the activity.
	        if (mStacks.get("TAB_A").size() == 1) {
	        	finish();
            } else {
            	popFragments();
            }
	    }
	
	/**
	 * Layout click handler; the clicked view is ignored, and the press follows the same path as
	 * the system back key.
	 */
	public void onClickBackButton(View vw){
		onBackPressed();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.offer_search, menu);
		return true;
	}

}
