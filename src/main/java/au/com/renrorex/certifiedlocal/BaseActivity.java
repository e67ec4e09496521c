/*
 * Gives every screen shared typefaces from the assets, a one-button alert and one reusable loading
 * dialog, and makes sure the process-wide Config.client exists. onCreate loads the fonts, then
 * calls createClient, which builds the client only on its first call. GcmBroadcastReceiver calls
 * createClient as well, so whichever runs first creates the client. showLoadingDialog and
 * dismissLoadingDialog share the progress field, and a dismiss before any show does nothing.
 */
package au.com.renrorex.certifiedlocal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Common base of the login, sign-up, forgot, gallery and search screens: fonts, alerts and the
 * loading dialog. The first screen created also creates the shared Config.client, which every
 * request of the app goes through and which keeps the session cookies.
 */
public class BaseActivity extends Activity {

	/**
	 * Loaded in onCreate, so they are null until the screen has been created.
	 */
	Typeface oswald, oswald_regular, lato_light, lato_regular;
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		oswald = Typeface.createFromAsset(getAssets(), "Oswald-Regular.ttf");
		oswald_regular = Typeface.createFromAsset(getAssets(), "Oswald-Regular.ttf");
		lato_light = Typeface.createFromAsset(getAssets(), "Lato-Light.ttf");
		lato_regular = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

		createClient();
	}

	/**
	 * One client for the whole process. Requests run on many threads at once, so it uses the
	 * thread-safe connection manager.
	 */
	static synchronized void createClient() {
		// The null check inside a synchronized static method means two callers racing at start-up
		// still build a single client.
		if (Config.client != null)
			return;
		HttpParams params = new BasicHttpParams();
		SchemeRegistry registry = new SchemeRegistry();
		// 80 and 443 are the ports used when a URL of that scheme gives none.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// Only the two registered schemes can be opened through this client's connection manager.
		Config.client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	public void showAlert(String title, String description) {
		new AlertDialog.Builder(this).setTitle(title)
				.setMessage(description)
				.setNegativeButton("OK", null) // do nothing
				.show();
	}

	/**
	 * One dialog is created lazily and reused. It cannot be dismissed by touching outside it.
	 */
	public void showLoadingDialog() {
		if (progress == null) {
			progress = new ProgressDialog(this);
			progress.setTitle("Loading");
			progress.setMessage("Please wait...");
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
		}
		// show() runs on every call, so a second call shows the same dialog again rather than
		// stacking another.
		progress.show();
	}

	/**
	 * Called from worker threads too, so the dismiss is posted to the UI thread.
	 */
	public void dismissLoadingDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The null and isShowing checks make a dismiss posted after the dialog already
				// closed, or before it was ever made, a no-op.
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
			}
		});
	}
}
