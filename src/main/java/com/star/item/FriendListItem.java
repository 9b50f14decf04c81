/*
 * Holds one friend group row as Strings, filled from a JSON object by setPropertys and read back
 * through getters.
 */
package com.star.item;

import org.json.simple.JSONObject;

public class FriendListItem {
	private String groupid="";
	private String userid="";
	private String groupOrder="";
	private String title="";
	private String manCount="";
	private String newSum="";
	/**
	 * Copies only four keys. manCount and newSum are never read from JSON, so they keep their
	 * empty default until their setters are called. A null object changes nothing, and an absent
	 * key sets its field to null.
	 */
	public void setPropertys(JSONObject gtaskObj){
		if(gtaskObj != null){
			this.setGroupid((String) gtaskObj.get("groupid"));
			this.setUserid((String) gtaskObj.get("userid"));
			this.setGroupOrder((String) gtaskObj.get("groupOrder"));
			this.setTitle((String) gtaskObj.get("title"));
		}
	}
	
	public String getManCount() {
		return manCount;
	}
	public void setManCount(String manCount) {
		this.manCount = manCount;
	}
	public String getNewSum() {
		return newSum;
	}
	
	public void setNewSum(String newSum) {
		this.newSum = newSum;
	}
	public String getGroupid() {
		return groupid;
	}
	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getGroupOrder() {
		return groupOrder;
	}
	public void setGroupOrder(String groupOrder) {
		this.groupOrder = groupOrder;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	
}
