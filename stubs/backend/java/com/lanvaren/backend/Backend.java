/*
 * Stand-in for the app's backend: the server behind APIGateway's URIBlennka, which can't be had. A small
 * working replacement on the JDK's com.sun.net.httpserver, listening on 127.0.0.1 only. It keeps real state
 * (users and their devices, settings, galleries, bleenks, matches, messages, notifications, flirt credits,
 * reports) and computes every answer from it. Facebook is a sign-in service: instead of asking it, the
 * replacement reads its Facebook people (keyed by access token), the locations and the coupons from the
 * data file it ships (backend/facebook.json on the class path, from stubs/backend/data), with one-colour
 * seed images beside it (backend/img/). Where the real backend would push through GCM it records the
 * notification and keeps the GCM extras per cloudToken, for takePushes.
 */
package com.lanvaren.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

	/**
	 * Every context path starts with this prefix; read() strips it, so route() matches calls such
	 * as "GET /app" without it.
	 */
	private static final String API = "/api";
	/**
	 * Class-path folder that resource() puts before every name, so "img/x.png" is read from
	 * backend/img/x.png.
	 */
	private static final String DATA = "backend/";
	/**
	 * UTC timestamps with milliseconds and a literal Z, used for every created and delivered value
	 * and for the token's created field.
	 */
	private static final DateTimeFormatter STAMP =
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	/**
	 * Gallery positions run 0 to 5: makeUser keeps at most six seeded pictures, and addPicture
	 * rejects any position outside this range.
	 */
	private static final int GALLERY_SIZE = 6;
	/**
	 * GET /message/backward returns at most this many messages, the newest of those picked.
	 */
	private static final int BACKWARD_PAGE = 20;

	/**
	 * The whole parsed data file, read again later for defaults, pageSize, welcome, flirtProduct
	 * and flirts.
	 */
	private final JSONObject data;
	/**
	 * Insertion order follows the file, which is what lets firstAccessToken return the first
	 * person listed.
	 */
	private final Map<String, JSONObject> facebook = new LinkedHashMap<>();
	/**
	 * Sorted by id, so GET /locations lists places in ascending id, and nearestLocation visits
	 * them in that order.
	 */
	private final Map<Integer, JSONObject> locations = new TreeMap<>();
	/**
	 * Sorted by id: nearMe builds its candidate list in ascending id, and its nextUUID paging
	 * depends on that order.
	 */
	private final Map<Integer, User> users = new TreeMap<>();
	/**
	 * Access-token id to Token; an entry goes on logout, on account deletion, or when
	 * authenticated() finds it expired.
	 */
	private final Map<String, Token> tokens = new HashMap<>();
	private final List<Match> matches = new ArrayList<>();
	/**
	 * cloudToken to the queued GCM extras, oldest first; takePushes drains one token's queue at a
	 * time.
	 */
	private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
	/**
	 * Purchase keys already credited, so a second POST /flirt/buy with the same key gets 409.
	 */
	private final Set<String> purchases = new HashSet<>();
	/**
	 * Each entry is {reporter id, reported id}, in the order the reports came in.
	 */
	private final List<int[]> reports = new ArrayList<>();
	/**
	 * Files under img/ that serveImage has already read, kept so each is read from the class path
	 * once.
	 */
	private final Map<String, byte[]> seedImages = new HashMap<>();
	private String minVersion, currentVersion;
	/**
	 * Copied into each Token at login, so setTokenTtl changes only tokens issued afterwards.
	 */
	private int tokenTtl;
	/**
	 * Each counter starts at 1 and only grows, so ids are never reused; notes use 0 for "no match"
	 * or "no message".
	 */
	private int nextUser = 1, nextPicture = 1, nextMatch = 1, nextMessage = 1, nextNote = 1;

	private HttpServer server;
	private ExecutorService executor;
	/**
	 * Set by start(); image() builds every URL from it.
	 */
	private String baseUrl;

	/** Loads the shipped data file (backend/facebook.json on the class path). */
	public Backend() throws IOException, JSONException {
		// Throws IOException when backend/facebook.json is not on the class path.
		this(new String(resource("facebook.json"), StandardCharsets.UTF_8));
	}

	/** Loads the given data, in the form of the shipped facebook.json. */
	public Backend(String dataJson) throws IOException, JSONException {
		data = new JSONObject(dataJson);
		minVersion = data.optString("minVersion", "1.0");
		currentVersion = data.optString("currentVersion", minVersion);
		tokenTtl = data.optInt("tokenTtl", 3600);
		// "people" is required: getJSONArray throws JSONException when it is missing.
		JSONArray people = data.getJSONArray("people");
		for (int i = 0; i < people.length(); i++) {
			JSONObject person = people.getJSONObject(i);
			facebook.put(person.getString("accessToken"), person);
			// A user is made for each person up front, so ids follow file order: the first person
			// gets id 1.
			makeUser(person);
		}
		// Seeded "yes" answers are applied only after every user exists, so a person can name
		// someone listed later in the file.
		for (User u : users.values()) {
			// Entries are access tokens of other people; unknown ones are skipped. These answers
			// create no match: one appears only when a later POST /bleenk/yes finds the other
			// side's yes.
			JSONArray yes = u.fb.optJSONArray("yes");
			for (int i = 0; yes != null && i < yes.length(); i++) {
				User other = userByFacebookToken(yes.getString(i));
				if (other != null) answer(u, other, true);
			}
		}
		// Locations are optional; a repeated id keeps the last entry.
		JSONArray places = data.optJSONArray("locations");
		for (int i = 0; places != null && i < places.length(); i++) {
			locations.put(places.getJSONObject(i).getInt("id"), places.getJSONObject(i));
		}
	}

	public synchronized void start(int port) throws IOException {
		// Port 0 binds any free port; backlog 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(API + "/", this::handle);
		// Requests run on a cached pool, but handle() runs route() inside synchronized(this), the
		// same lock as the public synchronized methods, so state changes one call at a time.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		// Built from the bound address, so with port 0 it shows the port actually chosen.
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + API;
	}

	public synchronized void stop() {
		if (server != null) {
			// Stops at once (delay 0); a second stop() does nothing because server is null by
			// then.
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** http://127.0.0.1:PORT/api, the value for APIGateway's lanvaren.api setting. */
	public synchronized String getBaseUrl() {
		return baseUrl;
	}

	/** The GCM extras pushed to this cloudToken since the last call, oldest first; the list is emptied. */
	public synchronized List<Map<String, String>> takePushes(String cloudToken) {
		// remove() hands over the whole queue and clears it; a token with nothing queued gets a
		// fresh empty list.
		List<Map<String, String>> taken = pushes.remove(cloudToken);
		return taken == null ? new ArrayList<Map<String, String>>() : taken;
	}

	/** The access token of the data file's first person. */
	public synchronized String firstAccessToken() {
		// Throws NoSuchElementException when the data has no people.
		return facebook.keySet().iterator().next();
	}

	/** The last known position (latitude, longitude) of the data file's person with this access token. */
	public synchronized double[] position(String accessToken) throws JSONException {
		// This is the position from the data file; the latitude and longitude that GET
		// /bleenk/nearme stores on the user are not read here.
		JSONObject position = facebook.get(accessToken).getJSONObject("position");
		return new double[] {position.getDouble("latitude"), position.getDouble("longitude")};
	}

	/** What GET /app answers from now on. */
	public synchronized void setAppVersions(String minVersion, String currentVersion) {
		this.minVersion = minVersion;
		this.currentVersion = currentVersion;
	}

	/** The ttl, in seconds, of the access tokens issued from now on (0: expired at once). */
	public synchronized void setTokenTtl(int seconds) {
		// With 0, authenticated() sees the current time already at or past created plus 0 ms and
		// rejects the token on first use.
		this.tokenTtl = seconds;
	}

	/** The ids of the people that the person with this access token reported (POST /report), oldest first. */
	public synchronized List<Integer> reportedBy(String accessToken) {
		// The reporter is looked up by access token on each pass and compared by numeric id.
		List<Integer> reported = new ArrayList<>();
		for (int[] report : reports) {
			if (report[0] == userByFacebookToken(accessToken).id) reported.add(report[1]);
		}
		return reported;
	}

	/** Runs it on its own: arguments [port (default 8080, 0 = any)] [data file (default: the shipped one)]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		// The second argument is a file path, read as UTF-8 in the same form as facebook.json.
		Backend backend = args.length > 1
				? new Backend(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8))
				: new Backend();
		backend.start(port);
		System.out.println("Backend replacement at " + backend.getBaseUrl()
				+ " (run the app with -Dlanvaren.api=" + backend.getBaseUrl() + "); Facebook tokens: "
				+ backend.facebook.keySet());
	}

	// ============================== state ==============================

	private static final class User {
		int id;
		/**
		 * uuid is random and is the public id used by bleenk, flirt, undo, profile and nextUUID;
		 * id is the numeric key of users.
		 */
		String uuid, fbToken, firstName, gender, birthday, email, locale, relationshipStatus, city, about;
		JSONObject fb;
		/**
		 * flirts counts credits left; a negative value is never decreased by flirt() and never
		 * increased by buy(), so it acts as unlimited.
		 */
		int timezone, favouriteLocationId, flirts;
		/**
		 * Null means no known position: nearMe then drops this person whenever a distance limit is
		 * set, and nearestLocation returns null.
		 */
		Double latitude, longitude;
		/**
		 * maxDistance 0 turns the distance filter off; nearMe applies it only when it is above 0.
		 */
		int minAge, maxAge, maxDistance;
		/**
		 * welcomed makes login send the welcome note once per user.
		 */
		boolean likeMale, likeFemale, notifyChat, notifyMatch, welcomed;
		final List<Picture> gallery = new ArrayList<>();
		/**
		 * answers maps the other user's id to yes (true) or no; answerOrder holds each answered id
		 * once, the most recent last, for undo.
		 */
		final Map<Integer, Boolean> answers = new HashMap<>();
		final Deque<Integer> answerOrder = new ArrayDeque<>();
		/** deviceUUID to cloudToken (null when the device has none). */
		final Map<String, String> devices = new LinkedHashMap<>();
		/**
		 * Notes in creation order; GET /notification returns each note once.
		 */
		final List<Note> notes = new ArrayList<>();
	}

	private static final class Picture {
		/**
		 * The lowest position is the main picture; positions run 0 to 5.
		 */
		int id, position;
		/**
		 * origin is "facebook" or "upload".
		 */
		String created, origin;
		byte[] bytes;
	}

	private static final class Match {
		int id;
		String created;
		/**
		 * flirt is true for a match opened by POST /flirt, false for a match from two yes answers.
		 */
		boolean flirt;
		/**
		 * a is the user whose call made the match, b the other one.
		 */
		User a, b;
		/**
		 * Null when no location was given and none was found near the initiator.
		 */
		JSONObject location;
		final List<Message> messages = new ArrayList<>();

		boolean has(User u) {
			return a == u || b == u;
		}

		User other(User u) {
			// Returns a for any user other than a, so callers pass a participant.
			return a == u ? b : a;
		}
	}

	private static final class Message {
		int id, senderId, matchId;
		/**
		 * delivered is set when the other participant first fetches the message.
		 */
		String text, created, delivered;
		byte[] picture;
	}

	private static final class Note {
		int id, matchId, messageId;
		String type, created, message;
		/**
		 * listed is set once GET /notification has returned the note.
		 */
		boolean listed;
	}

	private static final class Token {
		String id;
		User user;
		/**
		 * created is in milliseconds since the epoch, ttl in seconds.
		 */
		long created;
		int ttl;
	}

	private User makeUser(JSONObject fb) throws IOException, JSONException {
		User u = new User();
		u.id = nextUser++;
		u.uuid = UUID.randomUUID().toString();
		u.fb = fb;
		u.fbToken = fb.getString("accessToken");
		u.firstName = fb.getString("firstName");
		// A gender starting with f or F gives "F"; anything else, a missing value included, gives
		// "M".
		u.gender = fb.optString("gender").toLowerCase().startsWith("f") ? "F" : "M";
		u.birthday = fb.getString("birthday");
		u.email = fb.optString("email");
		u.locale = fb.optString("locale", "en_US");
		u.relationshipStatus = fb.optString("relationshipStatus");
		u.timezone = fb.optInt("timezone");
		u.city = fb.optString("city");
		u.about = fb.optString("about");
		// The person's own value wins, then the file's top-level flirts, then 0.
		u.flirts = fb.optInt("flirts", data.optInt("flirts", 0));
		JSONObject position = fb.optJSONObject("position");
		if (position != null) {
			u.latitude = position.getDouble("latitude");
			u.longitude = position.getDouble("longitude");
		}
		// Per-person settings override the file's top-level settings, which override the fixed
		// fallbacks.
		JSONObject defaults = data.optJSONObject("settings");
		JSONObject own = fb.optJSONObject("settings");
		u.minAge = setting(own, defaults, "minAge", 18);
		u.maxAge = setting(own, defaults, "maxAge", 55);
		u.maxDistance = setting(own, defaults, "maxDistance", 0);
		u.notifyChat = setting(own, defaults, "notifyChat", true);
		u.notifyMatch = setting(own, defaults, "notifyMatch", true);
		// likeMale and likeFemale skip the top-level defaults: by default a user likes the other
		// gender, so an "F" user gets likeMale true.
		u.likeMale = setting(own, null, "likeMale", u.gender.equals("F"));
		u.likeFemale = setting(own, null, "likeFemale", u.gender.equals("M"));
		JSONArray gallery = fb.optJSONArray("gallery");
		// The first six file names go to positions 0 to 5 in order; a missing image file throws
		// IOException.
		for (int i = 0; gallery != null && i < gallery.length() && i < GALLERY_SIZE; i++) {
			u.gallery.add(picture(i, "facebook", resource("img/" + gallery.getString(i))));
		}
		users.put(u.id, u);
		return u;
	}

	private static int setting(JSONObject own, JSONObject defaults, String name, int fallback) {
		// The own value wins only when its key is present. For example, own {} and defaults
		// {"maxAge":40} give 40; with neither present, the fallback 55 is used.
		if (own != null && own.has(name)) return own.optInt(name, fallback);
		return defaults != null ? defaults.optInt(name, fallback) : fallback;
	}

	private static boolean setting(JSONObject own, JSONObject defaults, String name, boolean fallback) {
		if (own != null && own.has(name)) return own.optBoolean(name, fallback);
		return defaults != null ? defaults.optBoolean(name, fallback) : fallback;
	}

	/**
	 * Each call takes a fresh picture id and stamps the current time.
	 */
	private Picture picture(int position, String origin, byte[] bytes) {
		Picture p = new Picture();
		p.id = nextPicture++;
		p.position = position;
		p.created = now();
		p.origin = origin;
		p.bytes = bytes;
		return p;
	}

	/**
	 * Linear scan in id order; null when nobody matches.
	 */
	private User userByFacebookToken(String fbToken) {
		for (User u : users.values()) {
			if (u.fbToken.equals(fbToken)) return u;
		}
		return null;
	}

	private User userByUuid(String uuid) {
		for (User u : users.values()) {
			if (u.uuid.equals(uuid)) return u;
		}
		return null;
	}

	private User authenticated(String accessToken) {
		// Returns null for a missing, unknown or expired token.
		Token t = accessToken == null ? null : tokens.get(accessToken);
		if (t == null) return null;
		// ttl * 1000L is computed in long. A token created at T with ttl 3600 is accepted until T
		// + 3,600,000 ms, not at that instant.
		if (System.currentTimeMillis() >= t.created + t.ttl * 1000L) {
			// An expired token is dropped here, so it stays rejected whatever setTokenTtl does
			// later.
			tokens.remove(accessToken);
			return null;
		}
		return t.user;
	}

	/**
	 * Re-answering overwrites the old answer and moves the id to the end of answerOrder, so undo
	 * always targets the latest one.
	 */
	private void answer(User u, User other, boolean yes) {
		u.answers.put(other.id, yes);
		u.answerOrder.remove(other.id);
		u.answerOrder.addLast(other.id);
	}

	/**
	 * Returns the first match holding both users; bleenk and flirt check this before making one,
	 * so a pair gets at most one.
	 */
	private Match matchBetween(User u, User other) {
		for (Match m : matches) {
			if (m.has(u) && m.has(other)) return m;
		}
		return null;
	}

	private Match matchOf(User u, String matchId) {
		// An unparsable id becomes -1, which no match has because ids start at 1.
		int id = number(matchId, -1);
		for (Match m : matches) {
			// The match must also include u, so another pair's match id gives null and the caller
			// answers 404.
			if (m.id == id && m.has(u)) return m;
		}
		return null;
	}

	private Match newMatch(User from, User to, boolean flirt, String locationId) {
		Match m = new Match();
		m.id = nextMatch++;
		m.created = now();
		m.flirt = flirt;
		m.a = from;
		m.b = to;
		// An unknown or missing locationId falls back to the place nearest the initiator at any
		// distance, or null without a position or without places.
		m.location = locations.get(number(locationId, -1));
		if (m.location == null) m.location = nearestLocation(from.latitude, from.longitude, Double.MAX_VALUE);
		matches.add(m);
		return m;
	}

	private Message addMessage(Match m, User sender, String text, byte[] picture) {
		Message msg = new Message();
		msg.id = nextMessage++;
		msg.matchId = m.id;
		msg.senderId = sender.id;
		msg.text = text;
		msg.created = now();
		msg.picture = picture;
		// Messages are appended, so within a match they are in ascending id order.
		m.messages.add(msg);
		return msg;
	}

	/** Records a notification for the user and queues its GCM extras for each of the user's devices. */
	private void notify(User to, String type, int matchId, int messageId, String title, String message) {
		Note n = new Note();
		n.id = nextNote++;
		n.type = type;
		n.created = now();
		n.message = message;
		n.matchId = matchId;
		n.messageId = messageId;
		// The note is kept even when no device has a cloud token; only pushes need one.
		to.notes.add(n);
		for (String cloudToken : to.devices.values()) {
			if (cloudToken == null) continue;
			// One extras map per device, all values strings; the text is sent as both message and
			// body.
			Map<String, String> extras = new LinkedHashMap<>();
			extras.put("id", "" + n.id);
			extras.put("type", type);
			extras.put("matchId", "" + matchId);
			extras.put("messageId", "" + messageId);
			extras.put("title", title);
			extras.put("message", message);
			extras.put("body", message);
			pushes.computeIfAbsent(cloudToken, k -> new ArrayList<>()).add(extras);
		}
	}

	private void registerDevice(User u, String deviceUUID, String cloudToken) {
		// Without a device id nothing is recorded.
		if (deviceUUID == null || deviceUUID.isEmpty()) return;
		for (User other : users.values()) {
			other.devices.remove(deviceUUID);
		}
		// An empty or "null" cloud token still registers the device, but with null, so notify()
		// queues no pushes for it.
		boolean none = cloudToken == null || cloudToken.isEmpty() || cloudToken.equals("null");
		u.devices.put(deviceUUID, none ? null : cloudToken);
	}

	/**
	 * Returns the closest place within withinKm, or null. Because of <=, a tie goes to the later
	 * place in id order. A place without coordinates gets NaN from optDouble; NaN fails <=, so it
	 * is never picked.
	 */
	private JSONObject nearestLocation(Double latitude, Double longitude, double withinKm) {
		if (latitude == null || longitude == null) return null;
		JSONObject best = null;
		double bestKm = withinKm;
		for (JSONObject loc : locations.values()) {
			double km = distanceKm(latitude, longitude, loc.optDouble("latitude"), loc.optDouble("longitude"));
			if (km <= bestKm) {
				best = loc;
				bestKm = km;
			}
		}
		return best;
	}

	/**
	 * Haversine distance on a sphere of radius 6371 km: two points one degree of latitude apart
	 * come out at about 111.2 km.
	 */
	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	private static int age(String birthday) {
		// Only the first ten characters are parsed, so the birthday must begin yyyy-MM-dd. Whole
		// years up to today in UTC: a birthday one day short of its 30th anniversary gives 29.
		return Period.between(LocalDate.parse(birthday.substring(0, 10)), LocalDate.now(ZoneOffset.UTC)).getYears();
	}

	private static String now() {
		return STAMP.format(Instant.now());
	}

	private static int number(String s, int fallback) {
		// Null throws NullPointerException, which is caught like a format error, so missing and
		// unparsable both give the fallback; " 12 " gives 12.
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private static Double decimal(String s) {
		try {
			return Double.valueOf(s.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Only the exact strings true, 1, false and 0 count; anything else, null included, gives null,
	 * which putSettings rejects.
	 */
	private static Boolean flag(String s) {
		if ("true".equals(s) || "1".equals(s)) return true;
		if ("false".equals(s) || "0".equals(s)) return false;
		return null;
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = Backend.class.getClassLoader().getResourceAsStream(DATA + name)) {
			if (in == null) throw new IOException("missing data file " + DATA + name);
			return in.readAllBytes();
		}
	}

	private static boolean isImage(byte[] b) {
		// Needs more than three bytes that begin like a JPEG or a PNG file; null gives false.
		return b != null && b.length > 3 && ((b[0] == (byte) 0xFF && b[1] == (byte) 0xD8) || isPng(b));
	}

	private static boolean isPng(byte[] b) {
		// serveImage also uses this to choose image/png over image/jpeg.
		return b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
	}

	// ============================== JSON ==============================

	private String image(String key) {
		// The key is "p" plus a picture id, "m" plus a message id, or a seed file name from the
		// data; serveImage resolves all three.
		return baseUrl + "/img/" + key;
	}

	private static Picture mainPicture(User u) {
		Picture main = null;
		for (Picture p : u.gallery) {
			// The lowest position wins; null for an empty gallery.
			if (main == null || p.position < main.position) main = p;
		}
		return main;
	}

	private JSONObject person(User u) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", u.id);
		o.put("uuid", u.uuid);
		o.put("firstName", u.firstName);
		o.put("gender", u.gender);
		o.put("birthday", u.birthday);
		Picture main = mainPicture(u);
		// profilePicture is left out for a user with no pictures.
		if (main != null) o.put("profilePicture", image("p" + main.id));
		o.put("relationshipStatus", u.relationshipStatus);
		o.put("timezone", u.timezone);
		o.put("email", u.email);
		o.put("locale", u.locale);
		return o;
	}

	private JSONObject settings(User u) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("minAge", u.minAge);
		o.put("maxAge", u.maxAge);
		o.put("maxDistance", u.maxDistance);
		// The flags go out as 1 or 0, which flag() accepts back in PUT /bleenker/settings.
		o.put("likeMale", u.likeMale ? 1 : 0);
		o.put("likeFemale", u.likeFemale ? 1 : 0);
		o.put("notifyChat", u.notifyChat ? 1 : 0);
		o.put("notifyMatch", u.notifyMatch ? 1 : 0);
		return o;
	}

	private JSONArray gallery(User u) throws JSONException {
		// The sort works on a copy ordered by position, so the stored list order never shows in
		// replies.
		List<Picture> sorted = new ArrayList<>(u.gallery);
		sorted.sort(Comparator.comparingInt(p -> p.position));
		JSONArray a = new JSONArray();
		for (Picture p : sorted) {
			a.put(new JSONObject().put("id", p.id).put("position", p.position).put("url", image("p" + p.id)));
		}
		return a;
	}

	private JSONObject location(JSONObject loc) throws JSONException {
		return new JSONObject().put("id", loc.getInt("id")).put("name", loc.optString("name"))
				.put("logoBright", image(loc.optString("logoBright"))).put("logoDark", image(loc.optString("logoDark")))
				.put("text", loc.optString("text"));
	}

	private JSONObject message(Message m) throws JSONException {
		JSONObject o = new JSONObject().put("id", m.id).put("text", m.text).put("created", m.created);
		// delivered appears only once the other participant has fetched the message.
		if (m.delivered != null) o.put("delivered", m.delivered);
		o.put("senderId", m.senderId).put("matchId", m.matchId);
		if (m.picture != null) o.put("attachedPicture", image("m" + m.id));
		return o;
	}

	private JSONObject match(Match m, User viewer) throws JSONException {
		// bleenker is the participant other than the viewer, so each side sees the other.
		JSONObject o = new JSONObject().put("id", m.id).put("created", m.created).put("flirt", m.flirt)
				.put("bleenker", person(m.other(viewer)));
		if (m.location != null) o.put("location", location(m.location));
		// Only the newest message is included.
		if (!m.messages.isEmpty()) o.put("message", message(m.messages.get(m.messages.size() - 1)));
		return o;
	}

	private JSONArray facebookList(User u, String key, Set<Integer> onlyIds) throws JSONException {
		JSONArray all = u.fb.optJSONArray(key), a = new JSONArray();
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject item = all.getJSONObject(i);
			// With onlyIds null every entry is listed; otherwise only those whose id is in the
			// set.
			if (onlyIds != null && !onlyIds.contains(item.getInt("id"))) continue;
			String name = item.optString("name");
			// firstName is the name up to the first space: "Ann Lee" gives "Ann".
			a.put(new JSONObject().put("id", item.getInt("id")).put("name", name)
					.put("firstName", name.split(" ")[0]).put("url", image(item.optString("picture"))));
		}
		return a;
	}

	private static Set<Integer> facebookIds(User u, String key) throws JSONException {
		Set<Integer> ids = new HashSet<>();
		JSONArray all = u.fb.optJSONArray(key);
		for (int i = 0; all != null && i < all.length(); i++) {
			ids.add(all.getJSONObject(i).getInt("id"));
		}
		return ids;
	}

	private JSONObject coupons(JSONObject section) throws JSONException {
		// Each coupon needs latitude and longitude (getDouble throws otherwise); contentImage
		// serves as both url and contentImage.
		JSONObject o = new JSONObject().put("image", image(section.optString("image"))).put("text", section.optString("text"));
		JSONArray all = section.optJSONArray("coupons"), a = new JSONArray();
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject c = all.getJSONObject(i);
			a.put(new JSONObject().put("id", c.getInt("id")).put("name", c.optString("name"))
					.put("url", image(c.optString("contentImage"))).put("address", c.optString("address"))
					.put("city", c.optString("city")).put("latitude", c.getDouble("latitude"))
					.put("longitude", c.getDouble("longitude")).put("headerImage", image(c.optString("headerImage")))
					.put("contentImage", image(c.optString("contentImage"))));
		}
		return o.put("coupons", a);
	}

	// ============================== HTTP ==============================

	private static final class Request {
		/**
		 * path is the raw path with the /api prefix already removed.
		 */
		final String method, path;
		final Map<String, String> params = new HashMap<>();
		/**
		 * Multipart parts that carry a filename, keyed by field name; POST /picture and POST
		 * /message read "uploaded".
		 */
		final Map<String, byte[]> files = new HashMap<>();

		Request(String method, String path) {
			this.method = method;
			this.path = path;
		}

		String param(String name) {
			return params.get(name);
		}
	}

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static Reply ok(Object json) {
		return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply fail(int status, String why) {
		// JSONObject.quote escapes the text, so the body is always a valid {"error": ...} object.
		return new Reply(status, "application/json; charset=utf-8",
				("{\"error\":" + JSONObject.quote(why) + "}").getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			// Parsing happens outside the lock; only route() holds it.
			Request r = read(exchange);
			synchronized (this) {
				reply = route(r);
			}
		} catch (Exception e) {
			// Any exception, bad data in the file included, becomes a 500 whose error is the
			// exception's text.
			reply = fail(500, String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static Request read(HttpExchange exchange) throws IOException {
		Request r = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath().substring(API.length()));
		// Query parameters go in first; body parameters with the same name overwrite them.
		parseForm(exchange.getRequestURI().getRawQuery(), r.params);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		// Takes the boundary value with or without quotes, up to a quote or semicolon.
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		// Only multipart/form-data with a boundary is split into parts; any other body is read as
		// key=value pairs.
		if (type != null && type.startsWith("multipart/form-data") && boundary.find()) {
			parseMultipart(body, boundary.group(1), r);
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), r.params);
		}
		return r;
	}

	/** key=value&... ; the app sends most values unencoded, so a value that does not decode is kept as sent. */
	private static void parseForm(String text, Map<String, String> params) {
		// A pair without '=' gets an empty value, and a later duplicate key overwrites an earlier
		// one.
		if (text == null) return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			// URLDecoder also turns '+' into a space; a malformed % sequence throws and is caught
			// below.
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request r) {
		// ISO-8859-1 maps each byte to one character, so header offsets and byte offsets agree.
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// The name must follow ';' or whitespace, so the name inside filename="..." is not taken
		// for the field name.
		Pattern name = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			// Skips the delimiter and the CRLF after it.
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			int head = indexOf(body, headEnd, start);
			// Stops at the closing delimiter, since no further delimiter follows it, and at any
			// part without a header end before the next delimiter.
			if (next < 0 || head < 0 || head > next) break;
			String headers = new String(body, start, head - start, StandardCharsets.ISO_8859_1);
			// The content ends two bytes before the next delimiter, dropping its CRLF; Math.max
			// keeps the range non-negative for an empty part.
			byte[] content = Arrays.copyOfRange(body, head + headEnd.length, Math.max(head + headEnd.length, next - 2));
			Matcher m = name.matcher(headers);
			if (m.find()) {
				// A part with a filename is kept as raw bytes; any other part becomes a UTF-8 text
				// parameter.
				if (headers.contains("filename=")) r.files.put(m.group(1), content);
				else r.params.put(m.group(1), new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
	}

	private static int indexOf(byte[] in, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= in.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (in[i + j] != what[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// ============================== calls ==============================

	private Reply route(Request r) throws Exception {
		String call = r.method + " " + r.path;
		// Images, GET /app and login need no access token; every other call does.
		if (r.method.equals("GET") && r.path.startsWith("/img/")) return serveImage(r.path.substring(5));
		if (call.equals("GET /app")) {
			return ok(new JSONObject().put("minVersion", minVersion).put("currentVersion", currentVersion));
		}
		if (call.equals("POST /bleenker/login/facebook")) return login(r);
		User u = authenticated(r.param("access_token"));
		// A missing or expired token gets HTTP 200 with {"code":401} in the body, not an HTTP 401.
		if (u == null) return ok(new JSONObject().put("code", 401));
		switch (call) {
			case "GET /app/features":
				// Flirt credits are sent as stored, so a negative value goes out unchanged.
				return ok(new JSONObject().put("flirt", new JSONObject().put("available", u.flirts))
						.put("undo", new JSONObject().put("available", -1)));
			case "POST /bleenker/logout":
				// Logout forgets the device as well as the token, so its queued pushes stop
				// growing.
				u.devices.remove(r.param("deviceUUID"));
				tokens.remove(r.param("access_token"));
				return ok(new JSONObject().put("loggedOut", true));
			case "DELETE /bleenker":
				deleteUser(u);
				return ok(new JSONObject().put("deleted", true));
			case "POST /installation":
				registerDevice(u, r.param("deviceUUID"), r.param("cloudToken"));
				return ok(new JSONObject().put("installed", true));
			case "GET /bleenker/settings":
				return ok(settings(u));
			case "PUT /bleenker/settings":
				return putSettings(u, r);
			case "GET /bleenk/nearme":
				return nearMe(u, r);
			case "POST /bleenk/yes":
			case "POST /bleenk/no":
				return bleenk(u, r, r.path.endsWith("yes"));
			case "PUT /bleenk/undo":
				return undo(u, r);
			case "GET /match":
				JSONArray list = new JSONArray();
				for (Match m : matches) {
					// matchId is optional; an unparsable one becomes -1 and gives an empty list.
					if (m.has(u) && (r.param("matchId") == null || m.id == number(r.param("matchId"), -1))) {
						list.put(match(m, u));
					}
				}
				return ok(list);
			case "DELETE /match":
				Match gone = matchOf(u, r.param("matchId"));
				if (gone == null) return fail(404, "no such match");
				// The match and its messages go for both participants.
				matches.remove(gone);
				return ok(new JSONObject().put("deleted", gone.id));
			case "GET /match/coupon":
				Match withCoupons = matchOf(u, r.param("matchId"));
				if (withCoupons == null) return fail(404, "no such match");
				JSONObject all = new JSONObject();
				if (withCoupons.location != null) {
					// The location must hold "date" and "drive" sections: getJSONObject throws and
					// the call ends in 500 otherwise.
					all.put("date", coupons(withCoupons.location.getJSONObject("date")));
					all.put("drive", coupons(withCoupons.location.getJSONObject("drive")));
				}
				return ok(all);
			case "POST /flirt":
				return flirt(u, r);
			case "GET /flirt":
				return getFlirt(u, r);
			case "POST /flirt/buy":
				return buy(u, r);
			case "POST /message":
				return postMessage(u, r);
			case "GET /message/forward":
			case "GET /message/backward":
				return messages(u, r, r.path.endsWith("forward"));
			case "GET /notification":
			case "GET /notification/":
				JSONArray notes = new JSONArray();
				for (Note n : u.notes) {
					// Each note is returned once and is then skipped on later calls.
					if (n.listed) continue;
					n.listed = true;
					notes.put(new JSONObject().put("id", n.id).put("type", n.type).put("created", n.created)
							.put("message", n.message).put("matchId", n.matchId).put("messageId", n.messageId));
				}
				return ok(notes);
			case "GET /locations":
				JSONArray places = new JSONArray();
				for (JSONObject loc : locations.values()) {
					places.put(location(loc));
				}
				return ok(places);
			case "GET /picture":
				return ok(gallery(u));
			case "POST /picture":
				return addPicture(u, r.param("position"), "upload", r.files.get("uploaded"));
			case "POST /picture/facebook":
				if (!u.fb.has("picture")) return fail(404, "no Facebook picture");
				// The data file's own picture is read from img/ on the class path.
				return addPicture(u, r.param("position"), "facebook", resource("img/" + u.fb.getString("picture")));
			case "DELETE /picture":
				Picture deleted = pictureOf(u, r.param("pictureId"));
				if (deleted == null) return fail(404, "no such picture");
				u.gallery.remove(deleted);
				return ok(gallery(u));
			case "PUT /picture/swap":
				// Passing the same id twice leaves the positions as they were.
				Picture one = pictureOf(u, r.param("picture1Id")), two = pictureOf(u, r.param("picture2Id"));
				if (one == null || two == null) return fail(400, "no such picture");
				int position = one.position;
				one.position = two.position;
				two.position = position;
				return ok(gallery(u));
			case "GET /bleenker/profile":
				return profile(u, r.param("uuid"));
			case "PUT /bleenker/profile":
				return putProfile(u, r);
			case "POST /report":
				// Any existing user can be reported, the caller included.
				User reported = users.get(number(r.param("bleenkerId"), -1));
				if (reported == null) return fail(404, "no such bleenker");
				reports.add(new int[] {u.id, reported.id});
				return ok(new JSONObject().put("reported", reported.id));
			default:
				return fail(404, "no such call: " + call);
		}
	}

	private Reply serveImage(String key) throws IOException {
		byte[] bytes = null;
		if (key.startsWith("p")) {
			for (User u : users.values()) {
				for (Picture p : u.gallery) {
					if (("p" + p.id).equals(key)) bytes = p.bytes;
				}
			}
		} else if (key.startsWith("m")) {
			for (Match m : matches) {
				for (Message msg : m.messages) {
					if (("m" + msg.id).equals(key)) bytes = msg.picture;
				}
			}
		} else if (key.matches("[A-Za-z0-9_]+\\.(jpg|png)")) {
			bytes = seedImages.get(key);
			if (bytes == null) {
				bytes = resource("img/" + key);
				seedImages.put(key, bytes);
			}
		}
		if (bytes == null) return fail(404, "no such image");
		// Anything that does not begin like a PNG is served as image/jpeg.
		return new Reply(200, isPng(bytes) ? "image/png" : "image/jpeg", bytes);
	}

	private Reply login(Request r) throws Exception {
		String fbToken = r.param("accessToken");
		JSONObject fb = fbToken == null ? null : facebook.get(fbToken);
		// Only access tokens listed in the data file can log in.
		if (fb == null) return fail(403, "unknown Facebook access token");
		User u = userByFacebookToken(fbToken);
		// Every person in the file already has a user, so this makes one only after DELETE
		// /bleenker, with a new id and uuid.
		if (u == null) u = makeUser(fb);
		registerDevice(u, r.param("deviceUUID"), r.param("cloudToken"));
		Token t = new Token();
		// The token is a random UUID written as 32 hex digits without dashes.
		t.id = UUID.randomUUID().toString().replace("-", "");
		t.user = u;
		t.created = System.currentTimeMillis();
		t.ttl = tokenTtl;
		tokens.put(t.id, t);
		if (!u.welcomed && data.has("welcome")) {
			u.welcomed = true;
			notify(u, "lanvaren", 0, 0, "Lanvaren", data.getString("welcome"));
		}
		JSONObject profile = person(u);
		Picture main = mainPicture(u);
		// The login reply replaces the URL from person() with an object, or with isAnonymous 1
		// when the gallery is empty.
		profile.put("profilePicture", main == null ? new JSONObject().put("isAnonymous", 1)
				: new JSONObject().put("id", main.id).put("created", main.created)
						.put("url", image("p" + main.id)).put("origin", main.origin));
		profile.put("fbAccessToken", fbToken);
		JSONObject token = new JSONObject().put("id", t.id).put("ttl", t.ttl).put("created", STAMP.format(Instant.ofEpochMilli(t.created)));
		return ok(new JSONObject().put("token", token).put("profile", profile).put("settings", settings(u)));
	}

	private void deleteUser(User u) {
		// Removes the user's tokens, matches, and other users' answers about them, along with
		// pushes still queued for their devices.
		users.remove(u.id);
		tokens.values().removeIf(t -> t.user == u);
		matches.removeIf(m -> m.has(u));
		for (User other : users.values()) {
			other.answers.remove(u.id);
			other.answerOrder.remove(u.id);
		}
		for (String cloudToken : u.devices.values()) {
			if (cloudToken != null) pushes.remove(cloudToken);
		}
	}

	private Reply putSettings(User u, Request r) throws JSONException {
		int minAge = number(r.param("minAge"), -1), maxAge = number(r.param("maxAge"), -1);
		int maxDistance = number(r.param("maxDistance"), -1);
		Boolean likeMale = flag(r.param("likeMale")), likeFemale = flag(r.param("likeFemale"));
		Boolean notifyChat = flag(r.param("notifyChat")), notifyMatch = flag(r.param("notifyMatch"));
		// All seven values must be present and valid, or nothing changes: minAge 18 with maxAge 17
		// gets 400, while maxDistance 0 is accepted and turns the distance filter off.
		if (minAge < 0 || maxAge < minAge || maxDistance < 0 || likeMale == null || likeFemale == null
				|| notifyChat == null || notifyMatch == null) {
			return fail(400, "bad settings");
		}
		u.minAge = minAge;
		u.maxAge = maxAge;
		u.maxDistance = maxDistance;
		u.likeMale = likeMale;
		u.likeFemale = likeFemale;
		u.notifyChat = notifyChat;
		u.notifyMatch = notifyMatch;
		return ok(settings(u));
	}

	/** The people around the user's position that the user's settings let in and the user has not answered, in pages. */
	private Reply nearMe(User u, Request r) throws JSONException {
		Double latitude = decimal(r.param("latitude")), longitude = decimal(r.param("longitude"));
		// The stored position changes only when both numbers parse.
		if (latitude != null && longitude != null) {
			u.latitude = latitude;
			u.longitude = longitude;
		}
		List<User> found = new ArrayList<>();
		for (User other : users.values()) {
			// Skips the user, anyone already answered, and anyone already matched with the user.
			if (other == u || u.answers.containsKey(other.id) || matchBetween(u, other) != null) continue;
			if (!(other.gender.equals("M") ? u.likeMale : u.likeFemale)) continue;
			int age = age(other.birthday);
			if (age < u.minAge || age > u.maxAge) continue;
			// With a distance limit set, a person is dropped when either position is unknown.
			if (u.maxDistance > 0 && (u.latitude == null || other.latitude == null
					|| distanceKm(u.latitude, u.longitude, other.latitude, other.longitude) > u.maxDistance)) continue;
			found.add(other);
		}
		int from = 0;
		User cursor = r.param("nextUUID") == null ? null : userByUuid(r.param("nextUUID"));
		while (cursor != null && from < found.size() && found.get(from).id < cursor.id) from++;
		// pageSize is at least 1, so a 0 or negative value in the file still gives one per page.
		int pageSize = Math.max(1, data.optInt("pageSize", 10));
		int to = Math.min(found.size(), from + pageSize);
		JSONArray bleenks = new JSONArray();
		for (User other : found.subList(from, to)) {
			JSONObject bleenk = new JSONObject().put("id", other.uuid).put("bleenker", person(other));
			// A place is shown only when it lies within 2 km of the other person.
			JSONObject seenAt = nearestLocation(other.latitude, other.longitude, 2.0);
			if (seenAt != null) bleenk.put("location", location(seenAt));
			bleenks.put(bleenk);
		}
		String next = to < found.size() ? found.get(to).uuid : "";
		return ok(new JSONObject().put("bleenks", bleenks).put("page", new JSONObject().put("nextUUID", next)));
	}

	private Reply bleenk(User u, Request r, boolean yes) throws JSONException {
		User other = userByUuid(r.param("bleenkUUID"));
		if (other == null) return fail(404, "no such bleenk");
		if (other == u) return fail(400, "that is you");
		answer(u, other, yes);
		// A match needs this yes and the other user's stored yes for u; otherwise the reply is an
		// empty object.
		if (!yes || !Boolean.TRUE.equals(other.answers.get(u.id))) return ok(new JSONObject());
		Match m = matchBetween(u, other);
		// An existing match is returned without a second notification.
		if (m == null) {
			m = newMatch(u, other, false, r.param("locationId"));
			notify(other, "match", m.id, 0, "It's a match!", "You and " + u.firstName + " like each other");
		}
		return ok(match(m, u));
	}

	private Reply undo(User u, Request r) throws JSONException {
		User other = userByUuid(r.param("bleenkUUID"));
		// Only the most recent answer can be undone: undoing another person, or a second undo of
		// the same one, gets 409.
		if (other == null || u.answerOrder.isEmpty() || u.answerOrder.getLast() != other.id) {
			return fail(409, "not the last answer");
		}
		u.answerOrder.removeLast();
		// The answer goes, but any match already made stays.
		u.answers.remove(other.id);
		return ok(new JSONObject().put("undone", other.uuid));
	}

	private Reply flirt(User u, Request r) throws JSONException {
		User other = userByUuid(r.param("bleenkUUID"));
		String text = r.param("message");
		if (other == null) return fail(404, "no such bleenk");
		if (other == u || text == null || text.trim().isEmpty()) return fail(400, "bad flirt");
		Match m = matchBetween(u, other);
		// With an existing match the flirt spends nothing and sends no message; the existing match
		// is returned.
		if (m == null) {
			// With 0 credits the reply carries available 0 and no match.
			if (u.flirts == 0) return ok(new JSONObject().put("flirt", new JSONObject().put("available", 0)));
			if (u.flirts > 0) u.flirts--;
			// The flirt also counts as the sender's yes, so the receiver's later yes finds this
			// match rather than making another.
			answer(u, other, true);
			m = newMatch(u, other, true, null);
			Message msg = addMessage(m, u, text, null);
			notify(other, "flirt", m.id, msg.id, u.firstName + " flirts with you", text);
		}
		return ok(new JSONObject().put("match", match(m, u)).put("flirt", new JSONObject().put("available", u.flirts)));
	}

	private Reply getFlirt(User u, Request r) throws JSONException {
		Match found = null;
		if (r.param("matchId") != null) {
			found = matchOf(u, r.param("matchId"));
		} else {
			for (Match m : matches) {
				// Without matchId, the last flirt match of the user in list order wins.
				if (m.flirt && m.has(u)) found = m;
			}
		}
		JSONObject o = new JSONObject();
		if (found != null) o.put("match", match(found, u));
		return ok(o.put("flirt", new JSONObject().put("available", u.flirts)));
	}

	/** Credits a purchase of the flirt product that it has not seen before; anything else is refused. */
	private Reply buy(User u, Request r) throws JSONException {
		JSONObject product = data.optJSONObject("flirtProduct");
		JSONObject purchase;
		try {
			purchase = new JSONObject(r.param("paymentID"));
		} catch (Exception e) {
			return fail(400, "the payment is not a purchase");
		}
		// The purchase is keyed by purchaseToken, or by orderId when that is missing.
		String key = purchase.optString("purchaseToken", purchase.optString("orderId"));
		String signature = r.param("signature");
		// The product must be configured and have the same productId, and purchaseState must be 0
		// (a missing one counts as 0); the signature is only required to be present and not
		// "null".
		if (product == null || !product.optString("productId").equals(purchase.optString("productId"))
				|| purchase.optInt("purchaseState", 0) != 0 || key.isEmpty()
				|| signature == null || signature.isEmpty() || signature.equals("null")) {
			return fail(400, "not a purchase of the flirt product");
		}
		// The key is recorded before crediting, so even a user with unlimited credits uses it up.
		if (!purchases.add(key)) return fail(409, "purchase already credited");
		if (u.flirts >= 0) u.flirts += product.optInt("flirts");
		return ok(new JSONObject().put("available", u.flirts));
	}

	private Reply postMessage(User u, Request r) throws JSONException {
		Match m = matchOf(u, r.param("matchId"));
		if (m == null) return fail(404, "no such match");
		byte[] picture = r.files.get("uploaded");
		String text = r.param("text");
		// An attached file must begin like a JPEG or PNG; text may then be empty.
		if (picture != null && !isImage(picture)) return fail(400, "not an image");
		if (picture == null && (text == null || text.isEmpty())) return fail(400, "empty message");
		Message msg = addMessage(m, u, text == null ? "" : text, picture);
		// A message with only a picture is announced as "Picture".
		notify(m.other(u), "chat", m.id, msg.id, u.firstName, picture != null && msg.text.isEmpty() ? "Picture" : msg.text);
		return ok(message(msg));
	}

	/** forward: all messages newer than minID; backward: the last page of those older than maxID; oldest first. */
	private Reply messages(User u, Request r, boolean forward) throws JSONException {
		Match m = matchOf(u, r.param("matchId"));
		if (m == null) return fail(404, "no such match");
		List<Message> picked = new ArrayList<>();
		// With forward and no minID every message is picked; with backward and no maxID (or 0)
		// there is no upper bound.
		int min = number(r.param("minID"), 0), max = number(r.param("maxID"), 0);
		for (Message msg : m.messages) {
			if (forward ? msg.id > min : (max <= 0 || msg.id < max)) picked.add(msg);
		}
		// Backward keeps the newest 20: with messages 1 to 25 and no maxID it returns 6 to 25.
		if (!forward && picked.size() > BACKWARD_PAGE) picked = picked.subList(picked.size() - BACKWARD_PAGE, picked.size());
		JSONArray a = new JSONArray();
		for (Message msg : picked) {
			// Fetching marks the other participant's messages as delivered, the first time only.
			if (msg.senderId != u.id && msg.delivered == null) msg.delivered = now();
			a.put(message(msg));
		}
		return ok(a);
	}

	private Picture pictureOf(User u, String id) {
		int n = number(id, -1);
		for (Picture p : u.gallery) {
			if (p.id == n) return p;
		}
		return null;
	}

	/** Puts the image at the position asked (replacing what is there) or at the first free one. */
	private Reply addPicture(User u, String position, String origin, byte[] bytes) throws JSONException {
		if (!isImage(bytes)) return fail(400, "not an image");
		// A missing or empty position gives -1 (first free slot); an unparsable one gives -2,
		// which is rejected below.
		int at = position == null || position.isEmpty() ? -1 : number(position, -2);
		if (at == -1) {
			// Scanning down from 5 leaves at holding the lowest free position; with all six taken
			// it stays -1 and the call gets 400.
			for (int p = GALLERY_SIZE - 1; p >= 0; p--) {
				if (pictureAt(u, p) == null) at = p;
			}
		}
		if (at < 0 || at >= GALLERY_SIZE) return fail(400, "no free position");
		Picture old = pictureAt(u, at);
		// A replaced picture is removed, so its old URL then gives 404; the new one gets a new id.
		if (old != null) u.gallery.remove(old);
		u.gallery.add(picture(at, origin, bytes));
		return ok(gallery(u));
	}

	private static Picture pictureAt(User u, int position) {
		for (Picture p : u.gallery) {
			if (p.position == position) return p;
		}
		return null;
	}

	private Reply profile(User viewer, String uuid) throws JSONException {
		// An empty or missing uuid shows the caller's own profile.
		User u = uuid == null || uuid.isEmpty() ? viewer : userByUuid(uuid);
		if (u == null) return fail(404, "no such bleenker");
		JSONObject o = new JSONObject().put("city", u.city).put("about", u.about)
				.put("favouriteLocationId", u.favouriteLocationId).put("gallery", gallery(u))
				.put("likes", facebookList(u, "likes", null)).put("friends", facebookList(u, "friends", null));
		if (u != viewer) {
			// Mutual lists are intersections by id of the two users' likes and friends; they are
			// shown only for someone else's profile.
			Set<Integer> likes = facebookIds(u, "likes"), friends = facebookIds(u, "friends");
			likes.retainAll(facebookIds(viewer, "likes"));
			friends.retainAll(facebookIds(viewer, "friends"));
			o.put("mutualLikes", facebookList(u, "likes", likes)).put("mutualFriends", facebookList(u, "friends", friends));
		}
		return ok(o);
	}

	private Reply putProfile(User u, Request r) throws JSONException {
		String favourite = r.param("favouriteLocationId");
		if (favourite != null) {
			int id = number(favourite, -1);
			// 0 clears the favourite; an unparsable value becomes -1, which no place has, so it
			// gets 400.
			if (id != 0 && !locations.containsKey(id)) return fail(400, "no such location");
			u.favouriteLocationId = id;
		}
		// about takes any string, the empty one included.
		if (r.param("about") != null) u.about = r.param("about");
		return profile(u, "");
	}
}
