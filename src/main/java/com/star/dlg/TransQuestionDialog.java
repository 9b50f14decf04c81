/*
 * Builds modal dialogs whose layout and behaviour onCreate picks from a type string given to the
 * constructor. "waiting_box" shows a non-cancelable waiting layout, and show(int) sets its
 * message. Every other type uses the base alert layout with a dimmed background and OK and cancel
 * buttons. "date_picker" turns that layout into a five-wheel date and time chooser, and the update
 * types fill it with version text. OK runs the caller's listener except for "update_already" and
 * "group_add", where it only dismisses. The pickers are public so that listener can read the
 * chosen values.
 */
package com.star.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.star.xuanshang.R;

import java.util.Calendar;

import net.simonvt.numberpicker.NumberPicker;

import org.selrivo.Util;

public class TransQuestionDialog extends Dialog implements android.view.View.OnClickListener{
	
	Context mContext = null;
	TextView tvDlgTitle, tvDlgContent;
	ImageView ivDlgAlert, ivDlgSepLine;
	Button btnOk = null, btnCancel = null;
	
	/**
	 * Codes that show(int) maps to waiting messages. Any other value gets the same text as
	 * WAITING_DEF.
	 */
	public final static int WAITING_DEF = 0;
	public final static int WAITING_UPLOAD = 1;
	public final static int WAITING_DEL = 2;
	
	String type = "";
	String title = "";
	String content = "";
	
	private View.OnClickListener mOkListener = null;
	
	LinearLayout secNp;
	public NumberPicker npYear, npMonth, npDay, npHour, npMinute;
	int curYear, curMonth, curDay, curHour, curMinute;
	
