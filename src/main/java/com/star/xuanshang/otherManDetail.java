/*
 * Shows another user's profile header above a pull-to-refresh list of their evaluation history,
 * and lets the viewer open a chat with them. onCreate takes both user ids from the intent, builds
 * the list and header, then asks for the profile. Only when the profile reply arrives does
 * refreshHistory ask for the first history page, so the two always load in that order. Each reply
 * reaches myhandler as a Message holding a request type and a result state, while the payload
 * itself is read from fields of myglobal. page_no, isMore, isNetCall and refresh_start carry the
 * paging state between pulls and their replies.
 */
package com.star.xuanshang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.star.dlg.TransQuestionDialog;
import com.star.item.OtherManDetailItem;
import com.star.item.OtherManEvaluateItem;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;

public class otherManDetail extends MyBaseActivity {
	ItemAdapter adapter = null;
	PullToRefreshListView lvBase;
	ListView lvActual; 
	
	/**
	 * Same list object the adapter reads; the handler changes it in place and then notifies the
	 * adapter.
	 */
	ArrayList<OtherManEvaluateItem> arrayDetail = new ArrayList<OtherManEvaluateItem>();
	OtherManDetailItem otherManDetailItem = new OtherManDetailItem();
	View headerView;
	/**
	 * Index of the last history page requested; requests ask for 10 items per page, starting at
	 * page 0.
	 */
	int page_no = 0;
	int cur_position = 0;
	
	/**
	 * Copied from each successful history reply; pull-up asks for another page only while this is
	 * true.
	 */
	boolean isMore =false;
	/**
	 * Marks the pending history request as a reload from page 0, so its reply replaces arrayDetail
	 * instead of appending to it.
	 */
	boolean refresh_start = false; 
	/**
	 * True while a history request is pending; pulls and refreshHistory do nothing until the reply
	 * clears it.
	 */
	boolean isNetCall = false; 
	String requestFriend = "";
	/**
	 * Only "1" lets the chat button open a chat; any other value shows a refusal toast.
	 */
	String isChatting = "";

	String userid="";
	String personid="";
	String personName = "";
	
	/**
	 * Receives every network reply for this screen on the main thread and dispatches on the
	 * request type stored in the message data.
	 */
	public Handler myhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			// Every reply closes the waiting dialog, whatever its type or state.
			if(waitDlg != null)
				waitDlg.dismiss();
			
