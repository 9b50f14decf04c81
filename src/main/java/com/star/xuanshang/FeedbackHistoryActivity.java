/*
 * Shows the user's feedback history as a pull-to-refresh list, loading pages of ten items from the
 * server through MyHttpConnection and receiving each result on myhandler. A pull-down, onCreate or
 * onResume sets refresh_start so the handler replaces the list with the returned page. A pull-up
 * increments page_no and the handler appends that page. isNetCall lets only one request run at a
 * time, and results move from myglobal.arrayFeedback into arrayFeedback, which ItemAdapter draws.
 * Opening the screen also zeroes a stored new-feedback count and broadcasts GetNewCount.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.star.dlg.TransQuestionDialog;
import com.star.item.FeedbackItem;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;

public class FeedbackHistoryActivity extends MyBaseActivity{
	
	View headerView;
	PullToRefreshListView lvBase;
	ListView lvActual;
	
	/**
	 * Index of the last page requested. Pull-up increments it before sending, and the handler
	 * decrements it if an append fails, so after page 2 fails it is back at 1.
	 */
	int page_no = 0;
	int cur_position = 0;
	boolean isMore = false;
	boolean refresh_start = false;
	
	/**
	 * True while a getFeedBack request is in flight. Only the handler clears it, and every request
	 * path checks it first.
	 */
	boolean isNetCall = false;
	ItemAdapter adapter = null;
	/**
	 * The same list object is handed to the adapter, so the handler changes it in place and then
	 * calls notifyDataSetChanged.
	 */
	ArrayList<FeedbackItem> arrayFeedback = new ArrayList<FeedbackItem>();
	
	//////////网络接口回调//////////
	public Handler myhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			if(waitDlg!=null) waitDlg.dismiss();
			switch (type) {
			case MyHttpConnection.getFeedBack:
				isNetCall = false;
				lvBase.onRefreshComplete();
				// Only a failed append undoes the pull-up's increment, so the next pull-up asks
				// for the same page again; a failed refresh leaves page_no alone.
				if(state!=MyHttpConnection.NET_RESULT_OK && !refresh_start) page_no--;
				if(state==MyHttpConnection.NET_RESULT_ERROR_SERVER){
					Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
					refresh_start = false;
				}else if(state==MyHttpConnection.NET_RESULT_ERROR_CONTENT)refresh_start = false;
				else if(state==MyHttpConnection.NET_RESULT_OK){
					// This flag, delivered with the results, decides whether a later pull-up sends
					// a request at all.
					isMore = myglobal.isMoreFeedback;
					// A refresh replaces the whole list and sets page_no back to 0, so the next
					// pull-up asks for page 1.
					if(refresh_start){
						refresh_start = false;
						arrayFeedback.clear();
						arrayFeedback.addAll(myglobal.arrayFeedback);
						page_no = 0;
					}else arrayFeedback.addAll(myglobal.arrayFeedback);
					// Emptying the shared buffer keeps these items from being added again by the
					// next response.
					myglobal.arrayFeedback.clear();
					
					if(adapter!=null) adapter.notifyDataSetChanged();
				}
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback_history);
		
		setTitleBar();
		initMyView();
		initNewFeedbackCount();
	}
	
	private void initNewFeedbackCount() {
		// Zeroes the stored unread count, then broadcasts so receivers of GetNewCount can recount.
		myglobal.saveHistory("feedbackNewCount", "0");
		Intent send = new Intent(MyHttpConnection.GetNewCount);
		sendBroadcast(send);
	}

	private void setTitleBar(){
		((TextView)findViewById(R.id.tvTitleKSW)).setText("反馈记录");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
		findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
		findViewById(R.id.btnBack).setOnClickListener(this); 
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
	}
	
	//////////初始化所有视图//////////
	private void initMyView(){
		lvBase = (PullToRefreshListView)findViewById(R.id.lvMyXuanShangPage);
		lvActual = lvBase.getRefreshableView();
		lvBase.setScrollingWhileRefreshingEnabled(true);
		lvActual.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			
			}
		});
		lvBase.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				postRefreshComplete(lvBase);
				// While a request is running, the pull only closes the refresh indicator and sends
				// nothing.
				if(isNetCall) postRefreshComplete(lvBase);
				else{
					isMore = false;
					isNetCall = true;
					MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("userid", myglobal.user.getMemberIdx());
					// A pull-down always asks for page 0, whatever page_no holds; the handler
					// resets page_no once it succeeds.
					params.put("pageNum", "0");
					params.put("viewCount", "10");
					con.post(mContext,MyHttpConnection.getFeedBack, params, myhandler);
					if(waitDlg!=null) waitDlg.show(TransQuestionDialog.WAITING_DEF);
					refresh_start = true;
				}
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The next page is requested only if the server reported more items and nothing is
				// pending; otherwise the indicator is just closed.
				if(isMore&&!isNetCall){
					isNetCall = true;
					page_no++;
					MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("userid", myglobal.user.getMemberIdx());
					params.put("pageNum", Integer.toString(page_no));
					params.put("viewCount", "10");
					con.post(mContext,MyHttpConnection.getFeedBack, params, myhandler);
					if(waitDlg!=null) waitDlg.show(TransQuestionDialog.WAITING_DEF);
				}else postRefreshComplete(lvBase);
			}
		});
		adapter = new ItemAdapter(mContext,arrayFeedback);
		lvBase.setAdapter(adapter); 
		
		// While this first request is pending, isNetCall turns the refreshData call made from
		// onResume into a no-op.
		refreshData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Returning to the screen reloads the first page, and refresh_start makes the handler
		// replace rather than append.
		page_no = 0;
		refreshData();
	}

	
	//////////刷新与初始化//////////
	void refreshData(){
		if(!isNetCall){
			isNetCall = true;
			refresh_start = true;
			isMore = false;
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userid", myglobal.user.getMemberIdx());
			params.put("pageNum", Integer.toString(page_no));
			params.put("viewCount", "10");
			con.post(mContext,MyHttpConnection.getFeedBack, params, myhandler);
			waitDlg.show(TransQuestionDialog.WAITING_DEF);
		}
	}

	public void postRefreshComplete(final PullToRefreshListView lvList){
		// Closing the indicator 500 ms later, rather than at once, leaves the pull animation time
		// to finish.
		Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
			public void run() {
				lvList.onRefreshComplete();
			}
		}, 500);
	}
	
	////////// 点击处理 //////////
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			finish();
			break;
		}
	}
	
	//////////内部类/列表//////////
	public class ItemAdapter extends BaseAdapter{
		private ArrayList<FeedbackItem> items;
		public ItemAdapter(Context context, ArrayList<FeedbackItem> objects) {
			items = objects;
		}
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public FeedbackItem getItem(int position) {
			return items.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids change when items are inserted before a
			// row.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			PersonViewHolder viewHolder;
			// Views are inflated only when there is none to reuse; recycled rows get their holder
			// back from the tag.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.feedback_history_item, null);
				viewHolder = new PersonViewHolder();
				
				viewHolder.lyt_my = (RelativeLayout)v.findViewById(R.id.lyt_my);
				viewHolder.tvMyContent = (TextView)v.findViewById(R.id.tvMyFeedbackContent);
				viewHolder.tvMyDate = (TextView)v.findViewById(R.id.tvMyFeedbackDate);
				viewHolder.lyt_system = (RelativeLayout)v.findViewById(R.id.lyt_system);
				viewHolder.tvSystemContent = (TextView)v.findViewById(R.id.tvSystemFeedbackContent);
				viewHolder.tvSystemDate = (TextView)v.findViewById(R.id.tvSystemFeedbackDate);
				v.setTag(viewHolder);
			}else viewHolder = (PersonViewHolder)v.getTag(); 
			FeedbackItem item = items.get(position);
			if(item != null) {
				// Both sections are hidden first because a recycled row may still show the other
				// kind.
				viewHolder.lyt_my.setVisibility(View.GONE);
				viewHolder.lyt_system.setVisibility(View.GONE);
				// IsEcho "0" marks the user's own message; any other value is drawn as a reply,
				// with a suffix on the date.
				if(item.getIsEcho().equals("0")){
					viewHolder.lyt_my.setVisibility(View.VISIBLE);
					viewHolder.tvMyContent.setText(item.getContent().trim());
					viewHolder.tvMyDate.setText(item.getInputTime());
				}else{
					viewHolder.lyt_system.setVisibility(View.VISIBLE);
					viewHolder.tvSystemContent.setText(item.getContent().trim());
					viewHolder.tvSystemDate.setText(item.getInputTime()+" (回复)");
				}
			}
			return v;
		}
	}
	
	/**
	 * Caches one row's view references, so getView avoids repeated findViewById calls.
	 */
	public class PersonViewHolder{
		RelativeLayout lyt_my = null;
		TextView tvMyContent = null;
		TextView tvMyDate = null;
		RelativeLayout lyt_system = null;
		TextView tvSystemContent = null;
		TextView tvSystemDate = null;
	}
}
