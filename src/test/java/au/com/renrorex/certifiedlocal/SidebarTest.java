/*
 * Exercises the main screen's sidebar: the member header, recent history, profile form, point
 * transfer, avatar upload, web pages, help and logout, with results checked on screen and in
 * backend.Backend's store. Each test signs in through login, which sets a GPS fix and waits for
 * the start-up lists. The helpers group, page, pickLocation and text then drive the
 * ExpandableListView and the screens it starts. A second member's first sign-in opens the help
 * screen and the profile form, and several tests rely on that.
 */
package au.com.renrorex.certifiedlocal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageView;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SidebarTest {

	@Before
	public void setUp() {
		Ui.fresh();
	}

	/** Signs in on the launcher and opens the main screen it starts, with a GPS fix at Parramatta. */
	static MainActivity login(String email, String password) {
		// The fix must be set before the activity is built so the start-up load can use it.
		Ui.fix(-33.8150, 151.0011);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, Ui.login(email, password)).setup().get();
		// the start-up load of nearby offers, then businesses
		Ui.waitFor(() -> Config.offerRewardLocal.size() == 10);
		return main;
	}

	@Test
	public void menuTogglesSidebarWithNameAndPoints() {
		MainActivity main = login("jane.citizen@example.com", "secret123");
		// isShown also checks the view's parents, so it reads false while the sidebar is closed
		// even though user_name is laid out.
		assertFalse(main.findViewById(R.id.user_name).isShown());
		Ui.tap(main, "Menu");
		assertTrue(main.findViewById(R.id.user_name).isShown());
		assertEquals("Jane Citizen", text(main, R.id.user_name));
		// The first member starts at 145 points; the transfer test subtracts from this figure.
		assertEquals("145 PTS", text(main, R.id.user_point));
		Ui.tap(main, "Menu");
		assertFalse(main.findViewById(R.id.user_name).isShown());
	}

	@Test
	public void recentListsLatestTransactions() {
		MainActivity main = login("jane.citizen@example.com", "secret123");
		Ui.tap(main, "Menu");
		group(main, 0);
		// the first tap fetches the history, the next one shows it
		Ui.waitFor(() -> main.historyModel.size() == 4);
		group(main, 0);
		assertTrue(main.mList.isGroupExpanded(0));
		// Index 1 is the child after group 0's header: a single view that holds all the history
		// rows.
		View rows = main.mList.getChildAt(1);
		assertNotNull(Ui.find(rows, "Purchase"));
		assertNotNull(Ui.find(rows, "40 PTS"));
		assertNotNull(Ui.find(rows, "Profile Completed"));
		String company = backend.Backend.store().businesses.get(7L).company;
		// The first row's title is the company of business 7.
		assertEquals(company, ((TextView) ((android.view.ViewGroup) rows).getChildAt(0).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void profileCompletionEarnsPointsThenUpdates() {
		MainActivity main = login("tom.member@example.com", "password1");
		// first run: the sidebar is open on My profile
		assertTrue(main.mList.isGroupExpanded(3));
		Ui.type(main, R.id.mobile, "0400999888");
		Ui.click(main.findViewById(R.id.gender));
		// Item 1 of the gender list is the one picked; the field then shows it as Female.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Female", text(main, R.id.gender));
		// A picker the system rebuilt, as after a turn of the device, with no arguments.
		new TimePickerFragment().show(main.getSupportFragmentManager(), "birth");
		// Although it has no arguments, the fragment opens a DatePickerDialog, and its result
		// still reaches the birth field.
		Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1991, 0, 2);
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		// updateDate takes a zero-based month, so month 0 shows as 1; the field reads
		// day/month/year without leading zeros.
		assertEquals("2/1/1991", text(main, R.id.birth));
		// Clicking the birth field opens the picker again, this time from the form itself.
		Ui.click(main.findViewById(R.id.birth));
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 9);
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("9/5/1990", text(main, R.id.birth));
		pickLocation(main, "Parramatta");
		assertEquals("Parramatta", text(main, R.id.profile_location_text));
		Ui.tap(main, "Save");
		// Completing the profile earns 25 points: the 40 before plus 25 gives the 65 PTS waited
		// for next.
		assertEquals("You have earned 25 points.", Ui.awaitAlert());
		Ui.waitFor(() -> text(main, R.id.user_point).equals("65 PTS"));
		// Saving also closes the sidebar.
		assertFalse(main.findViewById(R.id.sidebar_list).isShown());
		backend.Store.User tom = backend.Backend.store().userByEmail("tom.member@example.com");
		// The store keeps the birth date as year-month-day with zero padding, while the form shows
		// it unpadded.
		assertEquals("1990-05-09", tom.dob);
		assertEquals("Female", tom.gender);
		assertEquals("0400999888", tom.mobile);
		// The picked suburb is saved as a location id.
		assertEquals(Long.valueOf(1), tom.locationId);
		Ui.press(AlertDialog.BUTTON_NEGATIVE);

		Ui.tap(main, "Menu");
		// Group 3 reopens the profile form, now filled from the saved profile.
		group(main, 3);
		assertEquals("0400999888", text(main, R.id.mobile));
		Ui.type(main, R.id.last, "Membership");
		Ui.tap(main, "Save");
		assertEquals("Your profile has been successfully updated.", Ui.awaitAlert());
		// The header picks up the new last name at once.
		assertEquals("Tom Membership", text(main, R.id.user_name));
		assertEquals("Membership", tom.lastName);
		// The second save earns nothing: the balance stays at 65.
		assertEquals(65, backend.Backend.store().points(tom.id));
	}

	@Test
	public void transferMovesPoints() {
		MainActivity main = login("jane.citizen@example.com", "secret123");
		Ui.tap(main, "Menu");
		group(main, 4);
		Ui.type(main, R.id.transfer_email, "sam.friend@example.com");
		Ui.type(main, R.id.transfer_points, "20");
		Ui.tap(main, "Transfer");
		assertEquals("Your points were successfully transferred.", Ui.awaitAlert());
		Ui.waitFor(() -> text(main, R.id.user_point).equals("125 PTS"));
		// 20 points move: the sender goes from 145 to 125, and user 3 from 85 to 105.
		assertEquals(125, backend.Backend.store().points(1));
		assertEquals(105, backend.Backend.store().points(3));
	}

	@Test
	public void avatarFromCameraOrGalleryUploads() throws Exception {
		// Registers Media under the media authority, so the camera's output uri resolves to a
		// local file.
		Robolectric.setupContentProvider(Media.class, "media");
		MainActivity main = login("jane.citizen@example.com", "secret123");
		Ui.tap(main, "Menu");
		Ui.click(main.findViewById(R.id.user_image));
		// Item 0 of the avatar dialog is the camera; item 1, used below, is the gallery.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its photo where EXTRA_OUTPUT points
		BufferedImage photo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		photo.setRGB(5, 5, 0xff0000);
		// The test plays the camera: it writes a PNG to the file Media maps the EXTRA_OUTPUT uri
		// to, then returns RESULT_OK with no data.
		ImageIO.write(photo, "png", Media.file((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("Your profile image has been updated.", Ui.awaitAlert());
		assertTrue(((ImageView) main.findViewById(R.id.user_image)).getDrawable() instanceof BitmapDrawable);
		Long avatar = backend.Backend.store().users.get(1L).avatarId;
		// A new image id shows the photo was uploaded and the old avatar was not kept.
		assertNotEquals(Long.valueOf(101), avatar);
		String saved = main.getSharedPreferences("Certified", Context.MODE_PRIVATE).getString("avatar", "");
		// The local copy, whose path the app saved under avatar, holds the same bytes as the
		// uploaded image.
		assertArrayEquals(Files.readAllBytes(new File(saved).toPath()), backend.Backend.store().images.get(avatar).data);
		// and from the gallery: the picker hands back the picture's uri
		ShadowDialog.getLatestDialog().dismiss();
		// The first alert has been dismissed before the avatar is clicked again.
		Ui.click(main.findViewById(R.id.user_image));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		File picked = new File(main.getFilesDir(), "picked.png");
		ImageIO.write(photo, "png", picked);
		// The gallery's answer is a file uri in the result's data.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// avatar holds the id from the camera upload, so a change shows the gallery picture was
		// uploaded too.
		Ui.waitFor(() -> !avatar.equals(backend.Backend.store().users.get(1L).avatarId));
		assertEquals("Your profile image has been updated.", Ui.awaitAlert());
	}

	/** The phone's media store, as far as the camera needs it: each inserted row is a file. */
	public static class Media extends ContentProvider {
		/**
		 * Counts inserts, so each uri the provider hands out within a test is new.
		 */
		int rows;

		static File file(Uri uri) {
			// The uri's last segment names the file: an insert answered with a uri ending in 3
			// maps to media-3 in the app's files dir.
			return new File(RuntimeEnvironment.getApplication().getFilesDir(), "media-" + uri.getLastPathSegment());
		}

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// Appends the running insert count to the uri, so the first insert gets 1 and the
			// second gets 2.
			return Uri.withAppendedPath(uri, "" + ++rows);
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// parseMode turns the caller's mode string into open flags, so a write mode from the
			// camera can create the file.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			// Every row is reported as a PNG image.
			return "image/png";
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void webPagesAndHelp() {
		MainActivity main = login("jane.citizen@example.com", "secret123");
		Ui.tap(main, "Menu");
		group(main, 1);
		// Groups 1 and 6 open in-app pages; group 2 opens a panel whose two social buttons each
		// start a web page.
		assertEquals("http://app-host.example/redirect/about?inapp=true", page(main));
		group(main, 6);
		assertEquals("http://app-host.example/redirect/terms?inapp=true", page(main));
		group(main, 2);
		Ui.tap(main, "Facebook");
		assertEquals("https://www.facebook.com/examplepage", page(main));
		Ui.tap(main, "Twitter");
		assertEquals("https://twitter.com/examplepage", page(main));

		group(main, 5);
		// Group 5 starts HelpActivity with activated set to no, so the welcome block stays hidden.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("no", intent.getStringExtra("activated"));
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		assertEquals(View.GONE, help.findViewById(R.id.welcome_linear).getVisibility());
		int[] pages = { R.id.help_1, R.id.help_2, R.id.help_3, R.id.help_4, R.id.help_5 };
		// Five Next taps walk the five pages; each pass checks that only page i is visible, and
		// the last tap leaves page 5 on screen.
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++)
				assertEquals(i == j, help.findViewById(pages[j]).getVisibility() == View.VISIBLE);
			Ui.tap(help, "Next");
		}
		assertEquals(View.VISIBLE, help.findViewById(R.id.help_5).getVisibility());
		Ui.tap(help, "Previous");
		assertEquals(View.VISIBLE, help.findViewById(R.id.help_4).getVisibility());
		Ui.tap(help, "Close");
		assertTrue(help.isFinishing());
	}

	@Test
	public void logoutClearsAndShowsLogin() {
		MainActivity main = login("jane.citizen@example.com", "secret123");
		Ui.tap(main, "Menu");
		// Group 7 is logout, which asks for confirmation first.
		group(main, 7);
		assertEquals("Do you want to logout?", Ui.alert());
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		// Logout empties the Certified preferences entirely.
		assertTrue(main.getSharedPreferences("Certified", Context.MODE_PRIVATE).getAll().isEmpty());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// Watches the login screen for 1.5 s of wall time: with the preferences cleared, it must
		// not forward to another screen.
		long end = System.currentTimeMillis() + 1500;
		Ui.waitFor(() -> System.currentTimeMillis() > end);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(View.VISIBLE, login.findViewById(R.id.email).getVisibility());
	}

	@Test
	public void firstRunShowsWelcomeAndProfile() {
		MainActivity main = login("tom.member@example.com", "password1");
		// A first sign-in starts HelpActivity before anything else.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, help.findViewById(R.id.welcome_linear).getVisibility());
		// Tapping welcome hides the welcome block.
		Ui.click(help.findViewById(R.id.welcome));
		assertEquals(View.GONE, help.findViewById(R.id.welcome_linear).getVisibility());
		// The main screen's lists still load behind the help screen.
		Ui.waitFor(() -> main.offerRewardArray.size() > 0);
		assertTrue(main.findViewById(R.id.sidebar_list).isShown());
		assertTrue(main.mList.isGroupExpanded(3));
		assertTrue(main.findViewById(R.id.first).isShown());
		// activated set to yes marks the first run as done, so the help screen is not shown again.
		assertEquals("yes", main.getSharedPreferences("Certified", Context.MODE_PRIVATE).getString("activated", ""));
	}

	@Test
	public void formsRefuseMissingFieldsAndTooManyPoints() {
		MainActivity main = login("tom.member@example.com", "password1");
		// With no preferred location set, save fails on that first, before the other fields are
		// checked.
		Ui.tap(main, "Save");
		assertEquals("Please define the preferred location.", Ui.awaitAlert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		pickLocation(main, "Parramatta");
		// Even with the location set, the empty fields still block saving.
		Ui.tap(main, "Save");
		assertEquals("Please fill up the form.", Ui.awaitAlert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		backend.Store.User tom = backend.Backend.store().userByEmail("tom.member@example.com");
		// Neither refused save reached the store: the location id is still unset.
		assertNull(tom.locationId);

		group(main, 3);
		group(main, 4);
		Ui.type(main, R.id.transfer_email, "sam.friend@example.com");
		Ui.tap(main, "Transfer");
		// With no points given, the form is refused.
		assertEquals("Please fill up the form.", Ui.awaitAlert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		// 41 is more than the member's 40 points, so the transfer fails.
		Ui.type(main, R.id.transfer_points, "41");
		Ui.tap(main, "Transfer");
		assertEquals("It is failed.", Ui.awaitAlert());
		// Both balances are unchanged: 40 for this member and 85 for user 3.
		assertEquals(40, backend.Backend.store().points(tom.id));
		assertEquals(85, backend.Backend.store().points(3));
	}

	/** Taps the sidebar group row at g, as the list's touch handling does. */
	static void group(MainActivity main, int g) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.sidebar_list);
		// Turns the group index into a flat position, which counts expanded children, then
		// subtracts the first visible position to find the attached view.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
		// Idling runs any work the click posted, such as expanding the group.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The page the GeneralWebActivity started last by main loads. */
	static String page(MainActivity main) {
		// Takes the started intent off the queue, so each call reads the next page that was
		// opened.
		Intent intent = shadowOf(main).getNextStartedActivity();
		GeneralWebActivity web = Robolectric.buildActivity(GeneralWebActivity.class, intent).setup().get();
		// Returns the URL the WebView loaded last, read from its shadow.
		return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/** Plays the profile location search: types a part of the suburb and picks it. */
	static void pickLocation(MainActivity main, String suburb) {
		Ui.click(main.findViewById(R.id.profile_location_text));
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		LocationSearchActivity search = Robolectric.buildActivity(LocationSearchActivity.class, intent).setup().get();
		// Only the first four letters are typed, so the search must match on part of the name.
		Ui.type(search, R.id.search_edit, suburb.substring(0, 4));
		// Waits until a view with the full suburb name shows up in the results.
		Ui.waitFor(() -> Ui.find(search.getWindow().getDecorView(), suburb) != null);
		Ui.tap(search, suburb);
		Ui.waitFor(search::isFinishing);
		// The RESULT_OK from the search screen is delivered back to main for the same request
		// intent.
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
