/*
 * Serves the account actions of the backend replacement. The constructor registers each action
 * name with the Backend, and each handler reads string arguments and answers a JSON object
 * carrying a status code. State lives in the shared Store reached through b.store, and the
 * handlers change it in place. Phone codes and email links need an order of calls: sendCode or
 * bindEmail stores a code or token first, and bindPhone, setNewPass or verifyEmail later consume
 * it. ID-number binding and card-photo uploads both end in review, which marks a user verified
 * once the number and both photos are set.
 */
package backend;

import static backend.Backend.arg;
import static backend.Backend.status;
import static backend.Store.obj;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import backend.Store.Entry;
import backend.Store.Feedback;
import backend.Store.Message;
import backend.Store.PhoneCode;
import backend.Store.Project;
import backend.Store.User;

/** Login, registration, profile, phone/email/ID-card binding, counters, version, person detail, feedback. */
final class Accounts {
	/**
	 * Ten minutes in milliseconds: a code sent at time t is accepted by useCode until t + 600000.
	 */
	private static final long CODE_TTL = 10 * 60 * 1000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Backend b;

	Accounts(Backend b) {
		this.b = b;
		// The three upload actions share uploadPhoto, which branches on the kind argument, not on
		// which action was called.
		b.on("logon", (p, up) -> logon(p));
		b.on("registerUser", (p, up) -> register(p));
		b.on("getNewCount", (p, up) -> newCount(p));
		b.on("bindPassword", (p, up) -> bindPassword(p));
		b.on("getPhoneCode", (p, up) -> sendCode(p, "bind"));
		b.on("getCodeForPass", (p, up) -> sendCode(p, "resetPass"));
		b.on("bindPhone", (p, up) -> bindPhone(p));
		b.on("setNewPass", (p, up) -> setNewPass(p));
		b.on("bindEmail", (p, up) -> bindEmail(p));
		b.page("verifyEmail", this::verifyEmail);
		b.on("isBindedEmail", (p, up) -> isBindedEmail(p));
		b.on("bindCardNo", (p, up) -> bindCardNo(p));
		b.on("bindAddressSign", (p, up) -> bindAddressSign(p));
		b.onUpload("userPhoto", this::uploadPhoto);
		b.onUpload("cardPhoto", this::uploadPhoto);
		b.onUpload("cardPhotoBack", this::uploadPhoto);
		b.on("getNewVersion", (p, up) -> newVersion());
		b.on("getDetailPerson", (p, up) -> detailPerson(p));
		b.on("getHistory", (p, up) -> history(p));
		b.on("setFeedBack", (p, up) -> setFeedback(p));
		b.on("getFeedBack", (p, up) -> getFeedback(p));
	}

	private Store st() {
		return b.store;
	}

	private User user(Map<String, String> p) {
		return st().user(arg(p, "userid"));
	}

	/**
	 * With a null user every profile field is an empty string, so a failed login still sends the
	 * full set of keys.
	 */
	private static JSONObject userJson(User u, String status, String result1) {
		boolean ok = u != null;
		return obj("status", status, "result1", result1, "userid", ok ? u.id : "", "account", ok ? u.account : "",
				"photo", ok ? u.photo : "", "sign", ok ? u.sign : "", "address", ok ? u.address : "",
				"email", ok ? u.email : "", "phoneNum", ok ? u.phoneNum : "", "cardNum", ok ? u.cardNum : "",
				"cardPhoto", ok ? u.cardPhoto : "", "cardPhotoBack", ok ? u.cardPhotoBack : "", "vflag", ok ? u.vflag : "");
	}

	/**
	 * result1 is 2 for an unknown account, 3 for a wrong password and 0 on success. The lookup
	 * matches the trimmed account exactly, while register refuses names case-insensitively. So
	 * after registering "Bob", "bob" can neither register nor log in.
	 */
	private JSONObject logon(Map<String, String> p) {
		String account = arg(p, "account").trim();
		User u = st().userWhere(x -> x.account.equals(account));
		if (u == null)
			return userJson(null, "0", "2");
		if (!u.password.equals(arg(p, "password")))
			return userJson(null, "0", "3");
		return userJson(u, "1", "0");
	}

	private JSONObject register(Map<String, String> p) {
		// The password is not trimmed. The reply is 0 for empty input, -1 if the account exists in
		// any letter case, and 1 on success.
		String account = arg(p, "account").trim(), password = arg(p, "password");
		if (account.isEmpty() || password.isEmpty())
			return status("0");
		if (st().userWhere(x -> x.account.equalsIgnoreCase(account)) != null)
			return status("-1");
		User u = new User();
		u.id = st().next("user");
		u.account = account;
		u.password = password;
		u.regTime = System.currentTimeMillis();
		st().users.put(u.id, u);
		return status("1");
	}

