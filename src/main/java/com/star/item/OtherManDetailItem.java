/*
 * Holds another user's detail view as ten Strings filled from JSON by setPropertys, with recycle
 * clearing them so one instance can be reused. A caller reusing an instance should call recycle
 * before setPropertys, because a null object leaves the previous user's data in place.
 */
package com.star.item;

import org.json.simple.JSONObject;

public class OtherManDetailItem {
	private String personid="";
	private String account="";
	private String photo="";
	private String sign="";
	private String vflag="";
	private String address="";
	private String allProject="";
	private String allMark="";
	private String isFriend="";
	private String isChartting="";
		
	/**
	 * Each key maps to the field of the same name, so an absent key sets that field to null, and a
	 * non-String value makes the cast throw ClassCastException. A null object changes nothing.
	 */
	public void setPropertys(JSONObject gtaskObj){
		if(gtaskObj != null){
			this.setPersonid((String) gtaskObj.get("personid"));
			this.setAccount((String) gtaskObj.get("account"));
			this.setPhoto((String) gtaskObj.get("photo"));
			this.setSign((String) gtaskObj.get("sign"));
			this.setVflag((String) gtaskObj.get("vflag"));
			this.setAddress((String) gtaskObj.get("address"));
			this.setAllProject((String) gtaskObj.get("allProject"));
			this.setAllMark((String) gtaskObj.get("allMark"));
			this.setIsFriend((String) gtaskObj.get("isFriend"));
			
			this.setIsChartting((String) gtaskObj.get("isChartting"));
		}
	}
	
	/**
	 * Resets every field to the empty string, the same state as a new instance. Unlike
	 * setPropertys, it never leaves a field null.
	 */
	public void recycle(){
		this.personid="";
		this.account="";
		this.photo="";
		this.sign="";
		this.vflag="";
		this.address="";
		this.allProject="";
		this.allMark="";
		this.isFriend="";
		this.isChartting="";
	}
	
	public String getIsChartting() {
		return isChartting;
	}

	public void setIsChartting(String isChartting) {
		this.isChartting = isChartting;
	}

	public String getPersonid() {
		return personid;
	}
	public void setPersonid(String personid) {
		this.personid = personid;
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
	public String getSign() {
		return sign;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public String getVflag() {
		return vflag;
	}
	public void setVflag(String vflag) {
		this.vflag = vflag;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getAllProject() {
		return allProject;
	}
	public void setAllProject(String allProject) {
		this.allProject = allProject;
	}
	public String getAllMark() {
		return allMark;
	}
	public void setAllMark(String allMark) {
		this.allMark = allMark;
	}
	public String getIsFriend() {
		return isFriend;
	}
	public void setIsFriend(String isFriend) {
		this.isFriend = isFriend;
	}
	
	
}
