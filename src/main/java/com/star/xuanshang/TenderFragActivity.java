/*
 * Shows a three-page ViewPager filled by AdpTenderFrag under a header of three tabs, each with an
 * underline separator. Tabs and pager stay in step both ways: a tap calls changeTab, which moves
 * the pager, and a swipe fires onPageSelected, which calls changeTab to move the underline. Badges
 * on the first two tabs come from stored counts; they are refreshed on every resume and on each
 * GetNewCount broadcast while the receiver is registered between onCreate and onDestroy.
 */
package com.star.xuanshang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.star.adapter.AdpTenderFrag;
import org.selrivo.MyHttpConnection;

import org.selrivo.Util;

public class TenderFragActivity  extends MyBaseFragmentActivity implements View.OnClickListener{


	private 	ViewPager tenderPager;
	
	/**
	 * These indices equal the pager positions, so changeTab can pass them straight to
	 * setCurrentItem.
	 */
	int TAB_1 = 0;
	int TAB_2 = 1;
	int TAB_3 = 2;
	
	private AdpTenderFrag adpTenderFrag;
	
	LinearLayout secSep1;
	LinearLayout secSep2;
	LinearLayout secSep3;
	
	NewCountReceiver myReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tender_frag_activity);
		
		// Paired with the unregister in onDestroy; removing one without the other either leaks the
		// receiver or throws on destroy.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(MyHttpConnection.GetNewCount);
		myReceiver = new NewCountReceiver();
		this.registerReceiver(myReceiver, myIntentFilter);
		
		initHeader();
		initView();
		
		
	}
	
	public class NewCountReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null && intent.getAction().equals(MyHttpConnection.GetNewCount)){
				showNewCount();
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		showNewCount();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(myReceiver);
	}

	private void initHeader(){
		
		((TextView)findViewById(R.id.tvTitleKSW)).setText("我的参加");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
		findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
		findViewById(R.id.btnBack).setOnClickListener(this);

		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		
	}
	public void initView(){
		findViewById(R.id.tvTab1).setOnClickListener(this);
		findViewById(R.id.tvTab2).setOnClickListener(this);

		findViewById(R.id.tvTab3).setOnClickListener(this);
		
		secSep1 = (LinearLayout)findViewById(R.id.secSep1);
		secSep2 = (LinearLayout)findViewById(R.id.secSep2);
		secSep3 = (LinearLayout)findViewById(R.id.secSep3);
		
		
		tenderPager = (ViewPager)findViewById(R.id.pagerTender);
		adpTenderFrag = new AdpTenderFrag(getSupportFragmentManager());
		tenderPager.setAdapter(adpTenderFrag);

		// This routes swipes through changeTab, so the underline follows swipes as well as taps.
		tenderPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				
				if (position == TAB_1){
					changeTab(TAB_1);
				}
				if (position == TAB_2){
					changeTab(TAB_2);
				}
				if (position == TAB_3){
					changeTab(TAB_3);
				}
				
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
	}
	
	
	 /**
	  * The stored "okayNewCount" drives the first tab's badge and "compNewCount" the second's; a
	  * badge shows only above zero, and the third tab has none.
	  */
	 private void showNewCount(){
			TextView tvOkayNewCount = (TextView)findViewById(R.id.tvNewCount1);
			TextView tvCompNewCount = (TextView)findViewById(R.id.tvNewCount2);
			int okayNewCount = Util.getIntFromString(myglobal.readHistory("okayNewCount"));
			int compNewCount = Util.getIntFromString(myglobal.readHistory("compNewCount"));
				 
			if (okayNewCount > 0){
				tvOkayNewCount.setVisibility(View.VISIBLE);
			} else {
				tvOkayNewCount.setVisibility(View.GONE);
			}
			if (compNewCount > 0){
				tvCompNewCount.setVisibility(View.VISIBLE);
			} else {
				tvCompNewCount.setVisibility(View.GONE);
			}
		}
	
	/**
	 * Indices outside 0 to 2 neither move the pager nor change any separator; a valid index shows
	 * exactly one separator.
	 */
	protected void changeTab(int index){

		if (index >= 0 && index < 3){
			tenderPager.setCurrentItem(index);
		}
		if (index == TAB_1){
			
			secSep1.setVisibility(View.VISIBLE);

			secSep2.setVisibility(View.INVISIBLE);
			secSep3.setVisibility(View.INVISIBLE);
			
		} else if (index == TAB_2){
			
			secSep1.setVisibility(View.INVISIBLE);

			secSep2.setVisibility(View.VISIBLE);
			secSep3.setVisibility(View.INVISIBLE);
			
		} else if (index == TAB_3){
			
			secSep1.setVisibility(View.INVISIBLE);

			secSep2.setVisibility(View.INVISIBLE);
			secSep3.setVisibility(View.VISIBLE);
			
		}
		
	
	}
	
	public void onClick(View v) {
		
		int id = v.getId();

		switch (id) {
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.tvTab1:
			changeTab(TAB_1);
			break;
		case R.id.tvTab2:
			changeTab(TAB_2);
			break;
		case R.id.tvTab3:
			changeTab(TAB_3);
			break;
			
		default:
			break;
		}

	}
}
