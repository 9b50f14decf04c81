/*
 * Shows the splash layout for about one second and then moves to the login screen. A background
 * thread sleeps 1000 ms, writes an alive flag through the application's MyGlobal, starts
 * dengluActivity and finishes the splash. Pressing back during the wait asks for confirmation;
 * confirming finishes the activity, and the thread's isFinishing check then skips the login
 * launch.
 */
package com.star.xuanshang;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import com.baidu.location.LocationClient;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;

public class splashActivity extends Activity{
	
	Context mContext;
	MyGlobal myglobal = null; 
	LocationClient mLocClient;
	boolean haveLocation = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The cast requires the app's Application class to be MyGlobal.
		myglobal = (MyGlobal) getApplicationContext();
		mContext = this;

		setContentView(R.layout.splash_activity);
		int nTimeOut = 1000;
		Handler timeHandler = new Handler(){};
		timeHandler.sendEmptyMessageDelayed(0, nTimeOut);

		new Thread(){
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (isFinishing()) return; // 用户已选择退出
				
				myglobal.saveHistory("xuanshang_app_alive", "1");
				Intent it = new Intent(splashActivity.this, dengluActivity.class);
				startActivity(it);
				finish();
				super.run();
			}
		}.start();
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back asks for confirmation instead of leaving at once; only the confirm button finishes
	    // the splash.
	    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			MyUtil.showQuestionView(mContext, "提示", "确认退出悬赏吗？", "退出", "取消", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
			});
			return false;
	    }
		return super.onKeyDown(keyCode, event);
	}
}
