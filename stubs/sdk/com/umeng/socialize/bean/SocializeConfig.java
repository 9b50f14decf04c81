/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.bean;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

/** Platform configuration of a UMSocialService; it only stores what it is given. */
public class SocializeConfig {
	private final List<SocializeListeners.SnsPostListener> listeners = new ArrayList<SocializeListeners.SnsPostListener>();
	private final List<SHARE_MEDIA> platformOrder = new ArrayList<SHARE_MEDIA>();
	private final Map<Class<?>, UMSsoHandler> ssoHandlers = new LinkedHashMap<Class<?>, UMSsoHandler>();
	private UMWXHandler wxHandler;
	private UMWXHandler wxCircleHandler;
	private String qqAppId = "";
	private String qqTargetUrl = "";
	private boolean sinaSsoClosed = false;

	public void registerListener(SocializeListeners.SnsPostListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void cleanListeners() {
		listeners.clear();
	}

	public List<SocializeListeners.SnsPostListener> getListeners() {
		return new ArrayList<SocializeListeners.SnsPostListener>(listeners);
	}

	public void setPlatformOrder(SHARE_MEDIA... platforms) {
		platformOrder.clear();
		platformOrder.addAll(Arrays.asList(platforms));
	}

	public void setSsoHandler(UMSsoHandler handler) {
		if (handler != null) {
			ssoHandlers.put(handler.getClass(), handler);
		}
	}

	public UMWXHandler supportWXPlatform(Context context, String appId, String contentUrl) {
		wxHandler = new UMWXHandler(context, appId, contentUrl);
		return wxHandler;
	}

	public UMWXHandler supportWXCirclePlatform(Context context, String appId, String contentUrl) {
		wxCircleHandler = new UMWXHandler(context, appId, contentUrl);
		return wxCircleHandler;
	}

	public UMWXHandler getWXHandler() {
		return wxHandler;
	}

	public UMWXHandler getWXCircleHandler() {
		return wxCircleHandler;
	}

	public void supportQQPlatform(Activity activity, String appId, String targetUrl) {
		qqAppId = (appId == null) ? "" : appId;
		qqTargetUrl = (targetUrl == null) ? "" : targetUrl;
	}

	/** Older form: the app id comes from the manifest; the flag (scale the image) is ignored. */
	public void supportQQPlatform(Activity activity, boolean flag, String targetUrl) {
		qqTargetUrl = (targetUrl == null) ? "" : targetUrl;
	}

	public String getQQTargetUrl() {
		return qqTargetUrl;
	}

	public void closeSinaSSo() {
		sinaSsoClosed = true;
	}
}
