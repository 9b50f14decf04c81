/*
 * Registers task handlers on Backend over the Store's projects, entries and files. setProject
 * creates or edits a Project, and request adds an Entry in state 0. receive moves a pending entry
 * to state 1 (accepted, capped by regularNum) or state 2 (rejected). complete needs at least one
 * accepted entry and queues a push to each accepted entrant, and mark rates an accepted entrant of
 * a completed project once. Lists go through listOf, which skips deleted projects, filters and
 * sorts them, renders each with json for the caller and pages the rows with Backend.page.
 * enterPersons, tenderDetail and projectDetail set the ownerSeen, okaySeen and compSeen flags that
 * json reads for newCount and isNew.
 */
package backend;

import static backend.Backend.arg;
import static backend.Backend.status;
import static backend.Store.obj;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import backend.Store.Entry;
import backend.Store.Project;
import backend.Store.ProjectFile;
import backend.Store.User;

/** Tasks (悬赏): publish, attachments, lists, bidding, accept/reject, complete, delete, rating, adverts, share page. */
final class Projects {
	private static final String[] PROJECT_KEYS = {"proid", "makeUserid", "title", "money", "createTime", "endTime",
			"content", "regularNum", "requestNum", "okayNum", "serial", "proState", "posX", "posY", "account", "photo",
			"isEnter", "enterState", "vflag", "distance", "completeTime", "newCount", "isNew", "mark", "evaluation"};

	private final Backend b;

	Projects(Backend b) {
		this.b = b;
		b.on("getAllProjects", (p, up) -> allProjects(p));
		b.on("getAdvertList", (p, up) -> adverts());
		b.on("getProjects", (p, up) -> projects(p));
		b.on("setProject", (p, up) -> setProject(p));
		b.onUpload("proImage", this::attach);
		b.onUpload("proAudio", this::attach);
		b.on("getFiles", (p, up) -> files(p));
		b.on("requestProject", (p, up) -> request(p));
		b.on("getTenderProjectDetail", (p, up) -> tenderDetail(p));
		b.on("getProjectDetail", (p, up) -> projectDetail(p));
		b.on("getEnterPersons", (p, up) -> enterPersons(p));
		b.on("receivePerson", (p, up) -> receive(p));
		b.on("completeProject", (p, up) -> complete(p));
		b.on("deleteProject", (p, up) -> delete(p));
		b.on("setPersonMark", (p, up) -> mark(p));
		b.page("getShareUrl", this::sharePage);
	}

	private Store st() {
		return b.store;
	}

	/** A project as the user `me` at (lat, lng) sees it (§2.1). */
	private JSONObject json(Project pr, String me, double lat, double lng) {
		User owner = st().user(pr.owner);
		Entry mine = st().entry(pr.id, me);
		boolean isOwner = pr.owner.equals(me);
		long unseen = isOwner && !pr.completed ? st().entries(pr.id).stream().filter(e -> e.state != 2 && !e.ownerSeen).count() : 0;
		boolean isNew = mine != null && mine.state == 1 && !(pr.completed ? mine.compSeen : mine.okaySeen);
		return obj("proid", pr.id, "makeUserid", pr.owner, "title", pr.title, "money", pr.money,
				"createTime", Store.time(pr.createTime), "endTime", Store.time(pr.endTime), "content", pr.content,
				"regularNum", pr.regularNum, "requestNum", st().requestNum(pr), "okayNum", st().okayNum(pr),
				"serial", pr.serial, "proState", pr.completed ? "1" : "0", "posX", Store.pos(pr.lat), "posY", Store.pos(pr.lng),
				"account", owner.account, "photo", owner.photo, "vflag", owner.vflag,
				"isEnter", mine != null ? "1" : "0", "enterState", mine != null ? mine.state : "",
				"distance", Store.distance(lat, lng, pr.lat, pr.lng), "completeTime", Store.time(pr.completeTime),
				"newCount", unseen, "isNew", isNew ? "1" : "0",
				"mark", mine != null ? mine.mark : "", "evaluation", mine != null ? mine.evaluation : "");
	}

	private JSONObject listOf(Map<String, String> p, Predicate<Project> keep, Comparator<Project> order) {
		String me = arg(p, "userid");
		double lat = Store.toDouble(arg(p, "posX")), lng = Store.toDouble(arg(p, "posY"));
		List<JSONObject> rows = new ArrayList<>();
		st().projects.values().stream().filter(pr -> !pr.deleted).filter(keep).sorted(order)
				.forEach(pr -> rows.add(json(pr, me, lat, lng)));
		return Backend.page(rows, p);
	}

