/*
 * Shows the paged list of bounty items with pull-to-refresh, plus a rotating bulletin banner.
 * Requests go through MyHttpConnection with myhandler as the callback, which copies the list and
 * flags left on MyGlobal into this activity's list; the adapter shares that list. isNetCall allows
 * one list request at a time. refresh_start marks whether a reply replaces the list or appends a
 * page, and page_no is stepped back when a load-more fails. Bulletins are fetched once in onCreate
 * and cycled by a Runnable that reschedules itself on noticeHandler.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.star.item.MPProductItem;
import com.star.item.NoticeInfo;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.Util;

/**
 * 登录后的主页面(悬赏大厅)，菜单为PrimaryActivity
 */
public class SlideMenuWithActivityGroup extends MyBaseActivity {

	/**
	 * Zero-based page index sent as pageNum; each page asks for 10 items.
	 */
	int page_no = 0;
	/**
	 * Index of the bulletin on screen. It is set to -1 before the first show, so the first advance
	 * lands on 0.
	 */
	int notice_no = 0;
	/**
	 * Copied from MyGlobal.isMore after each successful reply; pull-up loads another page only
	 * while it is true.
	 */
	boolean isMore = false;
	boolean refresh_start = false;
	boolean isNetCall = false;

	PullToRefreshListView lvBase;
	ListView lvActual;
	ItemAdapter adapter = null;
	ArrayList<MPProductItem> arrayMProduct = new ArrayList<MPProductItem>();
	/**
	 * A local copy, so later changes to MyGlobal's list do not alter the rotation until a new
	 * bulletin reply arrives.
	 */
	ArrayList<NoticeInfo> arrNoticeInfos = new ArrayList<NoticeInfo>();
	Handler noticeHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.slidemenu_activity);

		findViewById(R.id.btnMenu).setOnClickListener(this);
		findViewById(R.id.btnFabu).setOnClickListener(this);
		findViewById(R.id.ivBulletin).setOnClickListener(this);

		initMyView();

		MyHttpConnection con = new MyHttpConnection();
		con.post(mContext, MyHttpConnection.GetBulletins, new RequestParams(), myhandler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to this screen reloads from the first page, replacing any pages that were
		// appended.
		page_no = 0;
		refreshData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this, the banner Runnable would keep rescheduling itself and touching views
		// after the activity is gone.
		noticeHandler.removeCallbacks(showNextNotice);
	}

	private void initMyView() {
		lvBase = (PullToRefreshListView)findViewById(R.id.lvBase);
		lvActual = lvBase.getRefreshableView();
		lvActual.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the pull-to-refresh header occupies the first row
				int real_pos = position - 1;
				// Taps on the header row, or on any row past the data, are ignored.
				if (real_pos>= 0 && real_pos< arrayMProduct.size()) {
					Intent detail = new Intent(mContext, xuanshangDetail2.class);

					detail.putExtra("makeUserid",arrayMProduct.get(real_pos).getMakeUserid());
					detail.putExtra("proid",arrayMProduct.get(real_pos).getProid());
					detail.putExtra("account",arrayMProduct.get(real_pos).getAccount());
					detail.putExtra("content",arrayMProduct.get(real_pos).getContent());
					detail.putExtra("vflag",arrayMProduct.get(real_pos).getVflag());
					detail.putExtra("photo",arrayMProduct.get(real_pos).getPhoto());
					detail.putExtra("title",arrayMProduct.get(real_pos).getTitle());
					detail.putExtra("serial",arrayMProduct.get(real_pos).getSerial());
					detail.putExtra("money", arrayMProduct.get(real_pos).getMoney());
					detail.putExtra("oknum", arrayMProduct.get(real_pos).getOkayNum());
					detail.putExtra("regularnum", arrayMProduct.get(real_pos).getRegularNum());
					detail.putExtra("requestnum", arrayMProduct.get(real_pos).getRequestNum());
					detail.putExtra("before", Util.getDateDifference(arrayMProduct.get(real_pos).getCreateTime()));
					detail.putExtra("after", Util.getDateDifference(arrayMProduct.get(real_pos).getEndTime()));
					// Label rule shared with getView: money "0" means free; otherwise regularNum
					// "1" means single-person and any other value means multi-person.
					if(arrayMProduct.get(real_pos).getMoney().equals("0"))
						detail.putExtra("type","免费悬赏");
					else {
						String s = (arrayMProduct.get(real_pos).getRegularNum().equals("1")?"单人悬赏":"多人悬赏");
						detail.putExtra("type",s);
					}
					startActivity(detail);
				}
			}
		});

		lvBase.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// While a request is running, a pull only closes the indicator and is not queued.
				if(isNetCall){
					postRefreshComplete(lvBase);
				}else{
					page_no = 0;
					refreshData();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if( isMore && !isNetCall){
					isNetCall = true;
					// page_no is raised before the request, and myhandler lowers it again if the
					// reply fails. For example, a failed request for page 3 leaves page_no at 2.
					page_no++;
					getProjects();
				} else{
					postRefreshComplete(lvBase);
				}
			}
		});

		// The adapter holds the same ArrayList as arrayMProduct, so an update only needs that list
		// changed and notifyDataSetChanged called.
		adapter = new ItemAdapter(mContext, arrayMProduct);
		lvBase.setAdapter(adapter);
	}

	void refreshData(){
		if(!isNetCall) {
			// refresh_start makes the reply clear the list first. isMore is cleared so pull-up
			// does nothing until a reply says more pages exist.
			isNetCall = true;
			refresh_start = true;
			isMore = false;
			getProjects();
		}
	}

	private void getProjects() {
		RequestParams params = new RequestParams();
		// posX carries latitude and posY carries longitude. Both stay 0 until MyGlobal's location
		// listener gets a fix.
		params.put("userid", myglobal.user.getMemberIdx());
		params.put("pageNum", Integer.toString(page_no));
		params.put("viewCount", "10");
		params.put("posX", Double.toString(myglobal.mLatitude));
		params.put("posY", Double.toString(myglobal.mLongitude));
		params.put("sortKey", "-1");

		MyHttpConnection con = new MyHttpConnection();
		con.post(mContext, MyHttpConnection.GetXuanShangData, params, myhandler);
	}

	public void postRefreshComplete(final PullToRefreshListView lvList) {
		Handler handler = new Handler();
		// The indicator is closed through a 500 ms delayed post instead of at once inside the
		// refresh callback.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				lvList.onRefreshComplete();
			}
		}, 500);
	}

	// 公告: 按 bulletinDisplayTime 秒轮流显示
	Runnable showNextNotice = new Runnable() {
		@Override
		public void run() {
			// Cycles through the bulletins. With three, notice_no goes -1→0, 0→1, 1→2, 2→0. The
			// list must not be empty or the modulo divides by zero; the only caller checks the
			// size first.
			notice_no = (notice_no + 1) % arrNoticeInfos.size();
			NoticeInfo item = arrNoticeInfos.get(notice_no);
			findViewById(R.id.secBulletin).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tvBulletinTitle)).setText(item.getTitle());
			imageLoader.displayImage(MyHttpConnection.bulletin_pic_url + item.getPicture(), (ImageView)findViewById(R.id.ivBulletin), optionsNone);
			// A single bulletin is shown once and not rescheduled. Otherwise the delay is
			// bulletinDisplayTime seconds: with the default "3", that is 3 × 1000 = 3000 ms.
			if (arrNoticeInfos.size() > 1)
				noticeHandler.postDelayed(this, Util.getIntFromString(myglobal.bulletinDisplayTime) * 1000);
		}
	};

	/**
	 * Receives the replies to both requests this screen makes and tells them apart by the "type"
	 * and "state" ints in the message bundle.
	 */
	public Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");

			switch(type){
				case MyHttpConnection.GetXuanShangData:
					// Every reply, good or bad, ends the in-flight state and closes the pull
					// indicator.
					isNetCall = false;
					lvBase.onRefreshComplete();
					// Only a failed load-more steps page_no back; a failed refresh leaves page_no
					// unchanged.
					if(state != MyHttpConnection.NET_RESULT_OK && !refresh_start)
						page_no--;
					if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER){
						Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
						refresh_start = false;
					}else if(state == MyHttpConnection.NET_RESULT_ERROR_CONTENT){
						refresh_start = false;
					}else if(state == MyHttpConnection.NET_RESULT_OK){
						isMore = myglobal.isMore;
						// On a refresh, the old rows are dropped and paging restarts at 0 before
						// the new page is added.
						if (refresh_start) {
							refresh_start = false;
							arrayMProduct.clear();
							page_no = 0;
						}
						arrayMProduct.addAll(myglobal.arrayMProduct);
						// The global list is drained after copying, so a later reply does not
						// append the same items again.
						myglobal.arrayMProduct.clear();
						adapter.notifyDataSetChanged();
					}
					break;
				case MyHttpConnection.GetBulletins:
					if(state == MyHttpConnection.NET_RESULT_OK && myglobal.arrNoticeInfos.size() > 0){
						arrNoticeInfos.clear();
						arrNoticeInfos.addAll(myglobal.arrNoticeInfos);
						notice_no = -1;
						// Removing any pending run first keeps a second bulletin reply from
						// starting a second rotation beside the first.
						noticeHandler.removeCallbacks(showNextNotice);
						showNextNotice.run();
					}
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.btnMenu:
			it = new Intent(this, PrimaryActivity.class);
			startActivity(it);
			break;
		case R.id.btnFabu:
			it = new Intent(this, fabuPage1Activity.class);
			it.putExtra("type", "new");
			startActivity(it);
			break;
		case R.id.ivBulletin:
			// Opens whichever bulletin the banner is showing now, chosen by notice_no.
			NoticeInfo notice = arrNoticeInfos.get(notice_no);
			it = new Intent(this, WebBrowserBaseActivity.class);
			it.putExtra("title", notice.getTitle());
			it.putExtra("url", notice.getUrl());
			it.putExtra("content", notice.getContent());
			startActivity(it);
			break;
		case R.id.ivMasterPhoto:
			it = new Intent(this, AssociateActivity.class);
			// getView set the tag to the row's adapter position, which indexes arrayMProduct
			// directly with no header offset.
			it.putExtra("makeUserid", arrayMProduct.get((Integer)v.getTag()).getMakeUserid());
			startActivity(it);
			break;
		}
	}

	// View Holder..
	public class PersonViewHolder {
		ImageView ivPhoto = null;
		TextView tvTitle = null;
		TextView tvMoney = null;
		TextView tvType = null;
		TextView tvMans = null;
		TextView tvBefore = null;
	}

	public class ItemAdapter extends BaseAdapter {

		private ArrayList<MPProductItem> items;

		public ItemAdapter(Context context, ArrayList<MPProductItem> objects) {
			items = objects;
		}

		public int getCount() {
			return items.size();
		}

		public MPProductItem getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			PersonViewHolder viewHolder;
			// A recycled row already carries its holder in its tag, so views are looked up only
			// when a row is inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.list_item_xuanshang, null);

				viewHolder = new PersonViewHolder();
				viewHolder.ivPhoto = (ImageView) v.findViewById(R.id.ivMasterPhoto);
				viewHolder.tvBefore = (TextView) v.findViewById(R.id.tvMyXuanShangBefore);
				viewHolder.tvType = (TextView) v.findViewById(R.id.tvMyXuanShangMans);
				viewHolder.tvMans = (TextView) v.findViewById(R.id.tvMyXuanShangCrntMans);
				viewHolder.tvMoney = (TextView) v.findViewById(R.id.tvMyXuanShangMoney);
				viewHolder.tvTitle = (TextView) v.findViewById(R.id.tvMyXuanShangTitle);

				viewHolder.ivPhoto.setVisibility(View.VISIBLE);
				// The activity's onClick handles photo taps. The listener is attached once per
				// inflated row, and the position comes from the tag reset on every bind.
				viewHolder.ivPhoto.setOnClickListener(SlideMenuWithActivityGroup.this);
				v.setTag(viewHolder);

			} else {
				viewHolder = (PersonViewHolder) v.getTag();
			}

			MPProductItem item = items.get(position);
			if (item != null) {
				viewHolder.ivPhoto.setTag(position);
				imageLoader.displayImage(MyHttpConnection.photo_url + item.getPhoto(), viewHolder.ivPhoto, optionsPortrait);

				viewHolder.tvBefore.setText(Util.getDateDifference(item.getCreateTime()) + "/" + Util.getDateDifference(item.getEndTime()));
				// Example: okay 2, regular 5 and request 7 render as 2 in red, "/5/" in black and
				// 7 in green.
				String tmpstr = "<font color='#ff0000'>"+item.getOkayNum()+"</font><font color='#000000'>/"+item.getRegularNum()+"/</font><font color='#028c02'>"+item.getRequestNum()+"</font>";
				viewHolder.tvMans.setText(Html.fromHtml(tmpstr));
				viewHolder.tvTitle.setText(item.getTitle());

				if(item.getMoney().equals("0"))
					viewHolder.tvType.setText("免费悬赏");
				else {
					String s = (item.getRegularNum().equals("1")?"单人悬赏":"多人悬赏");
					viewHolder.tvType.setText(s);
				}
				viewHolder.tvMoney.setText("￥ " + item.getMoney() + "元");
			}

			return v;
		}
	}
}
