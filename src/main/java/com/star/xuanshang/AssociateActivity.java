/*
 * Shows another user's contact details and lets the viewer chat with them or send a friend
 * request. onCreate reads "makeUserid" and posts GetOtherManDetail1 with both ids. On
 * NET_RESULT_OK the handler takes the parsed item from myglobal.otherManDetailItem and fills the
 * views in initMyView. The tvMeetOtherMan button then branches on isFriend: "1" opens
 * chattingActivity, and "0" posts SettingFriend, whose reply code in myglobal.requestFriend the
 * same handler turns into a toast.
 */
package com.star.xuanshang;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.star.dlg.TransQuestionDialog;
import com.star.item.OtherManDetailItem;

import org.selrivo.MyHttpConnection;

public class AssociateActivity extends MyBaseActivity
{
	/**
	 * The current user's member index, sent as "userid" in both requests.
	 */
	String myID = "";
	String makeUserid = ""; // idx of initiator 
	/**
	 * Stays empty until initMyView runs, so a click before the detail reply matches neither branch
	 * in onClick and does nothing.
	 */
	String isFriend = "";
	String requestFriend = "";
	/**
	 * Replaced by the global item when the detail request succeeds.
	 */
	OtherManDetailItem otherManDetailItem = new OtherManDetailItem();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.associate_activity);
		
		myID = myglobal.user.getMemberIdx();
		
    	Intent intent = getIntent();
    	makeUserid = intent.getStringExtra("makeUserid");
		
    	setTitleBar();
    	api_call();
	}
	
	public void setTitleBar()
	{
		((TextView)findViewById(R.id.tvTitleKSW)).setText("联系方式");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
		findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.tvMeetOtherMan).setOnClickListener(this);
		
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
	}
	
	// get other's info
	public void api_call(){
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("userid", myID);
		params.put("personid", makeUserid);
		con.post(mContext, MyHttpConnection.GetOtherManDetail1, params, myhandler);
		// The dialog is dismissed at the top of myhandler for every reply, whatever its type or
		// state.
		waitDlg.show(TransQuestionDialog.WAITING_DEF);
	}
	
	public Handler myhandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	Bundle b = msg.getData();
	    	int type = b.getInt("type");
	    	int state = b.getInt("state");
	    	
	    	if(waitDlg != null)
	    		waitDlg.dismiss();
	    	
	    	switch(type)
	    	{
	    	case MyHttpConnection.GetOtherManDetail1:
	    		// A NET_RESULT_ERROR_CONTENT reply shows nothing and leaves the views unfilled.
	    		if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER)
					Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
	    		else if(state == MyHttpConnection.NET_RESULT_ERROR_CONTENT){
	    			
	    		} 
	    		else if(state == MyHttpConnection.NET_RESULT_OK){
	    			// Recycles the current item before switching the reference to the one parsed
	    			// into myglobal.
	    			otherManDetailItem.recycle();
					otherManDetailItem = myglobal.otherManDetailItem;
					Log.w("1111111111111111", otherManDetailItem.getPhoto()+String.format("%d", System.currentTimeMillis()));
	    			initMyView();
	    		}
	    		break;
	    	case MyHttpConnection.SettingFriend:
	    		if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER)
					Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
	    		else if(state == MyHttpConnection.NET_RESULT_ERROR_CONTENT){
	    			
	    		} 
	    		else if(state == MyHttpConnection.NET_RESULT_OK){
	    			requestFriend = myglobal.requestFriend;
	    			// Clears the global after reading it, so the next SettingFriend reply starts
	    			// from empty.
	    			myglobal.requestFriend = "";
	    			
	    			// Reply codes: "2" means already friends, "-1" means already invited, "0"
	    			// means the request failed and "1" means it was sent; any other value shows no
	    			// toast.
	    			if(requestFriend.equals("2"))
	    				Toast.makeText(mContext, "已经好友！", Toast.LENGTH_SHORT).show();
	    			else if(requestFriend.equals("-1"))
	    				Toast.makeText(mContext, "已经邀请好友！", Toast.LENGTH_SHORT).show();
	    			else if(requestFriend.equals("0"))
	    				Toast.makeText(mContext, "邀请好友失败！", Toast.LENGTH_SHORT).show();
	    			else if(requestFriend.equals("1"))
	    				Toast.makeText(mContext, "邀请好友成功！", Toast.LENGTH_SHORT).show();
	    			
	    		}
	    		break;
	    	}
	    	
	    }    	
	};
	
	public void initMyView()
	{
		isFriend = otherManDetailItem.getIsFriend();
		
		// Hides the contact button when the profile shown is the viewer's own.
		if(myID.equals(makeUserid))
			findViewById(R.id.tvMeetOtherMan).setVisibility(View.GONE);
		else
			findViewById(R.id.tvMeetOtherMan).setVisibility(View.VISIBLE);
		
		((TextView)findViewById(R.id.tvOtherManName)).setText(otherManDetailItem.getAccount());
		((TextView)findViewById(R.id.tvOtherManTitle)).setText(otherManDetailItem.getSign());
		((TextView)findViewById(R.id.tvOtherManAddress)).setText(otherManDetailItem.getAddress());
		TextView tv_vflag =((TextView)findViewById(R.id.tvOtherManVerify));
		tv_vflag.setVisibility(View.INVISIBLE);
		// The verified label shows only when vflag is exactly "1".
		if(otherManDetailItem.getVflag().equals("1"))
			tv_vflag.setVisibility(View.VISIBLE);
		else
			tv_vflag.setVisibility(View.INVISIBLE);
		
		TextView tv_btn =((TextView)findViewById(R.id.tvMeetOtherMan));
		// The label matches the onClick branches: "1" leads to chat, and any other value is
		// labeled as adding a friend.
		if(otherManDetailItem.getIsFriend().equals("1"))
			tv_btn.setText("沟通");
		else
			tv_btn.setText("添加为好友");
		
		ImageView iv_photo = (ImageView)findViewById(R.id.ivOtherManPhoto);
		String photo_path = otherManDetailItem.getPhoto();
		// The photo field is a path that is appended to photo_url to form the full address for the
		// image loader.
		String url = MyHttpConnection.photo_url + photo_path;
		Log.w("1111111111111111", url+String.format("%d", System.currentTimeMillis()));
		imageLoader.displayImage(url, iv_photo, optionsPortrait);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.tvMeetOtherMan:
				// Values of isFriend other than "1" and "0", including empty, make this click do
				// nothing.
				if(isFriend.equals("1"))
				{
					Intent intent = new Intent(this,chattingActivity.class);
					intent.putExtra("selectedMemberName", otherManDetailItem.getAccount());
					intent.putExtra("selectedMemberIdx", makeUserid);
					startActivity(intent);
				}
				else if(isFriend.equals("0"))
				{
					MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("userid", myID);
					params.put("personid", makeUserid);
					con.post(mContext, MyHttpConnection.SettingFriend, params, myhandler);
					waitDlg.show(TransQuestionDialog.WAITING_DEF);
				}
				break;
			case R.id.btnBack:
				this.finish();
				break;
		}
	}
}
