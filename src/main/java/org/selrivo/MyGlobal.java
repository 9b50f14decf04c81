/*
 * Process-wide Application object that holds the signed-in user, the last location fix, and many
 * public lists, "more pages" flags and status strings. Screens read these after a request
 * completes, as the main list does with arrayMProduct. It also keeps string values in the private
 * "history" SharedPreferences file, starts Baidu location updates on demand, and turns emoticon
 * codes in text into inline images. getInstance returns null until onCreate has run.
 */
package org.selrivo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.star.item.FeedbackItem;
import com.star.item.FileInfo;
import com.star.item.FriendItem;
import com.star.item.FriendListItem;
import com.star.item.IpchalUserItem;
import com.star.item.MPProductItem;
import com.star.item.ManDetailItem;
import com.star.item.NoticeInfo;
import com.star.item.OtherManDetailItem;
import com.star.item.OtherManEvaluateItem;
import com.star.item.personsInGroupItem;
import com.star.xuanshang.R;

import java.util.ArrayList;

import org.selrivo.db.DBAdapter;
import org.selrivo.items.MessageItem;
import org.selrivo.items.UserItem;

public class MyGlobal extends Application {

	public static int SCR_WIDTH = 0;
	public static String cache_path = "";
	private static MyGlobal instance = null;

	public UserItem user = new UserItem();
	public DBAdapter dbAdp = null;
	public String result1 = null;

	/**
	 * Both start at 0 and change only when the location listener gets a non-null fix.
	 */
	public double mLatitude = 0, mLongitude = 0;
	LocationClient mLocClient = null;

	// 表情
	public String[] emoticons = {"[01]", "[02]", "[03]", "[04]", "[05]", "[06]", "[07]", "[08]",
			"[09]", "[10]", "[11]", "[12]", "[13]", "[14]", "[15]", "[16]"};
	/**
	 * Parallel to emoticons: the code at index i is drawn with emoticonRes[i], so both arrays must
	 * keep the same order and length (16 each).
	 */
	int[] emoticonRes = {R.drawable.emo01, R.drawable.emo02, R.drawable.emo03, R.drawable.emo04,
			R.drawable.emo05, R.drawable.emo06, R.drawable.emo07, R.drawable.emo08,
			R.drawable.emo09, R.drawable.emo10, R.drawable.emo11, R.drawable.emo12,
			R.drawable.emo13, R.drawable.emo14, R.drawable.emo15, R.drawable.emo16};

	/**
	 * Per-list flags saying whether more pages exist; the main list screen copies isMore after
	 * every successful reply.
	 */
	public boolean isMore = false, isMoreMyProject = false, isMoreFriend = false, isMoreCurrentProject = false,
			isMoreCanjiaOKProject = false, isMoreIpchalMans = false, isMoreCompleteMans = false, isMoreChatting = false,
			isMoreFeedback = false, isMoreCanjiaCompleteProject = false, isMoreGroupPersons = false;

	/**
	 * Staging list: the main screen appends its contents to its own list and then clears it.
	 */
	public ArrayList<MPProductItem> arrayMProduct = new ArrayList<MPProductItem>();
	/**
	 * Seconds each bulletin stays on the banner. It is kept as a string and parsed with
	 * Util.getIntFromString.
	 */
	public String bulletinDisplayTime = "3";
	public ArrayList<NoticeInfo> arrNoticeInfos = new ArrayList<NoticeInfo>();
	public ArrayList<ManDetailItem> arrayManDetail = new ArrayList<ManDetailItem>();
	public OtherManDetailItem otherManDetailItem = new OtherManDetailItem();
	public ArrayList<OtherManEvaluateItem> arrayOtherManEvaluateItem = new ArrayList<OtherManEvaluateItem>();
	public ArrayList<FileInfo> arrFileInfos = new ArrayList<FileInfo>();
	public ArrayList<MPProductItem> arrayMyProject = new ArrayList<MPProductItem>();
	public ArrayList<MPProductItem> arrayCurrentProject = new ArrayList<MPProductItem>();
	public ArrayList<MPProductItem> arrayCanjiaOKProject = new ArrayList<MPProductItem>();
	public ArrayList<MPProductItem> arrayCanjiaCompleteProject = new ArrayList<MPProductItem>();
	public MPProductItem projectDetail = new MPProductItem();
	public ArrayList<FriendItem> arrayFriend = new ArrayList<FriendItem>();
	public ArrayList<IpchalUserItem> arrayIpchalMans = new ArrayList<IpchalUserItem>();
	public ArrayList<IpchalUserItem> arrayCompleteMans = new ArrayList<IpchalUserItem>();
	public ArrayList<MessageItem> arrayChatting = new ArrayList<MessageItem>();
	public ArrayList<FeedbackItem> arrayFeedback = new ArrayList<FeedbackItem>();
	public ArrayList<FriendListItem> arrayFriendList = new ArrayList<FriendListItem>();
	public ArrayList<personsInGroupItem> arrayGroupPersonsList = new ArrayList<personsInGroupItem>();
	public ArrayList<personsInGroupItem> arraySearchPersonsList = new ArrayList<personsInGroupItem>();

