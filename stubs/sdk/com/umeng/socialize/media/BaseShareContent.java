/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.media;

/** Share content for one platform: text, title, target URL, image. */
public abstract class BaseShareContent implements UMediaObject {
	private String shareContent = "";
	private String title = "";
	private String targetUrl = "";
	private String appWebSite = "";
	private UMImage shareImage;

	protected BaseShareContent() {
	}

	protected BaseShareContent(UMImage image) {
		this.shareImage = image;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = (shareContent == null) ? "" : shareContent;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = (title == null) ? "" : title;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = (targetUrl == null) ? "" : targetUrl;
	}

	public String getAppWebSite() {
		return appWebSite;
	}

	public void setAppWebSite(String appWebSite) {
		this.appWebSite = (appWebSite == null) ? "" : appWebSite;
	}

	public void setShareImage(UMImage shareImage) {
		this.shareImage = shareImage;
	}
}
