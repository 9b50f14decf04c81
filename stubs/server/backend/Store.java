package backend;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** The whole in-memory state plus small shared helpers (times, distances, JSON). */
final class Store {
	static final String[] BUILTIN_GROUPS = {"我的好友", "陌生人", "黑名单"};
	static final String BLACKLIST = "3";

	static final class User {
		String id, account, password, photo = "", sign = "", address = "", phoneNum = "", email = "", emailStatus = "0",
				pendingEmail = "", emailToken = "", cardNum = "", cardPhoto = "", cardPhotoBack = "", vflag = "0";
		long regTime;
	}

	static final class Project {
		String id, owner, serial, title, content, money, regularNum;
		double lat, lng;
		long createTime, endTime, completeTime;
		boolean completed, deleted;
	}

	static final class ProjectFile {
		String proid, fileType, fileUrl;
	}

	/** A tender: state 0 pending, 1 accepted, 2 rejected. */
	static final class Entry {
		String proid, userid, memo, mark = "", evaluation = "";
		double lat, lng;
		long enterTime, evaluTime;
		int state;
		boolean ownerSeen, okaySeen, compSeen;
	}

	static final class Message {
		String id, sender, recv, fileType, content;
		long date;
		boolean read;
	}

	static final class Group {
		String id, owner, title;
		int order;
	}

	static final class Contact {
		String owner, person, groupid;
		long addTime;
	}

	static final class Feedback {
		String id, userid, content;
		boolean echo, seen;
		long time;
	}

	static final class PhoneCode {
		String code;
		long expiry;
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Project> projects = new LinkedHashMap<>();
	final List<ProjectFile> files = new ArrayList<>();
	final List<Entry> entries = new ArrayList<>();
	final Map<String, Message> messages = new LinkedHashMap<>();
	final Map<String, Group> groups = new LinkedHashMap<>(); // custom groups only; 1..3 are implicit
	final Map<String, Contact> contacts = new LinkedHashMap<>(); // key owner/person
	final Map<String, Long> friendRequests = new LinkedHashMap<>(); // pending, key from/to → time
	final List<Feedback> feedback = new ArrayList<>();
	final Map<String, PhoneCode> codes = new HashMap<>(); // key purpose/phone
	final Map<String, String> sms = new HashMap<>(), mails = new HashMap<>();
	final Map<String, List<JSONObject>> pushes = new HashMap<>();
	JSONObject version; // setVersion override
	private final Map<String, Long> seq = new HashMap<>(Map.of("group", 3L));

	String next(String table) {
		return String.valueOf(seq.merge(table, 1L, Long::sum));
	}

	// ---- lookups ---------------------------------------------------------------------------------

	User user(String id) {
		return users.get(id);
	}

	User userWhere(java.util.function.Predicate<User> test) {
		return users.values().stream().filter(test).findFirst().orElse(null);
	}

	/** A live (not deleted) project or null. */
	Project project(String id) {
		Project p = projects.get(id);
		return p == null || p.deleted ? null : p;
	}

	Entry entry(String proid, String userid) {
		for (Entry e : entries)
			if (e.proid.equals(proid) && e.userid.equals(userid))
				return e;
		return null;
	}

	List<Entry> entries(String proid) {
		List<Entry> r = new ArrayList<>();
		for (Entry e : entries)
			if (e.proid.equals(proid))
				r.add(e);
		return r;
	}

	/** Entries pending or accepted. */
	int requestNum(Project p) {
		return (int) entries(p.id).stream().filter(e -> e.state != 2).count();
	}

	int okayNum(Project p) {
		return (int) entries(p.id).stream().filter(e -> e.state == 1).count();
	}

	Contact contact(String owner, String person) {
		return contacts.get(owner + "/" + person);
	}

	boolean isFriend(String owner, String person) {
		Contact c = contact(owner, person);
		return c != null && !c.groupid.equals(BLACKLIST);
	}

	boolean canChat(String a, String b) {
		Contact ab = contact(a, b), ba = contact(b, a);
		return !a.equals(b) && (ab == null || !ab.groupid.equals(BLACKLIST)) && (ba == null || !ba.groupid.equals(BLACKLIST));
	}

	/** Group "1".."3" or a custom group of this owner. */
	boolean ownsGroup(String owner, String groupid) {
		Group g = groups.get(groupid);
		return groupid.matches("[123]") || g != null && g.owner.equals(owner);
	}

	/** Marks received on rated entries; average as "4.5", "0" when none. */
	String allMark(String userid) {
		int n = 0, sum = 0;
		for (Entry e : entries)
			if (e.userid.equals(userid) && !e.mark.isEmpty()) {
				n++;
				sum += Integer.parseInt(e.mark);
			}
		return n == 0 ? "0" : String.format(Locale.ROOT, "%.1f", (double) sum / n);
	}

	/** Completed projects the user worked on (accepted). */
	int allProject(String userid) {
		int n = 0;
		for (Entry e : entries) {
			Project p = project(e.proid);
			if (e.userid.equals(userid) && e.state == 1 && p != null && p.completed)
				n++;
		}
		return n;
	}

	int unread(String from, String to) {
		int n = 0;
		for (Message m : messages.values())
			if (!m.read && m.sender.equals(from) && m.recv.equals(to))
				n++;
		return n;
	}

	List<Message> conversation(String a, String b) {
		List<Message> r = new ArrayList<>();
		for (Message m : messages.values())
			if (m.sender.equals(a) && m.recv.equals(b) || m.sender.equals(b) && m.recv.equals(a))
				r.add(m);
		return r;
	}

	void push(String userid, JSONObject payload) {
		pushes.computeIfAbsent("xuanshang_" + userid, k -> new ArrayList<>()).add(payload);
	}

	// ---- helpers ---------------------------------------------------------------------------------

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static String time(long millis) {
		return millis == 0 ? "" : TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
	}

	/** Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd" (end of that day); -1 if none fits. */
	static long parseTime(String s) {
		s = s.trim();
		try {
			LocalDateTime t = s.length() == 10 ? LocalDate.parse(s).atTime(23, 59, 59)
					: LocalDateTime.parse(s.length() == 16 ? s + ":00" : s, TIME);
			return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			return -1;
		}
	}

	static int toInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	static double toDouble(String s) {
		try {
			double d = Double.parseDouble(s.trim());
			return Double.isFinite(d) ? d : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The client sends 0.0 or Double.MIN_VALUE (4.9E-324) when it has no fix. */
	static boolean hasPos(double lat, double lng) {
		return (Math.abs(lat) > 1e-6 || Math.abs(lng) > 1e-6) && Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
	}

	static String pos(double v) {
		return Math.abs(v) > 1e-6 ? String.valueOf(v) : "0";
	}

	/** Haversine distance in km as "3.27"; "0" when either side has no position. */
	static String distance(double lat1, double lng1, double lat2, double lng2) {
		if (!hasPos(lat1, lng1) || !hasPos(lat2, lng2))
			return "0";
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return String.format(Locale.ROOT, "%.2f", 2 * 6371.0088 * Math.asin(Math.min(1, Math.sqrt(h))));
	}

	/** A JSON object from key/value pairs; scalar values become strings (null → ""), objects and arrays stay. */
	@SuppressWarnings("unchecked")
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.put(kv[i], v instanceof JSONObject || v instanceof JSONArray ? v : v == null ? "" : String.valueOf(v));
		}
		return o;
	}
}
