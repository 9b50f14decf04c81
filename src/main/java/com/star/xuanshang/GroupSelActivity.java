/*
 * Lets the user pick a friend group for one person, either to move that person or to add them to
 * the picked group. The caller chooses the mode and the person through intent extras. The group
 * list is fetched the same way as in GroupListActivity, but the order comes straight from the
 * server. Tapping a group posts changeGroup or addInGroup with myhandler as the callback. After
 * either reply the handler shows a toast and closes the activity. In the move mode, the adapter
 * marks the person's current group with a check.
 */
package com.star.xuanshang;

import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.star.dlg.TransQuestionDialog;
import com.star.item.FriendListItem;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;

@SuppressWarnings("deprecation")
public class GroupSelActivity extends MyBaseActivity {
	
	PullToRefreshListView lvBase;
	ListView lvActual;
	
	boolean refresh_start = false;
	
	boolean isNetCall = false;
	
	ItemAdapter adapter = null;
	ArrayList<FriendListItem> arrayMProduct = new ArrayList<FriendListItem>();
	
	/**
	 * Filled from the intent extras in onCreate: the mode, the person to move or add, and in the
	 * move mode the group they are in now.
	 */
	String type = "";
	String personid = "";
	String groupid = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_xuanshang);
		
		type = getIntent().getStringExtra("type");
		personid = getIntent().getStringExtra("personid");
		groupid = getIntent().getStringExtra("groupid");
		
        setTitleBar();
        
        initMyView();
	}
	
	private void setTitleBar(){
		((TextView) findViewById(R.id.tvTitleKSW)).setText("分组选择");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
        findViewById(R.id.secTitleSort).setVisibility(View.GONE);
        
        findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		// INVISIBLE instead of GONE hides the add button while keeping its space in the title bar.
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		refreshData();
	}
	
	private void initMyView() {
				
		lvBase = (PullToRefreshListView) findViewById(R.id.lvMyXuanShangPage);
		lvActual = lvBase.getRefreshableView();
		lvBase.setScrollingWhileRefreshingEnabled(true);
		lvBase.setMode(Mode.DISABLED); // nothing here listens for a pull (the shared layout allows both)
		
		lvActual.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				if( position-1 >= 0 && position-1 < arrayMProduct.size() ){
					
					// Only the two mode strings send a request; with any other mode a tap does
					// nothing.
					if( type.equals("group_exchange") ){
						
						RequestParams params = new RequestParams();
						MyHttpConnection con = new MyHttpConnection();
						params.put("userid", myglobal.user.getMemberIdx());
						params.put("personid", personid);
						params.put("groupid", arrayMProduct.get(position-1).getGroupid());
						// No wait dialog is shown for this request; the reply goes to myhandler,
						// which closes the screen.
						con.post(GroupSelActivity.this, MyHttpConnection.changeGroup, params, myhandler);

					} else if( type.equals("add_in_group") ){
						
						RequestParams params = new RequestParams();
						MyHttpConnection con = new MyHttpConnection();
						params.put("userid", myglobal.user.getMemberIdx());
						params.put("personid", personid);
						params.put("groupid", arrayMProduct.get(position-1).getGroupid());
						con.post(GroupSelActivity.this, MyHttpConnection.addInGroup, params, myhandler);
					}
				}
			}

		});
		
		adapter = new ItemAdapter(mContext, arrayMProduct);
		lvBase.setAdapter(adapter);
		
		refreshData();
	}

	/**
	 * Inside handleMessage the local int type, read from the message, hides the String field type
	 * with the mode.
	 */
	public Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			
			if( GroupSelActivity.this.waitDlg != null ){
				GroupSelActivity.this.waitDlg.dismiss();
			}
			
			switch( type ){
			case MyHttpConnection.getGroupList:
				
				isNetCall = false;
                
                lvBase.onRefreshComplete();
                
                if( state == MyHttpConnection.NET_RESULT_ERROR_SERVER ){
                	Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
                	
                	refresh_start = false;
                	
                } else if( state == MyHttpConnection.NET_RESULT_ERROR_CONTENT ){
                	
                	refresh_start = false;
                	
                } else if( state == MyHttpConnection.NET_RESULT_OK ){
                	
                	// refreshData always sets refresh_start, so each reload replaces the shown
                	// groups with myglobal.arrayFriendList.
                	if( refresh_start ){
                		
        				refresh_start = false;
        				
        				arrayMProduct.clear();
        				
        				arrayMProduct.addAll(myglobal.arrayFriendList);
        				
        			} else {
        				
        				arrayMProduct.addAll(myglobal.arrayFriendList);
        			}
        			
        			myglobal.arrayFriend.clear();
        			
        			if( adapter != null )
        				adapter.notifyDataSetChanged();
	                	
                }
				
				break;
			// changeGroupStatus is tested without being reset, unlike addInGroupStatus below.
			case MyHttpConnection.changeGroup:
				
				if( myglobal.changeGroupStatus.equals("1") )
					Toast.makeText(GroupSelActivity.this, "更换分组成功！", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(GroupSelActivity.this, "更换分组失败！", Toast.LENGTH_SHORT).show();
				
				// The activity closes after the toast whether the move worked or not, so the user
				// returns to the previous screen.
				finish();
				
				break;
			case MyHttpConnection.addInGroup:
				
				String addInGroupStatus = myglobal.addInGroupStatus;
				// The shared status is cleared before it is tested, so a later reply cannot see an
				// old "1".
				myglobal.addInGroupStatus = "";
				
				if( addInGroupStatus.equals("1") )
					Toast.makeText(GroupSelActivity.this, "添加成功！", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(GroupSelActivity.this, "添加失败！", Toast.LENGTH_SHORT).show();
					
				finish();
				
				break;
			}
			
		}

	};
	
	/**
	 * Same single-request guard as in GroupListActivity: nothing is posted while a group-list
	 * request is pending.
	 */
	void refreshData(){
		
		if( !isNetCall ){
			isNetCall = true;
			refresh_start = true;
			
        	MyHttpConnection con = new MyHttpConnection();
    		
    		RequestParams params = new RequestParams();
    		params.put("userid", myglobal.user.getMemberIdx());
    		
    		con.post(mContext, MyHttpConnection.getGroupList, params, myhandler);
    		
    		waitDlg.show(TransQuestionDialog.WAITING_DEF);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch( v.getId() ){
		case R.id.btnBack:
			finish();
			break;
		}
	}
	
	/**
	 * Renders group titles from the same list object as arrayMProduct and, in the move mode,
	 * checks the person's current group.
	 */
	public class ItemAdapter extends BaseAdapter {
		private ArrayList<FriendListItem> items;
		
		public ItemAdapter(Context context, 
				ArrayList<FriendListItem> objects) {
			items = objects;
			
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public FriendListItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			PersonViewHolder viewHolder;
			
			if( v == null ){
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_friend_list, null);
				
				viewHolder = new PersonViewHolder();
				
				viewHolder.tvName = (TextView) v.findViewById(R.id.tvName);
				// The tvFriend view in the shared row layout is hidden once, when the row is
				// created, because this screen has no use for it.
				v.findViewById(R.id.tvFriend).setVisibility(View.INVISIBLE);
				viewHolder.tvCheck = (TextView) v.findViewById(R.id.tvCheck);
				v.setTag(viewHolder);
			} else {
				viewHolder = (PersonViewHolder) v.getTag();
			}
			
			final FriendListItem item = items.get(position);
			if( item != null ){
				viewHolder.tvName.setText(item.getTitle());
				// The check is hidden first so a recycled row does not keep a check from another
				// group; it is shown only when the mode is group_exchange and this row's id equals
				// the groupid extra.
				viewHolder.tvCheck.setVisibility(View.GONE);
				if( type.equals("group_exchange") && item.getGroupid().equals(groupid) ){
					viewHolder.tvCheck.setVisibility(View.VISIBLE);
				}
			}
			
			return v;
		}
	}
	
	public class PersonViewHolder {
		TextView tvName = null;
		TextView tvCheck = null;
	}


}
