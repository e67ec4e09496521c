// Stand-in for the app's backend server: the endpoints the app calls, each answered from the Store and the
// request (one-line JSON, pictures as PNG or the uploaded bytes). Called by Backend with the store locked.
package backend;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Backend.Reply;
import backend.Backend.Request;
import backend.Store.Business;
import backend.Store.Card;
import backend.Store.Comment;
import backend.Store.DealCode;
import backend.Store.DeviceToken;
import backend.Store.Image;
import backend.Store.Offer;
import backend.Store.Report;
import backend.Store.Review;
import backend.Store.Share;
import backend.Store.Transaction;
import backend.Store.User;

class Api {
	/**
	 * Facebook's real access tokens are opaque strings that a server has to check with Facebook's
	 * Graph API. Here nothing is checked: any token that starts with this prefix and contains an @
	 * is accepted, and the rest of it is read as the account's email.
	 */
	static final String FACEBOOK_TOKEN = "fbtoken-";

	static Reply answer(Request r) throws Exception {
		Reply reply = open(r);
		if (reply != null)
			return reply;
		if (r.user == null)
			return Reply.json(401, new JSONObject().put("error", "Please sign in."));
		return member(r);
	}

	/** Requests answered without a session; null for any other path. */
	static Reply open(Request r) throws Exception {
		String p = r.path;
		if (p.equals("/j_spring_security_check")) return login(r);
		if (p.equals("/j_spring_security_facebook_json")) return facebookLogin(r);
		if (p.equals("/register/saveUser")) return register(r, null);
		if (p.equals("/qrCardLink/find")) return findCard(r);
		if (p.equals("/qrCardLink/link")) return register(r, r.param("qrcode"));
		if (p.equals("/qrCardLink/linkFacebook")) return linkFacebook(r);
		if (p.equals("/reset/request")) return resetRequest(r);
		if (p.equals("/businessCategory")) return categories(r);
		if (p.equals("/location/find")) return findLocation(r);
		if (p.equals("/clientAPI/nearbyOffers")) return nearbyOffers(r);
		if (p.equals("/clientAPI/nearbyBusinesses")) return nearbyBusinesses(r);
		if (p.startsWith("/clientAPI/businessProfile/")) return businessProfile(r, tail(p));
		if (p.equals("/clientAPI/gallery")) return gallery(r);
		if (p.equals("/tag/find")) return findTags(r);
		if (p.startsWith("/imageComment/index/")) return comments(r, tail(p));
		if (p.startsWith("/images/")) return servePicture(r, p.substring("/images/".length()));
		return null;
	}

	/** Requests for the signed-in member. */
	static Reply member(Request r) throws Exception {
		String p = r.path;
		if (p.equals("/device/register")) return registerDevice(r);
		if (p.equals("/review/save")) return saveReview(r);
		if (p.startsWith("/review/report/")) return reportReview(r, tail(p));
		if (p.equals("/clientAPI/addToFavourite")) return favourite(r, r.id("business.id"), true);
		if (p.startsWith("/clientAPI/unfavourite/")) return favourite(r, tail(p), false);
		if (p.equals("/clientAPI/favourites")) return favourites(r);
		if (p.equals("/clientAPI/favouriteOffers")) return favouriteOffers(r);
		if (p.equals("/transaction/index")) return transactions(r);
		if (p.equals("/transaction/claim")) return claim(r);
		if (p.equals("/clientAPI/viewProfile")) return viewProfile(r);
		if (p.equals("/clientAPI/editProfile")) return editProfile(r);
		if (p.equals("/clientAPI/transferPoints")) return transferPoints(r);
		if (p.equals("/image/upload")) return upload(r);
		if (p.startsWith("/image/like/")) return like(r, tail(p));
		if (p.equals("/imageComment/save")) return saveComment(r);
		if (p.startsWith("/clientAPI/reportImage/")) return reportImage(r, tail(p));
		if (p.equals("/clientAPI/qrcode")) return Reply.bytes("image/png", Backend.qrPng(r.store.cardOf(r.user.id)));
		if (p.equals("/clientAPI/saveSocialMediaShare")) return saveShare(r);
		return Reply.json(404, new JSONObject().put("error", "Not found: " + p));
	}

