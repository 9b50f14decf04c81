/*
 * Main signed-in screen: shows the user's avatar, name and signature, badge counts of new items,
 * and menu entries that each open another screen. On creation it reloads saved user info when no
 * member id is present, builds the avatar display options, prepares a temporary photo file, and
 * registers a receiver that is removed in onDestroy. The receiver handles two broadcast actions:
 * one redraws the profile header and counts, the other only the counts. The class also has helpers
 * that launch an action sheet, the camera, the gallery picker and an image cropper, each via
 * startActivityForResult with its own request code.
 */
package com.star.xuanshang;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.Util;
import org.selrivo.crop.CropImage;
import org.selrivo.crop.InternalStorageContentProvider;
import org.selrivo.items.ActionItem;
import org.selrivo.MyHttpConnection;

@SuppressLint("HandlerLeak")
public class PrimaryActivity extends FragmentActivity implements View.OnClickListener {

	LinearLayout menu;
	RelativeLayout btn_0, btn_1, btn_2, btn_3, btn_4, btn_5, btn_6,btn_11;
	TextView t_0, t_1, t_2, t_3, tvXiaoxi,t_4,t_5,t_6;
	
	String start, end;
	int screenWidth = 0;
	protected Context mContext;
	protected MyGlobal myglobal;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	public DisplayImageOptions optionsIcon = null;
	public ProgressDialog prog = null;
	
	public final static String TEMP_FILE_NAME = "person_portrait";
	public final static String TEMP_FILE_EXT = ".jpg";
	/**
	 * The request codes let a returned result be matched to the gallery, camera or crop launch
	 * that produced it.
	 */
	public final static int REQUEST_CODE_GALLERY = 0x1;
	public final static int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public final static int REQUEST_CODE_CROP_IMAGE = 0x3;
	/**
	 * Target file for camera output; set once by createNewSrcFile and reused afterwards.
	 */
	private File mSrcFile = null;
	private File mDestFile = null;
	TextView tvMoney1,t_idx,t_name;
	TextView tvMsgTip;
	OpenBroadcastReceiver openBroadcastReceiver;
	
