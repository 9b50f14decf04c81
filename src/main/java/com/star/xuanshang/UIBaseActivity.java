/*
 * Base activity that does shared setup in onCreate. It keeps the application object and the
 * activity as context, fills the screen width and cache path on first use, builds four
 * image-loader display presets and creates a waiting dialog. Subclasses must implement onClick. A
 * lock-guarded boolean lets background threads and the UI thread share one flag.
 */
package com.star.xuanshang;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.star.dlg.TransQuestionDialog;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;

public abstract class UIBaseActivity extends Activity implements View.OnClickListener {

	protected MyGlobal myglobal;
	protected Context mContext;
	public ProgressDialog prog = null;
	public TransQuestionDialog waitDlg = null;

	//图片缓存
	public ImageLoader imageLoader = ImageLoader.getInstance();
	public DisplayImageOptions optionsIcon = null;
	public DisplayImageOptions optionsPortrait = null;
	public DisplayImageOptions optionsNone = null;
	public DisplayImageOptions optionsNone1 = null;

	/**
	 * Every read and write goes through lock_thread_flag, so a value set on one thread is seen by
	 * the others.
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
	 * optionsIcon and optionsPortrait differ only in the placeholder shown while loading, for an
	 * empty URI and on failure. optionsNone shows no placeholder. optionsNone1 skips the memory
	 * cache and decodes as RGB_565, which uses half the memory per pixel of ARGB_8888.
	 */
	private void initImageOption() {
		optionsIcon = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.sp_img_bg)
			.showImageForEmptyUri(R.drawable.sp_img_bg)
			.showImageOnFail(R.drawable.sp_img_bg)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.build();

		optionsPortrait = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_user)
			.showImageForEmptyUri(R.drawable.default_user)
			.showImageOnFail(R.drawable.default_user)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.build();

		optionsNone = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.build();

		optionsNone1 = new DisplayImageOptions.Builder()
			.cacheOnDisc(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the manifest to name MyGlobal as the application class; otherwise it
		// throws ClassCastException.
		myglobal = (MyGlobal) getApplicationContext();
		mContext = this;

		// SCR_WIDTH stays 0 until setCachePath has run in this process. The first activity to
		// start fills the width and cache path, and later activities skip this step.
		if (MyGlobal.SCR_WIDTH == 0) {
			MyUtil.setCachePath(mContext);
		}
		initImageOption();
		waitDlg = new TransQuestionDialog(this, R.style.NpTheme_Light, "waiting_box", null);
	}

	@Override
	public abstract void onClick(View v);
}
