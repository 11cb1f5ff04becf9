/*
 * Stand-in for Twitter's HTTP API (and TwitLonger's api_post), used by the tests and the start command.
 * A small server on 127.0.0.1 (JDK com.sun.net.httpserver) that keeps users, follows, statuses, messages,
 * favourites, lists, saved searches, blocks and spam reports in memory and computes every answer from them,
 * for exactly the calls the app makes through twitter4j 3.0.3. shared() starts it and sets the system
 * properties that point twitter4j (and any fixed http:// or https:// address, through the proxy settings) at it.
 */
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterStandIn {
	private static final DateTimeFormatter TW = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
	private static final Pattern URL_RE = Pattern.compile("https?://\\S+"), MENTION = Pattern.compile("(?<![\\w@])@(\\w{1,15})"),
			TAG = Pattern.compile("(?U)(?<![\\w&#/])#(\\w*[^\\W\\d]\\w*)"), NO_RTS = Pattern.compile("(?i)[+\\s]*\\bexclude:retweets\\b"),
			ID_PATH = Pattern.compile("(.+)/(\\d+)\\.json"), TOKEN_SPLIT = Pattern.compile("[^\\p{L}\\p{N}_@#]+");
	private static final long LOCAL = 2; // the one local trends place: geotagged statuses
	private static final String CLOSE = new String("close");
	private static final SecureRandom RND = new SecureRandom();
	private static TwitterStandIn shared;

	private final HttpServer server;
	private final String base;
	private long seq = 100;
	private int callLimit;
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final TreeMap<Long, Tweet> tweets = new TreeMap<>();
	private final TreeMap<Long, Dm> dms = new TreeMap<>();
	private final Map<Long, UList> lists = new LinkedHashMap<>();
	private final Map<Long, Saved> searches = new LinkedHashMap<>();
	private final Map<Long, Media> media = new HashMap<>();
	private final Map<String, Token> tokens = new HashMap<>();
	private final Map<Long, String> longs = new HashMap<>();
	private final Map<Long, Integer> calls = new HashMap<>();
	private final List<String> spam = new ArrayList<>();
	private final List<Stream> streams = new CopyOnWriteArrayList<>();

	static final class User { long id, at = System.currentTimeMillis(); String sn, name, loc = "", desc = "", url; final Set<Long> friends = new LinkedHashSet<>(), blocks = new LinkedHashSet<>(); }
	static final class Tweet { long id, user, reply = -1, rt, media, at = System.currentTimeMillis(); String text; Double lat, lon; final Set<Long> favs = new LinkedHashSet<>(); }
	static final class Dm { long id, from, to, at = System.currentTimeMillis(); String text; }
	static final class UList { long id, owner, at = System.currentTimeMillis(); String name, mode, desc; final List<Long> members = new ArrayList<>(); }
	static final class Saved { long id, user, at = System.currentTimeMillis(); String query; }
	static final class Media { long id; int w, h; String ext, type, link, url; byte[] data; }
	static final class Token { String token, secret, callback, verifier; long user; boolean access; }
	static final class Stream { long user; boolean userStream; List<List<String>> track = new ArrayList<>(); final BlockingQueue<String> q = new LinkedBlockingQueue<>(); }
	static final class Req { String method, host, path; User me; final Map<String, String> p = new HashMap<>(), oauth = new HashMap<>(); final Map<String, byte[]> files = new HashMap<>(); final Map<String, String> fileTypes = new HashMap<>(); }
	static final class Res { int code; String type; byte[] body = new byte[0]; String location; Stream stream; }
	static final class Fail extends RuntimeException {
		final int status, code;
		Fail(int status, int code, String msg) { super(msg); this.status = status; this.code = code; }
	}

	private TwitterStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "twitter-stand-in");
			t.setDaemon(true);
			return t;
		}));
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The stand-in of this class loader, started on a free loopback port with the settings pointing at it. */
	public static synchronized TwitterStandIn shared() {
		if (shared == null) {
			try {
				TwitterStandIn s = new TwitterStandIn(0);
				Thread t = new Thread(s.server::start); // the dispatcher thread inherits daemon from its starter
				t.setDaemon(true);
				t.start();
				t.join();
				s.point();
				shared = s;
			} catch (IOException | InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return shared;
	}

	/** Runs it standalone: [port] [seedFile]. */
	public static void main(String[] args) throws Exception {
		synchronized (TwitterStandIn.class) {
			shared = new TwitterStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
			shared.server.start();
			shared.point();
		}
		if (args.length > 1) loadSeed(args[1]);
		System.out.println("Twitter stand-in at " + shared.base + "/1.1/");
	}

	private void point() {
		String p = String.valueOf(port());
		System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
		System.setProperty("twitter4j.streamBaseURL", base + "/stream/1.1/");
		System.setProperty("twitter4j.userStreamBaseURL", base + "/userstream/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
		System.setProperty("twitter4j.http.httpClient", "standin.StandInHttpClient");
		for (String s : new String[] { "http", "https" }) {
			System.setProperty(s + ".proxyHost", "127.0.0.1");
			System.setProperty(s + ".proxyPort", p);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Empties all state (users, tokens, statuses...) and ends the open streams. */
	public synchronized void reset() {
		for (Map<?, ?> m : List.of(users, tweets, dms, lists, searches, media, tokens, longs, calls)) m.clear();
		spam.clear();
		callLimit = 0;
		for (Stream s : streams) s.q.add(CLOSE);
		streams.clear();
	}

	/** Lets each user make n more API calls, then answers 429 with error code 88 (0 lifts the limit). */
	public synchronized void limitCalls(int n) {
		callLimit = n;
		calls.clear();
	}

	/** The spam reports made so far, as "reporter>reported" screen names. */
	public synchronized List<String> spamReports() {
		return new ArrayList<>(spam);
	}

	/** How many user and filter streams are open now. */
	public int openStreams() {
		return streams.size();
	}

	/** Fills the state from a seed file (format: see seed.txt). */
	public static void loadSeed(String path) throws IOException {
		shared().seed(Files.readAllLines(Paths.get(path), UTF_8));
	}

	private synchronized void seed(List<String> lines) {
		List<Tweet> made = new ArrayList<>();
		for (String line : lines) {
			String l = line.trim();
			if (l.isEmpty() || l.startsWith("#")) continue;
			String[] w = l.split("\\s+", 4);
			switch (w[0]) {
			case "user": {
				String[] f = l.substring(5).split("\\|", -1);
				User u = known(f[0].trim());
				if (f.length > 1 && !f[1].isBlank()) u.name = f[1].trim();
				if (f.length > 2) u.loc = f[2].trim();
				if (f.length > 3) u.desc = f[3].trim();
				if (f.length > 4 && !f[4].isBlank()) u.url = f[4].trim();
				break;
			}
			case "follow":
				for (String b : l.split("\\s+", 3)[2].split("\\s+")) known(w[1]).friends.add(known(b).id);
				break;
			case "tweet":
				made.add(post(known(w[1]), l.split("\\s+", 3)[2], -1, null, null, 0));
				break;
			case "reply":
				made.add(post(known(w[2]), w[3], made.get(Integer.parseInt(w[1]) - 1).id, null, null, 0));
				break;
			case "retweet":
				made.add(retweet(known(w[2]), made.get(Integer.parseInt(w[1]) - 1)));
				break;
			case "fav":
				made.get(Integer.parseInt(w[1]) - 1).favs.add(known(w[2]).id);
				break;
			case "dm":
				dm(known(w[1]), known(w[2]), w[3]);
				break;
			default:
				throw new IllegalArgumentException("Unknown seed line: " + line);
			}
		}
	}

	private User known(String sn) {
		User u = bySn(sn);
		return u != null ? u : createUser(sn);
	}

	private User createUser(String sn) {
		User u = new User();
		u.id = ++seq;
		u.sn = sn;
		u.name = sn;
		users.put(u.id, u);
		return u;
	}

	private User bySn(String sn) {
		for (User u : users.values()) if (u.sn.equalsIgnoreCase(sn)) return u;
		return null;
	}

	// ---- client helpers for tests ----

	/** A twitter4j client signed in as screenName (created if unknown) through the real sign-in flow. */
	public Twitter as(String screenName) {
		synchronized (this) {
			known(screenName);
		}
		Twitter t = new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey("stand-in").setOAuthConsumerSecret("stand-in").build()).getInstance();
		try {
			RequestToken rt = t.getOAuthRequestToken(base + "/callback");
			String loc = approve(rt.getAuthorizationURL(), screenName);
			t.getOAuthAccessToken(rt, loc.replaceFirst(".*[?&]oauth_verifier=([^&]*).*", "$1"));
			return t;
		} catch (TwitterException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The redirect Location the authorization page answers when screenName approves it. */
	public String approve(String authorizationUrl, String screenName) {
		return submit(authorizationUrl, "screen_name=" + enc(screenName) + "&approve=Approve");
	}

	/** The redirect Location the authorization page answers when the user refuses it. */
	public String deny(String authorizationUrl) {
		return submit(authorizationUrl, "screen_name=&deny=Deny");
	}

	private String submit(String pageUrl, String fields) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(pageUrl).openConnection(Proxy.NO_PROXY);
			String page = new String(c.getInputStream().readAllBytes(), UTF_8);
			Matcher a = Pattern.compile("action=\"([^\"]+)\"").matcher(page), t = Pattern.compile("name=\"oauth_token\" value=\"([^\"]+)\"").matcher(page);
			if (!a.find() || !t.find()) throw new IllegalStateException("No authorization form: " + page);
			c = (HttpURLConnection) new URL(a.group(1)).openConnection(Proxy.NO_PROXY);
			c.setInstanceFollowRedirects(false);
			c.setDoOutput(true);
			c.getOutputStream().write(("oauth_token=" + t.group(1) + "&" + fields).getBytes(UTF_8));
			String loc = c.getHeaderField("Location");
			if (c.getResponseCode() != 302 || loc == null) throw new IllegalStateException("Not redirected: " + c.getResponseCode());
			return loc;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange x) {
		try {
			Req r = parse(x);
			Res res;
			try {
				res = route(r);
			} catch (Fail f) {
				res = err(f.status, f.code, f.getMessage());
			}
			if (res.stream != null) {
				stream(x, res.stream);
				return;
			}
			x.getResponseHeaders().set("Content-Type", res.type);
			if (res.location != null) x.getResponseHeaders().set("Location", res.location);
			x.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
			if (res.body.length > 0) x.getResponseBody().write(res.body);
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				x.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
			}
		} finally {
			x.close();
		}
	}

	private static Req parse(HttpExchange x) throws IOException {
		Req r = new Req();
		URI u = x.getRequestURI();
		r.method = x.getRequestMethod();
		r.path = u.getPath() == null ? "" : u.getPath();
		String h = x.getRequestHeaders().getFirst("Host");
		r.host = (h != null ? h : u.getHost() != null ? u.getHost() : "127.0.0.1").replaceFirst(":\\d+$", "").toLowerCase();
		form(r.p, u.getRawQuery());
		byte[] body = x.getRequestBody().readAllBytes();
		String ct = x.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("multipart/form-data")) multipart(r, body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
		else form(r.p, new String(body, UTF_8));
		String a = x.getRequestHeaders().getFirst("Authorization");
		if (a != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(a);
			while (m.find()) r.oauth.put(m.group(1), dec(m.group(2)));
		}
		return r;
	}

	private static void form(Map<String, String> into, String s) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) into.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
		}
	}

	private static void multipart(Req r, byte[] body, String boundary) {
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int i = part.indexOf("\r\n\r\n");
			if (i < 0) continue;
			String head = part.substring(0, i), data = part.substring(i + 4);
			if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
			Matcher n = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(head), t = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(head);
			if (!n.find()) continue;
			byte[] bytes = data.getBytes(ISO_8859_1);
			if (head.contains("filename=")) {
				r.files.put(n.group(1), bytes);
				r.fileTypes.put(n.group(1), t.find() ? t.group(1) : "application/octet-stream");
			} else r.p.put(n.group(1), new String(bytes, UTF_8));
		}
	}

	private synchronized Res route(Req r) {
		String p = r.path;
		boolean local = r.host.equals("127.0.0.1") || r.host.equals("localhost");
		if (p.equals("/api_post") && (local || r.host.endsWith("twitlonger.com"))) return twitLonger(r);
		if (!local) return res(404, "text/plain; charset=utf-8", "Not found".getBytes(UTF_8));
		if (p.startsWith("/img/")) return image(p.substring(5));
		if (p.startsWith("/media/")) {
			Media m = media.get(num(p.substring(7).replaceFirst("\\..*", "")));
			if (m == null) throw new Fail(404, 34, "Sorry, that page does not exist");
			return res(200, m.type, m.data);
		}
		if (p.startsWith("/p/")) {
			Media m = media.get(num(p.substring(3)));
			if (m == null) throw new Fail(404, 34, "Sorry, that page does not exist");
			Res res = res(302, "text/plain", new byte[0]);
			res.location = m.url;
			return res;
		}
		if (p.startsWith("/tl/")) {
			String t = longs.get(num(p.substring(4)));
			if (t == null) throw new Fail(404, 34, "Sorry, that page does not exist");
			return res(200, "text/plain; charset=utf-8", t.getBytes(UTF_8));
		}
		if (p.startsWith("/oauth/")) return oauth(r, p.substring(7));
		Token t = tokens.get(r.oauth.get("oauth_token"));
		// Only the token is looked up: the consumer key and the OAuth signature, nonce and
		// timestamp, which Twitter checks, are never verified here.
		if (t == null || !t.access || (r.me = users.get(t.user)) == null) throw new Fail(401, 89, "Invalid or expired token");
		// Unlike Twitter, the limit counts every call a user makes on any endpoint, never resets
		// by itself and sends no rate-limit headers; e.g. after limitCalls(2) that user's third
		// call of any kind gets 429.
		if (callLimit > 0 && calls.merge(r.me.id, 1, Integer::sum) > callLimit) throw new Fail(429, 88, "Rate limit exceeded");
		if (p.equals("/userstream/1.1/user.json") || p.equals("/stream/1.1/statuses/filter.json")) return openStream(r, p.startsWith("/userstream"));
		if (p.startsWith("/1.1/")) return api(r, p.substring(5));
		if (p.equals("/1/related_results/show.json")) return related(r);
		throw new Fail(404, 34, "Sorry, that page does not exist");
	}

	private Res api(Req r, String path) {
		Matcher m = ID_PATH.matcher(path);
		String key = path;
		if (m.matches()) {
			key = m.group(1) + "/:id";
			r.p.put("id", m.group(2));
		}
		User me = r.me;
		switch (key) {
		case "account/verify_credentials.json":
			return ok(user(me, me));
		case "statuses/home_timeline.json":
			return ok(statuses(page(r, select(t -> (t.user == me.id || me.friends.contains(t.user)) && !hidden(me, t)), 20), me));
		case "statuses/mentions_timeline.json":
			return ok(statuses(page(r, select(t -> t.rt == 0 && mentioned(t.text).contains(me.id) && !hidden(me, t)), 20), me));
		case "statuses/user_timeline.json": {
			User u = target(r, "user_id", "screen_name", me);
			boolean rts = !"false".equals(r.p.get("include_rts")) && !"0".equals(r.p.get("include_rts"));
			return ok(statuses(page(r, select(t -> t.user == u.id && (rts || t.rt == 0)), 20), me));
		}
		case "statuses/retweets_of_me.json":
			return ok(statuses(page(r, select(t -> t.user == me.id && t.rt == 0 && retweets(t).size() > 0), 20), me));
		case "statuses/retweets/:id":
			return ok(statuses(page(r, retweets(status(r)), 100), me));
		case "statuses/show/:id":
			return ok(status(status(r), me));
		case "statuses/update.json": {
			String lat = r.p.get("lat"), lon = r.p.get("long");
			// The position is stored whether or not the account has geotagging turned on; Twitter
			// ignores it when that setting is off.
			return ok(status(post(me, r.p.get("status"), num(r, "in_reply_to_status_id", -1), lat == null ? null : Double.valueOf(lat), lon == null ? null : Double.valueOf(lon), 0), me));
		}
		case "statuses/update_with_media.json":
			return ok(status(postWithMedia(r), me));
		case "statuses/retweet/:id":
			return ok(status(retweet(me, status(r)), me));
		case "statuses/destroy/:id": {
			Tweet t = status(r);
			if (t.user != me.id) throw new Fail(403, 183, "You may not delete another user's status.");
			Map<String, Object> out = status(t, me);
			tweets.values().removeIf(o -> o == t || o.rt == t.id);
			return ok(out);
		}
		case "favorites/create.json":
		case "favorites/destroy.json": {
			Tweet t = original(status(r));
			boolean create = key.startsWith("favorites/create");
			if (create ? !t.favs.add(me.id) : !t.favs.remove(me.id))
				throw create ? new Fail(403, 139, "You have already favorited this status.") : new Fail(404, 144, "No status found with that ID.");
			User author = users.get(t.user);
			for (Stream s : streams)
				if (s.userStream && (s.user == me.id || s.user == t.user)) s.q.add(json(obj("event", create ? "favorite" : "unfavorite", "created_at", date(System.currentTimeMillis()),
						"source", user(me, users.get(s.user)), "target", user(author, users.get(s.user)), "target_object", status(t, users.get(s.user)))));
			return ok(status(t, me));
		}
		case "favorites/list.json": {
			User u = target(r, "user_id", "screen_name", me);
			return ok(statuses(page(r, select(t -> t.favs.contains(u.id)), 20), me));
		}
		case "direct_messages.json":
		case "direct_messages/sent.json": {
			boolean sent = key.contains("sent");
			List<Map<String, Object>> out = new ArrayList<>();
			for (Dm d : page(r, dms.values().stream().filter(d -> (sent ? d.from : d.to) == me.id).collect(Collectors.toList()), d -> d.id, 20)) out.add(dm(d, me));
			return ok(out);
		}
		case "direct_messages/new.json":
			return ok(dm(dm(me, target(r, "user_id", "screen_name", null), required(r, "text")), me));
		case "search/tweets.json":
			return search(r);
		case "saved_searches/list.json":
			return ok(searches.values().stream().filter(s -> s.user == me.id).map(this::saved).collect(Collectors.toList()));
		case "saved_searches/create.json": {
			// Twitter allows at most 25 saved searches per user; this stub keeps any number.
			Saved s = new Saved();
			s.id = ++seq;
			s.user = me.id;
			s.query = required(r, "query");
			searches.put(s.id, s);
			return ok(saved(s));
		}
		case "saved_searches/destroy/:id": {
			Saved s = searches.get(num(r, "id", 0));
			if (s == null || s.user != me.id) throw new Fail(404, 34, "Sorry, that page does not exist");
			searches.remove(s.id);
			return ok(saved(s));
		}
		case "lists/list.json": {
			User u = target(r, "user_id", "screen_name", me);
			return ok(lists.values().stream().filter(l -> l.owner == u.id).map(l -> list(l, me)).collect(Collectors.toList()));
		}
		case "lists/create.json": {
			UList l = new UList();
			l.id = ++seq;
			l.owner = me.id;
			l.name = required(r, "name");
			l.mode = r.p.getOrDefault("mode", "public");
			l.desc = r.p.getOrDefault("description", "");
			lists.put(l.id, l);
			return ok(list(l, me));
		}
		case "lists/statuses.json": {
			UList l = list(r);
			boolean rts = !"false".equals(r.p.get("include_rts")) && !"0".equals(r.p.get("include_rts"));
			return ok(statuses(page(r, select(t -> l.members.contains(t.user) && (rts || t.rt == 0) && !hidden(me, t)), 20), me));
		}
		case "lists/members/create.json": {
			UList l = list(r);
			if (l.owner != me.id) throw new Fail(403, 34, "You may not add members to another user's list.");
			User u = target(r, "user_id", "screen_name", null);
			if (!l.members.contains(u.id)) l.members.add(u.id);
			return ok(list(l, me));
		}
		case "friendships/create.json": {
			User u = target(r, "user_id", "screen_name", null);
			if (u == me) throw new Fail(403, 158, "You can't follow yourself.");
			if (u.blocks.contains(me.id)) throw new Fail(403, 162, "You have been blocked from following this account at the request of the user.");
			if (me.friends.add(u.id)) for (Stream s : streams)
				if (s.userStream && (s.user == me.id || s.user == u.id))
					s.q.add(json(obj("event", "follow", "created_at", date(System.currentTimeMillis()), "source", user(me, users.get(s.user)), "target", user(u, users.get(s.user)))));
			return ok(user(u, me));
		}
		case "friendships/destroy.json": {
			User u = target(r, "user_id", "screen_name", null);
			me.friends.remove(u.id);
			return ok(user(u, me));
		}
		case "friendships/show.json": {
			User s = target(r, "source_id", "source_screen_name", me), t = target(r, "target_id", "target_screen_name", null);
			// The notification, retweet and all-replies flags are fixed values here, as no such
			// settings are stored, whereas Twitter reports the user's own.
			return ok(obj("relationship", obj("source", obj("id", s.id, "screen_name", s.sn, "following", s.friends.contains(t.id),
					"followed_by", t.friends.contains(s.id), "blocking", s.blocks.contains(t.id), "marked_spam", spam.contains(s.sn + ">" + t.sn),
					"notifications_enabled", false, "want_retweets", true, "all_replies", false, "can_dm", t.friends.contains(s.id)),
					"target", obj("id", t.id, "screen_name", t.sn, "following", t.friends.contains(s.id), "followed_by", s.friends.contains(t.id)))));
		}
		case "followers/ids.json":
		case "friends/ids.json": {
			User u = target(r, "user_id", "screen_name", me);
			List<Long> ids = new ArrayList<>(key.startsWith("friends") ? u.friends : followers(u));
			Collections.reverse(ids); // newest first
			long cursor = Math.max(0, num(r, "cursor", -1));
			int count = (int) num(r, "count", 5000), from = (int) Math.min(cursor, ids.size()), to = Math.min(ids.size(), from + count);
			// Cursors here are plain offsets, not Twitter's opaque numbers: with 7 ids and count
			// 3, cursor -1 gives ids 0 to 2 with next 3; cursor 3 gives 3 to 5 with next 6 and
			// previous -1; cursor 6 gives the last id with next 0 and previous 3.
			long next = to < ids.size() ? to : 0, prev = from == 0 ? 0 : from - count <= 0 ? -1 : from - count; // a cursor is an offset, -1 the start
			return ok(obj("ids", ids.subList(from, to), "next_cursor", next, "previous_cursor", prev));
		}
		case "users/lookup.json": {
			List<Map<String, Object>> out = new ArrayList<>();
			for (String id : r.p.getOrDefault("user_id", "").split(",")) {
				User u = id.isBlank() ? null : users.get(num(id.trim()));
				if (u != null) out.add(user(u, me));
			}
			for (String sn : r.p.getOrDefault("screen_name", "").split(",")) {
				User u = sn.isBlank() ? null : bySn(sn.trim());
				if (u != null) out.add(user(u, me));
			}
			if (out.isEmpty()) throw new Fail(404, 17, "No user matches for specified terms.");
			return ok(out);
		}
		case "users/show.json":
			return ok(user(target(r, "user_id", "screen_name", null), me));
		case "users/report_spam.json": {
			User u = target(r, "user_id", "screen_name", null);
			spam.add(me.sn + ">" + u.sn);
			block(me, u);
			return ok(user(u, me));
		}
		case "blocks/create.json": {
			User u = target(r, "user_id", "screen_name", null);
			block(me, u);
			return ok(user(u, me));
		}
		case "blocks/destroy.json": {
			User u = target(r, "user_id", "screen_name", null);
			me.blocks.remove(u.id);
			return ok(user(u, me));
		}
		case "trends/place.json":
			return trends(num(r, "id", -1));
		case "trends/closest.json":
			// Any position sent is ignored: the nearby place always comes back.
			return ok(List.of(place(LOCAL)));
		case "trends/available.json":
			return ok(List.of(place(1), place(LOCAL)));
		default:
			throw new Fail(404, 34, "Sorry, that page does not exist");
		}
	}

	// ---- state changes ----

	private Tweet post(User me, String text, long replyTo, Double lat, Double lon, long mediaId) {
		// Twitter also refuses a status that repeats the author's previous one (error 187); this
		// stub accepts the same text again.
		if (text == null || text.isBlank() && mediaId == 0) throw new Fail(403, 170, "Missing required parameter: status.");
		// Twitter counts every link at the t.co length, short ones too; here a link of 22
		// characters or fewer keeps its own length, so a 15-character link counts as 15.
		String counted = URL_RE.matcher(text).replaceAll(u -> u.group().length() > 22 ? "x".repeat(22) : "$0"); // a longer link counts as its 22-character t.co form
		if (counted.codePointCount(0, counted.length()) > 140) throw new Fail(403, 186, "Status is over 140 characters.");
		Tweet t = new Tweet();
		t.id = ++seq;
		t.user = me.id;
		t.text = text;
		t.lat = lat;
		t.lon = lon;
		t.media = mediaId;
		Tweet parent = tweets.get(replyTo);
		// a reply is linked only when it mentions the author of the status it answers
		if (parent != null && mentioned(text).contains(parent.user)) t.reply = parent.id;
		tweets.put(t.id, t);
		pushStatus(t);
		return t;
	}

	private Tweet postWithMedia(Req r) {
		byte[] data = r.files.get("media[]");
		if (data == null) data = r.files.get("media");
		if (data == null) throw new Fail(400, 170, "Missing required parameter: media.");
		int[] size = imageSize(data);
		if (size == null) throw new Fail(400, 324, "Image file format is not supported.");
		Media m = new Media();
		m.id = ++seq;
		m.data = data;
		m.w = size[0];
		m.h = size[1];
		m.ext = size[2] == 0 ? "png" : size[2] == 1 ? "gif" : "jpg";
		m.type = size[2] == 0 ? "image/png" : size[2] == 1 ? "image/gif" : "image/jpeg";
		m.link = base + "/p/" + m.id;
		m.url = base + "/media/" + m.id + "." + m.ext;
		String text = r.p.getOrDefault("status", "").trim();
		// Twitter reserves a fixed count for the media link; here the link's real length is used,
		// so a 28-character link leaves 140 - 28 - 1 = 111 code points for the text.
		if (text.codePointCount(0, text.length()) > 140 - m.link.length() - 1) throw new Fail(403, 186, "Status is over 140 characters.");
		media.put(m.id, m);
		return post(r.me, (text.isEmpty() ? "" : text + " ") + m.link, num(r, "in_reply_to_status_id", -1), null, null, m.id);
	}

	private Tweet retweet(User me, Tweet t) {
		Tweet o = original(t);
		if (o.user == me.id) throw new Fail(403, 37, "You cannot retweet your own status.");
		if (tweets.values().stream().anyMatch(x -> x.rt == o.id && x.user == me.id)) throw new Fail(403, 327, "You have already retweeted this tweet.");
		Tweet rt = new Tweet();
		rt.id = ++seq;
		rt.user = me.id;
		rt.rt = o.id;
		rt.media = o.media;
		// The text is not cut to 140 characters as Twitter cuts a retweet's text, so retweeting a
		// long original gives a longer text here.
		rt.text = "RT @" + users.get(o.user).sn + ": " + o.text;
		tweets.put(rt.id, rt);
		pushStatus(rt);
		return rt;
	}

	private Dm dm(User from, User to, String text) {
		if (!to.friends.contains(from.id)) throw new Fail(403, 150, "You cannot send messages to users who are not following you.");
		Dm d = new Dm();
		d.id = ++seq;
		d.from = from.id;
		d.to = to.id;
		d.text = text;
		dms.put(d.id, d);
		for (Stream s : streams)
			if (s.userStream && (s.user == from.id || s.user == to.id)) s.q.add(json(obj("direct_message", dm(d, users.get(s.user)))));
		return d;
	}

	private void block(User me, User u) {
		me.blocks.add(u.id);
		me.friends.remove(u.id);
		u.friends.remove(me.id);
	}

	// ---- queries ----

	private List<Tweet> select(Predicate<Tweet> p) {
		return tweets.values().stream().filter(p).collect(Collectors.toList());
	}

	private Tweet status(Req r) {
		Tweet t = tweets.get(num(r, "id", 0));
		if (t == null) throw new Fail(404, 144, "No status found with that ID.");
		return t;
	}

	private Tweet original(Tweet t) {
		return t.rt > 0 ? tweets.get(t.rt) : t;
	}

	private List<Tweet> retweets(Tweet t) {
		return select(x -> x.rt == t.id);
	}

	private boolean hidden(User viewer, Tweet t) {
		return viewer.blocks.contains(t.user) || viewer.blocks.contains(original(t).user);
	}

	private Set<Long> mentioned(String text) {
		Set<Long> ids = new LinkedHashSet<>();
		Matcher m = MENTION.matcher(text);
		while (m.find()) {
			User u = bySn(m.group(1));
			if (u != null) ids.add(u.id);
		}
		return ids;
	}

	private List<Long> followers(User u) {
		return users.values().stream().filter(f -> f.friends.contains(u.id)).map(f -> f.id).collect(Collectors.toList());
	}

	private User target(Req r, String idKey, String snKey, User dflt) {
		String id = r.p.get(idKey), sn = r.p.get(snKey);
		if (id == null && sn == null) {
			if (dflt == null) throw new Fail(400, 38, idKey + " or " + snKey + " parameter is missing.");
			return dflt;
		}
		User u = id != null ? users.get(num(id)) : bySn(sn);
		if (u == null) throw new Fail(404, 34, "Sorry, that page does not exist");
		return u;
	}

	private UList list(Req r) {
		UList l = lists.get(num(r, "list_id", 0));
		if (l == null) throw new Fail(404, 34, "Sorry, that page does not exist");
		return l;
	}

	/** Items with since_id < id <= max_id, newest first. */
	private static <T> List<T> window(Req r, Collection<T> all, ToLongFunction<T> id) {
		long since = num(r, "since_id", 0), max = num(r, "max_id", Long.MAX_VALUE);
		return all.stream().filter(t -> id.applyAsLong(t) > since && id.applyAsLong(t) <= max)
				.sorted((a, b) -> Long.compare(id.applyAsLong(b), id.applyAsLong(a))).collect(Collectors.toList());
	}

	private static <T> List<T> page(Req r, Collection<T> all, ToLongFunction<T> id, int def) {
		List<T> l = window(r, all, id);
		int count = (int) Math.min(num(r, "count", def), 200), from = (int) Math.min((num(r, "page", 1) - 1) * count, l.size());
		return l.subList(Math.max(0, from), Math.min(l.size(), Math.max(0, from) + count));
	}

	private List<Tweet> page(Req r, List<Tweet> all, int def) {
		return page(r, all, t -> t.id, def);
	}

	private static List<String> words(String s) {
		List<String> w = new ArrayList<>();
		for (String x : TOKEN_SPLIT.split(s.toLowerCase(Locale.ROOT))) if (!x.isEmpty()) w.add(x);
		return w;
	}

	/** Each word appears in the text as a word, hashtag or mention (case-insensitive). */
	private static boolean matches(String text, List<String> words) {
		Set<String> tokens = new HashSet<>(words(text));
		for (String w : words) if (!tokens.contains(w) && !tokens.contains("#" + w) && !tokens.contains("@" + w)) return false;
		return !words.isEmpty();
	}

	private Res search(Req r) {
		String q = r.p.get("q");
		if (q == null || q.isBlank()) throw new Fail(400, 25, "Query parameters are missing.");
		Matcher m = NO_RTS.matcher(q);
		boolean noRts = m.find();
		// Only exclude:retweets is understood; OR, quotes and operators such as from: are split
		// into plain words that must all appear, so from:alice needs both from and alice (or
		// @alice, #alice) in the text.
		List<String> w = words(m.replaceAll(" "));
		List<Tweet> found = window(r, select(t -> (!noRts || t.rt == 0) && !hidden(r.me, t) && matches(t.text, w)), t -> t.id);
		int count = (int) Math.min(num(r, "count", 15), 100);
		List<Tweet> shown = found.subList(0, Math.min(count, found.size()));
		long maxId = shown.isEmpty() ? num(r, "max_id", 0) : shown.get(0).id;
		Map<String, Object> meta = obj("completed_in", 0.001, "max_id", maxId, "query", enc(q),
				"refresh_url", "?since_id=" + maxId + "&q=" + enc(q) + "&include_entities=1", "count", count, "since_id", num(r, "since_id", 0));
		if (found.size() > count) meta.put("next_results", "?max_id=" + (shown.get(count - 1).id - 1) + "&q=" + enc(q) + "&count=" + count + "&include_entities=1");
		return ok(obj("statuses", statuses(shown, r.me), "search_metadata", meta));
	}

	private Res trends(long woeid) {
		// Only place 1 and LOCAL exist here, and their trends are the ten hashtags used by the
		// most statuses, each counted once per status: "#Java #java" in one status adds 1 and
		// shows as #Java, and ties keep first-seen order; Twitter's trends also include phrases
		// and are not such a plain count.
		if (woeid != 1 && woeid != LOCAL) throw new Fail(404, 34, "Sorry, that page does not exist");
		Map<String, Integer> count = new HashMap<>();
		Map<String, String> shown = new LinkedHashMap<>();
		for (Tweet t : tweets.values()) {
			if (woeid == LOCAL && original(t).lat == null) continue;
			Matcher m = TAG.matcher(t.text);
			Set<String> seen = new HashSet<>();
			while (m.find()) {
				String k = m.group(1).toLowerCase(Locale.ROOT);
				if (seen.add(k)) count.merge(k, 1, Integer::sum);
				shown.putIfAbsent(k, "#" + m.group(1));
			}
		}
		List<Map<String, Object>> out = new ArrayList<>();
		shown.keySet().stream().sorted((a, b) -> count.get(b) - count.get(a)).limit(10).forEach(k -> out.add(obj("name", shown.get(k),
				"query", enc(shown.get(k)), "url", base + "/search?q=" + enc(shown.get(k)), "promoted_content", null, "events", null)));
		String now = ISO.format(Instant.now());
		return ok(List.of(obj("trends", out, "as_of", now, "created_at", now, "locations", List.of(obj("name", woeid == 1 ? "Worldwide" : "Nearby", "woeid", woeid)))));
	}

	private Map<String, Object> place(long woeid) {
		return obj("name", woeid == 1 ? "Worldwide" : "Nearby", "placeType", obj("code", woeid == 1 ? 19 : 7, "name", woeid == 1 ? "Supername" : "Town"),
				"url", base + "/trends/" + woeid, "parentid", woeid == 1 ? 0 : 1, "country", "", "woeid", woeid, "countryCode", null);
	}

	private Res related(Req r) {
		Tweet t = status(r);
		List<Tweet> up = new ArrayList<>();
		for (Tweet p = tweets.get(t.reply); p != null; p = tweets.get(p.reply)) up.add(0, p);
		List<Map<String, Object>> out = new ArrayList<>();
		group(out, "TweetsWithConversation", up, r.me);
		group(out, "TweetsWithReply", select(x -> x.reply == t.id), r.me);
		return ok(out);
	}

	private void group(List<Map<String, Object>> out, String name, List<Tweet> ts, User me) {
		if (ts.isEmpty()) return;
		List<Object> results = new ArrayList<>();
		for (Tweet t : ts) results.add(obj("kind", "Tweet", "score", 1.0, "value", status(t, me)));
		out.add(obj("resultType", "Tweet", "groupName", name, "results", results, "score", 1.0));
	}

	// ---- streams ----

	private Res openStream(Req r, boolean userStream) {
		Stream s = new Stream();
		s.user = r.me.id;
		s.userStream = userStream;
		// Only track is read; follow and locations, which Twitter's filter stream also takes, are
		// ignored.
		for (String phrase : r.p.getOrDefault("track", "").split(",")) if (!words(phrase).isEmpty()) s.track.add(words(phrase));
		if (userStream) s.q.add(json(obj("friends", new ArrayList<>(r.me.friends))));
		streams.add(s);
		Res res = new Res();
		res.stream = s;
		return res;
	}

	private void stream(HttpExchange x, Stream s) {
		try {
			x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			x.sendResponseHeaders(200, 0);
			OutputStream o = x.getResponseBody();
			for (String line; (line = s.q.poll(1, TimeUnit.SECONDS)) != CLOSE;) {
				// Twitter sends its keep-alive newline about every 30 seconds; here one goes out
				// every idle second.
				o.write(((line == null ? "" : line) + "\r\n").getBytes(UTF_8)); // a blank line each idle second keeps it alive and lets a closing client return soon
				o.flush();
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		} finally {
			streams.remove(s);
			x.close();
		}
	}

	private void pushStatus(Tweet t) {
		Tweet o = original(t);
		for (Stream s : streams) {
			User u = users.get(s.user);
			if (u == null || hidden(u, t)) continue;
			boolean tracked = s.track.stream().anyMatch(w -> matches(t.text, w));
			if (tracked || s.userStream && (t.user == u.id || u.friends.contains(t.user) || o.user == u.id || mentioned(t.text).contains(u.id)))
				s.q.add(json(status(t, u)));
		}
	}

	// ---- sign-in and TwitLonger ----

	private Res oauth(Req r, String what) {
		switch (what) {
		case "request_token": {
			Token t = new Token();
			t.token = "rt" + rnd();
			t.secret = rnd();
			// Any callback is accepted for any consumer, where Twitter requires a registered
			// application.
			t.callback = r.oauth.getOrDefault("oauth_callback", r.p.get("oauth_callback"));
			tokens.put(t.token, t);
			return text(200, "oauth_token=" + t.token + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true");
		}
		case "authorize":
		case "authenticate": {
			Token t = tokens.get(r.p.get("oauth_token"));
			if (t == null || t.access) return html(404, "<p>This sign-in request is unknown or already used.</p>");
			if (r.method.equals("GET") || !r.p.containsKey("deny") && r.p.getOrDefault("screen_name", "").isBlank())
				return html(200, "<h1>Authorize this app to use your account?</h1><form method=\"post\" action=\"" + base + "/oauth/authorize\">"
						+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + t.token + "\"><p><label>Screen name <input type=\"text\" name=\"screen_name\"></label></p>"
						+ "<p><input type=\"submit\" name=\"approve\" value=\"Approve\"> <input type=\"submit\" name=\"deny\" value=\"Deny\"></p></form>");
			String cb = t.callback == null || t.callback.equals("oob") ? null : t.callback + (t.callback.contains("?") ? "&" : "?");
			if (r.p.containsKey("deny")) {
				tokens.remove(t.token);
				return cb == null ? html(200, "<p>You did not authorize the app.</p>") : redirect(cb + "denied=" + t.token);
			}
			// Sign-in takes only a screen name with no password, and an unknown name becomes a new
			// user through known(), unlike Twitter's sign-in page.
			t.user = known(r.p.get("screen_name").trim().replaceFirst("^@", "")).id;
			t.verifier = rnd();
			return cb == null ? html(200, "<p>PIN: <code>" + t.verifier + "</code></p>") : redirect(cb + "oauth_token=" + t.token + "&oauth_verifier=" + t.verifier);
		}
		case "access_token": {
			Token t = tokens.get(r.oauth.get("oauth_token"));
			String v = r.oauth.getOrDefault("oauth_verifier", r.p.get("oauth_verifier"));
			if (t == null || t.access || t.verifier == null || !t.verifier.equals(v)) return text(401, "Invalid request token or verifier");
			tokens.remove(t.token);
			Token a = new Token();
			a.access = true;
			a.user = t.user;
			a.token = a.user + "-" + rnd();
			a.secret = rnd();
			tokens.put(a.token, a);
			return text(200, "oauth_token=" + a.token + "&oauth_token_secret=" + a.secret + "&user_id=" + a.user + "&screen_name=" + users.get(a.user).sn);
		}
		default:
			throw new Fail(404, 34, "Sorry, that page does not exist");
		}
	}

	/** Stores the long message; the content to tweet is its start and a link that serves the whole text. */
	private Res twitLonger(Req r) {
		String msg = r.p.get("message");
		if (msg == null || msg.isBlank()) return res(400, "text/xml; charset=utf-8", "<twitlonger><error>No message</error></twitlonger>".getBytes(UTF_8));
		long id = ++seq;
		longs.put(id, msg);
		String link = base + "/tl/" + id, content = msg.length() <= 140 - link.length() - 1 ? msg : msg.substring(0, 140 - link.length() - 2).trim() + "\u2026";
		return res(200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><twitlonger><post><id>" + id + "</id><link>" + link + "</link><short>"
				+ link + "</short><content>" + xml(content + " " + link) + "</content></post></twitlonger>").getBytes(UTF_8));
	}

	// ---- images ----

	private Res image(String name) {
		Matcher m = Pattern.compile("(.+?)(_normal|_bigger|_mini)?\\.png").matcher(name);
		User u = m.matches() ? bySn(m.group(1)) : null;
		if (u == null) throw new Fail(404, 34, "Sorry, that page does not exist");
		int size = m.group(2) == null ? 128 : m.group(2).equals("_bigger") ? 73 : m.group(2).equals("_mini") ? 24 : 48;
		// Twitter serves the uploaded picture; here every size is one solid colour taken from the
		// screen name's hash, 128 pixels square when no size suffix is given.
		return res(200, "image/png", png(size, size, (u.sn.toLowerCase(Locale.ROOT).hashCode() & 0x7f7f7f) | 0x303030));
	}

	/** A PNG of one solid colour (0xRRGGBB). */
	public static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					for (int x = 0; x < w; x++) z.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
				}
			}
			out.write(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(ihdr);
			d.writeInt(w);
			d.writeInt(h);
			d.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(ISO_8859_1));
		crc.update(data);
		d.writeInt(data.length);
		d.write(type.getBytes(ISO_8859_1));
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	/** {width, height, 0 png / 1 gif / 2 jpeg}, or null if it is none of these. */
	private static int[] imageSize(byte[] b) {
		if (b.length > 24 && (b[0] & 0xff) == 137 && b[1] == 'P') return new int[] { u16(b, 18), u16(b, 22), 0 };
		if (b.length > 10 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return new int[] { (b[6] & 0xff) | (b[7] & 0xff) << 8, (b[8] & 0xff) | (b[9] & 0xff) << 8, 1 };
		for (int i = 2; b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && i + 9 < b.length && (b[i] & 0xff) == 0xff; i += 2 + u16(b, i + 2)) {
			int mk = b[i + 1] & 0xff;
			if (mk >= 0xc0 && mk <= 0xcf && mk != 0xc4 && mk != 0xc8 && mk != 0xcc) return new int[] { u16(b, i + 7), u16(b, i + 5), 2 };
		}
		return null;
	}

	private static int u16(byte[] b, int i) {
		return (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
	}

	// ---- JSON shapes ----

	private Map<String, Object> user(User u, User viewer) {
		String img = base + "/img/" + u.sn + "_normal.png";
		// protected is always false and lang always en here, unlike Twitter's per-account values.
		return obj("id", u.id, "name", u.name, "screen_name", u.sn, "location", u.loc, "description", u.desc, "url", u.url,
				"entities", obj("description", obj("urls", List.of())), "protected", false, "followers_count", followers(u).size(),
				"friends_count", u.friends.size(), "listed_count", lists.values().stream().filter(l -> l.members.contains(u.id)).count(),
				"created_at", date(u.at), "favourites_count", select(t -> t.favs.contains(u.id)).size(),
				"statuses_count", select(t -> t.user == u.id).size(), "lang", "en",
				"profile_image_url", img, "profile_image_url_https", img,
				"following", viewer != null && viewer.friends.contains(u.id));
	}

	private List<Map<String, Object>> statuses(List<Tweet> ts, User viewer) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Tweet t : ts) out.add(status(t, viewer));
		return out;
	}

	private Map<String, Object> status(Tweet t, User viewer) {
		Tweet o = original(t), reply = tweets.get(t.reply);
		Object geo = t.lat == null ? null : obj("type", "Point", "coordinates", List.of(t.lat, t.lon));
		Map<String, Object> m = obj("created_at", date(t.at), "id", t.id, "text", t.text, "source", "web", "truncated", false,
				"in_reply_to_status_id", reply == null ? null : reply.id, "in_reply_to_user_id", reply == null ? null : reply.user,
				"in_reply_to_screen_name", reply == null ? null : users.get(reply.user).sn, "user", user(users.get(t.user), viewer),
				"geo", geo, "coordinates", t.lat == null ? null : obj("type", "Point", "coordinates", List.of(t.lon, t.lat)), "place", null, "contributors", null);
		if (o != t) m.put("retweeted_status", status(o, viewer));
		Tweet mine = viewer == null ? null : tweets.values().stream().filter(x -> x.rt == o.id && x.user == viewer.id).findFirst().orElse(null);
		m.put("retweet_count", retweets(o).size());
		m.put("favorite_count", o.favs.size());
		m.put("entities", entities(t.text, t.media));
		m.put("favorited", viewer != null && o.favs.contains(viewer.id));
		m.put("retweeted", mine != null);
		if (mine != null) m.put("current_user_retweet", obj("id", mine.id));
		m.put("possibly_sensitive", false);
		m.put("lang", "en");
		return m;
	}

	private Map<String, Object> entities(String text, long mediaId) {
		List<Object> urls = new ArrayList<>(), mentions = new ArrayList<>(), tags = new ArrayList<>(), med = new ArrayList<>();
		List<int[]> taken = new ArrayList<>();
		Media md = media.get(mediaId);
		Matcher m = URL_RE.matcher(text);
		while (m.find()) {
			String u = m.group().replaceFirst("[.,;:!?)'\"]+$", "");
			int s = m.start(), e = s + u.length();
			taken.add(new int[] { s, e });
			if (md != null && u.equals(md.link)) {
				Map<String, Object> size = obj("w", md.w, "h", md.h, "resize", "fit");
				med.add(obj("id", md.id, "indices", List.of(s, e), "media_url", md.url, "media_url_https", md.url, "url", u,
						"display_url", display(u), "expanded_url", md.url, "type", "photo",
						"sizes", obj("large", size, "medium", size, "small", size, "thumb", obj("w", 150, "h", 150, "resize", "crop"))));
			} else urls.add(obj("url", u, "expanded_url", u, "display_url", display(u), "indices", List.of(s, e)));
		}
		for (m = MENTION.matcher(text); m.find();) {
			User u = bySn(m.group(1));
			if (u != null && !inside(taken, m.start()))
				mentions.add(obj("screen_name", u.sn, "name", u.name, "id", u.id, "indices", List.of(m.start(), m.end())));
		}
		for (m = TAG.matcher(text); m.find();) if (!inside(taken, m.start())) tags.add(obj("text", m.group(1), "indices", List.of(m.start(), m.end())));
		// Cashtags are never found here: symbols is always empty, where Twitter lists them.
		Map<String, Object> e = obj("hashtags", tags, "symbols", List.of(), "urls", urls, "user_mentions", mentions);
		if (!med.isEmpty()) e.put("media", med);
		return e;
	}

	private static boolean inside(List<int[]> ranges, int i) {
		for (int[] r : ranges) if (i >= r[0] && i < r[1]) return true;
		return false;
	}

	private static String display(String url) {
		String d = url.replaceFirst("^https?://", "");
		return d.length() > 26 ? d.substring(0, 25) + "\u2026" : d;
	}

	private Map<String, Object> dm(Dm d, User viewer) {
		User s = users.get(d.from), r = users.get(d.to);
		return obj("id", d.id, "text", d.text, "sender_id", s.id, "sender_screen_name", s.sn,
				"recipient_id", r.id, "recipient_screen_name", r.sn, "created_at", date(d.at),
				"sender", user(s, viewer), "recipient", user(r, viewer), "entities", entities(d.text, 0));
	}

	private Map<String, Object> saved(Saved s) {
		return obj("id", s.id, "query", s.query, "name", s.query, "position", null, "created_at", date(s.at));
	}

	private Map<String, Object> list(UList l, User viewer) {
		User o = users.get(l.owner);
		String slug = l.name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "-");
		return obj("id", l.id, "name", l.name, "full_name", "@" + o.sn + "/" + slug, "slug", slug, "description", l.desc,
				"mode", l.mode, "member_count", l.members.size(), "subscriber_count", 0, "uri", "/" + o.sn + "/" + slug, "following", false,
				"created_at", date(l.at), "user", user(o, viewer));
	}

	// ---- small helpers ----

	private static String date(long millis) {
		return TW.format(Instant.ofEpochMilli(millis));
	}

	private static long num(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			throw new Fail(400, 44, "Invalid number: " + s);
		}
	}

	private static long num(Req r, String key, long dflt) {
		String v = r.p.get(key);
		return v == null || v.isEmpty() ? dflt : num(v);
	}

	private static String required(Req r, String key) {
		String v = r.p.get(key);
		if (v == null || v.isBlank()) throw new Fail(400, 38, key + " parameter is missing.");
		return v;
	}

	private static String rnd() {
		return Long.toHexString(RND.nextLong() & Long.MAX_VALUE);
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, UTF_8).replace("+", "%20");
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, UTF_8);
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		json(b, o);
		return b.toString();
	}

	private static void json(StringBuilder b, Object o) {
		if (o == null || o instanceof Number || o instanceof Boolean) b.append(o);
		else if (o instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				json(b, e.getKey().toString());
				b.append(':');
				json(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (o instanceof Collection) {
			b.append('[');
			String sep = "";
			for (Object e : (Collection<?>) o) {
				b.append(sep);
				json(b, e);
				sep = ",";
			}
			b.append(']');
		} else {
			b.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}

	private static Res res(int code, String type, byte[] body) {
		Res r = new Res();
		r.code = code;
		r.type = type;
		r.body = body;
		return r;
	}

	private static Res ok(Object o) {
		return res(200, "application/json; charset=utf-8", json(o).getBytes(UTF_8));
	}

	private static Res err(int status, int code, String msg) {
		return res(status, "application/json; charset=utf-8", json(obj("errors", List.of(obj("message", msg, "code", code)))).getBytes(UTF_8));
	}

	private static Res text(int code, String s) {
		return res(code, "text/plain; charset=utf-8", s.getBytes(UTF_8));
	}

	private static Res html(int code, String body) {
		return res(code, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>" + body + "</body></html>").getBytes(UTF_8));
	}

	private static Res redirect(String location) {
		Res r = res(302, "text/plain", new byte[0]);
		r.location = location;
		return r;
	}
}
