/*
 * Registers chat handlers on Backend. history pages a conversation newest first and marks the
 * viewer's received messages read. send and upload store a Message through add, which also queues
 * a push to the receiver, and fetch returns one message by id. Voice uploads take their file name
 * from mp3Seconds, which skips any ID3 tag, walks the MPEG frame headers and adds each frame's
 * samples divided by its sample rate.
 */
package backend;

import static backend.Backend.arg;
import static backend.Backend.status;
import static backend.Store.obj;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

import backend.Store.Message;
import backend.Store.User;

/** One-to-one chat: history, text messages, picture/voice messages, single fetch after a push. */
final class Chat {
	private static final String[] MESSAGE_KEYS = {"msgid", "senderid", "recvid", "fileType", "msgContent", "msgDate",
			"userPhoto", "personPhoto"};

	private final Backend b;

	Chat(Backend b) {
		this.b = b;
		b.on("getCharttingList", (p, up) -> history(p));
		b.on("sendMessage", (p, up) -> send(p));
		b.on("getMessage", (p, up) -> fetch(p));
		b.onUpload("chartImage", this::upload);
		b.onUpload("chartAudio", this::upload);
	}

	private Store st() {
		return b.store;
	}

	/** A message as `viewer` sees it (§2.6). */
	private JSONObject json(Message m, String viewer) {
		User me = st().user(viewer), other = st().user(m.sender.equals(viewer) ? m.recv : m.sender);
		return obj("msgid", m.id, "senderid", m.sender, "recvid", m.recv,
				"fileType", m.fileType, "msgContent", m.content, "msgDate", Store.time(m.date),
				"userPhoto", me == null ? "" : me.photo, "personPhoto", other == null ? "" : other.photo);
	}

	/** Both users exist, differ and neither blacklisted the other. */
	private boolean allowed(String sender, String recv) {
		return st().user(sender) != null && st().user(recv) != null && st().canChat(sender, recv);
	}

	private Message add(String sender, String recv, String fileType, String content, long date) {
		Message m = new Message();
		m.id = st().next("message");
		m.sender = sender;
		m.recv = recv;
		m.fileType = fileType;
		m.content = content;
		m.date = date;
		st().messages.put(m.id, m);
		st().push(recv, obj("kind", "message", "extras", obj("senderid", sender, "recvid", recv, "msgid", m.id)));
		return m;
	}

	/** Newest first, paged; reading marks the other side's messages read. */
	private JSONObject history(Map<String, String> p) {
		String me = arg(p, "userid"), other = arg(p, "personid");
		if (st().user(me) == null || st().user(other) == null)
			return Backend.list("0", List.of());
		List<Message> all = st().conversation(me, other);
		List<JSONObject> rows = new ArrayList<>();
		for (int i = all.size() - 1; i >= 0; i--) {
			Message m = all.get(i);
			if (m.recv.equals(me))
				m.read = true;
			rows.add(json(m, me));
		}
		return Backend.page(rows, p);
	}

	private JSONObject send(Map<String, String> p) {
		String sender = arg(p, "senderid"), recv = arg(p, "recvid"), text = arg(p, "message");
		if (text.trim().isEmpty() || !allowed(sender, recv))
			return status("0");
		Message m = add(sender, recv, "Text", text, System.currentTimeMillis());
		return obj("status", "1", "msgid", m.id);
	}

	@SuppressWarnings("unchecked")
	private JSONObject fetch(Map<String, String> p) {
		Message m = st().messages.get(arg(p, "msgid"));
		if (m == null || !m.sender.equals(arg(p, "senderid")) || !m.recv.equals(arg(p, "recvid"))) {
			JSONObject o = status("0");
			for (String k : MESSAGE_KEYS)
				o.put(k, "");
			return o;
		}
		m.read = true;
		JSONObject o = json(m, m.recv);
		o.put("status", "1");
		return o;
	}

	/** Picture or voice: stored under files/chartting/<day>/ and sent as a message by the server itself. */
	private JSONObject upload(Map<String, String> p, String upload) throws IOException {
		String sender = arg(p, "userid"), recv = arg(p, "personid");
		if (!allowed(sender, recv))
			return status("0");
		long now = System.currentTimeMillis();
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date(now)) + "/";
		boolean image = arg(p, "kind").equals("chartImage");
		String name = image ? day + now + "_" + sender + "_" + recv + "." + Backend.ext(upload, p.get("uploadfile"), "jpg")
				// the client shows a voice length only for <seconds>_a_b_c names
				: day + mp3Seconds(Files.readAllBytes(Paths.get(upload))) + "_" + sender + "_" + recv + "_" + now + ".mp3";
		b.keep(upload, "chartting", name);
		Message m = add(sender, recv, image ? "Image" : "Audio", name, now);
		return obj("status", "1", "chartFile", name, "msgid", m.id);
	}

	private static final int[] KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
	private static final int[] RATES = {44100, 48000, 32000};

	/** Play time of an MPEG audio layer III stream, summed over its frames (rounded seconds). */
	static long mp3Seconds(byte[] b) {
		int i = 0;
		if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3')
			i = 10 + ((b[6] & 0x7F) << 21 | (b[7] & 0x7F) << 14 | (b[8] & 0x7F) << 7 | (b[9] & 0x7F));
		double seconds = 0;
		while (i + 4 <= b.length) {
			int h = (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
			int version = h >>> 19 & 3, layer = h >>> 17 & 3, rate = h >>> 12 & 15, freq = h >>> 10 & 3;
			if ((h & 0xFFE00000) != 0xFFE00000 || version == 1 || layer != 1 || rate == 0 || rate == 15 || freq == 3) {
				i++;
				continue;
			}
			boolean v1 = version == 3;
			int hz = RATES[freq] >> (v1 ? 0 : version == 2 ? 1 : 2), samples = v1 ? 1152 : 576;
			int bits = (v1 ? KBPS_V1 : KBPS_V2)[rate] * 1000;
			seconds += (double) samples / hz;
			i += samples / 8 * bits / hz + (h >>> 9 & 1);
		}
		return Math.round(seconds);
	}
}
