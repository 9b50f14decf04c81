/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.media;

/** WeChat Moments content. */
public class CircleShareContent extends BaseShareContent {
	public CircleShareContent() {
	}

	public CircleShareContent(UMImage image) {
		super(image);
	}
}
