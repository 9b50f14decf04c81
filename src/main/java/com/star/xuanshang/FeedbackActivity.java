/*
 * Sends the user's feedback text and flags unseen feedback replies. onClick posts setFeedBack with
 * the user id and content, and myhandler reads and clears myglobal.setFeedbackStatus, finishing on
 * "1". A receiver registered in onCreate and unregistered in onDestroy listens for GetNewCount
 * broadcasts. Like onResume, it calls showNewCount, which shows the tvSystemFeedback badge when
 * the stored "feedbackNewCount" value parses above zero.
 */
package com.star.xuanshang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.star.dlg.TransQuestionDialog;

import org.selrivo.MyHttpConnection;
import org.selrivo.Util;

public class FeedbackActivity extends MyBaseActivity {
	/**
	 * Kept in a field so that the same instance can be unregistered in onDestroy.
	 */
	OpenBroadcastReceiver openBroadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
	    setContentView(R.layout.feedback_activity);
	    
		openBroadcastReceiver = new OpenBroadcastReceiver();
		IntentFilter myIntentFilter = new IntentFilter();
        // The GetNewCount constant serves as the broadcast action string.
        myIntentFilter.addAction(MyHttpConnection.GetNewCount);
		registerReceiver(openBroadcastReceiver, myIntentFilter);
		
	    setTitleBar();
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();	
		// Must stay paired with registerReceiver in onCreate; unregistering a receiver that was
		// never registered throws.
		unregisterReceiver(openBroadcastReceiver);
	}
	
	private void setTitleBar()
	{
		((TextView)findViewById(R.id.tvTitleKSW)).setText("问题反馈");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
		findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView)findViewById(R.id.btnOption)).setText("记录");
		findViewById(R.id.btnOption).setOnClickListener(this);
		
		findViewById(R.id.tvBinding).setOnClickListener(this);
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
	        case MyHttpConnection.setFeedBack:
	        	String setFeedbackStatus = myglobal.setFeedbackStatus;
	        	myglobal.setFeedbackStatus = "";
	        	
	        	// "1" clears the input, shows a toast and finishes; "0" asks for content; the
	        	// network toast appears only when the status is neither.
	        	if(setFeedbackStatus.equals("1"))
	        	{
	        		((EditText)findViewById(R.id.etFeedback)).setText("");
	        		Toast.makeText(mContext, "反馈发送成功！", Toast.LENGTH_SHORT).show();
	        		FeedbackActivity.this.finish();
	        	}
	        	else if(setFeedbackStatus.equals("0"))
       				Toast.makeText(mContext, "请输入您的反馈内容！", Toast.LENGTH_SHORT).show();
	        	else if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER)
       				Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
       			
	            break;
	        }
	        
	    }    	
	};
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.tvBinding:
			String content = ((EditText)findViewById(R.id.etFeedback)).getText().toString();
			// Empty feedback is rejected before any request is sent.
			if(content.equals("")){
				Toast.makeText(mContext, "请输入您的反馈内容!", Toast.LENGTH_SHORT).show();
				break;
			}
			
			RequestParams params = new RequestParams();
			params.put("userid", myglobal.user.getMemberIdx());
			params.put("feedback", content);
			
			MyHttpConnection con = new MyHttpConnection();
			con.post(mContext, MyHttpConnection.setFeedBack, params, myhandler);
			
			if(waitDlg != null)
				waitDlg.show(TransQuestionDialog.WAITING_DEF);
			
			break;
		case R.id.btnBack:
			this.finish();
			break;
			
		case R.id.btnOption:
			Intent intent = new Intent(this, FeedbackHistoryActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	// result receive class
	public class OpenBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context mcontext, Intent intent){
			// Guards against a null intent or action before comparing the action string.
			if(intent!=null && intent.getAction()!=null){
				if(intent.getAction().equals(MyHttpConnection.GetNewCount)){
					
					showNewCount();
				}
			}
		}
	}
	
	@Override 
	protected void onResume(){
		super.onResume();
		// Refreshes the badge every time the screen comes back to the front.
		showNewCount();
	}
	
	private void showNewCount(){
		TextView tvFeedbackNewCount = (TextView)findViewById(R.id.tvSystemFeedback);

		// The count is read from stored history and parsed; for example, "3" shows the badge and
		// "0" hides it.
		if(Util.getIntFromString(myglobal.readHistory("feedbackNewCount")) > 0)
			tvFeedbackNewCount.setVisibility(View.VISIBLE);
		else
			tvFeedbackNewCount.setVisibility(View.GONE);
	}
}
