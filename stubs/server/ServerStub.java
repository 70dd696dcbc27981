/*
 * ServerStub: a stand-in for the comic server, its image servers and the sign-in service, used by
 * the tests and the start example. It is not the real service. It serves what the app calls,
 * listens only on 127.0.0.1 (a free port), and computes every answer from
 * server/data.json and the request: mangas, chapters and page lists, users, image servers, the
 * version, and one user's first favourites and history. Page images and covers are JPEGs drawn
 * here. Favourites, history, feedback and page reports posted by the app are kept in memory.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerStub {

	private static final long	DAY				= 86400;
	private static final int	FAVORITES_PAGE	= 2;
	private static final Map<String, String>	PAGES	= Map.of("notice", "公告", "version", "版本信息", "help", "使用帮助", "about", "关于我们");

	private final HttpServer		mServer;
	private final ExecutorService	mExecutor	= Executors.newCachedThreadPool();
	private final JSONObject		mData;
	private final Map<String, JSONObject>	mMangas		= new LinkedHashMap<String, JSONObject>();	// bid -> manga, data order
	private final Map<String, JSONObject>	mChapters	= new HashMap<String, JSONObject>();		// cid -> chapter, with its "bid"
	private final Map<Integer, Map<String, JSONObject>>	mFavorites	= new HashMap<Integer, Map<String, JSONObject>>();	// uid -> bid -> row
	private final Map<Integer, Map<String, JSONObject>>	mHistory	= new HashMap<Integer, Map<String, JSONObject>>();	// uid -> bid -> row
	private final List<JSONObject>	mFeedback	= new ArrayList<JSONObject>();

	private ServerStub() throws IOException, JSONException {
		try (InputStream in = ServerStub.class.getResourceAsStream("/server/data.json")) {
			mData = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		for (JSONObject manga : list(mData.optJSONArray("mangas"))) {
			mMangas.put(manga.getString("bid"), manga);
			for (JSONObject chapter : chapters(manga)) {
				mChapters.put(chapter.getString("cid"), chapter.put("bid", manga.getString("bid")));
			}
		}
		long now = now();
		for (JSONObject f : list(mData.optJSONArray("favorites"))) {
			JSONObject chapter = mChapters.get(f.getString("cid"));
			putFavorite(f.getInt("uid"), f.getString("bid"), now - f.getLong("addDaysAgo") * DAY, now - f.getLong("daysAgo") * DAY,
					f.getString("cid"), chapter == null ? "" : chapter.getString("name"));
		}
		for (JSONObject h : list(mData.optJSONArray("history"))) {
			putHistory(h.getInt("uid"), new JSONObject().put("bid", h.getString("bid")).put("bn", mMangas.get(h.getString("bid")).getString("name"))
					.put("cid", h.getString("cid")).put("cn", mChapters.get(h.getString("cid")).getString("name"))
					.put("p", h.getString("p")).put("t", now - h.getLong("daysAgo") * DAY));
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
	}

	/** Starts a new stand-in on a free port of 127.0.0.1. */
	public static ServerStub start() {
		try {
			ServerStub stub = new ServerStub();
			stub.mServer.start();
			return stub;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("ServerStub: cannot start", e);
		}
	}

	/** "http://127.0.0.1:<port>/" */
	public String base() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** What was posted to Member/Feedback (network test feedback, type 0, and page reports), oldest first. */
	public synchronized List<JSONObject> feedback() {
		return new ArrayList<JSONObject>(mFeedback);
	}

	/** Bids in the user's server favourites, in store order (the order of the pages). */
	public synchronized List<String> favorites(int uid) {
		return new ArrayList<String>(store(mFavorites, uid).keySet());
	}

	/** The user's server history: bid -> {"bid","bn","cid","cn","p","t"}. */
	public synchronized JSONObject history(int uid) {
		return new JSONObject(store(mHistory, uid));
	}

	/** The uidMD5 given at sign-in: md5 hex (lower case) of uid followed by name, e.g. of "5alice". */
	public static String uidMD5(int uid, String name) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((uid + name).getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- routing

	private void handle(HttpExchange ex) throws IOException {
		try {
			// The raw target, not getPath(): URI reads "//Member/Feedback" as host "Member" and path "/Feedback".
			String target = ex.getRequestURI().toString();
			int mark = target.indexOf('?');
			String path = URLDecoder.decode(mark < 0 ? target : target.substring(0, mark), StandardCharsets.UTF_8).replaceAll("/+", "/").replaceFirst("^/", "");
			for (JSONObject server : list(mData.optJSONArray("imageServers"))) {
				String prefix = server.getString("prefix");
				if (!prefix.isEmpty() && path.startsWith(prefix)) {
					Thread.sleep(server.getLong("delayMs"));
					path = path.substring(prefix.length());
				}
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			String host = ex.getRequestHeaders().getFirst("Host");
			route(ex, path, query(mark < 0 ? "" : target.substring(mark + 1)), body.startsWith("{") ? new JSONObject(body) : new JSONObject(),
					host == null ? base() : "http://" + host + "/");
		} catch (JSONException | RuntimeException | InterruptedException e) {
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String path, Map<String, String> q, JSONObject post, String base) throws IOException, JSONException {
		String[] parts = path.split("/");
		if (path.equals("Index/Status")) {
			StringBuilder servers = new StringBuilder(), names = new StringBuilder();
			for (JSONObject server : list(mData.optJSONArray("imageServers"))) {
				servers.append(servers.length() == 0 ? "" : "###").append(base).append(server.getString("prefix"));
				names.append(names.length() == 0 ? "" : "###").append(server.getString("name"));
			}
			json(ex, new JSONObject().put("ret", 1).put("imgServer", servers).put("imgServerName", names));
		} else if (path.equals("update.php")) {
			JSONObject version = mData.getJSONObject("version");
			if (Integer.parseInt(q.getOrDefault("ver", "0")) < version.getInt("code")) {
				json(ex, new JSONObject().put("ret", 1).put("fileURL", version.getString("fileURL")).put("updateIntro", version.getString("updateIntro")));
			} else {
				json(ex, new JSONObject().put("ret", 0));
			}
		} else if (path.equals("danmei")) {
			listPage(ex, base, m -> true, null);
		} else if (path.equals("recent")) {
			listPage(ex, base, m -> true, Comparator.comparingLong(m -> newest(m).optLong("daysAgo")));
		} else if (path.equals("hot")) {
			listPage(ex, base, m -> true, Comparator.comparingLong(m -> -m.optLong("clicks")));
		} else if (path.equals("lianzai") || path.equals("wanjie")) {
			boolean completed = path.equals("wanjie");
			listPage(ex, base, m -> m.optBoolean("completed") == completed, null);
		} else if (parts.length == 3 && path.startsWith("letters/pinyin/")) {
			String letter = parts[2].toLowerCase();
			listPage(ex, base, m -> {
				String initial = m.optString("initial").toLowerCase();
				return letter.equals("1") ? !initial.matches("[a-z]") : letter.equals(initial);
			}, null);
		} else if (parts.length == 2 && parts[0].equals("Author")) {
			listPage(ex, base, m -> m.optString("author").equals(parts[1]), null);
		} else if (path.equals("Search")) {
			String key = q.getOrDefault("key", "");
			listPage(ex, base, m -> m.optString("name").contains(key) || m.optString("author").contains(key), null);
		} else if (path.equals("Book/Info") && mMangas.containsKey(q.get("bid"))) {
			json(ex, bookInfo(mMangas.get(q.get("bid"))));
		} else if (path.equals("Book/Chapter") && isChapterOf(q.get("cid"), q.get("bid"))) {
			JSONArray pages = new JSONArray();
			for (int n = 1; n <= mChapters.get(q.get("cid")).getInt("pages"); n++) {
				pages.put(String.format("comic/%s/%s/%03d.jpg", q.get("bid"), q.get("cid"), n));
			}
			json(ex, new JSONObject().put("cid", q.get("cid")).put("pages", pages));
		} else if (path.matches("comic/cover/\\d+/\\d+\\.jpg")) {
			int bid = Integer.parseInt(parts[3].replace(".jpg", ""));
			boolean known = mMangas.containsKey(String.valueOf(bid)) && parts[2].equals(String.valueOf((bid - 1) / 500 + 1))
					&& parts[3].equals(String.format("%03d.jpg", bid));
			image(ex, known ? fill(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), 0, 30, colour(bid, 0f)) : null);
		} else if (path.matches("comic/\\d+/\\d+/\\d+\\.jpg")) {
			image(ex, page(parts[1], parts[2], parts[3]));
		} else if (path.equals("images/testimg.jpg")) {
			image(ex, fill(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), 0, 10, 0x808080));
		} else if (path.equals("Member/Login")) {
			json(ex, login(post.optString("username"), post.optString("password")));
		} else if (path.equals("Member/Favorite")) {
			json(ex, favorite(post, Math.max(1, Integer.parseInt(q.getOrDefault("p", "1")))));
		} else if (path.equals("Member/Recent")) {
			json(ex, recent(post));
		} else if (path.equals("Member/Feedback")) {
			synchronized (this) {
				mFeedback.add(post);
			}
			json(ex, new JSONObject().put("ret", 1));
		} else if (parts.length == 2 && parts[0].equals("Index") && PAGES.containsKey(parts[1])) {
			String text = parts[1].equals("version") ? "最新版本号：" + mData.getJSONObject("version").getInt("code") : "";
			html(ex, PAGES.get(parts[1]), "<p>" + text + "</p>\n");
		} else if (path.equals("Pinglun") && mMangas.containsKey(q.get("bid"))) {
			html(ex, "漫画评论", "<p>" + esc(q.getOrDefault("bookname", "")) + "（" + q.get("bid") + "）暂无评论</p>\n");
		} else {
			notFound(ex);
		}
	}

	// ---------------------------------------------------------------- answers

	private void listPage(HttpExchange ex, String base, Predicate<JSONObject> filter, Comparator<JSONObject> order) throws IOException {
		List<JSONObject> mangas = mMangas.values().stream().filter(filter).collect(Collectors.toList());
		if (order != null) {
			mangas.sort(order);
		}
		StringBuilder links = new StringBuilder();
		for (JSONObject m : mangas) {
			links.append("<a href=\"").append(base).append("Book?bid=").append(m.optString("bid")).append("\">").append(m.optString("name")).append("</a>\n");
		}
		html(ex, "漫画列表", links.toString());
	}

	private JSONObject bookInfo(JSONObject m) throws JSONException {
		int bid = m.getInt("bid");
		JSONObject newest = newest(m);
		JSONArray groups = new JSONArray();
		for (JSONObject group : list(m.optJSONArray("groups"))) {
			JSONArray chapters = new JSONArray();
			for (JSONObject c : list(group.optJSONArray("chapters"))) {
				chapters.put(new JSONObject().put("cid", c.getString("cid")).put("name", c.getString("name")).put("lastpost", lastpost(c)));
			}
			groups.put(new JSONObject().put("name", group.getString("name")).put("chapters", chapters));
		}
		return new JSONObject().put("bid", String.valueOf(bid)).put("bookname", m.getString("name")).put("author", m.getString("author"))
				.put("status", m.getBoolean("completed") ? 1 : 0).put("click", m.getInt("clicks"))
				.put("lastpost", LocalDate.now().minusDays(newest.getLong("daysAgo")).toString()).put("intro", m.getString("intro"))
				.put("cover", String.format("comic/cover/%d/%03d.jpg", (bid - 1) / 500 + 1, bid))
				.put("upcid", newest.getString("cid")).put("upchapname", newest.getString("name")).put("postnum", chapters(m).size()).put("groups", groups);
	}

	private JSONObject login(String name, String password) throws JSONException {
		for (JSONObject user : list(mData.optJSONArray("users"))) {
			if (!user.getString("name").equals(name)) {
				continue;
			} else if (!user.getString("password").equals(password)) {
				return new JSONObject().put("ret", -2);
			} else if (user.getBoolean("locked")) {
				return new JSONObject().put("ret", -3);
			}
			return new JSONObject().put("ret", 1).put("uid", user.getInt("uid")).put("uidMD5", uidMD5(user.getInt("uid"), name))
					.put("userName", name).put("rank", user.getInt("rank")).put("expTime", user.getLong("expTime"));
		}
		return new JSONObject().put("ret", -1);
	}

	/** True when uid and uidMD5 belong to a data user that is not locked. */
	private boolean signedIn(JSONObject post) throws JSONException {
		for (JSONObject user : list(mData.optJSONArray("users"))) {
			if (user.getInt("uid") == post.optInt("uid") && !user.getBoolean("locked")
					&& uidMD5(user.getInt("uid"), user.getString("name")).equals(post.optString("uidMD5"))) {
				return true;
			}
		}
		return false;
	}

	private synchronized JSONObject favorite(JSONObject post, int page) throws JSONException {
		if (!signedIn(post)) {
			return new JSONObject().put("ret", 0);
		}
		int uid = post.getInt("uid");
		for (JSONObject f : list(post.optJSONArray("favorite"))) {
			if ("1".equals(f.optString("isDelete"))) {
				store(mFavorites, uid).remove(f.optString("bid"));
			} else if (mMangas.containsKey(f.optString("bid"))) {
				putFavorite(uid, f.optString("bid"), f.optLong("addtime"), f.optLong("updatetime"), f.optString("cid", "0"), f.optString("chapname"));
			}
		}
		List<JSONObject> all = new ArrayList<JSONObject>(store(mFavorites, uid).values());
		int from = Math.min((page - 1) * FAVORITES_PAGE, all.size());
		int to = Math.min(from + FAVORITES_PAGE, all.size());
		JSONArray answer = new JSONArray();
		for (JSONObject f : all.subList(from, to)) {
			JSONObject m = mMangas.get(f.getString("bid"));
			JSONObject info = bookInfo(m);
			answer.put(new JSONObject().put("bid", f.getString("bid")).put("bookname", m.getString("name")).put("author", m.getString("author"))
					.put("status", info.getInt("status")).put("postnum", info.getInt("postnum"))
					.put("updated", lastpost(newest(m)) > f.getLong("updatetime") ? 1 : 0)
					.put("upcid", info.getString("upcid")).put("upchapname", info.getString("upchapname"))
					.put("readcid", f.getString("readcid")).put("readchapname", f.getString("readchapname"))
					.put("updatetime", f.getLong("updatetime")).put("addtime", f.getLong("addtime")));
		}
		return new JSONObject().put("ret", 1).put("count", answer.length()).put("favorite", answer).put("nextPage", to < all.size() ? page + 1 : 0);
	}

	private void putFavorite(int uid, String bid, long addtime, long updatetime, String cid, String chapname) throws JSONException {
		store(mFavorites, uid).put(bid, new JSONObject().put("bid", bid).put("addtime", addtime).put("updatetime", updatetime)
				.put("readcid", cid.equals("0") ? "" : cid).put("readchapname", chapname));
	}

	private synchronized JSONObject recent(JSONObject post) throws JSONException {
		if (!signedIn(post)) {
			return new JSONObject().put("ret", 0);
		}
		for (JSONObject h : list(post.optJSONArray("history"))) {
			putHistory(post.getInt("uid"), h);
		}
		List<JSONObject> all = new ArrayList<JSONObject>(store(mHistory, post.getInt("uid")).values());
		if (all.isEmpty()) {
			return new JSONObject().put("ret", 1).put("hasHistory", 0);
		}
		all.sort(Comparator.comparingLong(h -> -h.optLong("t")));
		return new JSONObject().put("ret", 1).put("hasHistory", 1).put("history", new JSONArray(all));
	}

	/** Keeps the row unless the user already has a row for that bid with the same or a newer t. */
	private void putHistory(int uid, JSONObject h) throws JSONException {
		JSONObject old = store(mHistory, uid).get(h.optString("bid"));
		if (old == null || h.optLong("t") > old.optLong("t")) {
			store(mHistory, uid).put(h.optString("bid"), new JSONObject().put("bid", h.optString("bid")).put("bn", h.optString("bn"))
					.put("cid", h.optString("cid")).put("cn", h.optString("cn")).put("p", h.optString("p")).put("t", h.optLong("t")));
		}
	}

	// ---------------------------------------------------------------- images

	/** A page of a chapter of that manga: portrait in one colour, wide pages landscape in two, missing pages null. */
	private BufferedImage page(String bid, String cid, String file) throws JSONException {
		int n = Integer.parseInt(file.replace(".jpg", ""));
		JSONObject chapter = mChapters.get(cid);
		if (!isChapterOf(cid, bid) || !file.equals(String.format("%03d.jpg", n)) || n < 1 || n > chapter.getInt("pages")
				|| contains(chapter.optJSONArray("missing"), n)) {
			return null;
		} else if (!contains(chapter.optJSONArray("wide"), n)) {
			return fill(new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB), 0, 60, colour(n, 0f));
		}
		return fill(fill(new BufferedImage(180, 90, BufferedImage.TYPE_INT_RGB), 0, 90, colour(n, 0f)), 90, 180, colour(n, 0.5f));
	}

	/** A saturated colour whose hue follows n; a shift of 0.5 gives the opposite hue. */
	private static int colour(int n, float shift) {
		return Color.HSBtoRGB((n * 0.13f + shift) % 1f, 0.8f, 0.9f) & 0xffffff;
	}

	/** Paints the columns from x0 (inclusive) to x1 (exclusive) in one colour. */
	private static BufferedImage fill(BufferedImage img, int x0, int x1, int rgb) {
		for (int x = x0; x < x1; x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				img.setRGB(x, y, rgb);
			}
		}
		return img;
	}

	/** A JPEG, or 404 when img is null. */
	private static void image(HttpExchange ex, BufferedImage img) throws IOException {
		if (img == null) {
			notFound(ex);
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		send(ex, 200, "image/jpeg", out.toByteArray());
	}

	// ---------------------------------------------------------------- helpers

	private boolean isChapterOf(String cid, String bid) {
		return cid != null && mChapters.containsKey(cid) && mChapters.get(cid).optString("bid").equals(bid);
	}

	private static List<JSONObject> chapters(JSONObject manga) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject group : list(manga.optJSONArray("groups"))) {
			result.addAll(list(group.optJSONArray("chapters")));
		}
		return result;
	}

	/** The manga's most recently posted chapter (fewest days ago; the later one on a tie). */
	private static JSONObject newest(JSONObject manga) {
		JSONObject newest = null;
		for (JSONObject c : chapters(manga)) {
			if (newest == null || c.optLong("daysAgo") <= newest.optLong("daysAgo")) {
				newest = c;
			}
		}
		return newest;
	}

	/** Epoch seconds, daysAgo days before now. */
	private static long lastpost(JSONObject chapter) {
		return now() - chapter.optLong("daysAgo") * DAY;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static List<JSONObject> list(JSONArray array) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++) {
			result.add(array.optJSONObject(i));
		}
		return result;
	}

	private static boolean contains(JSONArray array, int n) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.optInt(i) == n) {
				return true;
			}
		}
		return false;
	}

	private static Map<String, JSONObject> store(Map<Integer, Map<String, JSONObject>> stores, int uid) {
		return stores.computeIfAbsent(uid, k -> new LinkedHashMap<String, JSONObject>());
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return result;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void json(HttpExchange ex, JSONObject answer) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void html(HttpExchange ex, String title, String body) throws IOException {
		String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>\n<h1>" + title + "</h1>\n" + body + "</body></html>\n";
		send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain; charset=utf-8", "404 Not Found".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
