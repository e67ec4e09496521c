/*
 * Drives the main screen under Robolectric and checks it against backend.Backend's store. Each
 * test logs a member in, sets or withholds a GPS fix, builds MainActivity and waits until the
 * start-up load fills Config's static lists; then it reads the rows the list views currently lay
 * out. main() and search() are the usual entry points, shown() reads only attached rows, and the
 * two paging helpers drive a list past its first page of ten. Config's lists are shared static
 * state, so every test begins from Ui.fresh in setUp.
 */
package au.com.renrorex.certifiedlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.zeroxlab.widget.AnimationLayout;

/** The main screen: nearby deals, rewards and businesses, paging, tabs, keyword and category search. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The distances the tests expect, such as 0.07km for the nearest business, are measured from
	 * this fix.
	 */
	static final Location HARRIS_PARK = at(-33.8230, 151.0080);

	@Before
	public void setUp() {
		Ui.fresh();
	}

	static Location at(double lat, double lon) {
		// The fix is tagged with GPS_PROVIDER, the same provider main() registers it under as the
		// last known location.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		return fix;
	}

	/** Jane's main screen, the GPS holding fix (or none), once its nearby lists have loaded. */
	static MainActivity main(Location fix) {
		// The main screen is built from the intent Ui.login hands back, not from the launcher.
		Intent intent = Ui.login("jane.citizen@example.com", "secret123");
		// The fix is set as last known before the activity is built, so it is already there when
		// the screen starts; with null nothing is set, and the screen has to fall back as
		// noFixUsesPreferredLocation shows.
		if (fix != null)
			shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
					.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Ten businesses is a full first page; waiting on the businesses list rather than on the
		// offers list follows the start-up order, in which offers load first.
		Ui.waitFor(() -> Config.offerRewardLocal.size() == 10);
		return main;
	}

	static void showTab(MainActivity main, int index) {
		// Clicks the tab's indicator view, as a touch would, rather than calling setCurrentTab.
		Ui.click(((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index));
	}

	/** The text of view id in each row the list shows. */
	static List<String> shown(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		// Only rows attached to the list are read, so index 0 is the first visible row, not the
		// adapter's first item, and rows scrolled away are absent.
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return texts;
	}

	static boolean shows(View image, int drawable) {
		// Compares the resource id the image's drawable was created from, as recorded by
		// Robolectric's shadow of the drawable.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId() == drawable;
	}

	static List<String> names(List<OfferRewardItem> items, boolean company) {
		List<String> names = new ArrayList<String>();
		for (OfferRewardItem item : items)
			names.add(company ? item.item_company : item.item_name);
		return names;
	}

	/** Types the keyword as a user does (the field has the focus) and taps the panel's Search (the header has one too). */
	static void search(MainActivity main, String keyword) {
		shadowOf(main).setCurrentFocus(main.findViewById(R.id.search_text));
		Ui.type(main, R.id.search_text, keyword);
		// Ui.find is limited to the R.id.search panel, so the header's own Search button is never
		// the one clicked.
		Ui.click(Ui.find(main.findViewById(R.id.search), "Search"));
	}

	@Test
	public void fixArrivingAfterStartIsWhereListsLoad() {
		Intent intent = Ui.login("jane.citizen@example.com", "secret123");
		// Only create runs before the fix arrives, so no last known location exists during
		// onCreate; the lists have to load from the location update delivered before start.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(HARRIS_PARK);
		MainActivity main = controller.start().resume().visible().get();
		Ui.waitFor(() -> Config.offerRewardLocal.size() == 10);
		// 0.07km on the first offer row shows that the distances were measured from the simulated
		// fix.
		assertEquals("0.07km", shown((ListView) main.findViewById(R.id.tab1).findViewById(R.id.offerView), R.id.distance).get(0));
	}

	@Test
	public void fixListsNearestOffersAndLocals() {
		MainActivity main = main(HARRIS_PARK);
		ListView offers = main.findViewById(R.id.tab1).findViewById(R.id.offerView);
		// The nearest business, Harris Park Spice Kitchen, has a deal and a reward.
		assertEquals("[Lunch banquet, Free mango lassi]", shown(offers, R.id.title).subList(0, 2).toString());
		// The deal shows its price and the reward its points, both in the same price view.
		assertEquals("[18.5, 100pts]", shown(offers, R.id.price).subList(0, 2).toString());
		assertEquals("0.07km", shown(offers, R.id.distance).get(0));

		showTab(main, 1);
		ListView locals = main.findViewById(R.id.tab2).findViewById(R.id.scrollView);
		// Taken while the list is at its top, so this is the row of the nearest business.
		View first = locals.getChildAt(0);
		assertEquals("[Harris Park Spice Kitchen, 12 Wigram St, Harris Park NSW 2150, 0.07km]", List.of(
				shown(locals, R.id.company).get(0), shown(locals, R.id.address).get(0), shown(locals, R.id.postcode).get(0),
				shown(locals, R.id.distance).get(0)).toString());
		// Its one review gives 3 stars.
		assertTrue(shows(first.findViewById(R.id.start_2), R.drawable.star_on) && shows(first.findViewById(R.id.start_3), R.drawable.star_off));
		// Scrolled on twice, so rows are reused: the 7th to 9th businesses have no review and show no stars.
		for (int at : new int[] { 3, 6 }) {
			// Each jump is followed by idling the looper, so the list lays out and rebinds its
			// recycled rows before the next jump or check.
			locals.setSelection(at);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checking start_0 on every attached row catches a recycled row that kept the stars of a
		// business shown earlier.
		for (int i = 0; i < locals.getChildCount(); i++)
			assertTrue(shows(locals.getChildAt(i).findViewById(R.id.start_0), R.drawable.star_off));
		locals.setSelection(0);

		Ui.tap(main, "Map");
		// The Map toggle hides the list (GONE) rather than covering it; List brings it back.
		assertEquals(View.GONE, locals.getVisibility());
		GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.local_map)).getMap();
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers())
			titles.add(marker.getTitle());
		assertEquals(11, titles.size());
		assertTrue(titles.contains("Current Location") && titles.contains("2"));
		Ui.tap(main, "List");
		assertEquals(View.VISIBLE, locals.getVisibility());
	}

	/** Shows the list's 10th row, waits for its rows to reach total, and checks that row 11 then shows. */
	static void scrollPastFirstPage(ListView list, List<OfferRewardItem> rows, int total, int id) {
		// Index 9 is the tenth row, the last of the first page; showing it is what asks for the
		// next page.
		list.setSelection(9);
		Ui.waitFor(() -> rows.size() == total);
		// With index 10 at the top, get(0) of shown is the eleventh item: for offers it must equal
		// names(rows, false).get(10), the first row of page two.
		list.setSelection(10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(names(rows, id == R.id.company).get(10), shown(list, id).get(0));
	}

	/** The next page's fetch is cut off; once the network is back, the last row bound again asks again, and the page comes. */
	static void nextPageAfterCut(ListView list, String path, List<OfferRewardItem> rows, int total) {
		Ui.waitFor(() -> rows.size() == 10 && list.getChildCount() > 0); // the first page is in
		// Cuts the given path, so the next-page request is the one that fails.
		Ui.offline(path);
		// Binding the last row sends the next-page request while the path is cut.
		list.setSelection(9);
		Ui.onlineAfterCut();
		// asks is read after the network is back, so any later increase means the list has asked
		// again.
		int asked = Ui.Offline.asks;
		Ui.waitFor(() -> {
			// Until a new request has gone out, rebinding every row lets the last row ask again;
			// once one has gone out, the loop only waits and no longer rebinds.
			if (Ui.Offline.asks == asked)
				list.invalidateViews();
			return rows.size() == total;
		});
	}

	@Test
	public void lastRowLoadsNextPage() {
		MainActivity main = main(HARRIS_PARK);
		ListView offers = main.findViewById(R.id.tab1).findViewById(R.id.offerView);
		// Offers total 20 and businesses 17, so the offers' second page is a full 10 while the
		// businesses' second page holds 7.
		nextPageAfterCut(offers, "/clientAPI/nearbyOffers", Config.offerReward, 20);
		scrollPastFirstPage(offers, Config.offerReward, 20, R.id.title);
		// The 20 rows are the 20 current offers, each once.
		List<String> current = new ArrayList<String>();
		// An offer counts as current when it has no end or its end is still ahead; expired offers
		// must not be listed.
		for (backend.Store.Offer f : backend.Backend.store().offers.values())
			if (f.validTo == null || f.validTo > System.currentTimeMillis())
				current.add(f.name);
		assertEquals(20, current.size());
		// Comparing sets ignores the order in which the pages arrived.
		assertEquals(new HashSet<String>(current), new HashSet<String>(names(Config.offerReward, false)));

		showTab(main, 1);
		ListView locals = main.findViewById(R.id.tab2).findViewById(R.id.scrollView);
		nextPageAfterCut(locals, "/clientAPI/nearbyBusinesses", Config.offerRewardLocal, 17);
		scrollPastFirstPage(locals, Config.offerRewardLocal, 17, R.id.company);
		// 17 distinct companies among 17 rows means no business came twice across the two pages.
		assertEquals(17, new HashSet<String>(names(Config.offerRewardLocal, true)).size());
	}

	@Test
	public void noFixUsesPreferredLocation() {
		// Location is switched off on the device: no provider is enabled.
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Every provider is switched off, not only GPS, so the app gets no fix from any source.
		for (String provider : manager.getAllProviders())
			shadowOf(manager).setProviderEnabled(provider, false);
		// null sets no last known fix, so only the preferred location can feed the lists.
		MainActivity main = main(null);
		assertEquals("The information displayed is being retrieved by Preferred Location. Please check your device's GPS settings.", Ui.alert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		showTab(main, 1);
		// Around Parramatta, Jane's preferred location.
		ListView locals = main.findViewById(R.id.tab2).findViewById(R.id.scrollView);
		assertEquals("[Church Street Espresso, Macquarie Street Books]", shown(locals, R.id.company).subList(0, 2).toString());
		// These distances are measured from the preferred location, not from any device position.
		assertEquals("[0.27km, 0.29km]", shown(locals, R.id.distance).subList(0, 2).toString());
	}

	@Test
	public void refusedStartUpLoadSaysNoItem() {
		// The server is down behind its proxy, and no view has the focus.
		backend.Backend.unavailable = "/clientAPI/nearbyOffers";
		// Unlike main(), this test doesn't wait for the lists, because the offers path is refused.
		Ui.fix(HARRIS_PARK.getLatitude(), HARRIS_PARK.getLongitude());
		Robolectric.buildActivity(MainActivity.class, Ui.login("jane.citizen@example.com", "secret123")).setup();
		// A toast is the only sign the failed load gives.
		Ui.waitFor(() -> "No item".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void noFixNoPreferredLocationOpensProfile() {
		Intent intent = Ui.login("tom.member@example.com", "password1");
		// Not the first launch, which shows the help screen instead.
		RuntimeEnvironment.getApplication().getSharedPreferences("Certified", Context.MODE_PRIVATE).edit()
				.putString("activated", "yes").commit();
		// This member has no preferred location and no fix is set here, so the screen has nothing
		// to load nearby lists from.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		AnimationLayout sidebar = main.findViewById(R.id.animation_layout);
		Ui.waitFor(() -> sidebar.isOpening());
		// Group 3 is the profile group, opened so the member can set a location.
		assertTrue(((ExpandableListView) main.findViewById(R.id.sidebar_list)).isGroupExpanded(3));
		assertEquals("Please set up the prefered location in the profile section.", ShadowToast.getTextOfLatestToast());
		// Nothing is started, so the help screen does not cover the profile.
		assertNull(shadowOf(main).getNextStartedActivity());
		// No load ran: the offers list stays empty.
		assertEquals(0, Config.offerReward.size());
	}

	@Test
	public void tabsSwitchContent() {
		MainActivity main = main(HARRIS_PARK);
		int[] frames = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5 };
		Class<?>[] roots = { OffersFragment.class, LocalsFragment.class, QRCodeFragment.class, FavsFragment.class, GalleryFragment.class };
		// Index 0 comes last, so the first tab is also checked after switching back to it, not
		// only in its start state.
		for (int tab : new int[] { 1, 2, 3, 4, 0 }) {
			showTab(main, tab);
			for (int i = 0; i < 5; i++)
				assertEquals(i == tab, main.findViewById(frames[i]).getVisibility() == View.VISIBLE);
			// The tab fragments are found through the framework FragmentManager, not through the
			// support one that holds the map.
			assertEquals(roots[tab], main.getFragmentManager().findFragmentById(frames[tab]).getClass());
		}
		// The gallery and favourites tabs loaded theirs.
		Ui.waitFor(() -> Config.photos.size() > 0 && Config.offerRewardLocalFav.size() == 2);
	}

	@Test
	public void keywordSearchListsMatches() {
		MainActivity main = main(HARRIS_PARK);
		Ui.tap(main, "Search");
		Ui.tap(main, "Deals");
		// Tapping Current Location starts the suburb search for a result; its intent is reused
		// below to deliver the answer back.
		Ui.tap(main, "Current Location");
		Intent pick = shadowOf(main).getNextStartedActivity();
		LocationSearchActivity suburbs = Robolectric.buildActivity(LocationSearchActivity.class, pick).setup().get();
		Ui.type(suburbs, R.id.search_edit, "parramatta");
		ListView found = suburbs.findViewById(R.id.list);
		Ui.waitFor(() -> found.getChildCount() == 2); // Parramatta and North Parramatta
		Ui.tap(suburbs, "Parramatta");
		Ui.waitFor(() -> suburbs.isFinishing());
		// Delivers the suburb screen's own result code and data to the main screen for the same
		// request intent, as the system would when that screen finishes.
		shadowOf(main).receiveResult(pick, shadowOf(suburbs).getResultCode(), shadowOf(suburbs).getResultIntent());
		assertEquals("Parramatta", ((TextView) main.findViewById(R.id.location_text)).getText().toString());
		search(main, "two coffees");
		ShadowActivity shadow = shadowOf(main);
		// peek leaves the intent queued, so getNextStartedActivity can take it on the next line.
		Ui.waitFor(() -> shadow.peekNextStartedActivity() != null);
		Intent results = shadow.getNextStartedActivity();
		assertEquals("deal", results.getStringExtra("type"));
		OfferSearchActivity dealResults = Robolectric.buildActivity(OfferSearchActivity.class, results).setup().get();
		ListView list = dealResults.findViewById(R.id.offerView);
		Ui.waitFor(() -> list.getChildCount() == 1);
		// Showing the last row fetches the next page, which is empty: the row stays.
		OffersFragment deals = (OffersFragment) dealResults.getFragmentManager().findFragmentById(R.id.tab1);
		// The check waits for paging to reach 2 and then runs the looper; the list still holds its
		// single row afterwards.
		nextPageShown(() -> deals.paging == 2);
		// Measured from Parramatta, the picked location.
		assertEquals("[Two coffees for $6, 0.27km]", List.of(shown(list, R.id.title).get(0), shown(list, R.id.distance).get(0)).toString());

		Ui.tap(main, "Search");
		Ui.tap(main, "Locals");
		search(main, "hot water");
		Ui.waitFor(() -> shadow.peekNextStartedActivity() != null);
		LocalSearchActivity localResults = Robolectric.buildActivity(LocalSearchActivity.class, shadow.getNextStartedActivity()).setup().get();
		ListView list2 = localResults.findViewById(R.id.scrollView);
		Ui.waitFor(() -> list2.getChildCount() == 1);
		LocalsFragment locals = (LocalsFragment) localResults.getFragmentManager().findFragmentById(R.id.tab1);
		nextPageShown(() -> locals.paging == 2);
		// Reopening the panel set the location back to the GPS fix.
		assertEquals("[Parramatta Plumbing Co, 0.26km]", List.of(shown(list2, R.id.company).get(0), shown(list2, R.id.distance).get(0)).toString());
		// A locals search leaves the main screen on its second tab (index 1).
		assertEquals(1, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());

		// A locals search without match after one with a match.
		Ui.tap(main, "Search");
		Ui.tap(main, "Locals");
		search(main, "golden unicorn");
		// Matching on the text alone is enough here, because every earlier search in this test
		// found results and showed no No Items toast.
		Ui.waitFor(() -> "No Items".equals(ShadowToast.getTextOfLatestToast()));
		// Nothing is started when no result matches.
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void turnedResultsScreensShowOneList() {
		ActivityController<?>[] screens = { Robolectric.buildActivity(LocalSearchActivity.class).setup(),
				Robolectric.buildActivity(OfferSearchActivity.class, new Intent().putExtra("type", "deal")).setup() };
		for (ActivityController<?> screen : screens) {
			// Turned while it shows results: the one list shown takes the delayed fill.
			screen.recreate();
			// A full second of looper time lets the delayed fill run after recreate; a second
			// filled list would give tab1 two children.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.tab1)).getChildCount());
		}
	}

	/** Waits for the results screen's next page to be fetched, then runs the main looper past the 100 ms after which it is shown. */
	static void nextPageShown(BooleanSupplier fetched) {
		Ui.waitFor(fetched);
		// 200 ms is twice the 100 ms show delay, which leaves a margin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void categorySearchListsMatches() {
		MainActivity main = main(HARRIS_PARK);
		showTab(main, 2);
		Ui.tap(main, "Search");
		// A row per category from /businessCategory, each with its icon from the backend.
		ViewGroup rows = main.findViewById(R.id.search_scroll);
		List<String> names = new ArrayList<String>();
		for (backend.Store.Category c : backend.Backend.store().categories.values())
			names.add(c.name);
		// One row per category, in the store's iteration order, with no header or extra rows.
		assertEquals(names.size(), rows.getChildCount());
		for (int i = 0; i < rows.getChildCount(); i++) {
			assertEquals(names.get(i), ((TextView) rows.getChildAt(i).findViewById(R.id.category_name)).getText().toString());
			ImageView icon = rows.getChildAt(i).findViewById(R.id.icon);
			// Each row's icon is waited for on its own.
			Ui.waitFor(() -> icon.getDrawable() != null);
		}
		Ui.tap(main, "Deals");
		// Focus is put on the keyword field, as search() does, before the category row is clicked.
		shadowOf(main).setCurrentFocus(main.findViewById(R.id.search_text));
		// The click goes to the whole row that holds the label, not to the label itself.
		Ui.click((View) Ui.find(rows, "Cafes & Restaurants").getParent());
		ShadowActivity shadow = shadowOf(main);
		Ui.waitFor(() -> shadow.peekNextStartedActivity() != null);
		Intent results = shadow.getNextStartedActivity();
		assertEquals("deal", results.getStringExtra("type"));
		ListView list = Robolectric.buildActivity(OfferSearchActivity.class, results).setup().get().findViewById(R.id.offerView);
		// getCount counts adapter items, so it reaches 4 even though only two rows are laid out.
		Ui.waitFor(() -> list.getCount() == 4);
		// The current deals of the four cafes and restaurants with one (no rewards), nearest first: two rows fit, then scroll.
		List<String> titles = shown(list, R.id.title), distances = shown(list, R.id.distance);
		// Selecting index 2 brings rows 3 and 4 on screen; with two rows fitting, the two reads
		// together cover all four.
		list.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		titles.addAll(shown(list, R.id.title));
		distances.addAll(shown(list, R.id.distance));
		assertEquals("[Lunch banquet, Two coffees for $6, Sourdough loaf, Harbour lunch for two]", titles.toString());
		// Nearest first: 0.07, 1.14, 1.2 and 19.22 km; the text drops the trailing zero of 1.20.
		assertEquals("[0.07km, 1.14km, 1.2km, 19.22km]", distances.toString());
		// Back on the card tab, where the search ran, goes to the first tab.
		main.onBackPressed();
		// Back goes to index 0 from index 2, the tab on which the category search was opened.
		assertEquals(0, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
	}

	@Test
	public void searchWithoutKeywordOrMatches() {
		MainActivity main = main(HARRIS_PARK);
		Ui.tap(main, "Search");
		search(main, "");
		assertEquals("You missed the keyword.", Ui.awaitAlert());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		// Rewards (picked at start), then locals: nothing matches.
		for (String type : new String[] { "Rewards", "Locals" }) {
			Ui.tap(main, type);
			// The toast count is taken first, so the Locals round can't pass on the No Items toast
			// left by the Rewards round.
			int toasts = ShadowToast.shownToastCount();
			search(main, "golden unicorn");
			Ui.waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
			assertEquals("No Items", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(main).getNextStartedActivity());
		}
	}
}
