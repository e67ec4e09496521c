/*
 * Runs a tabbed screen whose only live fragment stack is "TAB_B": onCreate builds five tabs,
 * pushes a LocalsFragment into R.id.tab1 and selects that tab. Each push records the fragment in
 * mStacks and adds a back-stack entry named after the tag, so the two stay the same depth. Back
 * presses go first to the top fragment's own onBackPressed; if it does not handle them, one level
 * is popped from both stacks, and the activity finishes once only the first fragment is left.
 * Choosing any tab other than A or B finishes the activity.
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
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Stack;

public class LocalSearchActivity extends FragmentActivity {

	static final String TAG = "LocalSearchActivity";
	
	/**
	 * Built on the main thread with the activity, so runnables posted to it (the delayed refresh)
	 * run on the main thread.
	 */
	Handler handler = new Handler();
	
	LinearLayout contentView;
	FrameLayout tap1Panel;
	
	private TabHost mTabHost;
	/**
	 * Fragments pushed per tab tag, newest on top. Only "TAB_B" is ever put here, so every push
	 * and pop method needs that tag; any other tag finds null and throws.
	 */
	private HashMap<String, Stack<Fragment>> mStacks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_search);
		
    	mTabHost = (TabHost)findViewById(android.R.id.tabhost);
    	// The listener is attached before setup() and before any tab is added.
    	mTabHost.setOnTabChangedListener(listener);
        mTabHost.setup();

        mStacks = new HashMap<String, Stack<Fragment>>();

        mStacks.put("TAB_B", new Stack<Fragment>());
        
        tap1Panel = (FrameLayout)findViewById(R.id.tab1);
        
        initializeTabs();
        
        contentView = (LinearLayout)findViewById(R.id.content_panel);
        
        // Pushes the fragment before selecting index 1, which is "TAB_B" given the order in
        // initializeTabs. A recreated screen first drops the fragments put back from its saved
        // state, so the one stack entry is the one shown.
        if (savedInstanceState != null)
        	getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // mStacks must hold "TAB_B" before this call, which is why the map is filled above.
        pushLocalFragments("TAB_B", new LocalsFragment());
        mTabHost.setCurrentTab(1);
	}

	@Override
    public void onStart() {
    	super.onStart();

    	// One appview hit is sent on each onStart, so returning to the screen counts as another
    	// view.
    	Tracker mGaTracker = GoogleAnalytics.getInstance(this).getTracker("UA-00000000-0");
		HashMap<String, String> event1 = new HashMap<String, String>();
		event1.put(Fields.HIT_TYPE,"appview");
		event1.put(Fields.SCREEN_NAME, "Locals Search Screen");
		mGaTracker.send(event1);
    }
	
	/**
	 * Hides the fragment currently registered under the tag, adds the new one to R.id.tab1 under
	 * the same tag, records it in mStacks and gives it a back-stack entry of that name. Then, half
	 * a second later, the fragment is filled from Config.localSearchArray with query type 1.
	 */
	public void pushLocalFragments(final String tag, final LocalsFragment fragment) 
    {
    	FragmentManager manager = getFragmentManager();
    	Log.d(TAG, "TAG " + tag);
    	mStacks.get(tag).push(fragment);

    	FragmentTransaction ft = manager.beginTransaction();
    	if (manager.findFragmentByTag(tag) != null)
    		ft.hide(manager.findFragmentByTag(tag));
    	ft.add(R.id.tab1, fragment, tag);
    	ft.addToBackStack(tag);
    	ft.commit();
    	
    	// commit() runs later, and refresh uses the adapter made in onCreateView, so the refresh
    	// is delayed to give the transaction time to build the fragment's view first.
    	handler.postDelayed(new Runnable() 
    	{
		    @Override
		    public void run() 
		    {
		    	fragment.refresh( Config.localSearchArray, 1 );
		    }
    	}, 500);
    }
	
	/**
	 * Same push as pushLocalFragments without the refresh. Any Fragment is accepted, but
	 * onBackPressed casts the top of the stack to BaseFragment, so anything pushed here must be
	 * one.
	 */
	public void pushDetailFragments(final String tag, final Fragment fragment) 
    {
    	FragmentManager manager = getFragmentManager();
    	Log.d(TAG, "STACK CNT : " + mStacks.get("TAB_B").size());
    	mStacks.get(tag).push(fragment);
    	
    	FragmentTransaction ft = manager.beginTransaction();
    	if (manager.findFragmentByTag(tag) != null)
    		ft.hide(manager.findFragmentByTag(tag));
    	ft.add(R.id.tab1, fragment, tag);
    	ft.addToBackStack(tag);
    	ft.commit();
    }
    
	/**
	 * Inflated with no parent, so the tab widget sets the indicator's layout parameters; only the
	 * icon drawable differs between tabs.
	 */
	private View createTabView(final int id) {
		View view = LayoutInflater.from(this).inflate(R.layout.tabs_icon, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.tab_icon);
		imageView.setImageDrawable(getResources().getDrawable(id));
		return view;
	}
    
    /**
     * Tabs A and B are left to the normal tab switch; picking C, D or E closes this activity
     * instead of showing that tab.
     */
    TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() 
    {
		public void onTabChanged(String tabId) 
		{
			Log.d(TAG, "TabHost.OnTabChangeListener " + tabId);		
			if( tabId.equals("TAB_A") == true || tabId.equals("TAB_B") == true )
			{
			}
			else
			{
				LocalSearchActivity.this.finish();
			}
		}
		
    };
    
    /**
     * The order of addTab sets the indices 0 to 4 for "TAB_A" to "TAB_E", which onCreate relies on
     * when it selects index 1.
     */
    public void initializeTabs() {
		/* Setup your tab icons and content views.  Nothing special in this
		 * scope*/
		TabSpec spec = mTabHost.newTabSpec("TAB_A")
				.setContent(new TabContentFactory() 
				{
					// All five factories return the same realtabcontent view, so switching tabs
					// does not swap the content; fragments go into R.id.tab1 instead.
					public View createTabContent(String tag) {
						return findViewById(R.id.realtabcontent);
					}
				});
				
		spec.setIndicator(createTabView(R.drawable.cell_offer_selector));
		mTabHost.addTab(spec);
        
        spec = mTabHost.newTabSpec("TAB_B")
        		.setContent(new TabContentFactory() 
				{
					public View createTabContent(String tag) {
						return findViewById(R.id.realtabcontent);
					}
				});
        spec.setIndicator(createTabView(R.drawable.cell_local_selector));
        mTabHost.addTab(spec);
        
        spec = mTabHost.newTabSpec("TAB_C")
        		.setContent(new TabContentFactory() 
				{
					public View createTabContent(String tag) {
						return findViewById(R.id.realtabcontent);
					}
				});
        spec.setIndicator(createTabView(R.drawable.cell_scanner_selector));
        mTabHost.addTab(spec);
        
        spec = mTabHost.newTabSpec("TAB_D")
        		.setContent(new TabContentFactory() 
				{
					public View createTabContent(String tag) {
						return findViewById(R.id.realtabcontent);
					}
				});
        spec.setIndicator(createTabView(R.drawable.cell_fav_selector));
        mTabHost.addTab(spec);

        spec = mTabHost.newTabSpec("TAB_E")
        		.setContent(new TabContentFactory() 
				{
					public View createTabContent(String tag) {
						return findViewById(R.id.realtabcontent);
					}
				});
        spec.setIndicator(createTabView(R.drawable.cell_gallery_selector));
        mTabHost.addTab(spec);
        
	}

    @Override
    public void onBackPressed() 
    {
        // lastElement throws on an empty stack, so this needs at least the fragment pushed in
        // onCreate.
        BaseFragment fragment = (BaseFragment) mStacks.get("TAB_B").lastElement();
        if(fragment.onBackPressed() == false)
        {
        	backProcess();
        }
    }
    
    /**
     * Removes one entry from the tag's stack and the top entry of the back stack, which keeps them
     * the same depth: every entry bears the same name, so a pop by name would take them all.
     */
    public void popSpecificFragments( final String fragment_type )
    {
    	mStacks.get(fragment_type).pop();
    	FragmentManager manager = getFragmentManager();
        manager.popBackStack();
    }
    
    /**
     * Removes the top of "TAB_B" at once, while popBackStack is queued and undoes the newest
     * transaction later, showing the fragment it hid.
     */
    public void popFragments() 
    {
        mStacks.get("TAB_B").pop();

        FragmentManager manager = getFragmentManager();
        manager.popBackStack();
        
        Log.d(TAG, "popFragments");
    }
    
    public void backProcess()
    {
    	// A size of one means only the first list fragment is left, so back leaves the screen
    	// rather than emptying the container.
    	if( mStacks.get("TAB_B").size() == 1 )
    	{
    		// EXIT
    		finish();
    	}
    	else
    	{
    		// POP
    		popFragments();
    	}
    }
    
    public void onClickBackButton( View vw )
    {
    	// Sends a button tap through the same path as the system back key, so the top fragment
    	// still gets first say.
    	onBackPressed();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.local_search, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

}