	ImageView ivPhoto;
	int upload_index;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_primary);
		myglobal = (MyGlobal) getApplicationContext();
		mContext = this;
		// Saved user info is reloaded when the user object is missing or its member id is null or
		// empty; later calls read myglobal.user directly.
		if(myglobal.user==null||myglobal.user.getMemberIdx()==null||myglobal.user.getMemberIdx().length()<1){
			MyUtil.loadUserInfo(mContext);
		}
		
		init_view();
		// The field starts as null, so on first creation this builds options that show the default
		// avatar while loading, for an empty URI and on failure, caching in both memory and disk.
		if (optionsIcon == null) {
			optionsIcon = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_user) // 设置图片下载期间显示的图片
					.showImageForEmptyUri(R.drawable.default_user) // 设置图片Uri为空或是错误的时候显示的图片
					.showImageOnFail(R.drawable.default_user) // 设置图片加载或解码过程中发生错误显示的图片
					.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
					.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
					.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
					.build(); // 构建完成
		}

		// takePicture builds its output URI from mSrcFile, so the file must be prepared before the
		// camera can be launched.
		createNewSrcFile(); // 为相机准备临时文件

		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// this activity.
		openBroadcastReceiver = new OpenBroadcastReceiver();
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(MyHttpConnection.TYPE_CHANGE_USER_DATA);
		myIntentFilter.addAction(MyHttpConnection.GetNewCount);
		registerReceiver(openBroadcastReceiver, myIntentFilter);

		// init_view already ran showNewCount through showAdminString; this call refreshes the
		// badges again.
		showNewCount();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(openBroadcastReceiver);
	}

	private void init_view() {
		btn_0 = (RelativeLayout) findViewById(R.id.btn_0);
		btn_0.setOnClickListener(this);
		btn_1 = (RelativeLayout) findViewById(R.id.btn_1);
		btn_1.setOnClickListener(this);
		btn_2 = (RelativeLayout) findViewById(R.id.btn_2);
		btn_2.setOnClickListener(this);
		btn_3 = (RelativeLayout) findViewById(R.id.btn_3);
		btn_3.setOnClickListener(this);
	
		btn_11=(RelativeLayout)findViewById(R.id.btn_11);
		btn_11.setOnClickListener(this);
		
		
		t_0 = (TextView) findViewById(R.id.t_0);
		t_1 = (TextView) findViewById(R.id.t_1);
		t_2 = (TextView) findViewById(R.id.t_2);
		t_3 = (TextView) findViewById(R.id.t_3);
	
		
		ivPhoto=(ImageView)findViewById(R.id.ivPhoto);
		ivPhoto.setOnClickListener(this);
		t_name=(TextView)findViewById(R.id.t_name);
		t_idx=(TextView)findViewById(R.id.t_idx);
		// The views used by showAdminString must be bound above before it is called.
		showAdminString();
	}



	/**
	 * Fills the header from myglobal.user, using fixed placeholder text when the signature or name
	 * is empty, and then refreshes the badge counts.
	 */
	public void showAdminString() {
		if(myglobal.user.getSignature().equals(""))
			t_idx.setText("个人签名");
		else
			t_idx.setText(myglobal.user.getSignature());
		
		// The avatar URL is the server photo base followed by the member's stored photo path.
		String url = MyHttpConnection.photo_url+myglobal.user.getMemberPhoto();
		imageLoader.displayImage(url, ivPhoto, optionsIcon);
		if(myglobal.user.getMemberName().equals(""))
			t_name.setText("名称");
		else
			t_name.setText(myglobal.user.getMemberName());	
		showNewCount();
	}

	
	private void showNewCount()
	{
		TextView tvEnterNewCount=(TextView)findViewById(R.id.tvEnterNewCount);
		TextView tvOkayNewCount=(TextView)findViewById(R.id.tvOkayNewCount);
		TextView tvFeedbackNewCount=(TextView)findViewById(R.id.tvSystemFeedback);
		TextView tvMsgNewCount=(TextView)findViewById(R.id.tvMessage);
		
		// Each count is a string stored in history under its key and turned into an int by
		// Util.getIntFromString.
		int enterNewCount=Util.getIntFromString(myglobal.readHistory("enterNewCount"));
		int okayNewCount=Util.getIntFromString(myglobal.readHistory("okayNewCount"));
		int compNewCount=Util.getIntFromString(myglobal.readHistory("compNewCount"));
		int feedbackNewCount=Util.getIntFromString(myglobal.readHistory("feedbackNewCount"));
		int msgNewCount=Util.getIntFromString(myglobal.readHistory("msgNewCount"));
		
		if(enterNewCount>0)
		{
			tvEnterNewCount.setVisibility(View.VISIBLE);
			// Counts below 100 are shown as digits and larger ones are capped: 5 shows "5" and 120
			// shows "99+".
			tvEnterNewCount.setText((enterNewCount<100 ? Integer.toString(enterNewCount) : "99+"));
		}
		else
		{
			tvEnterNewCount.setVisibility(View.GONE);
		}
		
		// The okay and completed counts share one badge, so 3 and 97 add up to 100 and show "99+".
		if(okayNewCount+compNewCount>0)
		{
			tvOkayNewCount.setVisibility(View.VISIBLE);
			tvOkayNewCount.setText((okayNewCount+compNewCount<100 ? Integer.toString(okayNewCount+compNewCount) : "99+"));
		}
		else
		{
			tvOkayNewCount.setVisibility(View.GONE);
		}
		
		// The feedback and message markers only appear or hide; they show no number.
		if(feedbackNewCount>0)
		{
			tvFeedbackNewCount.setVisibility(View.VISIBLE);
		}
		else
		{
			tvFeedbackNewCount.setVisibility(View.GONE);
		}
		
		if(msgNewCount>0)
		{
			tvMsgNewCount.setVisibility(View.VISIBLE);
		}
		else
		{
			tvMsgNewCount.setVisibility(View.GONE);
		}
	}
	int current = 0;
	/**
	 * Access goes through the two synchronized accessors below, which share one lock object so
	 * reads and writes from different threads see a consistent value.
	 */
	private boolean thread_flag = false;
	private final Object lock_thread_flag = new Object();

	public void setThread_flag(boolean value) {
		synchronized (lock_thread_flag) {
			thread_flag = value;
		}
	}

	public boolean getThread_flag() {
		synchronized (lock_thread_flag) {
			return thread_flag;
		}
	}


	/**
	 * Opens an action sheet with two choices, id 1000 to take a photo and id 1001 to pick a local
	 * image, and waits for its result under request code 421.
	 */
	public void getPhotoFromCameraOrAlbum() {
		Intent it=new Intent(this,ActionSheetActivity.class);
		ArrayList<ActionItem> actionList=new ArrayList<ActionItem>();
		actionList.add(new ActionItem(1000,"拍  照",0));
		actionList.add(new ActionItem(1001, "选择本地图片",1));
		it.putParcelableArrayListExtra("actionList", actionList);
		it.putExtra("actionList", actionList);
		startActivityForResult(it, 421);         
	}


	/**
	 * 打开图片裁剪功能
	 * 
	 * @param srcFile
	 *            源文件名(全路径名)
	 * @param destFile
	 *            目标文件名(全路径名)
	 */
	private void startCropImage(String srcFile, String destFile) {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", srcFile);
		intent.putExtra("dest-path", destFile);
		intent.putExtra("scale", true);
		// These aspect extras ask the cropper for a 320:288 frame, a 10:9 ratio.
		intent.putExtra("aspectX", 320);
		intent.putExtra("aspectY", 288);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	/**
	 * 从相册选择图片
	 */
	private void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}

	/**
	 * 在打开相机前，为相机准备个零时文件
	 */
	public void createNewSrcFile() {
		// Runs its body only once; with external storage mounted the temp file goes in the storage
		// root, otherwise into the app's private files directory under the provider's temp name.
		if (mSrcFile == null) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// 获取外部存储目录 即 SDCard
				String dir = Environment.getExternalStorageDirectory()
						+ "/xuanshang_temp.jpg";
				mSrcFile = new File(dir);
			} else {
				mSrcFile = new File(getFilesDir(), InternalStorageContentProvider.TEMP_PHOTO_FILE_NAME);
			}
		}
	}

	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			Uri mImageCaptureUri = null;
			String state = Environment.getExternalStorageState();
			// When external storage is mounted the camera writes straight to mSrcFile; otherwise
			// it writes through the internal-storage content provider's URI.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mImageCaptureUri = Uri.fromFile(mSrcFile);
			} else {
				mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data", true);
			// If no app can handle the capture intent, the exception is caught and the tap has no
			// effect.
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
		}
	}

	
	@Override
	public void onClick(View v) {
		// Each menu entry maps to one screen; the avatar opens the user's own introduction page.
		switch (v.getId()) {
		case R.id.ivPhoto:
			Intent it = new Intent(this, MyIntroduceActivity.class);
			startActivity(it);
			break;
		case R.id.btn_11:
			Intent it1=new Intent(this,myXuanshang.class);
			startActivity(it1);
			break;
			
		case R.id.btn_0:
			Intent it0 = new Intent(this, TenderFragActivity.class);
			startActivity(it0);
			break;
		case R.id.btn_1:
			Intent it2 = new Intent(this, myXuanshangComplete.class);
			startActivity(it2);
			break;
		case R.id.btn_3:
			Intent it4 = new Intent(this, GroupListActivity.class);
			startActivity(it4);
			break;
		case R.id.btn_2:
			Intent it3 = new Intent(this, SettingActivity.class);
			startActivity(it3);
			break;
		}
	}



	public class OpenBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without an action are ignored. A user-data change redraws the whole header,
			// which also refreshes the counts, while a new-count broadcast refreshes only the
			// badges.
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals(MyHttpConnection.TYPE_CHANGE_USER_DATA)) {
					showAdminString();
				} else if (intent.getAction().equals(MyHttpConnection.GetNewCount)) {
					showNewCount();
				}

			}
		}
	}

}
