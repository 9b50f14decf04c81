/*
 * Base for fragment screens: it binds myglobal to the application object, makes sure the cache
 * path and the user info are loaded, and builds the shared image display options. onCreate and
 * onResume run the same checks, so a resumed screen still finds myglobal, the cache path and the
 * user set. thread_flag is a lock-guarded boolean that subclasses can set and read from other
 * threads.
 */
package com.star.xuanshang;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;

public abstract class MyBaseFragmentActivity extends FragmentActivity {

	protected MyGlobal myglobal;
	protected Context mContext;
	public ProgressDialog prog = null;
	
	//图片缓存
	public ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Display options built in initImageOption; each one uses a single placeholder for loading,
	 * empty URI and failure.
	 */
	public DisplayImageOptions optionsIcon = null;
	public DisplayImageOptions optionsBanner = null;
	public DisplayImageOptions optionsPortrait = null;
	public DisplayImageOptions optionsFile = null;
	
	/**
	 * Read and written only under lock_thread_flag, so a value set on one thread is seen by the
	 * others.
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
	 * Each option set is built only while it is still null, so the calls from onResume keep the
	 * same objects. Icon and portrait differ only in their placeholder; banner and file decode as
	 * RGB_565, and file is cached on disc but not in memory.
	 */
	private void initImageOption() {
		if (optionsIcon == null) {
			optionsIcon = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.sp_img_bg)
				.showImageForEmptyUri(R.drawable.sp_img_bg)
				.showImageOnFail(R.drawable.sp_img_bg)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.build();
		}
		
		if (optionsBanner == null) {
			optionsBanner = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_noimage)
				.showImageForEmptyUri(R.drawable.default_noimage)
				.showImageOnFail(R.drawable.default_noimage)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		}

		if (optionsPortrait == null) {
			optionsPortrait = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_user)
				.showImageForEmptyUri(R.drawable.default_user)
				.showImageOnFail(R.drawable.default_user)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.build();
		}
		
		if (optionsFile == null) {
			optionsFile = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_noimage)
				.showImageForEmptyUri(R.drawable.default_noimage)
				.showImageOnFail(R.drawable.default_noimage)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		}
		
	}
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// The cast holds only if the application class is MyGlobal; otherwise it throws
		// ClassCastException.
		myglobal = (MyGlobal) getApplicationContext();
		mContext = this;
		
		if (MyGlobal.SCR_WIDTH == 0) {
    		MyUtil.setCachePath(mContext);
    	}
		
		if (myglobal.user==null || 
		    myglobal.user.getMemberIdx() == null ||
		    myglobal.user.getMemberIdx().length() < 1) {
			MyUtil.loadUserInfo(mContext);
		}

		initImageOption();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetched again when null, before the checks below use it.
		if (myglobal == null) {
			myglobal = (MyGlobal) getApplicationContext();
		}
		
		if (myglobal.user==null ||
		    myglobal.user.getMemberIdx() == null ||
		    myglobal.user.getMemberIdx().length() < 1) {
			MyUtil.loadUserInfo(mContext);
		}
		
		if (MyGlobal.SCR_WIDTH == 0) {
    		MyUtil.setCachePath(mContext);
    	}
		initImageOption();
	}

	
}
