/*
 * Parses one applicant record from JSON into private string fields. Each missing key falls back to
 * a default: empty for text fields and "0" for the two scores.
 */
package com.star.item;

import org.json.simple.JSONObject;

/**
 * 悬赏的报名人 (getEnterPersons), 与 IpchalUserItem 同一种数据
 */
public class ManDetailItem {
	private String userid = "";
	private String memo = "";
	private String isEntered = "";
	private String account = "";
	private String photo = "";
	private String vflag = "";
	private String sign = "";
	private String address = "";
	private String isFriend = "";
	private String mark = "0";
	private String every_mark = "0";
	private String evaluation = "";
	private String distance = "";
	private String isChartting = "";

	public void setPropertys(JSONObject obj) {
		if (obj != null) {
			// The id comes from the JSON key "personid", not "userid".
			this.userid = getString(obj, "personid", "");
			this.memo = getString(obj, "memo", "");
			this.isEntered = getString(obj, "isEntered", "");
			this.account = getString(obj, "account", "");
			this.photo = getString(obj, "photo", "");
			this.vflag = getString(obj, "vflag", "");
			this.sign = getString(obj, "sign", "");
			this.address = getString(obj, "address", "");
			this.isFriend = getString(obj, "isFriend", "");
			// The names cross over here: JSON "allmark" fills mark, while JSON "mark" fills
			// every_mark. Both default to "0" when absent.
			this.mark = getString(obj, "allmark", "0");
			this.evaluation = getString(obj, "evaluation", "");
			this.every_mark = getString(obj, "mark", "0");
			this.distance = getString(obj, "distance", "");
			this.isChartting = getString(obj, "isChartting", "");
		}
	}

	/**
	 * def is returned only for a missing or null key. An empty string in the JSON is kept, so a
	 * score can end up as "" rather than "0".
	 */
	private static String getString(JSONObject obj, String key, String def) {
		String value = (String) obj.get(key);
		return (value == null) ? def : value;
	}
}
