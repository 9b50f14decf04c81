/*
 * Binds a list of FileInfo entries to grid cells for read-only display. Image entries show a
 * picture fetched by URL through the hosting activity's image loader. Other entries show a music
 * placeholder with a play or pause badge. Cells are reused through a ViewHolder kept as the view
 * tag, and their delete badge is always hidden.
 */
package com.star.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.star.item.FileInfo;
import com.star.xuanshang.MyBaseActivity;
import com.star.xuanshang.R;

import java.util.ArrayList;

import org.selrivo.MyGlobal;
import org.selrivo.Util;
import org.selrivo.MyHttpConnection;

public class AdpAccessoryFiles extends BaseAdapter {
	Context mContext;
	MyGlobal global;
	private ArrayList<FileInfo> items;  
    /**
     * Position of the non-image entry that shows the pause badge. At -1 it matches no position, so
     * every audio cell shows play. A change appears only when cells are bound again.
     */
    public int curPlayingIndex = -1;
    
	public AdpAccessoryFiles(Context context, ArrayList<FileInfo> objects) {
		this.mContext = context;
		this.items = objects;
		this.global = (MyGlobal)mContext.getApplicationContext();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public FileInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		ViewHolder viewHolder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.ls_gv_file, null);
			viewHolder = new ViewHolder();
			viewHolder.secMain = (LinearLayout)v.findViewById(R.id.secMain);
			viewHolder.ivMainBack = (ImageView)v.findViewById(R.id.ivMainBack);
			viewHolder.ivPlay = (ImageView)v.findViewById(R.id.ivPlay);
			viewHolder.ivDelete = (ImageView)v.findViewById(R.id.ivDelete);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		
		int width = MyGlobal.SCR_WIDTH;
		// Cell height is a third of the screen width minus 40 dp. If 40 dp converts to 120 pixels
		// on a 1080-pixel screen, each cell is (1080 - 120) / 3 = 320 pixels tall.
		width = (width - Util.convertDipToPixels(mContext, 40)) / 3;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, width);
		viewHolder.secMain.setLayoutParams(params);
		
		FileInfo item = items.get(position);
		if (item != null) {
			viewHolder.ivDelete.setVisibility(View.INVISIBLE);
			if (item.fileType.equals("image") == true) {
				viewHolder.ivPlay.setVisibility(View.INVISIBLE);
				// The URL is the attachment base URL plus the entry's file URL. The context must
				// be a MyBaseActivity because its image loader and display options are used here.
				String url = MyHttpConnection.attach_file_url + item.getFileUrl().toString();
				((MyBaseActivity) mContext).imageLoader.displayImage(url,
						viewHolder.ivMainBack,
						((MyBaseActivity) mContext).optionsNone1);
			} else {
				// Both branches set the badge image, so a reused cell never keeps the badge from
				// its previous position.
				if (position == curPlayingIndex) {
					viewHolder.ivPlay.setImageResource(R.drawable.bg_pause);
				} else {
					viewHolder.ivPlay.setImageResource(R.drawable.bg_play);
				}
				viewHolder.ivPlay.setVisibility(View.VISIBLE);
				viewHolder.ivMainBack.setImageResource(R.drawable.bg_music);
			}
		}
		
		return v;
	}	
	
	public class ViewHolder {
		LinearLayout secMain = null;
		ImageView ivMainBack = null;
		ImageView ivPlay = null;
		ImageView ivDelete = null;
	}
}
