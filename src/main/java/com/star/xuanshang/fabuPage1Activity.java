/*
 * First step of publishing a request. It collects a title and a content text and, when the intent
 * type is "new", a grid of image and voice attachments, then hands everything to
 * fabuPage2Activity. Attachments are copied into MyGlobal.cache_path + "temp/" under a millisecond
 * timestamp name and recorded as FileInfo entries in arrFileInfos. The AdpFiles grid shows that
 * list, and it survives recreation through onSaveInstanceState. Adding an attachment goes through
 * an action sheet (request 421), whose choice starts the camera, the gallery or the voice
 * recorder; their results arrive in onActivityResult. For "edit" the grid is hidden and existing
 * values from the launching intent are carried forward.
 */
package com.star.xuanshang;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.star.adapter.AdpFiles;
import com.star.item.FileInfo;
import com.star.voicerecorder.VoiceRecorderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.Util;
import org.selrivo.crop.ImageUtil;
import org.selrivo.crop.InternalStorageContentProvider;
import org.selrivo.items.ActionItem;
import org.selrivo.voice.VoicePlayer;

public class fabuPage1Activity extends MyBaseActivity implements AdapterView.OnItemClickListener {
	Bitmap mBitmap = null;
	// Request codes
    public static final int REQUEST_CODE_GALLERY      = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE   = 0x3;
    public static final int REQUEST_GET_PHOTO = 0x4;
    public static final int REQUEST_RECORD_VOICE = 0x5;
 
    public static final String TAG = "fabuPage1Activity";
    /**
     * Fixed name for the camera output, so each capture overwrites the same file before it is
     * copied to a unique cache name.
     */
    public static final String XUANSHANG_TEMP = "xuanshang_temp.jpg";
    private File 				mSrcFile  = null;
    private File 				mDestFile = null;
    
    /**
     * The adapter is built on this same list, so every add or remove must be followed by
     * notifyDataSetChanged.
     */
    ArrayList<FileInfo> arrFileInfos = new ArrayList<FileInfo>();
    GridView gvFiles;
    AdpFiles adpFiles;    
    /**
     * Works together with adpFiles.curPlayingIndex, where -1 means no cell shows the playing
     * state.
     */
    boolean mIsPlaying = false;    
    private VoicePlayer voice_player;   //播放语音
    
    /**
     * Must come from the "type" extra as "new" or "edit", since initMyView and goNext call equals
     * on it.
     */
    String fabu_type = "";
    String my_proid = "";
    String _title = "";
	String _content = "";
	String _money = "";
	String _endtime = "";
	String _mans = "";
    
