/*
 * Drives the settings screen: it shows the user's name, phone, ID card and email binding state,
 * opens the binding, password and feedback screens, logs out, and checks for and installs a new
 * APK. Server replies and download progress both arrive in myhandler, which switches on the "type"
 * value and reads server results from myglobal fields. The update path runs version row,
 * getNewVersion, the getNewVersion handler case, checkVersion's dialog, its OK button, then
 * downloadApk's worker thread. That thread's TYPE_FILE_DOWN messages drive the progress dialog and
 * end in installApk or delTempApk. A broadcast receiver, live from onCreate to onDestroy,
 * refreshes the feedback badge.
 */
package com.star.xuanshang;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.star.dlg.TransQuestionDialog;
import com.star.jpush.JPushSet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.Util;

@SuppressWarnings("deprecation")
public class SettingActivity extends MyBaseActivity{
	TransQuestionDialog msgBox;
	ProgressDialog mProgressDialog;
	OpenBroadcastReceiver openBroadcastReceiver;

	/**
	 * Checked by the download thread before writing each chunk; when true the thread resets it,
	 * closes both streams and returns without sending any status message, so the progress dialog
	 * is left to the caller.
	 */
	boolean bDownCancel = false;
    /**
     * Both are copied from myglobal in the getNewVersion handler case; checkVersion compares
     * newVersionNum, and newVersionPath is appended to the APK base URL as the file name.
     */
    String newVersionNum = "";
    String newVersionPath = "";
    
    /**
     * Passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog build and reset
     * the progress dialog only for this id.
     */
    static final int DIALOG_DOWNLOAD_PROGRESS = 10;
    
    /**
     * Sent under "type" by the download thread; it is a case label next to the MyHttpConnection
     * request codes in myhandler's switch, so it must stay distinct from them.
     */
    static final int TYPE_FILE_DOWN = 0;
    
