/*
 * Holds one user's profile, scores and status as Strings, filled from a JSON object by
 * setPropertys. That method maps most keys to the field of the same name and renames three. Fields
 * start empty, except the two scores, which start at "0".
 */
package com.star.item;

import org.json.simple.JSONObject;

public class IpchalUserItem {
	private String userid="";

	private String memo = "";
	private String isEntered ="";	
	private String account = "";
	private String photo = "";
	private String vflag= "";
	private String sign="";
	private String address="";
	private String isFriend="";
	/**
	 * Overall score, filled from the JSON key allmark, not mark.
	 */
	private String mark="0";
	/**
	 * Single score, filled from the JSON key mark, while the field named mark takes allmark.
	 */
	private String every_mark ="0";
	private String evaluation="";
	private String distance="";
	private String isChartting="";
	
	/**
	 * A null object leaves every field as it was. For a non-null object all fourteen fields are
	 * assigned, so an absent key replaces even the "0" defaults of mark and every_mark with null.
	 * For example, an object without allmark makes getMark return null, not "0".
	 */
	public void setPropertys(JSONObject obj){
		if(obj != null){
			// The id arrives under the key personid but is stored as userid.
			this.setUserid((String) obj.get("personid"));
			this.setMemo((String) obj.get("memo"));
			this.setIsEntered((String) obj.get("isEntered"));
			this.setAccount((String) obj.get("account"));
			this.setPhoto((String) obj.get("photo"));
			this.setVflag((String) obj.get("vflag"));
			this.setSign((String) obj.get("sign"));
			this.setAddress((String) obj.get("address"));
			this.setIsFriend((String) obj.get("isFriend"));
			this.setMark((String) obj.get("allmark"));
			this.setEvaluation((String) obj.get("evaluation"));
			this.setEvery_mark((String) obj.get("mark"));
			this.setDistance((String) obj.get("distance"));
			this.setIsChartting((String) obj.get("isChartting"));
		}
	}
	
	
	public String getDistance() {
		return distance;
	}


	public void setDistance(String distance) {
		this.distance = distance;
	}


	public String getIsChartting() {
		return isChartting;
	}


	public void setIsChartting(String isChartting) {
		this.isChartting = isChartting;
	}


	public String getEvery_mark() {
		return every_mark;
	}


	public void setEvery_mark(String every_mark) {
		this.every_mark = every_mark;
	}


	public String getEvaluation() {
		return evaluation;
	}


	public void setEvaluation(String evaluation) {
		this.evaluation = evaluation;
	}


	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getIsEntered() {
		return isEntered;
	}
	public void setIsEntered(String isEntered) {
		this.isEntered = isEntered;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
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
	
	public String getSign() {
		return sign;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getIsFriend() {
		return isFriend;
	}
	public void setIsFriend(String isFriend) {
		this.isFriend = isFriend;
	}
	public String getMark() {
		return mark;
	}
	public void setMark(String mark) {
		this.mark = mark;
	}
	
}
