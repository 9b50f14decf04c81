/*
 * Base fragment that stores the host activity and its MyGlobal application when attached. Both
 * fields stay null until onAttach runs.
 */
package com.star.xuanshang.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import org.selrivo.MyGlobal;

/**
 * 投标页面各 Fragment 的基类
 */
public class MyBaseFragment extends Fragment {
	protected Context mContext;
	protected MyGlobal myglobal;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		myglobal = (MyGlobal) activity.getApplicationContext();
	}
}
