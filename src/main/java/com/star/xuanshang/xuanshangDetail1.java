/*
 * Shows one reward project's details, mostly filled from the launching Intent's extras, next to
 * the signed-in user's name, photo and VIP marker from myglobal.user. onCreate reads proid and
 * makeUserid first, because getMyData posts proid to MyHttpConnection.getTenderProjectDetail and
 * onClick later uses makeUserid. The reply reaches myhandler, which copies the memo text held in
 * myglobal into the intro view and then clears it. Tapping either photo opens otherManDetail for
 * that person: the poster or the current user.
 */
package com.star.xuanshang;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.star.item.ManDetailItem;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;

/**
 * onClick overrides a method from MyBaseActivity's hierarchy, which is what lets views register
 * this activity as their listener.
 */
public class xuanshangDetail1 extends MyBaseActivity {

	ArrayList<ManDetailItem> arrayManDetail = new ArrayList<ManDetailItem>();
	
	String proid = "";
	/**
	 * Id of the project's poster, sent as personid when the poster's photo is tapped.
	 */
	String makeUserid = "";
	
	public Handler myhandler = new Handler(){
        @Override
        public void handleMessage(Message msg)  {						
			
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			
			// Dismissed for any message type; nothing in this class opens the dialog itself.
			if(waitDlg != null)
				waitDlg.dismiss();
			
            switch(type) {            
	            case MyHttpConnection.getTenderProjectDetail: {
	        		TextView tvtmp = (TextView)findViewById(R.id.tvIntro1);
	        		tvtmp.setText("");
	        		// The text comes from shared state rather than from the message, so it is
	        		// reset right after use and a later detail screen cannot show this project's
	        		// memo.
	        		tvtmp.setText(myglobal.my_memo);
					// Clear global memo.
					myglobal.my_memo = "";
					
	        		break;
	        	}
	        	
	        	default:
	        		break;
            }
        }
    };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.xuanshangdetail1);
        
        // Both ids must be set before getMyData and the click handlers use them; an absent extra
        // makes getStringExtra return null, replacing the "" default.
        proid = getIntent().getStringExtra("proid");
        makeUserid = getIntent().getStringExtra("makeUserid");
        
        setTitleBar();
        initMyView();
        getMyData();
    }
    
	private void setTitleBar() {
		TextView title=(TextView)findViewById(R.id.tvTitleKSW);
		title.setText("悬赏详情");
		
		// Only the plain title shows; the sort section is set to GONE, so it takes no space.
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
		
		TextView tvLeftBtn = (TextView)findViewById(R.id.tvLeft);
		tvLeftBtn.setBackgroundResource(R.drawable.fanhui_selected);
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
	}
	
	private void initMyView() {
		TextView tvMasterName1 = (TextView) findViewById(R.id.tvMasterName1); 
		tvMasterName1.setText(getIntent().getStringExtra("account"));
		
		TextView tvBeforeTime1 = (TextView) findViewById(R.id.tvBeforeTime1); 
		// The times sit in two views; with before "3" and after "5", they read "3 / " followed by
		// "5".
		tvBeforeTime1.setText(getIntent().getStringExtra("before") + " / ");
		TextView tvAfterTime1 = (TextView) findViewById(R.id.tvAfterTime1);
		tvAfterTime1.setText(getIntent().getStringExtra("after"));
		
		TextView tvMasterTitle1 = (TextView) findViewById(R.id.tvMasterTitle1);
		tvMasterTitle1.setText(getIntent().getStringExtra("title"));
		
		TextView tvType = (TextView) findViewById(R.id.tvType);
		tvType.setText(getIntent().getStringExtra("type"));
		TextView tvXuanShangNo1 = (TextView) findViewById(R.id.tvXuanShangNo1); 
		tvXuanShangNo1.setText(getIntent().getStringExtra("serial"));
		TextView tvXuanShangMoney1 = (TextView) findViewById(R.id.tvXuanShangMoney1); 
		// A money extra of "200" is shown as "￥ 200元".
		tvXuanShangMoney1.setText("￥ " + getIntent().getStringExtra("money") + "元");
		
		TextView tvXuanShangContent1 = (TextView) findViewById(R.id.tvXuanShangContent1); 
		tvXuanShangContent1.setText(getIntent().getStringExtra("content"));
		
		TextView tvCurMans1 = (TextView) findViewById(R.id.tvCurMans1); 
		tvCurMans1.setText(getIntent().getStringExtra("oknum"));
		TextView tvTotalMans1 = (TextView) findViewById(R.id.tvTotalMans1); 
		tvTotalMans1.setText(getIntent().getStringExtra("regularnum"));
		TextView tvToubiaoMans1 = (TextView) findViewById(R.id.tvToubiaoMans1); 
		tvToubiaoMans1.setText(getIntent().getStringExtra("requestnum"));
		
		TextView tv_vflag = (TextView) findViewById(R.id.ivMasterVerify1);
		tv_vflag.setVisibility(View.INVISIBLE);
		// Only the exact string "1" shows the verify badge; the badge was already hidden above, so
		// the else branch repeats the default.
		if(getIntent().getStringExtra("vflag").equals("1"))
			tv_vflag.setVisibility(View.VISIBLE);
		else
			tv_vflag.setVisibility(View.INVISIBLE);
		
		ImageView iv_photo = (ImageView)findViewById(R.id.ivMasterPhoto); 
		String photo_path = getIntent().getStringExtra("photo");
		// The photo path from the Intent is appended to the base photo URL and handed to
		// imageLoader with the portrait display options.
		String url = MyHttpConnection.photo_url + photo_path;
		imageLoader.displayImage(url, iv_photo, optionsPortrait);
		ImageView iv = (ImageView)findViewById(R.id.ivMasterPhoto);
		iv.setOnClickListener(this);
	}
	
	private void getMyData() {
		ImageView iv = (ImageView)findViewById(R.id.ivIpChal1); 
		// The second photo is the viewer's own, taken from myglobal.user rather than from the
		// Intent.
		String img = MyHttpConnection.photo_url + myglobal.user.getMemberPhoto();
		
		imageLoader.displayImage(img, iv, optionsPortrait);
				
		TextView tvIpChalName1 = (TextView) findViewById(R.id.tvIpChalName1);
		tvIpChalName1.setText(myglobal.user.getMemberName());
		
		ImageView ivIpChal1 = (ImageView) findViewById(R.id.ivIpChal1);
		ivIpChal1.setOnClickListener(this);
		
		findViewById(R.id.tvVerify1).setVisibility(View.INVISIBLE);
		// A VIP status of "1" shows the marker; any other value leaves it hidden.
		if(myglobal.user.getVipStatus().equals("1"))
			findViewById(R.id.tvVerify1).setVisibility(View.VISIBLE);
		
		RequestParams params = new RequestParams();
        
        // add request parameters
		params.put("userid", myglobal.user.getMemberIdx());
		// proid must already hold the Intent value read in onCreate; the reply is routed to
		// myhandler by the getTenderProjectDetail type.
		params.put("proid", proid);
						
		MyHttpConnection con = new MyHttpConnection();      		               
        con.post(mContext, MyHttpConnection.getTenderProjectDetail, params, myhandler);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		
	    switch(v.getId()) {
	    
	    	case R.id.btnBack: {
	    		finish();
	    		break;
	    	}
	    	
	    	// Opens the poster's profile: personid is the poster and userid is always the viewer.
	    	case R.id.ivMasterPhoto: {
	    		intent = new Intent(this, otherManDetail.class);
	            intent.putExtra("personid", makeUserid);
	 			intent.putExtra("userid", myglobal.user.getMemberIdx());
	            startActivity(intent);
	    		break;
	    	}
	    	
	    	// Opens the viewer's own profile, so personid and userid carry the same id.
	    	case R.id.ivIpChal1: {
	    		intent = new Intent(this, otherManDetail.class);
	            intent.putExtra("personid", myglobal.user.getMemberIdx());
	 			intent.putExtra("userid", myglobal.user.getMemberIdx());
	            startActivity(intent);
	    		break;
	    	}
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
