/*
 * Shows one task's details and a paged list of the user entries attached to it, fetched from the
 * server with GetCompleteMans requests. The title, money and content come from the launching
 * intent and fill a header view at the top of the list. Pulling down or resuming reloads page 0,
 * and pulling up asks for the next page while the server reports more. Every reply lands in
 * myhandler, which takes the entries from myglobal.arrayCompleteMans, then replaces or appends the
 * list and clears that shared list. isNetCall allows only one request in flight, and refresh_start
 * tells the handler whether to replace or append.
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
import com.star.item.IpchalUserItem;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;

public class MyXuanShangCompleteDetail extends MyBaseActivity  {
	
	/**
	 * Inflated in initMyView; getDataProject writes into it, so initMyView has to run first.
	 */
	View headerView;
	
	PullToRefreshListView lvBase;
	ListView lvActual;
	ItemAdapter adapter = null;
    /**
     * Shared by reference with the adapter; the handler changes it in place and then calls
     * notifyDataSetChanged.
     */
    ArrayList<IpchalUserItem> arrayMProduct = new ArrayList<IpchalUserItem>();
	/**
	 * Index of the last requested page: pull-up raises it before sending, a failed append lowers
	 * it again, and a successful reload sets it to 0.
	 */
	int page_no = 0;
	int cur_position = 0;

	/**
	 * Copied from myglobal.isMoreCompleteMans on each successful reply; while false, pull-up only
	 * closes the spinner.
	 */
	boolean isMore = false;
	/**
	 * True while a page-0 request is pending, so the handler clears the list before adding the
	 * reply.
	 */
	boolean refresh_start = false;
	/**
	 * Set when a request is sent and cleared in the handler; any load started meanwhile returns
	 * early.
	 */
	boolean isNetCall = false;
	
	String my_proid = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_xuanshang_complete_detail);
        
        // Sent as proid with every request and passed on to MyEvaluate.
        my_proid = getIntent().getStringExtra("Proid");

        setTitleBar();
        // initMyView also starts the first load through refreshData.
        initMyView();
        getDataProject();
    }
	
    private void setTitleBar() {
        ((TextView) findViewById(R.id.tvTitleKSW)).setText("任务详情");
        findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
        findViewById(R.id.secTitleSort).setVisibility(View.GONE);
        
        findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
    }
	
	@Override
	protected void onResume() {
        super.onResume();
        
        // Reloads whenever the screen comes back, for example after rating someone in MyEvaluate.
        // On the first start the load from initMyView is still pending, so isNetCall turns this
        // call into a no-op.
        refreshData();
	}
	
    private void getDataProject() {
    	((TextView) headerView.findViewById(R.id.tvMy_Title)).setText(getIntent().getStringExtra("Title"));
    	
    	findViewById(R.id.tvMy_DateTime).setVisibility(View.GONE);
    	findViewById(R.id.tv_LblDate).setVisibility(View.GONE);
    	
    	((TextView) headerView.findViewById(R.id.tvMy_Money)).setText("￥ " + getIntent().getStringExtra("Money") + "元");
    	((TextView) headerView.findViewById(R.id.tvMy_Content)).setText(getIntent().getStringExtra("Content"));
	}
    
    private void initMyView() {
    	lvBase = (PullToRefreshListView) findViewById(R.id.lvMy_Base);
    	lvActual = lvBase.getRefreshableView();
        lvBase.setScrollingWhileRefreshingEnabled(true);

        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = mInflater.inflate(R.layout.my_xuanshang_complete_detail_header, null);
        lvActual.addHeaderView(headerView);

        lvActual.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 and 1 are skipped, and data starts at position 2. For example,
				// position 2 gives cur_position 1, which reads item 0.
				int cur_position = position-1;
				if (cur_position>0){
					// Only entries whose mark is empty or "0", meaning not yet rated, open the
					// evaluation screen; taps on rated rows do nothing.
					if (arrayMProduct.get(cur_position-1).getEvery_mark().equals("") || arrayMProduct.get(cur_position-1).getEvery_mark().equals("0")){
						Intent it = new Intent(MyXuanShangCompleteDetail.this, MyEvaluate.class);
						it.putExtra("myid", myglobal.user.getMemberIdx());
						it.putExtra("proid", my_proid);
						it.putExtra("personid", arrayMProduct.get(cur_position-1).getUserid());
						it.putExtra("photo", arrayMProduct.get(cur_position-1).getPhoto());
						it.putExtra("name", arrayMProduct.get(cur_position-1).getAccount());
						startActivity(it);
					}
				}
			}
		});
        
        lvBase.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull during a pending request sends nothing and just closes the spinner after
				// a delay.
				if (isNetCall) {
					postRefreshComplete(lvBase);
					return ;
				}
				
				// isMore stays false until the reply says whether more pages exist.
				isMore = false;
				isNetCall = true;
				
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("proid", my_proid);
				params.put("userid", myglobal.user.getMemberIdx());
				// Page 0 with 10 entries per page; the same parameters are used by refreshData and
				// pull-up.
				params.put("pageNum", "0");
				params.put("viewCount", "10");
				params.put("type", "2");
				con.post(mContext, MyHttpConnection.GetCompleteMans, params, myhandler);
				if (waitDlg != null) {
					waitDlg.show(TransQuestionDialog.WAITING_DEF);
				}
				
				// The handler runs later on the main thread, so setting this after the post still
				// comes before the reply is handled.
				refresh_start = true;
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			
				// Pull-up sends a request only when the last reply reported more pages and no
				// request is pending.
				if (!isMore || isNetCall) {
					postRefreshComplete(lvBase);
					return ;
				}
				
				isNetCall = true;
				// Raised before sending. If this request fails, the handler lowers it again so the
				// same page is asked for next time.
				page_no++;
				
				MyHttpConnection con = new MyHttpConnection();
				RequestParams params = new RequestParams();
				params.put("proid", my_proid);
				params.put("userid", myglobal.user.getMemberIdx());
				params.put("pageNum", Integer.toString(page_no));
				params.put("viewCount", "10");
				params.put("type", "2");
				con.post(mContext, MyHttpConnection.GetCompleteMans, params, myhandler);
				if (waitDlg != null) {
					waitDlg.show(TransQuestionDialog.WAITING_DEF);
				}
			}
		});
        
        adapter = new ItemAdapter(mContext, arrayMProduct);
        lvBase.setAdapter(adapter);
        
        // Shows the wait dialog, so waitDlg must already exist here.
        refreshData();
    }
    
    /**
     * Page-0 reload used at start and on resume. It sets refresh_start so the reply replaces the
     * list, and clears isMore until the reply arrives.
     */
    void refreshData() {
		if (isNetCall)
			return ;
    	isNetCall=true;
    	
    	refresh_start = true;
    	isMore = false;
    	
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("proid", my_proid);
		params.put("userid", myglobal.user.getMemberIdx());
		params.put("pageNum", "0");
		params.put("viewCount", "10");
		params.put("type", "2");
		con.post(mContext, MyHttpConnection.GetCompleteMans, params, myhandler);
		waitDlg.show(TransQuestionDialog.WAITING_DEF);
    }
    
    /**
     * Closes the pull spinner 500 ms later instead of at once, on a fresh Handler tied to the
     * calling thread.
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
    
	public class PersonViewHolder {
		ImageView ivPhoto = null;
		RelativeLayout lyt_mark = null;
		TextView tvName = null;
		TextView tvEval = null;
		TextView tvBtn = null;
	}

	/**
	 * Reads directly from arrayMProduct, so row count and content follow the handler's changes.
	 */
	public class ItemAdapter extends BaseAdapter {

		private ArrayList<IpchalUserItem> items;

		public ItemAdapter(Context context, ArrayList<IpchalUserItem> objects) {
			items = objects;
		}

		public int getCount() {
			return items.size();
		}

		public IpchalUserItem getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			PersonViewHolder viewHolder;
			int mark;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_my_complete_xuanshang_detail, null);

				viewHolder = new PersonViewHolder();
				viewHolder.ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto_My);
				viewHolder.lyt_mark = (RelativeLayout) v.findViewById(R.id.lyt_mark);
				viewHolder.tvName = (TextView) v.findViewById(R.id.tvName_My);
				viewHolder.tvEval = (TextView) v.findViewById(R.id.tvMyEval);
				viewHolder.tvBtn = (TextView) v.findViewById(R.id.tvMyXuanShangMoney);
				// Every row's button uses the activity's onClick, which only shows a payment toast
				// for this id.
				viewHolder.tvBtn.setOnClickListener(MyXuanShangCompleteDetail.this);

				v.setTag(viewHolder);
			} else {
				viewHolder = (PersonViewHolder) v.getTag();
			}

			final IpchalUserItem item = items.get(position);
			
			if (item != null) {
				viewHolder.tvName.setText(item.getAccount());
				viewHolder.tvEval.setText(item.getEvaluation());

        		String url = MyHttpConnection.photo_url + item.getPhoto();
        		imageLoader.displayImage(url, viewHolder.ivPhoto, optionsPortrait);
        		
        		// Hidden first, so a recycled row from a rated user shows no stars for an unrated
        		// one.
        		viewHolder.lyt_mark.setVisibility(View.GONE);
				
				// an empty mark means the person has not been rated yet
				mark = item.getEvery_mark().equals("") ? 0 : Integer.parseInt(item.getEvery_mark());
				// The mark is clamped to 0..5. For example, "7" shows five stars, and "3" sets
				// children 0 to 2 to star0 and clears children 3 and 4 with resource 0.
				if (mark<0) mark = 0;
				if (mark>5) mark = 5;
				if (mark>0) {
					viewHolder.lyt_mark.setVisibility(View.VISIBLE);
					// Assumes lyt_mark has at least five ImageView children, in order.
					for (int i=0 ; i<5; i++) {
						((ImageView) viewHolder.lyt_mark.getChildAt(i)).setImageResource(i<mark ? R.drawable.star0 : 0);
					}
				}
			}

			return v;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.tvMyXuanShangMoney:
			Toast.makeText(mContext, "用现金或支付宝应用安全付款!", Toast.LENGTH_SHORT).show();
			break;
			
		}
	}

	/**
	 * Runs on the main thread and handles only GetCompleteMans replies; the wait dialog is
	 * dismissed for every message.
	 */
	public Handler myhandler = new Handler() {
		public void handleMessage (Message msg) {
			int type = msg.getData().getInt("type");
			final int state = msg.getData().getInt("state");
			
			if (waitDlg != null)
				waitDlg.dismiss();

			switch (type) {
			case MyHttpConnection.GetCompleteMans:
				// Cleared first, so a new pull or resume can start a request whatever the outcome.
				isNetCall = false;
				lvBase.onRefreshComplete();
				// Only a failed append rolls back. For example, page_no 2 becomes 3 on pull-up,
				// and a failure brings it back to 2. A failed reload leaves it unchanged.
				if (state != MyHttpConnection.NET_RESULT_OK && !refresh_start)
					page_no--;
				// Both error states drop refresh_start, so the next append is not taken for a
				// reload.
				if (state == MyHttpConnection.NET_RESULT_ERROR_SERVER) {
					Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
					refresh_start = false;
				}
				else if (state == MyHttpConnection.NET_RESULT_ERROR_CONTENT) {
					refresh_start = false;
				}
				else if (state == MyHttpConnection.NET_RESULT_OK) {
					isMore = myglobal.isMoreCompleteMans;

					// A reload replaces the list and restarts paging at 0, while a pull-up reply
					// is appended.
					if (refresh_start) {
						refresh_start = false;
						
						arrayMProduct.clear();
						arrayMProduct.addAll(myglobal.arrayCompleteMans);
						page_no = 0;
					}
					else {
						arrayMProduct .addAll(myglobal.arrayCompleteMans);
					}

					// Emptied after copying, so the next reply does not carry these entries again.
					myglobal.arrayCompleteMans.clear();
					
					if (adapter!= null) {
	        			adapter .notifyDataSetChanged();
	        		}
				}
				
				break;

			default:
				break;
			}
		}
	};
	
}
