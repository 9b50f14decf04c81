package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import fi.iki.elonen.NanoHTTPD;

/**
 * In-memory stand-in for the xuanshang server (contract: shared/notes/server-contract.md).
 * POST /xuanshang_api/<name> goes to the handler an area registered with {@link #on}; uploadFile is
 * dispatched on its "kind" field to the area that registered it with {@link #onUpload}.
 */
public class Backend extends NanoHTTPD {
	interface Api {
		JSONObject call(Map<String, String> p, String upload) throws IOException;
	}

	interface Page {
		/** HTML for a plain GET under /xuanshang_api/, or null for 404. */
		String get(Map<String, String> q);
	}

	static final String[] FILE_KINDS = {"user", "chartting", "project"};
	static final String[] DATA_KINDS = {"advert", "newVersion"};

	private static Backend shared;

	Store store = new Store();
	final Path files;
	private final Map<String, Api> apis = new HashMap<>();
	private final Map<String, Api> uploads = new HashMap<>();
	private final Map<String, Page> pages = new HashMap<>();
	private final Set<String> failing = new HashSet<>();
	final Accounts accounts;

	public Backend(int port) throws IOException {
		super("127.0.0.1", port);
		System.setProperty("java.awt.headless", "true");
		String dir = System.getProperty("xuanshang.files");
		files = dir != null ? Files.createDirectories(Paths.get(dir)) : Files.createTempDirectory("xuanshang-files");
		accounts = new Accounts(this);
		new Projects(this);
		new Chat(this);
		new Friends(this);
		on("uploadFile", (p, up) -> {
			Api a = uploads.get(arg(p, "kind"));
			return a == null || up == null || Files.size(Paths.get(up)) == 0 ? status("0") : a.call(p, up);
		});
	}

	public static void main(String[] a) throws Exception {
		Backend b = new Backend(Integer.getInteger("xuanshang.port", 9001));
		b.start(SOCKET_READ_TIMEOUT, false);
		System.out.println("xuanshang backend on http://127.0.0.1:" + b.getListeningPort() + "/, files in " + b.files);
		Thread.currentThread().join();
	}

	/** The shared instance for tests, started on first use (daemon threads). */
	public static synchronized Backend get() {
		if (shared == null || !shared.isAlive()) {
			try {
				shared = new Backend(Integer.getInteger("xuanshang.port", 9001));
				shared.start(SOCKET_READ_TIMEOUT, true);
			} catch (IOException e) {
				throw new IllegalStateException("cannot start backend", e);
			}
		}
		return shared;
	}

