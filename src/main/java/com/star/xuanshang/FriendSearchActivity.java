/*
 * Searches for people outside the user's groups, using the text in the search box, and offers to
 * add a chosen person to a group. refreshData runs on every resume and on Enter in the search box,
 * posting the search text as personData. myhandler replaces arrayMProduct with the shared result
 * list from myglobal and then clears that shared list. Tapping a row opens GroupSelActivity in
 * "add_in_group" mode with groupid "not_in".
 */
package com.star.xuanshang;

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

public class FriendSearchActivity extends MyBaseActivity implements OnKeyListener{

	PullToRefreshListView lvBase;
	ListView lvActual;
	EditText etSearchKey;
	
	ItemAdapter adapter = null;
	/**
	 * The adapter keeps a reference to this list, so results are copied into it in place rather
	 * than assigning a new list.
	 */
	ArrayList<personsInGroupItem> arrayMProduct = new ArrayList<personsInGroupItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend_list_in_group);
		
		setTitleBar();
		initMyView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 设置标题栏
	private void setTitleBar() {
		((TextView)this.findViewById(R.id.tvTitleKSW)).setText("添加");
		
		this.findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		etSearchKey = (EditText) this.findViewById(R.id.etSearchKey);
		etSearchKey.setOnKeyListener(this);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tvLeft))
				.setBackgroundResource(R.drawable.fanhui_selected);
		findViewById(R.id.btnBack).setOnClickListener(this);

		// INVISIBLE hides the option button but keeps its space in the title bar.
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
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
				// PullToRefreshListView adds a header row before the data rows, so the position is
				// reduced by one before it is used as an arrayMProduct index.
				position--;
				if(position >= 0 && position < arrayMProduct.size())
				{
					Intent it = new Intent(FriendSearchActivity.this, GroupSelActivity.class);
					it.putExtra("type", "add_in_group");
					it.putExtra("personid", arrayMProduct.get(position).personid.toString());
					it.putExtra("groupid", "not_in");
					startActivity(it);
				}
			}
		});

		adapter = new ItemAdapter(mContext, arrayMProduct);
		lvBase.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// On the first resume the search box is empty, so the request is sent with an empty
		// personData.
		refreshData();
	}

	// 搜索组外人员
	void refreshData() {
		// Each call posts a new request and shows the wait dialog; nothing prevents overlapping
		// requests.
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("userid", myglobal.user.getMemberIdx());
		params.put("personData", etSearchKey.getText().toString());
		con.post(mContext, MyHttpConnection.searchPerson, params, myhandler);
		waitDlg.show(TransQuestionDialog.WAITING_DEF);
	}

	public void postRefreshComplete(final PullToRefreshListView lvList)
	{
		// Posts on the calling thread's looper to close the refresh indicator after a 500 ms
		// delay.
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
			if (waitDlg != null)
				waitDlg.dismiss();

			switch (type) {
			// 搜索组外人员
			case MyHttpConnection.searchPerson:
				// The refresh indicator is closed for every outcome; on error the previous results
				// stay on screen.
				lvBase.onRefreshComplete();

				if (state == MyHttpConnection.NET_RESULT_ERROR_SERVER) {
					// 没有网络
					Toast.makeText(mContext, "网络错误请检查网络设置。",
							Toast.LENGTH_SHORT).show();
				} else if (state == MyHttpConnection.NET_RESULT_ERROR_CONTENT) {
					// 返回错误
				} else if (state == MyHttpConnection.NET_RESULT_OK) {
					// 成功获取列表
					arrayMProduct.clear();
					arrayMProduct.addAll(myglobal.arraySearchPersonsList);
					
					// Clearing the shared list keeps a later reply from mixing in these rows.
					myglobal.arraySearchPersonsList.clear();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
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
	 * Binds search results to list_item_friend views, caching child views in a PersonViewHolder
	 * stored in the view tag.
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
				viewHolder.tvPhone = (TextView) v.findViewById(R.id.tvPhone);

				v.setTag(viewHolder);
			} else
				viewHolder = (PersonViewHolder) v.getTag();

			personsInGroupItem itm = items.get(position);
			if (itm != null) {
				viewHolder.tvName.setText(itm.account);
				// Made visible for each bound row because the phone field is only filled in on
				// this screen.
				viewHolder.tvPhone.setVisibility(View.VISIBLE);
				viewHolder.tvPhone.setText(itm.phoneNum);
				
				String imgUrl = MyHttpConnection.photo_url + itm.photo;
				((MyBaseActivity) mContext).imageLoader.displayImage(imgUrl,
						viewHolder.ivPhoto,
						((MyBaseActivity) mContext).optionsPortrait);
			}

			return v;
		}
	}

	public class PersonViewHolder {
		ImageView ivPhoto = null;
		TextView tvName = null;
		TextView tvPhone = null;
	}
}
