/*
 * Shows a paged, pull-to-refresh list of the user's projects fetched through MyHttpConnection, and
 * opens a detail screen when a row is tapped. Requests start from onResume and pull-down, which
 * fetch page 0 and replace the list, or from pull-up, which fetches the next page and appends it.
 * Every result arrives in myhandler, which copies myglobal.arrayMyProject into arrayMProduct,
 * clears the global list and notifies the adapter. The flags isNetCall, refresh_start and isMore
 * are shared by the request paths and the handler so that only one request is in flight and each
 * response is merged the right way.
 */
package com.star.xuanshang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.star.dlg.TransQuestionDialog;
import com.star.item.MPProductItem;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.Util;

public class myXuanshangComplete extends MyBaseActivity {

	/**
	 * Zero-based page index sent as pageNum; pull-up increments it before sending, and the handler
	 * rolls it back if that request fails.
	 */
	int page_no = 0;
	int cur_position = 0;
	/**
	 * Copied from myglobal.isMoreMyProject on each successful response and cleared before a
	 * refresh; pull-up only fetches while it is true.
	 */
	boolean isMore = false;
	/**
	 * True while a first-page request is pending, telling the handler to replace the list instead
	 * of appending to it.
	 */
	boolean refresh_start = false;
	/**
	 * Set when a request is sent and cleared when its result reaches the handler, so overlapping
	 * requests are refused.
	 */
	boolean isNetCall = false;
	
	View headerView;
	
	ItemAdapter adapter = null;
	
	/**
	 * The adapter holds this same list object, so changes here followed by notifyDataSetChanged
	 * are what the list shows.
	 */
	ArrayList<MPProductItem> arrayMProduct = new ArrayList<MPProductItem>();
	PullToRefreshListView lvBase;
    ListView lvActual;

    /**
     * Created on the activity's main thread; each message carries the request id in "type" and the
     * result code in "state".
     */
    public Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            
            // The wait dialog is dismissed for every message, whatever its type.
            if(waitDlg != null)
               	waitDlg.dismiss();
               
