/*
 * Holds the signed-in user's profile as strings. setPropertys fills every field except
 * memberPassword from a server JSON object, and when the user id is not empty it stores the raw
 * JSON under the key "user_info" through MyGlobal's saveHistory, so the profile can be rebuilt
 * later. recycle blanks the profile fields again; the getters and setters only read and write
 * single fields.
 */
package org.selrivo.items;

import org.json.simple.JSONObject;
import org.selrivo.MyGlobal;

/**
 * 登录用户
 */
public class UserItem {
	/**
	 * Fields start as empty strings rather than null, so callers can use equals on them; only a
	 * setter given null can make one null.
	 */
	private String memberIdx = "";
	private String memberName = "";
	private String memberPhoto = "";
	private String memberPassword = "";
	private String address = "";
	private String signature = "";
	private String email = "";
	private String phoneNumber = "";
	private String IDCardNumber = "";
	private String cardPhoto = "";
	private String cardPhotoBack = "";
	private String vipStatus = "";

	/**
	 * Each of the eleven fields is overwritten, and a key missing from the object gives "". Keys
	 * map as userid to memberIdx, account to memberName, sign to signature, phoneNum to
	 * phoneNumber, cardNum to IDCardNumber and vflag to vipStatus. memberPassword is never read
	 * here, and a null object leaves every field unchanged.
	 */
	public void setPropertys(JSONObject userObj) {
		if (userObj != null) {
			this.setMemberIdx(str(userObj.get("userid")));
			this.setMemberName(str(userObj.get("account")));
			this.setMemberPhoto(str(userObj.get("photo")));
			this.setAddress(str(userObj.get("address")));
			this.setSignature(str(userObj.get("sign")));
			this.setEmail(str(userObj.get("email")));
			this.setPhoneNumber(str(userObj.get("phoneNum")));
			this.setIDCardNumber(str(userObj.get("cardNum")));
			this.setCardPhoto(str(userObj.get("cardPhoto")));
			this.setCardPhotoBack(str(userObj.get("cardPhotoBack")));
			this.setVipStatus(str(userObj.get("vflag")));
			// An object without a usable userid still replaces the fields but is not saved, so no
			// "user_info" entry is written without an id.
			if (!memberIdx.equals("")) {
				// 保存登录信息，用于恢复
				MyGlobal.getInstance().saveHistory("user_info", userObj.toJSONString());
			}
		}
	}

	private static String str(Object o) {
		// Non-string JSON values keep their text form; for example, a numeric userid of 1024
		// becomes "1024".
		return o == null ? "" : o.toString();
	}

	/**
	 * Clears the same fields that setPropertys fills; memberPassword and the saved "user_info"
	 * entry are left as they are.
	 */
	public void recycle() {
		this.memberIdx = "";
		this.memberName = "";
		this.memberPhoto = "";
		this.address = "";
		this.signature = "";
		this.email = "";
		this.phoneNumber = "";
		this.IDCardNumber = "";
		this.cardPhoto = "";
		this.cardPhotoBack = "";
		this.vipStatus = "";
	}

	public String getMemberIdx() {
		return memberIdx;
	}
	public void setMemberIdx(String memberIdx) {
		this.memberIdx = memberIdx;
	}
	public String getMemberName() {
		return memberName;
	}
	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}
	public String getMemberPhoto() {
		return memberPhoto;
	}
	public void setMemberPhoto(String memberPhoto) {
		this.memberPhoto = memberPhoto;
	}
	public String getMemberPassword() {
		return memberPassword;
	}
	public void setMemberPassword(String memberPassword) {
		this.memberPassword = memberPassword;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getIDCardNumber() {
		return IDCardNumber;
	}
	public void setIDCardNumber(String IDCardNumber) {
		this.IDCardNumber = IDCardNumber;
	}
	public String getCardPhoto() {
		return cardPhoto;
	}
	public void setCardPhoto(String cardPhoto) {
		this.cardPhoto = cardPhoto;
	}
	public String getCardPhotoBack() {
		return cardPhotoBack;
	}
	public void setCardPhotoBack(String cardPhotoBack) {
		this.cardPhotoBack = cardPhotoBack;
	}
	public String getVipStatus() {
		return vipStatus;
	}
	public void setVipStatus(String vipStatus) {
		this.vipStatus = vipStatus;
	}
}
