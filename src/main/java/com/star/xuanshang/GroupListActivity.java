/*
 * Shows the signed-in user's friend groups, lets them open a group, add one by name or delete one
 * with a long press. Every change goes through MyHttpConnection.post with myhandler as the
 * callback, and the handler branches on the message's type. A successful add or delete calls
 * refreshData, which fetches the group list again. When the fetch arrives, the handler copies
 * myglobal.arrayFriendList into arrayMProduct and reorders it with sortGroupOrder. It then
 * notifies ItemAdapter, which draws from that same list object. The isNetCall and refresh_start
 * flags tie each request to its response.
 */
package com.star.xuanshang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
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
import org.selrivo.Util;

@SuppressWarnings("deprecation")
public class GroupListActivity extends MyBaseActivity {
	
	/**
	 * The pull-to-refresh wrapper gets the adapter, while click listeners go on the ListView it
	 * wraps, lvActual.
	 */
	PullToRefreshListView lvBase;
	ListView lvActual;
	
	/**
	 * Set by refreshData and read by the handler: true means the next group list replaces
	 * arrayMProduct, false means it is appended.
	 */
	boolean refresh_start = false;
	
	/**
	 * True from the moment a group-list request is posted until its response reaches myhandler;
	 * refreshData posts nothing while it is set.
	 */
	boolean isNetCall = false;
	