	/** The five badges of §7, computed from the seen flags. */
	private JSONObject newCount(Map<String, String> p) {
		User u = user(p);
		if (u == null)
			return status("0");
		// enter counts unseen entries whose state is not 2 on the user's own unfinished projects.
		// okay counts the user's unseen state-1 entries on unfinished projects, and comp counts
		// the same on completed ones. Entries whose project is gone are skipped.
		int enter = 0, okay = 0, comp = 0, fb = 0, msg = 0;
		for (Entry e : st().entries) {
			Project pr = st().project(e.proid);
			if (pr == null)
				continue;
			if (pr.owner.equals(u.id) && !pr.completed && e.state != 2 && !e.ownerSeen)
				enter++;
			if (e.userid.equals(u.id) && e.state == 1 && !pr.completed && !e.okaySeen)
				okay++;
			if (e.userid.equals(u.id) && e.state == 1 && pr.completed && !e.compSeen)
				comp++;
		}
		// Only replies (echo) count, until getFeedback marks them seen.
		for (Feedback f : st().feedback)
			if (f.userid.equals(u.id) && f.echo && !f.seen)
				fb++;
		for (Message m : st().messages.values())
			if (m.recv.equals(u.id) && !m.read)
				msg++;
		return obj("status", "1", "enterNewCount", enter, "okayNewCount", okay, "compNewCount", comp,
				"feedbackNewCount", fb, "msgNewCount", msg);
	}

	private JSONObject bindPassword(Map<String, String> p) {
		User u = user(p);
		String pw = arg(p, "password");
		// The old password must match exactly, and an empty new one is refused.
		if (u == null || pw.isEmpty() || !u.password.equals(arg(p, "oldpassword")))
			return status("0");
		u.password = pw;
		return status("1");
	}

	// ---- phone codes (SMS stand-in: the code is logged and kept for lastSmsCode) --------------------

	private static boolean validPhone(String phone) {
		// Exactly eleven digits and nothing else, so a ten-digit string fails.
		return phone.matches("\\d{11}");
	}

	private JSONObject sendCode(Map<String, String> p, String purpose) {
		String phone = arg(p, "phoneNum").trim();
		// && binds tighter than ||, so only resetPass requires the number to belong to a user. A
		// bind code can be sent to any valid number; bindPhone checks whether it is taken.
		if (!validPhone(phone) || purpose.equals("resetPass") && st().userWhere(x -> x.phoneNum.equals(phone)) == null)
			return status("0");
		PhoneCode c = new PhoneCode();
		// Zero-padded to four digits: nextInt giving 42 yields "0042".
		c.code = String.format("%04d", RANDOM.nextInt(10000));
		c.expiry = System.currentTimeMillis() + CODE_TTL;
		// The key joins purpose and phone, so a bind code cannot reset a password. A new request
		// overwrites the earlier code, and sms keeps the last code sent to each phone.
		st().codes.put(purpose + "/" + phone, c);
		st().sms.put(phone, c.code);
		System.out.println("SMS to " + phone + ": " + c.code);
		return status("1");
	}

	/** Checks and consumes a code. */
	private boolean useCode(String purpose, String phone, String code) {
		PhoneCode c = st().codes.get(purpose + "/" + phone);
		// A wrong guess leaves the code in place until it expires; only a match removes it. The
		// submitted code is trimmed before the comparison.
		if (c == null || c.expiry < System.currentTimeMillis() || !c.code.equals(code.trim()))
			return false;
		st().codes.remove(purpose + "/" + phone);
		return true;
	}

	private JSONObject bindPhone(Map<String, String> p) {
		User u = user(p);
		String phone = arg(p, "phoneNum").trim();
		// The checks run in this order so that the code is consumed only after the number passes
		// every other check. A user re-binding their own number also gets -1.
		if (!validPhone(phone))
			return status("-3");
		if (u == null)
			return status("0");
		if (st().userWhere(x -> x.phoneNum.equals(phone)) != null)
			return status("-1");
		if (!useCode("bind", phone, arg(p, "phoneCode")))
			return status("-2");
		u.phoneNum = phone;
		return status("1");
	}

	private JSONObject setNewPass(Map<String, String> p) {
		String phone = arg(p, "phoneNum").trim(), pw = arg(p, "newPass");
		// An empty number matches no one and gives -1.
		User u = st().userWhere(x -> !phone.isEmpty() && x.phoneNum.equals(phone));
		if (u == null)
			return status("-1");
		// Short-circuit: with an empty new password the code is not consumed.
		if (pw.isEmpty() || !useCode("resetPass", phone, arg(p, "phoneCode")))
			return status("0");
		u.password = pw;
		return status("1");
	}

