/*
 * Abstract activity base that shares a title, text, image and link through the Umeng social SDK.
 * Callers first store the content with one of the shareSocial overloads. The five-argument form
 * also builds content for each platform and opens Umeng's share panel, while postShare sends the
 * stored content straight to one platform chosen by a type code. Both paths report through the
 * same post listener, which passes the result to the subclass's successShare only when a positive
 * ID was stored by the six-argument shareSocial. An empty image path usually falls back to the app
 * launcher drawable.
 */
package com.star.xuanshang;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.star.dlg.TransQuestionDialog;
import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.CircleShareContent;
import com.umeng.socialize.media.DoubanShareContent;
import com.umeng.socialize.media.MailShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.RenrenShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.WeiXinShareContent;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

import org.selrivo.Util;

/**
 * 分享
 */
abstract public class FenxiangBaseActivity extends MyBaseActivity
{
	/**
	 * Created in onCreate by initCallbackListeners and null before that; postShare and shareSocial
	 * pass the post listener to the controller.
	 */
	private SocializeListeners.UMAuthListener mOatuthListener;
	private SocializeListeners.MulStatusListener mComListener;
	private SocializeListeners.SnsPostListener mSnsListener;

	/**
	 * Java runs field initializers in textual order, so this descriptor is set before the
	 * controller below is obtained with it.
	 */
	String BASE_DESCRIPTOR = "umeng";

	/**
	 * The single controller that every share method in this class configures and posts through, so
	 * the order of those calls decides what it holds.
	 */
	public UMSocialService mUMSocialServiceCtrl = UMServiceFactory
			.getUMSocialService(BASE_DESCRIPTOR, RequestType.SOCIAL);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The listeners must exist before any share call, because postShare and shareSocial hand
		// mSnsListener to the controller.
		initCallbackListeners();
		// The WeChat app id comes from manifest meta-data, and both WeChat handlers in this class
		// use it.
		shareWeixinKey = Util.getMetaValue(mContext, "WEIXIN_APP_ID");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Builds the three listener objects. Only the post listener passes anything on; the other two
	 * log or do nothing.
	 */
	private void initCallbackListeners()
	{
		 // 授权监听器
		mOatuthListener = new SocializeListeners.UMAuthListener()
		{
			@Override
			public void onStart(SHARE_MEDIA platform)
			{
				Log.d("TestData", "OauthCallbackListener onStart");
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform)
			{
				Log.d("TestData", "OauthCallbackListener onError");
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform)
			{
				Log.d("TestData", "OauthCallbackListener onComplete");
			}

			@Override
			public void onCancel(SHARE_MEDIA platform)
			{
				Log.d("TestData", "OauthCallbackListener onCancel");
			}
		};
		// 分享监听器
		mSnsListener = new SocializeListeners.SnsPostListener()
		{
			@Override
			public void onStart()
			{
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,
					SocializeEntity entity)
			{
				// The id is set only by the six-argument shareSocial. With the default 0 or a
				// non-positive ID, completion is ignored. Example: shareSocial(..., 7) followed by
				// a finished post calls successShare(platform, eCode, entity, 7).
				if (id > 0)
				{
					successShare(platform, eCode, entity, id);
				}
			}
		};

		mComListener = new SocializeListeners.MulStatusListener()
		{
			@Override
			public void onStart()
			{
			}

			@Override
			public void onComplete(MultiStatus multiStatus, int stCode,
					SocializeEntity entity)
			{
			}
		};
	}

	/**
	 * 微信AppID，在onCreate中从meta-data读取
	 */
	public String shareWeixinKey = "";

