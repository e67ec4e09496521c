/*
 * Shows one web page in a WebView, chosen by the "type" extra: terms, about, two social pages, a
 * business's reviews, map directions to a point, or a given website. Extra values such as
 * businessId, lat, lon or url are placed into the address. Links open inside the same WebView, and
 * the back button closes the screen. An unmatched type loads nothing.
 */
package au.com.renrorex.certifiedlocal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;

public class GeneralWebActivity extends Activity {

	static final String TAG = "GeneralWebActivity";
	WebView contentWeb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general_web);
		
		

		Intent intent = getIntent();
		// The intent must carry extras with a "type" string, or this line throws.
		String type = intent.getExtras().getString("type");

		contentWeb = (WebView) findViewById(R.id.webView);
		// Because the client returns false for every URL, link clicks load in this WebView instead
		// of leaving the app.
		contentWeb.setWebViewClient(new MyWebClient());

		contentWeb.getSettings().setJavaScriptEnabled(true);
		contentWeb.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom works, but the on-screen zoom buttons stay hidden.
		contentWeb.getSettings().setDisplayZoomControls(false);
		if (type.equals("terms")){
			contentWeb.loadUrl("http://app-host.example/redirect/terms?inapp=true");
		}else if (type.equals("about")){
			contentWeb.loadUrl("http://app-host.example/redirect/about?inapp=true");
		}else if (type.equals("facebook")){
			contentWeb.loadUrl("https://www.facebook.com/examplepage");
		} else if (type.equals("twitter")) {
			contentWeb.loadUrl("https://twitter.com/examplepage");
		} else if (type.equals("reviews")) {
			// The businessId extra goes into the path, and the page opens at its reviews anchor.
			contentWeb.loadUrl("http://app-host.example/business/" + intent.getExtras().getString("businessId") + "?inapp=true#reviews");
		} else if (type.equals("googlemap")) {
			contentWeb.loadUrl("http://maps.google.com/maps?daddr=" + intent.getExtras().getString("lat") + "," + intent.getExtras().getString("lon") + "&inapp=true");
		} else if (type.equals("website")) {
			Log.d(TAG, "URL " + intent.getExtras().getString("url"));
			if (intent.getExtras().getString("url").contains("http")) {
				contentWeb.loadUrl(intent.getExtras().getString("url") + "?inapp=true");
			} else {
				contentWeb.loadUrl("http://" + intent.getExtras().getString("url") + "?inapp=true");
			}
		}
	}
	@Override
	public void onStart() {
		super.onStart();  // Always call the superclass method first

		// Get tracker.
		Tracker t = GoogleAnalytics.getInstance(this).getTracker( "UA-XXXXXXXX-X");

		// Build and send a screen view.
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd","Terms/About Screen");
		t.send(hitParameters);
	}
	class MyWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "URL " + url);
			return false;
		}
	}
	public void onClickBackButton(View vw) {
		finish();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.general_web, menu);
		return true;
	}

}
