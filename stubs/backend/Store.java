// Stand-in for the app's backend server: its in-memory state (members, sessions, businesses, offers, reviews,
// favourites, gallery images, comments, likes, tags, cards, deal codes, transactions, suburbs, categories,
// device tokens, shares), loaded from seed.json. Tests read these public fields to check what was stored.
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
	public static class Location { public long id; public String suburb, state, postcode; public double lat, lon; }
	public static class Category { public long id; public String name; }
	public static class User {
		public long id;
		public String email, password, firstName, lastName, mobile, gender, dob; // dob as yyyy-MM-dd
		public Long locationId, avatarId, businessId;
		public boolean profileRewarded;
	}
	public static class Business {
		public long id;
		public String company, description, phone, mobile, website, address, memberType;
		public double lat, lon;
		public Long locationId, featuredImageId, avatarId;
		public List<Long> categoryIds = new ArrayList<Long>();
	}
	public static class Offer {
		public long id, businessId;
		public String type, name, description, dealText, price; // type "Deal" or "Reward"
		public Integer value;
		public Long validFrom, validTo, imageId; // times in ms
	}
	public static class Reply { public long id; public String by, description; public long created; } // by: ADMIN or BUSINESS
	public static class Review {
		public long id, businessId, userId, created;
		public int rating;
		public String description;
		public List<Reply> replies = new ArrayList<Reply>();
	}
	public static class Image {
		public long id, created;
		public Long userId, businessId;
		public String description, contentType; // data null: a placeholder PNG is drawn for it
		public byte[] data;
		public boolean gallery;
		public List<Long> tagIds = new ArrayList<Long>();
	}
	public static class Comment { public long id, imageId, userId, created; public String text; }
	public static class Tag { public long id; public String name; }
	public static class Card { public String code; public Long userId; }
	public static class DealCode { public String code, typeName; public long businessId; public int points; }
	public static class Transaction {
		public long id, userId, created;
		public Long businessId;
		public String typeName, code;
		public int point;
	}
	public static class DeviceToken { public long userId; public String deviceType, deviceToken, deviceName; }
	public static class Share { public long userId, created; public String transid; }
	public static class Report { public long userId, targetId; }

	public final Map<Long, Location> locations = new LinkedHashMap<Long, Location>();
	public final Map<Long, Category> categories = new LinkedHashMap<Long, Category>();
	public final Map<Long, User> users = new LinkedHashMap<Long, User>();
	public final Map<Long, Business> businesses = new LinkedHashMap<Long, Business>();
	public final Map<Long, Offer> offers = new LinkedHashMap<Long, Offer>();
	public final Map<Long, Review> reviews = new LinkedHashMap<Long, Review>();
	public final Map<Long, Image> images = new LinkedHashMap<Long, Image>();
	public final Map<Long, Comment> comments = new LinkedHashMap<Long, Comment>();
	public final Map<Long, Tag> tags = new LinkedHashMap<Long, Tag>();
	public final Map<String, Card> cards = new LinkedHashMap<String, Card>();
	public final Map<String, DealCode> dealCodes = new LinkedHashMap<String, DealCode>();
	public final List<Transaction> transactions = new ArrayList<Transaction>();
	public final Map<Long, Set<Long>> likes = new LinkedHashMap<Long, Set<Long>>(); // image id -> user ids
	public final Map<Long, Set<Long>> favourites = new LinkedHashMap<Long, Set<Long>>(); // user id -> business ids
	public final List<Report> reviewReports = new ArrayList<Report>();
	public final List<Report> imageReports = new ArrayList<Report>();
	public final List<DeviceToken> deviceTokens = new ArrayList<DeviceToken>();
	public final List<Share> shares = new ArrayList<Share>();
	public final List<String> resetRequests = new ArrayList<String>();
	public final Map<String, Long> sessions = new LinkedHashMap<String, Long>(); // JSESSIONID -> user id
	long lastId = 1000;

	static final long DAY = 24L * 3600 * 1000, MINUTE = 60L * 1000;
	static final Pattern HASH_TAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

	public long nextId() { return ++lastId; }

	public static Store load(String file) throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		Store s = new Store();
		long now = System.currentTimeMillis();
		JSONArray a = seed.getJSONArray("locations");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Location l = new Location();
			l.id = o.getLong("id"); l.suburb = o.getString("suburb"); l.state = o.getString("state");
			l.postcode = o.getString("postcode"); l.lat = o.getDouble("lat"); l.lon = o.getDouble("lon");
			s.locations.put(l.id, l);
		}
		a = seed.getJSONArray("categories");
		for (int i = 0; i < a.length(); i++) {
			Category c = new Category();
			c.id = a.getJSONObject(i).getLong("id"); c.name = a.getJSONObject(i).getString("name");
			s.categories.put(c.id, c);
		}
		a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.id = o.getLong("id"); u.email = o.getString("email"); u.password = o.getString("password");
			u.firstName = str(o, "firstName"); u.lastName = str(o, "lastName"); u.mobile = str(o, "mobile");
			u.gender = str(o, "gender"); u.dob = str(o, "dob");
			u.locationId = num(o, "location"); u.avatarId = s.placeholder(num(o, "avatar"));
			u.businessId = num(o, "business"); u.profileRewarded = o.optBoolean("profileRewarded");
			s.users.put(u.id, u);
			s.addCard(o.getString("card"), u.id);
		}
		a = seed.getJSONArray("cards");
		for (int i = 0; i < a.length(); i++)
			s.addCard(a.getString(i), null);
		a = seed.getJSONArray("businesses");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Business b = new Business();
			b.id = o.getLong("id"); b.company = o.getString("company"); b.description = str(o, "description");
			b.phone = str(o, "phone"); b.mobile = str(o, "mobile"); b.website = str(o, "website");
			b.address = o.getString("address"); b.memberType = o.getString("memberType");
			b.lat = o.getDouble("lat"); b.lon = o.getDouble("lon"); b.locationId = num(o, "location");
			b.featuredImageId = s.placeholder(num(o, "featuredImage")); b.avatarId = s.placeholder(num(o, "avatar"));
			JSONArray cats = o.getJSONArray("categories");
			for (int j = 0; j < cats.length(); j++)
				b.categoryIds.add(cats.getLong(j));
			s.businesses.put(b.id, b);
		}
		a = seed.getJSONArray("offers");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Offer f = new Offer();
			f.id = o.getLong("id"); f.businessId = o.getLong("business"); f.type = o.getString("type");
			f.name = o.getString("name"); f.description = o.getString("description");
			f.dealText = str(o, "dealText"); f.price = str(o, "price");
			f.value = o.isNull("value") ? null : o.getInt("value");
			// validity is given in days from now, so the countdowns always run
			f.validFrom = o.isNull("fromDays") ? null : now + Math.round(o.getDouble("fromDays") * DAY);
			f.validTo = o.isNull("toDays") ? null : now + Math.round(o.getDouble("toDays") * DAY);
			f.imageId = s.placeholder(num(o, "image"));
			s.offers.put(f.id, f);
		}
		a = seed.getJSONArray("reviews");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Review r = new Review();
			r.id = s.nextId(); r.businessId = o.getLong("business"); r.userId = o.getLong("user");
			r.rating = o.getInt("rating"); r.description = o.getString("description");
			r.created = now - o.getLong("daysAgo") * DAY;
			JSONArray replies = o.optJSONArray("replies");
			for (int j = 0; replies != null && j < replies.length(); j++) {
				Reply p = new Reply();
				p.id = s.nextId(); p.by = replies.getJSONObject(j).getString("by");
				p.description = replies.getJSONObject(j).getString("description");
				p.created = r.created + DAY;
				r.replies.add(p);
			}
			s.reviews.put(r.id, r);
		}
		a = seed.getJSONArray("gallery");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Image m = s.addGalleryImage(o.getLong("id"), o.getLong("user"), num(o, "business"), o.getString("description"),
					null, null, now - o.getLong("minutesAgo") * MINUTE);
			JSONArray likes = o.optJSONArray("likes");
			for (int j = 0; likes != null && j < likes.length(); j++)
				s.likesOf(m.id).add(likes.getLong(j));
			JSONArray comments = o.optJSONArray("comments");
			for (int j = 0; comments != null && j < comments.length(); j++) {
				Comment c = new Comment();
				c.id = s.nextId(); c.imageId = m.id; c.userId = comments.getJSONObject(j).getLong("user");
				c.text = comments.getJSONObject(j).getString("text"); c.created = m.created + (j + 1) * MINUTE;
				s.comments.put(c.id, c);
			}
		}
		a = seed.getJSONArray("dealCodes");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			DealCode d = new DealCode();
			d.code = o.getString("code"); d.businessId = o.getLong("business"); d.points = o.getInt("points");
			d.typeName = o.getString("type");
			s.dealCodes.put(d.code, d);
		}
		a = seed.getJSONArray("transactions");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			s.addTransaction(o.getLong("user"), num(o, "business"), o.getString("type"), o.getInt("point"), null,
					now - o.getLong("daysAgo") * DAY);
		}
		a = seed.getJSONArray("favourites");
		for (int i = 0; i < a.length(); i++)
			s.favouritesOf(a.getJSONObject(i).getLong("user")).add(a.getJSONObject(i).getLong("business"));
		return s;
	}

	static String str(JSONObject o, String key) throws Exception { return o.isNull(key) ? null : o.getString(key); }

	static Long num(JSONObject o, String key) throws Exception { return o.isNull(key) ? null : o.getLong(key); }

	/** Registers a seeded picture that has no file: it is served as a solid-colour PNG. */
	Long placeholder(Long id) {
		if (id != null && !images.containsKey(id)) {
			Image m = new Image();
			m.id = id; m.contentType = "image/png";
			images.put(id, m);
		}
		return id;
	}

	public Card addCard(String code, Long userId) {
		Card c = new Card();
		c.code = code; c.userId = userId;
		cards.put(code, c);
		return c;
	}

	public Image addGalleryImage(long id, long userId, Long businessId, String description, byte[] data, String contentType, long created) {
		Image m = new Image();
		m.id = id; m.userId = userId; m.businessId = businessId; m.description = description;
		m.data = data; m.contentType = data == null ? "image/png" : contentType; m.gallery = true; m.created = created;
		Matcher t = HASH_TAG.matcher(description == null ? "" : description);
		while (t.find()) {
			Tag tag = tagNamed(t.group(1));
			if (!m.tagIds.contains(tag.id))
				m.tagIds.add(tag.id);
		}
		images.put(id, m);
		return m;
	}

	public Tag tagNamed(String name) {
		for (Tag t : tags.values())
			if (t.name.equalsIgnoreCase(name))
				return t;
		Tag t = new Tag();
		t.id = nextId(); t.name = name.toLowerCase();
		tags.put(t.id, t);
		return t;
	}

	public Transaction addTransaction(long userId, Long businessId, String typeName, int point, String code, long created) {
		Transaction t = new Transaction();
		t.id = nextId(); t.userId = userId; t.businessId = businessId; t.typeName = typeName;
		t.point = point; t.code = code; t.created = created;
		transactions.add(t);
		return t;
	}

	public User userByEmail(String email) {
		for (User u : users.values())
			if (email != null && u.email.equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	/** The member's card code: the card linked to the account. */
	public String cardOf(long userId) {
		for (Card c : cards.values())
			if (c.userId != null && c.userId == userId)
				return c.code;
		return null;
	}

	public int points(long userId) {
		int sum = 0;
		for (Transaction t : transactions)
			if (t.userId == userId)
				sum += t.point;
		return sum;
	}

	public List<Review> reviewsOf(long businessId) {
		List<Review> list = new ArrayList<Review>();
		for (Review r : reviews.values())
			if (r.businessId == businessId)
				list.add(r);
		return list;
	}

	/** Mean of the stored ratings to one decimal, or null without reviews. */
	public Double overallRating(long businessId) {
		List<Review> list = reviewsOf(businessId);
		if (list.isEmpty())
			return null;
		double sum = 0;
		for (Review r : list)
			sum += r.rating;
		return Math.round(sum / list.size() * 10) / 10.0;
	}

	public List<Comment> commentsOf(long imageId) {
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : comments.values())
			if (c.imageId == imageId)
				list.add(c);
		return list;
	}

	public Set<Long> likesOf(long imageId) {
		if (!likes.containsKey(imageId))
			likes.put(imageId, new HashSet<Long>());
		return likes.get(imageId);
	}

	public Set<Long> favouritesOf(long userId) {
		if (!favourites.containsKey(userId))
			favourites.put(userId, new LinkedHashSet<Long>());
		return favourites.get(userId);
	}
}
