// 应用自有服务器的替身（含新浪 xAuth、人人登录与新浪地理编码的简易替身）：JDK HttpServer，内存状态每次启动由同目录 seed.txt 播种
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AppServer {
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(ZoneId.of("Asia/Shanghai"));
	static final String FALSE_RESULT = "<result>false</result>";

	static final class User { String id, email, password, name, sex, province, city, logo; final List<String> medals = new ArrayList<>(); final Set<String> users = new LinkedHashSet<>(), cafes = new LinkedHashSet<>(); }
	static final class Cafe { String id, name, phone1, phone2, province, city, address, tip; double lat, lon; }
	static final class Food { String id, cafeId, name; }
	static final class Checkin { String id, userId, cafeId, foodId, description, city, rate, clientName, img; double lat, lon; long time; final List<String> tags = new ArrayList<>(); final Set<String> favorites = new LinkedHashSet<>(); }
	static final class Comment { String id, checkinId, userId, text; long time; }
	static final class Event { String id, ownerId, type, checkinId, actorId, content; long time; }
	static final class Tag { String name, tip, img; int rank, status; long begin, end; }
	static final class Group { String id, cafeId, password, title, description; long begin, end; List<String> foods; }
	static final class Surprise { String id, groupId, userId, status; long time; }
	static final class Medal { String id, name, description, rule, img; }
	static final class Weibo { String login, password, nick, state; }
	static final class City { String prov, name, district; double lat, lon; }
	record Req(HttpExchange ex, List<String> seg, Map<String, String> q, byte[] body) {}
	record Reply(int code, String type, byte[] body) {}
	static final class Fail extends RuntimeException {
		final int code; final String body;
		Fail(int code, String body) { super(null, null, false, false); this.code = code; this.body = body; }
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Cafe> cafes = new LinkedHashMap<>();
	final Map<String, Food> foods = new LinkedHashMap<>();
	final Map<String, Checkin> checkins = new LinkedHashMap<>();
	final Map<String, Tag> tags = new LinkedHashMap<>();
	final Map<String, Group> groups = new LinkedHashMap<>();
	final Map<String, Medal> medals = new LinkedHashMap<>();
	final Map<String, Weibo> weibos = new LinkedHashMap<>();
	final Map<String, String> renren = new HashMap<>(), renrenTokens = new HashMap<>();
	final Map<String, String[]> sinaTokens = new HashMap<>();
	final Map<String, byte[]> images = new HashMap<>();
	final List<Comment> comments = new ArrayList<>();
	final List<Event> events = new ArrayList<>();
	final List<Surprise> surprises = new ArrayList<>();
	final List<City> cities = new ArrayList<>();
	final List<String> deviceLogs = new ArrayList<>();
	final Random random = new Random();
	int seq = 0x1000, surpriseSeq = 2000;
	byte[] placeholder;
	HttpServer http;
	ExecutorService pool;

	public static AppServer start(int port) {
		AppServer s = new AppServer();
		s.seed();
		try {
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Daemon threads let a test JVM exit even when stop() is never called.
		s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "app-server"); t.setDaemon(true); return t; });
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

	// 测试查看设备上报（/rs/log/info）是否到达，只读
	public synchronized int deviceLogCount() { return deviceLogs.size(); }

	public void stop() { http.stop(0); pool.shutdownNow(); }

	// 测试用：下一个地址里含 part 的请求，回答算好后要等 release() 才发出，好让它晚于后发的请求到达
	String holdPart;
	CountDownLatch gate = new CountDownLatch(0);
	final Semaphore held = new Semaphore(0);

	/**
	 * Arms a one-shot hold: handle() routes the next request whose URI contains part, releases one
	 * permit on held, then blocks on the new gate until release(). drainPermits drops a permit
	 * left over from an earlier hold, so awaitHeld waits for this one.
	 */
	public synchronized void holdNext(String part) { holdPart = part; gate = new CountDownLatch(1); held.drainPermits(); }

	/** 等被扣住的请求到达 */
	public void awaitHeld() throws InterruptedException {
		// Waits up to ten seconds for that permit, which means the held request has already been
		// routed and its state changes are applied.
		if (!held.tryAcquire(10, TimeUnit.SECONDS)) throw new IllegalStateException("no held request");
	}

	public synchronized void release() { holdPart = null; gate.countDown(); }

	public static void main(String[] args) throws InterruptedException {
		AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.baseUrl());
		Thread.currentThread().join();
	}

	/** 丢弃所有改动，回到播种时的状态（各测试之间用） */
	public synchronized void reset() {
		// Calls release() first, so a request still parked on the old gate is let go before the
		// state is rebuilt.
		release();
		for (Map<?, ?> m : List.of(users, cafes, foods, checkins, tags, groups, medals, weibos, renren, renrenTokens, sinaTokens, images)) m.clear();
		for (List<?> l : List.of(comments, events, surprises, cities, deviceLogs)) l.clear();
		// The counters restart as well, so ids made after a reset repeat those of the previous
		// run: the first hex() again gives "1001".
		seq = 0x1000; surpriseSeq = 2000;
		seed();
	}

	// ---------------- 播种 ----------------
	void seed() {
		// Every seeded image name maps to this same byte array, a 64x64 solid-colour JPEG, so no
		// real photos are served.
		placeholder = placeholder();
		long now = now();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(AppServer.class.getResourceAsStream("seed.txt"), UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				if (line.isBlank() || line.startsWith("#")) continue;
				// The limit of -1 keeps trailing empty fields, so f[n] still exists for a line
				// that ends in '|'.
				String[] f = line.split("\\|", -1);
				switch (f[0]) {
				case "user" -> { User u = new User(); u.id = f[1]; u.email = f[2]; u.password = f[3]; u.name = f[4]; u.sex = f[5]; u.province = f[6]; u.city = f[7]; u.logo = "1".equals(f[8]) ? img("u" + u.id) : ""; users.put(u.id, u); }
				case "weibo" -> { Weibo w = new Weibo(); w.login = f[1]; w.password = f[2]; w.nick = f[3]; w.state = f[4]; weibos.put(w.login, w); }
				case "renren" -> renren.put(f[1], f[2]);
				case "city" -> { City c = new City(); c.prov = f[1]; c.name = f[2]; c.district = f[3]; c.lat = Double.parseDouble(f[4]); c.lon = Double.parseDouble(f[5]); cities.add(c); }
				case "cafe" -> { Cafe c = new Cafe(); c.id = f[1]; c.name = f[2]; c.lat = Double.parseDouble(f[3]); c.lon = Double.parseDouble(f[4]); c.phone1 = f[5]; c.phone2 = f[6]; c.province = f[7]; c.city = f[8]; c.address = f[9]; c.tip = f[10]; cafes.put(c.id, c); }
				case "food" -> { Food d = new Food(); d.id = f[1]; d.cafeId = f[2]; d.name = f[3]; foods.put(d.id, d); }
				// The image name counts every tag loaded so far, including tags without an image.
				// A third tag line with image flag 1 gets hd3 even if the first two had no image.
				case "tag" -> { Tag t = new Tag(); t.name = f[1]; t.rank = Integer.parseInt(f[2]); t.status = Integer.parseInt(f[3]); t.begin = now + days(f[4]); t.end = now + days(f[5]); t.tip = f[6]; t.img = "1".equals(f[7]) ? img("hd" + (tags.size() + 1)) : ""; tags.put(t.name, t); }
				case "checkin" -> {
					Checkin c = new Checkin(); Cafe cf = cafes.get(f[3]);
					// Column 5 is an offset in minutes from start-up: -90 gives a time 5,400,000
					// ms before now.
					c.id = f[1]; c.userId = f[2]; c.cafeId = f[3]; c.foodId = f[4]; c.time = now + Long.parseLong(f[5]) * 60000; c.description = f[6];
					c.lat = cf.lat; c.lon = cf.lon; c.city = cf.city; c.rate = "2"; c.clientName = "Android"; c.img = img("ck" + c.id);
					for (String t : f[7].split(",")) if (!t.isEmpty()) c.tags.add(t);
					checkins.put(c.id, c);
				}
				case "comment" -> addComment(checkins.get(f[1]), users.get(f[2]), f[4], now + Long.parseLong(f[3]) * 60000, null);
				case "favorite" -> { Checkin c = checkins.get(f[2]); c.favorites.add(f[1]); addEvent(c.userId, "3", c, f[1], "", c.time + 60000); }
				case "followuser" -> users.get(f[1]).users.add(f[2]);
				case "followcafe" -> users.get(f[1]).cafes.add(f[2]);
				case "medal" -> { Medal m = new Medal(); m.id = f[1]; m.name = f[2]; m.description = f[3]; m.rule = f[4]; m.img = img("medal" + m.id); medals.put(m.id, m); }
				case "usermedal" -> users.get(f[1]).medals.add(f[2]);
				case "group" -> { Group g = new Group(); g.id = f[1]; g.cafeId = f[2]; g.password = "-".equals(f[3]) ? null : f[3]; g.begin = now + days(f[4]); g.end = now + days(f[5]); g.foods = Arrays.asList(f[6].split(",")); g.title = f[7]; g.description = f[8]; groups.put(g.id, g); }
				case "surprise" -> { Surprise s = new Surprise(); s.id = f[1]; s.groupId = f[2]; s.userId = f[3]; s.status = f[4]; s.time = now + Long.parseLong(f[5]) * 60000; surprises.add(s); }
				default -> throw new IllegalStateException(line);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// 真实时间：Robolectric 会改写被加载类里的 System.currentTimeMillis()
	static long now() { return Instant.now().toEpochMilli(); }

	static long days(String d) { return Long.parseLong(d) * 86400000L; }

	String img(String name) { images.put(name, placeholder); return "/img/" + name + ".jpg"; }

	// 纯色占位图
	static byte[] placeholder() {
		BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) im.setRGB(x, y, 0xE8A33D);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try {
			ImageIO.write(im, "jpg", o);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return o.toByteArray();
	}

	// ---------------- HTTP ----------------
	void handle(HttpExchange ex) throws IOException {
		Reply r;
		try (InputStream in = ex.getRequestBody()) {
			byte[] body = in.readAllBytes();
			List<String> seg = new ArrayList<>();
			for (String s : ex.getRequestURI().getRawPath().split("/")) if (!s.isEmpty()) seg.add(dec(s));
			Map<String, String> q = params(ex.getRequestURI().getRawQuery(), new HashMap<>());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) params(new String(body, UTF_8), q);
			CountDownLatch wait = null;
			synchronized (this) {
				r = route(new Req(ex, seg, q, body));
				// The match is tested after route(), so the reply and its state changes exist
				// before the request parks. The wait happens outside the lock, so later requests
				// are still served and can answer first.
				if (holdPart != null && ex.getRequestURI().toString().contains(holdPart)) { holdPart = null; wait = gate; }
			}
			if (wait != null) {
				held.release();
				try { wait.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			}
		} catch (Fail f) {
			r = text(f.code, f.body);
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = text(500, "false");
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		// In HttpServer, -1 means no body, while 0 would mean a chunked body.
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		if (r.body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(r.body); }
		ex.close();
	}

	static Map<String, String> params(String raw, Map<String, String> into) {
		if (raw != null) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			// Because of putIfAbsent the first value wins. Query parameters are parsed before the
			// form body, so they override form fields with the same name.
			if (!kv.isEmpty()) into.putIfAbsent(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
		return into;
	}

	static String dec(String s) { return URLDecoder.decode(s, UTF_8); }

	static String at(List<String> l, int i) { return i < l.size() ? l.get(i) : ""; }

	static Reply text(int code, String s) { return new Reply(code, "text/plain; charset=UTF-8", s.getBytes(UTF_8)); }

	static Reply xml(X x) { return new Reply(200, "application/xml; charset=UTF-8", x.toString().getBytes(UTF_8)); }

	static Reply json(int code, String s) { return new Reply(code, "application/json; charset=UTF-8", s.getBytes(UTF_8)); }

	static Reply ok() { return text(200, "true"); }

	Reply route(Req r) {
		List<String> s = r.seg;
		switch (at(s, 0)) {
		case "img": return image(at(s, 1));
		// Any /oauth path other than access_token goes to the Renren handler, which accepts only
		// /oauth/token.
		case "oauth": return "access_token".equals(at(s, 1)) ? sinaToken(r) : renrenToken(r);
		case "renren_api": return renrenSession(r);
		case "geocode": return geocode(r);
		case "rs": break;
		default: throw new Fail(404, "");
		}
		String c = at(s, 2), d = at(s, 3), e = at(s, 4);
		switch (at(s, 1)) {
		case "auth": return "login".equals(c) ? text(200, need(r).id) : "sina-verify-email-new".equals(c) ? sinaVerify(r) : text(404, "");
		case "account": return account(r, c, d);
		// Device reports are only stored for deviceLogCount(), and the reply is always "1".
		case "log": if (!"info".equals(c)) throw new Fail(404, ""); deviceLogs.add(new String(r.body, UTF_8)); return text(200, "1");
		case "follow": return follow(r, c, d, e);
		case "favorite": return favorite(r, d, e);
		case "search": return search(r);
		case "activity": return feed(r);
		case "checkin": return c.isEmpty() ? checkin(r) : checkinInfo(c);
		case "comment": return comment(r, c, d, e);
		case "event": return event(r, c, d, e);
		case "tag": if (!"huodong".equals(c)) throw new Fail(404, ""); return huodong(r, d);
		case "cafe": return cafeInfo(c);
		case "cafeName": return cafeNames(r);
		case "foodName": return foodNames(r);
		case "surprise": return surprise(r, c);
		default: throw new Fail(404, "");
		}
	}

	// ---------------- 帐号 ----------------
	User auth(Req r) {
		String h = r.ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.startsWith("Basic ")) return null;
		String s;
		try {
			s = new String(Base64.getDecoder().decode(h.substring(6).trim()), UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int i = s.indexOf(':');
		User u = i < 0 ? null : byEmail(s.substring(0, i));
		// The email match ignores case, but the password must match exactly.
		return u != null && u.password.equals(s.substring(i + 1)) ? u : null;
	}

	User need(Req r) {
		User u = auth(r);
		if (u == null) throw new Fail(401, "");
		return u;
	}

	User byEmail(String email) {
		for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	User user(String id) {
		User u = users.get(id);
		if (u == null) throw new Fail(404, "false");
		return u;
	}

	User newUser(String email, String password, String name) {
		if (byEmail(email) != null) throw new Fail(409, "false");
		User u = new User();
		u.id = "4e2a" + hex(); u.email = email; u.password = password; u.name = name; u.sex = ""; u.province = ""; u.city = ""; u.logo = "";
		users.put(u.id, u);
		return u;
	}

	String hex() { return Integer.toHexString(++seq); }

	Reply account(Req r, String op, String id) {
		switch (op) {
		case "register": {
			Map<String, String> f = fields(r.body);
			String email = f.getOrDefault("loginName", ""), pw = f.getOrDefault("password", ""), name = f.getOrDefault("name", "");
			if (email.isBlank() || pw.isEmpty()) throw new Fail(400, "false");
			return text(200, newUser(email, pw, name.isBlank() ? email.substring(0, Math.max(0, email.indexOf('@'))) : name).id);
		}
		case "update": {
			User u = need(r);
			Map<String, String> f = fields(r.body);
			if (f.containsKey("name") && !f.get("name").isBlank()) u.name = f.get("name");
			if (f.containsKey("sex")) u.sex = f.get("sex");
			return ok();
		}
		case "updatelogo": {
			User u = need(r);
			List<byte[]> parts = multipart(r);
			if (parts.isEmpty() || parts.get(0).length == 0) throw new Fail(400, FALSE_RESULT);
			String name = "u" + u.id + "_" + hex();
			images.put(name, parts.get(0));
			u.logo = "/img/" + name + ".jpg";
			return xml(new X().open("logo").el("result", "true").el("url", u.logo).close("logo"));
		}
		case "user": {
			User u = user(id);
			X x = new X().open("userInfos");
			userItem(x, "userInfo", u, true);
			return xml(x.close("userInfos"));
		}
		case "sina-user-reset-account": {
			Weibo w = weiboOf(r);
			Map<String, String> f = fields(r.body);
			String email = f.getOrDefault("loginName", ""), pw = f.getOrDefault("password", "");
			if (w == null || !"-".equals(w.state) || email.isBlank() || pw.isEmpty()) throw new Fail(400, "false");
			User u = newUser(email, pw, w.nick);
			// After this reset, state holds the new account's email, and sinaVerify then reports
			// the Weibo account as moved.
			w.state = u.email;
			return text(200, u.id);
		}
		default: throw new Fail(404, "");
		}
	}

	// 新浪 Cookie 对应的微博帐号，未知令牌为 null
	Weibo weiboOf(Req r) {
		Map<String, String> c = new HashMap<>();
		for (String h : r.ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String kv : h.split(";")) {
				int i = kv.indexOf('=');
				if (i > 0) c.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
			}
		String[] t = sinaTokens.get(c.get("sina_oauth_cookie_key"));
		return t != null && t[1].equals(c.get("sina_oauth_securet_cookie")) ? weibos.get(t[0]) : null;
	}

	Reply sinaVerify(Req r) {
		Weibo w = weiboOf(r);
		if (w == null || "new".equals(w.state)) return text(200, "NotFounder");
		// A state of "new" means not found and "-" means not yet moved. Any other state is the
		// bound email, echoed in front of the YES marker.
		return text(200, "-".equals(w.state) ? "::SINA_WEIBO_MOVE_TO_SYS_NO" : w.state + "::SINA_WEIBO_MOVE_TO_SYS_YES");
	}

	/**
	 * OR-ing in the sign bit forces 16 hex digits per half, so every token is 32 characters long.
	 */
	String token() { return Long.toHexString(random.nextLong() | Long.MIN_VALUE) + Long.toHexString(random.nextLong() | Long.MIN_VALUE); }

	Reply sinaToken(Req r) {
		String h = r.ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.startsWith("OAuth ")) throw new Fail(401, "error=missing_oauth_header");
		Weibo w = weibos.get(r.q.get("x_auth_username"));
		if (!"client_auth".equals(r.q.get("x_auth_mode")) || w == null || !w.password.equals(r.q.get("x_auth_password")))
			throw new Fail(401, "error=invalid_user");
		String t = token(), secret = token();
		sinaTokens.put(t, new String[] { w.login, secret });
		return text(200, "oauth_token=" + t + "&oauth_token_secret=" + secret);
	}

	Reply renrenToken(Req r) {
		if (!"token".equals(at(r.seg, 1)) || !"password".equals(r.q.get("grant_type"))) return json(400, "{\"error\":\"unsupported_grant_type\"}");
		String pw = renren.get(r.q.get("username"));
		if (pw == null || !pw.equals(r.q.get("password"))) return json(400, "{\"error\":\"invalid_grant\"}");
		String t = token();
		renrenTokens.put(t, token());
		return json(200, "{\"access_token\":\"" + t + "\"}");
	}

	Reply renrenSession(Req r) {
		String key = renrenTokens.get(r.q.get("oauth_token"));
		if (key == null) return json(401, "{\"error\":\"invalid_token\"}");
		return json(200, "{\"renren_token\":{\"session_key\":\"" + key + "\"}}");
	}

	City nearest(double lat, double lon) {
		City best = null;
		for (City c : cities) if (best == null || dist(c.lat, c.lon, lat, lon) < dist(best.lat, best.lon, lat, lon)) best = c;
		// The distance is plain Euclidean in degrees, not a true geocoder. Points more than one
		// degree from every seeded city resolve to no address.
		return best != null && dist(best.lat, best.lon, lat, lon) <= 1 ? best : null;
	}

	static double dist(double lat1, double lon1, double lat2, double lon2) { return Math.hypot(lat1 - lat2, lon1 - lon2); }

	static String trimUnit(String s) { return s != null && (s.endsWith("市") || s.endsWith("省")) ? s.substring(0, s.length() - 1) : s == null ? "" : s; }

	Reply geocode(Req r) {
		String[] ll = r.q.getOrDefault("coordinate", "").split(",");
		City c;
		try {
			// The coordinate parameter is "lon,lat", so index 1 is the latitude.
			c = nearest(Double.parseDouble(ll[1]), Double.parseDouble(ll[0]));
		} catch (RuntimeException e) {
			throw new Fail(400, "");
		}
		X x = new X().open("geo");
		if (c != null) x.open("address").el("status", "0").el("prov_name", c.prov).el("city_name", c.name).el("city", c.name)
				.el("district_name", c.district).el("street", "").close("address");
		return xml(x.close("geo"));
	}

	// ---------------- 关注、收藏、搜索 ----------------
	Reply follow(Req r, String kind, String op, String id) {
		if (op.equals("add") || op.equals("delete") || op.equals("isFollowed")) {
			User u = need(r);
			boolean cafe = kind.equals("cafe");
			if (!cafe && !kind.equals("user") || !(cafe ? cafes : users).containsKey(id)) throw new Fail(404, "false");
			Set<String> set = cafe ? u.cafes : u.users;
			if (op.equals("isFollowed")) return text(200, String.valueOf(set.contains(id)));
			if (op.equals("delete")) set.remove(id);
			else if (!cafe && id.equals(u.id)) return text(200, "false");
			else set.add(id);
			return ok();
		}
		X x = new X();
		List<User> list = switch (kind) {
		case "user" -> user(op).users.stream().map(users::get).toList();
		case "fans" -> { user(op); yield users.values().stream().filter(u -> u.users.contains(op)).toList(); }
		case "cafe-follower" -> { cafe(op); yield users.values().stream().filter(u -> u.cafes.contains(op)).toList(); }
		default -> throw new Fail(404, "");
		};
		for (User u : page(x, "followUsers", list, r.q, 10)) userItem(x, "followUser", u, false);
		return xml(x.close("followUsers"));
	}

	Reply search(Req r) {
		String name = r.q.getOrDefault("name", "").toLowerCase();
		List<User> list = users.values().stream().filter(u -> !name.isEmpty() && u.name.toLowerCase().contains(name)).toList();
		X x = new X();
		for (User u : page(x, "userBasicInfos", list, r.q, 10)) userItem(x, "userBasicInfo", u, false);
		return xml(x.close("userBasicInfos"));
	}

	Reply favorite(Req r, String op, String id) {
		User u = need(r);
		Checkin c = checkin(id);
		switch (op) {
		case "isFavorite": return text(200, String.valueOf(c.favorites.contains(u.id)));
		case "add": if (c.favorites.add(u.id)) addEvent(c.userId, "3", c, u.id, "", now()); return ok();
		case "delete": c.favorites.remove(u.id); return ok();
		default: throw new Fail(404, "");
		}
	}

	void userItem(X x, String tag, User u, boolean full) {
		List<Checkin> cs = checkins.values().stream().filter(c -> c.userId.equals(u.id)).toList();
		x.open(tag).el("id", u.id).el("name", u.name).el("logo", u.logo).el("province", u.province).el("city", u.city).el("sex", u.sex);
		if (full) x.el("email", u.email);
		x.el("cafeCount", cs.stream().map(c -> c.cafeId).distinct().count()).el("checkinCount", cs.size())
				.el("commentCount", comments.stream().filter(m -> m.userId.equals(u.id)).count())
				.el("followCafeCount", u.cafes.size()).el("followUserCount", u.users.size())
				.el("followedCount", users.values().stream().filter(f -> f.users.contains(u.id)).count())
				.el("foodCount", cs.stream().map(c -> c.foodId).distinct().count()).el("medalCount", u.medals.size());
		if (full) {
			x.open("medals");
			for (String m : u.medals) medalItem(x, medals.get(m));
			x.close("medals");
		}
		x.close(tag);
	}

	static void medalItem(X x, Medal m) { x.open("medal").el("id", m.id).el("description", m.description).el("img", m.img).el("name", m.name).close("medal"); }

	// ---------------- 动态与签到 ----------------
	Checkin checkin(String id) {
		Checkin c = checkins.get(id);
		if (c == null) throw new Fail(404, "");
		return c;
	}

	Cafe cafe(String id) {
		Cafe c = cafes.get(id);
		if (c == null) throw new Fail(404, "");
		return c;
	}

	Checkin latest(String userId, String cafeId, String foodId) {
		Checkin best = null;
		for (Checkin c : checkins.values())
			if (c.userId.equals(userId) && c.cafeId.equals(cafeId) && c.foodId.equals(foodId) && (best == null || c.time > best.time)) best = c;
		return best;
	}

	List<Checkin> newest(Predicate<Checkin> f) {
		return checkins.values().stream().filter(f).sorted(Comparator.comparingLong((Checkin c) -> c.time).reversed()).toList();
	}

	static double[] box(Map<String, String> q) {
		try {
			double a = Double.parseDouble(q.get("latBegin")), b = Double.parseDouble(q.get("latEnd")), c = Double.parseDouble(q.get("lonBegin")), d = Double.parseDouble(q.get("lonEnd"));
			return new double[] { Math.min(a, b), Math.max(a, b), Math.min(c, d), Math.max(c, d) };
		} catch (RuntimeException e) {
			throw new Fail(400, "");
		}
	}

	static boolean in(double[] b, double lat, double lon) { return lat >= b[0] && lat <= b[1] && lon >= b[2] && lon <= b[3]; }

	static int num(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (RuntimeException e) {
			return def;
		}
	}

	Reply feed(Req r) {
		Map<String, String> q = r.q;
		Predicate<Checkin> f;
		if (q.containsKey("producerId")) {
			String p = q.get("producerId");
			f = c -> "0".equals(p) || c.userId.equals(p);
		} else if (q.containsKey("cafeId")) f = c -> c.cafeId.equals(q.get("cafeId"));
		else if (q.containsKey("tag")) f = c -> c.tags.contains(q.get("tag"));
		else if (q.containsKey("city")) {
			String city = trimUnit(q.get("city"));
			f = c -> trimUnit(c.city).equals(city);
		} else if (q.containsKey("latBegin")) {
			double[] b = box(q);
			f = c -> in(b, c.lat, c.lon);
		} else {
			User u = need(r);
			f = c -> u.users.contains(c.userId);
		}
		// With latest=false, only check-ins strictly older than time are listed. This is the
		// paging cursor fed by beginTime.
		long before = "false".equals(q.get("latest")) && q.containsKey("time") ? (long) dbl(q.get("time"), Long.MAX_VALUE) : Long.MAX_VALUE;
		List<Checkin> all = newest(f.and(c -> c.time < before));
		int size = Math.max(1, num(q.get("pageSize"), 10)), no = Math.max(1, num(q.get("pageNo"), 1));
		List<Checkin> pg = all.subList(Math.min(all.size(), (no - 1) * size), Math.min(all.size(), no * size));
		// beginTime is the oldest time on this page. If the page is empty, it is the cursor
		// itself, capped at now.
		long begin = pg.isEmpty() ? Math.min(before, now()) : pg.get(pg.size() - 1).time;
		User viewer = auth(r);
		X x = new X().open("activities", "beginTime", begin);
		for (Checkin c : pg) checkinFields(x.open("activity"), c, true, viewer).close("activity");
		return xml(x.close("activities"));
	}

	Reply checkinInfo(String id) {
		X x = new X().open("checkinInfos");
		checkinFields(x.open("checkinInfo"), checkin(id), false, null).close("checkinInfo");
		return xml(x.close("checkinInfos"));
	}

	X checkinFields(X x, Checkin c, boolean activity, User viewer) {
		User u = users.get(c.userId);
		Cafe cf = cafes.get(c.cafeId);
		long commentCount = comments.stream().filter(m -> m.checkinId.equals(c.id)).count();
		if (activity) x.el("id", "a" + c.id).el("img", c.img).el("type", "1").el("time", iso(c.time));
		else x.el("checkinId", c.id).el("foodImg", c.img).el("type", "1").el("checkinTime", iso(c.time));
		x.el("foodId", c.foodId).el("foodName", foods.get(c.foodId).name).el("userId", u.id).el("userName", u.name).el("cafeId", cf.id)
				.el("cafeName", cf.name).el("rate", c.rate).el("clientName", c.clientName).el("description", c.description).el("userLogo", u.logo);
		if (activity) x.el("checkinId", c.id);
		x.el("lat", c.lat).el("lon", c.lon).el("commentCount", commentCount);
		if (activity) x.el("likeCount", c.favorites.size());
		x.el("favoriteCount", c.favorites.size());
		if (activity) x.el("isFavorited", viewer != null && c.favorites.contains(viewer.id));
		x.open("tags");
		for (String t : c.tags) x.open("tag").el("tagName", t).el("rank", tags.get(t).rank).close("tag");
		return x.close("tags");
	}

	static String iso(long t) { return ISO.format(Instant.ofEpochMilli(t)); }

	static double dbl(String s, double def) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return def;
		}
	}

	// multipart/mixed：各段以 "--" + boundary 分隔，结尾没有 "--"
	static List<byte[]> multipart(Req r) {
		String type = r.ex.getRequestHeaders().getFirst("Content-Type");
		int bi = type == null ? -1 : type.indexOf("boundary=");
		if (bi < 0) throw new Fail(400, FALSE_RESULT);
		String body = new String(r.body, ISO_8859_1), delim = "--" + type.substring(bi + 9).replace("\"", "").trim();
		List<byte[]> parts = new ArrayList<>();
		for (int i = body.indexOf(delim), j; i >= 0; i = j) {
			j = body.indexOf(delim, i + delim.length());
			if (j < 0) break;
			int h = body.indexOf("\r\n\r\n", i);
			if (h < 0 || h > j) continue;
			// Drops the CRLF that comes before the next delimiter. Part bytes are cut from the raw
			// body using ISO-8859-1 indices, which map one to one onto the bytes.
			int end = body.startsWith("\r\n", j - 2) ? j - 2 : j;
			parts.add(Arrays.copyOfRange(r.body, h + 4, Math.max(h + 4, end)));
		}
		return parts;
	}

	// 叶子元素名到文本（同名取第一个）
	static Map<String, String> fields(byte[] xml) {
		Map<String, String> m = new HashMap<>();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList all = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				if (e.getElementsByTagName("*").getLength() == 0) m.putIfAbsent(e.getTagName(), e.getTextContent());
			}
		} catch (Exception e) {
			throw new Fail(400, "false");
		}
		return m;
	}

	Reply checkin(Req r) {
		User u = need(r);
		List<byte[]> parts = multipart(r);
		if (parts.size() < 2 || parts.get(0).length == 0) throw new Fail(400, FALSE_RESULT);
		Map<String, String> f = fields(parts.get(1));
		double lat = dbl(f.get("lat"), Double.NaN), lon = dbl(f.get("lon"), Double.NaN);
		Cafe cf = cafeFor(f, lat, lon);
		Food food = foodFor(cf, f);
		Checkin c = new Checkin();
		c.id = "c4" + hex(); c.userId = u.id; c.cafeId = cf.id; c.foodId = food.id;
		c.description = f.getOrDefault("description", ""); c.rate = f.getOrDefault("rate", "2"); c.clientName = f.getOrDefault("clientName", "Android");
		c.lat = Double.isNaN(lat) ? cf.lat : lat; c.lon = Double.isNaN(lon) ? cf.lon : lon;
		c.city = f.getOrDefault("city", "").isBlank() ? cf.city : f.get("city");
		if (tags.containsKey(f.get("id"))) c.tags.add(f.get("id"));
		c.time = now();
		// The new time is pushed past every stored check-in, so each new one sorts strictly first
		// even within the same millisecond.
		for (Checkin o : checkins.values()) c.time = Math.max(c.time, o.time + 1);
		c.img = "/img/ck" + c.id + ".jpg";
		images.put("ck" + c.id, parts.get(0));
		checkins.put(c.id, c);
		List<Medal> got = award(u, c);
		List<Surprise> won = complete(u, c);
		X x = new X();
		// If surprises were won, they replace the usual checkin reply, and any medals awarded are
		// not reported.
		if (!won.isEmpty()) {
			x.open("surprises", "pageNo", 1, "pageSize", won.size(), "totalCount", won.size(), "totalPages", 1);
			for (Surprise s : won) surpriseItem(x, s);
			return xml(x.close("surprises"));
		}
		x.open("checkin").el("result", "true").el("checkinId", c.id).open("medals");
		for (Medal m : got) medalItem(x, m);
		return xml(x.close("medals").close("checkin"));
	}

	Cafe cafeFor(Map<String, String> f, double lat, double lon) {
		String id = f.getOrDefault("cafeId", ""), name = f.getOrDefault("cafeName", "");
		if (!id.isEmpty()) {
			if (!cafes.containsKey(id)) throw new Fail(400, FALSE_RESULT);
			return cafes.get(id);
		}
		for (Cafe c : cafes.values()) if (c.name.equals(name)) return c;
		if (name.isBlank() || Double.isNaN(lat) || Double.isNaN(lon)) throw new Fail(400, FALSE_RESULT);
		City near = nearest(lat, lon);
		Cafe c = new Cafe();
		c.id = "ca" + hex(); c.name = name; c.lat = lat; c.lon = lon; c.phone1 = ""; c.phone2 = ""; c.address = ""; c.tip = "";
		c.province = near == null ? "" : trimUnit(near.prov);
		c.city = !f.getOrDefault("city", "").isBlank() ? f.get("city") : near == null ? "" : trimUnit(near.name);
		cafes.put(c.id, c);
		return c;
	}

	Food foodFor(Cafe cf, Map<String, String> f) {
		String id = f.getOrDefault("foodId", ""), name = f.getOrDefault("foodName", "");
		if (!id.isEmpty()) {
			if (!foods.containsKey(id)) throw new Fail(400, FALSE_RESULT);
			return foods.get(id);
		}
		for (Food d : foods.values()) if (d.cafeId.equals(cf.id) && d.name.equals(name)) return d;
		if (name.isBlank()) throw new Fail(400, FALSE_RESULT);
		Food d = new Food();
		d.id = "f0" + hex(); d.cafeId = cf.id; d.name = name;
		foods.put(d.id, d);
		return d;
	}

	boolean running(Tag t) {
		long now = now();
		return t.rank > 10000 && t.status == 1 && t.begin <= now && now <= t.end;
	}

	List<Medal> award(User u, Checkin c) {
		long n = checkins.values().stream().filter(o -> o.userId.equals(u.id)).count();
		List<Medal> got = new ArrayList<>();
		for (Medal m : medals.values()) {
			if (u.medals.contains(m.id)) continue;
			// The rule "checkins:3" is earned only when the user's count, including this check-in,
			// is exactly 3. The rule "huodong" needs a tag on this check-in whose event is
			// running.
			boolean earned = m.rule.startsWith("checkins:") ? n == Long.parseLong(m.rule.substring(9))
					: "huodong".equals(m.rule) && c.tags.stream().anyMatch(t -> running(tags.get(t)));
			if (earned) {
				u.medals.add(m.id);
				got.add(m);
			}
		}
		return got;
	}

	boolean active(Group g) {
		long now = now();
		return g.begin <= now && now <= g.end;
	}

	// 这次签到集齐了某惊喜组在该餐厅的全部菜品时，为用户生成惊喜
	List<Surprise> complete(User u, Checkin c) {
		List<Surprise> won = new ArrayList<>();
		for (Group g : groups.values()) {
			// A group qualifies only if it is at this cafe, lists this food, is active, has not
			// been won yet by this user, and every one of its foods has a check-in by the user at
			// that cafe.
			if (!g.cafeId.equals(c.cafeId) || !g.foods.contains(c.foodId) || !active(g)
					|| surprises.stream().anyMatch(s -> s.groupId.equals(g.id) && s.userId.equals(u.id))
					|| !g.foods.stream().allMatch(fid -> latest(u.id, g.cafeId, fid) != null)) continue;
			Surprise s = new Surprise();
			s.id = String.valueOf(++surpriseSeq); s.groupId = g.id; s.userId = u.id; s.status = "2"; s.time = c.time;
			surprises.add(s);
			won.add(s);
		}
		return won;
	}

	// ---------------- 评论与消息 ----------------
	void addComment(Checkin c, User u, String text, long time, String toUserId) {
		Comment m = new Comment();
		m.id = "3c" + hex(); m.checkinId = c.id; m.userId = u.id; m.text = text; m.time = time;
		comments.add(m);
		if (toUserId == null) addEvent(c.userId, "1", c, u.id, text, time);
		else {
			addEvent(c.userId, "2", c, u.id, text, time);
			if (!toUserId.equals(c.userId)) addEvent(toUserId, "2", c, u.id, text, time);
		}
	}

	void addEvent(String ownerId, String type, Checkin c, String actorId, String content, long time) {
		// No event is recorded for acting on your own check-in.
		if (ownerId.equals(actorId)) return;
		Event e = new Event();
		e.id = "e0" + hex(); e.ownerId = ownerId; e.type = type; e.checkinId = c.id; e.actorId = actorId; e.content = content; e.time = time;
		events.add(e);
	}

	Reply comment(Req r, String op, String id, String to) {
		Checkin c = checkin(id);
		if (op.equals("checkin")) {
			List<Comment> list = comments.stream().filter(m -> m.checkinId.equals(c.id)).sorted(Comparator.comparingLong((Comment m) -> m.time).reversed()).toList();
			X x = new X();
			for (Comment m : page(x, "commentForCheckins", list, r.q, 10)) {
				User u = users.get(m.userId);
				x.open("commentForCheckin").el("comment", m.text).el("commentTime", iso(m.time)).el("id", m.id).el("userId", u.id)
						.el("userLogo", u.logo).el("userName", u.name).close("commentForCheckin");
			}
			return xml(x.close("commentForCheckins"));
		}
		if (!op.equals("add") && !op.equals("reply")) throw new Fail(404, "");
		User u = need(r);
		String text = fields(r.body).getOrDefault("comment", "");
		if (text.isBlank()) throw new Fail(400, "false");
		addComment(c, u, text, now(), op.equals("reply") ? user(to).id : null);
		return ok();
	}

	Reply event(Req r, String op, String a, String b) {
		User u = need(r);
		if (op.equals("delete")) {
			if (a.equals("checkin")) events.removeIf(e -> e.ownerId.equals(u.id) && e.checkinId.equals(b));
			else {
				Set<String> ids = new HashSet<>(Arrays.asList(a.split(",")));
				events.removeIf(e -> e.ownerId.equals(u.id) && ids.contains(e.id));
			}
			return ok();
		}
		List<Event> list = events.stream().filter(e -> e.ownerId.equals(u.id)).sorted(Comparator.comparingLong((Event e) -> e.time).reversed()).toList();
		X x = new X();
		for (Event e : page(x, "eventInfos", list, r.q, 10)) {
			Checkin c = checkins.get(e.checkinId);
			x.open("eventInfo").el("content", e.content).el("genericId", e.checkinId).el("id", e.id).el("time", iso(e.time)).el("type", e.type)
					.el("userId", e.actorId).el("userName", users.get(e.actorId).name).el("genericName", foods.get(c.foodId).name).close("eventInfo");
		}
		return xml(x.close("eventInfos"));
	}

	// ---------------- 活动、餐厅、菜品 ----------------
	Reply huodong(Req r, String name) {
		List<Tag> list = tags.values().stream().filter(t -> t.rank > 10000 && (name.isEmpty() || t.name.equals(name)))
				.sorted(Comparator.comparingLong((Tag t) -> t.begin).reversed()).toList();
		X x = new X();
		for (Tag t : page(x, "huodongExts", list, r.q, 10))
			x.open("huodongExt").el("beginTime", iso(t.begin)).el("endTime", iso(t.end)).el("rank", t.rank).el("status", t.status).el("tag", t.name)
					.el("tip", t.tip).el("count", checkins.values().stream().filter(c -> c.tags.contains(t.name)).count()).el("img", t.img).close("huodongExt");
		return xml(x.close("huodongExts"));
	}

	Reply cafeInfo(String id) {
		Cafe c = cafe(id);
		List<Checkin> cs = checkins.values().stream().filter(k -> k.cafeId.equals(id)).toList();
		X x = new X().open("cafeInfos").open("cafeInfo").el("id", c.id).el("name", c.name).el("address", c.address).el("province", c.province)
				.el("city", c.city).el("lat", c.lat).el("lon", c.lon).el("phone1", c.phone1).el("phone2", c.phone2).el("tip", c.tip)
				.el("checkinCount", cs.size()).el("commentCount", comments.stream().filter(m -> checkins.get(m.checkinId).cafeId.equals(id)).count())
				.el("favoriteCount", cs.stream().mapToInt(k -> k.favorites.size()).sum())
				.el("followedCount", users.values().stream().filter(u -> u.cafes.contains(id)).count())
				.el("foodCount", foods.values().stream().filter(d -> d.cafeId.equals(id)).count());
		return xml(x.close("cafeInfo").close("cafeInfos"));
	}

	static void cafeBasic(X x, Cafe c) {
		x.open("cafeBasicInfo").el("id", c.id).el("name", c.name).el("province", c.province).el("city", c.city).el("address", c.address).close("cafeBasicInfo");
	}

	Reply cafeNames(Req r) {
		double lat = dbl(r.q.get("lat"), Double.NaN), lon = dbl(r.q.get("lon"), Double.NaN);
		if (Double.isNaN(lat) || Double.isNaN(lon)) throw new Fail(400, "");
		List<Cafe> list = cafes.values().stream().sorted(Comparator.comparingDouble((Cafe c) -> dist(c.lat, c.lon, lat, lon))).toList();
		X x = new X();
		for (Cafe c : page(x, "cafeBasicInfos", list, r.q, 10)) cafeBasic(x, c);
		return xml(x.close("cafeBasicInfos"));
	}

	Reply foodNames(Req r) {
		String id = cafe(r.q.getOrDefault("cafeId", "")).id;
		List<Food> list = foods.values().stream().filter(d -> d.cafeId.equals(id)).toList();
		X x = new X();
		for (Food d : page(x, "foods", list, r.q, 10)) x.open("food").el("foodId", d.id).el("foodName", d.name).close("food");
		return xml(x.close("foods"));
	}

	// ---------------- 惊喜 ----------------
	Reply surprise(Req r, String op) {
		switch (op) {
		case "group": {
			double[] b = box(r.q);
			List<Group> list = groups.values().stream().filter(g -> active(g) && in(b, cafes.get(g.cafeId).lat, cafes.get(g.cafeId).lon)).toList();
			X x = new X();
			for (Group g : page(x, "surpriseGroups", list, r.q, 10)) {
				Cafe c = cafes.get(g.cafeId);
				x.open("surpriseGroup").el("id", g.id).el("cafeId", g.cafeId).el("description", g.description).el("cafeName", c.name).el("beginDate", iso(g.begin))
						.el("endDate", iso(g.end)).el("address", c.address).el("lat", c.lat).el("lon", c.lon).close("surpriseGroup");
			}
			return xml(x.close("surpriseGroups"));
		}
		case "verify":
		case "exchange": {
			User u = need(r);
			Map<String, String> f = fields(r.body);
			Surprise s = surprises.stream().filter(o -> o.id.equals(f.get("surpriseId")) && o.userId.equals(u.id)).findFirst().orElse(null);
			if (s == null) return text(200, "false");
			Group g = groups.get(s.groupId);
			boolean pass = g.password == null || g.password.equals(f.get("password"));
			if (op.equals("verify")) return text(200, String.valueOf(pass));
			String action = f.getOrDefault("action", "");
			// A surprise can change only from status 2 or 4, only with the right password, and
			// only to action 1 or 0.
			if (!pass || !("2".equals(s.status) || "4".equals(s.status)) || !("1".equals(action) || "0".equals(action))) return text(200, "false");
			s.status = action;
			return ok();
		}
		case "": {
			if (r.q.containsKey("cafeId")) {
				String id = r.q.get("cafeId");
				X x = new X().open("cafeSurprises");
				for (Group g : groups.values()) {
					if (!g.cafeId.equals(id) || !active(g)) continue;
					x.open("cafeSurprise").el("id", g.id).el("descriptionTitle", g.title).el("description", g.description)
							.el("assignedFoods", String.join(",", g.foods.stream().map(d -> foods.get(d).name).toList())).close("cafeSurprise");
				}
				return xml(x.close("cafeSurprises"));
			}
			User u = need(r);
			List<Surprise> list = surprises.stream().filter(s -> s.userId.equals(u.id)).sorted(Comparator.comparingLong((Surprise s) -> s.time).reversed()).toList();
			X x = new X();
			for (Surprise s : page(x, "surprises", list, r.q, 20)) surpriseItem(x, s);
			return xml(x.close("surprises"));
		}
		default: throw new Fail(404, "");
		}
	}

	void surpriseItem(X x, Surprise s) {
		Group g = groups.get(s.groupId);
		Cafe c = cafes.get(g.cafeId);
		List<String> done = new ArrayList<>();
		for (String fid : g.foods) {
			Checkin k = latest(s.userId, g.cafeId, fid);
			if (k != null) done.add(k.id + "," + foods.get(fid).name.replaceAll("[,;]", " ") + "," + k.img + "," + iso(k.time));
		}
		x.open("surprise").el("cafeName", c.name).el("completeCount", done.size()).el("completeFoods", String.join(";", done))
				.el("description", g.description).el("id", s.id).el("groupId", g.id).el("beginDate", iso(g.begin)).el("endDate", iso(g.end))
				.el("status", s.status).el("address", c.address).el("obtainTime", iso(s.time)).el("single", g.foods.size() == 1 ? 1 : 0)
				.el("multiple", g.foods.size() > 1 ? 1 : 0).el("multipleProgress", done.size() + "/" + g.foods.size())
				.el("auth", g.password == null ? "0" : "1").close("surprise");
	}

	// ---------------- 图片与分页 ----------------
	Reply image(String file) {
		// The suffixes -min, -middle and -max all resolve to the same stored image, so every size
		// is identical here.
		String n = (file.endsWith(".jpg") ? file.substring(0, file.length() - 4) : file).replaceFirst("-(min|middle|max)$", "");
		byte[] b = images.get(n);
		if (b == null) throw new Fail(404, "");
		return new Reply(200, "image/jpeg", b);
	}

	// 写出带 pageNo pageSize totalCount totalPages（按此顺序）的根元素，返回当前页
	static <T> List<T> page(X x, String root, List<T> all, Map<String, String> q, int def) {
		int size = Math.max(1, num(q.get("pageSize"), def)), no = Math.max(1, num(q.get("pageNo"), 1));
		// totalPages rounds up: 25 items with page size 10 give 3 pages.
		x.open(root, "pageNo", no, "pageSize", size, "totalCount", all.size(), "totalPages", (all.size() + size - 1) / size);
		return all.subList(Math.min(all.size(), (no - 1) * size), Math.min(all.size(), no * size));
	}

	static final class X {
		final StringBuilder b = new StringBuilder();

		X open(String tag, Object... attrs) {
			b.append('<').append(tag);
			for (int i = 0; i < attrs.length; i += 2) b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
			b.append('>');
			return this;
		}

		X el(String tag, Object v) { b.append('<').append(tag).append('>').append(esc(v)).append("</").append(tag).append('>'); return this; }

		X close(String tag) { b.append("</").append(tag).append('>'); return this; }

		static String esc(Object v) { return v == null ? "" : String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

		@Override
		public String toString() { return b.toString(); }
	}
}
