// StubServer: a stand-in for the app's backend, which cannot be had. Test fixture, not the real service.
// JDK only (com.sun.net.httpserver). Start it from the repository root:
//   java stubs/StubServer.java [address] [data file]      (defaults: 127.0.0.1, stubs/data.txt)
// It listens on port 80 of that address (the app's URLs name no port) and answers every path that the app calls, under any host name
// (stubs/hosts maps those names to 127.0.0.1), in the forms that the app's parsers read, computed
// from stubs/data.txt and from what the client sends. Accounts, feedback and store error reports
// live in memory and are lost when it stops.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class StubServer {

	static final int PAGE = 10;      // articles a page
	static final int SMALL_PAGE = 5; // products, comments and consult messages a page

	record Article(int id, int t, String title, String desc, String from, String date, String img,
			String productId, String content) {}
	record Ad(String id, String img, String url, String title) {}
	record Product(int id, String name, String fit, String spec, String company, String lnumber,
			String rating, String img, String[] pictures, String[] related, String content) {}
	record Price(String productId, String storeId, String price) {}
	record Store(String id, String name, String desc, String area, String address, String phone,
			String longitude, String latitude, String rating, String locat, String type, String img,
			String content) {}
	record Comment(String kind, int id, String target, String userid, String time, String remark,
			String reply) {}

	static class Account {
		String password, anonname, truename, email, sex, mobile, picture;
		int cents, nbill;
	}

	static final List<Article> articles = new ArrayList<>();
	static final List<Ad> ads = new ArrayList<>();
	static final List<Product> products = new ArrayList<>();
	static final List<Price> prices = new ArrayList<>();
	static final List<Store> stores = new ArrayList<>();
	static final List<Comment> comments = new ArrayList<>();
	static final Map<String, Account> accounts = new HashMap<>();
	static final Map<String, String> pendingFeedback = new LinkedHashMap<>();
	static final List<String> storeErrors = new ArrayList<>();
	static final Map<String, Integer> lastPage = new HashMap<>();
	static final Map<String, Integer> FIELDS = Map.of("A", 10, "AD", 5, "P", 12, "SP", 4, "S", 14, "C", 8,
			"U", 11, "X", 3, "V", 4);
	static int scale;
	static String amounts, versionCode, versionName, versionDesc;
	static byte[] apk;

	public static void main(String[] args) throws Exception {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		load(Path.of(args.length > 1 ? args[1] : "stubs/data.txt"));
		apk = makeApk();
		HttpServer server = HttpServer.create(new InetSocketAddress(address, 80), 0);
		server.createContext("/", StubServer::handle);
		server.start();
		System.out.println("StubServer on " + address + ":80: " + articles.size() + " articles, "
				+ products.size() + " products, " + stores.size() + " stores");
	}

	static void load(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			if (FIELDS.getOrDefault(f[0], -1) != f.length) {
				throw new IOException("not a record (wrong kind or number of fields): " + line);
			}
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i].trim();
			}
			switch (f[0]) {
			case "A" -> articles.add(new Article(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], f[4],
					f[5], f[6], f[7], f[8], f[9].isEmpty() ? "<p>" + f[4] + "</p>" : f[9]));
			case "AD" -> ads.add(new Ad(f[1], f[2], f[3], f[4]));
			case "P" -> products.add(new Product(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5], f[6], f[7],
					f[8], f[9].isEmpty() ? new String[0] : f[9].split("\\s+"),
					f[10].isEmpty() ? new String[0] : f[10].split(","), f[11]));
			case "SP" -> prices.add(new Price(f[1], f[2], f[3]));
			case "S" -> stores.add(new Store(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10],
					f[11], f[12], f[13]));
			case "C" -> comments.add(new Comment(f[1], Integer.parseInt(f[2]), f[3], f[4], f[5], f[6], f[7]));
			case "U" -> {
				Account a = new Account();
				a.password = f[2]; a.anonname = f[3]; a.truename = f[4]; a.email = f[5]; a.sex = f[6];
				a.mobile = f[7]; a.cents = Integer.parseInt(f[8]); a.nbill = Integer.parseInt(f[9]);
				a.picture = f[10];
				accounts.put(f[1], a);
			}
			case "X" -> { scale = Integer.parseInt(f[1]); amounts = f[2]; }
			case "V" -> { versionCode = f[1]; versionName = f[2]; versionDesc = f[3]; }
			}
		}
		// Newest first: a bigger id is a newer item.
		articles.sort(Comparator.comparingInt(Article::id).reversed());
		products.sort(Comparator.comparingInt(Product::id).reversed());
		comments.sort(Comparator.comparingInt(Comment::id).reversed());
	}

	// ---- dispatch ----

	static void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			String lower = name.toLowerCase();
			if (lower.matches(".*\\.(png|jpe?g|gif|bmp)")) {
				send(ex, 200, "image/png", png(path));
			} else if (path.startsWith("/android/update/")) {
				apk(ex, name);
			} else if (!path.startsWith("/android/")) {
				send(ex, 404, "text/plain", bytes("not found"));
			} else {
				String answer = switch (name) {
				case "index.html2" -> "1".equals(p.get("c")) ? newerCount(p) : articleList(p);
				case "ad.jsp" -> adList();
				case "index!Detail.html2" -> articleDetail(p);
				case "index!androidsearch.html2" -> articleSearch(p);
				case "index!androidsearchyp.html2" -> productSearch(p);
				case "index!productinfo.html2" -> productInfo(p);
				case "index!productcomment.html2" -> productComments(p, "PC");
				case "index!productmessage.html2" -> productComments(p, "PM");
				case "index!storecontent.html2" -> storeContent(p);
				case "index!storecomment.html2" -> storeComments(p, client(ex, name));
				case "index!storeproduct.html2" -> storeProducts(p, client(ex, name));
				case "index!storeerror.html2" -> storeError(p);
				case "index!regist.html2" -> register(p);
				case "index!login.html2" -> login(p);
				case "index!member.html2" -> member(p);
				case "index!memberinfo.html2" -> memberInfo(p);
				case "index!updatememberinfo.html2" -> updateMemberInfo(p);
				case "index!membercents.html2" -> memberCents(p);
				case "index!updatemembercents.html2" -> updateMemberCents(p);
				case "index!add.html2" -> feedback(p);
				case "update.jsp" -> versionCode + "||" + versionName + "||" + apk.length + "||" + versionDesc;
				default -> null;
				};
				if (answer == null) {
					send(ex, 404, "text/plain", bytes("not found"));
				} else {
					send(ex, 200, answer.startsWith("<") ? "text/xml" : "text/plain", bytes(answer));
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", bytes(String.valueOf(e)));
		}
	}

	// ---- articles and ads ----

	/** index.html2?id&o&t: the page of list t that the client asks for (see page()). */
	static String articleList(Map<String, String> p) {
		int t = num(p.get("t"));
		return articleXml(articles.stream().filter(a -> a.t() == t).toList(), p);
	}

	/** index.html2?id&c=1&t: how many items of list t are newer than id, as a plain number. */
	static String newerCount(Map<String, String> p) {
		int t = num(p.get("t")), id = num(p.get("id"));
		return String.valueOf(articles.stream().filter(a -> a.t() == t && a.id() > id).count());
	}

	/** index!androidsearch.html2?id&o&keyword: articles whose title or description hold the keyword. */
	static String articleSearch(Map<String, String> p) {
		String k = p.getOrDefault("keyword", "").trim();
		return articleXml(articles.stream().filter(a -> !k.isEmpty()
				&& (a.title().contains(k) || a.desc().contains(k))).toList(), p);
	}

	static String articleXml(List<Article> list, Map<String, String> p) {
		boolean[] refresh = {false};
		StringBuilder sb = new StringBuilder("<root><items>");
		for (Article a : page(list, p, PAGE, refresh, Article::id)) {
			sb.append("<item id=\"").append(a.id()).append("\">").append(data("title", a.title()))
					.append(data("desc", a.desc())).append(data("from", a.from()))
					.append(data("date", a.date())).append(data("img", a.img())).append("</item>");
		}
		return sb.append("</items>").append(data("total", String.valueOf(list.size())))
				.append(data("refresh", String.valueOf(refresh[0]))).append("</root>").toString();
	}

	/** index!Detail.html2?id: the article's content and, when it carries one, its product. */
	static String articleDetail(Map<String, String> p) {
		int id = num(p.get("id"));
		Article a = articles.stream().filter(x -> x.id() == id).findFirst().orElse(null);
		if (a == null) {
			return null;
		}
		Product pr = product(a.productId());
		return "<info id=\"" + a.id() + "\"><content>" + esc(a.content()) + "</content>"
				+ data("name", pr == null ? "" : pr.name()) + data("company", pr == null ? "" : pr.company())
				+ data("fit", pr == null ? "" : pr.fit()) + data("pic", pr == null ? "" : pr.img())
				+ data("productId", pr == null ? "" : String.valueOf(pr.id())) + "</info>";
	}

	/** ad.jsp: the ads of the home pager. */
	static String adList() {
		StringBuilder sb = new StringBuilder("<root><items>");
		for (Ad a : ads) {
			sb.append("<item id=\"").append(esc(a.id())).append("\">").append(data("img", a.img()))
					.append(data("url", a.url())).append(data("title", a.title())).append("</item>");
		}
		return sb.append("</items></root>").toString();
	}

	// ---- products ----

	/** index!androidsearchyp.html2?id&o&keyword: products whose name or use hold the keyword. */
	static String productSearch(Map<String, String> p) {
		String k = p.getOrDefault("keyword", "").trim();
		List<Product> list = products.stream().filter(x -> !k.isEmpty()
				&& (x.name().contains(k) || x.fit().contains(k))).toList();
		return productXml(page(list, p, SMALL_PAGE, new boolean[1], Product::id), list.size());
	}

	static String productXml(List<Product> page, int total) {
		StringBuilder sb = new StringBuilder("<root><items>");
		for (Product x : page) {
			sb.append("<item id=\"").append(x.id()).append("\">").append(data("name", x.name()))
					.append(data("fit", x.fit())).append(data("specification", x.spec()))
					.append(data("img", x.img())).append("</item>");
		}
		return sb.append("</items>").append(data("total", String.valueOf(total))).append("</root>").toString();
	}

	/** index!productinfo.html2?id: the product with its pictures, its stores and prices, related products. */
	static String productInfo(Map<String, String> p) {
		Product x = product(p.get("id"));
		if (x == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder("<info id=\"" + x.id() + "\"><product>");
		sb.append(data("name", x.name())).append(data("fit", x.fit())).append(data("company", x.company()))
				.append(data("lnumber", x.lnumber())).append(data("img", x.img()))
				.append(data("specification", x.spec())).append(data("ratbar", x.rating()))
				.append("<content>").append(esc(x.content())).append("</content></product><picture>");
		for (String pic : x.pictures()) {
			sb.append(data("img", pic));
		}
		sb.append("</picture><store>");
		for (Price pr : prices) {
			Store s = store(pr.storeId());
			if (pr.productId().equals(String.valueOf(x.id())) && s != null) {
				sb.append("<item id=\"").append(esc(s.id())).append("\">").append(data("name", s.name()))
						.append(data("location", s.address())).append(data("price", pr.price())).append("</item>");
			}
		}
		sb.append("</store><relate>");
		for (String rid : x.related()) {
			Product r = product(rid);
			if (r != null) {
				sb.append("<item id=\"").append(r.id()).append("\">").append(data("name", r.name()))
						.append(data("img", r.img())).append("</item>");
			}
		}
		return sb.append("</relate></info>").toString();
	}

	/** index!productcomment / productmessage.html2?id&o&mid: comments or consult messages of product mid. */
	static String productComments(Map<String, String> p, String kind) {
		String mid = String.valueOf(num(p.get("mid")));
		List<Comment> list = comments.stream().filter(c -> c.kind().equals(kind) && c.target().equals(mid)).toList();
		return commentXml(page(list, p, SMALL_PAGE, new boolean[1], Comment::id));
	}

	static String commentXml(List<Comment> page) {
		StringBuilder sb = new StringBuilder("<root><items>");
		for (Comment c : page) {
			sb.append("<item id=\"").append(c.id()).append("\">").append(data("userid", c.userid()))
					.append(data("time", c.time())).append(data("remark", c.remark()))
					.append(data("reply", c.reply())).append("</item>");
		}
		return sb.append("</items></root>").toString();
	}

	// ---- stores ----

	/** index!storecontent.html2?id: the store's record (no item for an unknown id). */
	static String storeContent(Map<String, String> p) {
		Store s = store(p.get("id"));
		StringBuilder sb = new StringBuilder("<root><items>");
		if (s != null) {
			sb.append("<item id=\"").append(esc(s.id())).append("\">").append(data("name", s.name()))
					.append(data("desc", s.desc())).append(data("locat", s.locat())).append(data("img", s.img()))
					.append(data("rating", s.rating())).append(data("area", s.area()))
					.append(data("phone", s.phone())).append(data("longitude", s.longitude()))
					.append(data("latitude", s.latitude())).append(data("address", s.address()))
					.append(data("type", s.type())).append("<content>").append(esc(s.content()))
					.append("</content></item>");
		}
		return sb.append("</items>").append(data("total", s == null ? "0" : "1")).append("</root>").toString();
	}

	/** index!storecomment.html2?id&o: the store's comments; the client sends no anchor (see nextPage()). */
	static String storeComments(Map<String, String> p, String client) {
		String id = p.getOrDefault("id", "");
		return commentXml(nextPage(comments.stream().filter(c -> c.kind().equals("SC") && c.target().equals(id))
				.toList(), p, client + id));
	}

	/** index!storeproduct.html2?id&o: the products the store sells (see nextPage()). */
	static String storeProducts(Map<String, String> p, String client) {
		String id = p.getOrDefault("id", "");
		List<Product> list = products.stream().filter(x -> prices.stream().anyMatch(
				pr -> pr.storeId().equals(id) && pr.productId().equals(String.valueOf(x.id())))).toList();
		return productXml(nextPage(list, p, client + id), list.size());
	}

	/** index!storeerror.html2 (POST id, address, longitude, latitude): keeps a correction; true, or false for an unknown store or no correction. */
	static String storeError(Map<String, String> p) {
		String address = p.getOrDefault("address", "").trim(), lon = p.getOrDefault("longitude", "").trim(),
				lat = p.getOrDefault("latitude", "").trim();
		if (store(p.get("id")) == null || (address + lon + lat).isEmpty()) {
			return "false";
		}
		synchronized (storeErrors) {
			storeErrors.add(p.get("id") + "|" + address + "|" + lon + "|" + lat);
		}
		System.out.println("store error report: store " + p.get("id") + ", address " + address + ", longitude "
				+ lon + ", latitude " + lat);
		return "true";
	}

	// ---- accounts ----

	/** index!regist.html2 (POST username, password, anonname, sex): OK, NP (not a mobile number), HI (taken). */
	static String register(Map<String, String> p) {
		String u = p.getOrDefault("username", "").trim(), pw = p.getOrDefault("password", "");
		if (!u.matches("1\\d{10}")) {
			return "NP";
		}
		synchronized (accounts) {
			if (accounts.containsKey(u)) {
				return "HI";
			}
			if (pw.isEmpty()) {
				return "NO";
			}
			Account a = new Account();
			a.password = pw;
			a.anonname = clean(p.getOrDefault("anonname", "")).isEmpty() ? u : clean(p.get("anonname"));
			a.truename = "";
			a.email = "";
			a.sex = "1".equals(p.get("sex")) ? "1" : "0";
			a.mobile = u;
			a.picture = "http://api.example/upload/member/" + u + ".png";
			accounts.put(u, a);
			return "OK";
		}
	}

	/** index!login.html2 (POST username, password): OK||username||anonname, or NO. */
	static String login(Map<String, String> p) {
		String u = p.getOrDefault("username", "").trim();
		synchronized (accounts) {
			Account a = accounts.get(u);
			return a != null && a.password.equals(p.get("password")) ? "OK||" + u + "||" + a.anonname : "NO";
		}
	}

	/** index!member.html2?u: OK||anonname||cents||nbill||picture, or NO. */
	static String member(Map<String, String> p) {
		synchronized (accounts) {
			Account a = accounts.get(p.get("u"));
			return a == null ? "NO" : "OK||" + a.anonname + "||" + a.cents + "||" + a.nbill + "||" + a.picture;
		}
	}

	/** index!memberinfo.html2?u: OK||truename||anonname||email||sex||mobile, or NO. */
	static String memberInfo(Map<String, String> p) {
		synchronized (accounts) {
			Account a = accounts.get(p.get("u"));
			return a == null ? "NO"
					: "OK||" + a.truename + "||" + a.anonname + "||" + a.email + "||" + a.sex + "||" + a.mobile;
		}
	}

	/** index!updatememberinfo.html2?u (POST truename, anonname, email, mobile, sex): OK, or NO. */
	static String updateMemberInfo(Map<String, String> p) {
		synchronized (accounts) {
			Account a = accounts.get(p.get("u"));
			if (a == null) {
				return "NO";
			}
			a.truename = clean(p.getOrDefault("truename", a.truename));
			a.anonname = clean(p.getOrDefault("anonname", a.anonname));
			a.email = clean(p.getOrDefault("email", a.email));
			a.mobile = clean(p.getOrDefault("mobile", a.mobile));
			a.sex = "1".equals(p.getOrDefault("sex", a.sex)) ? "1" : "0";
			return "OK";
		}
	}

	/** index!membercents.html2?u: OK||cents||nbill||scale||amounts, or NO. */
	static String memberCents(Map<String, String> p) {
		synchronized (accounts) {
			Account a = accounts.get(p.get("u"));
			return a == null ? "NO" : "OK||" + a.cents + "||" + a.nbill + "||" + scale + "||" + amounts;
		}
	}

	/** index!updatemembercents.html2?u&s: exchanges s yuan for s * scale cents; the new cents, or NO when too few. */
	static String updateMemberCents(Map<String, String> p) {
		int yuan = num(p.get("s"));
		synchronized (accounts) {
			Account a = accounts.get(p.get("u"));
			if (a == null || yuan <= 0) {
				return "FAIL";
			}
			if (a.cents < yuan * scale) {
				return "NO";
			}
			a.cents -= yuan * scale;
			a.nbill += yuan;
		}
		return memberCents(p);
	}

	/** index!add.html2 (POST androidid, feedbackcontent): true, stop while this device has one pending, false when blank. */
	static String feedback(Map<String, String> p) {
		String device = p.getOrDefault("androidid", ""), text = p.getOrDefault("feedbackcontent", "").trim();
		if (text.isEmpty()) {
			return "false";
		}
		synchronized (pendingFeedback) {
			if (pendingFeedback.containsKey(device)) {
				return "stop";
			}
			pendingFeedback.put(device, text);
		}
		System.out.println("feedback from " + device + ": " + text);
		return "true";
	}

	// ---- update, images ----

	/** update/info/sampleco_<versionName>.apk: the bytes that update.jsp announces. */
	static void apk(HttpExchange ex, String name) throws IOException {
		if (name.equals("sampleco_" + versionName + ".apk")) {
			send(ex, 200, "application/vnd.android.package-archive", apk);
		} else {
			send(ex, 404, "text/plain", bytes("not found"));
		}
	}

	/** An unsigned zip standing for the new version's package (the app's signature check refuses it). */
	static byte[] makeApk() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.setLevel(0);
			zip.putNextEntry(new ZipEntry("README.txt"));
			String text = "Stand-in package of version " + versionName + " from StubServer; unsigned.\n";
			zip.write(bytes(text.repeat(4096 / text.length() + 1)));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	/** A small PNG of one colour, the colour taken from the path, so that each image differs. */
	static byte[] png(String path) throws IOException {
		BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.5f, 0.85f));
		g.fillRect(0, 0, 80, 60);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- helpers ----

	/**
	 * The page that the client asks for, from a list sorted newest first: id 0 the newest page; o=1
	 * the page older than id; o=0 with an id the items newer than id, or the newest page with
	 * refresh set when more than a page is newer.
	 */
	static <T> List<T> page(List<T> list, Map<String, String> p, int size, boolean[] refresh,
			java.util.function.ToIntFunction<T> idOf) {
		int id = num(p.get("id"));
		Predicate<T> keep = id == 0 ? x -> true
				: "1".equals(p.get("o")) ? x -> idOf.applyAsInt(x) < id : x -> idOf.applyAsInt(x) > id;
		List<T> found = list.stream().filter(keep).toList();
		if (id != 0 && !"1".equals(p.get("o")) && found.size() > size) {
			refresh[0] = true;
			found = list;
		}
		return found.subList(0, Math.min(size, found.size()));
	}

	/** The client's address and the call: with the store id, the key of the last page sent. */
	static String client(HttpExchange ex, String name) {
		return ex.getRemoteAddress().getAddress().getHostAddress() + " " + name + " ";
	}

	/** o=0: the first page of SMALL_PAGE items, starting this key over; o=1: the page after the last one sent for this key. */
	static synchronized <T> List<T> nextPage(List<T> list, Map<String, String> p, String key) {
		int page = "1".equals(p.get("o")) ? lastPage.getOrDefault(key, -1) + 1 : 0;
		lastPage.put(key, page);
		int from = Math.min(page * SMALL_PAGE, list.size());
		return list.subList(from, Math.min(from + SMALL_PAGE, list.size()));
	}

	static Product product(String id) {
		return products.stream().filter(x -> String.valueOf(x.id()).equals(id)).findFirst().orElse(null);
	}

	static Store store(String id) {
		return stores.stream().filter(s -> s.id().equals(id)).findFirst().orElse(null);
	}

	/** Query parameters, then form fields of a POST body. Both are UTF-8. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equals(ex.getRequestMethod())) {
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	static void parse(String s, Map<String, String> p) {
		if (s == null) {
			return;
		}
		// The server reads the request line as ISO-8859-1, so raw (unencoded) UTF-8 bytes arrive
		// one char each; turn them back into bytes before decoding.
		if (s.chars().anyMatch(c -> c > 0x7f && c < 0x100)) {
			s = new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		}
		for (String pair : s.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
				p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A value kept in an answer split on ||: no bars in it. */
	static String clean(String s) {
		return s == null ? "" : s.replace("|", "").trim();
	}

	static String data(String element, String value) {
		return "<" + element + " data=\"" + esc(value) + "\"/>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type.startsWith("text/") ? type + "; charset=UTF-8" : type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
