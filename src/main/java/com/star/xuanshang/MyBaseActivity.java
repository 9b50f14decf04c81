/*
 * Base for activities that need the signed-in user and the shared database. On both create and
 * resume it reloads the user info when the user or its member id is null or empty. It opens a
 * DBAdapter on myglobal only when none exists yet, so every subclass shares that one adapter.
 */
package com.star.xuanshang;

import android.os.Bundle;

import org.selrivo.MyUtil;
import org.selrivo.db.DBAdapter;

public abstract class MyBaseActivity extends UIBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (myglobal.user==null ||
		    myglobal.user.getMemberIdx() == null ||
		    myglobal.user.getMemberIdx().length() < 1) {
			MyUtil.loadUserInfo(mContext);
		}		
		if (myglobal.dbAdp == null) {
			myglobal.dbAdp = new DBAdapter(mContext);
			myglobal.dbAdp.open();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (myglobal.user==null ||
		    myglobal.user.getMemberIdx() == null ||
		    myglobal.user.getMemberIdx().length() < 1) {
			MyUtil.loadUserInfo(mContext);
		}		
		if (myglobal.dbAdp == null) {
			myglobal.dbAdp = new DBAdapter(mContext);
			myglobal.dbAdp.open();
		}
	}

}