	public class OpenBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null && intent.getAction().equals(MyHttpConnection.GetNewCount)){
				showNewCount();
			}
		}
		
	}

	/**
	 * Shows the feedback badge only when the stored "feedbackNewCount" value parses above zero,
	 * e.g. "3" shows it and "0" hides it.
	 */
	private void showNewCount(){
		TextView tvFeedbackNewCount = (TextView)findViewById(R.id.tvSystemFeedback1);
		if (Util.getIntFromString(myglobal.readHistory("feedbackNewCount")) > 0){
			tvFeedbackNewCount.setVisibility(View.VISIBLE);
		}  else  {
			tvFeedbackNewCount.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_activity);
		
		// Registered here and unregistered in onDestroy; unregistering a receiver that was never
		// registered throws IllegalArgumentException, so the two calls must stay paired.
		openBroadcastReceiver = new OpenBroadcastReceiver();
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(MyHttpConnection.GetNewCount);
		this.registerReceiver(openBroadcastReceiver, myIntentFilter);
		
		
		
		setTitleBar();
		setContents();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(openBroadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-runs on every resume because the binding screens opened from here can change the
		// user's data; the isBindedEmail reply later overwrites the email and ID card labels.
		setContents();
		showNewCount();
		
		RequestParams params = new RequestParams();
		params.put("userid", myglobal.user.getMemberIdx());
		MyHttpConnection con = new MyHttpConnection();
		con.post(mContext, MyHttpConnection.isBindedEmail, params, myhandler);
		
	}
	
	private void setTitleBar(){
		((TextView)findViewById(R.id.tvTitleKSW)).setText("设置");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);	
		findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		findViewById(R.id.tvOut).setOnClickListener(this);
		
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		findViewById(R.id.lyt_name).setOnClickListener(this);
		findViewById(R.id.lyt_phone).setOnClickListener(this);
		findViewById(R.id.lyt_email).setOnClickListener(this);
		findViewById(R.id.lyt_idcard).setOnClickListener(this);
		findViewById(R.id.lyt_pwd).setOnClickListener(this);
		findViewById(R.id.lyt_problem).setOnClickListener(this);
		findViewById(R.id.lyt_version).setOnClickListener(this);
	}

	/**
	 * An empty phone number shows the not-bound label. The ID card number shows only when the VIP
	 * status is "1": an empty number gets the label, "0" shows blank, and any other status gets
	 * the label.
	 */
	public void setContents(){
		((TextView)findViewById(R.id.tvName)).setText(myglobal.user.getMemberName() + "   ");
		String phone_number;
		if (myglobal.user.getPhoneNumber().equals("")){
			phone_number = "未绑定";
		} else {
			phone_number = myglobal.user.getPhoneNumber();
		}
		((TextView)findViewById(R.id.tvPhone)).setText(phone_number);
		String idcard;
		if (myglobal.user.getVipStatus().equals("1")){
			
			if (myglobal.user.getIDCardNumber().equals("")) {
				idcard = "未绑定";
			}  else {
				idcard = myglobal.user.getIDCardNumber();
			}
		    if (idcard.equals("0")){
		    	idcard = "";
		    }
		} else {
			idcard = "未绑定";
		}
		((TextView)findViewById(R.id.tvIdCard)).setText(idcard);
	}
	
	/**
	 * The wait dialog shown here is dismissed by myhandler, which dismisses it on every message it
	 * receives.
	 */
	private void getNewVersion(){
		RequestParams params = new RequestParams();
		params.put("userid", myglobal.user.getMemberIdx());
		MyHttpConnection con = new MyHttpConnection();
		con.post(mContext, MyHttpConnection.getNewVersion, params, myhandler);
		
		if (waitDlg != null){
			waitDlg.show(TransQuestionDialog.WAITING_DEF);
		}
	}
	/**
	 * Compares the installed versionName with the server's string by exact equality, so "1.2"
	 * against "1.2.0" counts as different and offers the update. Both dialogs get this activity as
	 * listener, so the update dialog's OK button reaches onClick as btn_ok_alert. If the package
	 * lookup fails, no dialog is shown.
	 */
	private void checkVersion(){
		String version = "";
	    try {
	        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        version = pInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	      e.printStackTrace();
	      return;
	    }
	    if (version.equals(newVersionNum)){
	    	String msgContent = String.format("当前版本：%s\n您当前使用的已经是最新版本,无需更新.", newVersionNum);
			msgBox = new TransQuestionDialog(this, "update_already", msgContent, this);
			msgBox.show();
	    } else {
			msgBox = new TransQuestionDialog(this, "update", newVersionNum, this);
			msgBox.show();
	    }
	}
	
	@SuppressWarnings("deprecation")
	private void downloadApk(final String fileName){
		// showDialog builds the dialog through onCreateDialog on first use; the later removeDialog
		// calls make the next download build a fresh one.
		showDialog(DIALOG_DOWNLOAD_PROGRESS);
		
        new Thread()
        {   
            public void run()
            {
                try {
                	int BUFFER_SIZE = 10*1024; //10KB
                	long amount = 0;
                	String FILE_NAME = "newVersionApk.apk";
                	
                    URL url = new URL(MyHttpConnection.apk_file_url + fileName);
                    URLConnection conn = url.openConnection();
                    conn.connect(); 
                    // getContentLength returns -1 when the server sends no length; 5 MB is then
                    // assumed so the percentage can still be computed, e.g. 2.5 MB read gives 50.
                    long fileSize = conn.getContentLength();
                    if (fileSize == -1) fileSize = 5*1024*1024;
                    //5M
                    
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);

                    FileOutputStream fos = new FileOutputStream(MyGlobal.cache_path + "apk/" + FILE_NAME); 
                    
                    byte data[] = new byte[BUFFER_SIZE];
                    
				    int byteCount;
				    try {
					    // Reads until the stream reports end of data; each chunk is written,
					    // counted and reported before the next read.
					    while((byteCount = bis.read(data)) > 0) {
					    	if (bDownCancel){
					    		bDownCancel = false;
					    		fos.flush();
					    		fos.close();
					    		bis.close();
					    		return;
					    	}
					    	fos.write(data, 0, byteCount);
					        amount +=byteCount;
					        
					        Message msg1 = myhandler.obtainMessage();
							Bundle b1 = new Bundle();
							b1.putInt("download_status", 1);
							b1.putInt("type", TYPE_FILE_DOWN);
							// The percentage is computed in long arithmetic before the int cast,
							// e.g. 512000 of 1024000 bytes gives 512000*100/1024000 = 50.
							b1.putInt("amount", (int)(amount * 100 / fileSize));
							if ((int)(amount * 100 / fileSize) < 0){
								Log.w("", "");
							}
							msg1.setData(b1);
							myhandler.sendMessage(msg1);
					    }
					    fos.flush();
						fos.close();
						bis.close();
				    } catch(IOException ex) {
				    	// Tells a full disk from other I/O failures only by the exception text,
				    	// either the English or the Chinese word for space; it becomes status 0,
				    	// anything else status -1.
				    	if (ex.toString().indexOf("space") != -1 || ex.toString().indexOf("空间") != -1){
                        		Message msg3 = myhandler.obtainMessage();
				    			Bundle b3 = new Bundle();
				    			b3.putInt("download_status", 0); //insu space
				    			b3.putInt("type", TYPE_FILE_DOWN);
				    			msg3.setData(b3);
				    			myhandler.sendMessage(msg3);
				    			return;
				    	} else { 
				    		  ex.printStackTrace();
							  Message msg2 = myhandler.obtainMessage();
							  Bundle b2 = new Bundle();
							  b2.putInt("download_status", -1); //sock timeout, network error
							  b2.putInt("type", TYPE_FILE_DOWN);
							  msg2.setData(b2);
							  myhandler.sendMessage(msg2);
				   
							  return;
				    	}
				    }
                }
                catch (Exception e)
                {
                	Message msg2 = myhandler.obtainMessage();
				    Bundle b2 = new Bundle();
				    b2.putInt("download_status", -2);
				    b2.putInt("type", TYPE_FILE_DOWN);
				    msg2.setData(b2);
				    myhandler.sendMessage(msg2);
		   
				    return;
                }
                
                // Status 2 is sent only after the loop ends normally; the cancel and error paths
                // all return first.
                Message msg1 = myhandler.obtainMessage();
			    Bundle b1 = new Bundle();
			    b1.putInt("download_status", 2);
			    b1.putInt("type", TYPE_FILE_DOWN);
			    msg1.setData(b1);
			    myhandler.sendMessage(msg1);
            }
        }.start();
    }
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread even for messages the download thread sends.
	 */
	public Handler myhandler = new Handler() {

		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			
			// Runs for every message, progress updates included, which is what closes the wait
			// dialog after a server reply.
			if (waitDlg != null){
				waitDlg.dismiss();
			}
		
			switch(type){
			case TYPE_FILE_DOWN:
				int down_state = msg.getData().getInt("download_status");
				// Status 0, -1 and -2 show an error text and schedule delTempApk. Status 1 moves
				// the bar, and status 2 fills it and installs after 2 seconds.
				if (down_state == 0) { //内存不足
					mProgressDialog.setMessage("不足空间在您的手机");
					delTempApk();
				} else if (down_state == -1){
	                mProgressDialog.setMessage("网络错误");
	                delTempApk();
				} else if (down_state == -2){
					mProgressDialog.setMessage("下载取消");
	                delTempApk();
				} else if (down_state == 1){
					int amount = msg.getData().getInt("amount");
					Log.w("11111111111111111", Integer.toString(amount));
					mProgressDialog.setProgress(amount);
				} else if (down_state == 2){
					mProgressDialog.setMessage("设置中...");
					mProgressDialog.setProgress(100);
					myhandler.postDelayed(new Runnable() {
						public void run() {
							mProgressDialog.dismiss();
							removeDialog(DIALOG_DOWNLOAD_PROGRESS);
							installApk();
						}
					}, 2000);
				}
				break;
			case MyHttpConnection.isBindedEmail:{ 
					// Each global result is read and then reset to empty, so a later reply starts
					// from empty. A bound email is also stored on the user object.
					String is_bind_status = myglobal.isBindEmailStatus;
					myglobal.isBindEmailStatus = "";
					if (is_bind_status.equals("1")){
						String email = myglobal.emailAddress;
						myglobal.emailAddress = "";
						myglobal.user.setEmail(email);
						((TextView)findViewById(R.id.tvEmail)).setText(email);
					} else {
						((TextView)findViewById(R.id.tvEmail)).setText("未绑定");
					};
					// The same read-and-reset applies to the verification flag and card number;
					// this overrides what setContents wrote to the ID card label.
					is_bind_status = myglobal.isVFlag;
					myglobal.isVFlag = "";
					if (is_bind_status.equals("1")){
						String cardNum = myglobal.cardNum;
						myglobal.cardNum = "";
						myglobal.user.setIDCardNumber(cardNum);
						((TextView)findViewById(R.id.tvIdCard)).setText(cardNum);
					} else {
						((TextView)findViewById(R.id.tvIdCard)).setText("未绑定");
					}
				}
				break;
			case MyHttpConnection.getNewVersion:{ 
					// Copied into fields before checkVersion because both checkVersion and the
					// later OK click read them from here.
					newVersionNum = myglobal.newVersionNum;
					newVersionPath = myglobal.newVersionContent;
					checkVersion();
				}
				break;
			default:
				break;
			}
		}
		
	};

	 @Override
	 protected Dialog onCreateDialog(int id) {
		 switch(id) {
		 case DIALOG_DOWNLOAD_PROGRESS:
			 mProgressDialog = new ProgressDialog(this); 
			 mProgressDialog.setMessage("下载中...");
			 mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			 mProgressDialog.setCancelable(false);
			 mProgressDialog.setProgress(0);
			 mProgressDialog.show();
			 return mProgressDialog;
		 default:
			 return null;
		 }
	 }
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		switch(id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			// Resets the text and bar when the dialog is dismissed, so a reused dialog does not
			// start with the last run's message or progress.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mProgressDialog != null) {
				        mProgressDialog.setMessage("下载中...");
				        mProgressDialog.setProgress(0);
				    }
				}
			});
			break;
		}
	}
	public void installApk() {
		File apkfile = new File(MyGlobal.cache_path + "/apk/" + "newVersionApk.apk");
		 if (!apkfile.exists()){
		     Toast toast = Toast.makeText(this, "没有更新版本。", Toast.LENGTH_SHORT); 
		     toast.show();
		 } else {
		     Intent intent = new Intent(Intent.ACTION_VIEW); 
		     intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive"); 
		     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		     startActivity(intent);
		 }
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.lyt_phone: {
				Intent intent = new Intent(this, PhoneBindingActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.lyt_email: {
				Intent intent = new Intent(this, EmailBindingActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.lyt_idcard: {
				Intent intent = new Intent(this, IDCardBindingActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.lyt_pwd: {
				Intent intent = new Intent(this, NewPwdActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.lyt_problem: {
				Intent intent = new Intent(this, FeedbackActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.lyt_version:{
			
			getNewVersion();
			
			break;
		}
		case R.id.tvOut: {
			// Resets the push alias to the bare prefix, opens dengluActivity and finishes this
			// screen.
			JPushSet.setAlias("xuanshang_"); 
			
			Intent intent = new Intent(this, dengluActivity.class);
			startActivity(intent);
			
			this.finish();
			}
			break;
		// The OK button of the update dialog from checkVersion starts the download of the file
		// name the server returned.
		case R.id.btn_ok_alert:{
			msgBox.dismiss();
			downloadApk(newVersionPath);
			
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Waits 4 seconds so the error text stays readable, then closes and discards the progress
	 * dialog and deletes any partial APK.
	 */
	private void delTempApk(){
		myhandler.postDelayed(new Runnable() {
			public void run() {
				mProgressDialog.dismiss();
				removeDialog(DIALOG_DOWNLOAD_PROGRESS);
				File apkfile = new File(MyGlobal.cache_path + "/apk/" + "newVersionApk.apk");
				if (apkfile.exists()){
					apkfile.delete();
				}
			}
		}, 4000);
	}
}
