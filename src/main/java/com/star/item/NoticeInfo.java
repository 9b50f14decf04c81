/*
 * Holds a notice's title, picture, type, url and content as Strings, all empty after construction.
 * It offers two ways to fill them from JSON: setPropertys casts each value to String, while
 * parsingJSon converts each through Util.getStringWithObj and reports whether an object was given.
 */
package com.star.item;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.selrivo.Util;

public class NoticeInfo {
	private String title, picture,type, url, content;
	
	public NoticeInfo(){
		title = "";
		picture = "";
		type = "";
		url = "";
		content = "";
	}
	
	public void setPropertys(JSONObject noticeObj){
		if(noticeObj != null){
			this.setTitle((String)noticeObj.get("title"));
			this.setUrl((String)noticeObj.get("url"));
			this.setContent((String)noticeObj.get("content"));
			this.setPicture((String)noticeObj.get("picture"));
			this.setType((String)noticeObj.get("type"));
		}
	}
	
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	/**
	 * Returns false and leaves the fields unchanged on a null object. Otherwise it assigns all
	 * five fields and returns true, whether or not the keys were present.
	 */
	public boolean parsingJSon(JSONObject jsonObj) {
		if (jsonObj == null) 
			return false;
		
		title = Util.getStringWithObj(jsonObj.get("title"));
		url = Util.getStringWithObj(jsonObj.get("url"));
		content = Util.getStringWithObj(jsonObj.get("content"));
		picture = Util.getStringWithObj(jsonObj.get("picture"));
		type = Util.getStringWithObj(jsonObj.get("type"));
		
		return true;
	}
	public boolean parsingJSon(String strJson) {
		// A null result from JSONValue.parse reaches the null check of the other overload, so the
		// method returns false.
		JSONObject jsonObj= (JSONObject) JSONValue.parse(strJson);

		return parsingJSon(jsonObj);
	}
}
