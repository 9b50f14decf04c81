/*
 * Registers contact handlers on Backend over the Store's friendRequests, groups and contacts maps.
 * Accepting a request from the other side puts the accepter's contact for the requester in group
 * 1, and the reverse one too unless Store.isFriend already reports it. groupsOf lists the built-in
 * groups, with ids 1 up to their count, ahead of the user's custom groups. Removing a custom group
 * moves its members to group 1. Contacts are keyed owner/person with one groupid each, so a person
 * sits in at most one of an owner's groups.
 */
package backend;

import static backend.Backend.arg;
import static backend.Backend.status;
import static backend.Store.obj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import backend.Store.Contact;
import backend.Store.Group;
import backend.Store.Message;
import backend.Store.User;

/** Friend requests, groups (1 我的好友, 2 陌生人, 3 黑名单 built in; custom ≥ 4), members, search. */
final class Friends {
	private static final int SEARCH_LIMIT = 50;

	private final Backend b;

	Friends(Backend b) {
		this.b = b;
		b.on("settingFriend", (p, up) -> settingFriend(p));
		b.on("getGroupList", (p, up) -> groupList(p));
		b.on("addGroup", (p, up) -> addGroup(p));
		b.on("delGroup", (p, up) -> delGroup(p));
		b.on("getPersonsInGroup", (p, up) -> members(p));
		b.on("delInGroup", (p, up) -> delInGroup(p));
		b.on("changeGroup", (p, up) -> changeGroup(p));
		b.on("searchPerson", (p, up) -> search(p));
		b.on("addInGroup", (p, up) -> addInGroup(p));
	}

	private Store st() {
		return b.store;
	}

	private void putContact(String owner, String person, String groupid) {
		Contact c = st().contact(owner, person);
		if (c == null) {
			c = new Contact();
			c.owner = owner;
			c.person = person;
			c.addTime = System.currentTimeMillis();
			st().contacts.put(owner + "/" + person, c);
		}
		c.groupid = groupid;
	}

	/** Request ("1"), accept a pending request the other way ("1"), already friends ("2"), already asked ("-1"). */
	private JSONObject settingFriend(Map<String, String> p) {
		String me = arg(p, "userid"), other = arg(p, "personid");
		if (st().user(me) == null || st().user(other) == null || me.equals(other))
			return status("0");
		if (st().isFriend(me, other))
			return status("2");
		if (st().friendRequests.containsKey(me + "/" + other))
			return status("-1");
		if (st().friendRequests.remove(other + "/" + me) != null) {
			putContact(me, other, "1");
			if (!st().isFriend(other, me))
				putContact(other, me, "1");
			return status("1");
		}
		st().friendRequests.put(me + "/" + other, System.currentTimeMillis());
		return status("1");
	}

	/** The user's groups, custom ones ordered; null when the user is unknown. */
	private List<Group> groupsOf(String owner) {
		if (st().user(owner) == null)
			return null;
		List<Group> r = new ArrayList<>();
		for (int i = 0; i < Store.BUILTIN_GROUPS.length; i++) {
			Group g = new Group();
			g.id = String.valueOf(i + 1);
			g.owner = owner;
			g.title = Store.BUILTIN_GROUPS[i];
			g.order = i + 1;
			r.add(g);
		}
		st().groups.values().stream().filter(g -> g.owner.equals(owner)).sorted(Comparator.comparingInt(g -> g.order))
				.forEach(r::add);
		return r;
	}

	private List<Contact> membersOf(String owner, String groupid) {
		List<Contact> r = new ArrayList<>();
		for (Contact c : st().contacts.values())
			if (c.owner.equals(owner) && c.groupid.equals(groupid))
				r.add(c);
		return r;
	}

	@SuppressWarnings("unchecked")
	private JSONObject groupList(Map<String, String> p) {
		String me = arg(p, "userid");
		List<Group> groups = groupsOf(me);
		if (groups == null)
			return Backend.list("0", List.of());
		JSONArray counts = new JSONArray(), sums = new JSONArray();
		List<JSONObject> rows = new ArrayList<>();
		for (Group g : groups) {
			List<Contact> members = membersOf(me, g.id);
			int unread = members.stream().mapToInt(c -> st().unread(c.person, me)).sum();
			rows.add(obj("groupid", g.id, "userid", me, "groupOrder", g.order, "title", g.title));
			counts.add(obj("groupid", g.id, "manCount", members.size()));
			sums.add(obj("groupid", g.id, "newSum", unread));
		}
		JSONObject o = Backend.list("1", rows);
		o.put("counts", counts);
		o.put("sums", sums);
		return o;
	}

