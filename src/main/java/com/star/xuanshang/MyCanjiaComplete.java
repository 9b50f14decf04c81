/*
 * Shows the details of one bounty project and lets the user share it or open the poster's profile
 * and the attached files. onCreate reads the project id and posts a project-detail request. Server
 * replies come back as messages to myhandler, which copies results out of the shared myglobal
 * object and fills the views. The poster's id, saved when the details arrive, feeds the profile
 * click. The handler also covers accessory-file replies, which toggle the file icon, and bid
 * replies, which show a toast and close the screen.
 */
package com.star.xuanshang;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.star.item.FileInfo;
import com.star.item.MPProductItem;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.Util;

public class MyCanjiaComplete extends FenxiangBaseActivity  {
	String	proid = "", myID = "", makeUserid = "", requestProject = "";
	public ArrayList<FileInfo> arrFileInfos = new ArrayList<FileInfo>();

	/**
	 * The message's "type" picks which request answered, and "state" tells whether it succeeded.
	 * Any open wait dialog is closed first, whatever the type.
	 */
	public Handler myhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			
			if(waitDlg != null) {
				waitDlg.dismiss();
			}
			switch (type) {
			// Reads the bid result from myglobal, then showAlert always finishes the activity.
			case MyHttpConnection.RequestProject:
				requestProject = myglobal.requestProject;
				showAlert();
				break;
			case MyHttpConnection.getAccessoryFiles:
				 if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER) {
		               Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
		         } else if(state == MyHttpConnection.NET_RESULT_OK) {
		        	 // Clears the local list before copying so files are not listed twice, then
		        	 // empties the shared list so a later reply does not inherit these entries.
		        	 arrFileInfos.clear();
		        	 arrFileInfos.addAll(myglobal.arrFileInfos);
		        	 myglobal.arrFileInfos.clear();
		        	 setVisibleOfFilesIcon();
		         }
				break;
			case MyHttpConnection.getProjectDetail:
				 if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER) {
		               Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
		         } else if(state == MyHttpConnection.NET_RESULT_OK) {
				     getDataProject(myglobal.projectDetail);
		         }
				break;
			}
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mycanjiacomplete);

		// proid must be passed by the caller; it is used for the detail request, the share link
		// and the file viewer.
		proid = getIntent().getStringExtra("proid"); 
		myID = myglobal.user.getMemberIdx();

		setTitleBar();
		initMyView();
		
		// Starts the detail request last, after the views it will fill are set up.
		getEvaluation();
 	}
	
	/**
	 * Posts userid and proid as a getProjectDetail request; the reply reaches myhandler, which
	 * calls getDataProject with myglobal.projectDetail.
	 */
	public void getEvaluation() {	 
        MyHttpConnection con = new MyHttpConnection(); 
		RequestParams params = new RequestParams();
		params.put("userid", myID);
		params.put("proid", proid); 
		con.post(mContext, MyHttpConnection.getProjectDetail, params, myhandler);
 	}

	
	private void setTitleBar() {
		((TextView) findViewById(R.id.tvTitleKSW)).setText("悬赏详情");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);

		findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected); 
		TextView tvRightBtn = (TextView) findViewById(R.id.btnOption);
		tvRightBtn.setBackgroundResource(R.drawable.forum_share);
		tvRightBtn.setText("");
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);

		// All clicks route to onClick here, which switches on the view id.
		findViewById(R.id.btnBack).setOnClickListener(this);  
		findViewById(R.id.ivHyperLinkKSW).setOnClickListener(this);
		findViewById(R.id.loOption).setOnClickListener(this);
	}
	
	private void initMyView() {
		findViewById(R.id.secDownKSW).setVisibility(View.GONE);
		findViewById(R.id.ivMasterPhoto).setOnClickListener(this); 
	}

	/**
	 * The attachment icon shows only when at least one file is held, so an empty list hides it.
	 */
	private void setVisibleOfFilesIcon() {
		if(arrFileInfos.size() > 0) {
			findViewById(R.id.ivHyperLinkKSW).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ivHyperLinkKSW).setVisibility(View.GONE);
		} 
	}

	/**
	 * Saves the poster's id for the photo click, then copies each project field into its view.
	 */
	private void getDataProject(MPProductItem project) {  
		makeUserid = project.getMakeUserid();
		
		((TextView) findViewById(R.id.tvMasterName1)).setText(project.getAccount());
		((TextView) findViewById(R.id.tvBeforeTime1)).setText(Util.getDateDifference(project.getCreateTime()) + " / ");
		((TextView) findViewById(R.id.tvAfterTime1)).setText(Util.getDateDifference(project.getEndTime()));
		((TextView) findViewById(R.id.tvMasterTitle1)).setText(project.getTitle());
		((TextView) findViewById(R.id.tvXuanShangNo1)).setText(project.getSerial());
		((TextView) findViewById(R.id.tvXuanShangMoney1)).setText("￥ " + project.getMoney() + "元");
		((TextView) findViewById(R.id.tvXuanShangContent1)).setText(project.getContent());
		((TextView) findViewById(R.id.tvCurMans1)).setText(project.getOkayNum() + ":");
		((TextView) findViewById(R.id.tvTotalMans1)).setText(project.getRegularNum() + ":");
		((TextView) findViewById(R.id.tvToubiaoMans1)).setText(project.getRequestNum());		

		TextView tv_vflag = (TextView) findViewById(R.id.ivMasterVerify1);
		tv_vflag.setVisibility(View.INVISIBLE);
		
		// Only a flag of exactly "1" shows the verified label; any other value keeps it hidden.
		if(project.getVflag().equals("1")) {
			tv_vflag.setVisibility(View.VISIBLE); 
		} else {
			tv_vflag.setVisibility(View.INVISIBLE);
		}

		ImageView iv_photo = (ImageView) findViewById(R.id.ivMasterPhoto);
		String photo_path = project.getPhoto();
		String url = MyHttpConnection.photo_url + photo_path;

		imageLoader.displayImage(url, iv_photo, optionsPortrait);		
		((TextView) findViewById(R.id.tvXuanShangMark2)).setText(project.getMark().equals("") ? "" : project.getMark()+"星");
		((TextView) findViewById(R.id.tvXuanShangEval2)).setText(project.getEvaluation());
	
		// An empty mark counts as 0, and the value is clamped to 0..5. For example, a mark of "3"
		// turns the first three children of lyt_mark into star0 images, while 0 hides the whole
		// evaluation section.
		int mark = Integer.parseInt(project.getMark().equals("") ? "0" : project.getMark());
		if(mark < 0) mark = 0;
		if(mark > 5) mark = 5;
		
		if(mark > 0) {
			for(int i=0;i<mark;i++) {
				RelativeLayout layout_evalmark = (RelativeLayout) findViewById(R.id.lyt_mark);
				ImageView iv = (ImageView) layout_evalmark.getChildAt(i);  
				iv.setImageResource(R.drawable.star0);
			}
		} else {
			findViewById(R.id.lyt_eval).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) { 
			case R.id.btnBack:
				finish();
				break;				 
			case R.id.loOption:
				share();
				break;
		    case R.id.ivMasterPhoto:
		        // Opens the poster's profile using makeUserid, which stays empty until the detail
		        // reply has arrived.
		        intent = new Intent(this, otherManDetail.class);
		        intent.putExtra("personid", makeUserid);
		        intent.putExtra("userid", myglobal.user.getMemberIdx());			
		        startActivity(intent);
				break;
		    case R.id.ivHyperLinkKSW: 
		    	intent = new Intent(this, ViewAccessoryFilesActivity.class);
		    	intent.putExtra("proid", proid);
		    	// Hands the current file list to the viewer along with the project id.
		    	intent.putParcelableArrayListExtra("files", arrFileInfos);
				startActivity(intent);    
				break;
		}
	}

	/**
	 * Title and content come from this activity's launch intent. The link is the API base URL plus
	 * getShareUrl, with the user id and project id as query parameters.
	 */
	private void share() { 
		String title = getIntent().getStringExtra("title");
		String content = getIntent().getStringExtra("content");
		String webpage_url = MyHttpConnection.api_url + "getShareUrl?userid=" + myID + "&proid=" + proid;  
		shareSocial(content, "", "", title, webpage_url);
	}


	private void showAlert() {
		// A result of "1" means the bid was accepted and "2" means the user had already bid;
		// anything else is reported as a failure.
		if(requestProject.equals("1")) {
			Toast.makeText(mContext, "投标成功！", Toast.LENGTH_SHORT).show();
		} else if(requestProject.equals("2")) {
			Toast.makeText(mContext, "已经投标！", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, "投标失败！", Toast.LENGTH_SHORT).show();
		}
		
		finish();
	}

	@Override
	public void successShare(SHARE_MEDIA platform, int eCode, SocializeEntity entity, int id) {
		
	}
}
