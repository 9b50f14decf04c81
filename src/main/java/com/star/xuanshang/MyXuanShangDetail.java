/*
 * Shows the detail screen for one reward posting owned by the current user: a header filled from
 * the launching Intent's extras, above a paged pull-to-refresh list of applicants fetched from the
 * server. Every request in the activity posts to the same handler, myhandler. The handler reads
 * results that were left in fields of myglobal and branches on the message's "type". For the list,
 * isNetCall blocks overlapping loads, refresh_start marks a page-0 load that replaces the rows,
 * and page_no and isMore drive paging. Row buttons carry their row position in their tags, and
 * cur_index keeps that position so the handler can update the row after an accept or reject.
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
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.star.dlg.TransQuestionDialog;
import com.star.item.IpchalUserItem;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.Util;

public class MyXuanShangDetail extends MyBaseActivity {

	ItemAdapter adapter = null;
	/**
	 * Backing list shared by reference with ItemAdapter; the handler changes it in place and then
	 * calls notifyDataSetChanged.
	 */
	ArrayList<IpchalUserItem> arrayMProduct = new ArrayList<IpchalUserItem>();	
	/**
	 * Last page index requested; pull-up raises it before sending, and the handler lowers it again
	 * when a later-page load fails, so the next pull-up asks for the same page.
	 */
	int page_no = 0;
	int cur_position = 0;
	/**
	 * Copied from myglobal.isMoreIpchalMans after each successful list load; pull-up sends a
	 * request only while this is true.
	 */
	boolean isMore = false;
	/**
	 * True while a page-0 load is pending, so that the handler clears the list instead of
	 * appending and resets page_no to 0.
	 */
	boolean refresh_start = false;
	/**
	 * Guards only the applicant-list requests; it is set before each one and cleared when the
	 * GetMansInMyProject reply arrives, while the accept, reject, complete and delete requests
	 * ignore it.
	 */
	boolean isNetCall = false;

    PullToRefreshListView lvBase;
    ListView lvActual;
    View headerView;
    
    String my_proid = "";
    String _title = "";
    String _content = "";
    String _money = "";
    String _endtime = "";
    String _mans = "";
    
    /**
     * Counts parsed once from the extras and then kept current locally by the handler, not
     * re-fetched: okMans grows on accept, requestMans shrinks on reject, and accept is allowed
     * only while okMans < needMans.
     */
    int okMans = 0;
    int needMans = 0;
    int requestMans = 0;
    /**
     * Row position of the last chat, accept or reject button pressed; it stays -1 until then, and
     * the handler skips its row updates while it is -1.
     */
    int cur_index = -1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_xuanshang_detail);
        my_proid = getIntent().getStringExtra("Proid");
        
      _title = getIntent().getStringExtra("Title");
        _content = getIntent().getStringExtra("Content");
        _money = getIntent().getStringExtra("Money");
        _endtime = getIntent().getStringExtra("EndTime");
        // _mans and needMans both come from the "RegularNum" extra, one as text for the edit
        // screen and one as a number for the accept limit.
        _mans = getIntent().getStringExtra("RegularNum");
        
        okMans = MyUtil.getIntFromString(getIntent().getStringExtra("OkayNum")); 
        needMans = MyUtil.getIntFromString(getIntent().getStringExtra("RegularNum"));
        requestMans = MyUtil.getIntFromString(getIntent().getStringExtra("RequestNum"));
        
        this.findViewById(R.id.tvDelete).setOnClickListener(this);	
        this.findViewById(R.id.tvEdit).setOnClickListener(this);	

        // initMyView must run before getDataProject, because getDataProject writes into
        // headerView, which initMyView inflates; in the other order headerView is still null.
        setTitleBar();
        initMyView();
        getDataProject();
     }
    
    private void setTitleBar(){
        ((TextView) findViewById(R.id.tvTitleKSW)).setText("我的悬赏详情");
        findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
        findViewById(R.id.secTitleSort).setVisibility(View.GONE);

        findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
        findViewById(R.id.btnBack).setOnClickListener(this);

        findViewById(R.id.loOption).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.btnOption)).setText("完成");
        findViewById(R.id.loOption).setOnClickListener(this);
    }
    
    /**
     * Fills the header from the Intent extras rather than the fields. The type label is "free"
     * when Money is "0", otherwise "single" when RegularNum is "1" and "multi" otherwise; for
     * example Money "50" with RegularNum "3" gives 多人悬赏.
     */
    private void getDataProject()
    {
	((TextView)headerView.findViewById(R.id.tvMy_Title)).setText(getIntent().getStringExtra("Title"));
        if(getIntent().getStringExtra("Money").equals("0"))
        	((TextView)headerView.findViewById(R.id.tvMy_Type)).setText("免费悬赏");
        else
        {
                if(getIntent().getStringExtra("RegularNum").equals("1"))  //单人悬赏
                        ((TextView)headerView.findViewById(R.id.tvMy_Type)).setText("单人悬赏");
                else
                        ((TextView)headerView.findViewById(R.id.tvMy_Type)).setText("多人悬赏");
        }
        ((TextView)headerView.findViewById(R.id.tvMy_After)).setText(Util.getDateDifference(getIntent().getStringExtra("EndTime")));
        ((TextView)headerView.findViewById(R.id.tvMy_Serial)).setText(getIntent().getStringExtra("Serial"));
        ((TextView)headerView.findViewById(R.id.tvMy_Money)).setText("￥ " + getIntent().getStringExtra("Money") + "元");
        ((TextView)headerView.findViewById(R.id.tvMy_Content)).setText(getIntent().getStringExtra("Content"));
        ((TextView)headerView.findViewById(R.id.tvMy_CurMans)).setText(getIntent().getStringExtra("OkayNum"));
        ((TextView)headerView.findViewById(R.id.tvMy_TotalMans)).setText(getIntent().getStringExtra("RegularNum"));
        ((TextView)headerView.findViewById(R.id.tvMy_ToubiaoMans)).setText(getIntent().getStringExtra("RequestNum"));   
        
        // Integer.parseInt throws NumberFormatException for a null or non-numeric extra, unlike
        // MyUtil.getIntFromString in onCreate.
        int toubiao_mans = Integer.parseInt(getIntent().getStringExtra("RequestNum"));
        int OK_mans = Integer.parseInt(getIntent().getStringExtra("OkayNum"));
        
        // With no applicants yet, the 完成 option is hidden and the delete/edit button row is shown
        // instead.
        if(toubiao_mans==0)
        {
                findViewById(R.id.loOption).setVisibility(View.INVISIBLE);  	
        		findViewById(R.id.lyt_btn).setVisibility(View.VISIBLE);  		
        		findViewById(R.id.tvDelete).setOnClickListener(this);	
        		findViewById(R.id.tvEdit).setOnClickListener(this);		
        }
        // The 完成 option stays visible only when there are both applicants and at least one
        // accepted person.
        if(OK_mans==0)
                findViewById(R.id.loOption).setVisibility(View.INVISIBLE);   
    }
    
    
    private void initMyView() {
    	lvBase = (PullToRefreshListView) findViewById(R.id.lvMy_Base);
        lvActual = lvBase.getRefreshableView();
        
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.my_xuanshang_detail_header, null);
        // The header is added before the adapter is set, since ListView on older Android requires
        // header views to be added first.
        lvActual.addHeaderView(headerView);
    	
        lvBase.setScrollingWhileRefreshingEnabled(true);
    	
        lvActual.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			// Two header rows come before the first applicant, so item index is position - 2:
			// position 2 gives n = 1 and item 0, while positions 0 and 1 are ignored.
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				// skip the list header rows
				int n = position - 1;
	   	    	if(n > 0)    		
	   	    	{
	    	   		Intent it = new Intent(MyXuanShangDetail.this, otherManDetail.class);
	    	   		it.putExtra("userid",myglobal.user.getMemberIdx());
	    	   		it.putExtra("personid",arrayMProduct.get(n-1).getUserid());
	    	   		MyXuanShangDetail.this.startActivity(it);
	   	    	}
			}

		});
        
        lvBase.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			// When a load is already pending, only the refresh animation is ended. Otherwise page
			// 0 is requested with refresh_start set, and page_no is reset only when the reply
			// succeeds.
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {				
				if(isNetCall)
				{
					postRefreshComplete(lvBase);
					return;
				}
				isMore = false;
				isNetCall = true;
				RequestParams params = new RequestParams();
				params.put("proid", my_proid);
				params.put("userid", myglobal.user.getMemberIdx());
				params.put("pageNum", "0");
				params.put("viewCount", "10");
				params.put("type", "0");
				MyHttpConnection con = new MyHttpConnection();
				con.post(mContext, MyHttpConnection.GetMansInMyProject, params, myhandler);
				if(waitDlg != null)
					waitDlg.show(TransQuestionDialog.WAITING_DEF);	
				refresh_start = true;
			}
			
			// Loads the next page of 10 only when the last reply said more exist and nothing is
			// pending; in every other case it just ends the refresh animation.
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(isMore && !isNetCall)
				{
					isNetCall = true;
					page_no++;
					RequestParams params = new RequestParams();
					params.put("proid", my_proid);
					params.put("userid", myglobal.user.getMemberIdx());
					params.put("pageNum", Integer.toString(page_no));
					params.put("viewCount", "10");
					params.put("type", "0");
					MyHttpConnection con = new MyHttpConnection();
					con.post(mContext, MyHttpConnection.GetMansInMyProject, params, myhandler);
					if(waitDlg != null)
						waitDlg.show(TransQuestionDialog.WAITING_DEF);
				}
				else
					postRefreshComplete(lvBase);
			}
			
		});
        
    	// The adapter gets the same list instance, so changes to arrayMProduct show after
    	// notifyDataSetChanged.
    	adapter = new ItemAdapter(mContext, arrayMProduct);
    	lvBase.setAdapter(adapter);
    	refreshData();
    }
    
    /**
     * Initial page-0 load, sent once from initMyView; it returns at once if a list request is
     * already pending.
     */
    void refreshData() {
    	if(isNetCall)
    		return;
    	isNetCall = true;
    	refresh_start = true;
    	isMore = false;
    	MyHttpConnection con = new MyHttpConnection();
    	RequestParams params = new RequestParams();
		params.put("proid", my_proid);
		params.put("userid", myglobal.user.getMemberIdx());
		params.put("pageNum", "0");
		params.put("viewCount", "10");
		params.put("type", "0");
    	con.post(mContext, MyHttpConnection.GetMansInMyProject, params, myhandler);
    	waitDlg.show(TransQuestionDialog.WAITING_DEF);
    	
    }
    
    /**
     * Caches a row's child views; it is stored as the row view's tag so recycled rows skip the
     * findViewById calls.
     */
    public class PersonViewHolder {
    	ImageView ivPhoto = null;
    	TextView tvName = null;
    	TextView tvVerify = null;
    	TextView tvSign = null;
    	TextView tvChat = null;
    	TextView tvYes = null;
    	TextView tvNo = null;
    	TextView tvDist = null;
    }
    
    /**
     * Holds the list reference passed in; getItemId is simply the position.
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
        
        /**
         * Inflates and wires a row only when no recycled view is given; the three row buttons all
         * use the activity as click listener, which tells them apart by tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            PersonViewHolder viewHolder;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_my_xuanshang_detail, null);
                viewHolder = new PersonViewHolder();
                viewHolder.ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto_My);
                viewHolder.tvName = (TextView) v.findViewById(R.id.tvName_My);
                viewHolder.tvVerify = (TextView) v.findViewById(R.id.tvVerify_My);
                viewHolder.tvSign = (TextView) v.findViewById(R.id.tvSign_My);
                viewHolder.tvChat = (TextView) v.findViewById(R.id.tvBtnChat);
                viewHolder.tvYes = (TextView) v.findViewById(R.id.tvBtnYes);
                viewHolder.tvNo = (TextView) v.findViewById(R.id.tvBtnNo);
                viewHolder.tvDist = (TextView) v.findViewById(R.id.tvDist);
                viewHolder.tvChat.setOnClickListener(MyXuanShangDetail.this);	
                viewHolder.tvYes.setOnClickListener(MyXuanShangDetail.this);
                viewHolder.tvNo.setOnClickListener(MyXuanShangDetail.this);
                
                v.setTag(viewHolder);
            } else {
                viewHolder = (PersonViewHolder) v.getTag();
            }
            // button tags carry the row position, so refresh them for recycled views
            viewHolder.tvChat.setTag("chat" + Integer.toString(position));
            // For position 3 the tags are "chat3", "yes3" and "no3"; onClick strips the 4-, 3- or
            // 2-character prefix to get 3 back.
            viewHolder.tvYes.setTag("yes" + Integer.toString(position));
            viewHolder.tvNo.setTag("no" + Integer.toString(position));
            
            IpchalUserItem item = items.get(position);
            if (item != null) {
            	
            	//photo
            	String url = MyHttpConnection.photo_url + item.getPhoto();            	
            	// The photo URL is the server photo base followed by the item's photo path, loaded
            	// through the shared image loader with the portrait options.
            	imageLoader.displayImage(url, viewHolder.ivPhoto, optionsPortrait);
    	       	
    	       	//name
    	       	viewHolder.tvName.setText(item.getAccount());
    	       	
    	       	//sign
    	       	viewHolder.tvSign.setText(item.getMemo());
    	       	
    	       	//distance
    	       	double distance = Double.parseDouble(item.getDistance());
    	       	
    	       	// Formats with two decimals, for example 3.14159 gives "距离:3.14Km"; String.format
    	       	// uses the default locale, so the decimal separator may differ by device.
    	       	viewHolder.tvDist.setVisibility(View.GONE);
    	       	viewHolder.tvDist.setText("距离:"+ String.format("%.2f", distance)+"Km");
    	       	viewHolder.tvDist.setVisibility(View.VISIBLE); 		
    	       	
    	       	
                //vflag
    	       	if(item.getVflag().equals("1"))
    	       		viewHolder.tvVerify.setVisibility(View.VISIBLE);
    	       	else
    	       		viewHolder.tvVerify.setVisibility(View.GONE);
    	       		
    	       	//accepted
    	       	if(item.getIsEntered().equals("1"))
	       			viewHolder.tvYes.setText("已接受");
	       	else
	       			viewHolder.tvYes.setText("接受");
 
            }
            return v;
        }
        
    }
    
    /**
     * Ends the pull-to-refresh animation 500 ms later, on a Handler bound to the calling thread's
     * Looper; it is used when a pull gesture sends no request.
     */
    public void postRefreshComplete(final PullToRefreshListView lvList) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				lvList.onRefreshComplete();
			}
		}, 500);
	}

	/**
	 * Fixed buttons are matched by id in the switch. After the switch, views without a tag return,
	 * and the row buttons, whose ids are not in the switch, are told apart by tag prefix.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btnBack:{
				finish();
			}
			break;
			// Asks the server to mark the reward complete; no wait dialog is shown, and the
			// handler's completeProject case handles the reply.
			case R.id.loOption:{
				RequestParams params = new RequestParams();
				params.put("proid", my_proid);
				params.put("userid", myglobal.user.getMemberIdx());
				MyHttpConnection con = new MyHttpConnection();
				con.post(mContext, MyHttpConnection.completeProject, params, myhandler);
			}
			break;
			case R.id.tvDelete:{
				RequestParams params = new RequestParams();
				params.put("proid", my_proid);
				params.put("userid", myglobal.user.getMemberIdx());
				MyHttpConnection con = new MyHttpConnection();
				con.post(mContext, MyHttpConnection.deleteProject, params, myhandler);
				
			}
			break;
			// Opens the publish page in edit mode with the stored fields, then closes this screen.
			case R.id.tvEdit:{
				Intent fabuActivity1 = new Intent(this, fabuPage1Activity.class);
				fabuActivity1.putExtra("type", "edit");
				fabuActivity1.putExtra("proid", my_proid);				
				fabuActivity1.putExtra("title", _title);
				fabuActivity1.putExtra("content", _content);
				fabuActivity1.putExtra("money", _money);
				fabuActivity1.putExtra("endtime", _endtime);
				fabuActivity1.putExtra("mans", _mans);				
				
				this.startActivity(fabuActivity1);
				finish();
			}
			break;
			
		}
		
		if(v.getTag() == null)
			return;

		String tag = v.getTag().toString();
		if(tag.startsWith("chat")){
			// Parses the position from the tag, for example "chat12" gives 12; chat opens only
			// when that applicant's IsChartting flag is "1".
			int index = Integer.parseInt(tag.substring(4));
			cur_index = index;
			if(arrayMProduct.get(index).getIsChartting().equals("1"))
			{
				Intent intent = new Intent(MyXuanShangDetail.this, chattingActivity.class);
		        intent.putExtra("selectedMemberName",arrayMProduct.get(index).getAccount());
		        intent.putExtra("selectedMemberIdx",arrayMProduct.get(index).getUserid());
		        this.startActivity(intent);
			}
			else
				Toast.makeText(this, "跟该人不能聊天!", Toast.LENGTH_SHORT).show();	
		}
		else
			if(tag.startsWith("yes")){
				// An accept request is sent only for an applicant not yet accepted, and only while
				// places remain; for example okMans 2 and needMans 3 sends it. okMans is raised
				// only when the server reply succeeds.
				int index = Integer.parseInt(tag.substring(3));			
				if(arrayMProduct.get(index).getIsEntered().equals("1"))
					Toast.makeText(this, "已经接受！", Toast.LENGTH_SHORT).show();				
				else
					if(okMans < needMans)
					{	
						cur_index = index;
					
						RequestParams params = new RequestParams();
						params.put("userid", myglobal.user.getMemberIdx());
						params.put("proid",my_proid);
						params.put("personid",arrayMProduct.get(index).getUserid());
						params.put("type", "0");
						
						MyHttpConnection con = new MyHttpConnection();
						con.post(mContext, MyHttpConnection.receiveOK, params, myhandler);
						
						if(waitDlg != null)
							waitDlg.show(TransQuestionDialog.WAITING_DEF);
					}					
					else
						Toast.makeText(this, "任务人数已满", Toast.LENGTH_SHORT).show();						
			}
			else
				if(tag.startsWith("no")){
					// Only applicants not yet accepted can be rejected; cur_index is set even when
					// no request is sent.
					int index = Integer.parseInt(tag.substring(2));
					cur_index = index;
				
					if(!arrayMProduct.get(index).getIsEntered().equals("1"))
					{
						RequestParams params = new RequestParams();
						params.put("userid", myglobal.user.getMemberIdx());
						params.put("proid",my_proid);
						params.put("personid",arrayMProduct.get(index).getUserid());
						params.put("type", "1");
						
						MyHttpConnection con = new MyHttpConnection();
						con.post(mContext, MyHttpConnection.receiveNO, params, myhandler);
						
						if(waitDlg != null)
							waitDlg.show(TransQuestionDialog.WAITING_DEF);			
					}
			}		
		
	}
	
	/**
	 * Created as a field during activity construction, so it runs on the main thread. The replies
	 * are read from myglobal fields rather than from the message.
	 */
	public Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");

			// Every reply type closes the wait dialog, even those sent without showing it.
			if (waitDlg != null)
				waitDlg.dismiss();

			switch (type){
				case MyHttpConnection.receiveOK: // accept an applicant
				{
					// The status is read and then reset to empty, so an old value is not seen
					// again by a later reply.
					String receiveStatus = myglobal.receiveOK;
					myglobal.receiveOK = "";
					if(receiveStatus.equals("1"))
					{
						 // On success the count, header and 完成 option are updated and the row is
						 // marked accepted, which changes its button text to 已接受 on redraw.
						 if(cur_index != -1)
						 {
							 Toast.makeText(mContext, "接受成功！", Toast.LENGTH_SHORT).show();
							 okMans++;
							 ((TextView)headerView.findViewById(R.id.tvMy_CurMans)).setText(Integer.toString(okMans));
							 findViewById(R.id.loOption).setVisibility(View.VISIBLE);
							 
							 arrayMProduct.get(cur_index).setIsEntered("1");
							 if(adapter != null) {
								 adapter.notifyDataSetChanged();
							 }
						 } 

					}
					else
						if(receiveStatus.equals("0")){							//"0"：没有那个悬赏或者已经完成
							Toast.makeText(mContext, "没有那个悬赏或者已经完成！", Toast.LENGTH_SHORT).show();
						}
					else
						if(receiveStatus.equals("-1")){							//"-1"：已经接受！
							Toast.makeText(mContext, "已经接受！", Toast.LENGTH_SHORT).show();
						}
				}
				break;
				case MyHttpConnection.receiveNO: // reject an applicant
				{
					String receiveNOStatus = myglobal.receiveNO;
					myglobal.receiveNO = "";
					if(receiveNOStatus.equals("1"))
					{
						 if(cur_index != -1)
						 {
							 // requestMans never drops below 0. When it reaches 0 the screen
							 // switches to the delete/edit layout, as getDataProject does on entry
							 // with no applicants.
							 if(requestMans > 0)
							 {
								 requestMans--;
								 ((TextView)headerView.findViewById(R.id.tvMy_ToubiaoMans)).setText(Integer.toString(requestMans));
								 if(requestMans == 0)
								 {
									 findViewById(R.id.loOption).setVisibility(View.INVISIBLE); 
									 findViewById(R.id.lyt_btn).setVisibility(View.VISIBLE);  				
								 }
							 }
							 if(okMans == 0)
								 findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
							 
							 Toast.makeText(mContext, "拒绝成功！", Toast.LENGTH_SHORT).show();
							 
							 // Removing the row shifts later rows down by one; their button tags
							 // are correct again because getView rewrites the tags on every
							 // redraw.
							 arrayMProduct.remove(cur_index);
							 if(adapter != null) {
								 adapter.notifyDataSetChanged();
							 }
						 } 

					}
					else
						if(receiveNOStatus.equals("0")){							//"0"：没有那个悬赏或者已经完成
							Toast.makeText(mContext, "没有那个悬赏或者已经完成！", Toast.LENGTH_SHORT).show();
						}
					else
						if(receiveNOStatus.equals("-4")){							//"-4"：已经拒绝！
							Toast.makeText(mContext, "已经拒绝！", Toast.LENGTH_SHORT).show();
						}		
				}
				break;
				case MyHttpConnection.GetMansInMyProject: // applicant list
				{
					isNetCall = false;
					lvBase.onRefreshComplete();
					// A failed later-page load undoes the page_no increment; for example a failed
					// request for page 2 leaves page_no at 1, so the next pull-up asks for page 2
					// again.
					if (state != MyHttpConnection.NET_RESULT_OK && !refresh_start)
						page_no--;
					if (state == MyHttpConnection.NET_RESULT_ERROR_SERVER) {
						Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
						refresh_start = false;
					} else if (state == MyHttpConnection.NET_RESULT_ERROR_CONTENT) {
						refresh_start = false;
					} else if (state == MyHttpConnection.NET_RESULT_OK) {						
						// A page-0 reply replaces the whole list and resets page_no, while a later
						// page is appended.
						isMore = myglobal.isMoreIpchalMans;
						if (refresh_start) {
							refresh_start = false;
							arrayMProduct.clear();
							arrayMProduct.addAll(myglobal.arrayIpchalMans);
							page_no = 0;
						} 
						else
							arrayMProduct.addAll(myglobal.arrayIpchalMans);	
						
						// The shared result buffer is emptied after copying, so the next reply
						// does not add the same rows twice.
						myglobal.arrayIpchalMans.clear();
						if(adapter != null) {
							 adapter.notifyDataSetChanged();
						}	
					}		
				}
				break;
				case MyHttpConnection.completeProject: // complete the reward
				{			
					String completeStatus = myglobal.completeProject;
					// On success it broadcasts FinishMyXuanshangActivity, opens the
					// completed-detail screen with the stored fields, and closes this one.
					if(completeStatus.equals("1"))
					{
						Toast.makeText(mContext, "悬赏完成成功！", Toast.LENGTH_SHORT).show();
						Intent theIntent = new Intent(MyHttpConnection.FinishMyXuanshangActivity);
						mContext.sendBroadcast(theIntent);
						Intent intent = new Intent(MyXuanShangDetail.this, MyXuanShangCompleteDetail.class);
						intent.putExtra("Title",_title);					
						intent.putExtra("Money",_money);	
						intent.putExtra("Content",_content);	
						intent.putExtra("Proid",my_proid);	
						MyXuanShangDetail.this.startActivity(intent);
						finish();
					}
					else
						if(completeStatus.equals("0")){							//"0"：没有那个悬赏
							Toast.makeText(mContext, "没有那个悬赏！", Toast.LENGTH_SHORT).show();
						}
					else
						if(completeStatus.equals("-1")){							//"-1"：已经完成！
							Toast.makeText(mContext, "已完成！", Toast.LENGTH_SHORT).show();
						}		
				}
				break;
				case MyHttpConnection.deleteProject:{ // delete the reward
					String deleteProjectStatus = myglobal.deleteProjectStatus;
					myglobal.deleteProjectStatus = "";
					// Any status other than "1", including an empty one, is reported as a failed
					// delete.
					if(deleteProjectStatus.equals("1")){
						Toast.makeText(mContext, "悬赏删除成功！", Toast.LENGTH_SHORT).show();
						finish();
					}
					else{
						Toast.makeText(mContext, "悬赏删除失败！", Toast.LENGTH_SHORT).show();
					}		
				}
				break;
				case MyHttpConnection.SettingFriend: // friend request
					// On success the status maps as "2" already friends, "-1" already invited, "0"
					// invite failed and "1" invite sent; any other value shows nothing.
					if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER){
						Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
					}
					else if(state == MyHttpConnection.NET_RESULT_OK){
						String requestFriend = myglobal.requestFriend;
						myglobal.requestFriend = "";
						if(requestFriend.equals("2"))
							Toast.makeText(mContext, "已经好友！", Toast.LENGTH_SHORT).show();
						else if(requestFriend.equals("-1"))
							Toast.makeText(mContext, "已经邀请好友！", Toast.LENGTH_SHORT).show();
						else if(requestFriend.equals("0"))
							Toast.makeText(mContext, "邀请好友失败！", Toast.LENGTH_SHORT).show();
						else if(requestFriend.equals("1"))
							Toast.makeText(mContext, "邀请好友成功！", Toast.LENGTH_SHORT).show();
					}
				break;
			}
		}
	};
}