	private static final Comparator<Project> NEWEST = (x, y) -> Long.compare(Long.parseLong(y.id), Long.parseLong(x.id));
	private static final Comparator<Project> LAST_COMPLETED = Comparator.comparingLong((Project x) -> -x.completeTime).thenComparing(NEWEST);

	/** The hall: open, unexpired projects (the caller's own too: their detail hides the bid), newest first. */
	private JSONObject allProjects(Map<String, String> p) {
		long now = System.currentTimeMillis();
		return listOf(p, pr -> !pr.completed && pr.endTime > now, NEWEST);
	}

	private JSONObject projects(Map<String, String> p) {
		String me = arg(p, "userid");
		Predicate<Project> mine = pr -> pr.owner.equals(me);
		switch (arg(p, "type")) {
		case "1": // published, open
			return listOf(p, mine.and(pr -> !pr.completed), NEWEST);
		case "2": // published, completed
			return listOf(p, mine.and(pr -> pr.completed), LAST_COMPLETED);
		case "3": // entered, pending, open
			return listOf(p, pr -> !pr.completed && entryState(pr, me) == 0, NEWEST);
		case "4": // accepted, open
			return listOf(p, pr -> !pr.completed && entryState(pr, me) == 1, NEWEST);
		case "5": // accepted, completed
			return listOf(p, pr -> pr.completed && entryState(pr, me) == 1, LAST_COMPLETED);
		default:
			return Backend.list("0", List.of());
		}
	}

	private int entryState(Project pr, String userid) {
		Entry e = st().entry(pr.id, userid);
		return e == null ? -1 : e.state;
	}

	/** Publishes (proid "0") or edits (owner, still without entrants). */
	private JSONObject setProject(Map<String, String> p) {
		User u = st().user(arg(p, "userid"));
		String title = arg(p, "title").trim(), content = arg(p, "content").trim(), proid = arg(p, "proid").trim();
		BigDecimal money;
		try {
			money = new BigDecimal(arg(p, "money").trim());
		} catch (NumberFormatException e) {
			return status("0");
		}
		int regular = Store.toInt(arg(p, "regularNum"), 0);
		long end = Store.parseTime(arg(p, "endTime"));
		long now = System.currentTimeMillis();
		if (u == null || title.isEmpty() || content.isEmpty() || money.signum() < 0 || regular < 1 || end <= now)
			return status("0");
		Project pr;
		if (proid.isEmpty() || proid.equals("0")) {
			pr = new Project();
			pr.id = st().next("project");
			pr.owner = u.id;
			pr.createTime = now;
			pr.serial = String.format("XS%tY%<tm%<td-%04d", now, Long.parseLong(pr.id));
			st().projects.put(pr.id, pr);
		} else {
			pr = st().project(proid);
			if (pr == null || !pr.owner.equals(u.id) || pr.completed || st().requestNum(pr) > 0)
				return status("0");
		}
		pr.title = title;
		pr.content = content;
		pr.money = money.signum() == 0 ? "0" : money.stripTrailingZeros().toPlainString();
		pr.regularNum = String.valueOf(regular);
		pr.endTime = end;
		pr.lat = Store.toDouble(arg(p, "posX"));
		pr.lng = Store.toDouble(arg(p, "posY"));
		return obj("status", "1", "proid", pr.id);
	}

	private JSONObject attach(Map<String, String> p, String upload) throws IOException {
		Project pr = st().project(arg(p, "proid"));
		if (pr == null || !pr.owner.equals(arg(p, "userid")) || pr.completed)
			return status("0");
		boolean image = arg(p, "kind").equals("proImage");
		ProjectFile f = new ProjectFile();
		f.proid = pr.id;
		f.fileType = image ? "Image" : "Audio";
		f.fileUrl = b.keep(upload, "project", "p" + pr.id + "/" + st().next("file") + "_" + System.currentTimeMillis() + "."
				+ Backend.ext(upload, p.get("uploadfile"), image ? "jpg" : "mp3"));
		st().files.add(f);
		return obj("status", "1", "fileUrl", f.fileUrl);
	}

