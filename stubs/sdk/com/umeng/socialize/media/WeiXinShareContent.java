/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.media;

/** WeChat (friend) content. */
public class WeiXinShareContent extends BaseShareContent {
	public WeiXinShareContent() {
	}

	public WeiXinShareContent(UMImage image) {
		super(image);
	}
}
