/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.media;

/** E-mail content. */
public class MailShareContent extends BaseShareContent {
	public MailShareContent(UMImage image) {
		super(image);
	}
}