	/**
	 * 按类型直接分享到微信、微信朋友圈或新浪微博
	 */
	public void postShare(int shareType)
	{
		// A blank text, even after trimming, is replaced by the title and written back to the
		// field, so later shares keep it. For example, text "  " with title "Reward" posts
		// "Reward".
		if (shareTextBase.trim().equals(""))
		{
			shareTextBase = shareTitleBase;
		}
		UMImage umImage = null;
		// Only codes 0, 1 and 2 are handled; any other shareType matches no branch and posts
		// nothing.
		if (shareType == SHARE_TYPE_WEIXIN)
		{
			// Registers WeChat with the stored app id and target URL, sets the title and turns off
			// the compress toast before posting.
			UMWXHandler wxHandler = mUMSocialServiceCtrl.getConfig()
					.supportWXPlatform(this, shareWeixinKey, shareURLBase);
			wxHandler.setWXTitle(shareTitleBase);
			wxHandler.showCompressToast(false);

			// An empty path uses the bundled launcher drawable; any other path is handed to
			// UMImage unchanged.
			if (shareImgPathBase.equals(""))
			{
				umImage = new UMImage(this, R.drawable.ic_lancher);
			} else
			{
				umImage = new UMImage(this, shareImgPathBase);
			}
			mUMSocialServiceCtrl.setShareContent(shareTextBase);
			mUMSocialServiceCtrl.setShareMedia(umImage);

			mUMSocialServiceCtrl.postShare(this, SHARE_MEDIA.WEIXIN,
					mSnsListener);
		} else if (shareType == SHARE_TYPE_CIRCLE)
		{
			// Same steps as the WeChat branch, but it registers the timeline platform and sets its
			// circle title.
			UMWXHandler wxHandler = mUMSocialServiceCtrl.getConfig()
					.supportWXCirclePlatform(this, shareWeixinKey, shareURLBase);
			wxHandler.setCircleTitle(shareTitleBase);
			wxHandler.showCompressToast(false);

			if (shareImgPathBase.equals(""))
			{
				umImage = new UMImage(this, R.drawable.ic_lancher);
			} else
			{
				umImage = new UMImage(this, shareImgPathBase);
			}
			mUMSocialServiceCtrl.setShareContent(shareTextBase);
			mUMSocialServiceCtrl.setShareMedia(umImage);

			mUMSocialServiceCtrl.postShare(this, SHARE_MEDIA.WEIXIN_CIRCLE,
					mSnsListener);
		} else if (shareType == SHARE_TYPE_SINA)
		{
			// 设置新浪SSO handler
			mUMSocialServiceCtrl.getConfig().setSsoHandler(new SinaSsoHandler());

			// Sina gets its own content object, whose body joins title, text and URL on separate
			// lines; title A, text B and URL u give "A\nB\nu".
			mUMSocialServiceCtrl.setShareContent(shareTextBase);
			SinaShareContent mSina = new SinaShareContent();
			if (shareImgPathBase.equals(""))
			{
				mSina.setShareImage(new UMImage(this, R.drawable.ic_lancher));
			} else
			{
				mSina.setShareImage(new UMImage(this, shareImgPathBase));
			}
			mSina.setTitle(shareTitleBase);
			mSina.setShareContent(shareTitleBase + "\n" + shareTextBase + "\n" + shareURLBase);
			mSina.setTargetUrl(shareURLBase);

			mUMSocialServiceCtrl.setShareMedia(mSina);
			mUMSocialServiceCtrl.postShare(this, SHARE_MEDIA.SINA, mSnsListener);
		}
	}

	/**
	 * These codes are private, so subclasses call postShare with the values 0, 1 or 2.
	 */
	private static final int SHARE_TYPE_WEIXIN = 0;
	private static final int SHARE_TYPE_CIRCLE = 1;
	private static final int SHARE_TYPE_SINA = 2;

	/**
	 * The ID handed to successShare. It keeps its value across shares until the six-argument
	 * shareSocial sets it again.
	 */
	private int id = 0;

	/**
	 * Called from the post listener's completion with the platform, status code, entity and the
	 * stored id, and only when that id is positive.
	 */
	abstract public void successShare(SHARE_MEDIA platform, int eCode,
			SocializeEntity entity, int ID);

