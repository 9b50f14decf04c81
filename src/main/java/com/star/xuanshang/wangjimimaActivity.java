/*
 * Runs a two-step password reset by phone number. The next button posts the entered number to
 * MyHttpConnection.getCodeForPass. The login button checks the number, the received code and the
 * new password typed twice, then posts them to MyHttpConnection.setNewPass. Both requests report
 * back through the same handler, which closes the waiting dialog and picks a toast from a status
 * string that myglobal holds for that request type. Fields are read from the layout only at click
 * time, so the user can edit them between the two steps.
 */
package com.star.xuanshang;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

import org.selrivo.MyHttpConnection;

/**
 * The activity is its own click listener for the back, next and login controls, so onClick tells
 * them apart by view id.
 */
public class wangjimimaActivity extends MyBaseActivity implements View.OnClickListener {
  
	ImageView chkAgree;
	EditText etPhoneNumber;
	boolean bAgree = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.wangjimima_activity);
        
        RelativeLayout btnBack = (RelativeLayout)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        
        TextView title=(TextView)findViewById(R.id.tvTitleKSW);
        title.setText("找回密码");
            
        Button btn_genCode = (Button)findViewById(R.id.btnNext);
        btn_genCode.setOnClickListener(this);
        
        Button btn_Login = (Button)findViewById(R.id.btnLogin);
        btn_Login.setOnClickListener(this);
        
        etPhoneNumber = (EditText)findViewById(R.id.etPhoneNumber);
        
        // The title bar's option area has no use here; INVISIBLE hides it but keeps its space,
        // unlike GONE.
        findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void onClick(View v) {   	
    	switch(v.getId()) {
	    	case R.id.btnNext: {
	    		// Only a completely empty field is rejected; spaces or any other text are sent as
	    		// typed.
	    		if(((EditText)findViewById(R.id.etPhoneNumber)).getText().toString().equals("")) {
	    			Toast.makeText(wangjimimaActivity.this, "请输入绑定的手机号码！", Toast.LENGTH_SHORT).show();
	    			return;
	    		}
	    		
	    		String phone_num = ((EditText)findViewById(R.id.etPhoneNumber)).getText().toString();
	    		
                RequestParams params = new RequestParams();                
                params.put("phoneNum", phone_num);
                
                // Each request gets a new connection, and the result comes back later through
                // handler rather than as a return value, so the wait dialog is opened here and
                // closed in handleMessage.
                MyHttpConnection con = new MyHttpConnection();      		               
                con.post(mContext, MyHttpConnection.getCodeForPass, params, handler);

                // waitDlg is checked for null before use; the same check guards its dismissal in
                // the handler.
                if(waitDlg!=null)
    				waitDlg.show(TransQuestionDialog.WAITING_DEF);
	    		
	    		break;
	    	}
	    	
	    	case R.id.btnBack: {
	    		finish();
	    		break;
	    	}
	    	
	    	case R.id.btnLogin: {
	    		
	    		String phoneNum = ((EditText)findViewById(R.id.etPhoneNumber)).getText().toString();
	    		String phoneCode = ((EditText)findViewById(R.id.et_test)).getText().toString();
	    		String newPass = ((EditText)findViewById(R.id.et_newpwd)).getText().toString();
	    		String confirmPass = ((EditText)findViewById(R.id.et_confirmpwd)).getText().toString();
	    		
	    		// Checks run in field order and stop at the first failure, so only one toast
	    		// shows; with both the code and the password empty, only the missing code is
	    		// reported.
	    		if(phoneNum.equals("")) {
	    			Toast.makeText(this, "请输入绑定的手机号码！", Toast.LENGTH_SHORT).show();
	    			return;
	    		}
	    		if(phoneCode.equals("")) {
	    			Toast.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
	    			return;
	    		}	    		
	    		if(newPass.equals("")) {
	    			Toast.makeText(this, "请输入新密码！", Toast.LENGTH_SHORT).show();
	    			return;
	    		}
	    		if(confirmPass.equals("")) {
	    			Toast.makeText(this, "请再次输入新密码！", Toast.LENGTH_SHORT).show();
	    			return;
	    		}
	    		// Runs only after both copies are known to be non-empty; "abc" against "abd" stops
	    		// here and nothing is sent.
	    		if(!newPass.equals(confirmPass)) {
	    			Toast.makeText(this, "请正确输入新密码！", Toast.LENGTH_SHORT).show();
	    			return;
	    		}
	    		
                RequestParams params = new RequestParams(); 
                
                // The confirmation copy is used only for the local check; the request carries just
                // the number, the code and the new password.
                params.put("phoneNum", phoneNum);
                params.put("phoneCode", phoneCode);
                params.put("newPass", newPass);
                
                MyHttpConnection con = new MyHttpConnection();      		               
                con.post(mContext, MyHttpConnection.setNewPass, params, handler);

                if(waitDlg!=null)
    				waitDlg.show(TransQuestionDialog.WAITING_DEF);
    				    		
	    		break;
	    	}
    	}
    }

    /**
     * Stores the current phone number under "sms_phone" in the private "gsPreferences" file;
     * commit writes synchronously and replaces any earlier value.
     */
    protected void savePreferences() {
        int mode = Activity.MODE_PRIVATE;
        // 实例化SharedPreferences对象
        SharedPreferences mySharedPreferences = this.getSharedPreferences("gsPreferences", mode);
        if(mySharedPreferences != null){
            // 实例化Editor对象
            Editor editor = mySharedPreferences.edit();
            // 存入数据
            editor.putString("sms_phone", etPhoneNumber.getText().toString());
            // 提交数据
            
            editor.commit();
        }
    }
    
    // Handles the results of the server requests
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg)  {			
			// type is matched against the request constants given to con.post, which selects the
			// case below; state and content are read but not used.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String content = msg.getData().getString("content");
            
            // Closed before the switch, so the dialog goes away for every message, including
            // unknown types.
            if(waitDlg != null)
            	waitDlg.dismiss();

    		switch(type) {
    			case MyHttpConnection.getCodeForPass: {
    				String getCodeForPassStatus = myglobal.getCodeForPassStatus;
        			// The global status is reset to "" after being read, so a later reply cannot
        			// reuse a stale answer.
        			myglobal.getCodeForPassStatus = "";

    				// Only "1" counts as success; any other value, including "", shows the failure
    				// toast.
    				if(getCodeForPassStatus.equals("1")){
    					Toast.makeText(mContext, "验证码发送成功！", Toast.LENGTH_SHORT).show();
    				}
        			else{
        				Toast.makeText(mContext, "获取验证码失败！", Toast.LENGTH_SHORT).show();
        			}

    				break;
    			}
    			case MyHttpConnection.setNewPass: {
    				String setNewPwdStatus = myglobal.setNewPwdStatus;
        			myglobal.setNewPwdStatus = "";

    				// Three statuses are mapped: "1", "0" and "-1"; any other value closes the
    				// dialog without showing a toast.
    				if(setNewPwdStatus.equals("1")) {
    					Toast.makeText(mContext, "修改密码成功！", Toast.LENGTH_SHORT).show();
    				}
    				else if(setNewPwdStatus.equals("0")){
    					Toast.makeText(mContext, "修改密码失败！", Toast.LENGTH_SHORT).show();
    				}
    				else if(setNewPwdStatus.equals("-1")){
    					Toast.makeText(mContext, "未绑定的手机号码！", Toast.LENGTH_SHORT).show();
    				}
    				
    				break;
    			}
    			
    			default:
    				break;
    		}
        }
    };
}
