/*
 * Lets the user bind a new email address. The screen shows the current email, or "未绑定" when it is
 * empty. On tvBinding it posts bindEmail with the user id and the typed address. myhandler reads
 * and clears myglobal.bindEmailStatus, then either finishes on "1" or shows a toast.
 */
package com.star.xuanshang;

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

public class EmailBindingActivity extends  MyBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.email_binding_activity);
		
		setTitleBar();
		setContent();
	}
	
	private void setTitleBar(){
		((TextView)findViewById(R.id.tvTitleKSW)).setText("绑定邮件");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
		findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		findViewById(R.id.tvBinding).setOnClickListener(this);
		
	}
	
	public void setContent(){
		// An empty stored email is shown as "未绑定"; otherwise the stored address is shown.
		String s = "".equals(myglobal.user.getEmail()) ? "未绑定" :  myglobal.user.getEmail();
		((TextView)findViewById(R.id.tvOldEmail)).setText(s);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			this.finish();
			break;
			
		case R.id.tvBinding:
			String new_email = ((EditText)findViewById(R.id.etNewEmail)).getText().toString();
			
			// Only empty input is rejected here; any other text is sent as typed.
			if(new_email.equals("")){
				Toast.makeText(mContext, "请输入新邮件地址!", Toast.LENGTH_SHORT).show();
				break;
			}
			
			RequestParams params = new RequestParams();
			params.put("userid", myglobal.user.getMemberIdx());
			params.put("email", new_email);
			
			MyHttpConnection con = new MyHttpConnection();
			con.post(mContext, MyHttpConnection.bindEmail, params, myhandler);
			
			// The dialog is shown after the request is dispatched and closed by myhandler on
			// reply.
			if(waitDlg != null)
				waitDlg.show(TransQuestionDialog.WAITING_DEF);
			
			break;
		}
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
	        case MyHttpConnection.bindEmail:
	        	
	        	// Reads and clears the global status, so a later reply cannot reuse this value.
	        	String bindEmailStatus = myglobal.bindEmailStatus;
	        	myglobal.bindEmailStatus = "";
	        	
	        	// Status codes are checked before the network state, so the network toast appears
	        	// only when the status is none of "1", "-1" or "0", for example empty.
	        	if(bindEmailStatus.equals("1")){
	        		Toast.makeText(mContext, "请登录指定邮箱并点击验证链接！", Toast.LENGTH_SHORT).show();
	        		EmailBindingActivity.this.finish();
	        	}
	        	else if(bindEmailStatus.equals("-1"))
       				Toast.makeText(mContext, "已绑定的邮箱地址！", Toast.LENGTH_SHORT).show();
       			else if(bindEmailStatus.equals("0"))
      				Toast.makeText(mContext, "邮箱绑定失败！", Toast.LENGTH_SHORT).show();
       			else if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER)
      				Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
	        	
	            break;

	        }
	        
	    }    	
	};

}
