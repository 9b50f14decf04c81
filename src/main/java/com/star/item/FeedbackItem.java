/*
 * Holds one feedback entry parsed from a JSON object. setPropertys copies three string fields and
 * turns each missing key into an empty string; a null object leaves the current values unchanged.
 */
package com.star.item;

import org.json.simple.JSONObject;

/**
 * 意见反馈 (getFeedBack)
 * isEcho: "0" 用户自己的反馈, 其他 系统回复
 */
public class FeedbackItem {
	private String isEcho = "";
	private String content = "";
	private String inputTime = "";

	public void setPropertys(JSONObject obj) {
		if (obj != null) {
			this.setIsEcho(getString(obj, "isEcho"));
			this.setContent(getString(obj, "content"));
			this.setInputTime(getString(obj, "inputTime"));
		}
	}

	private static String getString(JSONObject obj, String key) {
		// The cast expects a string under the key. A number or other JSON type there raises
		// ClassCastException instead of falling back to an empty string.
		String value = (String) obj.get(key);
		return (value == null) ? "" : value;
	}

	public String getIsEcho() {
		return isEcho;
	}

	public void setIsEcho(String isEcho) {
		this.isEcho = isEcho;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getInputTime() {
		return inputTime;
	}

	public void setInputTime(String inputTime) {
		this.inputTime = inputTime;
	}
}
