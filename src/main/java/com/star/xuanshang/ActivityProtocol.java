/*
 * Shows the user agreement page under a title bar whose back button finishes the activity and
 * whose option area is hidden.
 */
package com.star.xuanshang;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ActivityProtocol extends MyBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_protocol);
		
		initHeader();
	}
	
	/**
	 * init page header
	 * 
	 */
	private void initHeader(){
		// remove option part
		this.findViewById(R.id.btnBack).setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the option area's space, so the title bar layout does
		// not shift.
		this.findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.tvTitleKSW)).setText("用户协议");
	}

	
	
	/**
	 * Only the back button is handled; any other click falls to the empty default.
	 */
	@SuppressLint("HandlerLeak") @Override
	public void onClick(View v) {
		switch(v.getId()) {
			case  R.id.btnBack :
				this.finish();
				break;
			
			default :
				break;
		}
	}
}
