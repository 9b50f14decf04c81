/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, SINA, TENCENT, QZONE, QQ
}
