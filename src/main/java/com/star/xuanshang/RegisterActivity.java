/*
 * Registers a new account and then signs the user straight in. The register tap checks that the
 * username and both password fields are filled and that the passwords match, then posts the
 * account and password. When the registration reply is a success, myhandler posts a login request
 * with the same credentials, and the reply to that comes back to myhandler as well. On a
 * successful login it stores the credentials in preferences, sets the push alias, opens the main
 * slide-menu screen, broadcasts for the login screen to finish, and finishes itself.
 */
package com.star.xuanshang;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.star.dlg.TransQuestionDialog;
import com.star.jpush.JPushSet;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class RegisterActivity extends  MyBaseActivity implements View.OnClickListener{
	boolean bAgree = true;
	ImageView chkAgree;
	int call_type = 0;
	/**
	 * Kept in fields at register time so the follow-up login sends exactly the credentials that
	 * were registered.
	 */
	String account="",pwd="";
	EditText etPhoneNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);		

		//  返回按钮点击事件
		RelativeLayout btnBack = (RelativeLayout)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		findViewById(R.id.tvProtocol).setOnClickListener(this);

		//	注册按钮的点击事件
		Button register_btn = (Button)findViewById(R.id.btn_register);
		register_btn.setOnClickListener(this);


		TextView tvTitle = (TextView)findViewById(R.id.tvTitleKSW);
		call_type = getIntent().getIntExtra("call_type", 0);
		tvTitle.setText("注册账号");
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public Handler myhandler = new Handler()
	{
		public void handleMessage(Message msg) {
			int type=msg.getData().getInt("type");
			int state=msg.getData().getInt("state");
			if(waitDlg!=null)
				waitDlg.dismiss();
			switch(type)
			{
			case MyHttpConnection.UserRegister: // 注册
				// A server error shows a network toast, while a content error closes the dialog
				// with no message.
				if (state == MyHttpConnection.NET_RESULT_ERROR_SERVER) {
					Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
				} else if (state == MyHttpConnection.NET_RESULT_ERROR_CONTENT) {
				}
				else if (state == MyHttpConnection.NET_RESULT_OK) {
					// The register outcome is read from myglobal.isRegister: "1" means success and
					// starts the login, "-1" means the nickname is taken, and "-2" means this name
					// may not register; any other value shows nothing.
					if(myglobal.isRegister.equals("1")){
						//注册成功 去登录
						Toast.makeText(mContext, "注册成功！", Toast.LENGTH_SHORT).show();
						MyHttpConnection con=new MyHttpConnection();
						RequestParams params=new RequestParams();
						params.put("account", account);
						params.put("password", pwd);
						con.post(RegisterActivity.this, MyHttpConnection.Logon, params, myhandler);

					}else if(myglobal.isRegister.equals("-1")){
						Toast.makeText(mContext, "该昵称已被使用！", Toast.LENGTH_SHORT).show();;
					}else if(myglobal.isRegister.equals("-2")){
						Toast.makeText(mContext, "该用户名当前禁止注册。", Toast.LENGTH_SHORT).show();;
					}
				}
				break;
			case MyHttpConnection.Logon : // 登录
				// The progress dialog and thread flag from the base activity are reset before the
				// login result is checked, so they are cleared even when login fails.
				if (prog != null) {
					prog.dismiss();
				}
				prog = null;
				setThread_flag(false);
				if (state == MyHttpConnection.NET_RESULT_ERROR_SERVER) {
					Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
				} else if (state == MyHttpConnection.NET_RESULT_ERROR_CONTENT) {
				}
				else if (state == MyHttpConnection.NET_RESULT_OK) {
					// An empty member id after a successful reply counts as a failed login and is
					// handled silently.
					if(myglobal.user.getMemberIdx().equals(""))
					{
						
					}
					else
					{
						myglobal.user.setMemberPassword(pwd);
						// The push alias is "xuanshang_" followed by the member id, so member id
						// 42 gets the alias "xuanshang_42".
						JPushSet.setAlias("xuanshang_"+myglobal.user.getMemberIdx());						
						// The saved credentials are read from the input fields when the reply
						// arrives, not from account and pwd.
						MyUtil.putStringPreferences(mContext, "account", ((EditText)findViewById(R.id.btn_name)).getText().toString());
						MyUtil.putStringPreferences(mContext, "password", ((EditText)findViewById(R.id.btn_pwd)).getText().toString());
						Intent it=new Intent(mContext, SlideMenuWithActivityGroup.class);
						it.putExtra("call_type", 0);
						startActivity(it);
						// This broadcast tells the login screen to finish, so going back from the
						// main screen does not return to it.
						Intent theIntent = new Intent(MyHttpConnection.FinishDengluActivity);
						mContext.sendBroadcast(theIntent);
						finish();
					}
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){

		case R.id.btnBack:
			finish();
			break;
		case R.id.btn_register:
			MyHttpConnection con = new MyHttpConnection();
			account = ((EditText)findViewById(R.id.btn_name)).getText().toString();
			pwd = ((EditText)findViewById(R.id.btn_pwd)).getText().toString();
			String pwd1 = ((EditText)findViewById(R.id.btn_againpwd)).getText().toString();
			// Checks run in order (username, password, repeated password, then match), and the
			// first failure shows its toast and breaks out before the request.
			if(account.equals("")){		
				Toast.makeText(mContext, "请输入用户名 !", Toast.LENGTH_SHORT).show();
				break;
			}
			if(pwd.equals("")){
				Toast.makeText(mContext, "请输入密码!", Toast.LENGTH_SHORT).show();
				break;
			}
			if(pwd1.equals("")){
				Toast.makeText(mContext, "请再次输入密码!", Toast.LENGTH_SHORT).show();
				break;
			}
			if(!pwd.equals(pwd1)){
				Toast.makeText(mContext, "请正确输入密码!", Toast.LENGTH_SHORT).show();
				break;
			}
			RequestParams params=new RequestParams();
			params.put("account", account);
			params.put("password", pwd);

			con.post(mContext, MyHttpConnection.UserRegister, params, myhandler);
			waitDlg.show(TransQuestionDialog.WAITING_DEF);
			break;
		case R.id.tvProtocol:
			Intent intent=new Intent(this, ActivityProtocol.class);
			startActivity(intent);
			break;
		}
	}
}
