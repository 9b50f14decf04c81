/*
 * Shows a reward project for bidding, filled from the launching Intent's extras, and lets anyone
 * but the poster send a bid with a memo and the location held in myglobal. onCreate sets proid,
 * myID and makeUserid first, because initMyView compares makeUserid to decide whether the bid
 * controls show and posts proid to request the attachment list. myhandler takes both replies. The
 * file list is copied out of myglobal to decide whether the attachment icon shows, and the bid
 * status gives a toast and closes the screen. The option button shares a link built from both ids.
 */
package com.star.xuanshang;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.star.dlg.TransQuestionDialog;
import com.star.item.FileInfo;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;

/**
 * Click handling comes from the base class hierarchy; each clickable view registers this activity
 * as its listener.
 */
public class xuanshangDetail2 extends FenxiangBaseActivity {
	
	String proid = "";
	String myID = "";
	String makeUserid = "";
	/**
	 * Status of the latest bid reply, copied from myglobal.requestProject for showAlert to read.
	 */
	String requestProject = ""; //requestProject variable is used to set Alert view.
	/**
	 * Attachments for this project; passed with putParcelableArrayListExtra, which requires
	 * FileInfo to be Parcelable.
	 */
	public ArrayList<FileInfo> arrFileInfos = new ArrayList<FileInfo>();
	
