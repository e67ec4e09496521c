/*
 * Drives the gallery tab end to end under Robolectric. Each test signs in through the main screen
 * and opens the fifth tab. It then checks what the grid, photo viewer, comment screen and upload
 * screen show against the backend store's own records. Expected id lists are rebuilt from the
 * store in the same newest-first order the grid is checked against. Screens the app starts for a
 * result are built from the recorded intent, and their results are handed back through the shadow,
 * so each such test repeats that start, build and return order.
 */
package au.com.renrorex.certifiedlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import backend.Store;

/**
 * The Robolectric runner supplies shadowed Android classes, which is what lets the tests call
 * shadowOf and build activities without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Set by openGallery, which every test calls first; the helpers that read it would fail on a
	 * null main otherwise.
	 */
	MainActivity main;

	@Before
	public void setUp() {
		// Runs before each test; the Config lists are filled by the app while loading, searching
		// and uploading, so clearing them keeps one test's photos out of the next test's
		// assertions.
		Ui.fresh();
		Config.photos.clear();
		Config.photos_search.clear();
		Config.offerRewardLocal.clear();
		// Reset as well, so every test starts from the not-uploaded state.
		Config.isUploaded = false;
	}

	/** Jane's main screen after signing in at Parramatta, on the fifth tab once its first page shows. */
	void openGallery() {
		main = MainScreenTest.main(MainScreenTest.at(-33.8150, 151.0011));
		MainScreenTest.showTab(main, 4);
		// Needs both a full first page of 15 items and at least one laid-out cell, because later
		// steps tap child views, which exist only after layout.
		Ui.waitFor(() -> grid().getAdapter().getCount() == 15 && grid().getChildCount() > 0);
	}

	/** The screen on top of the gallery tab. */
	View top() {
		// The fragment under this tag is swapped between the grid and the upload screen, as the
		// instanceof checks in the tests show, so it is looked up fresh on every call rather than
		// kept.
		return main.getFragmentManager().findFragmentByTag("TAB_E").getView();
	}

	GridView grid() {
		// The pull-to-refresh wrapper holds the real GridView; the adapter counts and child cells
		// used in waits come from that inner view.
		return ((PullToRefreshGridView) top().findViewById(R.id.gallery_scroll)).getAdapterView();
	}

	/** Pulls the grid past its last row; returns false so it can be repeated while waiting. */
	boolean pull() {
		((PullToRefreshGridView) top().findViewById(R.id.gallery_scroll)).setRefreshing();
		// Always false, so a wait condition written as done || pull() triggers another refresh
		// each time it is still unmet, without ending the wait itself.
		return false;
	}

	/** The file behind a media store row. */
	File mediaFile(Uri row) {
		// The DATA column holds the file path the media store gave the row.
		Cursor data = main.getContentResolver().query(row, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// The row must exist: the result of moveToFirst is not checked, so an empty cursor would
		// throw at getString.
		data.moveToFirst();
		File file = new File(data.getString(0));
		data.close();
		// Parent folders are created because the test writes the image file itself, and the write
		// in the upload and camera tests needs them.
		file.getParentFile().mkdirs();
		return file;
	}

	/** The stored gallery photos that pass the filter, newest first. */
	static List<Long> stored(Predicate<Store.Image> filter) {
		List<Store.Image> list = new ArrayList<Store.Image>();
		for (Store.Image m : backend.Backend.store().images.values())
			if (m.gallery && filter.test(m))
				list.add(m);
		// Comparing b to a puts the newest first; for example created values 5, 9 and 7 give the
		// ids of 9, 7, then 5.
		Collections.sort(list, (a, b) -> Long.compare(b.created, a.created));
		List<Long> ids = new ArrayList<Long>();
		for (Store.Image m : list)
			ids.add(m.id);
		return ids;
	}

	static List<Long> shown(List<au.com.renrorex.certifiedlocal.model.GalleryModel> photos) {
		// Gallery ids are strings in the model, so they are parsed to Long and the list can be
		// compared with equals against stored().
		List<Long> ids = new ArrayList<Long>();
		for (au.com.renrorex.certifiedlocal.model.GalleryModel p : photos)
			ids.add(Long.valueOf(p.gallery_id));
		return ids;
	}

	/** Taps the grid cell and opens the viewer the app starts. */
	GalleryDetail openViewer(int position) {
		// A cell exists only once laid out, so the wait comes before the click.
		Ui.waitFor(() -> grid().getChildAt(position) != null);
		Ui.click(grid().getChildAt(position));
		// The shadow records the started intent instead of launching anything, so the test checks
		// its target and builds the viewer from that same intent.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(GalleryDetail.class.getName(), started.intent.getComponent().getClassName());
		detailIntent = started.intent;
		return Robolectric.buildActivity(GalleryDetail.class, started.intent).setup().get();
	}

	/**
	 * Set by openViewer to the intent main last used to start the viewer; receiveResult needs that
	 * same intent to route the viewer's result back to main.
	 */
	Intent detailIntent;

	/** The viewer's page showing now. */
	static View page(GalleryDetail viewer) {
		ViewPager pager = pager(viewer);
		// The pager keeps neighbouring pages as children too, so the shown one is picked by
		// position: the child whose left edge equals currentItem times the pager width. On item 2
		// in a 1080-pixel pager that is the child at left 2160.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth())
				return pager.getChildAt(i);
		throw new AssertionError("no page shown");
	}

	/** The viewer's pager (its adapter renames it with the page index). */
	static ViewPager pager(GalleryDetail viewer) {
		// Found by position inside the content frame rather than by id, because the id changes
		// with the page.
		return (ViewPager) ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	/** The page's control holding the given label (the adapter renames the controls by page). */
	static View control(View page, int label) {
		// Returns the parent of the label, the control around it that the tests click.
		return (View) page.findViewById(label).getParent();
	}

	static View more(View page) {
		// Finds the view showing More, then takes the first child of that view's parent, which the
		// tests click to open the menu.
		return ((ViewGroup) Ui.find(page, "More").getParent()).getChildAt(0);
	}

	static String text(View page, int id) {
		// Throws if the id is missing from the page or is not a TextView.
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	static Store.Image image(long id) {
		// Returns null for an unknown id; callers pass ids taken from shown photos or from
		// stored().
		return backend.Backend.store().images.get(id);
	}

	@Test
	public void gridShowsNewestPhotosAndPullLoadsNextPage() {
		openGallery();
		List<Long> all = stored(m -> true);
		// Three columns, and the first page holds the 15 newest stored gallery photos.
		assertEquals(3, grid().getNumColumns());
		assertEquals(all.subList(0, 15), shown(Config.photos));
		// The first pull is made while the backend is unreachable, so the later loads must still
		// go through after it.
		Ui.offline("/");
		pull();
		Ui.onlineAfterCut(); // a pull that got no reply does not stop the next
		// Each unmet check pulls again, so pages keep loading until the adapter holds every stored
		// photo.
		Ui.waitFor(() -> grid().getAdapter().getCount() == all.size() || pull());
		assertEquals(all, shown(Config.photos));
	}

	@Test
	public void searchShowsMatchingPhotos() {
		openGallery();
		Ui.click(top().findViewById(R.id.search_button));
		TextView search = top().findViewById(R.id.search_edit);
		assertEquals(View.VISIBLE, search.getVisibility());
		search.setText("the river");
		Ui.offline("/");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Ui.onlineAfterCut(); // a search that got no reply is asked again by a pull
		// The expected list on the next line matches descriptions containing both words, the
		// second one regardless of case; two stored photos match.
		Ui.waitFor(() -> grid().getAdapter().getCount() == 2 || pull());
		assertEquals(stored(m -> m.description.contains("the") && m.description.toLowerCase().contains("river")),
				shown(Config.photos_search));
		// A search shows the back control on the main screen.
		assertEquals(View.VISIBLE, main.findViewById(R.id.back_id).getVisibility());
	}

	@Test
	public void viewerShowsTappedPhotoAndSwipesToNext() {
		openGallery();
		GalleryDetail viewer = openViewer(1);
		ViewPager pager = pager(viewer);
		// The viewer opens at the tapped position, so item 1 is the second grid photo.
		assertEquals(1, pager.getCurrentItem());
		Store.Image photo = image(Long.valueOf(Config.photos.get(1).gallery_id));
		Store.User by = backend.Backend.store().users.get(photo.userId);
		View page = page(viewer);
		assertEquals(photo.description, text(page, R.id.title));
		// The business name is found anywhere on the page by its text rather than by an id.
		assertNotNull(Ui.find(page, backend.Backend.store().businesses.get(photo.businessId).company));
		assertEquals(by.firstName + " " + by.lastName, text(page, R.id.name));
		assertEquals(backend.Backend.store().likesOf(photo.id).size() + " Likes", text(page, R.id.likes_text));
		assertEquals(backend.Backend.store().commentsOf(photo.id).size() + " Comments", text(page, R.id.comment_text));
		LinearLayout tags = page.findViewById(R.id.tag);
		assertEquals("#food", ((TextView) tags.getChildAt(0)).getText().toString());
		assertEquals("#harrispark", ((TextView) tags.getChildAt(1)).getText().toString());
		// A left swipe moves forward one page; the page is looked up again because the shown child
		// changes.
		Ui.swipeLeft(pager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(image(Long.valueOf(Config.photos.get(2).gallery_id)).description, text(page(viewer), R.id.title));
	}

	@Test
	public void likeCountsOnceAndShowsNewCount() {
		openGallery();
		GalleryDetail viewer = openViewer(0);
		long id = Long.valueOf(Config.photos.get(0).gallery_id);
		int before = backend.Backend.store().likesOf(id).size();
		Ui.click(control(page(viewer), R.id.likes_text));
		assertEquals("You have liked this image.", Ui.awaitAlert());
		// The count on the page rises by one without reopening the viewer.
		assertEquals((before + 1) + " Likes", text(page(viewer), R.id.likes_text));
		// The like is stored under the signed-in user's id.
		assertTrue(backend.Backend.store().likesOf(id).contains(backend.Backend.store().userByEmail("jane.citizen@example.com").id));
	}

	@Test
	public void commentsListAndPostRaiseViewerCount() {
		openGallery();
		GalleryDetail viewer = openViewer(0);
		long id = Long.valueOf(Config.photos.get(0).gallery_id);
		int before = backend.Backend.store().commentsOf(id).size();
		Ui.click(control(page(viewer), R.id.comment_text));
		// Tapping the comment count starts the comment screen from the viewer for a result; the
		// test builds that screen from the recorded intent.
		IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		GalleryCommentActivity comments = Robolectric.buildActivity(GalleryCommentActivity.class, started.intent).setup().get();
		LinearLayout rows = comments.findViewById(R.id.scroll_linear);
		// The list must first hold exactly the comments stored before the new one is posted.
		Ui.waitFor(() -> rows.getChildCount() == before);
		assertEquals("Looks great!", text(rows.getChildAt(0), R.id.comment));
		assertEquals("Tom Member", text(rows.getChildAt(0), R.id.name));
		TextView field = comments.findViewById(R.id.comment_edit);
		field.setText("What a view");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Your comment has been successfully posted", Ui.awaitAlert());
		Ui.waitFor(() -> rows.getChildCount() == before + 1);
		// The new comment is appended at index before, the end of the earlier list.
		assertEquals("What a view", text(rows.getChildAt(before), R.id.comment));
		assertEquals(before + 1, backend.Backend.store().commentsOf(id).size());
		Ui.tap(comments, "Back");
		// The viewer's count changes once it gets the comment screen's result, which the test
		// passes back after Back finishes that screen.
		shadowOf(viewer).receiveResult(started.intent, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
		assertEquals((before + 1) + " Comments", text(page(viewer), R.id.comment_text));
	}

	@Test
	public void tagAndBusinessFilterTheGrid() {
		openGallery();
		GalleryDetail viewer = openViewer(1);
		Store.Image photo = image(Long.valueOf(Config.photos.get(1).gallery_id));
		Ui.tap(viewer, "#food");
		// Tapping a tag closes the viewer, and the grid search runs only after main is handed the
		// viewer's result.
		assertTrue(viewer.isFinishing());
		// The result carries no data intent here, yet the filter is applied, so the chosen tag
		// reaches main by a path other than the result intent.
		shadowOf(main).receiveResult(detailIntent, shadowOf(viewer).getResultCode(), null);
		long tag = backend.Backend.store().tagNamed("food").id;
		List<Long> food = stored(m -> m.tagIds.contains(tag));
		Ui.waitFor(() -> grid().getAdapter().getCount() == food.size());
		assertEquals(food, shown(Config.photos_search));

		// Leaving the tag results lets position 1 point again at the same photo, whose business is
		// tapped next.
		main.onBackPressed();
		viewer = openViewer(1);
		Ui.tap(viewer, backend.Backend.store().businesses.get(photo.businessId).company);
		shadowOf(main).receiveResult(detailIntent, shadowOf(viewer).getResultCode(), null);
		List<Long> business = stored(m -> photo.businessId.equals(m.businessId));
		// Waits on the list contents rather than the count, since the count could already equal
		// the size of the earlier tag result.
		Ui.waitFor(() -> shown(Config.photos_search).equals(business));
		assertEquals(business.size(), grid().getAdapter().getCount());
	}

	@Test
	public void moreButtonSharesAndReports() {
		openGallery();
		GalleryDetail viewer = openViewer(0);
		long id = Long.valueOf(Config.photos.get(0).gallery_id);
		Ui.click(more(page(viewer)));
		// Menu item 1 shares and item 2 reports, as the assertions after each show.
		shadowOf(viewer).clickMenuItem(1);
		Intent[] chooser = new Intent[1];
		Ui.waitFor(() -> {
			// Starts are taken one per check, so the chooser is still found when other activities
			// were started before it.
			Intent next = shadowOf(viewer).getNextStartedActivity(); // earlier starts come first
			if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction()))
				chooser[0] = next;
			return chooser[0] != null;
		});
		assertEquals("Send Image using", chooser[0].getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		// The stream must point at a non-empty image file written for the share.
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		Ui.click(more(page(viewer)));
		shadowOf(viewer).clickMenuItem(2);
		assertEquals("An admin will take the action on all reported offenses within 24 hours.", Ui.awaitAlert());
		// The first stored report targets the photo being viewed.
		assertEquals(id, backend.Backend.store().imageReports.get(0).targetId);
	}

	@Test
	public void uploadWithHashtagAndBusinessShowsFirstInGrid() throws Exception {
		openGallery();
		Ui.click(top().findViewById(R.id.add_button));
		// Item 1 of the add dialog picks an existing photo; item 0, used in the camera test, takes
		// a new one.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
		// The user picks a photo the gallery holds: a MediaStore row with a real JPEG.
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.TITLE, "lunch.jpg");
		// Inserting gives a row whose DATA path mediaFile reads; the JPEG is written at that path
		// so the app has a real file to decode.
		Uri picked = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		File file = mediaFile(picked);
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// Once the pick is read, the tab's fragment becomes the upload screen and the decoded
		// image is held in Config.bitmap.
		Ui.waitFor(() -> main.getFragmentManager().findFragmentByTag("TAB_E") instanceof CameraUploadFragment);
		assertNotNull(Config.bitmap);

		Ui.tap(main, "Post");
		assertEquals("Please give this photo a description.", Ui.awaitAlert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);

		TextView title = top().findViewById(R.id.title);
		ListView hints = top().findViewById(R.id.list);
		title.append("Lunch #");
		assertEquals(View.VISIBLE, hints.getVisibility());
		title.append("f");
		for (int i = 0; i < 50 && hints.getAdapter().getCount() == 0; i++)
			Thread.sleep(20); // the reply comes while the screen's thread is busy elsewhere
		assertEquals(0, hints.getAdapter().getCount()); // the list changes only on the screen's thread
		Ui.waitFor(() -> hints.getCount() == 2); // fitness, food
		title.append("o");
		Ui.waitFor(() -> hints.getCount() == 1);
		Ui.tap(main, "food");
		// Picking a hint replaces the partial tag with the full one plus a trailing space, and the
		// hint list hides.
		Ui.waitFor(() -> title.getText().toString().equals("Lunch #food "));
		assertEquals(View.GONE, hints.getVisibility());

		Ui.click(top().findViewById(R.id.tag));
		// The business field starts a search screen for a result; its pick is returned to main by
		// hand and then shown in the field.
		IntentForResult tagSearch = shadowOf(main).getNextStartedActivityForResult();
		TagSearchActivity businesses = Robolectric.buildActivity(TagSearchActivity.class, tagSearch.intent).setup().get();
		Ui.type(businesses, R.id.search_edit, "coffee");
		Ui.waitFor(() -> Ui.find(businesses.getWindow().getDecorView(), "Church Street Espresso") != null);
		Ui.tap(businesses, "Church Street Espresso");
		Ui.waitFor(() -> businesses.isFinishing());
		shadowOf(main).receiveResult(tagSearch.intent, shadowOf(businesses).getResultCode(), shadowOf(businesses).getResultIntent());
		assertEquals("Church Street Espresso", text(top(), R.id.tag));

		// An offline post fails with an alert, and the same screen can post again once back
		// online.
		Ui.offline("/");
		Ui.tap(main, "Post");
		assertEquals("It is failed", Ui.awaitAlert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		Ui.online();
		Ui.tap(main, "Post");
		assertEquals("Your photo will be uploaded to the Gallery.", Ui.awaitAlert());
		// The newest stored gallery image is the one just posted; its bytes must equal the picked
		// file's, so the upload sends the file itself, not the decoded bitmap.
		Store.Image stored = image(stored(m -> true).get(0));
		assertArrayEquals(Files.readAllBytes(file.toPath()), stored.data);
		assertEquals("Lunch #food", stored.description);
		// Business id 1 is expected for the business picked in the search.
		assertEquals(Long.valueOf(1), stored.businessId);
		assertTrue(stored.tagIds.contains(backend.Backend.store().tagNamed("food").id));
		assertEquals(backend.Backend.store().userByEmail("jane.citizen@example.com").id, (long) stored.userId);
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		// After the alert closes, the grid reloads a first page of 15 with the new photo at the
		// top.
		Ui.waitFor(() -> Config.photos.size() == 15 && Config.photos.get(0).gallery_id.equals("" + stored.id));
		assertEquals(15, grid().getAdapter().getCount());
	}

	/** A JPEG 64 wide and 48 high whose EXIF tag says the camera stood upright (orientation 6, turn 90). */
	static byte[] uprightJpeg() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
		// The plain image is encoded first, then rebuilt with the extra block inserted.
		byte[] plain = out.toByteArray();
		byte[] exif = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
				0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
		out.reset();
		// The block goes right after the JPEG's two-byte start marker, so a reader meets it before
		// any image data.
		out.write(plain, 0, 2);
		out.write(exif);
		out.write(plain, 2, plain.length - 2);
		return out.toByteArray();
	}

	@Test
	public void cameraPhotoStandsUprightAndAPickWithoutFileStillOpensUpload() throws Exception {
		openGallery();
		Ui.click(top().findViewById(R.id.add_button));
		// Item 0 starts the camera with an output URI; the test writes the JPEG there itself and
		// returns RESULT_OK with no data.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		Files.write(mediaFile((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), uprightJpeg());
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		Ui.waitFor(() -> main.getFragmentManager().findFragmentByTag("TAB_E") instanceof CameraUploadFragment);
		// The written image is 64 wide and 48 high, so a bitmap taller than wide shows the
		// orientation tag was applied.
		assertTrue(Config.bitmap.getHeight() > Config.bitmap.getWidth());

		main.onBackPressed();
		// Back swaps the upload screen out for the grid again.
		Ui.waitFor(() -> main.getFragmentManager().findFragmentByTag("TAB_E") instanceof GalleryFragment);
		Ui.click(top().findViewById(R.id.add_button));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		// a cloud provider's picture: its provider gives no row with a file path
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.example/photo/7")));
		Ui.waitFor(() -> main.getFragmentManager().findFragmentByTag("TAB_E") instanceof CameraUploadFragment);
	}

	@Test
	public void searchAndLikeErrors() {
		openGallery();
		Ui.click(top().findViewById(R.id.search_button));
		TextView search = top().findViewById(R.id.search_edit);
		// An empty field gives an alert instead of a search.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Please type something.", Ui.awaitAlert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);

		Ui.click(top().findViewById(R.id.search_button));
		search.setText("zebra crossing");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("We could not find any results.", Ui.awaitAlert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		// A search with no results leaves the grid fragment in place.
		assertTrue(main.getFragmentManager().findFragmentByTag("TAB_E") instanceof GalleryFragment);

		GalleryDetail viewer = openViewer(2);
		Ui.click(control(page(viewer), R.id.likes_text));
		assertEquals("You have liked this image.", Ui.awaitAlert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		// A second like by the same user is refused with its own message.
		Ui.click(control(page(viewer), R.id.likes_text));
		assertEquals("You have already liked this image.", Ui.awaitAlert());
	}
}
