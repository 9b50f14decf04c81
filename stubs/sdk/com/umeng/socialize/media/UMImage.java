/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.media;

import android.content.Context;

/** An image to share: a drawable resource, or a URL / local file path. */
public class UMImage implements UMediaObject {
	private int resId = 0;
	private String imageUrl = "";
	private String title = "";
	private String thumb = "";
	private String targetUrl = "";

	public UMImage(Context context, int resId) {
		this.resId = resId;
	}

	public UMImage(Context context, String imageUrl) {
		this.imageUrl = (imageUrl == null) ? "" : imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = (title == null) ? "" : title;
	}

	public void setThumb(String thumb) {
		this.thumb = (thumb == null) ? "" : thumb;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = (targetUrl == null) ? "" : targetUrl;
	}
}
