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


	private 	ViewPager myPubPager;
	
	int TAB_1 = 0;
	int TAB_2 = 1;
	int TAB_3 = 2;
	
	private AdpTenderFrag adpMyPubFrag;
	
	LinearLayout secSep1;
	LinearLayout secSep2;
	LinearLayout secSep3;
	
	NewCountReceiver myReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tender_frag_activity);
		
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
		((TextView)findViewById(R.id.tvLeft)).setBackgroundResource(R.drawable.fanhui_selected);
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
		
		
		myPubPager = (ViewPager)findViewById(R.id.pagerTender);
		adpMyPubFrag = new AdpTenderFrag(getSupportFragmentManager());
		myPubPager.setAdapter(adpMyPubFrag);

		myPubPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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
	
	
	 private void showNewCount(){
			TextView tvNewCount = (TextView)findViewById(R.id.tvNewCount1);
			TextView tvNewCount1 = (TextView)findViewById(R.id.tvNewCount2);
			int newCount = Util.getIntFromString(myglobal.readHistory("okayNewCount"));
			int newCount1 = Util.getIntFromString(myglobal.readHistory("compNewCount"));
				 
			if (newCount > 0){
				tvNewCount.setVisibility(View.VISIBLE);
			} else {
				tvNewCount.setVisibility(View.GONE);
			}
			if (newCount1 > 0){
				tvNewCount1.setVisibility(View.VISIBLE);
			} else {
				tvNewCount1.setVisibility(View.GONE);
			}
		}
	
	protected void changeTab(int index){

		if (index >= 0 && index < 3){
			myPubPager.setCurrentItem(index);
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