	public Handler myhandler = new Handler(){
        @Override
        public void handleMessage(Message msg)  {						
			
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
            
			// Closed for every reply type, whether the file-list request or the bid opened it.
			if(waitDlg != null)
				waitDlg.dismiss();
			
            switch(type) {
	        	case MyHttpConnection.RequestProject: {
	        		requestProject = myglobal.requestProject;  
	        		showAlert();
	        		break;
	        	}
	        	
	        	case MyHttpConnection.getAccessoryFiles: {
	        		if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER){    // state = 1, http error
	        			Toast.makeText(xuanshangDetail2.this.mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
	        		}
	        		else if(state == MyHttpConnection.NET_RESULT_OK){
	        			arrFileInfos.clear();
	        			arrFileInfos.addAll(myglobal.arrFileInfos);
	        			myglobal.arrFileInfos.clear();
	        			
	        			setVisibleOfFilesIcon();
	        		}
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
        setContentView(R.layout.xuanshangdetail2);
        
        // The order matters: makeUserid must be read before initMyView compares it to the user's
        // id, and proid before the file request is posted.
        proid = getIntent().getStringExtra("proid");
        myID = myglobal.user.getMemberIdx();
        makeUserid = getIntent().getStringExtra("makeUserid");
        
        setTitleBar();
        initMyView();
        getDataProject();
    }

    /**
     * Nothing is done when a share completes.
     */
    @Override
    public void successShare(SHARE_MEDIA platform, int eCode,
			SocializeEntity entity, int state){
    	
    }
    
	private void setTitleBar() {
		TextView title=(TextView)findViewById(R.id.tvTitleKSW);
		title.setText("投标悬赏");

		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
		
		TextView tvLeftBtn = (TextView)findViewById(R.id.tvLeft);
		tvLeftBtn.setBackgroundResource(R.drawable.fanhui_selected);
		// Share button
		TextView tvRightBtn = (TextView)findViewById(R.id.btnOption);
		tvRightBtn.setBackgroundResource(R.drawable.forum_share);
		tvRightBtn.setText("分享");
		
		// The option area stays visible here and serves as the share button through onClick.
		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		
		findViewById(R.id.btnBack).setOnClickListener(xuanshangDetail2.this);
		findViewById(R.id.tvIpChalOKKSW1).setOnClickListener(xuanshangDetail2.this);
		findViewById(R.id.ivHyperLinkKSW).setOnClickListener(xuanshangDetail2.this);
		findViewById(R.id.loOption).setOnClickListener(xuanshangDetail2.this);
	}
	
	private void initMyView() {
		String myID = myglobal.user.getMemberIdx();
		// A poster viewing their own project gets no memo field and no bid button; everyone else
		// sees both. With user "7" and makeUserid "7" both are hidden, while a null makeUserid
		// leaves them showing.
		if(myID.equals(makeUserid)) {
			findViewById(R.id.etMemoKSW).setVisibility(View.GONE);
			findViewById(R.id.tvIpChalOKKSW1).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.etMemoKSW).setVisibility(View.VISIBLE);
			findViewById(R.id.tvIpChalOKKSW1).setVisibility(View.VISIBLE);
		}
		
		// The download section is always hidden on this screen.
		findViewById(R.id.secDownKSW).setVisibility(View.GONE);
		
		findViewById(R.id.ivMasterPhoto).setOnClickListener(xuanshangDetail2.this);
        
        // Request Files of Project.
        RequestParams params = new RequestParams();
                
        // add request parameters
		params.put("proid", proid);

		MyHttpConnection con = new MyHttpConnection();      		               
        con.post(mContext, MyHttpConnection.getAccessoryFiles, params, myhandler);
        
        // The dialog covers the file-list request; myhandler dismisses it when the reply arrives.
        if(waitDlg != null)
			waitDlg.show(TransQuestionDialog.WAITING_DEF);
	}
	
	private void setVisibleOfFilesIcon() {
		// The attachment icon shows only when at least one file came back; an empty list removes
		// it with GONE.
		if(arrFileInfos.size() > 0)
			findViewById(R.id.ivHyperLinkKSW).setVisibility(View.VISIBLE);
		else 
			findViewById(R.id.ivHyperLinkKSW).setVisibility(View.GONE);
	}
	
	private void getDataProject() {
		makeUserid = getIntent().getStringExtra("makeUserid");
		
		TextView tvMasterName1 = (TextView) findViewById(R.id.tvMasterName1); 
		tvMasterName1.setText(getIntent().getStringExtra("account"));
		
		TextView tvBeforeTime1 = (TextView) findViewById(R.id.tvBeforeTime1); 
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
		// Only "1" shows the verify badge; the badge is hidden first, so the else branch repeats
		// the default.
		if(getIntent().getStringExtra("vflag").equals("1"))
			tv_vflag.setVisibility(View.VISIBLE);
		else
			tv_vflag.setVisibility(View.INVISIBLE);
		
		ImageView iv_photo = (ImageView)findViewById(R.id.ivMasterPhoto); 
		String photo_path = getIntent().getStringExtra("photo");
		// Same URL building as for the other photos: the base photo URL plus the path from the
		// Intent.
		String url = MyHttpConnection.photo_url + photo_path;
		imageLoader.displayImage(url, iv_photo, optionsPortrait);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		
	    switch(v.getId()) {
	    	case R.id.btnBack: {
	    		finish();
	    		break;
	    	}
	    	case R.id.loOption: {
	    		share();
	    		break;
	    	}
	    	case R.id.ivMasterPhoto: {
	    		intent = new Intent(this, otherManDetail.class);
	            intent.putExtra("personid", makeUserid);
	 			intent.putExtra("userid", myglobal.user.getMemberIdx());
	            startActivity(intent);
	    		break;
	    	}
	    	case R.id.ivHyperLinkKSW: {
	    		intent = new Intent(this, ViewAccessoryFilesActivity.class);
	            intent.putExtra("proid", proid);
	            // The viewer gets the list already fetched here, along with proid.
	            intent.putParcelableArrayListExtra("files", arrFileInfos);
	            startActivity(intent);
	    		break;
	    	}
	    	case R.id.tvIpChalOKKSW1: {
	    		
	    		// The memo is sent as typed, even when empty; no check is made before posting.
	    		String memo = ((EditText)findViewById(R.id.etMemoKSW)).getText().toString();
	    		
    			RequestParams params = new RequestParams();
    			
    	        // add request parameters
    			params.put("userid", myID);
    			params.put("proid", proid);
    			// posX carries myglobal.mLatitude and posY carries myglobal.mLongitude, each as
    			// the text from Double.toString.
    			params.put("posX", Double.toString(myglobal.mLatitude));
    			params.put("posY", Double.toString(myglobal.mLongitude));
    			params.put("memo", memo);
    						
    			MyHttpConnection con = new MyHttpConnection();      		               
    	        con.post(mContext, MyHttpConnection.RequestProject, params, myhandler);
    	        
    	        // The reply arrives in the RequestProject case, which dismisses this dialog and
    	        // then closes the screen through showAlert.
    	        if(waitDlg != null)
    				waitDlg.show(TransQuestionDialog.WAITING_DEF);
	    	}
	    }
	}
	
	private void share() {
		final String title = getIntent().getStringExtra("title");
		final String content = getIntent().getStringExtra("content");
		// With myID "12" and proid "34" the link is api_url followed by
		// "getShareUrl?userid=12&proid=34".
		final String webpage_url = MyHttpConnection.api_url + "getShareUrl?userid=" + myID + "&proid=" + proid;
		
		// Passes the content, two empty strings, the title and the link to the base class share
		// helper.
		shareSocial(content, "", "", title, webpage_url);
    }
	
	/**
	 * Statuses "1" and "2" each have their own toast; any other value, including "", is reported
	 * as failure. The screen closes after every reply, whether or not the bid went through.
	 */
	private void showAlert() {
		if(requestProject.equals("1"))
			Toast.makeText(mContext, "投标成功！", Toast.LENGTH_SHORT).show();
		else if(requestProject.equals("2"))
			Toast.makeText(mContext, "已经投标！", Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(mContext, "投标失败！", Toast.LENGTH_SHORT).show();
		
		finish();
    }
}