	// ---- email (mail stand-in: the link is logged and kept for lastEmailLink) -----------------------

	private JSONObject bindEmail(Map<String, String> p) {
		User u = user(p);
		String email = arg(p, "email").trim();
		if (u == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return status("0");
		// Only an address already verified by any user blocks the request, the caller's own
		// verified address included.
		if (st().userWhere(x -> x.emailStatus.equals("1") && x.email.equalsIgnoreCase(email)) != null)
			return status("-1");
		// The email changes only when the link is opened. A new request replaces the pending
		// address and the token, so older links stop working.
		u.pendingEmail = email;
		// Masking the sign bit keeps the hex token non-negative.
		u.emailToken = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
		String link = b.baseUrl() + "xuanshang_api/verifyEmail?userid=" + u.id + "&token=" + u.emailToken;
		st().mails.put(email, link);
		System.out.println("Mail to " + email + ": " + link);
		return status("1");
	}

	private String verifyEmail(Map<String, String> q) {
		User u = st().user(arg(q, "userid"));
		// Re-checks that no one verified the address in the meantime. On success the token is
		// cleared, so each link works once.
		boolean ok = u != null && !u.emailToken.isEmpty() && u.emailToken.equals(arg(q, "token"))
				&& st().userWhere(x -> x.emailStatus.equals("1") && x.email.equalsIgnoreCase(u.pendingEmail)) == null;
		if (ok) {
			u.email = u.pendingEmail;
			u.emailStatus = "1";
			u.pendingEmail = u.emailToken = "";
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>悬赏</title></head><body><p>"
				+ (ok ? "邮箱验证成功！" : "验证链接无效或已过期。") + "</p></body></html>";
	}

	private JSONObject isBindedEmail(Map<String, String> p) {
		User u = user(p);
		if (u == null)
			return obj("status", "0", "emailStatus", "0", "email", "", "vFlag", "0", "cardNum", "");
		return obj("status", "1", "emailStatus", u.emailStatus, "email", u.email, "vFlag", u.vflag, "cardNum", u.cardNum);
	}

	// ---- ID card --------------------------------------------------------------------------------

	private JSONObject bindCardNo(Map<String, String> p) {
		User u = user(p);
		// Upper-casing lets a trailing x match X. The number must be 17 digits plus a digit or X,
		// or exactly 15 digits.
		String no = arg(p, "cardno").trim().toUpperCase();
		// Once vflag is 1, the number can no longer change.
		if (u == null || u.vflag.equals("1") || !no.matches("\\d{17}[\\dX]|\\d{15}"))
			return status("0");
		// x != u lets the user resubmit their own number.
		if (st().userWhere(x -> x != u && x.cardNum.equals(no)) != null)
			return status("-1");
		u.cardNum = no;
		review(u);
		return status("1");
	}

	/** Automatic review: verified once number and both photos are there. */
	private static void review(User u) {
		if (!u.cardNum.isEmpty() && !u.cardPhoto.isEmpty() && !u.cardPhotoBack.isEmpty())
			u.vflag = "1";
	}

	private JSONObject uploadPhoto(Map<String, String> p, String upload) throws IOException {
		User u = user(p);
		String kind = arg(p, "kind");
		// Card photos are locked after verification, but the profile photo is not: the test reads
		// (!userPhoto && verified).
		if (u == null || !kind.equals("userPhoto") && u.vflag.equals("1"))
			return status("0");
		// The file name joins user id, kind and the current time. The extension comes from
		// Backend.ext, with jpg as its fallback.
		String name = b.keep(upload, "user", "u" + u.id + "_" + kind + "_" + System.currentTimeMillis() + "."
				+ Backend.ext(upload, p.get("uploadfile"), "jpg"));
		String old;
		switch (kind) {
		case "userPhoto":
			old = u.photo;
			u.photo = name;
			break;
		case "cardPhoto":
			old = u.cardPhoto;
			u.cardPhoto = name;
			break;
		// Any kind other than the first two, an empty one included, replaces the back photo.
		default:
			old = u.cardPhotoBack;
			u.cardPhotoBack = name;
		}
		// The earlier file is dropped only after the new one is kept.
		if (!old.isEmpty())
			b.drop("user", old);
		if (kind.equals("userPhoto"))
			return obj("status", "1", "userPhoto", name);
		review(u);
		return obj("status", "1", "cardPhoto", name, kind, name); // the client reads "cardPhoto" for both sides
	}

	private JSONObject bindAddressSign(Map<String, String> p) {
		User u = user(p);
		if (u == null)
			return status("0");
		u.address = arg(p, "address").trim();
		u.sign = arg(p, "sign").trim();
		return status("1");
	}

	/** From setVersion, else data/version.json read now. */
	private JSONObject newVersion() throws IOException {
		// A version set in the store wins. Otherwise version.json is read on each call, and a
		// missing file or non-object content gives status 0 with empty fields.
		JSONObject v = st().version;
		if (v == null) {
			Path f = Backend.dataDir().resolve("version.json");
			Object o = Files.exists(f) ? JSONValue.parse(Files.readString(f)) : null;
			if (!(o instanceof JSONObject))
				return obj("status", "0", "version", "", "path", "");
			v = (JSONObject) o;
		}
		return obj("status", "1", "version", v.get("version"), "path", v.get("path"));
	}

	// ---- other people ---------------------------------------------------------------------------

	private JSONObject detailPerson(Map<String, String> p) {
		String me = arg(p, "userid");
		User o = st().user(arg(p, "personid"));
		if (o == null)
			return obj("status", "0", "personid", "", "account", "", "photo", "", "sign", "", "vflag", "0", "address", "",
					"allProject", "0", "allMark", "0", "isFriend", "0", "isChartting", "0");
		// isFriend and isChartting are judged from the caller's userid toward the person.
		return obj("status", "1", "personid", o.id, "account", o.account, "photo", o.photo, "sign", o.sign,
				"vflag", o.vflag, "address", o.address, "allProject", st().allProject(o.id), "allMark", st().allMark(o.id),
				"isFriend", st().isFriend(me, o.id) ? "1" : "0", "isChartting", st().canChat(me, o.id) ? "1" : "0");
	}

	/** Evaluations the person received, newest first. */
	private JSONObject history(Map<String, String> p) {
		String person = arg(p, "personid");
		List<Entry> rated = new ArrayList<>();
		// Rated means a non-empty mark. Entries whose project was deleted are left out, so the
		// project lookup below cannot return null.
		for (Entry e : st().entries)
			if (e.userid.equals(person) && !e.mark.isEmpty() && st().project(e.proid) != null)
				rated.add(e);
		// Comparing y to x sorts by descending evaluTime.
		rated.sort((x, y) -> Long.compare(y.evaluTime, x.evaluTime));
		List<JSONObject> rows = new ArrayList<>();
		for (Entry e : rated) {
			Project pr = st().project(e.proid);
			rows.add(obj("proid", pr.id, "title", pr.title, "content", pr.content, "evaluation", e.evaluation,
					"evaluTime", Store.time(e.evaluTime), "mark", e.mark));
		}
		return Backend.page(rows, p);
	}

	// ---- feedback -------------------------------------------------------------------------------

	private JSONObject setFeedback(Map<String, String> p) {
		User u = user(p);
		String text = arg(p, "feedback").trim();
		if (u == null || text.isEmpty())
			return status("0");
		addFeedback(u.id, text, false);
		return status("1");
	}

	/**
	 * Used to answer a user's feedback. It refuses unknown users and blank text and stores the
	 * trimmed text as an echo, which newCount counts until getFeedback runs.
	 */
	boolean reply(String userid, String content) {
		if (st().user(userid) == null || content == null || content.trim().isEmpty())
			return false;
		addFeedback(userid, content.trim(), true);
		return true;
	}

	private void addFeedback(String userid, String content, boolean echo) {
		Feedback f = new Feedback();
		f.id = st().next("feedback");
		f.userid = userid;
		f.content = content;
		f.echo = echo;
		f.time = System.currentTimeMillis();
		st().feedback.add(f);
	}

	/** The user's thread, newest first; opening it marks the replies seen. */
	private JSONObject getFeedback(Map<String, String> p) {
		String me = arg(p, "userid");
		List<JSONObject> rows = new ArrayList<>();
		// addFeedback appends in arrival order, so walking backwards gives newest first.
		for (int i = st().feedback.size() - 1; i >= 0; i--) {
			Feedback f = st().feedback.get(i);
			if (f.userid.equals(me)) {
				// Every item of the thread is marked, the user's own included, and the whole
				// thread is marked before Backend.page picks which rows to return.
				f.seen = true;
				rows.add(obj("id", f.id, "isEcho", f.echo ? "1" : "0", "content", f.content, "inputTime", Store.time(f.time)));
			}
		}
		return Backend.page(rows, p);
	}
}