	/** Forgets all state: users, projects, messages, codes, pushes, uploaded files, version override, failNext. */
	public synchronized void reset() {
		store = new Store();
		failing.clear();
		for (String kind : FILE_KINDS) {
			Path d = files.resolve(kind);
			if (!Files.exists(d))
				continue;
			try (Stream<Path> s = Files.walk(d)) {
				s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getListeningPort() + "/";
	}

	/** The last code "sent by SMS" to this number (getPhoneCode / getCodeForPass), or null. */
	public synchronized String lastSmsCode(String phone) {
		return store.sms.get(phone);
	}

	/** The last verification link "mailed" to this address by bindEmail, or null. */
	public synchronized String lastEmailLink(String email) {
		return store.mails.get(email);
	}

	/** Overrides version.json for getNewVersion until reset() (the data directory is not written). */
	public synchronized void setVersion(String version, String path) {
		store.version = version == null ? null : Store.obj("version", version, "path", path);
	}

	/** The next POST to this API answers HTTP 500 instead of its reply: a failed request (the app's network error). */
	public synchronized void failNext(String name) {
		failing.add(name);
	}

	/** Admin stand-in: a system reply to a user's feedback (raises feedbackNewCount). */
	public synchronized boolean replyFeedback(String userid, String content) {
		return accounts.reply(userid, content);
	}

	/** The data directory (adverts.json, version.json, advert/, newVersion/), read on every use. */
	static Path dataDir() {
		return Paths.get(System.getProperty("xuanshang.data", "stubs/server/data"));
	}

	void on(String name, Api api) {
		apis.put(name, api);
	}

	void onUpload(String kind, Api api) {
		uploads.put(kind, api);
	}

	void page(String name, Page page) {
		pages.put(name, page);
	}

	/** Copies an uploaded temp file to files/<kind>/<rel> and returns rel. */
	String keep(String upload, String kind, String rel) throws IOException {
		Path to = files.resolve(kind).resolve(rel);
		Files.createDirectories(to.getParent());
		Files.copy(Paths.get(upload), to, StandardCopyOption.REPLACE_EXISTING);
		return rel;
	}

	/** Extension from the content (JPEG, PNG, GIF, MP3, AMR), else from the sent file name, else fallback. */
	static String ext(String upload, String name, String fallback) throws IOException {
		byte[] h = new byte[5];
		try (InputStream in = Files.newInputStream(Paths.get(upload))) {
			in.readNBytes(h, 0, h.length);
		}
		String head = new String(h, StandardCharsets.ISO_8859_1);
		if ((h[0] & 0xFF) == 0xFF && (h[1] & 0xFF) == 0xD8)
			return "jpg";
		if (head.startsWith("\u0089PNG"))
			return "png";
		if (head.startsWith("GIF8"))
			return "gif";
		if (head.startsWith("ID3") || (h[0] & 0xFF) == 0xFF && (h[1] & 0xE0) == 0xE0)
			return "mp3";
		if (head.startsWith("#!AMR"))
			return "amr";
		String e = name == null || name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		return e.matches("[a-z0-9]{1,5}") ? e : fallback;
	}

	void drop(String kind, String rel) {
		files.resolve(kind).resolve(rel).toFile().delete();
	}

	// ---- reply helpers ---------------------------------------------------------------------------

	static String arg(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	static JSONObject status(String s) {
		return Store.obj("status", s);
	}

	/** {"status":"1","result":[page],"isMore":..} for 0-based pageNum and page size viewCount. */
	@SuppressWarnings("unchecked")
	static JSONObject page(List<JSONObject> all, Map<String, String> p) {
		int size = Math.max(1, Store.toInt(arg(p, "viewCount"), 10));
		int from = Math.max(0, Store.toInt(arg(p, "pageNum"), 0)) * size;
		JSONArray rows = new JSONArray();
		for (int i = from; i < Math.min(all.size(), from + size); i++)
			rows.add(all.get(i));
		JSONObject o = Store.obj("status", "1", "isMore", from + size < all.size() ? "1" : "0");
		o.put("result", rows);
		return o;
	}

	/** {"status":status,"result":[all],"isMore":"0"} */
	@SuppressWarnings("unchecked")
	static JSONObject list(String status, List<JSONObject> all) {
		JSONArray rows = new JSONArray();
		rows.addAll(all);
		JSONObject o = Store.obj("status", status, "isMore", "0");
		o.put("result", rows);
		return o;
	}

	// ---- HTTP ------------------------------------------------------------------------------------

	@Override
	@SuppressWarnings("deprecation") // getParms(): one value per name is all the client sends
	public Response serve(IHTTPSession s) {
		String uri = s.getUri();
		try {
			if (uri.startsWith("/xuanshang_api/"))
				return api(s, uri.substring("/xuanshang_api/".length()));
			if (uri.startsWith("/files/"))
				return file(uri.substring("/files/".length()));
			if (uri.equals("/phpqrcode/gen.php"))
				return qr(s.getParms());
			if (uri.equals("/push/poll") && s.getMethod() == Method.GET)
				return json(poll(arg(s.getParms(), "alias")));
		} catch (IOException | ResponseException e) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
		}
		return notFound();
	}

	@SuppressWarnings("deprecation")
	private Response api(IHTTPSession s, String name) throws IOException, ResponseException {
		if (s.getMethod() == Method.GET && pages.containsKey(name)) {
			String html;
			synchronized (this) {
				html = pages.get(name).get(s.getParms());
			}
			return html == null ? notFound() : newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html);
		}
		Api api = apis.get(name);
		if (api == null || s.getMethod() != Method.POST)
			return notFound();
		Map<String, String> headers = s.getHeaders();
		String type = headers.get("content-type");
		if (type != null && !type.toLowerCase().contains("charset"))
			headers.put("content-type", type + "; charset=UTF-8"); // loopj sends UTF-8 without saying so
		Map<String, String> uploaded = new HashMap<>();
		s.parseBody(uploaded);
		Map<String, String> parms = s.getParms();
		for (Map.Entry<String, String> f : uploaded.entrySet())
			if (parms.get(f.getKey()) == null) // NanoHTTPD keeps a multipart text field sent with a Content-Type as a file
				parms.put(f.getKey(), Files.readString(Paths.get(f.getValue())));
		JSONObject reply;
		synchronized (this) {
			if (failing.remove(name))
				return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "failed on request");
			reply = api.call(parms, uploaded.get("uploadfile"));
		}
		return json(reply);
	}

	private synchronized JSONObject poll(String alias) {
		List<JSONObject> queued = store.pushes.remove(alias);
		return list("1", queued == null ? List.of() : queued);
	}

	private Response file(String path) throws IOException {
		int slash = path.indexOf('/');
		if (slash < 0)
			return notFound();
		String kind = path.substring(0, slash);
		Path root = List.of(FILE_KINDS).contains(kind) ? files.resolve(kind)
				: List.of(DATA_KINDS).contains(kind) ? dataDir().resolve(kind) : null;
		if (root == null)
			return notFound();
		root = root.toAbsolutePath().normalize();
		Path f = root.resolve(path.substring(slash + 1)).normalize();
		if (!f.startsWith(root) || !Files.isRegularFile(f))
			return notFound();
		String mime = getMimeTypeForFile(f.getFileName().toString());
		if (f.toString().endsWith(".apk"))
			mime = "application/vnd.android.package-archive";
		InputStream in = Files.newInputStream(f);
		return newFixedLengthResponse(Response.Status.OK, mime, in, Files.size(f));
	}

	private Response qr(Map<String, String> q) throws IOException {
		String data = arg(q, "data");
		if (data.isEmpty())
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "data missing");
		int size = Math.min(20, Math.max(1, Store.toInt(arg(q, "size"), 3)));
		int margin = Math.min(10, Math.max(0, Store.toInt(arg(q, "margin"), 4)));
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 0);
		BitMatrix m;
		try {
			m = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, hints); // one bit per module
		} catch (WriterException | IllegalArgumentException e) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "cannot encode: " + e.getMessage());
		}
		int px = (m.getWidth() + 2 * margin) * size;
		BufferedImage img = new BufferedImage(px, px, BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < px; y++)
			for (int x = 0; x < px; x++) {
				int mx = x / size - margin, my = y / size - margin;
				boolean dark = mx >= 0 && my >= 0 && mx < m.getWidth() && my < m.getHeight() && m.get(mx, my);
				img.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(out.toByteArray()), out.size());
	}

	private static Response json(JSONObject o) {
		byte[] b = o.toJSONString().getBytes(StandardCharsets.UTF_8);
		return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", new ByteArrayInputStream(b), b.length);
	}

	private static Response notFound() {
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
	}
}
