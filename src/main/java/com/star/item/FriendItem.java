/*
 * Holds one friend entry as seven String fields, filled from a JSON object by setPropertys and
 * read and written through plain accessors. setPropertys copies each key into the field of the
 * same name through the matching setter, and every field starts as an empty string.
 */
package com.star.item;

import org.json.simple.JSONObject;

public class FriendItem {
	private String friendid="";
	private String isFriend="";
	private String settedTime="";
	private String account="";
	private String friendName="";
	private String photo="";
	private String vflag="";
	
	/**
	 * Does nothing on a null object. A key that is absent leaves its field null rather than empty,
	 * and a value that is not a String makes the cast throw ClassCastException.
	 */
	public void setPropertys(JSONObject gtaskObj){
		if(gtaskObj != null){
			this.setFriendid((String) gtaskObj.get("friendid"));
			this.setIsFriend((String) gtaskObj.get("isFriend"));
			this.setSettedTime((String) gtaskObj.get("settedTime"));
			this.setAccount((String) gtaskObj.get("account"));
			this.setFriendName((String) gtaskObj.get("friendName"));
			this.setPhoto((String) gtaskObj.get("photo"));
			this.setVflag((String) gtaskObj.get("vflag"));
		}
	}
	public String getFriendid() {
		return friendid;
	}
	public void setFriendid(String friendid) {
		this.friendid = friendid;
	}
	public String getIsFriend() {
		return isFriend;
	}
	public void setIsFriend(String isFriend) {
		this.isFriend = isFriend;
	}
	public String getSettedTime() {
		return settedTime;
	}
	public void setSettedTime(String settedTime) {
		this.settedTime = settedTime;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getFriendName() {
		return friendName;
	}
	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public String getVflag() {
		return vflag;
	}
	public void setVflag(String vflag) {
		this.vflag = vflag;
	}
	
}