	private JSONObject files(Map<String, String> p) {
		Project pr = st().project(arg(p, "proid"));
		List<JSONObject> rows = new ArrayList<>();
		for (ProjectFile f : st().files)
			if (pr != null && f.proid.equals(pr.id))
				rows.add(obj("fileType", f.fileType, "fileUrl", f.fileUrl));
		return Backend.list(pr == null ? "0" : "1", rows);
	}

	/** Bid: "1" entered, "2" already entered, "0" refused (missing, closed, expired, own, rejected before). */
	private JSONObject request(Map<String, String> p) {
		User u = st().user(arg(p, "userid"));
		Project pr = st().project(arg(p, "proid"));
		if (u == null || pr == null || pr.completed || pr.endTime <= System.currentTimeMillis() || pr.owner.equals(u.id))
			return status("0");
		Entry e = st().entry(pr.id, u.id);
		if (e != null)
			return status(e.state == 2 ? "0" : "2");
		e = new Entry();
		e.proid = pr.id;
		e.userid = u.id;
		e.memo = arg(p, "memo").trim();
		e.lat = Store.toDouble(arg(p, "posX"));
		e.lng = Store.toDouble(arg(p, "posY"));
		e.enterTime = System.currentTimeMillis();
		st().entries.add(e);
		return status("1");
	}

	/** My bid memo; seeing it acknowledges an acceptance. */
	private JSONObject tenderDetail(Map<String, String> p) {
		Project pr = st().project(arg(p, "proid"));
		Entry e = pr == null ? null : st().entry(pr.id, arg(p, "userid"));
		if (e != null && e.state == 1 && !pr.completed)
			e.okaySeen = true;
		return obj("status", pr == null ? "0" : "1", "memo", e == null ? "" : e.memo);
	}

	/** One project for me; seeing it acknowledges a completion. */
	@SuppressWarnings("unchecked")
	private JSONObject projectDetail(Map<String, String> p) {
		String me = arg(p, "userid");
		Project pr = st().project(arg(p, "proid"));
		if (pr == null) {
			JSONObject o = status("0");
			for (String k : PROJECT_KEYS)
				o.put(k, "");
			return o;
		}
		Entry e = st().entry(pr.id, me);
		JSONObject o = json(pr, me, 0, 0);
		o.put("status", "1");
		if (e != null && e.state == 1 && pr.completed)
			e.compSeen = true;
		return o;
	}

	/** Entrants (§2.2): type 0 pending + accepted (marks them seen), type 2 accepted with ratings. */
	private JSONObject enterPersons(Map<String, String> p) {
		String me = arg(p, "userid"), type = arg(p, "type");
		Project pr = st().project(arg(p, "proid"));
		if (pr == null || !pr.owner.equals(me) || !type.equals("0") && !type.equals("2"))
			return Backend.list("0", List.of());
		List<JSONObject> rows = new ArrayList<>();
		for (Entry e : st().entries(pr.id)) {
			if (type.equals("0") ? e.state == 2 : e.state != 1)
				continue;
			User w = st().user(e.userid);
			rows.add(obj("personid", w.id, "memo", e.memo, "isEntered", e.state == 1 ? "1" : "0", "account", w.account,
					"photo", w.photo, "vflag", w.vflag, "sign", w.sign, "address", w.address,
					"isFriend", st().isFriend(me, w.id) ? "1" : "0", "allmark", st().allMark(w.id), "mark", e.mark,
					"evaluation", e.evaluation, "distance", Store.distance(pr.lat, pr.lng, e.lat, e.lng),
					"isChartting", st().canChat(me, w.id) ? "1" : "0"));
			if (type.equals("0"))
				e.ownerSeen = true;
		}
		return Backend.page(rows, p);
	}

	/** type 0 accept ("1", "-1" already, "0"), type 1 reject ("1", "-4" already, "0"). */
	private JSONObject receive(Map<String, String> p) {
		Project pr = st().project(arg(p, "proid"));
		String type = arg(p, "type");
		if (pr == null || !pr.owner.equals(arg(p, "userid")) || pr.completed)
			return status("0");
		Entry e = st().entry(pr.id, arg(p, "personid"));
		if (e == null)
			return status("0");
		if (type.equals("0")) {
			if (e.state == 1)
				return status("-1");
			if (e.state == 2 || st().okayNum(pr) >= Integer.parseInt(pr.regularNum))
				return status("0");
			e.state = 1;
			e.okaySeen = false;
			return status("1");
		}
		if (type.equals("1")) {
			if (e.state == 2)
				return status("-4");
			if (e.state == 1)
				return status("0");
			e.state = 2;
			return status("1");
		}
		return status("0");
	}

