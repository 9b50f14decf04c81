/*
 * Second step of publishing or editing a reward task: it collects the amount, the number of
 * people, the deadline and the task type, shows a live total, and posts everything to the server.
 * Title, content and, for new tasks, the attachments come from the launching Intent, whose "type"
 * extra ("new" or "edit") decides the defaults and the proid that is sent. The submit button posts
 * through MyHttpConnection with myhandler as callback. The handler reads the outcome from shared
 * fields on myglobal, uploads each attachment against the returned project id, broadcasts
 * FinishActivity and closes. The deadline field opens a picker dialog whose OK button comes back
 * into onClick, where only moments after now are accepted.
 */
package com.star.xuanshang;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.star.dlg.TransQuestionDialog;
import com.star.item.FileInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;

import org.selrivo.MyHttpConnection;
import org.selrivo.Util;
import org.selrivo.widget.MyPopUpWindow;

/**
 * Serves as click listener for its own views and for the date picker dialog, and as the selection
 * listener for the type popup.
 */
public class fabuPage2Activity extends MyBaseActivity implements MyPopUpWindow.OnPopupLtn
{
	/**
	 * Values of project_type; onSelPopItem stores the popup row index directly, so these must
	 * match the popup's row order.
	 */
	public static final int SINGLE_MAN_TYPE = 0;
	public static final int SEVERAL_MAN_TYPE = 1;
	public static final int MONEY_FREE_TYPE = 2;
	
