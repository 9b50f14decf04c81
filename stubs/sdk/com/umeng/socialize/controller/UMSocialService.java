/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses. No network: a share shows the content in a plain dialog and is
 * reported to the listeners as a completed post.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.CircleShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.media.WeiXinShareContent;
import com.umeng.socialize.sso.UMWXHandler;

public class UMSocialService {
	/** Status code the SDK reports for a successful post. */
	public static final int STATUS_OK = 200;

	private final String descriptor;
	private final SocializeConfig config = new SocializeConfig();
	private String shareContent = "";
	/** One media object per kind; a later one of the same kind replaces the earlier. */
	private final Map<Class<?>, UMediaObject> media = new LinkedHashMap<Class<?>, UMediaObject>();

	UMSocialService(String descriptor) {
		this.descriptor = (descriptor == null) ? "" : descriptor;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareContent(String text) {
		this.shareContent = (text == null) ? "" : text;
	}

	public String getShareContent() {
		return shareContent;
	}

	public boolean setShareMedia(UMediaObject mediaObject) {
		if (mediaObject == null) {
			return false;
		}
		media.put(mediaObject.getClass(), mediaObject);
		return true;
	}

	/** Shows the share content and reports it to every registered SnsPostListener as posted. */
	public void openShare(Activity activity, boolean forceLogin) {
		// forceLogin is ignored, so no login step is taken. Every listener gets WEIXIN and
		// success, whatever the user would pick; the Umeng panel reports the chosen platform and
		// the real result code.
		SocializeEntity entity = describe(null);
		showDialog(activity, entity);
		for (SocializeListeners.SnsPostListener l : config.getListeners()) {
			l.onStart();
			l.onComplete(SHARE_MEDIA.WEIXIN, STATUS_OK, entity);
		}
	}

	/** Same as openShare, for one platform and one listener. */
	public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		SocializeEntity entity = describe(platform);
		showDialog(context, entity);
		if (listener != null) {
			listener.onStart();
			listener.onComplete(platform, STATUS_OK, entity);
		}
	}

	private void showDialog(Context context, SocializeEntity entity) {
		// With a context that is not a live Activity, no dialog is shown, yet postShare still
		// reports a successful post.
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}
		StringBuilder msg = new StringBuilder();
		msg.append("标题：").append(entity.getTitle()).append('\n');
		msg.append("内容：").append(entity.getShareContent()).append('\n');
		msg.append("链接：").append(entity.getTargetUrl());
		new AlertDialog.Builder(context)
				.setTitle("分享")
				.setMessage(msg.toString())
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/** Title, text and target URL from what was set; the platform's own content comes first. */
	private SocializeEntity describe(SHARE_MEDIA platform) {
		List<BaseShareContent> contents = new ArrayList<BaseShareContent>();
		BaseShareContent own = (platform == null) ? null : contentOf(platform);
		addContent(contents, own);
		addContent(contents, (BaseShareContent) media.get(WeiXinShareContent.class));
		addContent(contents, (BaseShareContent) media.get(QZoneShareContent.class));
		addContent(contents, (BaseShareContent) media.get(SinaShareContent.class));
		for (UMediaObject m : media.values()) {
			if (m instanceof BaseShareContent) {
				addContent(contents, (BaseShareContent) m);
			}
		}
		UMImage image = (UMImage) media.get(UMImage.class);
		UMWXHandler wx = (platform == SHARE_MEDIA.WEIXIN_CIRCLE) ? config.getWXCircleHandler() : config.getWXHandler();
		UMWXHandler wxOther = (platform == SHARE_MEDIA.WEIXIN_CIRCLE) ? config.getWXHandler() : config.getWXCircleHandler();

		String title = "";
		for (BaseShareContent c : contents) {
			title = first(title, c.getTitle());
		}
		if (wx != null) {
			title = first(title, (platform == SHARE_MEDIA.WEIXIN_CIRCLE) ? wx.getCircleTitle() : wx.getWXTitle());
		}
		if (wxOther != null) {
			title = first(title, first(wxOther.getWXTitle(), wxOther.getCircleTitle()));
		}
		if (image != null) {
			title = first(title, image.getTitle());
		}

		String text = (own != null) ? own.getShareContent() : "";
		text = first(text, shareContent);
		for (BaseShareContent c : contents) {
			text = first(text, c.getShareContent());
		}

		String url = "";
		for (BaseShareContent c : contents) {
			url = first(url, c.getTargetUrl());
		}
		if (wx != null) {
			url = first(url, wx.getContentUrl());
		}
		if (wxOther != null) {
			url = first(url, wxOther.getContentUrl());
		}
		url = first(url, config.getQQTargetUrl());
		for (BaseShareContent c : contents) {
			url = first(url, c.getAppWebSite());
		}
		if (image != null) {
			url = first(url, image.getTargetUrl());
		}

		return new SocializeEntity(descriptor, title, text, url);
	}

	private BaseShareContent contentOf(SHARE_MEDIA platform) {
		Class<?> kind;
		switch (platform) {
		case WEIXIN:
			kind = WeiXinShareContent.class;
			break;
		case WEIXIN_CIRCLE:
			kind = CircleShareContent.class;
			break;
		case SINA:
			kind = SinaShareContent.class;
			break;
		case TENCENT:
			kind = TencentWbShareContent.class;
			break;
		case QZONE:
			kind = QZoneShareContent.class;
			break;
		case QQ:
			kind = QQShareContent.class;
			break;
		default:
			return null;
		}
		return (BaseShareContent) media.get(kind);
	}

	private static void addContent(List<BaseShareContent> list, BaseShareContent c) {
		if (c != null && !list.contains(c)) {
			list.add(c);
		}
	}

	private static String first(String current, String candidate) {
		if (current != null && current.trim().length() > 0) {
			return current;
		}
		return (candidate == null) ? "" : candidate;
	}
}
