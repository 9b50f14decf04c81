/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.bean;

/** What was shared, under the service's descriptor. */
public class SocializeEntity {
	private final String descriptor;
	private final String title;
	private final String shareContent;
	private final String targetUrl;

	public SocializeEntity(String descriptor, String title, String shareContent, String targetUrl) {
		this.descriptor = descriptor;
		this.title = title;
		this.shareContent = shareContent;
		this.targetUrl = targetUrl;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public String getTitle() {
		return title;
	}

	public String getShareContent() {
		return shareContent;
	}

	public String getTargetUrl() {
		return targetUrl;
	}
}
