/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.sso;

import android.content.Context;

/** WeChat / WeChat Moments platform, made by SocializeConfig.supportWX(Circle)Platform. */
public class UMWXHandler extends UMSsoHandler {
	private final String appId;
	private final String contentUrl;
	private String wxTitle = "";
	private String circleTitle = "";
	private boolean compressToast = true;

	public UMWXHandler(Context context, String appId, String contentUrl) {
		this.appId = (appId == null) ? "" : appId;
		this.contentUrl = (contentUrl == null) ? "" : contentUrl;
	}

	public String getAppId() {
		return appId;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setWXTitle(String title) {
		this.wxTitle = (title == null) ? "" : title;
	}

	public String getWXTitle() {
		return wxTitle;
	}

	public void setCircleTitle(String title) {
		this.circleTitle = (title == null) ? "" : title;
	}

	public String getCircleTitle() {
		return circleTitle;
	}

	public void showCompressToast(boolean show) {
		this.compressToast = show;
	}
}
