/*
 * Runs the login screen. It pre-fills the saved account, checks that both fields are filled, posts
 * them to the server, and on a successful reply stores the account, sets a push alias, requests a
 * count and starts SlideMenuWithActivityGroup. A busy flag from the base class
 * (getThread_flag/setThread_flag) blocks a second login, forgot-password or register action while
 * a request is pending. The Handler's Logon branch and onResume both clear that flag. A receiver
 * registered in onCreate and removed in onDestroy lets other screens close this one by broadcast.
 */
package com.star.xuanshang;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.RequestParams;
import com.star.jpush.JPushSet;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class dengluActivity extends UIBaseActivity implements View.OnClickListener {
	TextView btnForgetPassword;
	TextView t_register;
	EditText etAccount, etPassword;
	ZhuceBroadcastReceiver finishReceiver;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.denglu_activity);
        
        JPushInterface.init(getApplicationContext());
        myglobal.startBaiduLocation();
        
        Button btn=(Button)findViewById(R.id.btnLogin);
        btn.setOnClickListener(this);
        
        btnForgetPassword=(TextView)findViewById(R.id.btnForgetPassword);
        btnForgetPassword.setOnClickListener(this);
        
        t_register=(TextView)findViewById(R.id.t_register);
        t_register.setOnClickListener(this);
        
        etAccount = (EditText)findViewById(R.id.etAccount);
        etAccount.addTextChangedListener(new MyTextWatcher());
        
        etPassword = (EditText)findViewById(R.id.etPassword);
        
        // The "password" preference is overwritten with an empty string on every successful login,
        // so after one login only the account is pre-filled here.
        etAccount.setText(MyUtil.getStringPreferences(mContext, "account"));
        etPassword.setText(MyUtil.getStringPreferences(mContext, "password"));
        
        //设置广播接收器，接收关闭登录页的通知
    	IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(MyHttpConnection.FinishDengluActivity);  //设置要接收的广播类型
		//注册广播接收器
		finishReceiver = new ZhuceBroadcastReceiver();
		registerReceiver(finishReceiver, myIntentFilter);
    }
	
    @Override
    protected void onDestroy() {		
		super.onDestroy();
		// This balances the registerReceiver call in onCreate; without it Android reports a leaked
		// receiver once the activity is destroyed.
		unregisterReceiver(finishReceiver);
	}
	
	public class ZhuceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent!=null && intent.getAction()!=null) {
        		if (mContext==null) return;
        		if (intent.getAction().equals(MyHttpConnection.FinishDengluActivity)) {
        			finish();
        		}
        	}        	
        }
    }
    
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if (event.getAction()==KeyEvent.ACTION_DOWN){
	    	  switch (keyCode) {
	      case KeyEvent.KEYCODE_BACK:	           	       	   
	       // The method returns before super.onKeyDown, so the default back handling never
	       // finishes this screen; the whole task just goes to the background.
	       moveTaskToBack(true);
	       return false;
	
	      default:
	       break;
		 }
		 }
	     
	     return super.onKeyDown(keyCode, event);
	 }
	 
    /**
     * Called only after a successful login, when myglobal.user already holds the member id from
     * the server; the reply is sent to the same handler.
     */
    private void getNewCount() {
        MyHttpConnection con = new MyHttpConnection();
        RequestParams newParams = new RequestParams();
        newParams.put("userid", myglobal.user.getMemberIdx());
		con.post(this, MyHttpConnection.getNewCount, newParams, handler);
    }
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
			if (etAccount.getText().toString().equals("")) {
				Toast.makeText(dengluActivity.this, "请输入用户名！", Toast.LENGTH_SHORT).show();
				break;
			}
			if (etPassword.getText().toString().equals("")) {
				Toast.makeText(dengluActivity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
				break;
			}
			
			// While a login is pending the flag stays set, so repeated taps post nothing; it is
			// cleared when the Logon reply arrives or in onResume.
			if (!getThread_flag()) {
				setThread_flag(true);
				InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("account", etAccount.getText().toString());
				params.put("password", etPassword.getText().toString());
				con.post(this, MyHttpConnection.Logon, params, handler);
	
	            prog = ProgressDialog.show(dengluActivity.this, "", "请稍等!", true);
	            // Cancelling the dialog only dismisses it and leaves the busy flag set, so taps
	            // stay ignored until the reply arrives or the screen resumes.
	            prog.setCancelable(true);
			}
			break;
	    case R.id.btnForgetPassword:
	    	if (!getThread_flag()) {
				Intent it = new Intent(this, wangjimimaActivity.class);
				it.putExtra("call_type", 0);
				startActivity(it);
	    	}
			break;	
	    case R.id.t_register:
	    	if (!getThread_flag()) {
				Intent it = new Intent(this, RegisterActivity.class);
				startActivity(it);
	    	}
			break;
		case R.id.btnBack:
			finish();
			break;
		}
    }

    /**
     * Reads "type", "state" and "content" from the message bundle. The Logon branch first
     * dismisses the dialog and clears the busy flag, so the user can retry after any outcome.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int type = msg.getData().getInt("type");
            int	state = msg.getData().getInt("state");
            String content = msg.getData().getString("content");
            switch (type){
            case MyHttpConnection.Logon:
            	if(prog!=null)prog.dismiss();
        		prog=null;
            	setThread_flag(false);
            	if(state==MyHttpConnection.NET_RESULT_ERROR_SERVER){
            		Toast.makeText(dengluActivity.this, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
            	} else if(state ==MyHttpConnection.NET_RESULT_ERROR_CONTENT){
            		// On a content error, result1 "1" and "2" show a dialog (abnormal account,
            		// unknown account); any other value, including null, shows a toast and clears
            		// both fields.
            		if(myglobal.result1!=null && myglobal.result1.equals("1")){
            			MyUtil.showAlertView(dengluActivity.this, "提示", "您的账号存在异常无法登录");
            		}else if(myglobal.result1!=null && myglobal.result1.equals("2")){
            			MyUtil.showAlertView(dengluActivity.this, "提示", "该账号不存在。");
            		}else{
            			Toast.makeText(dengluActivity.this, "账号或者密码是不准确的。", Toast.LENGTH_SHORT).show();
            			etAccount.setText("");
            			etPassword.setText("");
            		}
            	} else if(state==MyHttpConnection.NET_RESULT_OK) {
            		// An OK reply with an empty member id is still treated as wrong credentials.
            		if (!myglobal.user.getMemberIdx().equals("")) {
	            		//保存用户名，用于下次登录填充（密码不保存）
	            		MyUtil.putStringPreferences(mContext, "account", etAccount.getText().toString());
	            		MyUtil.putStringPreferences(mContext, "password", "");
	            		
	            		//保存有效的用户密码
	            		myglobal.user.setMemberPassword(etPassword.getText().toString());            		
	            		//设置Jpush别名
	            		String strAlias = "xuanshang_" + myglobal.user.getMemberIdx();
	                	JPushSet.setAlias(strAlias);	                	
	                	getNewCount();
	            		
	                	Intent it = new Intent(mContext, SlideMenuWithActivityGroup.class);
	                	it.putExtra("call_type", 0);
	    				startActivity(it);
	    				// Finishing here means back from the main screen does not return to the
	    				// login form.
	    				finish();
            		} else {
            			Toast.makeText(dengluActivity.this, "账号或者密码是不准确的。", Toast.LENGTH_SHORT).show();
            			etAccount.setText("");
            			etPassword.setText("");
            		}
            	}
            	break;
            }
        }
    };

	@Override
	protected void onResume() {
		// Clearing the flag on each resume re-enables the buttons after returning from the
		// register or forgot-password screens, or after a cancelled login dialog.
		setThread_flag(false);
		super.onResume();
	}
	
	public class MyTextWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			// The account is trimmed, so clearing it or leaving only spaces also wipes the
			// password field, including a pre-filled one.
			String strAccount = etAccount.getText().toString().trim();
			if (strAccount.equals("")) {
				etPassword.setText("");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
}
