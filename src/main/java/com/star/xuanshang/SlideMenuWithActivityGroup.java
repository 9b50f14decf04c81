package com.star.xuanshang;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 登录后的主页面，菜单为PrimaryActivity
 */
public class SlideMenuWithActivityGroup extends MyBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.slidemenu_activity);

		findViewById(R.id.btnMenu).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnMenu:
			Intent it = new Intent(this, PrimaryActivity.class);
			startActivity(it);
			break;
		}
	}
}