	private JSONObject addGroup(Map<String, String> p) {
		String me = arg(p, "userid"), title = arg(p, "groupTitle").trim();
		List<Group> groups = groupsOf(me);
		if (groups == null || title.isEmpty() || groups.stream().anyMatch(g -> g.title.equals(title)))
			return status("0");
		Group g = new Group();
		g.id = st().next("group");
		g.owner = me;
		g.title = title;
		g.order = groups.get(groups.size() - 1).order + 1;
		st().groups.put(g.id, g);
		return obj("status", "1", "groupid", g.id);
	}

	/** Custom groups only; their members move to group 1. */
	private JSONObject delGroup(Map<String, String> p) {
		String me = arg(p, "userid");
		Group g = st().groups.get(arg(p, "groupid"));
		if (g == null || !g.owner.equals(me))
			return status("0");
		for (Contact c : membersOf(me, g.id))
			c.groupid = "1";
		st().groups.remove(g.id);
		return status("1");
	}

	/** A contact row (§2.9) for the owner; also used for search hits (groupid ""). */
	private JSONObject person(String me, User u, String groupid) {
		Message last = null;
		for (Message m : st().conversation(me, u.id))
			last = m;
		return obj("userid", me, "personid", u.id, "groupid", groupid, "account", u.account, "photo", u.photo,
				"msgDate", last == null ? "" : Store.time(last.date), "isChartting", st().canChat(me, u.id) ? "1" : "0",
				"isNew", st().unread(u.id, me), "phoneNum", u.phoneNum);
	}

	/** All members (the client only asks page 0), latest conversation first. */
	private JSONObject members(Map<String, String> p) {
		String me = arg(p, "userid"), groupid = arg(p, "groupid");
		if (st().user(me) == null || !st().ownsGroup(me, groupid))
			return Backend.list("0", List.of());
		List<JSONObject> rows = new ArrayList<>();
		for (Contact c : membersOf(me, groupid))
			rows.add(person(me, st().user(c.person), groupid));
		rows.sort(Comparator.comparing((JSONObject o) -> (String) o.get("msgDate")).reversed());
		return Backend.list("1", rows);
	}

	private JSONObject delInGroup(Map<String, String> p) {
		String me = arg(p, "userid"), other = arg(p, "personid");
		Contact c = st().contact(me, other);
		if (c == null || !c.groupid.equals(arg(p, "groupid")))
			return status("0");
		st().contacts.remove(me + "/" + other);
		return status("1");
	}

	private JSONObject changeGroup(Map<String, String> p) {
		String me = arg(p, "userid"), other = arg(p, "personid"), groupid = arg(p, "groupid");
		if (st().user(me) == null || st().user(other) == null || me.equals(other) || !st().ownsGroup(me, groupid))
			return status("0");
		putContact(me, other, groupid);
		return status("1");
	}

	/** Users outside all my groups whose account or phone contains the text (all of them for ""). */
	private JSONObject search(Map<String, String> p) {
		String me = arg(p, "userid"), text = arg(p, "personData").trim().toLowerCase();
		if (st().user(me) == null)
			return Backend.list("0", List.of());
		List<JSONObject> rows = new ArrayList<>();
		for (User u : st().users.values())
			if (rows.size() < SEARCH_LIMIT && !u.id.equals(me) && st().contact(me, u.id) == null
					&& (u.account.toLowerCase().contains(text) || u.phoneNum.contains(text)))
				rows.add(person(me, u, ""));
		return Backend.list("1", rows);
	}

	private JSONObject addInGroup(Map<String, String> p) {
		String me = arg(p, "userid"), other = arg(p, "personid"), groupid = arg(p, "groupid");
		if (st().user(me) == null || st().user(other) == null || me.equals(other) || st().contact(me, other) != null
				|| !st().ownsGroup(me, groupid))
			return status("0");
		putContact(me, other, groupid);
		return status("1");
	}
}