			switch(type){
			case MyHttpConnection.GetOtherManDetail1: 
				if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER){
					Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
				}else if(state == MyHttpConnection.NET_RESULT_ERROR_CONTENT){
				}else if(state == MyHttpConnection.NET_RESULT_OK){
					// Releases the previous profile before taking the one the request stored in
					// myglobal.
					otherManDetailItem.recycle(); 
					otherManDetailItem = myglobal.otherManDetailItem;
					isChatting = otherManDetailItem.getIsChartting();
					
					// The history request starts only here, once the profile has been shown.
					initMyHeader();
					refreshHistory();
				}
				break;
			case MyHttpConnection.GetManHistory: 
				isNetCall = false;
				// Closes the pull indicator for every history reply, success or not.
				lvBase.onRefreshComplete();
				// A pull-up has already advanced page_no, so a failed one steps it back and the
				// next pull asks for that page again: page_no 2 becomes 3 on the pull, and a
				// failed reply returns it to 2. A failed reload leaves page_no unchanged.
				if(state != MyHttpConnection.NET_RESULT_OK && !refresh_start)
					page_no--;
				if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER){
					Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
					refresh_start = false;
				}else if(state == MyHttpConnection.NET_RESULT_ERROR_CONTENT){
					refresh_start = false;
				}else if(state == MyHttpConnection.NET_RESULT_OK){
					isMore = myglobal.isMore;
					// A reload replaces the list and resets paging to page 0; any other successful
					// reply appends the new page.
					if(refresh_start == true) {
						refresh_start = false;
						
						arrayDetail.clear();
						arrayDetail.addAll(myglobal.arrayOtherManEvaluateItem);
						page_no = 0;
					} else { 
						arrayDetail.addAll(myglobal.arrayOtherManEvaluateItem);
					}
					myglobal.otherManDetailItem.recycle(); 
					if(adapter!=null)
						adapter.notifyDataSetChanged();
				}
				break;
			case MyHttpConnection.SettingFriend: 
				if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER){
					Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
				}else if(state == MyHttpConnection.NET_RESULT_ERROR_CONTENT){
				}else if(state == MyHttpConnection.NET_RESULT_OK){
					// The code is taken and cleared at once so a later reply cannot see a leftover
					// value.
					requestFriend = myglobal.requestFriend; 
					myglobal.requestFriend = ""; 
					// Codes map to toasts: "2" already friends, "-1" already invited, "0"
					// invitation failed, "1" invitation sent; any other code shows nothing.
					if(requestFriend.equals("2")) {
						Toast.makeText(mContext, "已经好友！", Toast.LENGTH_SHORT).show();
					}else if(requestFriend.equals("-1")) {
						Toast.makeText(mContext, "已经邀请好友！", Toast.LENGTH_SHORT).show();
					}else if(requestFriend.equals("0")) {
						Toast.makeText(mContext, "邀请好友失败！", Toast.LENGTH_SHORT).show();
					}else if(requestFriend.equals("1")) {
						Toast.makeText(mContext, "邀请好友成功！", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.otherman_detail);
		
		userid = getIntent().getStringExtra("userid");
		personid =  getIntent().getStringExtra("personid");
		
		initMyView();
		refreshData();
		
		setTitleBar();
	}
	
	private void setTitleBar() {
		TextView tv = (TextView) findViewById(R.id.tvTitleKSW);
		tv.setText("个人详情");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
		TextView tvLeft = (TextView) findViewById(R.id.tvLeft);
		tvLeft.setBackgroundResource(R.drawable.fanhui_selected);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.tvMeetOtherMan).setOnClickListener(this);
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
	}
	
	private void initMyView() { 
		// When viewing one's own profile, the button area is hidden.
		if(userid.equals(personid)==true){
			findViewById(R.id.lyt_btn_area).setVisibility(View.GONE);
		}else{
			findViewById(R.id.lyt_btn_area).setVisibility(View.VISIBLE);
		}
		
		lvBase = (PullToRefreshListView) findViewById(R.id.lvOtherManPage); 
		lvActual = lvBase.getRefreshableView(); 
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		headerView = inflater.inflate(R.layout.other_man_detail_header, null);
		// The header is added before setAdapter below, so it sits above the history rows.
		lvActual.addHeaderView(headerView);
		lvBase.setScrollingWhileRefreshingEnabled(true); 

		lvActual.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
			}
		});
		lvBase.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Ignores the pull while a request is pending, but still closes the indicator.
				if(isNetCall) {
					postRefreshComplete(lvBase);
					return;
				}
				
				isMore = false;
				isNetCall = true; 
				
				RequestParams params = new RequestParams();
				params.put("userid", userid);
				params.put("personid", personid);
				// A pull-down always reloads page 0, the same request that refreshHistory sends.
				params.put("pageNum", "0");
				params.put("viewCount", "10");
				
				MyHttpConnection con = new MyHttpConnection();
				con.post(mContext, MyHttpConnection.GetManHistory, params, myhandler);
				if(waitDlg != null)
					waitDlg.show(TransQuestionDialog.WAITING_DEF);
				refresh_start = true;
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up loads only when the last reply reported more pages and nothing is
				// pending.
				if(isMore == false || isNetCall == true) {
					postRefreshComplete(lvBase);
					return ; 
				}
				isNetCall = true; 
				// Incremented before sending; the handler undoes this if the reply fails.
				page_no ++;
				RequestParams params = new RequestParams();
				params.put("userid", userid);
				params.put("personid", personid);
				params.put("pageNum", Integer.toString(page_no));
				params.put("viewCount", "10");
				
				MyHttpConnection con = new MyHttpConnection();
				con.post(mContext, MyHttpConnection.GetManHistory, params, myhandler);
			}
		});
		adapter = new ItemAdapter(mContext, arrayDetail);
		lvBase.setAdapter(adapter);
	}
	
	/**
	 * Closes the given list's refresh indicator 500 ms later, through a Handler on the calling
	 * thread, rather than at once; pulls that are ignored use it.
	 */
	public void postRefreshComplete(final PullToRefreshListView lvList) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				lvList.onRefreshComplete();
			}
		}, 500);
	}
	
	/**
	 * Asks only for the profile; the history follows from the handler once this reply succeeds.
	 */
	void refreshData() {
		MyHttpConnection con = new MyHttpConnection();
		
		RequestParams params = new RequestParams();
		params.put("userid", userid);
		params.put("personid", personid);
		
		con.post(mContext, MyHttpConnection.GetOtherManDetail1, params, myhandler);
	}
	
	void refreshHistory() {
		// Does nothing while another history request is pending, leaving that request's state in
		// place.
		if(isNetCall)return;
		isNetCall = true;
		refresh_start = true;
		isMore = false;
		RequestParams params = new RequestParams();
		params.put("userid", userid);
		params.put("personid", personid);
		params.put("pageNum", "0");
		params.put("viewCount", "10");
		
		MyHttpConnection con = new MyHttpConnection();
		con.post(mContext, MyHttpConnection.GetManHistory, params, myhandler);
		if(waitDlg != null)
			waitDlg.show(TransQuestionDialog.WAITING_DEF);
		refresh_start = true;
	}
	
	/**
	 * Fills the header from otherManDetailItem and keeps the account name in personName for the
	 * chat intent.
	 */
	private void initMyHeader() {
		((TextView) headerView.findViewById(R.id.tvOtherManName)).setText(otherManDetailItem.getAccount());
		personName = otherManDetailItem.getAccount();
		
		((TextView) headerView.findViewById(R.id.tvOtherManTitle)).setText(otherManDetailItem.getSign());
		((TextView) headerView.findViewById(R.id.tvOtherManAddress)).setText("地区: "+otherManDetailItem.getAddress());
		((TextView) headerView.findViewById(R.id.tvOtherManTasks)).setText(String.valueOf(otherManDetailItem.getAllProject())+"个");
		
		Double.parseDouble(otherManDetailItem.getAllProject().toString());
		// The overall mark arrives as text and is parsed as a double; text that is not a number
		// makes parseDouble throw.
		double av = Double.parseDouble(otherManDetailItem.getAllMark().toString());
		((TextView) headerView.findViewById(R.id.tvOtherManMarks)).setText( String.format("%.1f", av)+"星");
		
		// Whole stars fill the first children of lyt_mark and a fraction adds a half star after
		// them: av 3.5 gives full stars at children 0 to 2 and a half star at child 3.
		if(av>0) {
			headerView.findViewById(R.id.lyt_mark).setVisibility(View.VISIBLE);
			for(int i=0; i<(int)av; i++) {
				((ImageView)((RelativeLayout)headerView.findViewById(R.id.lyt_mark)).getChildAt(i)).setImageResource(R.drawable.star0);
			}
			if(av-(int)av>0) {
				int last_star = (int)av;
				((ImageView)((RelativeLayout)headerView.findViewById(R.id.lyt_mark)).getChildAt(last_star)).setImageResource(R.drawable.icon_star_half_big);
			}
		}
		
		isChatting = otherManDetailItem.getIsChartting();
		
		((TextView)findViewById(R.id.tvMeetOtherMan)).setText("沟通");

		TextView tv_vflag = (TextView) headerView.findViewById(R.id.tvOtherManVerify);
		tv_vflag.setVisibility(View.INVISIBLE);
		// Only a verification flag of "1" shows the verified label.
		if(otherManDetailItem.getVflag().equals("1")) {
			tv_vflag.setVisibility(View.VISIBLE);
		} else {
			tv_vflag.setVisibility(View.INVISIBLE);
		}

		ImageView iv_photo = (ImageView) headerView.findViewById(R.id.ivOtherManPhoto);
		String photo_path = otherManDetailItem.getPhoto();
		// The stored photo path is relative; it is appended to MyHttpConnection.photo_url to form
		// the full image URL.
		String url = MyHttpConnection.photo_url+photo_path; 
		imageLoader.displayImage(url, iv_photo, optionsPortrait);
	}
	
	/**
	 * Caches one history row's views in the row's tag, so findViewById runs only when a row is
	 * first inflated.
	 */
	public class PersonViewHolder {
		TextView tvTitle = null;
		TextView tvDate = null;
		TextView tvContent = null;
		TextView tvMark = null;
		TextView tvEval = null;
		TextView tvMoreBtn = null;
		RelativeLayout lyt_mark = null;
	}
	/**
	 * Shows arrayDetail by reference, so changes made by the handler appear after
	 * notifyDataSetChanged.
	 */
	public class ItemAdapter extends BaseAdapter {
		private ArrayList<OtherManEvaluateItem> items;

		public ItemAdapter(Context context, ArrayList<OtherManEvaluateItem> objects) {
			items = objects;	
		}
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public OtherManEvaluateItem getItem(int position) {
			return items.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PersonViewHolder viewHolder;
			View v = convertView;
			// Inflates a new row only when the list has no recycled view to hand back.
			if (v == null) {
				LayoutInflater vi =  (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_othermanxuanshang, null);
				viewHolder = new PersonViewHolder();
				viewHolder.tvContent = (TextView) v.findViewById(R.id.tvXuanShangContent2);
				viewHolder.tvDate = (TextView) v.findViewById(R.id.tvXuanShangDate2);
				viewHolder.tvEval = (TextView) v.findViewById(R.id.tvXuanShangEval2);
				viewHolder.tvMark = (TextView) v.findViewById(R.id.tvXuanShangMark2);
				viewHolder.tvTitle = (TextView) v.findViewById(R.id.tvXuanShangTitle2);
				viewHolder.tvMoreBtn = (TextView) v.findViewById(R.id.tvMoreBtn);
				viewHolder.lyt_mark = (RelativeLayout) v.findViewById(R.id.lyt_mark);
				
				v.setTag(viewHolder);
			} else {
				viewHolder = (PersonViewHolder) v.getTag();
			}

			OtherManEvaluateItem xsItem = items.get(position);
			if(xsItem != null){
				viewHolder.tvTitle.setText(xsItem.getTitle());
				viewHolder.tvContent.setText(xsItem.getContent());
				viewHolder.tvEval.setText(xsItem.getEvaluation());
				viewHolder.tvDate.setText(xsItem.getEvaluTime());
				viewHolder.tvMark.setText(xsItem.getMark()+"星");

				// The mark is parsed as an int and clamped to 0 to 5: "7" becomes 5, and "-1"
				// becomes 0, which hides the stars. Text that is not an integer makes parseInt
				// throw.
				int nStartCount = Integer.parseInt(xsItem.getMark()); 
				if(nStartCount < 0) nStartCount = 0;
				if(nStartCount > 5) nStartCount = 5;
				// Hidden first because rows are reused, so a zero mark must not keep the stars of
				// an earlier row.
				viewHolder.lyt_mark.setVisibility(View.GONE);
				if(nStartCount > 0) {
					viewHolder.lyt_mark.setVisibility(View.VISIBLE);
					// All five children are set on every bind, so a recycled row loses its old
					// stars: mark "3" gives stars at children 0 to 2 and resource 0 at children 3
					// and 4.
					for(int i=0; i<5; i++) {
						((ImageView)viewHolder.lyt_mark.getChildAt(i)).setImageResource(i<nStartCount ? R.drawable.star0 : 0);
					}
				}
			}
			return v;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			finish();
			break;
		case R.id.tvMeetOtherMan:
			// Opens the chat with this person's name and id only when the profile allows chatting.
			if(isChatting.equals("1")) {
				Intent intent = new Intent(this, chattingActivity.class);
				intent.putExtra("selectedMemberName",personName);
				intent.putExtra("selectedMemberIdx", personid);
				startActivity(intent);
			} else {
				Toast.makeText(this, "跟该人不能聊天!", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
}
