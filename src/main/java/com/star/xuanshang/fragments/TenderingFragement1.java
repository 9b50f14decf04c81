/*
 * Shows a pull-to-refresh list of projects fetched from the server in pages of ten and opens a
 * detail screen for the tapped one. Requests go through MyHttpConnection.post with myhandler as
 * callback; the handler copies results from MyGlobal's shared list into arrayMProduct, which the
 * adapter renders. The flags isNetCall, refresh_start and isMore coordinate pull-down, pull-up and
 * onResume so that only one request is in flight, and so that a page-0 response replaces the list
 * while later pages append to it.
 */
package com.star.xuanshang.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.star.item.MPProductItem;
import com.star.xuanshang.R;
import com.star.xuanshang.xuanshangDetail1;

import java.util.ArrayList;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.Util;

public class TenderingFragement1 extends MyBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String ARG_POSITION = "position";
	
	int position = 0;
	/**
	 * Page number of the most recently requested page; incremented before a load-more request and
	 * rolled back in myhandler if that request fails.
	 */
	int page_no = 0;
	int cur_position = 0;
	
	/**
	 * Set from MyGlobal after each successful response; pull-up only requests another page while
	 * this is true.
	 */
	boolean isMore = false;
	/**
	 * When true, the next successful response replaces the list instead of appending, and page_no
	 * is reset to 0.
	 */
	boolean refresh_start = false;
	/**
	 * True while a request is outstanding; myhandler clears it, and every entry point checks it to
	 * avoid overlapping requests.
	 */
	boolean isNetCall = false;
	
	MyGlobal _myglobal = null;
	ItemAdapter adapter = null;
	/**
	 * The adapter holds this same list instance, so myhandler mutates it in place and then calls
	 * notifyDataSetChanged.
	 */
	ArrayList<MPProductItem> arrayMProduct = new ArrayList<MPProductItem>();
	
	int funcIndex = -1;
	
	/**
	 * The position is stored in the arguments bundle, and onCreate reads it back into the position
	 * field.
	 */
	public static TenderingFragement1 newInstance(int position) {
		TenderingFragement1 f = new TenderingFragement1();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_myglobal = MyGlobal.getInstance();
		position = getArguments().getInt(ARG_POSITION);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout is wrapped in a FrameLayout that fills its parent.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout fl = new FrameLayout(mContext);
		fl.setLayoutParams(params);

		View view = inflater.inflate(R.layout.tender_fragment, container, false);
		initView(view);
		fl.addView(view);
		return fl;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts again from the first page on every resume; if the request that initView started
		// is still pending, isNetCall turns refreshData into a no-op.
		page_no = 0;
		_myglobal = MyGlobal.getInstance();
		refreshData();
	}

	PullToRefreshListView lvBase;
	ListView lvActual;
	
	public void initView(View view) {
		lvBase = (PullToRefreshListView) view.findViewById(R.id.lvBase);
		lvActual = lvBase.getRefreshableView();
		lvActual.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// List positions are offset by one against arrayMProduct, so position 0 maps to -1
				// and is ignored; tapping position 3, for example, opens item 2.
				int index = position - 1; 
				if (index < 0 || index >= arrayMProduct.size()) return;
				
				// Opening an item still flagged new decrements the stored okayNewCount (clamped at
				// 0), broadcasts GetNewCount so listeners can refresh the count, and clears the
				// flag so the count drops only once per item.
				if (arrayMProduct.get(index).getIsNew().equals("1")) {
					int nCount = Util.getIntFromString(myglobal.readHistory("okayNewCount"));
					if (--nCount < 0) nCount = 0;
					myglobal.saveHistory("okayNewCount", Integer.toString(nCount));
					Intent intent = new Intent(MyHttpConnection.GetNewCount);
					mContext.sendBroadcast(intent);
					arrayMProduct.get(index).setIsNew("0");
				}
				
				Intent detail = new Intent(mContext, xuanshangDetail1.class);
				detail.putExtra("makeUserid", arrayMProduct.get(index).getMakeUserid());
				detail.putExtra("proid", arrayMProduct.get(index).getProid());
				detail.putExtra("account", arrayMProduct.get(index).getAccount());
				detail.putExtra("content", arrayMProduct.get(index).getContent());
				detail.putExtra("vflag", arrayMProduct.get(index).getVflag());
				detail.putExtra("photo", arrayMProduct.get(index).getPhoto());
				detail.putExtra("title", arrayMProduct.get(index).getTitle());
				detail.putExtra("serial", arrayMProduct.get(index).getSerial());
				detail.putExtra("money", arrayMProduct.get(index).getMoney());
				detail.putExtra("oknum", arrayMProduct.get(index).getOkayNum());
				detail.putExtra("regularnum", arrayMProduct.get(index).getRegularNum());
				detail.putExtra("requestnum", arrayMProduct.get(index).getRequestNum());
				// before and after carry the date differences for the creation and end times, the
				// same two values the list row shows.
				detail.putExtra("before", Util.getDateDifference(arrayMProduct.get(index).getCreateTime()));
				detail.putExtra("after", Util.getDateDifference(arrayMProduct.get(index).getEndTime()));
				// Same labelling rule as ItemAdapter.getView: money "0" means free; otherwise a
				// RegularNum of "1" means single-person and anything else means multi-person.
				if (arrayMProduct.get(index).getMoney().equals("0")) {
					detail.putExtra("type", "免费悬赏");
				} else {
					detail.putExtra("type", arrayMProduct.get(index).getRegularNum().equals("1") ? "单人悬赏" : "多人悬赏");
				}
				startActivity(detail);
			}
		});
		
		lvBase.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The spinner is scheduled to close after 500 ms even when a request is sent;
				// myhandler also closes it when the response arrives.
				postRefreshComplete(lvBase);
				if (isNetCall) {
					postRefreshComplete(lvBase);
					return;
				} 
				
				// Requests page 0 and sets refresh_start so the response replaces the current
				// list.
				isMore = false;
				isNetCall = true;
				
				RequestParams params = new RequestParams();
				params.put("userid", _myglobal.user.getMemberIdx());
				params.put("pageNum", "0");
				params.put("viewCount", "10");
				params.put("posX", Double.toString(_myglobal.mLatitude));
				params.put("posY", Double.toString(_myglobal.mLongitude));
				params.put("sortKey", "-1");
				params.put("type", "4");
				MyHttpConnection con = new MyHttpConnection();
				con.post(mContext, MyHttpConnection.getCanjiaOKProjects, params, myhandler);
				refresh_start = true;
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// page_no is advanced before sending, so the request asks for the next page; when
				// there is nothing more or a request is busy, the pull-up spinner is simply
				// closed.
				if (isMore && !isNetCall) {
					isNetCall = true;
					page_no++;
					RequestParams params = new RequestParams();
					params.put("userid", _myglobal.user.getMemberIdx());
					params.put("pageNum", Integer.toString(page_no));
					params.put("viewCount", "10");
					params.put("posX", Double.toString(_myglobal.mLatitude));
					params.put("posY", Double.toString(_myglobal.mLongitude));
					params.put("sortKey", "-1");
					params.put("type", "4");
					MyHttpConnection con = new MyHttpConnection();
					con.post(mContext, MyHttpConnection.getCanjiaOKProjects, params, myhandler);
				} else {
					postRefreshComplete(lvBase);
				}
			}
		});
		
		adapter = new ItemAdapter(mContext, arrayMProduct);
		lvBase.setAdapter(adapter);
		refreshData();
	}
	
	/**
	 * Reloads from page 0 with replace semantics, but only when no request is in flight.
	 */
	void refreshData() {
		if (!isNetCall) {
			isNetCall = true;
			refresh_start = true;
			isMore = false;
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userid", _myglobal.user.getMemberIdx());
			params.put("pageNum", "0");
			params.put("viewCount", "10");
			params.put("posX", Double.toString(_myglobal.mLatitude));
			params.put("posY", Double.toString(_myglobal.mLongitude));
			params.put("sortKey", "-1");
			params.put("type", "4");
			con.post(mContext, MyHttpConnection.getCanjiaOKProjects, params, myhandler);
		}
	}
	
	public Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each response carries a request type and a result state in its data bundle; only
			// getCanjiaOKProjects responses are handled.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			switch (type) {
			case MyHttpConnection.getCanjiaOKProjects:
				isNetCall = false;
				lvBase.onRefreshComplete();
				// A failed load-more undoes the page increment so the next pull-up retries the
				// same page; for example, page_no goes 2→3 on pull-up, then back to 2 on a server
				// error. Failed refreshes requested page 0, so there is nothing to roll back.
				if (state != MyHttpConnection.NET_RESULT_OK && !refresh_start)
					page_no--;
				if (state == MyHttpConnection.NET_RESULT_ERROR_SERVER) {
					Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
					refresh_start = false;
				} else if (state == MyHttpConnection.NET_RESULT_ERROR_CONTENT) {
					refresh_start = false;
				} else if (state == MyHttpConnection.NET_RESULT_OK) {
					// The parsed items arrive through MyGlobal, not through the message.
					isMore = _myglobal.isMoreCanjiaOKProject;
					if (refresh_start) {
						refresh_start = false;
						arrayMProduct.clear();
						arrayMProduct.addAll(_myglobal.arrayCanjiaOKProject);
						page_no = 0;
					} else {
						arrayMProduct.addAll(_myglobal.arrayCanjiaOKProject);
					}
					// The shared global list is emptied after copying, so a later response cannot
					// append the same items again.
					_myglobal.arrayCanjiaOKProject.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
				}
				break;
			}
		}
	};
	
	/**
	 * onRefreshComplete runs 500 ms later through a Handler created on the calling thread's
	 * looper.
	 */
	public void postRefreshComplete(final PullToRefreshListView lvList) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				lvList.onRefreshComplete();
			}
		}, 500L);
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
	}
	
	/**
	 * Caches one row's TextViews in the row's tag so recycled rows skip findViewById.
	 */
	public class PersonViewHolder {
		TextView tvTitle = null;
		TextView tvMoney = null;
		TextView tvType = null;
		TextView tvMans = null;
		TextView tvBefore = null;
		TextView tvOkNewlabel = null;
	}
	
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
			PersonViewHolder viewHolder;
			// A new row is inflated only when no recycled view is supplied; otherwise its cached
			// holder is reused.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_xuanshang, null);
				viewHolder = new PersonViewHolder();
				
				viewHolder.tvBefore = (TextView) v.findViewById(R.id.tvMyXuanShangBefore);
				viewHolder.tvType = (TextView) v.findViewById(R.id.tvMyXuanShangMans);
				viewHolder.tvMans = (TextView) v.findViewById(R.id.tvMyXuanShangCrntMans);
				viewHolder.tvMoney = (TextView) v.findViewById(R.id.tvMyXuanShangMoney);
				viewHolder.tvTitle = (TextView) v.findViewById(R.id.tvMyXuanShangTitle);
				viewHolder.tvOkNewlabel = (TextView) v.findViewById(R.id.tvOkNewlabel);
				v.setTag(viewHolder);
			} else {
				viewHolder = (PersonViewHolder)v.getTag();
			}
			MPProductItem item = items.get(position);
			if (item != null) {
				viewHolder.tvBefore.setText(Util.getDateDifference(item.getCreateTime()) + "/" + Util.getDateDifference(item.getEndTime()));
				// Builds a coloured count line: okay count in red, regular count in black, request
				// count in green, e.g. "2/5/7".
				String tmpstr = "<font color='#ff0000'>" + item.getOkayNum() + "</font><font color='#000000'>/" + item.getRegularNum() + "/</font><font color='#028c02'>" + 
						item.getRequestNum() + "</font>";
				viewHolder.tvMans.setText(Html.fromHtml(tmpstr));
				viewHolder.tvTitle.setText(item.getTitle());
				
				if (item.getMoney().equals("0")) {
					viewHolder.tvType.setText("免费悬赏");
				} else {
					String s = (item.getRegularNum().equals("1")) ? "单人悬赏" : "多人悬赏";
					viewHolder.tvType.setText(s);
				}
				viewHolder.tvMoney.setText("￥ " + item.getMoney() + "元");
				
				// The new label is shown only for items whose isNew is "1"; the else branch hides
				// it again on recycled rows.
				if (item.getIsNew().equals("1")) {
					viewHolder.tvOkNewlabel.setVisibility(View.VISIBLE);
				} else {
					viewHolder.tvOkNewlabel.setVisibility(View.GONE);
				}
			}
			return v;
		}
	}
}
