/*
 * Shows the members of one group, whose id and name arrive as intent extras, and lets the user
 * filter them, chat with them, move them to another group or delete them. Each resume calls
 * refreshData, which posts a request for the group's people. myhandler then copies the shared
 * result list from myglobal into arrayMProduct and rebuilds arrayTmp from it with the search-box
 * filter. The adapter draws arrayTmp. A long press stores the row index in sel_del_id, and
 * onActivityResult later reads that index to act on the action chosen in the action sheet.
 */
package com.star.xuanshang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.star.dlg.TransQuestionDialog;
import com.star.item.personsInGroupItem;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.Util;
import org.selrivo.items.ActionItem;

public class FriendListActivity extends MyBaseActivity implements OnKeyListener{

	PullToRefreshListView lvBase;
	ListView lvActual;
	EditText etSearchKey;

	/**
	 * page_no and cur_position are only ever set, never read here; isNetCall blocks a second list
	 * request while one is in flight, and refresh_start tells the handler to replace rather than
	 * append the list.
	 */
	int page_no = 0, cur_position = 0;
	boolean isMore = false, refresh_start = false, isNetCall = false;
	View headerView;
	ItemAdapter adapter = null;
	/**
	 * arrayMProduct holds the full downloaded list and arrayTmp the filtered subset shown by the
	 * adapter; the adapter keeps a reference to arrayTmp, so it must be refilled in place, never
	 * reassigned.
	 */
	ArrayList<personsInGroupItem> arrayMProduct = new ArrayList<personsInGroupItem>(),
			arrayTmp = new ArrayList<personsInGroupItem>();
	/**
	 * Index into arrayTmp of the long-pressed row, or -1 when none is pending; del_personid keeps
	 * that row's personid until the delete reply arrives.
	 */
	int sel_del_id = -1;
	String del_personid = "";
	String groupid = "", groupname = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_list_in_group);

		Intent in = getIntent();
		groupid = in.getStringExtra("groupid");
		groupname = in.getStringExtra("groupname");

		setTitleBar();
		initMyView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	// 设置标题栏
	private void setTitleBar() {
		TextView tvTitleKSW = (TextView) this.findViewById(R.id.tvTitleKSW);
		tvTitleKSW.setText(groupname);

		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		etSearchKey = (EditText) this.findViewById(R.id.etSearchKey);
		etSearchKey.setOnKeyListener(this);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tvLeft))
				.setBackgroundResource(R.drawable.fanhui_selected);
		findViewById(R.id.btnBack).setOnClickListener(this);

		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.btnOption)).setText("添加");
		findViewById(R.id.btnOption).setOnClickListener(this);
	}

	// 初始化视图
	private void initMyView() {
		lvBase = (PullToRefreshListView) this
				.findViewById(R.id.lvMyXuanShangPage);
		lvActual = lvBase.getRefreshableView();

		// 刷新时允许滚动列表
		lvBase.setScrollingWhileRefreshingEnabled(true);

		lvActual.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// PullToRefreshListView puts a header row before the data rows, so the click
				// position is one ahead of the arrayTmp index; the range check drops header and
				// footer clicks.
				position--;
				if (position >= 0 && position < arrayTmp.size()) {
					// 分组不是 "3" 且可聊天时，进入聊天
					if (!groupid.equals("3")
							&& arrayTmp.get(position).isChartting
									.equals("1")) {
						int newCount = Util.getIntFromString(myglobal
								.readHistory("msgNewCount"));
						newCount -= Util
								.getIntFromString(arrayTmp.get(position).isNew);
						myglobal
								.saveHistory("msgNewCount",
										Integer.toString(newCount));
						Intent myIntent = new Intent(MyHttpConnection.GetNewCount);
						myglobal.sendBroadcast(myIntent);
						
						// 直接跳转至聊天界面
						Intent i = new Intent(FriendListActivity.this, chattingActivity.class);
						i.putExtra("selectedMemberName", arrayTmp.get(position).account);
						i.putExtra("selectedMemberIdx", arrayTmp.get(position).personid);
						startActivity(i);
					}
				}
			}
		});
		lvActual.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Both branches return true, so the long press is always consumed and never also
				// fires a normal item click.
				boolean result = false;

				if (position - 1 >= 0 && position - 1 < arrayTmp.size()) {
					sel_del_id = position - 1;

					Intent it = new Intent(FriendListActivity.this,
							ActionSheetActivity.class);
					ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
					// Action ids 1000 and 1001 are what onActivityResult receives back as the
					// "selected" extra.
					actionList.add(new ActionItem(1000, "更换分组", 0));
					actionList.add(new ActionItem(1001, "删除", 0));
					it.putParcelableArrayListExtra("actionList", actionList);
					it.putExtra("actionList", actionList);
					startActivityForResult(it, 421);
					result = true;
				} else
					result = true;

				return result;
			}
		});

		adapter = new ItemAdapter(mContext, arrayTmp);
		lvBase.setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 421 matches the action sheet started on long press; sel_del_id must still
		// point at the pressed row here.
		if (requestCode == 421) {
			if (resultCode == Activity.RESULT_OK) {
				int itemId = data.getIntExtra("selected", 0);
				if (itemId == 1000) {
					Intent it = new Intent(this, GroupSelActivity.class);
					it.putExtra("type", "group_exchange");
					it.putExtra("personid", arrayTmp.get(sel_del_id).personid
							.toString());
					it.putExtra("groupid", arrayTmp.get(sel_del_id).groupid
							.toString());
					startActivity(it);
				} else if (itemId == 1001) {
					// Deletion is asynchronous; del_personid is saved so the delInGroup reply can
					// find the matching rows to remove.
					MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("userid", myglobal.user.getMemberIdx());
					del_personid = arrayTmp.get(sel_del_id).personid.toString();
					params.put("personid", del_personid);
					params.put("groupid", groupid);

					con.post(this, MyHttpConnection.delInGroup, params, myhandler);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloading on every resume also picks up changes made by GroupSelActivity or
		// FriendSearchActivity.
		page_no = 0;
		refreshData();
	}

	/**
	 * Always asks for page 0 with 10 rows. A second call before the reply is ignored because of
	 * isNetCall.
	 */
	void refreshData() {
		// 如果网络正在请求，则不让其继续开辟另一个连接
		if (!isNetCall) {
			isNetCall = true;

			refresh_start = true;
			isMore = false;
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userid", myglobal.user.getMemberIdx());
			params.put("groupid", groupid);
			params.put("pageNum", "0");
			params.put("viewCount", "10");
			con.post(mContext, MyHttpConnection.getPersonsInGroup, params, myhandler);
			waitDlg.show(TransQuestionDialog.WAITING_DEF);
		}
	}

	public void postRefreshComplete(final PullToRefreshListView lvList)
	{
		// The Handler posts to the looper of the thread that calls this, and closes the
		// pull-to-refresh indicator after 500 ms.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				lvList.onRefreshComplete();
			}
		}, 500);
	}

	public Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			// The wait dialog is dismissed for every reply type before the type is checked.
			if (waitDlg != null)
				waitDlg.dismiss();

			switch (type) {
			case MyHttpConnection.getPersonsInGroup:
				// Cleared for every outcome, including errors, so a failed request does not block
				// later refreshes.
				isNetCall = false;
				lvBase.onRefreshComplete();

				if (state == MyHttpConnection.NET_RESULT_ERROR_SERVER) {
					// 没有网络
					Toast.makeText(mContext, "网络错误请检查网络设置。",
							Toast.LENGTH_SHORT).show();
					refresh_start = false;
				} else if (state == MyHttpConnection.NET_RESULT_ERROR_CONTENT) {
					// 返回错误
					refresh_start = false;
				} else if (state == MyHttpConnection.NET_RESULT_OK) {
					// 成功获取列表
					isMore = myglobal.isMoreGroupPersons;

					if (refresh_start) {
						refresh_start = false;
						arrayMProduct.clear();
						arrayMProduct.addAll(myglobal.arrayGroupPersonsList);
						page_no = 0;
					} else {
						arrayMProduct.addAll(myglobal.arrayGroupPersonsList);
					}

					// Clearing the shared global list stops the same rows from being appended
					// again by a later reply.
					myglobal.arrayGroupPersonsList.clear();

					// Re-applies the current search text so the visible list stays filtered after
					// a reload.
					filterArrayMProduct(((EditText) findViewById(R.id.etSearchKey))
							.getText().toString());

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
			case MyHttpConnection.delInGroup:
				if (myglobal.delInGroupStatus.equals("1")) {
					if (sel_del_id != -1) {
						// Walks backwards so that removing an element does not shift the indices
						// still to be visited, and removes every row with the deleted personid.
						for (int i = arrayTmp.size() - 1; i >= 0; i--)
							if (arrayTmp.get(i).personid.equals(del_personid))
								arrayTmp.remove(i);
						if (adapter != null)
							adapter.notifyDataSetChanged();
						sel_del_id = -1;
					}
				} else {
					Toast.makeText(FriendListActivity.this, "删除失败！",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnOption:
			// 进入添加好友界面
			Intent it = new Intent(this, FriendSearchActivity.class);
			startActivity(it);
			break;
		}
	}

	// 过滤搜索关键字
	private void filterArrayMProduct(String key) {
		arrayTmp.clear();
		if (arrayMProduct.size() > 0) {
			if (key.equals("")) {
				arrayTmp.addAll(arrayMProduct);
			} else {
				for (int i = 0; i < arrayMProduct.size(); i++) {
					if (arrayMProduct.get(i).account.contains(key)) {
						arrayTmp.add(arrayMProduct.get(i));
					}
				}
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_UP:
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				hideKeyboard(etSearchKey);
				refreshData();
				break;
			}
			break;
		}
		return false;
	}

	public void hideKeyboard(EditText ed_text) {
		if (ed_text != null) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(ed_text.getWindowToken(), 0);
		}
	}

	/**
	 * Binds arrayTmp rows to list_item_friend views, using a PersonViewHolder stored in each
	 * view's tag to avoid repeated lookups.
	 */
	public class ItemAdapter extends BaseAdapter {
		private ArrayList<personsInGroupItem> items;

		public ItemAdapter(Context context, ArrayList<personsInGroupItem> objects) {
			items = objects;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public personsInGroupItem getItem(int position) {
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

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_friend, null);

				viewHolder = new PersonViewHolder();
				viewHolder.ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);
				viewHolder.tvName = (TextView) v.findViewById(R.id.tvName);
				viewHolder.tvIsNew = (TextView) v
						.findViewById(R.id.tvMsgNewCount);

				v.setTag(viewHolder);
			} else
				viewHolder = (PersonViewHolder) v.getTag();

			personsInGroupItem itm = items.get(position);
			if (itm != null) {
				viewHolder.tvName.setText(itm.account);

				String imgUrl = MyHttpConnection.photo_url
						+ itm.photo;
				((MyBaseActivity) mContext).imageLoader.displayImage(imgUrl,
						viewHolder.ivPhoto,
						((MyBaseActivity) mContext).optionsPortrait);

				int new_count = Util.getIntFromString(itm.isNew);
				// A recycled view may still show an earlier row's badge, so it is hidden first and
				// shown only for a positive count, e.g. isNew "3" shows "3".
				viewHolder.tvIsNew.setVisibility(View.GONE); // 圆点隐藏
				if (new_count > 0) {
					viewHolder.tvIsNew.setVisibility(View.VISIBLE);
					viewHolder.tvIsNew.setText(Integer.toString(new_count));
				}
			}

			return v;
		}
	}

	public class PersonViewHolder {
		ImageView ivPhoto = null;
		TextView tvName = null;
		TextView tvIsNew = null;
	}
}