            switch (type) {
            	case MyHttpConnection.getProjects:
				{
	            	isNetCall = false;
	            	lvBase.onRefreshComplete();
	            	// Rolls back a failed pull-up: page_no 2 becomes 3 when sent, and on failure
	            	// returns to 2, so the next pull-up asks for page 3 again.
	            	if(state != MyHttpConnection.NET_RESULT_OK && !refresh_start)
	            		page_no--;
	            	
	            	if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER)
	            	{
	            		Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
	            		refresh_start = false;
	            	}
	            	else if(state == MyHttpConnection.NET_RESULT_ERROR_CONTENT)
	            	{
	            		refresh_start = false;
	            	}
	            	else if(state == MyHttpConnection.NET_RESULT_OK)
	            	{
	            		isMore = myglobal.isMoreMyProject;
	            		// A refresh replaces the list and resets page_no to 0, so the next pull-up
	            		// requests page 1.
	            		if(refresh_start)
	            		{
	            			refresh_start = false;
	            			arrayMProduct.clear();
	            			arrayMProduct.addAll(myglobal.arrayMyProject);
	            			page_no = 0;
	            		}
	            		else
	            		{
	            			arrayMProduct.addAll(myglobal.arrayMyProject);
	            		}
	            		// Clearing the global list after copying keeps the next response from
	            		// adding these items again.
	            		myglobal.arrayMyProject.clear();
	            		if(adapter != null)
        	        		adapter.notifyDataSetChanged();
	            	}
				}
            	break;
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_xuanshang);
		
		setTitleBar();
		initMyView();
		
		// The first real request is made by onResume, which the framework calls after onCreate.
		getDataProject();
	}
	
	@SuppressWarnings("deprecation")
	private void setTitleBar()
	{
		
		((TextView)findViewById(R.id.tvTitleKSW)).setText("任务完成");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
		
		findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
	}
	
	private void initMyView()
	{
		lvBase = (PullToRefreshListView)findViewById(R.id.lvMyXuanShangPage);
		lvActual = lvBase.getRefreshableView();
		// Lets the user keep scrolling the list while the refresh indicator is showing.
		lvBase.setScrollingWhileRefreshingEnabled(true);
		
		lvActual.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// the pull-to-refresh header occupies position 0
				int i = position-1;
		    	// The bounds check ignores the header row and any position past the end of the
		    	// list.
		    	if(i >= 0 && i < arrayMProduct.size())
		    	{
		    		Intent it = new Intent(myXuanshangComplete.this, MyXuanShangCompleteDetail.class);
		    		it.putExtra("Title", arrayMProduct.get(i).getTitle());
		    		it.putExtra("RegularNum", arrayMProduct.get(i).getRegularNum());
		    		it.putExtra("CreateTime", arrayMProduct.get(i).getCreateTime());
		    		it.putExtra("EndTime", arrayMProduct.get(i).getEndTime());
		    		it.putExtra("Serial", arrayMProduct.get(i).getSerial());
		    		it.putExtra("Money", arrayMProduct.get(i).getMoney());
		    		it.putExtra("Content", arrayMProduct.get(i).getContent());
		    		it.putExtra("OkayNum", arrayMProduct.get(i).getOkayNum());
		    		it.putExtra("RequestNum", arrayMProduct.get(i).getRequestNum());
		    		it.putExtra("Proid", arrayMProduct.get(i).getProid());
		    		startActivity(it);
		    	}
			}
		});
		
		lvBase.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Closes the indicator after 500 ms whether or not a request starts; the handler
				// also calls onRefreshComplete when a response arrives.
				postRefreshComplete(lvBase);
				
				if(!isNetCall)
				{
					isNetCall = true;
					isMore = false;
					
					RequestParams params = new RequestParams();
					params.put("userid", myglobal.user.getMemberIdx());
					// Pull-down always requests page "0", whatever the current page_no.
					params.put("pageNum", "0");
					params.put("viewCount", "10");
					params.put("posX", Double.toString(myglobal.mLatitude));
					params.put("posY", Double.toString(myglobal.mLongitude));
					params.put("sortKey", "-1");
					params.put("type", "2");
					MyHttpConnection con = new MyHttpConnection();
					con.post(mContext, MyHttpConnection.getProjects, params, myhandler);
					
					if(waitDlg != null)
						waitDlg.show(TransQuestionDialog.WAITING_DEF);
					refresh_start = true;
				}
				else
				{
					postRefreshComplete(lvBase);
				}				
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Fetches only when the last response reported more pages and no request is
				// pending; otherwise it just closes the indicator after the delay.
				if(isMore && !isNetCall)
				{
					isNetCall = true;
					page_no++;
					
					RequestParams params = new RequestParams();
					params.put("userid", myglobal.user.getMemberIdx());
					params.put("pageNum", Integer.toString(page_no));
					params.put("viewCount", "10");
					params.put("posX", Double.toString(myglobal.mLatitude));
					params.put("posY", Double.toString(myglobal.mLongitude));
					params.put("sortKey", "-1");
					params.put("type", "2");
					MyHttpConnection con = new MyHttpConnection();
					con.post(mContext, MyHttpConnection.getProjects, params, myhandler);
					
					if(waitDlg != null)
						waitDlg.show(TransQuestionDialog.WAITING_DEF);
				}
				else
				{
					postRefreshComplete(lvBase);
				}
			}
		});
		
		adapter = new ItemAdapter(mContext, arrayMProduct);
		lvBase.setAdapter(adapter);
	}

	@Override
  protected void onResume()
	{
  	super.onResume();
  	
  	// Returning to this screen reloads from page 0; if a request is already pending, refreshData
  	// sends nothing, but page_no is still reset here.
  	page_no = 0;
  	refreshData();
  }
	
	void refreshData()
	{
		if(!isNetCall)
		{
			isNetCall = true;
			// Marks this request as a replacing refresh, so the handler clears the old rows when
			// it succeeds.
			refresh_start = true;
			isMore = false;
			
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userid", myglobal.user.getMemberIdx());
			params.put("pageNum", Integer.toString(page_no));
			params.put("viewCount", "10");
			params.put("posX", Double.toString(myglobal.mLatitude));
			params.put("posY", Double.toString(myglobal.mLongitude));
			params.put("sortKey", "-1");
			params.put("type", "2");
			con.post(mContext, MyHttpConnection.getProjects, params, myhandler);
			waitDlg.show(TransQuestionDialog.WAITING_DEF);
		}
	}
	
	private void getDataProject()
	{
	}
	
	public class PersonViewHolder {
	  	 TextView tvTitle = null;
	  	 TextView tvMoney = null;
	  	 TextView tvType = null;
	  	 TextView tvMans = null;
	  	 TextView tvBefore = null;
	  	 TextView tvAfter = null;
	}
	
	/**
	 * Adapter over the shared product list; item ids are simply the row positions.
	 */
	public class ItemAdapter extends BaseAdapter {
	
		private ArrayList<MPProductItem> items;
	      
	    public ItemAdapter(Context context, ArrayList<MPProductItem> objects) {
	        items = objects;
	    }
		
		@Override
		public int getCount() {
			return items.size();
		}
	
		@Override
		public MPProductItem getItem(int position) {
			return items.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			PersonViewHolder viewHolder = null;
			// Inflates a row only when no recycled view is offered; the holder stored in the tag
			// saves repeated findViewById calls.
			if(v == null) {
	            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.list_item_xuanshang, null);
	            viewHolder = new PersonViewHolder();
	            viewHolder.tvBefore = (TextView)v.findViewById(R.id.tvMyXuanShangBefore); 
	            viewHolder.tvType = (TextView)v.findViewById(R.id.tvMyXuanShangMans);
	            viewHolder.tvMans = (TextView)v.findViewById(R.id.tvMyXuanShangCrntMans);
	            viewHolder.tvMoney = (TextView)v.findViewById(R.id.tvMyXuanShangMoney);
	            viewHolder.tvTitle = (TextView)v.findViewById(R.id.tvMyXuanShangTitle);
	            v.setTag(viewHolder);
	        } else {
	        	viewHolder = (PersonViewHolder)v.getTag();
	        }
			
			MPProductItem item = items.get(position);
			
			if (item != null)
			{
				viewHolder.tvBefore.setText(Util.getDateDifference(item.getCreateTime())+"/");
				viewHolder.tvBefore.setVisibility(View.GONE);
				// Builds a three-part coloured counter, e.g. okay 2, regular 5, request 3 renders
				// as "2/5/3" in red, black and green through Html.fromHtml.
				String tmpstr = "<font color='#ff0000'>"+item.getOkayNum()+"</font>"+
						"<font color='#000000'>/"+item.getRegularNum()+"/</font>"+
						"<font color='#028c02'>"+item.getRequestNum()+"</font>";
				viewHolder.tvMans.setText(Html.fromHtml(tmpstr));
				viewHolder.tvTitle.setText(item.getTitle());
				// Money is compared as text, so only the exact string "0" selects the free label.
				if(item.getMoney().equals("0"))
				{
					viewHolder.tvType.setText("免费悬赏");
				}
				else
				{
					tmpstr = "多人悬赏";
					// A RegularNum of exactly "1" picks the single-person label; any other value
					// keeps the multi-person one.
					if(item.getRegularNum().equals("1"))
					{
						tmpstr = "单人悬赏";
					}
					viewHolder.tvType.setText(tmpstr);
				}
				// The money string is shown unchanged between a currency prefix and a unit suffix.
				viewHolder.tvMoney.setText("￥ "+item.getMoney()+"元");
			}
			
			return v;
		}
	
	}
	
	/**
     * Post a Runnable to call onRefreshComplete
     */
    public void postRefreshComplete(final PullToRefreshListView lvList) {
    	// The new Handler uses the calling thread's looper, so the list is updated on that thread
    	// after 500 ms.
    	Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lvList.onRefreshComplete();
            }
        }, 500);
    }
    
	@Override
	public void onClick(View v) {
		// Only the back button, registered in setTitleBar, is handled; it closes this screen.
		switch (v.getId())
		{
			case R.id.btnBack:
				finish();
				break;
		}
	}
}