	/**
	 * Request results and small values kept as strings; all start empty.
	 */
	public String sendMessageStatus = "";
	public String uploadChatPictureStatus = "";
	public String uploadChatPictureFilePath = "";
	public String uploadChatVoiceStatus = "";
	public String uploadChatVoiceFilePath = "";
	public String recChatMessage = "";
	public String isRegister = "";
	public String requestFriend = "";
	public String requestProject = "";
	public String setProject = "";
	public String newProjectID = "";
	public String uploadStatus = "";
	public String bindAddressSignStatus = "";
	public int card_photo_type = 0;
	public String cardPhotoPath = "";
	public String completeProject = "";
	public String receiveOK = "";
	public String receiveNO = "";
	public String setMarkStatus = "";
	public String receiveFriendStatus = "";
	public String cancelFriendStatus = "";
	public String getPhoneCodeStatus = "";
	public String bindPhoneStatus = "";
	public String bindEmailStatus = "";
	public String bindPwdStatus = "";
	public String setFeedbackStatus = "";
	public String setNewPwdStatus = "";
	public String getCodeForPassStatus = "";
	public String bindCardNoStatus = "";
	public String deleteProjectStatus = "";
	public String newVersionNumStatus = "";
	public String newVersionNum = "";
	public String newVersionContent = "";
	public String isBindEmailStatus = "";
	public String emailAddress = "";
	public String isVFlag = "";
	public String cardNum = "";
	public String my_memo = "";
	public String addGroupStatus = "";
	public String delGroupStatus = "";
	public String delInGroupStatus = "";
	public String changeGroupStatus = "";
	public String addInGroupStatus = "";

	public static MyGlobal getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so everything after it, and any later caller, can reach the instance
		// through getInstance.
		instance = this;
		// 进程新启动，应用尚未经过启动页
		saveHistory("xuanshang_app_alive", "0");
		MyUtil.setCachePath(this);
		// Image loading uses the library's default configuration. It must be initialised before
		// any screen calls displayImage.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public void saveHistory(String key, String value) {
		// Every key shares the one "history" file. commit writes synchronously, so a read right
		// after sees the new value.
		SharedPreferences.Editor editor = getSharedPreferences("history", Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

	public String readHistory(String key) {
		// A missing key reads as the empty string, never null.
		return getSharedPreferences("history", Context.MODE_PRIVATE).getString(key, "");
	}

	/**
	 * 开始百度定位
	 */
	public void startBaiduLocation() {
		// The client and its listener are created once. Later calls only call start again, so
		// listeners do not pile up.
		if (mLocClient == null) {
			mLocClient = new LocationClient(this);
			mLocClient.registerLocationListener(new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation location) {
					// A null fix is skipped, which keeps the previous coordinates.
					if (location == null) return;
					mLatitude = location.getLatitude();
					mLongitude = location.getLongitude();
				}
			});
		}
		mLocClient.start();
	}

	/**
	 * 把表情代码转为表情图片
	 */
	public SpannableStringBuilder GetSendText(Context ctx, String text) {
		SpannableStringBuilder sb = new SpannableStringBuilder(text);
		// Each code is searched on its own, and every occurrence is found by restarting just past
		// the previous match. Example: "hi[03][03]" gets image spans over 2..6 and 6..10, and the
		// text itself keeps the codes.
		for (int i = 0; i < emoticons.length; i++) {
			int pos = text.indexOf(emoticons[i]);
			while (pos >= 0) {
				// Each match gets its own Drawable, sized to a 20 dp square converted to device
				// pixels.
				Drawable d = ctx.getResources().getDrawable(emoticonRes[i]);
				int size = Util.convertDipToPixels(ctx, 20);
				d.setBounds(0, 0, size, size);
				// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of a code outside its
				// image span.
				sb.setSpan(new ImageSpan(d), pos, pos + emoticons[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				pos = text.indexOf(emoticons[i], pos + emoticons[i].length());
			}
		}
		return sb;
	}
}
