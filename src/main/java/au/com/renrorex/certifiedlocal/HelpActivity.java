/*
 * Runs a five-page help walkthrough. onCreate decodes five help images from raw resources into
 * their views, shows a welcome overlay when "activated" is "yes", and keeps the five page layouts.
 * order holds the visible page, and the left and right buttons move it one step, showing only that
 * page's layout. Go closes only on the last page, while close works anytime. Any exception or
 * out-of-memory error during setup shows a toast and closes the screen.
 */
package au.com.renrorex.certifiedlocal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.InputStream;
import java.util.HashMap;

public class HelpActivity extends Activity {

	static final String TAG = "HelpActivity";

	ImageView help1, help2, help3, help4, help5;
	RelativeLayout layout1, layout2, layout3, layout4, layout5;
	/**
	 * Index of the visible page, kept in 0 to 4 by the left and right handlers.
	 */
	int order = 0;
	Handler handler = new Handler();
	ImageView welcome;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_help);
			
			// Each image is decoded with its own options object, and its stream is closed before
			// the bitmap is shown.
			BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inPurgeable = true;
			help1 = (ImageView) findViewById(R.id.help_imageview1);
	        InputStream is = getResources().openRawResource(R.drawable.help_1);
	        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
	        is.close();
			help1.setImageBitmap(bitmap);
			options.inBitmap = bitmap;
			
			BitmapFactory.Options options2 = new BitmapFactory.Options();
	        options2.inPurgeable = true;
			help2 = (ImageView) findViewById(R.id.help_imageview2);
	        InputStream is2 = getResources().openRawResource(R.drawable.help_2);
	        Bitmap bitmap2 = BitmapFactory.decodeStream(is2, null, options2);
	        is2.close();
			help2.setImageBitmap(bitmap2);
			options2.inBitmap = bitmap2;
			
			BitmapFactory.Options options3 = new BitmapFactory.Options();
	        options3.inPurgeable = true;
			help3 = (ImageView) findViewById(R.id.help_imageview3);
	        InputStream is3 = getResources().openRawResource(R.drawable.help_3);
	        Bitmap bitmap3 = BitmapFactory.decodeStream(is3, null, options3);
	        is3.close();
			help3.setImageBitmap(bitmap3);
			options3.inBitmap = bitmap3;
			
			BitmapFactory.Options options4 = new BitmapFactory.Options();
	        options4.inPurgeable = true;
			help4 = (ImageView) findViewById(R.id.help_imageview4);
	        InputStream is4 = getResources().openRawResource(R.drawable.help_4);
	        Bitmap bitmap4 = BitmapFactory.decodeStream(is4, null, options4);
	        is4.close();
			help4.setImageBitmap(bitmap4);
			options4.inBitmap = bitmap4;
			
			BitmapFactory.Options options5 = new BitmapFactory.Options();
	        options5.inPurgeable = true;
			help5 = (ImageView) findViewById(R.id.help_imageview5);
	        InputStream is5 = getResources().openRawResource(R.drawable.help_5);
	        Bitmap bitmap5 = BitmapFactory.decodeStream(is5, null, options5);
	        is5.close();
			help5.setImageBitmap(bitmap5);
			options5.inBitmap = bitmap5;
			
			Intent intent = getIntent();
			String activated = intent.getStringExtra("activated");
			// Without the extra, activated is null, this call throws and the catch below closes
			// the screen before the layouts are stored.
			if (activated.equals("yes")) {
				final LinearLayout welcomeLinear = (LinearLayout) findViewById(R.id.welcome_linear);
				welcomeLinear.setVisibility(View.VISIBLE);
				welcome = (ImageView) findViewById(R.id.welcome);

				welcome.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						welcomeLinear.setVisibility(View.GONE);
					}
				});
			}


			layout1 = (RelativeLayout) findViewById(R.id.help_1);
			layout2 = (RelativeLayout) findViewById(R.id.help_2);
			layout3 = (RelativeLayout) findViewById(R.id.help_3);
			layout4 = (RelativeLayout) findViewById(R.id.help_4);
			layout5 = (RelativeLayout) findViewById(R.id.help_5);
		} catch(Exception | OutOfMemoryError e) {
			Toast.makeText(this, "Please try later. There is a memory issue in this device.", Toast.LENGTH_SHORT).show();
			// finish() is posted 200 ms later instead of being called inside onCreate.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 200);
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
		hitParameters.put("&cd","Help Screen");
		t.send(hitParameters);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	public void closeClicked(View view) {
		Log.d(TAG, "closeClicked()");
		finish();
	}


	/**
	 * Moving from page 0 makes order -1, which is put back to 0 with no view change; from 3 it
	 * becomes 2 and only the third layout shows. No branch for 4 is needed because a decrement
	 * never reaches it.
	 */
	public void leftClicked(View view) {
		Log.d(TAG, "leftClicked()");
		order -= 1;
		if (order < 0) {
			order = 0;
		} else {
			if (order == 0) {
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
				layout4.setVisibility(View.GONE);
				layout5.setVisibility(View.GONE);
			} else if (order == 1) {
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.VISIBLE);
				layout3.setVisibility(View.GONE);
				layout4.setVisibility(View.GONE);
				layout5.setVisibility(View.GONE);
			} else if (order == 2) {
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.VISIBLE);
				layout4.setVisibility(View.GONE);
				layout5.setVisibility(View.GONE);
			} else if (order == 3) {
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
				layout4.setVisibility(View.VISIBLE);
				layout5.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * From page 4, order becomes 5 and is put back to 4 with no view change; from 0 it becomes 1
	 * and only the second layout shows.
	 */
	public void rightClicked(View view) {
		Log.d(TAG, "rightClicked()");
		order += 1;
		if (order > 4) {
			order = 4;
		} else {
			if (order == 1) {
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.VISIBLE);
				layout3.setVisibility(View.GONE);
				layout4.setVisibility(View.GONE);
				layout5.setVisibility(View.GONE);
			} else if (order == 2) {
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.VISIBLE);
				layout4.setVisibility(View.GONE);
				layout5.setVisibility(View.GONE);
			} else if (order == 3) {
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
				layout4.setVisibility(View.VISIBLE);
				layout5.setVisibility(View.GONE);
			} else if (order == 4) {
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
				layout4.setVisibility(View.GONE);
				layout5.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Closes the screen only when the last page, order 4, is showing.
	 */
	public void goClicked(View view) {
		Log.d(TAG, "goClicked()");
		if (order == 4) {
			finish();
		}
	}

}