    MyBroadcastReceiver finishReceiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.fabupage1);   
        
        //设置广播接收器，接收关闭页面的通知
    	IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(MyHttpConnection.FinishActivity);  //设置要接收的广播类型
		//注册广播接收器
		finishReceiver = new MyBroadcastReceiver();
		registerReceiver(finishReceiver, myIntentFilter);
		
        //接收传入的参数
		fabu_type = getIntent().getStringExtra("type");
		if(savedInstanceState!=null){
			// Restoring before initMyView matters: the adapter is created on whatever list
			// arrFileInfos holds at that point.
			arrFileInfos = savedInstanceState.getParcelableArrayList("files");
		}
		findViewById(R.id.ivBigPic).setOnClickListener(this);
        setTitleBar();
        initMyView();
        createNewSrcFile();
    }
    
    @Override
    protected void onDestroy() {    	
		super.onDestroy();
		unregisterReceiver(finishReceiver);
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putParcelableArrayList("files", arrFileInfos);
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		// voice_player and adpFiles are only created in "new" mode, hence the null check.
		if(voice_player!=null){
			stopVoicePlayer();
		}
	}
    
    private void stopVoicePlayer() {
		//停止正在播放的语音
		adpFiles.curPlayingIndex = -1;
		adpFiles.notifyDataSetChanged();
		voice_player.pauseSound();
	}

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent!=null && intent.getAction()!=null) {
        		if (mContext==null) return;
        		if (intent.getAction().equals(MyHttpConnection.FinishActivity)) {
        			finish();
        		}
        	}        	
        }
    }
    
    public void setTitleBar() {
    	((TextView)findViewById(R.id.tvTitleKSW)).setText("发布要求");
    	findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
    	findViewById(R.id.secTitleSort).setVisibility(View.GONE);
    	
    	findViewById(R.id.tvLeft).setBackgroundResource(R.drawable.fanhui_selected);
    	
    	findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnOKKSW).setOnClickListener(this);
        findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
    }
    
    public void initMyView() {
    	// In "edit" mode adpFiles and voice_player stay null, and the grid is hidden, so no
    	// attachment code runs.
    	if(fabu_type.equals("new")){
    		voice_player = new VoicePlayer(handlerCompletePlay);
        	gvFiles = (GridView) findViewById(R.id.gvFiles);
        	adpFiles = new AdpFiles(this, arrFileInfos);
        	gvFiles.setAdapter(adpFiles);
        	gvFiles.setOnItemClickListener(this);
    	}else if(fabu_type.equals("edit")){
    		//隐藏文件列表
    		findViewById(R.id.gvFiles).setVisibility(View.GONE);
    		//接收传入的参数
			my_proid = getIntent().getStringExtra("proid");
			_title = getIntent().getStringExtra("title");
			_content = getIntent().getStringExtra("content");
			_money = getIntent().getStringExtra("money");
			_endtime = getIntent().getStringExtra("endtime");
			_mans = getIntent().getStringExtra("mans");
    		//填充还原原始参数			
			((EditText)findViewById(R.id.etXuanshangTitleKSW)).setText(_title);
			((EditText)findViewById(R.id.etXuanshangContentKSW)).setText(_content);
    	}
    }
    
    public void createNewSrcFile() {
		// Created once per activity instance; external storage is used when mounted, otherwise the
		// app's private files directory, both under the same fixed name.
		if (mSrcFile == null) {
			String state = Environment.getExternalStorageState();
	        if (Environment.MEDIA_MOUNTED.equals(state)) {
	           mSrcFile = new File(Environment.getExternalStorageDirectory(), XUANSHANG_TEMP);
	        } else {
	            mSrcFile = new File(getFilesDir(), XUANSHANG_TEMP);
	        }
		}
	}
	
	public void createNewDstFile(String filePath) {
		mDestFile = new File(MyGlobal.cache_path + "temp", filePath);
	}
    
	public void getPhotoFromCameraOrAlbum() {
		Intent it = new Intent(this, ActionSheetActivity.class);
		ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
		// The ids 1000, 1001 and 1002 come back as the "selected" extra and are matched in
		// onActivityResult under request code 421.
		actionList.add(new ActionItem(1000, "拍  照", 0));
		actionList.add(new ActionItem(1001, "选择本地图片", 1));
		actionList.add(new ActionItem(1002, "语音", 1));
	    it.putParcelableArrayListExtra("actionList", actionList);
	    it.putExtra("actionList", actionList);
	    startActivityForResult(it, 421);
	}
	
	/**
     * Handle the action of taking a picture and storing it in a file.
     */
    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
        	Uri mImageCaptureUri=null;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // The camera writes to the file on external storage when it is mounted, otherwise
                // to the content provider's URI.
                mImageCaptureUri = Uri.fromFile(mSrcFile);
            } else {
            	mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
            }
         
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "cannot take picture", e);
        }
    }
    
    private void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {        	
		case R.id.ivBigPic:
			// Tapping the full-size preview clears it, by loading an empty URI, and then hides it.
			imageLoader.displayImage("", (ImageView)findViewById(R.id.ivBigPic), optionsNone1);
			findViewById(R.id.ivBigPic).setVisibility(View.GONE);
			break;
		case R.id.btnOKKSW:
			goNext();
			break;
		case R.id.btnBack:
			finish();
			break;
		}
		
		// Runs for every clicked view after the switch. A tag like "delete2" removes entry 2, and
		// positions outside the list are ignored.
		if(v.getTag()!=null){
			String tag = v.getTag().toString().trim();
			if(tag.startsWith("delete")){
				int pos = Integer.parseInt(tag.substring("delete".length()));
				if(pos>=0 && pos < arrFileInfos.size()){
					arrFileInfos.remove(pos);
					adpFiles.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void goNext() {
		String _title = ((EditText)findViewById(R.id.etXuanshangTitleKSW)).getText().toString();
		String _content = ((EditText)findViewById(R.id.etXuanshangContentKSW)).getText().toString();
		// Only the first empty field is reported: the title is checked before the content.
		if(_title.equals("")){
			Toast.makeText(mContext, "请输入标题!", Toast.LENGTH_SHORT).show();
		}else if (_content.equals("")){
			Toast.makeText(mContext, "请输入详细说明!", Toast.LENGTH_SHORT).show();
		}else{
			Intent fabuActivity2 = new Intent(this, fabuPage2Activity.class);
			fabuActivity2.putExtra("type", fabu_type);
			fabuActivity2.putExtra("title", _title);
			fabuActivity2.putExtra("content", _content);
			// New requests carry the attachment list; edits carry the existing id, money, end time
			// and people count instead.
			if(fabu_type.equals("new")){				
				fabuActivity2.putParcelableArrayListExtra("files", arrFileInfos);
			}else if(fabu_type.equals("edit")){
				fabuActivity2.putExtra("proid", my_proid);
				fabuActivity2.putExtra("money", _money);
				fabuActivity2.putExtra("endtime", _endtime);
				fabuActivity2.putExtra("mans", _mans);
			}
			startActivity(fabuActivity2);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// A position equal to the list size is the cell just past the last attachment, which opens
		// the add-attachment action sheet.
		if (pos == arrFileInfos.size()) {
			getPhotoFromCameraOrAlbum();
		} else {
			FileInfo info = arrFileInfos.get(pos);
			if (info.fileType.equals("voice")) {				
				playVoice(info.filePath, pos);
			} else if (info.fileType.equals("image")) {
				// The image is decoded with the screen width as both bounds.
				int w = MyGlobal.SCR_WIDTH;
				Bitmap bm = Util.getBitmapFromImageFile(info.filePath, w, w);
				ImageView iv = ((ImageView) findViewById(R.id.ivBigPic));
				iv.setImageBitmap(bm);
				iv.setVisibility(View.VISIBLE);
			}
		}
	}

	private void playVoice(String fileName, int pos) {
		// Tapping the playing cell again pauses it; tapping any other cell starts that file and
		// moves the highlight there.
		if (mIsPlaying && adpFiles.curPlayingIndex==pos) {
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
	
	@SuppressLint("HandlerLeak")
	Handler handlerCompletePlay = new Handler() {
		public void handleMessage(Message msg) {
			mIsPlaying = false;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mIsPlaying) return;
					adpFiles.curPlayingIndex = -1;
					adpFiles.notifyDataSetChanged();
				}
			}, 3000);
		};
	};
    
	private void addFile(String srcPath, String fileType) {
		FileInfo info = new FileInfo();
		// srcPath is a bare file name such as "123.png", turned into a full path under the temp
		// cache directory.
		info.filePath = MyGlobal.cache_path + "temp/" + srcPath;
		info.fileType = fileType;
		arrFileInfos.add(info);
		adpFiles.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 421) {
			if (resultCode == Activity.RESULT_OK) {
				// The default of 0 matches none of the three ids, so nothing is started.
				int selected = data.getIntExtra("selected", 0);
				if (selected == 1000) {
					takePicture();
				} else if (selected == 1001) {
					openGallery();
				} else if (selected == 1002) {
					Intent intent = new Intent(this,
							VoiceRecorderActivity.class);
					startActivityForResult(intent, REQUEST_RECORD_VOICE);
				}
			}
		} else if (requestCode == REQUEST_CODE_GALLERY) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					InputStream inputStream = getContentResolver()
							.openInputStream(data.getData());
					// Names are the current milliseconds, e.g. 1234567890123 gives
					// "1234567890123.png", with a .png extension whatever the source format.
					String fileName = System.currentTimeMillis() + ".png";
					createNewDstFile(fileName);
					FileOutputStream fileOutputStream = new FileOutputStream(
							MyGlobal.cache_path + "temp/" + fileName);
					ImageUtil.copyStream(inputStream, fileOutputStream);
					// The streams are closed only when copying succeeds; on any exception the
					// error is logged and no attachment is added.
					fileOutputStream.close();
					inputStream.close();

					addFile(fileName, "image");
				} catch (Exception e) {
					Log.e(TAG, "Error while creating temp file", e);
				}
			}
		} else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					String fileName = System.currentTimeMillis() + ".png";
					createNewDstFile(fileName);

					// Copying the fixed capture file to a unique name frees it for the next photo
					// while keeping each attachment separate.
					Util.copy(mSrcFile.getPath(), MyGlobal.cache_path
							+ "temp/" + fileName);
					addFile(fileName, "image");
				} catch (Exception e) {
					Log.e(TAG, "Error while creating temp file", e);
				}
			}
		} else if (requestCode == REQUEST_RECORD_VOICE) {
			if (resultCode == Activity.RESULT_OK) {
				// The recorder returns a name relative to the temp cache directory, the same
				// convention addFile expects for images.
				String savedName = data.getStringExtra("save_voice_name");
				addFile(savedName, "voice");
			}
		}
	}
}
