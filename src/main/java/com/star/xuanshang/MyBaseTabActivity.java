/*
 * Base for tab screens that binds myglobal to the application object and mContext to the activity
 * on create. On resume it fetches myglobal again if it is null. thread_flag is a boolean guarded
 * by its own lock and is exposed only to subclasses.
 */
package com.star.xuanshang;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.os.Bundle;

import org.selrivo.MyGlobal;

public abstract class MyBaseTabActivity extends TabActivity {

	protected MyGlobal myglobal;
	protected Context mContext;
	public ProgressDialog prog = null;

	private boolean thread_flag = false;
    private final Object lock_thread_flag = new Object(); 
    
    protected void setThread_flag(boolean value) {
		synchronized (lock_thread_flag) {
			thread_flag = value;
		}
	}
    
    protected boolean getThread_flag() {
    	synchronized (lock_thread_flag) {
    		return thread_flag;
    	}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		myglobal = (MyGlobal) getApplicationContext();
		mContext = this;
	}
	
	@Override
	protected void onResume() {
		// myglobal is restored before the platform resume runs.
		if (myglobal == null) {
			myglobal = (MyGlobal) getApplicationContext();
		}
		
		super.onResume();
	}

	
}
