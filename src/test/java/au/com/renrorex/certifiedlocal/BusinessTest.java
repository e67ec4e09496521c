/*
 * Signs a member in, opens MainActivity at a set location and exercises business profiles. The
 * profiles are reached from the offers list, the locals list and map, and the favourites tab.
 * Tests check what a profile shows: contact details, deals and rewards with countdowns, star
 * ratings, reviews and map markers. They also check that posting, reporting and favouriting reach
 * the backend store, that profile links start the right intents, and that back closes a profile.
 * Leaving the screen must stop the countdown thread. Helpers find tab fragments by tag, read list
 * rows and texts, and locate map markers by title.
 */
package au.com.renrorex.certifiedlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class BusinessTest {
	/**
	 * Ids in the seeded store: two members and one business.
	 */
	static final long JANE = 1, SAM = 3, ESPRESSO = 1;

	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void setUp() {
		Ui.fresh();
	}

	/** Logs in through the launcher with a GPS fix near Parramatta; waits for the nearby offers. */
	void login(String email, String password) {
		Intent started = Ui.login(email, password);
		Ui.fix(-33.8150, 151.0011);
		controller = Robolectric.buildActivity(MainActivity.class, started).setup();
		main = controller.get();
		// The main screen is ready once the offers list has rows and Config.offerRewardLocal holds
		// ten entries.
		Ui.waitFor(() -> rows(offers(), R.id.offerView).size() > 0 && Config.offerRewardLocal.size() == 10);
	}

	OffersFragment offers() {
		// The offers tab's fragment is registered under the tag TAB_A.
		return (OffersFragment) main.getFragmentManager().findFragmentByTag("TAB_A");
	}

	BaseFragment tab(int index, String tag) {
		// Clicking the tab widget's child switches tabs; the fragment is then looked up by that
		// tab's tag.
		Ui.click(((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index));
		return (BaseFragment) main.getFragmentManager().findFragmentByTag(tag);
	}

	static List<View> rows(BaseFragment f, int list) {
		ListView view = f.getView().findViewById(list);
		List<View> rows = new ArrayList<View>();
		// Only the rows currently laid out as ListView children are returned, not every adapter
		// item.
		for (int i = 0; i < view.getChildCount(); i++)
			rows.add(view.getChildAt(i));
		return rows;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Taps the list row that shows the company and waits for its profile. */
	static void open(BaseFragment f, int list, String company) {
		for (View row : rows(f, list))
			if (text(row, R.id.company).equals(company)) {
				Ui.click(row);
				// The profile has loaded once its shop name shows the company that was tapped.
				Ui.waitFor(() -> text(f.detailScroll, R.id.shop_name).equals(company));
				return;
			}
		throw new AssertionError("no row shows " + company);
	}

	GoogleMap map(int id) {
		return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(id)).getMap();
	}

	static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers())
			if (m.getTitle().equals(title))
				return m;
		throw new AssertionError("no marker " + title);
	}

	static int drawable(View image) {
		// The shadow reports the resource the drawable was created from, so star and favourite
		// states are compared by drawable resource id.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** The texts of the review rows (reviewer or "... replied", then the review). */
	static List<String> reviews(BaseFragment f) {
		List<String> all = new ArrayList<String>();
		ViewGroup group = f.review_group;
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i).findViewById(R.id.description) != null)
				all.add(text(group.getChildAt(i), R.id.name) + ": " + text(group.getChildAt(i), R.id.description));
		return all;
	}

	void pressBack() {
		main.onBackPressed();
		Ui.waitFor(() -> true);
	}

	@Test
	public void profileOpensFromOffersLocalsAndMap() {
		login("jane.citizen@example.com", "secret123");
		OffersFragment offers = offers();
		open(offers, R.id.offerView, "Church Street Espresso");
		View d = offers.detailScroll;
		assertEquals(View.VISIBLE, d.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.back_id).getVisibility());
		assertEquals("Specialty coffee, breakfast and lunch in the heart of Parramatta.", text(d, R.id.shop_description));
		assertEquals("02 9630 1001", text(d, R.id.phone_text));
		assertEquals("http://church-street-espresso.example", text(d, R.id.web_text));
		assertEquals("45 Church St", text(d, R.id.location));
		assertEquals("Parramatta NSW 2150", text(d, R.id.postcode));
		// The first deal and the first reward are found by id 0 within their groups.
		View deal = offers.deal_group.findViewById(0), reward = offers.reward_group.findViewById(0);
		assertEquals("Two coffees for $6", text(deal, R.id.titleView));
		assertEquals("2 for $6", text(deal, R.id.price));
		assertEquals("Free muffin", text(reward, R.id.titleView));
		assertEquals("150pts", text(reward, R.id.price));
		// the countdown ticks every 2 s: the deal ends in 6 days, the reward in 30
		Ui.waitFor(() -> text(reward, R.id.timeView).length() > 0);
		assertEquals(View.VISIBLE, deal.findViewById(R.id.clock_group).getVisibility());
		// 144 hours is 6 days; 140 to 143 hours are accepted for the deal. The reward pattern
		// accepts 710 to 729 hours around the 720 of 30 days.
		assertTrue(text(deal, R.id.timeView).matches("14[0-3]h\\d+m\\d+s"));
		assertTrue(text(reward, R.id.timeView).matches("7[12]\\dh\\d+m\\d+s"));
		// Tapping the banner expands the deal's description.
		Ui.click(deal.findViewById(R.id.banner));
		assertEquals(View.VISIBLE, deal.findViewById(R.id.descriptionView).getVisibility());
		// reviews, newest first, with replies; 4 and 5 stars give an overall 4.5, shown as four
		View title = offers.review_group.getChildAt(0);
		assertEquals("(2)", text(title, R.id.numberView));
		// star_3 lit and star_4 dark is how the four-star display is checked.
		assertEquals(R.drawable.star_on, drawable(title.findViewById(R.id.star_3)));
		assertEquals(R.drawable.star_off, drawable(title.findViewById(R.id.star_4)));
		assertEquals(List.of("Sam Friend: Best flat white in Parramatta.", "ADMIN replied: Thanks for sharing your review.",
				"Tom Member: Great coffee, a little busy at lunch.",
				"Church Street Espresso replied: Thanks Tom, come by before noon for a quieter table."), reviews(offers));
		GoogleMap detailMap = map(R.id.offer_map);
		assertEquals(2, detailMap.getMarkers().size());
		// Marker titles hold "lat --- lng" and snippets hold "name --- address".
		assertEquals("Church Street Espresso --- 45 Church St", marker(detailMap, "-33.8135 --- 151.0034").getSnippet());
		// marker throws when there is no such title, so this asserts the current-location marker
		// is present.
		marker(detailMap, "Current Location");
		pressBack();

		LocalsFragment locals = (LocalsFragment) tab(1, "TAB_B");
		Ui.waitFor(() -> rows(locals, R.id.scrollView).size() > 1);
		open(locals, R.id.scrollView, "Macquarie Street Books");
		assertEquals("New and second-hand books, children's corner and coffee.", text(locals.detailScroll, R.id.shop_description));
		assertEquals(List.of("Sam Friend: Lovely shop with a great second-hand section."), reviews(locals));
		marker(map(R.id.local_map2), "-33.816 --- 151.004");
		pressBack();

		Ui.click(locals.getView().findViewById(R.id.map_selector));
		// In map mode, the marker titled "9" belongs to business 9, and tapping its info window
		// opens that profile.
		map(R.id.local_map).clickInfoWindow(marker(map(R.id.local_map), "9"));
		Ui.waitFor(() -> text(locals.detailScroll, R.id.shop_name).equals("Phillip Street Bakery"));
		assertEquals(View.VISIBLE, locals.detailScroll.getVisibility());
		assertEquals("22 Phillip St", text(locals.detailScroll, R.id.location));
		// A business without a website hides the whole website group.
		assertEquals(View.GONE, locals.getView().findViewById(R.id.website_group).getVisibility());
	}

	@Test
	public void reviewIsPostedAndShown() {
		login("jane.citizen@example.com", "secret123");
		LocalsFragment locals = (LocalsFragment) tab(1, "TAB_B");
		Ui.waitFor(() -> rows(locals, R.id.scrollView).size() > 2);
		open(locals, R.id.scrollView, "Phillip Street Bakery");
		// This business starts with no reviews.
		assertEquals(0, locals.review_group.getChildCount());
		// Rating stars are found by id equal to their rating; clicking 4 lights it and leaves 5
		// unlit.
		Ui.click(locals.detailScroll.findViewById(4));
		assertEquals(R.drawable.large_star_selected, drawable(locals.detailScroll.findViewById(4)));
		assertEquals(R.drawable.large_star_unselected, drawable(locals.detailScroll.findViewById(5)));
		locals.review_edit.setText("Great pies, friendly staff.");
		Ui.click(locals.post_btn);
		assertEquals("Your feedback has been successfully submitted.", Ui.awaitAlert());
		// After posting, the list reloads with the new review and the text box is cleared.
		Ui.waitFor(() -> reviews(locals).size() == 1);
		assertEquals(List.of("Jane Citizen: Great pies, friendly staff."), reviews(locals));
		View title = locals.review_group.getChildAt(0);
		assertEquals("(1)", text(title, R.id.numberView));
		assertEquals(R.drawable.star_on, drawable(title.findViewById(R.id.star_3)));
		assertEquals(R.drawable.star_off, drawable(title.findViewById(R.id.star_4)));
		assertEquals("", locals.review_edit.getText().toString());
		// The store keeps the reviewer, the chosen rating and the text.
		Store.Review stored = backend.Backend.store().reviewsOf(9).get(0);
		assertEquals(JANE, stored.userId);
		assertEquals(4, stored.rating);
		assertEquals("Great pies, friendly staff.", stored.description);
	}

	/** Taps the report icon of the first review and answers the confirmation with YES. */
	static String report(BaseFragment f) {
		// Child 1 is the first review row, below the title row at 0.
		Ui.click(f.review_group.getChildAt(1).findViewById(R.id.report));
		assertEquals("Would you like to report this to Shop Directory?", Ui.alert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE); // labelled YES
		// Waits for the answer alert that replaces the confirmation.
		Ui.waitFor(() -> !"Would you like to report this to Shop Directory?".equals(Ui.alert()) && Ui.alert() != null);
		return Ui.alert();
	}

	@Test
	public void reviewIsReportedOnce() {
		login("jane.citizen@example.com", "secret123");
		OffersFragment offers = offers();
		open(offers, R.id.offerView, "Church Street Espresso");
		assertEquals("An admin will take the action on all reported offenses within 24 hours.", report(offers));
		Store.Report stored = backend.Backend.store().reviewReports.get(0);
		assertEquals(JANE, stored.userId);
		assertEquals("Best flat white in Parramatta.", backend.Backend.store().reviews.get(stored.targetId).description);
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		// A second report of the same review is refused, and the store still holds one report.
		assertEquals("You can only report once.", report(offers));
		assertEquals(1, backend.Backend.store().reviewReports.size());
	}

	@Test
	public void favouriteShowsInFavsTabUntilRemoved() {
		login("sam.friend@example.com", "friend123");
		FavsFragment favs = (FavsFragment) tab(3, "TAB_D");
		View empty = favs.getView().findViewById(R.id.empty_fav);
		// This member starts with no favourites, so the empty message must show.
		Ui.waitFor(() -> empty.getVisibility() == View.VISIBLE);
		tab(0, "TAB_A");
		open(offers(), R.id.offerView, "Church Street Espresso");
		assertEquals(R.drawable.favourite_off, drawable(offers().fav_btn));
		Ui.click(offers().fav_btn);
		// The favourite icon switches on right after the click, before the server's confirmation
		// alert is awaited.
		assertEquals(R.drawable.favourite_on, drawable(offers().fav_btn));
		assertEquals("This is now one of your favourite locals.", Ui.awaitAlert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of(ESPRESSO), new ArrayList<Long>(backend.Backend.store().favouritesOf(SAM)));

		tab(3, "TAB_D");
		Ui.waitFor(() -> rows(favs, R.id.local_scrollview).size() == 1);
		assertEquals(View.GONE, empty.getVisibility());
		// The same selector id switches the favourites tab to its offer list, which shows the
		// business's one deal and one reward.
		Ui.click(favs.getView().findViewById(R.id.map_selector));
		Ui.waitFor(() -> rows(favs, R.id.favOfferView).size() == 2);
		List<String> deals = new ArrayList<String>();
		for (View row : rows(favs, R.id.favOfferView))
			deals.add(text(row, R.id.title) + " " + text(row, R.id.price));
		assertEquals(List.of("Two coffees for $6 2 for $6", "Free muffin 150pts"), deals);

		// list_selector switches back to the list of favourite businesses.
		Ui.click(favs.getView().findViewById(R.id.list_selector));
		open(favs, R.id.local_scrollview, "Church Street Espresso");
		assertEquals(R.drawable.favourite_on, drawable(favs.fav_btn));
		Ui.click(favs.fav_btn);
		assertEquals("This has been successfully removed.", Ui.awaitAlert());
		assertTrue(backend.Backend.store().favouritesOf(SAM).isEmpty());
		pressBack();
		tab(0, "TAB_A");
		// Leaving the tab and coming back reloads it, and it then shows the empty message again.
		tab(3, "TAB_D");
		Ui.waitFor(() -> empty.getVisibility() == View.VISIBLE);
		Ui.waitFor(() -> rows(favs, R.id.local_scrollview).isEmpty());
	}

	@Test
	public void profileLinksStartTheirIntents() {
		login("jane.citizen@example.com", "secret123");
		OffersFragment offers = offers();
		open(offers, R.id.offerView, "Church Street Espresso");
		Ui.click(offers.detailScroll.findViewById(R.id.phone_text));
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number goes into the tel: URI as displayed, spaces included.
		assertEquals("tel:02 9630 1001", call.getData().toString());

		Ui.click(offers.detailScroll.findViewById(R.id.web_text));
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(GeneralWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("website", web.getStringExtra("type"));
		assertEquals("http://church-street-espresso.example", web.getStringExtra("url"));

		Ui.click(offers.detailScroll.findViewById(R.id.share_button));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the business's public page URL, ending in its id.
		assertEquals("http://shopdirectory.example/business/1", share.getStringExtra(Intent.EXTRA_TEXT));

		GoogleMap map = map(R.id.offer_map);
		map.clickInfoWindow(marker(map, "-33.8135 --- 151.0034"));
		Intent directions = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The info window opens map directions to the business's coordinates.
		assertEquals("http://maps.google.com/maps?q=loc:-33.8135,151.0034", directions.getData().toString());

		ViewGroup reviews = offers.review_group;
		Ui.click(reviews.getChildAt(reviews.getChildCount() - 2)); // "more reviews", above the line
		Intent more = shadowOf(main).getNextStartedActivity();
		assertEquals(GeneralWebActivity.class.getName(), more.getComponent().getClassName());
		assertEquals("reviews", more.getStringExtra("type"));
		// The business id is passed as a string extra.
		assertEquals("1", more.getStringExtra("businessId"));
	}

	@Test
	public void backClosesProfileAndRestoresList() throws InterruptedException {
		login("jane.citizen@example.com", "secret123");
		OffersFragment offers = offers();
		// Row count before opening a profile, so back can be shown to restore the same list.
		int shown = rows(offers, R.id.offerView).size();
		open(offers, R.id.offerView, "Church Street Espresso");
		assertEquals(View.GONE, main.findViewById(R.id.search_id).getVisibility());
		pressBack();
		assertEquals(View.GONE, offers.detailScroll.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.search_id).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.back_id).getVisibility());
		assertTrue(offers.getView().findViewById(R.id.offerView).isShown());
		assertEquals(shown, rows(offers, R.id.offerView).size());
		assertFalse(main.isFinishing());

		// leaving with the profile open stops its countdown
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		open(offers, R.id.offerView, "Church Street Espresso");
		// Timer threads that existed before the profile opened are excluded, so only the
		// countdown's new Timer- thread is found.
		Supplier<Optional<Thread>> countdown = () -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer-") && !running.contains(t)).findFirst();
		Ui.waitFor(() -> countdown.get().isPresent());
		Thread timer = countdown.get().get();
		// Destroying the activity must end the countdown; join waits up to 5 seconds for the
		// thread to exit.
		controller.pause().stop().destroy();
		timer.join(5000);
		assertFalse(timer.isAlive());
	}

	@Test
	public void reviewNeedsTextAndRating() {
		login("jane.citizen@example.com", "secret123");
		OffersFragment offers = offers();
		open(offers, R.id.offerView, "Church Street Espresso");
		offers.review_edit.setText("Nice.");
		Ui.click(offers.post_btn);
		// The rating is checked before the text, so text without a rating asks for a rating.
		assertEquals("Please provide a rating.", Ui.alert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		offers.review_edit.setText("");
		// With star 3 chosen, an empty text is refused.
		Ui.click(offers.detailScroll.findViewById(3));
		Ui.click(offers.post_btn);
		assertEquals("Please provide a review.", Ui.alert());
		// Neither attempt reached the store, which still holds the business's two seeded reviews.
		assertEquals(2, backend.Backend.store().reviewsOf(ESPRESSO).size());
	}
}