	String title;
	String content;
	ArrayList<FileInfo> arrFileInfos = new ArrayList<FileInfo>();
	TransQuestionDialog dlg;
	TextView tvEndTime = null;
	TextView spType = null;
	/**
	 * Last deadline accepted from the picker, kept in the same "yyyy-MM-dd HH:mm" form that is
	 * shown and sent.
	 */
	String strEndTime = "";
	String newProjectID = "";
	int project_type = SINGLE_MAN_TYPE;
	/**
	 * Compared with equals in onCreate, so the launching Intent must always carry a "type" extra.
	 */
	String fabu_type = "";
	String my_proid = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fabupage2);

		// Location is started here so myglobal.mLatitude and mLongitude can be filled by the time
		// the form is submitted.
		myglobal.startBaiduLocation();
		fabu_type = getIntent().getStringExtra("type");
		title = this.getIntent().getStringExtra("title");
		content = this.getIntent().getStringExtra("content");
		if (fabu_type.equals("new")) {
			// Only the "new" path replaces the empty list, so an edit never uploads attachments in
			// the handler.
			arrFileInfos = getIntent().getParcelableArrayListExtra("files"); 		
		}
		else if (fabu_type.equals("edit")) {
			my_proid = getIntent().getStringExtra("proid");
		}
		
		((TextView)findViewById(R.id.tvTotalMoney)).setText("0");
		((EditText)findViewById(R.id.etTargetMoneyKSW)).addTextChangedListener(new MyTextWatcher());
		((EditText)findViewById(R.id.etNeedMansKSW)).addTextChangedListener(new MyTextWatcher());
		// setTitleBar must run first because it assigns tvEndTime, which initMyView writes to.
		setTitleBar();
		initMyView();
	}

	public void setTitleBar()
	{
		((TextView)findViewById(R.id.tvTitleKSW)).setText("发布要求");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
		tvEndTime = (TextView)findViewById(R.id.etEndTimeKSW);
		tvEndTime.setOnClickListener(this);
		findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnFabuKSW).setOnClickListener(this);
		spType = (TextView)findViewById(R.id.spTypeKSW);
		findViewById(R.id.spTypeKSW).setOnClickListener(this);
		((EditText)findViewById(R.id.etNeedMansKSW)).setText("1");		
		// Sets the people field to "1", matching the default SINGLE_MAN_TYPE before any popup
		// choice.
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
	}
	
	public void initMyView()
	{
		if (fabu_type.equals("new")) {
			Calendar curCal = Calendar.getInstance();
			// The default deadline is the current minute; Calendar.MONTH is zero-based, hence the
			// +1.
			String default_date = String.format("%04d-%02d-%02d %02d:%02d", 
					curCal.get(Calendar.YEAR), curCal.get(Calendar.MONTH) + 1, curCal.get(Calendar.DATE),
					curCal.get(Calendar.HOUR_OF_DAY), curCal.get(Calendar.MINUTE));
			tvEndTime.setText(default_date);
		}
		else if (fabu_type.equals("edit")) {
			((EditText)findViewById(R.id.etTargetMoneyKSW)).setText(this.getIntent().getStringExtra("money"));
			tvEndTime.setText(this.getIntent().getStringExtra("endtime"));
			((EditText)findViewById(R.id.etNeedMansKSW)).setText(this.getIntent().getStringExtra("mans"));
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnFabuKSW:
			// The money check is skipped for MONEY_FREE_TYPE, whose field onSelPopItem has already
			// fixed to "0".
			String _money = ((EditText)findViewById(R.id.etTargetMoneyKSW)).getText().toString();
			String _mans = ((EditText)findViewById(R.id.etNeedMansKSW)).getText().toString();
			
			if (project_type != MONEY_FREE_TYPE && _money.equals(""))
			{
				Toast.makeText(mContext, "请输入悬赏金额！", Toast.LENGTH_SHORT).show();
				break;
			}
			if (_mans.equals(""))
			{
				Toast.makeText(mContext, "请输入数！", Toast.LENGTH_SHORT).show();
				break;
			}
			
			RequestParams params = new RequestParams();
			params.put("userid", myglobal.user.getMemberIdx());
			params.put("title", title);
			params.put("content", content);
			params.put("money", ((EditText)findViewById(R.id.etTargetMoneyKSW)).getText().toString());
			params.put("regularNum", ((EditText)findViewById(R.id.etNeedMansKSW)).getText().toString());
			// posX carries the latitude and posY the longitude.
			params.put("posX", Double.toString(myglobal.mLatitude));
			params.put("posY", Double.toString(myglobal.mLongitude));
			params.put("endTime", ((TextView)findViewById(R.id.etEndTimeKSW)).getText().toString());
			// A proid of "0" marks a new project, while an edit sends the id received in the
			// Intent.
			if (fabu_type.equals("new"))
				params.put("proid", "0");
			else if (fabu_type.equals("edit"))
				params.put("proid", my_proid);
			
			MyHttpConnection con = new MyHttpConnection();
			con.post(mContext, MyHttpConnection.setProject, params, myhandler);
			// The wait dialog is closed in myhandler when any response arrives.
			waitDlg.show(TransQuestionDialog.WAITING_DEF);
			break;
		case R.id.etEndTimeKSW:
			String date_str = (String)tvEndTime.getText();
			// When the field is empty, the picker opens on the current time instead of parsing the
			// text.
			if (date_str.equals(""))
			{
				Calendar curCal = Calendar.getInstance();
				dlg = new TransQuestionDialog(this, "date_picker", this, curCal.get(Calendar.YEAR), curCal.get(Calendar.MONTH) + 1, curCal.get(Calendar.DATE), 
						curCal.get(Calendar.HOUR_OF_DAY), curCal.get(Calendar.MINUTE));
			}
			else
			{
				// Parse "yyyy-MM-dd HH:mm" back into its parts
				int y_pos = date_str.indexOf("-");
				// For text shaped like "yyyy-MM-dd HH:mm", y_pos is 4 and m_pos is 7. The day runs
				// up to the space, the hour up to the colon, and the minute is the two characters
				// after the colon.
				int m_pos = date_str.indexOf("-", y_pos + 1);
				String _year = date_str.substring(0, y_pos);
				String _month = date_str.substring(y_pos + 1, m_pos);
				String _day = date_str.substring(m_pos + 1, date_str.indexOf(" "));
				String _hour = date_str.substring(date_str.indexOf(" ") + 1, date_str.indexOf(":"));
				String _minute = date_str.substring(date_str.indexOf(":") + 1, date_str.indexOf(":") + 3);
				dlg = new TransQuestionDialog(this, "date_picker", this, Integer.parseInt(_year), Integer.parseInt(_month), Integer.parseInt(_day), 
						Integer.parseInt(_hour), Integer.parseInt(_minute));
			}
			dlg.show();			
			break;
		case R.id.spTypeKSW:
			showPopupWindow(v, this, 1);
			break;
		// OK button of the picker dialog, which was built with this activity as its click
		// listener.
		case R.id.btn_ok_alert:
			Calendar curCal = Calendar.getInstance();
			int crnt_year = curCal.get(Calendar.YEAR);
			int crnt_month = curCal.get(Calendar.MONTH) + 1;
			int crnt_day = curCal.get(Calendar.DATE);
			int crnt_hour = curCal.get(Calendar.HOUR_OF_DAY);
			int crnt_min = curCal.get(Calendar.MINUTE);			
			
			int input_year = dlg.npYear.getValue();
			int input_month = dlg.npMonth.getValue();
			int input_day = dlg.npDay.getValue();
			int input_hour = dlg.npHour.getValue();			
			int input_min = dlg.npMinute.getValue();
			
			// Only a moment after now is accepted
			boolean validate = false;
			// Compares year, month, day, hour and minute in turn, and the first field that differs
			// decides. If all five equal the current time, the minute test fails, so the present
			// minute itself is rejected.
			if (input_year > crnt_year)
				validate = true;
			else if (input_year == crnt_year)
			{
				if (input_month > crnt_month)
					validate = true;
				else if (input_month == crnt_month)
				{
					if (input_day > crnt_day)
						validate = true;
					else if (input_day == crnt_day)
					{
						if (input_hour > crnt_hour)
							validate = true;
						else if (input_hour == crnt_hour)
						{
							if (input_min > crnt_min)
								validate = true;
							else
								validate = false;
						}
						else
							validate = false;
					}
					else
						validate = false;
				}
				else
					validate = false;
			}
			else
				validate = false;
			
			if (validate)
			{
				strEndTime = String.format("%04d-%02d-%02d %02d:%02d", dlg.npYear.getValue(), dlg.npMonth.getValue(), dlg.npDay.getValue(), dlg.npHour.getValue(), dlg.npMinute.getValue());
				tvEndTime.setText(strEndTime);
			}
			else
			{
				Toast.makeText(this, "不能选择现在以前的日期!", Toast.LENGTH_SHORT).show();
			}			
			// The dialog closes whether or not the choice was accepted; a rejected choice leaves
			// the previous deadline text unchanged.
			dlg.dismiss();
			break;
		default:
			break;
		}
	}
	
	
	protected void showPopupWindow(View anchor, MyPopUpWindow.OnPopupLtn onPopupLtn, int type)
	{
		View popupView = getLayoutInflater().inflate(R.layout.lyt_popup, null);
		MyPopUpWindow mPopupWindow = new MyPopUpWindow(this, popupView, onPopupLtn, type);
		
		// The horizontal offset is half of the anchor width minus 100dp. For example, a 300px
		// anchor with 100dp equal to 150px gives (300 − 150) / 2 = 75px.
		mPopupWindow.showAsDropDown(anchor, (anchor.getWidth() - Util.convertDipToPixels(this, 100)) / 2, 0, true);
	}


	@Override
	public void onSelPopItem(int index, String strType)
	{
		// Both fields are re-enabled first so that switching away from a type undoes the lock that
		// type set. Single-person then fixes the people count at "1", and money-free fixes the
		// amount at "0".
		project_type = index;
		spType.setText(strType);
		EditText etNeedMansKSW = (EditText)findViewById(R.id.etNeedMansKSW);
		EditText etTargetMoneyKSW = (EditText)findViewById(R.id.etTargetMoneyKSW);
		etNeedMansKSW.setEnabled(true);
		etTargetMoneyKSW.setEnabled(true);
		if (project_type == SINGLE_MAN_TYPE)
		{
			etNeedMansKSW.setText("1");
			etNeedMansKSW.setEnabled(false);
		}
		else if (project_type == MONEY_FREE_TYPE)
		{
			etTargetMoneyKSW.setText("0");
			etTargetMoneyKSW.setEnabled(false);
		}
	}
	
	public Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The "type" value in the message tells which request answered, so the same handler
			// serves both the project post and each file upload.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			
			if (waitDlg != null)
	            waitDlg.dismiss();

			switch (type) 
			{
			case MyHttpConnection.setProject:
				{
					// The server result is passed through myglobal and cleared right after
					// reading, so a later message does not see a stale value.
					String setProject = myglobal.setProject;
					myglobal.setProject = "";
					
					if (setProject.equals("0"))
					{
						Toast.makeText(mContext, "悬赏投标失败！", Toast.LENGTH_SHORT).show();
					}
					else if (setProject.equals("1"))
					{
						newProjectID = myglobal.newProjectID;
						myglobal.newProjectID = "";
						// Upload each attachment for the new project
						for (int i = 0; i < arrFileInfos.size(); i++)
						{
							RequestParams params = new RequestParams();
							params.put("userid", myglobal.user.getMemberIdx());
							String kind= "";
							// Types other than "image" or "voice" are sent with an empty kind.
							if (arrFileInfos.get(i).fileType.equals("image"))
								kind = "proImage";
							else if (arrFileInfos.get(i).fileType.equals("voice"))
								kind= "proAudio";							

							params.put("kind", kind);
							params.put("proid", newProjectID);
							
							try {
								// If the file cannot be opened, the trace is printed and the
								// upload request is still posted without "uploadfile".
								params.put("uploadfile", new File(arrFileInfos.get(i).filePath));
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							
							MyHttpConnection con = new MyHttpConnection();
							con.post(mContext, MyHttpConnection.uploadFile, params, myhandler);
						}
						Toast.makeText(mContext, "悬赏发布成功！", Toast.LENGTH_SHORT).show();
						
						// The broadcast lets other screens listening for FinishActivity close as
						// well, before this one finishes.
						Intent theIntent = new Intent(MyHttpConnection.FinishActivity);
						mContext.sendBroadcast(theIntent);

						finish();
					}
				}
				break;
			case MyHttpConnection.uploadFile:
				{
					String uploadStatus = myglobal.uploadStatus;
					myglobal.uploadStatus = "";
					
					if (uploadStatus.equals("0"))
					{
						Toast.makeText(mContext, "附件文件上传失败！", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	};
	
	public class MyTextWatcher implements TextWatcher
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			// Both fields are read on every change, since one watcher instance serves each of
			// them. If either is empty, the total is blanked.
			String str_mans = ((EditText)findViewById(R.id.etNeedMansKSW)).getText().toString();
			String str_money = ((EditText)findViewById(R.id.etTargetMoneyKSW)).getText().toString();
			if (str_mans.equals("") || str_money.equals(""))
				((TextView)findViewById(R.id.tvTotalMoney)).setText("");
			else
			{
				int mans = 0;
				try {
					mans = Integer.parseInt(str_mans);
				} catch (NumberFormatException e) {
					// Setting the text to "0" fires this watcher again with the new value, while
					// this call goes on with mans left at 0.
					Toast.makeText(mContext, "请输入正确的人数...", Toast.LENGTH_SHORT).show();
					((EditText)findViewById(R.id.etNeedMansKSW)).setText("0");
				}
				
				try {
					// "%.00f" has zero precision, so the total is rounded to a whole number. For
					// example, 12.5 × 3 = 37.5 shows as "38".
					Double money = Double.parseDouble(str_money);
					((TextView)findViewById(R.id.tvTotalMoney)).setText(String.format("%.00f", money * mans));
				} catch (NumberFormatException e) {
					((TextView)findViewById(R.id.tvTotalMoney)).setText("");
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
		}
	}
}
