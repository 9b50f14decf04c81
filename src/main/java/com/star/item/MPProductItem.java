/*
 * Holds one product listing as Strings covering its owner, text, money, times, counts, state,
 * position and rating data. setPropertys copies each JSON key into the field of the same name
 * through its setter, so getters return whatever text the server sent, with no parsing of numbers
 * or times. Most fields start empty, but three start null. mark and evaluation are the only fields
 * that keep their current value when their key is missing.
 */
package com.star.item;

import org.json.simple.JSONObject;

public class MPProductItem {
	private String proid = "";
	private String makeUserid ="";
	private String title = "";
	private String money = "";
	private String createTime ="";
	private String endTime = "";
	private String content = "";
	/**
	 * regularNum, requestNum and okayNum are counts held as text, and nothing here checks that
	 * they are numbers.
	 */
	private String regularNum = "";
	private String requestNum ="";
	private String okayNum = "";
	private String serial ="";
	private String proState ="";
	private String posX = "";
	private String posY ="";
	private String account = "";
	private String photo = "";
	private String isEnter = "";
	private String enterState = "";
	private String vflag = "";
	private String distance = "";
	private String mark = "";
	private String evaluation="";
	
	/**
	 * These three have no initializer, so their getters return null until set, unlike the
	 * empty-string fields above.
	 */
	private String completeTime;
	private String newCount;
	private String isNew;
	
	/**
	 * With a null object nothing changes. Otherwise the first twenty-three keys are assigned
	 * unconditionally, so each missing one becomes null, and a non-String value makes the cast
	 * throw ClassCastException.
	 */
	public void setPropertys(JSONObject gtaskObj){
		if(gtaskObj != null){
			this.setProid((String) gtaskObj.get("proid"));
			this.setMakeUserid((String) gtaskObj.get("makeUserid"));
			this.setTitle((String) gtaskObj.get("title"));
			this.setMoney((String) gtaskObj.get("money"));
			this.setCreateTime((String) gtaskObj.get("createTime"));
			this.setEndTime((String) gtaskObj.get("endTime"));
			this.setContent((String) gtaskObj.get("content"));
			this.setRegularNum((String) gtaskObj.get("regularNum"));
			this.setRequestNum((String) gtaskObj.get("requestNum"));
			this.setOkayNum((String) gtaskObj.get("okayNum"));
			this.setSerial((String) gtaskObj.get("serial"));
			this.setProState((String) gtaskObj.get("proState"));
			// posX and posY are kept as raw text, so any numeric use must parse them and handle
			// empty or null values.
			this.setPosX((String) gtaskObj.get("posX"));
			this.setPosY((String) gtaskObj.get("posY"));
			this.setAccount((String) gtaskObj.get("account"));
			this.setPhoto((String) gtaskObj.get("photo"));
			this.setIsEnter((String) gtaskObj.get("isEnter"));
			this.setEnterState((String) gtaskObj.get("enterState"));
			this.setVflag((String) gtaskObj.get("vflag"));
			this.setDistance((String) gtaskObj.get("distance"));
			// These three fields start null, so on a fresh item an absent key leaves them null,
			// just as before the call.
			this.setCompleteTime((String) gtaskObj.get("completeTime"));
			this.setNewCount((String) gtaskObj.get("newCount"));
			this.setIsNew((String) gtaskObj.get("isNew"));
			
			// mark and evaluation are guarded, so an absent key keeps the current value. On a new
			// item that value is the empty string, and on a reused item it is whatever an earlier
			// call stored. For example, calling setPropertys first with mark "4" and then with an
			// object lacking mark leaves getMark returning "4".
			if(gtaskObj.get("mark") != null)
				this.setMark((String)gtaskObj.get("mark"));
			if(gtaskObj.get("evaluation") != null)
				this.setEvaluation((String)gtaskObj.get("evaluation"));
		}
	}
	
	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public String getEvaluation() {
		return evaluation;
	}

	public void setEvaluation(String evaluation) {
		this.evaluation = evaluation;
	}

	public String getCompleteTime() {
		return completeTime;
	}


	public void setCompleteTime(String completeTime) {
		this.completeTime = completeTime;
	}


	public String getNewCount() {
		return newCount;
	}


	public void setNewCount(String newCount) {
		this.newCount = newCount;
	}


	public String getProid() {
		return proid;
	}
	public void setProid(String proid) {
		this.proid = proid;
	}
	public String getMakeUserid() {
		return makeUserid;
	}
	public void setMakeUserid(String makeUserid) {
		this.makeUserid = makeUserid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getMoney() {
		return money;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getRegularNum() {
		return regularNum;
	}
	public void setRegularNum(String regularNum) {
		this.regularNum = regularNum;
	}
	public String getRequestNum() {
		return requestNum;
	}
	public void setRequestNum(String requestNum) {
		this.requestNum = requestNum;
	}
	public String getOkayNum() {
		return okayNum;
	}
	public void setOkayNum(String okayNum) {
		this.okayNum = okayNum;
	}
	public String getSerial() {
		return serial;
	}
	public void setSerial(String serial) {
		this.serial = serial;
	}
	public String getProState() {
		return proState;
	}
	public void setProState(String proState) {
		this.proState = proState;
	}
	public String getPosX() {
		return posX;
	}
	public void setPosX(String posX) {
		this.posX = posX;
	}
	public String getPosY() {
		return posY;
	}
	public void setPosY(String posY) {
		this.posY = posY;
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
	public String getIsEnter() {
		return isEnter;
	}
	public void setIsEnter(String isEnter) {
		this.isEnter = isEnter;
	}
	public String getEnterState() {
		return enterState;
	}
	public void setEnterState(String enterState) {
		this.enterState = enterState;
	}
	public String getVflag() {
		return vflag;
	}
	public void setVflag(String vflag) {
		this.vflag = vflag;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getIsNew() {
		return isNew;
	}
	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}
}