	/**
	 * Leaves the type empty and sets no context or OK listener. onCreate then takes the base
	 * layout, matches no branch, and gives OK a null listener.
	 */
	public TransQuestionDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);		
	}
	
	/**
	 * Stores the context, type and OK listener for onCreate. The other typed constructors pass the
	 * NpTheme_Light style through here.
	 */
	public TransQuestionDialog(Context context, int theme, String dlgType, View.OnClickListener okListner) {
		super(context, theme);
		mContext = context;
		mOkListener = okListner;
		this.type = dlgType;
	}
	
	public TransQuestionDialog(Context context, String dlgType, String dlgContent, View.OnClickListener okListner) {
		this(context, R.style.NpTheme_Light, dlgType, okListner);
		this.content = dlgContent;
	}
	
	// curVal: year, month, day, hour, minute
	public TransQuestionDialog(Context context, String dlgType, View.OnClickListener okListner, int... curVal) {
		this(context, R.style.NpTheme_Light, dlgType, okListner);
		if (curVal == null || curVal.length == 0) {
			return;
		}
		curYear = curVal[0];
		curMonth = curVal[1];
		curDay = curVal[2];
		curHour = curVal[3];
		curMinute = curVal[4];
	}
	
	@Override
    public void dismiss() {
        // Dismiss the dialog
        super.dismiss();
    }
	
	@Override
    public void show() throws WindowManager.BadTokenException {
        // Start the dialog and display it on screen
        super.show();
    }
	
	public void show(int waitingType) throws WindowManager.BadTokenException, IllegalStateException {
		// Start the dialog and display it on screen
		super.show();

		// super.show() comes first because it runs onCreate, which sets the layout. This label
		// exists only in the waiting layout, so for other types it is null and the text is
		// skipped.
		TextView tvWaitingContent = (TextView) findViewById(R.id.tvWaitingContent);
		if (tvWaitingContent != null) {
			if (waitingType == WAITING_DEF) {
				tvWaitingContent.setText("请稍等...");
			} else if (waitingType == WAITING_DEL) {
				tvWaitingContent.setText("删除中...");
			} else if (waitingType == WAITING_UPLOAD) {
				tvWaitingContent.setText("正在上传, 请稍等...");
			} else {
				tvWaitingContent.setText("请稍等...");
			}
		}
	}
	
	public String getType() {
		// Returns "" in place of null so callers can compare without a null check.
		return type == null ? "" : type;
	}
	
	@Override 
	  protected void onCreate(Bundle savedInstanceState) { 
	    super.onCreate(savedInstanceState); 	    
	    
	    if (type.equals("waiting_box")) {
	    	setContentView(R.layout.dlg_waiting_box);
	    	this.setCancelable(false);
	    } else {
	    	// A fresh LayoutParams replaces the window attributes, keeping only the dim flag at
	    	// half strength.
	    	WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		    lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		    lpWindow.dimAmount = 0.5f;
		    getWindow().setAttributes(lpWindow);
		    
		    setContentView(R.layout.dlg_base);
		    tvDlgTitle = (TextView) findViewById(R.id.tv_title);
			tvDlgContent = (TextView) findViewById(R.id.tv_content);
			ivDlgAlert = (ImageView) findViewById(R.id.ivDlgAlert);
			ivDlgSepLine = (ImageView) findViewById(R.id.ivDlgSepLine);
			btnCancel = (Button) findViewById(R.id.btn_cancel_alert);
			btnCancel.setOnClickListener(this);
			btnOk = (Button) findViewById(R.id.btn_ok_alert);
			// OK starts with the caller's listener. The update_already and group_add branch later
			// swaps it for this dialog's own handler.
			btnOk.setOnClickListener(mOkListener);
			
			secNp = (LinearLayout) findViewById(R.id.secDatePicker);
			secNp.setVisibility(View.GONE);
			
			ivDlgAlert.setVisibility(View.GONE);
			if (type.equals("date_picker")) {
				secNp.setVisibility(View.VISIBLE);
				tvDlgContent.setVisibility(View.GONE);
				tvDlgTitle.setText("选择期限");
				btnOk.setText("保存");
				btnCancel.setText("取消");
				btnCancel.setVisibility(View.VISIBLE);
				btnOk.setBackgroundResource(R.drawable.round_alert_bottom_right);
				
				npYear = (NumberPicker) findViewById(R.id.yearPicker);
				npYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						// Changing the year or month resets the day wheel's maximum to the month
						// length Util reports, so days stop at that month's end.
						int maxDay = Util.getMaxDayInMonth(newVal, npMonth.getValue());
						npDay.setMaxValue(maxDay);
					}
				});
				
				npMonth = (NumberPicker) findViewById(R.id.monthPicker);
				npMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						int maxDay = Util.getMaxDayInMonth(npYear.getValue(), newVal);
						npDay.setMaxValue(maxDay);
					}
				});
				
				npDay = (NumberPicker) findViewById(R.id.dayPicker);
				
				npHour = (NumberPicker) findViewById(R.id.hourPicker);
				npHour.setFormatter(new NumberPicker.Formatter() {
					public String format(int value) {
						// Pads to two digits, so 5 shows as 05.
						return String.format("%02d", value);
						
					}
				});

				npMinute = (NumberPicker) findViewById(R.id.minutePicker);
				npMinute.setFormatter(new NumberPicker.Formatter() {
					public String format(int value) {
						return String.format("%02d", value);
					}
				});
				
				int year = Calendar.getInstance().get(Calendar.YEAR);
				// For a current year Y, the year wheel runs from Y - 50 to Y + 100.
				npYear.setMinValue(year - 50);
				npYear.setMaxValue(year + 100);
				npYear.setValue(curYear);
				npMonth.setMinValue(1);
				npMonth.setMaxValue(12);
				npMonth.setValue(curMonth);
				npDay.setMinValue(1);
				// The day range is set from the starting year and month before the day value, so
				// the starting day is placed within that month's length.
				npDay.setMaxValue(Util.getMaxDayInMonth(curYear, curMonth));
				npDay.setValue(curDay);
				npHour.setMinValue(0);
				npHour.setMaxValue(23);
				npHour.setValue(curHour);
				npMinute.setMinValue(0);
				npMinute.setMaxValue(59);
				npMinute.setValue(curMinute);
			} else if (type.equals("update_already") || type.equals("group_add")) {
				tvDlgTitle.setText("版本更新");
				tvDlgContent.setText(content);
				btnCancel.setVisibility(View.GONE);
				btnOk.setText("关闭");
				btnOk.setOnClickListener(this);
			} else if (type.equals("update")) {
				tvDlgTitle.setText("版本更新");
				// Here content is the new version inserted into the message. For update_already
				// and group_add it is shown exactly as given.
				tvDlgContent.setText(String.format("检测到新版本 %s ,建议升级.", content));
				btnCancel.setVisibility(View.VISIBLE);
				btnCancel.setText("以后更新");
				btnOk.setText("立即升级");
				btnOk.setBackgroundResource(R.drawable.round_alert_bottom_right);
				btnOk.setOnClickListener(mOkListener);
			}
	    }
	} 
	
	/**
	 * Pins the dialog to the given gravity at full width and content height, and lets a touch
	 * outside close it.
	 */
	private void setDlgCanceledOut(int gravity) {
		getWindow().setGravity(gravity);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
		this.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Applies the same placement, but makes the dialog cancelable instead of setting outside-touch
	 * closing.
	 */
	private void setDlgCancelable(int gravity) {
		getWindow().setGravity(gravity);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
		this.setCancelable(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		// Both buttons only dismiss here. Cancel always routes to this method, and OK only when
		// its listener was set to this dialog.
		switch (v.getId()) {
		case R.id.btn_ok_alert:
			this.dismiss();
			break;
		case R.id.btn_cancel_alert:
			this.dismiss();
			break;
		}
	}
}