	private JSONObject complete(Map<String, String> p) {
		Project pr = st().project(arg(p, "proid"));
		if (pr == null || !pr.owner.equals(arg(p, "userid")))
			return status("0");
		if (pr.completed)
			return status("-1");
		if (st().okayNum(pr) == 0)
			return status("0");
		pr.completed = true;
		pr.completeTime = System.currentTimeMillis();
		for (Entry e : st().entries(pr.id))
			if (e.state == 1) {
				e.compSeen = false;
				st().push(e.userid, obj("kind", "notification", "title", "悬赏完成", "content", pr.title,
						"extras", obj("type", "11", "proid", pr.id)));
			}
		return status("1");
	}

	/** Only the owner, only while nobody is accepted; drops entries and attachments. */
	private JSONObject delete(Map<String, String> p) {
		Project pr = st().project(arg(p, "proid"));
		if (pr == null || !pr.owner.equals(arg(p, "userid")) || st().okayNum(pr) > 0)
			return status("0");
		pr.deleted = true;
		st().entries.removeIf(e -> e.proid.equals(pr.id));
		st().files.removeIf(f -> {
			if (f.proid.equals(pr.id))
				b.drop("project", f.fileUrl);
			return f.proid.equals(pr.id);
		});
		return status("1");
	}

	/** The owner rates an accepted worker of a completed project, once. */
	private JSONObject mark(Map<String, String> p) {
		Project pr = st().project(arg(p, "proid"));
		int mark = Store.toInt(arg(p, "mark"), 0);
		if (pr == null || !pr.owner.equals(arg(p, "userid")) || !pr.completed || mark < 1 || mark > 5)
			return status("0");
		Entry e = st().entry(pr.id, arg(p, "personid"));
		if (e == null || e.state != 1 || !e.mark.isEmpty())
			return status("0");
		e.mark = String.valueOf(mark);
		e.evaluation = arg(p, "evaluation").trim();
		e.evaluTime = System.currentTimeMillis();
		return status("1");
	}

	/** Bulletins from data/adverts.json, read now; every value sent as a string. */
	@SuppressWarnings("unchecked")
	private JSONObject adverts() throws IOException {
		Path f = Backend.dataDir().resolve("adverts.json");
		Object o = Files.exists(f) ? JSONValue.parse(Files.readString(f)) : null;
		JSONObject data = o instanceof JSONObject ? (JSONObject) o : new JSONObject();
		JSONArray rows = new JSONArray();
		if (data.get("result") instanceof JSONArray)
			for (Object a : (JSONArray) data.get("result")) {
				JSONObject ad = (JSONObject) a;
				rows.add(obj("title", ad.get("title"), "url", ad.get("url"), "content", ad.get("content"),
						"picture", ad.get("picture"), "type", ad.get("type")));
			}
		JSONObject reply = obj("status", o instanceof JSONObject ? "1" : "0", "viewTime", data.getOrDefault("viewTime", "3"));
		reply.put("result", rows);
		return reply;
	}

	private String sharePage(Map<String, String> q) {
		Project pr = st().project(arg(q, "proid"));
		if (pr == null)
			return null;
		User owner = st().user(pr.owner);
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(pr.title) + " - 悬赏</title></head><body><h1>" + esc(pr.title) + "</h1>"
				+ "<p>" + esc(pr.content).replace("\n", "<br>") + "</p><ul>"
				+ "<li>编号：" + esc(pr.serial) + "</li>"
				+ "<li>赏金：" + (pr.money.equals("0") ? "免费" : "￥ " + esc(pr.money) + " 元") + "</li>"
				+ "<li>人数：" + st().okayNum(pr) + " / " + esc(pr.regularNum) + "（投标 " + st().requestNum(pr) + "）</li>"
				+ "<li>发布者：" + esc(owner.account) + "</li>"
				+ "<li>截止：" + Store.time(pr.endTime) + "</li>"
				+ "<li>状态：" + (pr.completed ? "已完成" : "进行中") + "</li></ul></body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
