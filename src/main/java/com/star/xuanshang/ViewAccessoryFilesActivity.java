/*
 * Shows the attachment files passed in the intent as a grid, and lets the user play the audio ones
 * and view the others full size. initMyView turns each incoming FileInfo into a "voice" or "image"
 * entry for AdpAccessoryFiles. A grid tap either toggles playback through VoicePlayer or loads the
 * picture into the ivBigPic overlay, and tapping the overlay hides it. Playback state is shared
 * between mIsPlaying and the adapter's curPlayingIndex, which the adapter uses to mark the playing
 * row. onCreate must run initMyView before onPause can reach stopVoicePlayer.
 */
package com.star.xuanshang;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.star.adapter.AdpAccessoryFiles;
import com.star.item.FileInfo;

import java.util.ArrayList;

import org.selrivo.voice.VoicePlayer;
import org.selrivo.MyHttpConnection;

public class ViewAccessoryFilesActivity extends MyBaseActivity implements AdapterView.OnItemClickListener {
	
	GridView gvFiles;
	AdpAccessoryFiles adpFiles;
	String proid = "";
	/**
	 * Raw list from the "files" intent extra; arrFileInfos is the rebuilt copy that the adapter
	 * actually displays.
	 */
	ArrayList<FileInfo> tmp_arrFileInfos = new ArrayList<FileInfo>();
	ArrayList<FileInfo> arrFileInfos = new ArrayList<FileInfo>();
	private VoicePlayer voice_player;
	/**
	 * Together with adpFiles.curPlayingIndex, this decides whether a tap in playVoice pauses or
	 * starts playback.
	 */
	boolean mIsPlaying = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_accessory_files);
		proid = getIntent().getStringExtra("proid");
		// The extra must be present, because initMyView iterates this list without a null check.
		tmp_arrFileInfos = getIntent().getParcelableArrayListExtra("files");
		setTitleBar();
		initMyView();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopVoicePlayer();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public void setTitleBar(){
		TextView tv1=(TextView)findViewById(R.id.tvTitleKSW);
		tv1.setText("预览附件");
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		findViewById(R.id.secTitleSort).setVisibility(View.GONE);
				
		//修改左按钮
		TextView tvLeft=(TextView) this.findViewById(R.id.tvLeft);
		tvLeft.setBackgroundResource(R.drawable.fanhui_selected);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.ivBigPic).setOnClickListener(this);
		
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		
	}
	public void initMyView() {
		
		voice_player = new VoicePlayer(handlerCompletePlay);
		
		// Only the type "Audio" becomes "voice"; every other type, including unknown ones, is
		// treated as "image".
		for (int i = 0; i < tmp_arrFileInfos.size(); i++) {
			FileInfo item = new FileInfo();
			if(tmp_arrFileInfos.get(i).getFileType().equals("Audio")){
				item.fileType = "voice";
			}else{
				item.fileType = "image";
			}
			// Only the kind and the file URL are carried into the displayed item.
			item.setFileUrl(tmp_arrFileInfos.get(i).getFileUrl().toString());
			arrFileInfos.add(item);
		}
		
		gvFiles = (GridView)findViewById(R.id.gvFiles);
		adpFiles = new AdpAccessoryFiles(ViewAccessoryFilesActivity.this, arrFileInfos);
		gvFiles.setAdapter(adpFiles);
		gvFiles.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivBigPic:{
				// Resets the overlay image before hiding it, so a stale picture is not shown on
				// the next open.
				imageLoader.displayImage("", (ImageView)findViewById(R.id.ivBigPic), optionsNone1);
				findViewById(R.id.ivBigPic).setVisibility(View.GONE);
				break;
			}
			case R.id.btnBack:
				finish();
				break;
			default:
				break;
		}
	}
	
	@SuppressLint("HandlerLeak")
	Handler handlerCompletePlay = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			mIsPlaying = false;
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					mIsPlaying = false;
					adpFiles.curPlayingIndex = -1 ;
					adpFiles.notifyDataSetChanged();
				}
			}, 3000);
			
	
		}
	};
	
	/**
	 * Called from onPause, so leaving the screen pauses audio and clears the highlight.
	 */
	private void stopVoicePlayer(){
		adpFiles.curPlayingIndex = -1;
		adpFiles.notifyDataSetChanged();
		voice_player.pauseSound();
	}
	
	/**
	 * Tapping the row that is playing pauses it; any other tap starts that file. Example: with pos
	 * 2 playing, tapping 2 sets the index to -1 and pauses, while tapping 3 sets the index to 3
	 * and plays the new URL.
	 */
	private void playVoice(String fileName, int pos) {
		if (mIsPlaying && adpFiles.curPlayingIndex == pos ) {
			adpFiles.curPlayingIndex = -1;
			voice_player.pauseSound();
			mIsPlaying = false;
		} else {
			adpFiles.curPlayingIndex = pos;
			voice_player.playSound(fileName);
			mIsPlaying = true;
		} 
		adpFiles.notifyDataSetChanged();
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Stored paths are relative, so the attachment base URL is prefixed before playing or
		// displaying.
		String url = MyHttpConnection.attach_file_url + arrFileInfos.get(pos).getFileUrl();
		if (arrFileInfos.get(pos).fileType.equals("voice")) {
			playVoice(url, pos);
		} else if (arrFileInfos.get(pos).fileType.equals("image")) {
			imageLoader.displayImage(url, (ImageView)findViewById(R.id.ivBigPic), optionsNone1);
			findViewById(R.id.ivBigPic).setVisibility(View.VISIBLE);
		}
	}
}
