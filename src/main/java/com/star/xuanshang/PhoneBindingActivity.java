/*
 * Lets the user bind a new phone number: it shows the stored number, asks the server to text a
 * verification code to the number typed in, then posts that number and code with the member id to
 * bind them. Both requests go out through MyHttpConnection with myhandler as the callback, and the
 * request type constant is how the handler tells the replies apart. The handler reads each outcome
 * from a status string kept on myglobal, not from the message. On a successful bind it updates the
 * cached user's number and closes the screen.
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

public class PhoneBindingActivity extends MyBaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone_binding_activity);
		setTitleBar();
		setContent();
	}

	private void setTitleBar(){
		((TextView)findViewById(R.id.tvTitleKSW)).setText("绑定手机");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
		findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		
		findViewById(R.id.tvGetSN).setOnClickListener(this);
		findViewById(R.id.tvBinding).setOnClickListener(this);
	}

	public void setContent(){
		// An empty stored number shows the "not bound" placeholder instead of a blank field.
		String s="".equals(myglobal.user.getPhoneNumber()) ?"未绑定":myglobal.user.getPhoneNumber();
		((TextView)findViewById(R.id.tvOldPhone)).setText(s);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Checks run in a fixed order, number first and then code, and each failed check uses
		// break to leave the switch before any request is built.
		case R.id.tvBinding:
			String new_number=((EditText)findViewById(R.id.etNewPhone)).getText().toString();
			String serial=((EditText)findViewById(R.id.etSN)).getText().toString();
			if(new_number.equals("")){
				Toast.makeText(mContext, "请输入新手机号!", Toast.LENGTH_SHORT).show();
				break;
			}
			if(serial.equals("")){
				Toast.makeText(mContext, "请输入验证码!", Toast.LENGTH_SHORT).show();
				break;
			}
			RequestParams params=new RequestParams();
			// The member id ties the new number to the signed-in account, so myglobal.user must
			// already be loaded.
			params.put("userid", myglobal.user.getMemberIdx());
			params.put("phoneNum", new_number);
			params.put("phoneCode", serial);
			MyHttpConnection con=new MyHttpConnection();
			// 1026: 绑定手机号
			con.post(mContext, MyHttpConnection.bindPhone, params, myhandler);
			// The wait dialog is optional here and is dismissed by myhandler when any reply
			// arrives.
			if(waitDlg!=null){
				waitDlg.show(TransQuestionDialog.WAITING_DEF);
			}
			break;
		case R.id.btnBack:
			finish();
			break;
		// Requesting a code needs only the new number, so the code field is not checked on this
		// path.
		case R.id.tvGetSN:
			String new_phone=((EditText)findViewById(R.id.etNewPhone)).getText().toString();
			if(new_phone.equals("")){
				Toast.makeText(mContext, "请输入新手机号!", Toast.LENGTH_SHORT).show();
				break;
			}		
			params=new RequestParams();
			params.put("phoneNum", new_phone);	
			con=new MyHttpConnection();
			// 1025: 获取验证码
			con.post(mContext, MyHttpConnection.getPhoneCode, params, myhandler);
			if(waitDlg!=null){
				waitDlg.show(TransQuestionDialog.WAITING_DEF);
			}
			break;
		}
	}
	
	public Handler myhandler = new Handler()
	{
		public void handleMessage(Message msg) {
			int type=msg.getData().getInt("type");
			int state=msg.getData().getInt("state");
			if(waitDlg!=null)
				waitDlg.dismiss();
			// Each status is copied and then reset to empty, so a later reply of the same type
			// cannot reuse an old result.
			String status="";
			switch(type)
			{
			case MyHttpConnection.getPhoneCode:
				status=myglobal.getPhoneCodeStatus;
				myglobal.getPhoneCodeStatus="";
				if(status.equals("1"))
				{
					Toast.makeText(mContext, "验证码发送成功！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(mContext, "获取验证码失败！", Toast.LENGTH_SHORT).show();
				}
				break;
			case MyHttpConnection.bindPhone:
				status=myglobal.bindPhoneStatus;
				myglobal.bindPhoneStatus="";
				// Only "1", "-1", "-2" and "-3" produce feedback; any other bind status closes the
				// dialog silently.
				if(status.equals("1"))
				{
					Toast.makeText(mContext, "手机绑定成功！", Toast.LENGTH_SHORT).show();
					// The number stored locally is read from the field when the reply arrives, not
					// when the request was sent.
					myglobal.user.setPhoneNumber(((EditText)findViewById(R.id.etNewPhone)).getText().toString());
					finish();
				}
				else if(status.equals("-1"))
				{
					Toast.makeText(mContext, "已绑定的手机号！", Toast.LENGTH_SHORT).show();
				}
				else if(status.equals("-2"))
				{
					Toast.makeText(mContext, "请正确输入验证码！", Toast.LENGTH_SHORT).show();
				}
				else if(status.equals("-3"))
				{
					Toast.makeText(mContext, "请正确输入手机号！", Toast.LENGTH_SHORT).show();
				}
				break;
			}			
		}
	};
}