	/**
	 * Only stores the content and the ID; it configures no platform and opens no panel, so
	 * postShare must follow to send the content.
	 */
	public void shareSocial(String shareTextBase, String shareImgPathBase,
			String shareImgLocalPathBase, String shareTitleBase,
			String shareURLBase, int ID)
	{
		id = ID;
		this.shareTextBase = shareTextBase;
		this.shareImgPathBase = shareImgPathBase;
		this.shareImgLocalPathBase = shareImgLocalPathBase;
		this.shareTitleBase = shareTitleBase;
		this.shareURLBase = shareURLBase;
	}

	/**
	 * Every platform builds its content from these fields. The local image path feeds only the
	 * QZone and mail content in configSsoBase.
	 */
	public String shareTextBase = "";
	public String shareImgPathBase = "";
	public String shareImgLocalPathBase = "";
	public String shareTitleBase = "";
	public String shareURLBase = "";

	/**
	 * Stores the content, then configures in a fixed order: configSsoBase builds each platform's
	 * content, then addWXPlatformBase and addQQPlatformBase register WeChat and QQ, and only then
	 * is the panel opened.
	 */
	public void shareSocial(String shareTextBase, String shareImgPathBase,
			String shareImgLocalPathBase, String shareTitleBase,
			String shareURLBase)
	{
		this.shareTextBase = shareTextBase;
		this.shareImgPathBase = shareImgPathBase;
		this.shareImgLocalPathBase = shareImgLocalPathBase;
		this.shareTitleBase = shareTitleBase;
		this.shareURLBase = shareURLBase;

		// 配置SSO
		configSsoBase();

		// 添加微信平台
		addWXPlatformBase();
		addQQPlatformBase();
		// Listeners are cleared and mSnsListener registered again on every call, before openShare
		// shows the panel.
		mUMSocialServiceCtrl.getConfig().cleanListeners();
		mUMSocialServiceCtrl.getConfig().registerListener(mSnsListener);
		mUMSocialServiceCtrl.openShare(this, false);
	}

