package au.com.renrorex.certifiedlocal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Test hands: the backend stand-in, waiting on the app's threads, reading its alerts. */
public class Ui {

	/** Starts the backend stand-in (once) and puts it and the app's static state back to the start. */
	public static void fresh() {
		backend.Backend.start();
		backend.Backend.reset();
		Config.state = new State();
		Config.categories.clear();
		Config.locationModel = null;
		Config.currentModel = null;
		// The client can be null here; when it exists, clearing its cookies drops any session left
		// by an earlier test, and removing every Offline interceptor ends an earlier offline().
		if (Config.client != null) {
			Config.client.getCookieStore().clear();
			Config.client.removeRequestInterceptorByClass(Offline.class);
		}
		// commit() writes synchronously, unlike apply(), so the cleared preferences are in place
		// before the test starts the app.
		RuntimeEnvironment.getApplication().getSharedPreferences("Certified", Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * From now until online() or fresh(), the app's requests to paths starting with the given one fail as a dropped
	 * connection does; until fresh(), they are counted in asks.
	 */
	public static void offline(String path) {
		BaseActivity.createClient();
		// Both counters start from zero at each call; asks counts every matching request, up or
		// down, while cuts counts only the refused ones.
		Offline.cuts = Offline.asks = 0;
		Offline.down = true;
		Config.client.addRequestInterceptor(new Offline(path));
	}

	public static void online() {
		// Only the flag changes; the interceptor stays in place and keeps counting asks.
		Offline.down = false;
	}

	/** Once one request has failed on the network that is down, brings it back. */
	public static void onlineAfterCut() {
		// At least one matching request must be made while the network is down, or waitFor times
		// out after 20 seconds.
		waitFor(() -> Offline.cuts > 0);
		online();
	}

	static class Offline implements org.apache.http.HttpRequestInterceptor {
		/**
		 * These fields are static and volatile because the app's requests run on background
		 * threads while the test thread reads and resets them; all Offline instances share them.
		 */
		static volatile int cuts, asks;
		static volatile boolean down;
		final String path;

		Offline(String path) {
			this.path = path;
		}

		public void process(org.apache.http.HttpRequest request, org.apache.http.protocol.HttpContext context) throws java.io.IOException {
			// Compares only the path, without the query, as a prefix: offline("/review") catches
			// /review/save and /review/report/7 but not /clientAPI/favourites.
			if (!java.net.URI.create(request.getRequestLine().getUri()).getPath().startsWith(path))
				return;
			asks++;
			if (down) {
				cuts++;
				// An IOException thrown by a request interceptor ends the execute call before
				// anything is sent, so the app sees a network failure.
				throw new java.io.IOException("connection dropped");
			}
		}
	}

	/** Runs the main looper, with its clock, while background threads talk to the backend, until done holds. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// idleFor advances the looper clock by 100 ms and runs the tasks that fall due, so
			// delayed posts fire, while the 20 ms sleep gives background threads real time to run.
			// A task posted 5 seconds ahead runs after about 50 rounds, roughly one second of real
			// time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs whatever the finished background work posted back to the main thread after done
		// became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the alert showing now, or null. */
	public static String alert() {
		// Only the most recent dialog is checked, so an alert behind a newer dialog, or one
		// already dismissed, reads as null.
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing())
			return null;
		// android.R.id.message holds the text set with setMessage; an alert built without a
		// message gives null.
		TextView message = dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** Waits for an alert and returns its message. */
	public static String awaitAlert() {
		waitFor(() -> alert() != null);
		return alert();
	}

	/** Presses the alert's button (AlertDialog.BUTTON_POSITIVE, NEGATIVE…). */
	public static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Lets the click handler, and whatever it posts, run before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into a field, which the user's tap on it has focused. */
	public static void type(Activity activity, int id, String text) {
		TextView field = activity.findViewById(id);
		field.requestFocus();
		field.setText(text);
	}

	/** Taps the shown view whose text (or content description) is the given word, as a user would. */
	public static void tap(Activity activity, String word) {
		View view = find(activity.getWindow().getDecorView(), word);
		if (view == null)
			throw new AssertionError("no view shows " + word);
		// A clickable match gets performClick directly; anything else gets a real touch, so the
		// view under it handles the tap.
		if (view.isClickable()) {
			click(view);
			return;
		}
		// A label drawn over a control: touch the screen there, and the control under it takes the tap.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The centre of the view in window coordinates: a 200 by 50 label at (40, 300) is touched
		// at (140, 325).
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		View root = activity.getWindow().getDecorView();
		long now = android.os.SystemClock.uptimeMillis();
		// Sent to the decor view, so normal hit-testing picks the control under the point; the up
		// comes 50 ms after the down, inside the long-press timeout, so it counts as a tap.
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View find(View view, String word) {
		return find(view, word, View.class);
	}

	static View find(View view, String word, Class<?> kind) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		// The search is pre-order and depth-first: a parent matched by its content description
		// wins over its children, and among siblings the first one wins. The text must equal the
		// word exactly, case included.
		if (kind.isInstance(view) && ((view instanceof TextView && word.contentEquals(((TextView) view).getText()))
				|| word.contentEquals(String.valueOf(view.getContentDescription()))))
			return view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), word, kind);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the shown Button with the given text, where a label on the same screen shows the same word. */
	public static void tapButton(Activity activity, String word) {
		// Limiting the kind to Button passes over a label with the same word that comes earlier in
		// the tree.
		View button = find(activity.getWindow().getDecorView(), word, android.widget.Button.class);
		if (button == null)
			throw new AssertionError("no button shows " + word);
		click(button);
	}

	/** The GPS's last fix, as the device would report it. */
	public static void fix(double lat, double lon) {
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// Only the GPS provider gets this fix; getLastKnownLocation for GPS returns it until a
		// later call replaces it.
		shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
	}

	/** Logs in from the launcher screen and returns the intent it starts MainActivity with. */
	public static android.content.Intent login(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.email, email);
		type(login, R.id.password, password);
		tap(login, "Login");
		// peekNextStartedActivity leaves the intent queued; getNextStartedActivity then takes it
		// off, so a later call sees only later starts.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/** Drags a finger from right to left across the view, as a swipe to the next page, and lets it settle. */
	public static void swipeLeft(View view) {
		// The finger goes down at 90% of the width, moves left in eight steps of 10%, 10 ms apart,
		// and lifts at 10%. On a 1000-pixel view that is 900 to 100 in 90 ms.
		float y = view.getHeight() / 2f, from = view.getWidth() * 0.9f;
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 8; i++)
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i * 10, android.view.MotionEvent.ACTION_MOVE, from - i * view.getWidth() * 0.1f, y, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 90, android.view.MotionEvent.ACTION_UP, from - view.getWidth() * 0.8f, y, 0));
		// A second of looper time lets the page scroll settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