	ItemAdapter adapter = null;
	/**
	 * ItemAdapter keeps this exact list object, so every clear, add or reorder here changes what
	 * the list shows once notifyDataSetChanged runs.
	 */
	ArrayList<FriendListItem> arrayMProduct = new ArrayList<FriendListItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_xuanshang);
		
        setTitleBar();
        
        initMyView();
	}
	
	private void setTitleBar(){
		((TextView) findViewById(R.id.tvTitleKSW)).setText("好友清单");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
        findViewById(R.id.secTitleSort).setVisibility(View.GONE);
        
        findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.btnOption)).setText("添加");
		findViewById(R.id.btnOption).setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// onCreate has already called refreshData through initMyView, so on first start this
		// second call is skipped while that request is still pending.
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
				
				// Row positions here are one higher than list indices (position 1 is arrayMProduct
				// index 0), and rows outside the data, such as position 0, are ignored.
				if( position-1 >= 0 && position-1 < arrayMProduct.size() ){
					Intent intent = new Intent(GroupListActivity.this, FriendListActivity.class);
					intent.putExtra("groupid", arrayMProduct.get(position-1).getGroupid());
					intent.putExtra("groupname", arrayMProduct.get(position-1).getTitle());
					startActivity(intent);
				}
			}

		});
		

		lvActual.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				if( position-1 >= 0 && position-1 < arrayMProduct.size() ){
					
					final String crnt_group_id = arrayMProduct.get(position-1).getGroupid();
					
					// Groups with ids 1, 2 and 3 get no delete dialog, but returning true still
					// consumes the long press.
					if( crnt_group_id.equals("1") || crnt_group_id.equals("2") || crnt_group_id.equals("3") ){
						// Built-in groups cannot be deleted
						return true;
					} else {
						
						// The delete request is sent only from the positive button; the negative
						// button just closes the dialog.
						new AlertDialog.Builder(GroupListActivity.this).setTitle("该分组下还有好友存在，删除后好友会放到默认分组.")
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {}
				        })
				        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	
				            	MyHttpConnection con = new MyHttpConnection();
				        		
				        		RequestParams params = new RequestParams();
				        		params.put("userid", myglobal.user.getMemberIdx());
				        		// The group id is read from the list again when the button is
				        		// pressed, using the position captured at the long press.
				        		params.put("groupid", arrayMProduct.get(position-1).getGroupid());
				        		
				        		// The reply lands in myhandler under delGroup, which reloads the
				        		// list on success.
				        		con.post(GroupListActivity.this, MyHttpConnection.delGroup, params, myhandler);
				            }
				        })
				        .show();
					
					}
					
					return true;
				}
				
				// Returning false leaves long presses on rows outside the data unconsumed.
				return false;
			}

		});
		
		adapter = new ItemAdapter(mContext, arrayMProduct);
		lvBase.setAdapter(adapter);
		
		refreshData();
	}

	/**
	 * The handler is created as the activity is built, so its messages run on the UI thread and
	 * can touch views and arrayMProduct directly.
	 */
	public Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			
			// The wait dialog is dismissed for every reply type, including the add and delete
			// replies.
			if( GroupListActivity.this.waitDlg != null ){
				GroupListActivity.this.waitDlg.dismiss();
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
                	
                	// refreshData always sets refresh_start, so a normal reload clears the old
                	// groups before copying the new ones in.
                	if( refresh_start ){
                		
        				refresh_start = false;
        				
        				arrayMProduct.clear();
        				
        				arrayMProduct.addAll(myglobal.arrayFriendList);
        				
        			} else {
        				
        				arrayMProduct.addAll(myglobal.arrayFriendList);
        			}
        			
        			myglobal.arrayFriend.clear();
        			
        			// The list is reordered before the adapter is told to redraw, so rows never
        			// appear in server order.
        			sortGroupOrder();
        			
        			if( adapter != null )
        				adapter.notifyDataSetChanged();
	                	
                }
				
				break;
			case MyHttpConnection.addGroup:
				
				String addgroupStatus = myglobal.addGroupStatus;
				// The shared status is cleared before it is tested, so a later reply cannot see an
				// old "1" from this one.
				myglobal.addGroupStatus = "";
				
				// On success the whole list is fetched again instead of inserting the new group
				// locally.
				if( addgroupStatus.equals("1") )
					refreshData();
				else
					Toast.makeText(GroupListActivity.this, "新分组添加失败！", Toast.LENGTH_SHORT).show();
				
				break;
			case MyHttpConnection.delGroup:
				
				String delgroupStatus = myglobal.delGroupStatus;
				myglobal.delGroupStatus = "";
				
				if( delgroupStatus.equals("1") )
					refreshData();
				else
					Toast.makeText(GroupListActivity.this, "分组删除失败！", Toast.LENGTH_SHORT).show();
					
				break;
			}
			
		}

	};
	
	void refreshData(){
		
		// The flag is set before posting, so a second call made before the reply arrives, for
		// example from onResume, is dropped.
		if( !isNetCall ){
			isNetCall = true;
			refresh_start = true;
			
        	MyHttpConnection con = new MyHttpConnection();
    		
    		RequestParams params = new RequestParams();
    		params.put("userid", myglobal.user.getMemberIdx());
    		
    		con.post(mContext, MyHttpConnection.getGroupList, params, myhandler);
    		
    		// The handler dismisses this wait dialog when the getGroupList reply arrives.
    		waitDlg.show(TransQuestionDialog.WAITING_DEF);
		}
		
	}
	
	// Built-in groups (id < 4) keep their order; user groups go right after the first entry
	private void sortGroupOrder(){
		
		// An empty list returns here unchanged.
		if( arrayMProduct == null || arrayMProduct.size() == 0 )
			return;
		
		ArrayList<FriendListItem> server = new ArrayList<FriendListItem>();
		
		server.addAll(arrayMProduct);
		arrayMProduct.clear();
		
		// Example: server ids 1,2,3,5,6 give [1], [1,2], [1,2,3], then 5 is inserted at index 1 to
		// give [1,5,2,3], then 6 gives [1,6,5,2,3]. User groups therefore end up in reverse server
		// order after the first entry.
		for( int i=0; i<server.size(); i++ ){
			
			if( Integer.parseInt(server.get(i).getGroupid()) < 4 ){
				arrayMProduct.add(server.get(i));
			} else {
				arrayMProduct.add(1, server.get(i));
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch( v.getId() ){
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnOption:
			
			final EditText edt=new EditText(this);
			
			new AlertDialog.Builder(this).setTitle("请为新分组输入名称")          
			.setIcon(android.R.drawable.ic_dialog_info)                              
			.setView(edt)
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {}
	        })
	        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	
	            	MyHttpConnection con = new MyHttpConnection();
        		
	        		RequestParams params = new RequestParams();
	        		params.put("userid", myglobal.user.getMemberIdx());
	        		// The title is sent exactly as typed in the dialog's EditText.
	        		params.put("groupTitle", edt.getText().toString());
	        		
	        		con.post(GroupListActivity.this, MyHttpConnection.addGroup, params, myhandler);
	        		
	        		// The addGroup reply dismisses this dialog; on success it then shows another
	        		// through refreshData.
	        		waitDlg.show(TransQuestionDialog.WAITING_DEF);
	            }
	        })
	        .show();
			
			break;
		}
	}
	
	/**
	 * Renders each group's title, its member count, and whether it has new messages, using view
	 * holders on recycled rows.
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
				viewHolder.tvFriendStatus = (TextView) v.findViewById(R.id.tvFriend);
				viewHolder.tvGroupNum = (TextView) v.findViewById(R.id.tvGroupNum);
				viewHolder.tvNewMsgCount = (TextView) v.findViewById(R.id.tvNewMsgCount);
				v.setTag(viewHolder);
			} else {
				viewHolder = (PersonViewHolder) v.getTag();
			}
			
			final FriendListItem item = items.get(position);
			if( item != null ){
				viewHolder.tvName.setText(item.getTitle());
			}
			
			// Both badges are hidden first because a recycled row keeps the visibility set for the
			// group it showed before.
			viewHolder.tvGroupNum.setVisibility(View.INVISIBLE);
			viewHolder.tvNewMsgCount.setVisibility(View.INVISIBLE);
			
			if( Util.getIntFromString(item.getManCount()) > 0  ){
				viewHolder.tvGroupNum.setVisibility(View.VISIBLE);
				viewHolder.tvGroupNum.setText(item.getManCount());
			}
			
			// Only visibility is changed here; tvNewMsgCount's text is never set.
			if( Util.getIntFromString(item.getNewSum()) > 0  ){
				viewHolder.tvNewMsgCount.setVisibility(View.VISIBLE);
			}
			
			return v;
		}
	}
	
	/**
	 * Cached child views of one row, stored as the row's tag so they are looked up only when the
	 * row is first inflated.
	 */
	public class PersonViewHolder {
		TextView tvName = null;
		TextView tvFriendStatus = null;
		TextView tvGroupNum = null;
		TextView tvNewMsgCount = null;
	}


}