	@SuppressWarnings("deprecation")
	public void configSsoBase()
	{
		// Fixes the panel order and registers the SSO handlers, then builds one content object per
		// platform. The WeChat, timeline, Renren, Douban, QQ, Tencent Weibo and Sina content use
		// the network image path; QZone and mail use the local path.
		mUMSocialServiceCtrl.getConfig().setPlatformOrder(
				SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA,
				SHARE_MEDIA.WEIXIN, SHARE_MEDIA.TENCENT, SHARE_MEDIA.QZONE,
				SHARE_MEDIA.QQ);
		mUMSocialServiceCtrl.getConfig().setSsoHandler(new SinaSsoHandler());
		mUMSocialServiceCtrl.getConfig().setSsoHandler(
				new TencentWBSsoHandler());
		mUMSocialServiceCtrl.getConfig().supportQQPlatform(this, "YOUR_QQ_APP_ID",
				shareURLBase);
		mUMSocialServiceCtrl.getConfig().setSsoHandler(
				new QZoneSsoHandler(this, "YOUR_QQ_APP_ID"));
		UMImage umImage = null;
		UMImage umImageUrl = null;
		UMImage umImageLocal = null;

		mUMSocialServiceCtrl.setShareContent(shareTextBase);

		// 微信—————————————————————————————————-
		if (!shareImgPathBase.equals(""))
		{
			umImageUrl = new UMImage(this, shareImgPathBase);
		} else
		{
			umImageUrl = new UMImage(this, R.drawable.ic_lancher);
		}
		if (!shareImgLocalPathBase.equals(""))
		{
			umImageLocal = new UMImage(this, shareImgLocalPathBase);
		} else
		{
			umImageLocal = new UMImage(this, R.drawable.ic_lancher);
		}

		// With an empty path this is replaced by a content object without an image, so WeChat gets
		// no launcher fallback.
		WeiXinShareContent weixinContent = new WeiXinShareContent(umImageUrl);
		if (shareImgPathBase.equals(""))
		{
			weixinContent = new WeiXinShareContent();
		}
		weixinContent.setShareContent(shareTextBase);
		weixinContent.setTitle(shareTitleBase);
		mUMSocialServiceCtrl.setShareMedia(weixinContent);

		// 微信朋友圈
		if (!shareImgPathBase.equals(""))
		{
			umImage = new UMImage(this, shareImgPathBase);
		} else
		{
			umImage = new UMImage(this, R.drawable.ic_lancher);
		}
		// Built the same way as the WeChat content: with an empty path the image-bearing object is
		// replaced by one without an image.
		CircleShareContent circleMedia = new CircleShareContent(umImage);
		if (shareImgPathBase.equals(""))
		{
			circleMedia = new CircleShareContent();
		}
		circleMedia.setShareContent(shareTextBase);
		circleMedia.setTitle(shareTitleBase);
		mUMSocialServiceCtrl.setShareMedia(circleMedia);

		// 添加人人网平台
		RenrenShareContent renrenShareContent = new RenrenShareContent();
		if (!shareImgPathBase.equals(""))
		{
			umImage = new UMImage(this, shareImgPathBase);
		} else
		{
			umImage = new UMImage(this, R.drawable.ic_lancher);
		}
		umImage.setTitle(shareTitleBase);
		umImage.setThumb(shareImgPathBase);
		// For Renren, Douban, QQ and Tencent Weibo the image is attached only when a path was
		// given; with an empty path these posts carry no image.
		if (!shareImgPathBase.equals(""))
			renrenShareContent.setShareImage(umImage);
		renrenShareContent.setAppWebSite(shareURLBase);
		// '\n' is a char, and string concatenation appends it as a newline, so the body is the
		// title and the text on two lines.
		renrenShareContent.setShareContent(shareTitleBase + '\n' + shareTextBase);
		mUMSocialServiceCtrl.setShareMedia(renrenShareContent);

		// 添加豆瓣平台
		DoubanShareContent doubanShareContent = new DoubanShareContent();
		if (!shareImgPathBase.equals(""))
		{
			umImage = new UMImage(this, shareImgPathBase);
		} else
		{
			umImage = new UMImage(this, R.drawable.ic_lancher);
		}
		umImage.setTitle(shareTitleBase);
		umImage.setThumb(shareImgPathBase);
		if (!shareImgPathBase.equals(""))
			doubanShareContent.setShareImage(umImage);
		doubanShareContent.setShareContent(shareTitleBase + '\n' + shareTextBase);
		mUMSocialServiceCtrl.setShareMedia(doubanShareContent);

		// QQ空间
		if (!shareImgLocalPathBase.equals(""))
		{
			umImage = new UMImage(this, shareImgLocalPathBase);
		} else
		{
			umImage = new UMImage(this, R.drawable.ic_lancher);
		}
		umImage.setTargetUrl(shareURLBase);
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(shareTextBase);
		qzone.setTargetUrl(shareURLBase);
		qzone.setTitle(shareTitleBase);
		// QZone takes its image from the local path and attaches it only when that path is not
		// empty.
		if (!shareImgLocalPathBase.equals(""))
			qzone.setShareImage(umImage);
		qzone.setAppWebSite(shareURLBase);
		mUMSocialServiceCtrl.setShareMedia(qzone);

		// QQ
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(shareTextBase);
		qqShareContent.setTitle(shareTitleBase);
		if (!shareImgPathBase.equals(""))
		{
			umImage = new UMImage(this, shareImgPathBase);
		} else
		{
			umImage = new UMImage(this, R.drawable.ic_lancher);
		}
		if (!shareImgPathBase.equals(""))
			qqShareContent.setShareImage(umImage);
		qqShareContent.setTargetUrl(shareURLBase);
		mUMSocialServiceCtrl.setShareMedia(qqShareContent);

		// tencentwb
		TencentWbShareContent tencent = new TencentWbShareContent();
		tencent.setTitle(shareTitleBase);
		tencent.setShareContent(shareTitleBase + "\n" + shareTextBase);
		if (!shareImgPathBase.equals(""))
		{
			umImage = new UMImage(this, shareImgPathBase);
		} else
		{
			umImage = new UMImage(this, R.drawable.ic_lancher);
		}
		if (!shareImgPathBase.equals(""))
			tencent.setShareImage(umImage);
		mUMSocialServiceCtrl.setShareMedia(tencent);

		// Mail
		MailShareContent mail = new MailShareContent(umImageLocal);
		// Mail always carries an image: the local file, or the launcher drawable when the local
		// path is empty.
		mail.setTitle(shareTitleBase);
		mail.setShareContent(shareTextBase);
		mUMSocialServiceCtrl.setShareMedia(mail);

		// Sms
		SmsShareContent sms = new SmsShareContent();
		sms.setShareContent(shareTextBase);
		mUMSocialServiceCtrl.setShareMedia(sms);

		// 新浪微博
		SinaShareContent sinaContent = new SinaShareContent(umImageUrl);
		sinaContent.setTitle(shareTitleBase);
		sinaContent.setShareContent(shareTitleBase + "\n" + shareTextBase);
		mUMSocialServiceCtrl.setShareMedia(sinaContent);
		// Sina always gets umImageUrl through its constructor. When a path exists, a bare UMImage
		// is also set on the controller.
		if (!shareImgPathBase.equals(""))
		{
			umImage = new UMImage(this, shareImgPathBase);
		} else
		{
			umImage = new UMImage(this, R.drawable.ic_lancher);
		}
		if (!shareImgPathBase.equals(""))
			mUMSocialServiceCtrl.setShareMedia(umImage);

		// Runs last, after the SinaSsoHandler was registered at the top of this method.
		mUMSocialServiceCtrl.getConfig().closeSinaSSo();
	}

