/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.media;

/** Sina Weibo content. */
public class SinaShareContent extends BaseShareContent {
	public SinaShareContent() {
	}

	public SinaShareContent(UMImage image) {
		super(image);
	}
}
