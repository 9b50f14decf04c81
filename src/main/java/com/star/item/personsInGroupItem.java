/*
 * Holds one member of a group as public String fields, which setPropertys assigns directly without
 * setters.
 */
package com.star.item;

import org.json.simple.JSONObject;

public class personsInGroupItem {
	public String userid="";
	public String personid="";
	public String groupid="";
	public String account="";
	public String photo="";
	public String msgDate="";
	public String isChartting="";
	public String isNew="";
	public String phoneNum="";
	/**
	 * A null object changes nothing. An absent key sets its field to null, replacing the empty
	 * default.
	 */
	public void setPropertys(JSONObject gtaskObj){
		if(gtaskObj != null){
			this.userid = (String)gtaskObj.get("userid");
			this.personid = (String)gtaskObj.get("personid");
			this.groupid = (String)gtaskObj.get("groupid");
			this.account = (String)gtaskObj.get("account");
			this.photo = (String)gtaskObj.get("photo");
			this.msgDate = (String)gtaskObj.get("msgDate");
			this.isChartting = (String)gtaskObj.get("isChartting");
			this.isNew = (String)gtaskObj.get("isNew");
			this.phoneNum = (String)gtaskObj.get("phoneNum");
		}
	}
}