	// 添加微信平台分享
	public void addWXPlatformBase()
	{
		// Registers WeChat and WeChat timeline with the stored app id and URL, and sets both
		// titles from shareTitleBase.
		UMWXHandler wxHandler = mUMSocialServiceCtrl.getConfig()
				.supportWXPlatform(this, shareWeixinKey, shareURLBase);
		wxHandler.setWXTitle(shareTitleBase);

		UMImage mUMImgBitmap;
		if (!shareImgPathBase.equals(""))
		{
			mUMImgBitmap = new UMImage(this, shareImgPathBase);
		} else
		{
			mUMImgBitmap = new UMImage(this, R.drawable.ic_lancher);
		}
		// These controller-level text and image calls run after configSsoBase, and
		// addQQPlatformBase repeats them with a titled image right after.
		mUMSocialServiceCtrl.setShareContent(shareTextBase);
		mUMSocialServiceCtrl.setShareMedia(mUMImgBitmap);

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = mUMSocialServiceCtrl.getConfig()
				.supportWXCirclePlatform(this, shareWeixinKey, shareURLBase);

		wxCircleHandler.setCircleTitle(shareTitleBase);
	}

	// 添加QQ平台
	public void addQQPlatformBase()
	{
		// Registers QQ a second time, here with a boolean argument where configSsoBase passed an
		// app id string.
		mUMSocialServiceCtrl.getConfig().supportQQPlatform(this, false,
				shareURLBase);

		UMImage mImage;

		if (!shareImgPathBase.equals(""))
		{
			mImage = new UMImage(this, shareImgPathBase);
		} else
		{
			mImage = new UMImage(this, R.drawable.ic_lancher);
		}
		// The titled image becomes the controller's media, the last media set in shareSocial
		// before the panel opens.
		mImage.setTitle(shareTitleBase);

		mUMSocialServiceCtrl.setShareContent(shareTextBase);
		mUMSocialServiceCtrl.setShareMedia(mImage);
	}

	/**
	 * 自定义分享
	 */
	private final View.OnClickListener OnClickLtn = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The dialog field starts as null, so dismiss is called only after a null check.
			if (dlgShareSelector != null)
			{
				dlgShareSelector.dismiss();
			}
		}
	};
	private TransQuestionDialog dlgShareSelector = null;
}
