/*
 * Covers the member's QR tab, the scanner's results and push messages, and uses backend.Backend's
 * store to check what the server recorded. setUp resets shared state and keeps the Application:
 * push() broadcasts on it and reads the screens started from it. loginToMain fills mainController
 * and main, which every helper and test relies on, so it must run first; openQrTab builds on it,
 * and scan needs the QR tab open. Tests that play a closed app destroy mainController themselves.
 */
package au.com.renrorex.certifiedlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class QrPushTest {

	/**
	 * The app context: push messages are broadcast on it, and the screens they start are recorded
	 * on its shadow rather than on main's.
	 */
	Application app;
	/**
	 * Kept so that tests can pause, stop and destroy the main screen to play a closed app.
	 */
	ActivityController<MainActivity> mainController;
	MainActivity main;

	@Before
	public void setUp() {
		Ui.fresh();
		app = RuntimeEnvironment.getApplication();
	}

	/** Logs Jane in from the launcher and opens the main screen it starts. */
	void loginToMain() {
		Intent started = Ui.login("jane.citizen@example.com", "secret123");
		// The fix is set before the build, so the start-up load has a location to use.
		Ui.fix(-33.8150, 151.0011);
		mainController = Robolectric.buildActivity(MainActivity.class, started).setup();
		main = mainController.get();
		// the start-up load of nearby offers and locals
		Ui.waitFor(() -> !Config.offerReward.isEmpty() && !Config.offerRewardLocal.isEmpty());
	}

	/** The main screen on its third tab, with the member's QR code loaded. */
	void openQrTab() {
		loginToMain();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Index 2 is the QR tab; clicking its indicator runs the real TabHost code.
		Ui.click(tabs.getTabWidget().getChildTabViewAt(2));
		ImageView qrcode = (ImageView) main.findViewById(R.id.qrcode);
		// The code image arrives later; a BitmapDrawable shows it has been set.
		Ui.waitFor(() -> qrcode.getDrawable() instanceof BitmapDrawable);
	}

	/** Taps the scan button and plays the scanner reading the text. */
	void scan(String text) {
		Ui.click(main.findViewById(R.id.scanner));
		Intent scanner = shadowOf(main).getNextStartedActivity();
		assertEquals(ZBarScannerActivity.class.getName(), scanner.getComponent().getClassName());
		assertEquals(64, scanner.getIntArrayExtra("SCAN_MODES")[0]);
		// The scanner never actually runs: the test returns RESULT_OK with the text under
		// SCAN_RESULT as that screen's result.
		shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
	}

	/** A GCM message for this app, sent as the GCM service sends it; returns the screen it starts. */
	PushNotificationActivity push(String title, String description, String transid) {
		// setPackage limits the broadcast to this app's receivers, as a message addressed to this
		// app would be.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("title", title).putExtra("description", description).putExtra("transid", transid));
		// The screen is started from the app context, so it is looked for on the Application's
		// shadow.
		Ui.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PushNotificationActivity.class.getName(), started.getComponent().getClassName());
		// The started intent is built into a live activity so that its views can be read.
		return Robolectric.buildActivity(PushNotificationActivity.class, started).setup().get();
	}

	@Test
	public void qrTabShowsMemberCodeAndName() throws Exception {
		openQrTab();
		Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
		// Robolectric's legacy bitmaps crop instead of sampling down, so the QR code is read from
		// the bytes the shown bitmap was decoded from
		InputStream png = shadowOf(shown).getCreatedFromStream();
		// Rewinds the stream that was read when the bitmap was decoded, so ImageIO reads the PNG
		// from its start.
		png.reset();
		BufferedImage image = ImageIO.read(png);
		// getRGB with scansize w packs the pixels row by row into one ARGB array, the layout
		// RGBLuminanceSource takes.
		int w = image.getWidth(), h = image.getHeight();
		String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w))))).getText();
		assertEquals("CL-100001", decoded);
		assertEquals("Jane Citizen", ((TextView) main.findViewById(R.id.fullname)).getText().toString());
	}

	@Test
	public void scannedDealIsRedeemedAndShowsInRecent() {
		openQrTab();
		scan("DEAL-1001");
		assertEquals("This deal has been redeemed", Ui.awaitAlert());
		List<Store.Transaction> stored = backend.Backend.store().transactions;
		// The newest transaction is the last one in the store's list.
		Store.Transaction claimed = stored.get(stored.size() - 1);
		// User 1 is the signed-in member; 50 is the points the store recorded for this deal.
		assertEquals(1, claimed.userId);
		assertEquals("DEAL-1001", claimed.code);
		assertEquals(50, claimed.point);

		// Recent, in the sidebar: the first tap loads the history, the next one opens it
		Ui.tap(main, "Menu");
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.sidebar_list);
		// The first tap on group 0 loads the history into historyModel; the group expands only on
		// the second tap.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Ui.waitFor(() -> main.historyModel.size() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Ui.waitFor(() -> list.isGroupExpanded(0));
		// Child 0 is the group header, so index 1 is the first history row.
		View recent = list.getChildAt(1);
		assertEquals("Deal Redeemed", ((TextView) recent.findViewById(R.id.description)).getText().toString());
		assertEquals("50 PTS", ((TextView) recent.findViewById(R.id.points)).getText().toString());
		// The row's title is the company of business 1.
		assertEquals(backend.Backend.store().businesses.get(1L).company,
				((TextView) recent.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void pushMessageShowsOnPushScreen() {
		loginToMain();
		PushNotificationActivity screen = push("Double points today", "Spend $20 at any local.", "T-77");
		assertEquals("Double points today", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		assertEquals("Spend $20 at any local.", ((TextView) screen.findViewById(R.id.contents)).getText().toString());
	}

	@Test
	public void shareFromPushIsRecordedForMember() {
		loginToMain();
		// The app is closed, and the message starts a new process (no client made yet)
		mainController.pause().stop().destroy();
		// With the main screen destroyed and Config.client cleared, the push screen must make its
		// own client, as it would in a fresh process.
		Config.client = null;
		PushNotificationActivity screen = push("Coffee deal", "Two coffees for $6.", "T-42");
		Ui.tap(screen, "Share");
		// Share starts a chooser that wraps an ACTION_SEND whose subject is the push title.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Coffee deal", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Returning RESULT_OK from the chooser is what leads the app to record the share.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
		// The share is recorded later, so the test waits for the store's share list.
		Ui.waitFor(() -> backend.Backend.store().shares.size() == 1);
		Store.Share share = backend.Backend.store().shares.get(0);
		// The share belongs to user 1 and carries the push's transid, even though no client
		// existed when the message came.
		assertEquals(1, share.userId);
		assertEquals("T-42", share.transid);
	}

	@Test
	public void backFromPushReturnsToAppOrOpensLogin() {
		loginToMain();
		PushNotificationActivity screen = push("Running", "The app is open.", "T-1");
		// With the main screen alive, back only finishes the push screen and starts nothing.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Once main is destroyed, back has no app screen to return to, so it opens LoginActivity.
		mainController.pause().stop().destroy();
		screen = push("Closed", "The app is closed.", "T-2");
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void scanFailuresAndLinks() {
		openQrTab();
		int stored = backend.Backend.store().transactions.size();
		// An unknown deal code is refused with the invalid-card alert.
		scan("DEAL-9999");
		assertEquals("This QR Card is invalid.", Ui.awaitAlert());
		Ui.press(android.content.DialogInterface.BUTTON_NEGATIVE);
		// a deal already claimed fails the second time
		scan("DEAL-1002");
		assertEquals("This deal has been redeemed", Ui.awaitAlert());
		Ui.press(android.content.DialogInterface.BUTTON_NEGATIVE);
		// The same code is refused the second time: a deal redeems once.
		scan("DEAL-1002");
		assertEquals("This QR Card is invalid.", Ui.awaitAlert());
		// Across the three scans, only one claim was stored.
		assertEquals(stored + 1, backend.Backend.store().transactions.size());
		// a web link opens in the browser and claims nothing
		scan("http://example.com/offer");
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/offer", browser.getDataString());
		scan("https://example.com/offer");
		assertEquals("https://example.com/offer", shadowOf(main).getNextStartedActivity().getDataString());
		// The links claimed nothing: the count is still one above where it started.
		assertEquals(stored + 1, backend.Backend.store().transactions.size());
	}
}
