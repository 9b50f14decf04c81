/*
 * Holds one chat message. setPropertys fills it from a JSON record, and setFileType(int) maps a
 * numeric chat type to the same strings the JSON uses. It also carries two UI flags, upload and
 * playback, that are not parsed from JSON.
 */
package org.selrivo.items;

import org.json.simple.JSONObject;

/**
 * 聊天消息
 * fileType: "Text" / "Image" / "Audio"
 */
public class MessageItem {
	// chattingActivity.MSG_TYPE_VOICE / MSG_TYPE_PICTURE
	private static final int TYPE_AUDIO = 1;
	/**
	 * Any int other than these two, including 0, is treated as text by setFileType.
	 */
	private static final int TYPE_IMAGE = 2;

	private String senderIdx = "";
	private String recvIdx = "";
	private String fileType = "";
	private String msgContent = "";
	private String msgDate = "";
	private String userPhoto = "";
	private String personPhoto = "";

	private boolean beingUpload = false;	// 上传中 (现有代码从未设置)
	/**
	 * Changed only through setPlaying, never by setPropertys.
	 */
	private boolean playing = false;

	public void setPropertys(JSONObject obj) {
		if (obj != null) {
			this.setSenderIdx(getString(obj, "senderid", ""));
			this.setRecvIdx(getString(obj, "recvid", ""));
			this.fileType = getString(obj, "fileType", "Text");	// 无类型的消息按文本显示
			this.setMsgContent(getString(obj, "msgContent", ""));
			this.setMsgDate(getString(obj, "msgDate", ""));
			this.setUserPhoto(getString(obj, "userPhoto", ""));
			// personPhoto has no setter, so setPropertys is the only way to fill it.
			this.personPhoto = getString(obj, "personPhoto", "");
		}
	}

	/**
	 * def is returned only for a missing or null key. An empty "fileType" string therefore stays
	 * empty instead of becoming "Text".
	 */
	private static String getString(JSONObject obj, String key, String def) {
		String value = (String) obj.get(key);
		return (value == null) ? def : value;
	}

	public String getSenderIdx() {
		return senderIdx;
	}

	public void setSenderIdx(String senderIdx) {
		this.senderIdx = senderIdx;
	}

	public void setRecvIdx(String recvIdx) {
		this.recvIdx = recvIdx;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public String getPersonPhoto() {
		return personPhoto;
	}

	/**
	 * "Text" / "Image" / "Audio"
	 */
	public String getFileType() {
		return fileType;
	}

	/**
	 * chattingActivity 的 MSG_TYPE_TEXT(0) / MSG_TYPE_VOICE(1) / MSG_TYPE_PICTURE(2)
	 */
	public void setFileType(int type) {
		// For example, 1 gives "Audio", 2 gives "Image", and 0 or any unknown value gives "Text".
		switch (type) {
		case TYPE_AUDIO:
			this.fileType = "Audio";
			break;
		case TYPE_IMAGE:
			this.fileType = "Image";
			break;
		default:
			this.fileType = "Text";
			break;
		}
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getMsgDate() {
		return msgDate;
	}

	public void setMsgDate(String msgDate) {
		this.msgDate = msgDate;
	}

	public boolean isBeingUpload() {
		return beingUpload;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
}
