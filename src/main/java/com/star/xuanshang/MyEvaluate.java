/*
 * Lets the user give a person a whole-star rating and a written evaluation for one project, then
 * posts them to the server. The rating bar snaps each change to a whole number and writes it as
 * "N星" into tvMark. On submit, the mark is read back from that text, so tvMark is the only place
 * the chosen rating is kept. The reply comes through myhandler, which reads the shared status and
 * closes the screen on success.
 */
package com.star.xuanshang;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.star.dlg.TransQuestionDialog;

import org.selrivo.MyHttpConnection;

public class MyEvaluate extends MyBaseActivity {
	String myid = "", proid = "", personid = "";
 
	public Handler myhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			
			if(waitDlg != null) {
				waitDlg.dismiss();
			}
			switch (type) {
				case MyHttpConnection.setPersonMark:
					String resp = myglobal.setMarkStatus;
					// Resetting the shared status means a stale "1" from an earlier call cannot be
					// taken as success for the next one.
					myglobal.setMarkStatus = ""; // for clear the old status 				
				 if(resp.equals("1")) { 
					Toast.makeText(mContext, "评价成功！", Toast.LENGTH_SHORT).show();
					finish();
				 } else {
					Toast.makeText(mContext, "评价失败！", Toast.LENGTH_SHORT).show(); 
				 }
					break; 
			} 
		}
	};
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.my_evaluate); 
		// The ids for the request and the name and photo shown are all taken from launch intent
		// extras.
		myid = getIntent().getStringExtra("myid");
		proid = getIntent().getStringExtra("proid");
		personid = getIntent().getStringExtra("personid");
		
		Toast.makeText(mContext, "用现金或支付宝应用安全付款!", Toast.LENGTH_SHORT).show();

		setTitleBar();
		initMyView();
		ViewData();
	}
	
	private void setTitleBar() {
		((TextView) findViewById(R.id.tvTitleKSW)).setText("评价");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);

		findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);		 
		findViewById(R.id.btnBack).setOnClickListener(this);  
		findViewById(R.id.loOption).setVisibility(View.GONE);
	}
    
	private void initMyView() { 
		 findViewById(R.id.btnEvalOK).setOnClickListener(this);
		 
		 RatingBar ratingBar_default = (RatingBar) findViewById(R.id.ratingbar_default); 

		 ratingBar_default.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() { 
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating,  boolean fromUser) { 
					// Rounds to the nearest whole star, so 3.5 becomes 4 and 2.4 becomes 2. The
					// rounded value is written back to the bar and shown in tvMark as, for
					// example, "4星".
					int k = (int)(0.5 + rating);
					
					((RatingBar)findViewById(R.id.ratingbar_default)).setRating(k);  
					((TextView) findViewById(R.id.tvMark)).setText(String.valueOf(k) + "星"); 
				} 
			});
	}

	public void ViewData() {
		((TextView) findViewById(R.id.tvMasterName1)).setText(getIntent().getStringExtra("name"));
		((TextView) findViewById(R.id.tvMark)).setText("");
		String url = MyHttpConnection.photo_url + getIntent().getStringExtra("photo");
		imageLoader.displayImage(url, (ImageView) findViewById(R.id.ivMasterPhoto), optionsPortrait);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) { 
			case R.id.btnBack:
				finish();
				break;				 
			case R.id.btnEvalOK:
				String mark_str = ((TextView) findViewById(R.id.tvMark)).getText().toString();
				String mark = "";
				// The mark is the first character of tvMark's text, so "4星" gives "4"; a mark of
				// two digits would be cut to its first digit.
				if(!mark_str.equals("")) mark = mark_str.substring(0,1);
				String eval = ((TextView) findViewById(R.id.tvMyEvaluate)).getText().toString();
 
				// An empty text or a zero rating stops the submit and asks for a score.
				if(mark_str.equals("") || mark.equals("0")) {
					Toast.makeText(mContext, "请输入评分！", Toast.LENGTH_SHORT).show();
					break;
				}
				
	        	RequestParams params = new RequestParams();
 				params.put("userid", myid);			
				params.put("proid", proid);
				params.put("personid", personid);
				params.put("mark", mark);
				params.put("evaluation", eval);


				MyHttpConnection con = new MyHttpConnection(); 
				con.post(mContext, MyHttpConnection.setPersonMark, params, myhandler);				
			    // The wait dialog is shown after the post starts; myhandler dismisses it when the
			    // reply arrives.
			    if(waitDlg != null) {
					waitDlg.show(TransQuestionDialog.WAITING_DEF); 
	            }

				break; 
		}
	}
}
