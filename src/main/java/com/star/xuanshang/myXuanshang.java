/*
 * Shows the user's own project items from the server in a paged pull-to-refresh list, and opens a
 * detail screen for a tapped item. Each request is posted through MyHttpConnection with myhandler
 * as the callback. On success the handler copies myglobal.arrayMyProject into arrayMProduct, which
 * ItemAdapter renders. isNetCall allows one request at a time, and refresh_start marks a
 * first-page load that replaces the list, while other loads append to it. A broadcast receiver
 * registered in onCreate and unregistered in onDestroy closes the screen when the matching action
 * arrives.
 */
package com.star.xuanshang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class myXuanshang extends MyBaseActivity{
	PullToRefreshListView lvBase;
	ListView lvActual;
	/**
	 * Zero-based page index sent as pageNum. It is raised before a load-more request, lowered
	 * again if that request fails, and reset to 0 by first-page loads.
	 */
	int page_no = 0;
	int cur_position = 0;
	/**
	 * Copied from myglobal.isMoreMyProject after each successful response; pull-up requests a next
	 * page only while this is true.
	 */
	boolean isMore = false;
	/**
	 * True while a first-page request is pending; tells the handler to replace the list instead of
	 * appending, and to leave page_no alone on failure.
	 */
	boolean refresh_start = false;
	/**
	 * Set before every post and cleared when the getProjects reply is handled, so pulls made
	 * meanwhile only close the indicator.
	 */
	boolean isNetCall = false;//判断是否在网络请求中
	MyBroadcastReceiver finishReceiver;
	ItemAdapter adapter = null;
	View headerView;
	/**
	 * The adapter holds this same list instance and the handler changes it in place, so assigning
	 * a new list here would leave the adapter showing the old one.
	 */
	ArrayList<MPProductItem> arrayMProduct = new ArrayList<MPProductItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 	
		
		setContentView(R.layout.my_xuanshang);
		
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(MyHttpConnection.FinishMyXuanshangActivity);
		
		finishReceiver = new MyBroadcastReceiver();
		registerReceiver(finishReceiver, myIntentFilter);
		
		setTitleBar();
		initMyView();
		getDataProject();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
	}
	
	private void setTitleBar(){
		((TextView)findViewById(R.id.tvTitleKSW)).setText("我的悬赏");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
		findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
	}
    
    private void initMyView(){
		lvBase = (PullToRefreshListView)findViewById(R.id.lvMyXuanShangPage);
		// Item clicks go on the inner ListView, while the refresh listener and adapter are set on
		// the pull-to-refresh wrapper.
		lvActual = lvBase.getRefreshableView();
		lvBase.setScrollingWhileRefreshingEnabled(true);
		lvActual.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Click positions are one ahead of arrayMProduct indexes, so position 1 maps to
				// index 0; the bound check ignores clicks outside the data, such as position 0.
				int i_position = position - 1;
				if(i_position>=0 && i_position < arrayMProduct.size())
				{
					Intent it = new Intent(myXuanshang.this, MyXuanShangDetail.class);
					it.putExtra("Title", arrayMProduct.get(i_position).getTitle());
					it.putExtra("RegularNum", arrayMProduct.get(i_position).getRegularNum());
					it.putExtra("CreateTime", arrayMProduct.get(i_position).getCreateTime());
					it.putExtra("EndTime", arrayMProduct.get(i_position).getEndTime());
					it.putExtra("Serial", arrayMProduct.get(i_position).getSerial());
					it.putExtra("Money", arrayMProduct.get(i_position).getMoney());
					it.putExtra("Content", arrayMProduct.get(i_position).getContent());
					it.putExtra("OkayNum", arrayMProduct.get(i_position).getOkayNum());
					it.putExtra("RequestNum", arrayMProduct.get(i_position).getRequestNum());
					it.putExtra("Proid", arrayMProduct.get(i_position).getProid());
					
					// Subtracts this item's unread count from the stored total and clamps at zero:
					// stored 5 and item 3 give 2, stored 2 and item 3 give 0. parseInt throws if
					// the item count is not numeric.
					int new_cnt = Util.getIntFromString(myglobal.readHistory("enterNewCount"));
					new_cnt -= Integer.parseInt(arrayMProduct.get(i_position).getNewCount());
					if(new_cnt <= 0)//====负数不处理
						new_cnt = 0;
					myglobal.saveHistory("enterNewCount", Integer.toString(new_cnt));
					// Tells receivers of GetNewCount that the stored total has changed.
					Intent intent = new Intent(MyHttpConnection.GetNewCount);
					mContext.sendBroadcast(intent);
					
					// Zeroing the item's count hides its badge on the next redraw and stops a
					// second tap from subtracting it again.
					arrayMProduct.get(i_position).setNewCount("0");
					startActivity(it);
				}
			}
		});
				
		lvBase.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Called before the isNetCall check, so the indicator closes 500 ms later even
				// when a new request is started.
				postRefreshComplete(lvBase);
				if(isNetCall){//判断是不是在加载请刷新视图
					postRefreshComplete(lvBase);
				}
				else{
					// Pull-down reloads page 0 with the same parameters as refreshData; isMore is
					// cleared so pull-up does nothing until the reply sets it again.
					isMore = false;
					isNetCall = true;
					RequestParams params = new RequestParams();
					params.put("userid", myglobal.user.getMemberIdx()); //会员IDX
					params.put("pageNum", "0");
					params.put("viewCount", "10");
					params.put("posX", Double.toString(myglobal.mLatitude));
					params.put("posY", Double.toString(myglobal.mLongitude));
					params.put("sortKey", "-1");
					params.put("type", "1");
					
					
					MyHttpConnection con = new MyHttpConnection();
					con.post(mContext, MyHttpConnection.getProjects, params, myhandler);
					
					if(waitDlg != null)
						waitDlg.show(TransQuestionDialog.WAITING_DEF);
					refresh_start = true;
				}
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Without a known next page, pull-up only closes the indicator.
				if(isMore){//判断回调没有回调请不要更新页数了		
					
					if(isNetCall){//----判断是不是在加载请刷新视图
						postRefreshComplete(lvBase);
					}
					else{	
						isNetCall = true;
						// Raised before posting; if the reply is not OK the handler lowers it
						// again, for example 2 becomes 3, then goes back to 2 on failure.
						page_no++;
						RequestParams params = new RequestParams();
						params.put("userid", myglobal.user.getMemberIdx()); //会员IDX
						params.put("pageNum", Integer.toString(page_no));
						params.put("viewCount", "10");
						params.put("posX", Double.toString(myglobal.mLatitude));
						params.put("posY", Double.toString(myglobal.mLongitude));
						params.put("sortKey", "-1");
						params.put("type", "1");
						
						
						MyHttpConnection con = new MyHttpConnection();
						con.post(mContext, MyHttpConnection.getProjects, params, myhandler);
						if(waitDlg != null)
							waitDlg.show(TransQuestionDialog.WAITING_DEF);
					}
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
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on each return from the detail screen, so it makes the first
		// load and refreshes counts. If a request is already in flight, refreshData does nothing,
		// though page_no is still reset.
		page_no = 0;
		refreshData();
	}
    
    void refreshData(){
    	if(!isNetCall){//----判断是不是在加载请刷新视图
    		isNetCall = true;
			refresh_start = true;
			isMore = false;
			
			MyHttpConnection con = new MyHttpConnection();
			
			RequestParams params = new RequestParams();
			params.put("userid", myglobal.user.getMemberIdx()); //会员IDX
			params.put("pageNum", "0");
			params.put("viewCount", "10");
			params.put("posX", Double.toString(myglobal.mLatitude));
			params.put("posY", Double.toString(myglobal.mLongitude));
			params.put("sortKey", "-1");
			params.put("type", "1");
			
			con.post(mContext, MyHttpConnection.getProjects, params, myhandler);
			waitDlg.show(TransQuestionDialog.WAITING_DEF);
		}
    }
    private void getDataProject(){
    }
	
	/**
	 * Reads "type" and "state" from the message bundle; getInt yields 0 for a missing key. The
	 * wait dialog is dismissed for every message before the type is checked.
	 */
	public Handler myhandler = new Handler() { 
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			
			if(waitDlg != null)
				waitDlg.dismiss();//进度框停止并释放
			
			switch(type){
				case MyHttpConnection.getProjects:
				{
					isNetCall = false;
					lvBase.onRefreshComplete();
					// Failure rollback applies only to load-more requests, which run with
					// refresh_start false.
					if(state != MyHttpConnection.NET_RESULT_OK && !refresh_start)
						page_no--;
					if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER)//网络错误
					{
						Toast.makeText(mContext, "网络错误请检查网络设置。"
								, Toast.LENGTH_SHORT).show();
						refresh_start = false;
					}
					else if(state == MyHttpConnection.NET_RESULT_ERROR_CONTENT)
					{
						refresh_start = false;
					}
					else if(state == MyHttpConnection.NET_RESULT_OK)//正确
					{
						isMore = myglobal.isMoreMyProject;
						if(refresh_start)//更新首页面
						{
							refresh_start = false;
							//---------为了清理array
							arrayMProduct.clear();
							arrayMProduct.addAll(myglobal.arrayMyProject);
							page_no = 0;
						}
						else
							arrayMProduct.addAll(myglobal.arrayMyProject);//先把数据装到array里面
						// Emptied after copying so a later reply does not append these same
						// entries again.
						myglobal.arrayMyProject.clear();//再清理
						
						if(adapter!=null)
							adapter.notifyDataSetChanged(); 
					}
					
					break;
				}
				}
			}
		};
		/**
		 * Closes the refresh indicator 500 ms after the call, using a Handler bound to the calling
		 * thread's looper.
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
		
    
    @Override
    public void onClick(View v) {
		// setTitleBar registers this activity as the back button's listener, and the back button
		// is the only id handled.
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}
    
 // 界面列表的项与资源相匹配  
    public class  ItemAdapter extends BaseAdapter{
		/**
		 * Stores the reference passed in, which is arrayMProduct, so changes the handler makes
		 * show up here after notifyDataSetChanged.
		 */
		private ArrayList<MPProductItem>  items;
        //对列表的项 项对象进行修改，简化  
		public ItemAdapter(Context context, ArrayList<MPProductItem> objects) {  
			items = objects;  
		}  
		//取的列表项个数   
		@Override  
		public int getCount() {  
					return items.size(); 
		}  
		@Override  
		//取得每个项的资源  
		public MPProductItem getItem(int position) {  
			return items.get(position);  
		}  
	    //取得列表项Id  
		@Override  
		public long getItemId(int position) {  
			// The row position also serves as its id.
			return position;  
		}  
	    /*******通过此方法得到要显示的view  
		*position:要显示项的index   
		*convertView：当上面显示但又移动到下面时，则将先前的显示的资源赋给convertView  
		*/  
	    @Override  
		public View getView(int position, View convertView, ViewGroup parent) {  
	        	View v=convertView;  
	        	PersonViewHolder viewHolder = null;
	        	// A holder is built only when a row view is inflated; recycled views bring theirs
	        	// back through the tag.
	        	if(v == null)
	        	{
	        		LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
					v =vi.inflate(R.layout.list_item_xuanshang,null); 
					viewHolder = new PersonViewHolder();
		        	viewHolder.tvBefore = (TextView) v.findViewById(R.id.tvMyXuanShangBefore); 
					viewHolder.tvType = (TextView) v.findViewById(R.id.tvMyXuanShangMans);
					viewHolder.tvMans = (TextView) v.findViewById(R.id.tvMyXuanShangCrntMans); 
					viewHolder.tvMoney = (TextView) v.findViewById(R.id.tvMyXuanShangMoney); 
					viewHolder.tvTitle = (TextView) v.findViewById(R.id.tvMyXuanShangTitle); 
					viewHolder.tvEnterCount = (TextView) v.findViewById(R.id.tvEnterNewCount);
					
					v.setTag(viewHolder);
	        	}
	        	else
	        	{
	        		viewHolder = (PersonViewHolder) v.getTag();
	        	}
				
				MPProductItem item = items.get(position);  
	
				if (item != null) {  
					// The first text is computed from the item's end time by
					// Util.getDateDifference.
					viewHolder.tvBefore.setText(Util.getDateDifference(item.getEndTime()));
				    // Builds three colored counts separated by slashes: OkayNum in red, RegularNum
				    // in black and RequestNum in green, so 2, 5 and 7 read "2/5/7".
				    String tmpstr = "<font color='#ff0000'>"+ item.getOkayNum() + "</font><font color='#000000'>/" + item.getRegularNum() + "/" + "</font><font color='#028c02'>" + item.getRequestNum() + "</font>";
					viewHolder.tvMans.setText(Html.fromHtml(tmpstr));
					viewHolder.tvTitle.setText(item.getTitle());
					// A money value of "0" gets the free label; otherwise RegularNum "1" picks the
					// single-person label and any other value the multi-person label.
					if(item.getMoney().equals("0"))
						viewHolder.tvType.setText("免费悬赏");
					else
					{
						String s = item.getRegularNum().equals("1")?"单人悬赏":"多人悬赏";
						viewHolder.tvType.setText(s);
					}
					
					viewHolder.tvMoney.setText("￥ " + item.getMoney() + "元");
					
					// The GONE branch matters because a recycled row may still show a badge from
					// an earlier item.
					if(!item.getNewCount().equals("0"))
					{
						viewHolder.tvEnterCount.setText(item.getNewCount());
						viewHolder.tvEnterCount.setVisibility(View.VISIBLE);
					}
					else
					{
						viewHolder.tvEnterCount.setVisibility(View.GONE);
					}
				}  
				return v;  
	       }  
	  
	 }  
	
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each null check returns quietly, and only the finish action closes the screen.
			if (intent != null) {
				if (intent.getAction() != null) {
					if (mContext == null)
						return;
					String action = intent.getAction();
					if (action.equals(MyHttpConnection.FinishMyXuanshangActivity)) {
						finish();
					}
				}
			}
		}
	}

	/**
	 * Caches a row's text views so getView does not look them up on every bind.
	 */
	public class PersonViewHolder {
		TextView tvTitle = null;
		TextView tvMoney = null;
		TextView tvType = null;
		TextView tvMans = null;
		TextView tvBefore = null;
		TextView tvEnterCount = null;
	}
}
