/*
 * Holds one finished reward task and its evaluation, parsed from JSON by setPropertys. Text fields
 * default to empty strings, and the mark defaults to "0" so it reads as a number.
 */
package com.star.item;

import org.json.simple.JSONObject;

/**
 * 某人完成的悬赏及评价 (getHistory)
 */
public class OtherManEvaluateItem {
	private String title = "";
	private String content = "";
	private String evaluation = "";
	private String evaluTime = "";
	private String mark = "0";

	public void setPropertys(JSONObject obj) {
		if (obj != null) {
			this.setTitle(getString(obj, "title", ""));
			this.setContent(getString(obj, "content", ""));
			this.setEvaluation(getString(obj, "evaluation", ""));
			this.setEvaluTime(getString(obj, "evaluTime", ""));
			String m = getString(obj, "mark", "0");
			// Unlike the other fields, a blank mark is also replaced. A missing value, "" and "  "
			// all become "0", while " 4" is kept with its spaces.
			this.setMark(m.trim().equals("") ? "0" : m);	// Integer.parseInt
		}
	}

	/**
	 * def is returned only for a missing or null key; every other value passes through unchanged.
	 */
	private static String getString(JSONObject obj, String key, String def) {
		String value = (String) obj.get(key);
		return (value == null) ? def : value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getEvaluation() {
		return evaluation;
	}

	public void setEvaluation(String evaluation) {
		this.evaluation = evaluation;
	}

	public String getEvaluTime() {
		return evaluTime;
	}

	public void setEvaluTime(String evaluTime) {
		this.evaluTime = evaluTime;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}
}