	static Long tail(String path) {
		try {
			return Long.valueOf(path.substring(path.lastIndexOf('/') + 1));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---- accounts

	static Reply login(Request r) throws Exception {
		User u = r.store.userByEmail(r.param("j_username"));
		if (u == null || !u.password.equals(r.params.get("j_password")))
			return Reply.json(200, new JSONObject().put("error", "Sorry, we were not able to find a user with that username and password."));
		return signIn(r, u, "success");
	}

	static Reply signIn(Request r, User u, String flag) throws Exception {
		String session = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		r.store.sessions.put(session, u.id);
		Reply reply = Reply.json(200, new JSONObject().put(flag, true).put("username", u.email)
				.put("user", user(r, u)).put("totalPoints", r.store.points(u.id)));
		reply.cookie = session;
		return reply;
	}

	/** The Facebook stand-in's token names the account: "fbtoken-" + email. */
	static User facebookAccount(Request r, boolean create) {
		String token = r.param("access_token");
		if (token == null || !token.startsWith(FACEBOOK_TOKEN) || !token.contains("@"))
			return null;
		String email = token.substring(FACEBOOK_TOKEN.length());
		User u = r.store.userByEmail(email);
		if (u == null && create) {
			u = newUser(r, email, UUID.randomUUID().toString(), null, null, null);
			// names come from the address, e.g. facebook.member@ gives Facebook Member
			String[] names = email.substring(0, email.indexOf('@')).split("[._]");
			u.firstName = capital(names[0]);
			u.lastName = names.length > 1 ? capital(names[names.length - 1]) : null;
			r.store.addCard(newCardCode(r), u.id);
		}
		return u;
	}

	static String capital(String s) {
		return s.isEmpty() ? s : s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	static Reply facebookLogin(Request r) throws Exception {
		User u = facebookAccount(r, true);
		if (u == null)
			return Reply.json(401, new JSONObject().put("authenticated", false).put("error", "Facebook sign-in failed."));
		return signIn(r, u, "authenticated");
	}

	static User newUser(Request r, String email, String password, String firstName, String lastName, String mobile) {
		User u = new User();
		u.id = r.store.nextId(); u.email = email; u.password = password;
		u.firstName = empty(firstName); u.lastName = empty(lastName); u.mobile = empty(mobile);
		r.store.users.put(u.id, u);
		return u;
	}

	static String newCardCode(Request r) {
		String code;
		do
			code = "CL-" + (700000 + r.store.nextId());
		while (r.store.cards.containsKey(code));
		return code;
	}

	/** Sign-up, with a member card when cardCode is given. */
	static Reply register(Request r, String cardCode) throws Exception {
		String email = r.param("email"), password = r.params.get("password");
		String error = null;
		Card card = cardCode == null ? null : r.store.cards.get(cardCode);
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			error = "Please enter a valid email address.";
		else if (r.store.userByEmail(email) != null)
			error = "The email address " + email + " is already registered.";
		else if (password == null || password.isEmpty())
			error = "Please enter a password.";
		else if (cardCode != null && card == null)
			error = "This QR card is not valid.";
		else if (card != null && card.userId != null)
			error = "This QR card is already linked to a member.";
		if (error != null)
			return Reply.json(200, new JSONObject().put("message", "Error").put("domainObject", new JSONObject()
					.put("errors", new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", error))))));
		User u = newUser(r, email, password, r.param("firstName"), r.param("lastName"), r.param("mobile"));
		if (card != null)
			card.userId = u.id;
		else
			r.store.addCard(newCardCode(r), u.id);
		return Reply.json(200, new JSONObject().put("message", "Success").put("domainObject", user(r, u)));
	}

	static Reply findCard(Request r) throws Exception {
		Card card = r.store.cards.get(r.param("qrcode"));
		if (card == null)
			return Reply.json(200, new JSONObject().put("success", false).put("message", "This QR card is not valid."));
		if (card.userId != null)
			return Reply.json(200, new JSONObject().put("success", false).put("message", "This QR card is already linked to a member."));
		return Reply.json(200, new JSONObject().put("success", true).put("qrcode", card.code));
	}

	/** Links a free card to the Facebook account the token names; the card replaces the account's own code. */
	static Reply linkFacebook(Request r) throws Exception {
		User u = facebookAccount(r, false);
		Card card = r.store.cards.get(r.param("qrcode"));
		if (u == null)
			return Reply.json(200, new JSONObject().put("success", false).put("message", "Facebook sign-in failed."));
		if (card == null || card.userId != null)
			return Reply.json(200, new JSONObject().put("success", false).put("message", "This QR card cannot be linked."));
		r.store.cards.remove(r.store.cardOf(u.id));
		card.userId = u.id;
		return Reply.json(200, new JSONObject().put("success", true).put("qrcode", card.code));
	}

	static Reply resetRequest(Request r) throws Exception {
		User u = r.store.userByEmail(r.param("email"));
		if (u == null)
			return Reply.json(200, new JSONObject().put("errors", new JSONObject().put("email", "No account was found with that email address.")));
		r.store.resetRequests.add(u.email);
		return Reply.json(200, new JSONObject().put("message", "Success"));
	}

	static Reply registerDevice(Request r) throws Exception {
		String token = r.param("deviceToken");
		if (token == null || token.isEmpty())
			return Reply.json(200, new JSONObject().put("success", false).put("message", "No device token."));
		for (int i = r.store.deviceTokens.size() - 1; i >= 0; i--)
			if (r.store.deviceTokens.get(i).deviceToken.equals(token))
				r.store.deviceTokens.remove(i);
		DeviceToken d = new DeviceToken();
		d.userId = r.user.id; d.deviceToken = token; d.deviceType = r.param("deviceType"); d.deviceName = r.param("deviceName");
		r.store.deviceTokens.add(d);
		return Reply.json(200, new JSONObject().put("success", true));
	}

	static Reply viewProfile(Request r) throws Exception {
		return Reply.json(200, new JSONObject().put("totalPoints", r.store.points(r.user.id)).put("user", user(r, r.user)));
	}

	/** Saves the profile (or only the avatar); completing it the first time credits 25 points. */
	static Reply editProfile(Request r) throws Exception {
		User u = r.user;
		Long avatar = r.id("avatar.id");
		if (avatar != null && r.param("firstName") == null) {
			Image m = r.store.images.get(avatar);
			if (m == null || m.userId == null || m.userId != u.id)
				return Reply.json(200, new JSONObject().put("message", "Error").put("errors", new JSONArray().put("Unknown picture.")));
			u.avatarId = avatar;
			return Reply.json(200, new JSONObject().put("message", "Success").put("user", user(r, u)));
		}
		String dob = null;
		if (r.param("dob") != null && !r.param("dob").isEmpty()) {
			try {
				SimpleDateFormat in = new SimpleDateFormat("d/M/yyyy");
				in.setLenient(false);
				dob = new SimpleDateFormat("yyyy-MM-dd").format(in.parse(r.param("dob")));
			} catch (Exception e) {
				return Reply.json(200, new JSONObject().put("message", "Error").put("errors", new JSONArray().put("Please give the date of birth as day/month/year.")));
			}
		}
		Long location = r.id("location.id");
		if (location != null && !r.store.locations.containsKey(location))
			return Reply.json(200, new JSONObject().put("message", "Error").put("errors", new JSONArray().put("Unknown location.")));
		String email = r.param("email");
		if (email != null && !email.isEmpty()) {
			User other = r.store.userByEmail(email);
			if (other != null && other != u)
				return Reply.json(200, new JSONObject().put("message", "Error").put("errors", new JSONArray().put("That email address is already registered.")));
			u.email = email;
		}
		if (r.params.containsKey("firstName")) u.firstName = empty(r.param("firstName"));
		if (r.params.containsKey("lastName")) u.lastName = empty(r.param("lastName"));
		if (r.params.containsKey("mobile")) u.mobile = empty(r.param("mobile"));
		if (r.params.containsKey("gender")) u.gender = empty(r.param("gender"));
		if (r.params.containsKey("dob")) u.dob = dob;
		if (location != null) u.locationId = location;
		boolean complete = u.firstName != null && u.lastName != null && u.mobile != null && u.gender != null
				&& u.dob != null && u.locationId != null;
		if (complete && !u.profileRewarded) {
			u.profileRewarded = true;
			r.store.addTransaction(u.id, null, "Profile Completed", 25, null, System.currentTimeMillis());
		}
		return Reply.json(200, new JSONObject().put("message", "Success").put("user", user(r, u))
				.put("totalPoints", r.store.points(u.id)));
	}

	static String empty(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	static Reply transferPoints(Request r) throws Exception {
		User to = r.store.userByEmail(r.param("email"));
		int point = r.number("point", 0);
		String error = null;
		if (to == null)
			error = "No member was found with that email address.";
		else if (to == r.user)
			error = "You cannot transfer points to yourself.";
		else if (point <= 0)
			error = "Please give a number of points.";
		else if (point > r.store.points(r.user.id))
			error = "You do not have enough points.";
		if (error != null)
			return Reply.json(200, new JSONObject().put("success", false).put("message", error));
		long now = System.currentTimeMillis();
		r.store.addTransaction(r.user.id, null, "Points Transferred", -point, null, now);
		r.store.addTransaction(to.id, null, "Points Received", point, null, now);
		return Reply.json(200, new JSONObject().put("success", true).put("totalPoints", r.store.points(r.user.id)));
	}

	static Reply transactions(Request r) throws Exception {
		List<Transaction> list = new ArrayList<Transaction>();
		for (Transaction t : r.store.transactions)
			if (t.userId == r.user.id)
				list.add(t);
		final String sort = r.param("sort") == null ? "dateCreated" : r.param("sort");
		Comparator<Transaction> order = new Comparator<Transaction>() {
			public int compare(Transaction a, Transaction b) {
				int c = sort.equals("point") ? Integer.compare(a.point, b.point) : sort.equals("id") ? 0 : Long.compare(a.created, b.created);
				return c != 0 ? c : Long.compare(a.id, b.id);
			}
		};
		Collections.sort(list, "asc".equals(r.param("order")) ? order : Collections.reverseOrder(order));
		JSONArray rows = new JSONArray();
		for (Transaction t : page(list, r, 10))
			rows.put(new JSONObject().put("id", t.id).put("point", t.point).put("dateCreated", date(t.created))
					.put("type", new JSONObject().put("name", t.typeName))
					.put("business", t.businessId == null ? JSONObject.NULL : new JSONObject().put("id", t.businessId)
							.put("company", r.store.businesses.get(t.businessId).company)));
		return Reply.json(200, new JSONObject().put("transactionInstanceList", rows).put("transactionInstanceTotal", list.size()));
	}

	/** A scanned deal code credits its points once per member. */
	static Reply claim(Request r) throws Exception {
		DealCode d = r.store.dealCodes.get(r.param("qrcode"));
		if (d == null)
			return Reply.json(200, new JSONObject().put("success", false).put("message", "This code is not valid."));
		for (Transaction t : r.store.transactions)
			if (t.userId == r.user.id && d.code.equals(t.code))
				return Reply.json(200, new JSONObject().put("success", false).put("message", "This deal has already been redeemed."));
		Transaction t = r.store.addTransaction(r.user.id, d.businessId, d.typeName, d.points, d.code, System.currentTimeMillis());
		return Reply.json(200, new JSONObject().put("success", true).put("point", t.point).put("totalPoints", r.store.points(r.user.id)));
	}

	static Reply saveShare(Request r) throws Exception {
		Share s = new Share();
		s.userId = r.user.id; s.transid = r.param("transid"); s.created = System.currentTimeMillis();
		r.store.shares.add(s);
		return Reply.json(200, new JSONObject().put("success", true));
	}

	// ---- lists, businesses, reviews, favourites

	static Reply categories(Request r) throws Exception {
		JSONArray a = new JSONArray();
		for (Store.Category c : r.store.categories.values())
			a.put(new JSONObject().put("id", c.id).put("name", c.name));
		return Reply.json(200, a);
	}

	static Reply findLocation(Request r) throws Exception {
		String q = r.param("q") == null ? "" : r.param("q").toLowerCase();
		JSONArray a = new JSONArray();
		for (Store.Location l : r.store.locations.values())
			if (a.length() < 20 && (l.suburb.toLowerCase().contains(q) || l.postcode.startsWith(q)))
				a.put(location(l));
		return Reply.json(200, a);
	}

	/** Distance in km from the request's lat/lon to the business, or null without a position. */
	static Double distance(Request r, Business b) {
		Double lat = r.decimal("lat"), lon = r.decimal("lon");
		if (lat == null || lon == null)
			return null;
		double dLat = Math.toRadians(b.lat - lat), dLon = Math.toRadians(b.lon - lon);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return Math.round(2 * 6371 * Math.asin(Math.sqrt(h)) * 100) / 100.0;
	}

	static void sortByDistance(final Request r, List<Business> list) {
		Collections.sort(list, new Comparator<Business>() {
			public int compare(Business a, Business b) {
				Double da = distance(r, a), db = distance(r, b);
				int c = da == null || db == null ? 0 : Double.compare(da, db);
				return c != 0 ? c : Long.compare(a.id, b.id);
			}
		});
	}

	static <T> List<T> page(List<T> list, Request r, int defaultMax) {
		int offset = Math.max(0, r.number("offset", 0)), max = Math.min(100, Math.max(1, r.number("max", defaultMax)));
		return list.subList(Math.min(offset, list.size()), Math.min(offset + max, list.size()));
	}

	/** Every word of q is found in one of the texts (no q matches everything). */
	static boolean matches(String q, String... texts) {
		StringBuilder all = new StringBuilder();
		for (String t : texts)
			all.append(t == null ? "" : t.toLowerCase()).append('\n');
		for (String word : (q == null ? "" : q.toLowerCase()).split("\\s+"))
			if (!all.toString().contains(word))
				return false;
		return true;
	}

	static boolean inCategory(Request r, Business b) {
		Long category = r.id("category");
		return r.param("category") == null || r.param("category").isEmpty() || b.categoryIds.contains(category);
	}

	static boolean current(Offer f) {
		return f.validTo == null || f.validTo > System.currentTimeMillis();
	}

	static Reply nearbyOffers(Request r) throws Exception {
		List<Business> near = new ArrayList<Business>(r.store.businesses.values());
		sortByDistance(r, near);
		String type = r.param("type"), q = r.param("q");
		List<Offer> list = new ArrayList<Offer>();
		for (Business b : near)
			if (inCategory(r, b))
				for (Offer f : r.store.offers.values())
					if (f.businessId == b.id && current(f) && (type == null || type.isEmpty() || f.type.equalsIgnoreCase(type))
							&& matches(q, f.name, f.description, b.company, b.description))
						list.add(f);
		JSONArray results = new JSONArray();
		for (Offer f : page(list, r, 10))
			results.put(new JSONObject().put("distance", nul(distance(r, r.store.businesses.get(f.businessId)))).put("offer", offer(r, f)));
		return Reply.json(200, new JSONObject().put("results", results).put("total", list.size()));
	}

	static Reply nearbyBusinesses(Request r) throws Exception {
		List<Business> list = new ArrayList<Business>();
		for (Business b : r.store.businesses.values())
			if (inCategory(r, b) && matches(r.param("q"), b.company, b.description))
				list.add(b);
		sortByDistance(r, list);
		JSONArray results = new JSONArray();
		for (Business b : page(list, r, 10))
			results.put(businessRow(r, b));
		return Reply.json(200, new JSONObject().put("results", results).put("total", list.size()));
	}

	static JSONObject businessRow(Request r, Business b) throws Exception {
		return new JSONObject().put("distance", nul(distance(r, b))).put("overallRating", nul(r.store.overallRating(b.id)))
				.put("business", business(r, b));
	}

	static Reply businessProfile(Request r, Long id) throws Exception {
		Business b = id == null ? null : r.store.businesses.get(id);
		if (b == null)
			return Reply.json(404, new JSONObject().put("error", "No such business."));
		JSONArray deals = new JSONArray(), rewards = new JSONArray(), reviews = new JSONArray();
		for (Offer f : r.store.offers.values())
			if (f.businessId == b.id && current(f))
				(f.type.equals("Reward") ? rewards : deals).put(offer(r, f));
		List<Review> list = r.store.reviewsOf(b.id);
		Collections.sort(list, new Comparator<Review>() {
			public int compare(Review x, Review y) {
				return x.created != y.created ? Long.compare(y.created, x.created) : Long.compare(y.id, x.id);
			}
		});
		// the latest five; the app's "more reviews" opens the full list on the web
		for (Review v : list.subList(0, Math.min(5, list.size()))) {
			JSONArray replies = new JSONArray();
			for (Store.Reply p : v.replies)
				replies.put(new JSONObject().put("id", p.id).put("description", p.description).put("dateCreated", date(p.created))
						.put("user", new JSONObject().put("avatar", p.by.equals("ADMIN") ? JSONObject.NULL : picture(r, b.avatarId))
								.put("type", new JSONObject().put("name", p.by)))
						.put("business", new JSONObject().put("id", b.id).put("company", b.company)));
			User author = r.store.users.get(v.userId);
			reviews.put(new JSONObject().put("id", v.id).put("description", v.description).put("rating", v.rating)
					.put("dateCreated", date(v.created)).put("user", new JSONObject().put("id", author.id)
							.put("firstName", nul(author.firstName)).put("lastName", nul(author.lastName)).put("avatar", picture(r, author.avatarId)))
					.put("replies", replies));
		}
		boolean fav = r.user != null && r.store.favouritesOf(r.user.id).contains(b.id);
		return Reply.json(200, new JSONObject().put("user", business(r, b)).put("favourite", fav).put("deals", deals)
				.put("rewards", rewards).put("reviews", reviews).put("reviewCount", list.size()).put("rating", JSONObject.NULL)
				.put("overallRating", nul(r.store.overallRating(b.id))));
	}

	static Reply saveReview(Request r) throws Exception {
		Business b = r.id("business.id") == null ? null : r.store.businesses.get(r.id("business.id"));
		int rating = r.number("rating", 0);
		String text = r.param("description");
		String error = b == null ? "No such business." : rating < 1 || rating > 5 ? "Please give a rating from 1 to 5."
				: text == null || text.isEmpty() ? "Please write a review." : null;
		if (error != null)
			return Reply.json(200, new JSONObject().put("success", false).put("errors", new JSONArray().put(error)));
		Review v = new Review();
		v.id = r.store.nextId(); v.businessId = b.id; v.userId = r.user.id; v.rating = rating; v.description = text;
		v.created = System.currentTimeMillis();
		r.store.reviews.put(v.id, v);
		return Reply.json(200, new JSONObject().put("success", true).put("domainObject", new JSONObject().put("id", v.id)
				.put("rating", v.rating).put("description", v.description)));
	}

	static Reply reportReview(Request r, Long id) throws Exception {
		if (id == null || !r.store.reviews.containsKey(id))
			return Reply.json(200, new JSONObject().put("success", false).put("message", "No such review."));
		for (Report p : r.store.reviewReports)
			if (p.userId == r.user.id && p.targetId == id)
				return Reply.json(200, new JSONObject().put("success", false).put("message", "You can only report once."));
		Report p = new Report();
		p.userId = r.user.id; p.targetId = id;
		r.store.reviewReports.add(p);
		return Reply.json(200, new JSONObject().put("success", true));
	}

	static Reply favourite(Request r, Long businessId, boolean add) throws Exception {
		if (businessId == null || !r.store.businesses.containsKey(businessId))
			return Reply.json(200, new JSONObject().put("success", false).put("message", "No such business."));
		if (add)
			r.store.favouritesOf(r.user.id).add(businessId);
		else
			r.store.favouritesOf(r.user.id).remove(businessId);
		return Reply.json(200, new JSONObject().put("success", true));
	}

	static List<Business> favouriteBusinesses(Request r) {
		List<Business> list = new ArrayList<Business>();
		for (Long id : r.store.favouritesOf(r.user.id))
			list.add(r.store.businesses.get(id));
		sortByDistance(r, list);
		return list;
	}

	static Reply favourites(Request r) throws Exception {
		JSONArray results = new JSONArray();
		for (Business b : favouriteBusinesses(r))
			results.put(businessRow(r, b));
		return Reply.json(200, new JSONObject().put("results", results));
	}

	static Reply favouriteOffers(Request r) throws Exception {
		JSONArray a = new JSONArray();
		for (Business b : favouriteBusinesses(r))
			for (Offer f : r.store.offers.values())
				if (f.businessId == b.id && current(f))
					a.put(offer(r, f));
		return Reply.json(200, a);
	}

	// ---- gallery

	static Reply gallery(Request r) throws Exception {
		String q = r.param("q");
		Long tag = r.id("tag"), business = r.id("business");
		List<Image> list = new ArrayList<Image>();
		for (Image m : r.store.images.values())
			if (m.gallery && matches(q, m.description) && (r.param("tag") == null || m.tagIds.contains(tag))
					&& (r.param("business") == null || business != null && business.equals(m.businessId)))
				list.add(m);
		Collections.sort(list, new Comparator<Image>() {
			public int compare(Image a, Image b) {
				return a.created != b.created ? Long.compare(b.created, a.created) : Long.compare(b.id, a.id);
			}
		});
		JSONArray images = new JSONArray();
		for (Image m : page(list, r, 15)) {
			JSONArray tags = new JSONArray();
			for (Long t : m.tagIds)
				tags.put(new JSONObject().put("id", t).put("name", r.store.tags.get(t).name));
			User by = r.store.users.get(m.userId);
			Business b = m.businessId == null ? null : r.store.businesses.get(m.businessId);
			images.put(picture(r, m.id).put("description", nul(m.description)).put("dateCreated", date(m.created))
					.put("likes", r.store.likesOf(m.id).size()).put("comments", r.store.commentsOf(m.id).size())
					.put("createdBy", new JSONObject().put("id", by.id).put("firstName", nul(by.firstName)).put("lastName", nul(by.lastName)))
					.put("tags", tags).put("business", b == null ? JSONObject.NULL : new JSONObject().put("id", b.id).put("company", b.company)));
		}
		return Reply.json(200, new JSONObject().put("images", images).put("total", list.size()));
	}

	/** Stores an uploaded picture: a member's avatar (avatar=true) or a gallery photo with its tags. */
	static Reply upload(Request r) throws Exception {
		Backend.Part file = r.parts.get("file");
		if (file == null || file.data.length == 0)
			return Reply.json(200, new JSONObject().put("message", "Please choose a picture."));
		byte[] d = file.data;
		String type = d.length > 3 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' ? "image/png"
				: d.length > 2 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8 ? "image/jpeg"
				: file.type != null && file.type.startsWith("image/") ? file.type : "image/jpeg";
		long id = r.store.nextId();
		if ("true".equals(r.param("avatar"))) {
			Image m = new Image();
			m.id = id; m.userId = r.user.id; m.data = d; m.contentType = type; m.created = System.currentTimeMillis();
			r.store.images.put(id, m);
		} else {
			Long business = r.id("business.id");
			if (business != null && !r.store.businesses.containsKey(business))
				return Reply.json(200, new JSONObject().put("message", "No such business."));
			r.store.addGalleryImage(id, r.user.id, business, r.param("description"), d, type, System.currentTimeMillis());
		}
		return Reply.json(200, new JSONObject().put("message", "Success").put("domainObject", picture(r, id)));
	}

	static Reply findTags(Request r) throws Exception {
		String q = r.param("q") == null ? "" : r.param("q").toLowerCase();
		List<Store.Tag> list = new ArrayList<Store.Tag>();
		for (Store.Tag t : r.store.tags.values())
			if (t.name.startsWith(q))
				list.add(t);
		Collections.sort(list, new Comparator<Store.Tag>() {
			public int compare(Store.Tag a, Store.Tag b) {
				return a.name.compareTo(b.name);
			}
		});
		JSONArray a = new JSONArray();
		for (Store.Tag t : list.subList(0, Math.min(10, list.size())))
			a.put(new JSONObject().put("id", t.id).put("name", t.name));
		return Reply.json(200, a);
	}

	static Image galleryImage(Request r, Long id) {
		Image m = id == null ? null : r.store.images.get(id);
		return m != null && m.gallery ? m : null;
	}

	static Reply like(Request r, Long id) throws Exception {
		Image m = galleryImage(r, id);
		if (m == null)
			return Reply.json(200, new JSONObject().put("success", false).put("errors", new JSONArray().put("No such image.")));
		if (!r.store.likesOf(m.id).add(r.user.id))
			return Reply.json(200, new JSONObject().put("success", false).put("errors", new JSONArray().put("You have already liked this image.")));
		return Reply.json(200, new JSONObject().put("success", true).put("domainObject",
				new JSONObject().put("id", m.id).put("likes", r.store.likesOf(m.id).size())));
	}

	static Reply comments(Request r, Long id) throws Exception {
		Image m = galleryImage(r, id);
		JSONArray a = new JSONArray();
		if (m != null)
			for (Comment c : r.store.commentsOf(m.id))
				a.put(comment(r, c));
		return Reply.json(m == null ? 404 : 200, a);
	}

	static JSONObject comment(Request r, Comment c) throws Exception {
		User u = r.store.users.get(c.userId);
		return new JSONObject().put("id", c.id).put("text", c.text).put("dateCreated", date(c.created))
				.put("user", new JSONObject().put("id", u.id).put("firstName", nul(u.firstName)).put("lastName", nul(u.lastName))
						.put("avatar", picture(r, u.avatarId)));
	}

	static Reply saveComment(Request r) throws Exception {
		Image m = galleryImage(r, r.id("image.id"));
		String text = r.params.get("text");
		// the app counts any reply with a "success" key as posted, so a refusal has none
		if (m == null || text == null || text.isEmpty())
			return Reply.json(200, new JSONObject().put("errors", new JSONArray().put(m == null ? "No such image." : "Please type something.")));
		Comment c = new Comment();
		c.id = r.store.nextId(); c.imageId = m.id; c.userId = r.user.id; c.text = text; c.created = System.currentTimeMillis();
		r.store.comments.put(c.id, c);
		return Reply.json(200, new JSONObject().put("success", true).put("domainObject", comment(r, c)));
	}

	static Reply reportImage(Request r, Long id) throws Exception {
		Image m = galleryImage(r, id);
		if (m == null)
			return Reply.json(200, new JSONObject().put("success", false).put("message", "No such image."));
		for (Report p : r.store.imageReports)
			if (p.userId == r.user.id && p.targetId == m.id)
				return Reply.json(200, new JSONObject().put("success", false).put("message", "You can only report once."));
		Report p = new Report();
		p.userId = r.user.id; p.targetId = m.id;
		r.store.imageReports.add(p);
		return Reply.json(200, new JSONObject().put("success", true));
	}

	/** /images/{id}.png|jpg, /images/thumbs/{id}.png|jpg and /images/categories/{id}-off.png */
	static Reply servePicture(Request r, String name) throws Exception {
		if (name.startsWith("categories/") && name.endsWith("-off.png")) {
			Long id = tail("/" + name.substring("categories/".length(), name.length() - "-off.png".length()));
			if (id != null && r.store.categories.containsKey(id))
				return Reply.bytes("image/png", Backend.placeholderPng(id, 64));
		} else {
			if (name.startsWith("thumbs/"))
				name = name.substring("thumbs/".length());
			Long id = name.indexOf('.') < 0 ? null : tail("/" + name.substring(0, name.indexOf('.')));
			Image m = id == null ? null : r.store.images.get(id);
			if (m != null)
				return Reply.bytes(m.contentType, m.data != null ? m.data : Backend.placeholderPng(m.id, 240));
		}
		return Reply.json(404, new JSONObject().put("error", "No such picture."));
	}

	// ---- JSON shapes

	static Object nul(Object o) {
		return o == null ? JSONObject.NULL : o;
	}

	static String date(long time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(time));
	}

	/** A picture's URLs, full and absolute: the app loads them as they are, without cookies. */
	static JSONObject picture(Request r, long id) throws Exception {
		Image m = r.store.images.get(id);
		String file = id + (m != null && "image/jpeg".equals(m.contentType) ? ".jpg" : ".png");
		return new JSONObject().put("id", id).put("path", r.base + "/images/" + file).put("thumbnailPath", r.base + "/images/thumbs/" + file);
	}

	static Object picture(Request r, Long id) throws Exception {
		return id == null ? JSONObject.NULL : picture(r, id.longValue());
	}

	static JSONObject location(Store.Location l) throws Exception {
		return new JSONObject().put("id", l.id).put("suburb", l.suburb).put("state", l.state).put("postcode", l.postcode)
				.put("lat", l.lat).put("lon", l.lon);
	}

	static JSONObject user(Request r, User u) throws Exception {
		JSONObject o = new JSONObject().put("id", u.id).put("email", u.email).put("firstName", nul(u.firstName))
				.put("lastName", nul(u.lastName)).put("mobile", nul(u.mobile)).put("gender", nul(u.gender))
				.put("dob", u.dob == null ? JSONObject.NULL : u.dob + "T00:00:00Z")
				.put("location", u.locationId == null ? JSONObject.NULL : location(r.store.locations.get(u.locationId)))
				.put("avatar", picture(r, u.avatarId)).put("qrcode", nul(r.store.cardOf(u.id)));
		if (u.businessId != null) // a business owner's account: the app turns these away
			o.put("memberType", new JSONObject().put("name", r.store.businesses.get(u.businessId).memberType));
		return o;
	}

	static JSONObject business(Request r, Business b) throws Exception {
		JSONArray categories = new JSONArray();
		for (Long c : b.categoryIds)
			categories.put(new JSONObject().put("id", c).put("name", r.store.categories.get(c).name));
		return new JSONObject().put("id", b.id).put("name", b.company).put("company", b.company)
				.put("description", nul(b.description)).put("phone", nul(b.phone)).put("mobile", nul(b.mobile))
				.put("website", nul(b.website)).put("address", b.address).put("lat", b.lat).put("lon", b.lon)
				.put("location", b.locationId == null ? JSONObject.NULL : location(r.store.locations.get(b.locationId)))
				.put("categories", categories).put("memberType", new JSONObject().put("name", b.memberType))
				.put("featuredImage", picture(r, b.featuredImageId)).put("avatar", picture(r, b.avatarId));
	}

	static JSONObject offer(Request r, Offer f) throws Exception {
		Business b = r.store.businesses.get(f.businessId);
		return new JSONObject().put("id", f.id).put("type", f.type).put("name", f.name).put("description", f.description)
				.put("dealText", nul(f.dealText)).put("price", f.price == null ? JSONObject.NULL : new BigDecimal(f.price))
				.put("value", nul(f.value)).put("validFrom", f.validFrom == null ? JSONObject.NULL : date(f.validFrom))
				.put("validTo", f.validTo == null ? JSONObject.NULL : date(f.validTo))
				.put("images", f.imageId == null ? new JSONArray() : new JSONArray().put(picture(r, f.imageId)))
				.put("business", new JSONObject().put("id", b.id).put("company", b.company).put("address", b.address)
						.put("location", b.locationId == null ? JSONObject.NULL : location(r.store.locations.get(b.locationId))));
	}
}
