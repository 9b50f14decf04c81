/*
 * Lets the user change their password: it shows the member name and checks the three password
 * fields in order. It then posts old and new passwords with bindPassword. myhandler reads the
 * result from myglobal.bindPwdStatus. On "1" it stores the new password locally, clears the fields
 * and closes the screen; on "0" it shows a failure toast.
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

public class NewPwdActivity extends MyBaseActivity  {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_pwd_activity);

        setTitleBar();
        setContents();
    }

    private void setTitleBar() {
        ((TextView) findViewById(R.id.tvTitleKSW)).setText("修改密码");
        findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
        findViewById(R.id.secTitleSort).setVisibility(View.GONE);
        
        findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
        
        // tvBinding acts as the submit button and goes to onClick.
        findViewById(R.id.tvBinding).setOnClickListener(this);
    }

	public void setContents() {
        // An empty member name shows the "未绑定" placeholder instead.
        String s = "".equals(myglobal.user.getMemberName()) ? "未绑定" : myglobal.user.getMemberName();
		((TextView) findViewById(R.id.tvName)).setText(s);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvBinding:
			String curPwd = myglobal.user.getMemberPassword();
			String oldPwd = ((EditText)findViewById(R.id.etOldPwd)).getText().toString();
			String newPwd = ((EditText)findViewById(R.id.etNewPwd)).getText().toString();
			String newPwd1 = ((EditText)findViewById(R.id.etNewPwd1)).getText().toString();
			
			// The checks run in order, and the first failure shows its toast and leaves through
			// break without sending anything.
			if (oldPwd.equals("")) {
				Toast.makeText(mContext, "请输入当前密码!", Toast.LENGTH_SHORT).show();
				break;
			} else if(newPwd.equals("")) {
				Toast.makeText(mContext, "请输入新密码!", Toast.LENGTH_SHORT).show();
				break;
			} else if(newPwd1.equals("")) {
				Toast.makeText(mContext, "请再输入新密码!", Toast.LENGTH_SHORT).show();
				break;
			} if(!curPwd.equals("") && !oldPwd.equals(curPwd)){
				Toast.makeText(mContext, "请正确输入当前密码!", Toast.LENGTH_SHORT).show();
				break;
			} if(!newPwd.equals(newPwd1)) {
				Toast.makeText(mContext, "请正确输入新密码!", Toast.LENGTH_SHORT).show();
				break;
			} else {
				RequestParams params = new RequestParams();
				params.put("userid", myglobal.user.getMemberIdx());
				params.put("oldpassword", oldPwd);
				params.put("password", newPwd);

				MyHttpConnection con = new MyHttpConnection();
				con.post(mContext, MyHttpConnection.bindPassword, params, myhandler);
				if (waitDlg != null)
					waitDlg.show(TransQuestionDialog.WAITING_DEF);
			}
            break;

		case R.id.btnBack:
			finish();
			break;
			
		}
	}


	public Handler myhandler = new Handler() {
		public void handleMessage (Message msg) {
			int type = msg.getData().getInt("type");
			final int state = msg.getData().getInt("state");
			
			if (waitDlg != null)
				waitDlg.dismiss();

			switch (type) {
			case MyHttpConnection.bindPassword:
				String result = myglobal.bindPwdStatus;
				// Reset after reading, so a later message does not reuse an old result.
				myglobal.bindPwdStatus = "";
				// Any value other than "1" or "0" gives no feedback.
				if (result.equals("1")) {
        			// Read from the field before the fields are cleared below, otherwise an empty
        			// string would be stored.
        			myglobal.user.setMemberPassword(((EditText)findViewById(R.id.etNewPwd)).getText().toString());
        			((EditText)findViewById(R.id.etOldPwd)).setText("");
        			((EditText)findViewById(R.id.etNewPwd)).setText("");
        			((EditText)findViewById(R.id.etNewPwd1)).setText("");
        			Toast.makeText(mContext,"修改密码成功！",Toast.LENGTH_SHORT).show();
        			finish();
        		} else if (result.equals("0")){
        			Toast.makeText(mContext,"修改密码失败！",Toast.LENGTH_SHORT).show();
        		}
				break;

			default:
				break;
			}
		}
	};

}
