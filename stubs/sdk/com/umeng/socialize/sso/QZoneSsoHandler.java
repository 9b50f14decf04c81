/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {
	private final String appId;

	public QZoneSsoHandler(Activity activity, String appId) {
		this.appId = (appId == null) ? "" : appId;
	}

	public String getAppId() {
		return appId;
	}
}
