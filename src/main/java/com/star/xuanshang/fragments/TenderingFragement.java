/*
 * Shows a paged, pull-to-refresh list of projects that the server returns for request type "3",
 * sort key "-1", the user's member id and the stored position (posX carries mLatitude, posY
 * carries mLongitude). refreshData and the two pull listeners post requests through
 * MyHttpConnection, and each reply comes back to myhandler. The handler copies
 * MyGlobal.arrayCurrentProject into arrayMProduct, either replacing or appending, then empties the
 * shared list and tells the adapter to redraw. Three flags coordinate this: isNetCall blocks
 * overlapping requests, refresh_start marks a reply that replaces the list, and isMore decides
 * whether pulling up may load the next page. Tapping a row opens xuanshangDetail1 with that item's
 * fields as extras.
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

/**
 * The fragment's own onClick and onItemClick do nothing; row taps are handled by the anonymous
 * listener that initView sets on the inner ListView.
 */
public class TenderingFragement extends MyBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String ARG_POSITION = "position";
    int position;

    int funcIndex = -1;
    /**
     * Zero-based page index sent as pageNum. Pulling up increments it, a failed paging reply
     * decrements it again, and both onResume and a successful refresh reset it to 0.
     */
    int page_no=0;
    int cur_position=0;

    MyGlobal _myglobal=null;

    // widget..
    ItemAdapter adapter = null;
    PullToRefreshListView lvBase;
    ListView lvActual;

    // data..
    ArrayList<MPProductItem> arrayMProduct = new ArrayList<MPProductItem>();

    /**
     * Puts the position into the arguments bundle. onCreate calls getArguments().getInt, so a
     * fragment built without this factory has null arguments and fails there.
     */
    public static TenderingFragement newInstance(int position) {
        TenderingFragement f = new TenderingFragement();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt(ARG_POSITION);

        // Fetched again in onResume, so later steps always use the instance current at resume
        // time.
        _myglobal = MyGlobal.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Wraps the inflated layout in a FrameLayout that fills its parent; the fragment returns
        // this frame as its view.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        // make frame layout used to manage the full fragment view..
        FrameLayout fl = new FrameLayout(mContext);
        fl.setLayoutParams(params);

        // attachToRoot is false because the view is added to the frame by hand below, not to the
        // container.
        View view = inflater.inflate(R.layout.tender_fragment,container, false);
        initView(view);

        fl.addView(view);

        return fl;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Returns to the first page. initView has already called refreshData, and refreshData does
        // nothing while isNetCall is true. So if the first request is still pending, this call
        // sends nothing and the pending reply fills the list.
        page_no=0;
        _myglobal = MyGlobal.getInstance();
        refreshData();
    }

    public void initView(View view) {


        lvBase = (PullToRefreshListView)view.findViewById(R.id.lvBase);
        lvActual = lvBase.getRefreshableView();
        lvActual.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the pull-to-refresh header occupies the first row
                int real_pos = position - 1;
                // Rejects rows outside the data. Position 0 gives -1. With 10 items, position 11
                // gives 10; both are skipped.
                if (real_pos>= 0 && real_pos< arrayMProduct.size()) {
                    Intent detail = new Intent(mContext, xuanshangDetail1.class);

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
                    // The same relative-time text the list row shows, computed separately for the
                    // creation time and the end time.
                    detail.putExtra("before", Util.getDateDifference(arrayMProduct.get(real_pos).getCreateTime()));
                    detail.putExtra("after", Util.getDateDifference(arrayMProduct.get(real_pos).getEndTime()));
                    // Uses the same rule as getView to pick the label: money "0" gets the first
                    // label, regularNum "1" the second, and anything else the third. The two
                    // copies must be changed together.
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
                // Queued without any condition, so the header closes after 500 ms even while the
                // request is still running; myhandler calls onRefreshComplete again when the reply
                // arrives.
                postRefreshComplete(lvBase);
                if(isNetCall){
                    postRefreshComplete(lvBase);
                }else{
                    // A pull-down always asks for pageNum "0" and sets refresh_start, so the reply
                    // replaces the list. isMore stays false until that reply arrives, which blocks
                    // paging in the meantime.
                    isMore = false;
                    isNetCall = true;

                    RequestParams params = new RequestParams();
                    params.put("userid", _myglobal.user.getMemberIdx());
                    params.put("pageNum","0");
                    params.put("viewCount","10");
                    params.put("posX",Double.toString(_myglobal.mLatitude));
                    params.put("posY",Double.toString(_myglobal.mLongitude));
                    params.put("sortKey","-1");
                    params.put("type","3");

                    MyHttpConnection con = new MyHttpConnection();
                    con.post(mContext, MyHttpConnection.getCurrentProjects, params, myhandler);
                    refresh_start=true;
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // Loads the next page only if the last reply reported more pages and no request is
                // in flight; otherwise it just closes the footer. Example: page_no 2 sends pageNum
                // "3", and if that reply fails, the handler rolls page_no back to 2.
                if( isMore && !isNetCall){
                    isNetCall = true;
                    page_no++;

                    RequestParams params = new RequestParams();
                    params.put("userid", _myglobal.user.getMemberIdx());
                    params.put("pageNum",Integer.toString(page_no));
                    params.put("viewCount","10");
                    params.put("posX",Double.toString(_myglobal.mLatitude));
                    params.put("posY",Double.toString(_myglobal.mLongitude));
                    params.put("sortKey","-1");
                    params.put("type","3");

                    MyHttpConnection con = new MyHttpConnection();
                    con.post(mContext, MyHttpConnection.getCurrentProjects, params, myhandler);

                } else{
                    postRefreshComplete(lvBase);
                }
            }
        });

        adapter = new ItemAdapter(mContext, arrayMProduct);

        lvBase.setAdapter(adapter);

        refreshData();
    }

    void refreshData(){
        // Sends the current page_no (0 after onResume) and sets refresh_start, so the reply
        // replaces the list rather than being appended.
        if(!isNetCall) {
            isNetCall = true;
            refresh_start=true;
            isMore = false;
            MyHttpConnection con = new MyHttpConnection();

            RequestParams params = new RequestParams();
            params.put("userid", _myglobal.user.getMemberIdx());
            params.put("pageNum",Integer.toString(page_no));
            params.put("viewCount","10");
            params.put("posX",Double.toString(_myglobal.mLatitude));
            params.put("posY",Double.toString(_myglobal.mLongitude));
            params.put("sortKey","-1");
            params.put("type","3");

            con.post(mContext, MyHttpConnection.getCurrentProjects, params, myhandler);
        }
    }

    /**
     * Closes the refresh indicator after 500 ms, using a new Handler bound to the calling thread's
     * looper.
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
        int id = v.getId();
        switch (id) {
            default:
                break;
        }
        return;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    boolean isMore = false;
    boolean refresh_start=false;
    boolean isNetCall = false;

    /**
     * Receives every MyHttpConnection reply for this fragment. It is bound to the looper of the
     * thread that constructs the fragment, and the list and adapter are updated from there.
     */
    public Handler myhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The type and state come from the message's data bundle; only getCurrentProjects
            // replies are handled, and any other type is ignored.
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");

            switch(type){
                case MyHttpConnection.getCurrentProjects:
                    // Cleared first so a new request can start whatever the outcome of this one.
                    isNetCall = false;
                    lvBase.onRefreshComplete();
                    // Undoes the increment from onPullUpToRefresh when a paging reply fails.
                    // Refresh replies carry refresh_start, so they never touch page_no here.
                    if(state != MyHttpConnection.NET_RESULT_OK && !refresh_start)
                        page_no--;
                    // A server error also shows a network-error toast; a content error only resets
                    // the flag. Neither changes the list.
                    if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER){
                        Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
                        refresh_start=false;
                    }else if(state == MyHttpConnection.NET_RESULT_ERROR_CONTENT){
                        refresh_start=false;
                    }else if(state == MyHttpConnection.NET_RESULT_OK){
                        // The page count is not computed here; whether more pages exist is copied
                        // from the flag stored in MyGlobal.
                        isMore = _myglobal.isMoreCurrentProject;
                        if (refresh_start) {
                            refresh_start = false;
                            arrayMProduct.clear();
                            arrayMProduct.addAll(_myglobal.arrayCurrentProject);
                            // After a refresh, the next pull-up asks for page 1.
                            page_no=0;
                        } else {
                            arrayMProduct.addAll(_myglobal.arrayCurrentProject);
                        }
                        // Emptied after copying so nothing from this reply is left in the shared
                        // list.
                        _myglobal.arrayCurrentProject.clear();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };


    // View Holder..
    public class PersonViewHolder {
        TextView tvTitle = null;
        TextView tvMoney = null;
        TextView tvType = null;
        TextView tvMans = null;
        TextView tvBefore = null;
    }

    /**
     * Holds the same ArrayList as arrayMProduct, not a copy, so changes made in myhandler show up
     * once notifyDataSetChanged is called.
     */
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
            // Inflates and caches the child views only for new rows; recycled rows reuse the
            // PersonViewHolder stored as the view's tag.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                v = vi.inflate(R.layout.list_item_xuanshang, null);

                viewHolder = new PersonViewHolder();
                viewHolder.tvBefore = (TextView) v.findViewById(R.id.tvMyXuanShangBefore);
                viewHolder.tvType = (TextView) v.findViewById(R.id.tvMyXuanShangMans);
                viewHolder.tvMans = (TextView) v.findViewById(R.id.tvMyXuanShangCrntMans);
                viewHolder.tvMoney = (TextView) v.findViewById(R.id.tvMyXuanShangMoney);
                viewHolder.tvTitle = (TextView) v.findViewById(R.id.tvMyXuanShangTitle);

                v.setTag(viewHolder);

            } else {
                viewHolder = (PersonViewHolder) v.getTag();
            }

            MPProductItem item = items.get(position);
            if (item != null) {

                viewHolder.tvBefore.setText(Util.getDateDifference(item.getCreateTime()) + "/" + Util.getDateDifference(item.getEndTime()));
                // Builds three coloured counts. Example: okayNum "2", regularNum "5" and
                // requestNum "3" display as 2/5/3, with 2 in red, /5/ in black and 3 in green.
                String tmpstr = "<font color='#ff0000'>"+item.getOkayNum()+"</font><font color='#000000'>/"+item.getRegularNum()+"/</font><font color='#028c02'>"+item.getRequestNum()+"</font>";
                viewHolder.tvMans.setText(Html.fromHtml(tmpstr));
                viewHolder.tvTitle.setText(item.getTitle());

                if(item.getMoney().equals("0"))
                    viewHolder.tvType.setText("免费悬赏");
                else {
                    String s = (item.getRegularNum().equals("1")?"单人悬赏":"多人悬赏");
                    viewHolder.tvType.setText(s);
                }
                // Shows the money string between a currency sign and a unit; for example, money
                // "50" displays as "￥ 50元".
                viewHolder.tvMoney.setText("￥ " + item.getMoney() + "元");
            }

            return v;
        }
    }

}
