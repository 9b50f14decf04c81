/*
 * Runs a one-to-one chat screen with the member whose index and name arrive as intent extras.
 * History pages, sent text, uploaded pictures and voice clips, and single incoming messages all go
 * through MyHttpConnection posts, whose results come back to `handler` tagged with a "type" and
 * "state" in the message bundle. Pictures pass from an action sheet to the camera or gallery, then
 * to a crop screen, then to upload. Voice is recorded while the record button is held, with
 * `record_handler` driving a timed loop of amplitude updates. The shared busy flag from
 * getThread_flag/setThread_flag is checked before sending text, picking a picture or starting a
 * recording, and is released when the matching result or cancellation arrives.
 */
package com.star.xuanshang;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.star.dlg.TransQuestionDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyListAdapter1;
import org.selrivo.MyUtil;
import org.selrivo.Util;
import org.selrivo.crop.CropImage;
import org.selrivo.crop.ImageUtil;
import org.selrivo.crop.InternalStorageContentProvider;
import org.selrivo.emo.MyEmoticonPallete;
import org.selrivo.items.ActionItem;
import org.selrivo.items.MessageItem;
import org.selrivo.voice.RecMicToMp3;
import org.selrivo.widget.ChatEditText;

public class chattingActivity extends MyBaseActivity implements View.OnClickListener {
	/**
	 * Request codes checked in onActivityResult; the action sheet uses its own code, 421.
	 */
	public static final int REQUEST_CODE_GALLERY = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE = 0x3;

    /**
     * A cropped or copied picture is stored as cache_path + "chat_pic" + pic_count + ".jpg", for
     * example chat_pic3.jpg.
     */
    public static final String TEMP_PICTURE_FILE_NAME = "chat_pic";
    public static final String TEMP_PICTURE_FILE_EXT = ".jpg";
	public static final String TAG = "wodeActivity";
	
	MyListAdapter1 adapter = null;
	
	PullToRefreshListView lvList;
	
	Button chatting_mode_btn;
	Button voice_record_bt;
	ChatEditText etContent;
	Button btnSend;
	Button chatting_attach_btn;
	ImageView iv_back;
	boolean keyboard_mode = true;	//true : text , false : voice
	LinearLayout chatting_bottom_panel;
	LinearLayout emot_pan_layout;
	
	/**
	 * Backing list for the adapter, with the oldest message first. History pages are inserted at
	 * index 0, and sent or received messages are appended at the end.
	 */
	ArrayList<MessageItem> arrayMessage = new ArrayList<MessageItem>();
	
	ListView actualListView;
	
	/**
	 * Partner index from the intent. It is sent as personid or recvid, and broadcasts are matched
	 * against it.
	 */
	String selectedMemberIdx = "";
	String selectedMemberName = "";
	/**
	 * Emoticon codes that SetBackText compares against the last four characters of the input.
	 */
	String[] emotAry = null;
	
	private RecMicToMp3 mRecMicToMp3 = null;
	Timer timer;
	
    /**
     * Used both as the delay before the first amplitude poll and as the polling period.
     */
    public final long TIMER_INTERVAL = 150;
    public final long CLOSE_DELAY = 1000;
    
    LinearLayout secRecording = null;
    
    ImageView ivMic;
    ImageView ivAmp;
    ImageView ivCancel;
    TextView tvText;
    
    /**
     * These codes share record_handler with the amplitude levels 0 to 6, so they are set far above
     * that range to keep the switch cases distinct.
     */
    public final int START_RECORD = 2000;	//녹음시작
    public final int DRAW_AMP = 2001;
    public final int CANCEL_RECORD = 2002;
    public final int CLOSE_RECORD = 2003;
    
    /**
     * Seven images indexed by the level 0 to 6 computed in displayRecordingStatus.
     */
    int [] ampResId = {R.drawable.amp1,R.drawable.amp2,R.drawable.amp3,
    		R.drawable.amp4,R.drawable.amp5,R.drawable.amp6,R.drawable.amp7 };
    
    String VOICEFILE = "voice_record";
    String tempVoiceFileName = "";
    String VOICEEXT = ".mp3";
    /**
     * True from the start of a recording until it is cancelled or closed. While true, the
     * amplitude loop keeps running and ACTION_UP on the record button takes effect.
     */
    private boolean isOn = false;
    
    /**
     * Camera output target, created once and reused for every capture.
     */
    private File mSrcFile = null;
    private File mDestFile = null;
    /**
     * Appended to picture file names so each new picture gets its own file.
     */
    private int pic_count = 0;

    // true : send the recording when the button is released, false : recording was cancelled
    private boolean bRec = false;
    
    /**
     * Values stored with setFileType to mark each MessageItem as text, voice or picture.
     */
    public static final int MSG_TYPE_TEXT = 0x0;
    public static final int MSG_TYPE_VOICE = 0x1;
    public static final int MSG_TYPE_PICTURE = 0x2;

    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.chatting_activity);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        RelativeLayout btnBack = (RelativeLayout)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
        
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		
        Intent it = getIntent();
		
		selectedMemberIdx = it.getStringExtra("selectedMemberIdx");
		selectedMemberName = it.getStringExtra("selectedMemberName");
		
		TextView tvTitleKSW = (TextView)findViewById(R.id.tvTitleKSW);
		tvTitleKSW.setText(selectedMemberName);
		findViewById(R.id.tvTitleKSW).setVisibility(View.VISIBLE);
		
        etContent = (ChatEditText)findViewById(R.id.etContent);
        // The chat field gets the same handler that receives network results.
        etContent.setHandler(handler);
        
        emotAry = myglobal.emoticons;
        
        chatting_mode_btn = (Button)findViewById(R.id.chatting_mode_btn);
        chatting_mode_btn.setOnClickListener(this);
        
        chatting_attach_btn = (Button)findViewById(R.id.chatting_attach_btn);
        chatting_attach_btn.setOnClickListener(this);
        
        btnSend = (Button)findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);
        // The field starts empty, so the attach button shows in place of send.
        setSendButtonEnabled(false);
        
        secRecording = (LinearLayout)findViewById(R.id.sec_recording);        
        ivMic = (ImageView)findViewById(R.id.ivMic);
        ivAmp = (ImageView)findViewById(R.id.ivAmp);
        ivCancel = (ImageView)findViewById(R.id.ivCancel);
        tvText = (TextView)findViewById(R.id.tvText);
        voice_record_bt = (Button)findViewById(R.id.voice_record_bt);
        
        (findViewById(R.id.ivBigPic)).setOnClickListener(this);
        
        // On press, recording starts only if the busy flag is clear. The flag is set, the hint and
        // recorder start, and the first START_RECORD is queued 150 ms later to begin polling.
        // Release only counts while isOn is true. Returning false leaves the button's normal touch
        // handling in place.
        voice_record_bt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!getThread_flag()) {
						
						setThread_flag(true);
						
						changeVoiceHintState(START_RECORD);
				        Message message = Message.obtain();
				        message.what = START_RECORD;
				        record_handler.sendMessageDelayed(message, TIMER_INTERVAL);
					}
				}
				else if (event.getAction() == MotionEvent.ACTION_UP && isOn) {
					Message message = Message.obtain();
					// getY is relative to the button, so a negative value means the finger was
					// released above its top edge. That cancels the recording, while releasing
					// anywhere else closes it and uploads the clip.
					if (event.getY() < 0) {
						message.what = CANCEL_RECORD;
						bRec = false;
					}
					else {
						message.what = CLOSE_RECORD;
						bRec = true;
					}			        
			        record_handler.sendMessage(message);
				}
				return false;
			}
		});
        
        chatting_bottom_panel = (LinearLayout)findViewById(R.id.chatting_bottom_panel);
        emot_pan_layout = (LinearLayout)findViewById(R.id.emot_pan_layout);
        
        Button btn = (Button)findViewById(R.id.btnEmoji);
        btn.setOnClickListener(this);
        
        Button btn1 = (Button)findViewById(R.id.btnPicture);
        btn1.setOnClickListener(this);
        
    	// The palette is as wide as the screen and half as tall as it is wide; with a 720-pixel
    	// width it would be 720 by 360.
    	MyEmoticonPallete pal = new MyEmoticonPallete(this,emot_pan_layout,myglobal.emoticons);
    	pal.setPaneSize(MyGlobal.SCR_WIDTH, MyGlobal.SCR_WIDTH/2);
    	pal.initEmoticon();
        
        // Touching the field hides the emoticon panel. Returning false lets the field still take
        // focus and open the keyboard.
        etContent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				chatting_bottom_panel.setVisibility(View.GONE);
				return false;
			}
		});
        
        etContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(etContent.getText().length()==0)
				{					
					setSendButtonEnabled(false);
				}
				else
				{
					setSendButtonEnabled(true);
				}
			}
			@Override public void afterTextChanged(Editable s) {}
			@Override public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
		});
        
        lvList = (PullToRefreshListView)findViewById(R.id.lvList);
        
        actualListView = lvList.getRefreshableView();
        
        lvList.setScrollingWhileRefreshingEnabled(true);
        
		adapter = new MyListAdapter1(this, arrayMessage);
		
		adapter.selectedIdx = selectedMemberIdx;
		
		actualListView.setAdapter(adapter);
		
		// pos - 1 maps the clicked row to arrayMessage. Row 0 and rows past the end return early;
		// any other row hides the keyboard and resets the bottom bar to text mode.
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				int i = pos - 1;
				if (i >= arrayMessage.size() || i < 0) {
					return;
				}
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				
				keyboard_mode = true;
				chatting_mode_btn.setBackgroundResource(R.drawable.selector_chat_voice);
				chatting_bottom_panel.setVisibility(View.GONE);
				etContent.setVisibility(View.VISIBLE);
				voice_record_bt.setVisibility(View.GONE); 
			}
		});
        
        // The next older page is requested only when the last reply reported more pages and no
        // load is in flight. page_no is raised before the request, so the first pull asks for page
        // 1 after the initial page 0. Otherwise the pull just ends its refresh animation.
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (isMore && !isNetCall) {
					setThread_flag(true);
					isNetCall = true;
					page_no++;
					getData();
				}
				else {
					MyUtil.postRefreshComplete(lvList);
				}
			}
		});
        
        createNewSrcFile();
        
        scrollMyListViewToBottom();
        
		// The receiver registered here is unregistered in onDestroy.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(MyHttpConnection.TYPE_RECEIVE_CHAT);
		
		chatReceiver = new MyBroadcastReceiver();
		registerReceiver(chatReceiver, myIntentFilter);	
		
		// The pool allows up to 10 streams. loaded turns true once the beep sample finishes
		// loading, and PlaySound checks it before playing.
		sound_pool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        sound_pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				loaded = true;
			}
		});
        sound_beep = sound_pool.load(this, R.raw.alrim, 1);
        
        // The initial request is for page 0, which is the only page that shows the waiting dialog.
        getData();
    }
    
    /**
     * Posts the page number and a page size of VIEW_COUNT (10). The reply reaches handler as
     * getChattingList, where the items are read from myglobal.arrayChatting. Later pages skip the
     * dialog so pulling stays non-blocking.
     */
    private void getData () {
        MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("userid",myglobal.user.getMemberIdx());
		params.put("personid",selectedMemberIdx);
		params.put("pageNum",Integer.toString(page_no));
		params.put("viewCount", Integer.toString(VIEW_COUNT));
		con.post(mContext, MyHttpConnection.getChattingList, params, handler);
		if (waitDlg != null && page_no == 0) {
			waitDlg.show(TransQuestionDialog.WAITING_DEF);	
		}
    }
    
    /**
     * Fetches one message by id, sent from the partner to this user. On success handler builds the
     * item from myglobal.recChatMessage.
     */
    private void getMessagesWith(String msgId) {
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("senderid",selectedMemberIdx);
		params.put("recvid",myglobal.user.getMemberIdx());
		params.put("msgid",msgId);
		con.post(mContext, MyHttpConnection.GetMessagesWith, params, handler);
	}

    /**
     * Send and attach share one slot, so exactly one of them is visible.
     */
    private void setSendButtonEnabled (boolean enabled) {
    	if (enabled) {
    		btnSend.setVisibility(View.VISIBLE);
    		chatting_attach_btn.setVisibility(View.GONE);
    	}
    	else {
    		btnSend.setVisibility(View.GONE);
    		chatting_attach_btn.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Handles three states. START_RECORD shows the mic, starts a recorder writing to a new
     * timestamped file, and sets isOn. CANCEL_RECORD shows the cancel image and stops the
     * recorder. Any other value acts as close: it hides the hint at once, then after CLOSE_DELAY
     * stops the recorder and either uploads the clip or releases the busy flag.
     */
    private void changeVoiceHintState(int state) {
		if (state == START_RECORD){
			secRecording.setVisibility(View.VISIBLE);    		
    		ivMic.setVisibility(View.VISIBLE);
    		ivAmp.setVisibility(View.VISIBLE);
    		ivCancel.setVisibility(View.GONE);
    		tvText.setBackgroundResource(0);
    		
    		// A millisecond timestamp in the name keeps each clip in its own file, for example
    		// voice_record1700000000000.mp3 under cache_path.
    		tempVoiceFileName = MyGlobal.cache_path + VOICEFILE + String.format("%d", System.currentTimeMillis()) + VOICEEXT;
			mRecMicToMp3 = new RecMicToMp3(tempVoiceFileName, 8000);
			// Each recorder error shows a toast, clears bRec and sends CLOSE_RECORD. That hides
			// the hint and frees the busy flag without uploading anything.
			mRecMicToMp3.setHandle(new Handler(){
				public void handleMessage(Message msg) {
					switch(msg.what){
					// recorder error codes
					case RecMicToMp3.MSG_ERROR_GET_MIN_BUFFERSIZE:
	                case RecMicToMp3.MSG_ERROR_CREATE_FILE:
	                case RecMicToMp3.MSG_ERROR_REC_START:
	                case RecMicToMp3.MSG_ERROR_AUDIO_RECORD:
	                case RecMicToMp3.MSG_ERROR_AUDIO_ENCODE:
	                case RecMicToMp3.MSG_ERROR_WRITE_FILE:
	                case RecMicToMp3.MSG_ERROR_CLOSE_FILE:
	                    Toast.makeText(mContext, "不能录音！", Toast.LENGTH_SHORT).show();
	                    bRec = false;
	    				Message message = Message.obtain();
	    		        message.what = CLOSE_RECORD;
	    		        record_handler.sendMessage(message);
	                    break;
	                default:
	                    break;
					}
				}
				});
			mRecMicToMp3.start();
			
			isOn = true;
		}
		else if (state == CANCEL_RECORD) {
			isOn = false;
			secRecording.setVisibility(View.VISIBLE);    		
	    	ivMic.setVisibility(View.GONE);
	    	ivAmp.setVisibility(View.GONE);
	    	ivCancel.setVisibility(View.VISIBLE);
	    	tvText.setBackgroundResource(R.drawable.rcd_cancel_bg);
	    	
	    	if (mRecMicToMp3 != null && mRecMicToMp3.isRecording()) {
	    		mRecMicToMp3.stop();
	    	}			
		}
		else {
			isOn = false;
    		secRecording.setVisibility(View.GONE);  
    		
    		// After a cancel, bRec is false, so the flag is released about two seconds after
    		// release: one CLOSE_DELAY here plus the one queued by CANCEL_RECORD.
    		new Handler().postDelayed(new Runnable(){
                public void run() {
                	if (mRecMicToMp3 != null && mRecMicToMp3.isRecording()) {
                		mRecMicToMp3.stop();
                	}
                	if (bRec) {
                		sendChatVoice(tempVoiceFileName);
                	}
                	else {
                		setThread_flag(false);
                	}
                }
             }, CLOSE_DELAY);
		}
	}
	
	/**
	 * Maps the recorder amplitude to a level from 0 to 6 through fixed thresholds, then posts that
	 * level to record_handler after TIMER_INTERVAL. For example, 3000 is not below 2500 but is
	 * below 4000, so it gives level 3 and the image amp4.
	 */
	private void displayRecordingStatus() {
		double strength = mRecMicToMp3.getAmplitude();

		int what;
		if (strength < 150) {
			what = 0;
		} else if (strength < 1000) {
			what = 1;
		} else if (strength < 2500) {
			what = 2;
		} else if (strength < 4000) {
			what = 3;
		} else if (strength < 6000) {
			what = 4;
		} else if (strength < 8000) {
			what = 5;
		} else {
			what = 6;
		}

		Message message = Message.obtain();
        message.what = what;
        record_handler.sendMessageDelayed(message, TIMER_INTERVAL);
	}

    /**
     * While isOn is true, each START_RECORD tick posts one amplitude level and schedules the next
     * tick, so the image refreshes about every 150 ms. Once isOn turns false, the loop stops at
     * the next tick.
     */
    private Handler record_handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case START_RECORD: {
					if (isOn) {
						displayRecordingStatus();
						Message message = Message.obtain();
				        message.what = START_RECORD;
				        record_handler.sendMessageDelayed(message, TIMER_INTERVAL);
					}
					break;
				}
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					// msg.what is the level itself, so it indexes ampResId directly.
					ivAmp.setImageResource(ampResId[msg.what]);
					break;
				case CANCEL_RECORD: {
					changeVoiceHintState(CANCEL_RECORD);
					Message message = Message.obtain();
					message.what = CLOSE_RECORD;
					// The delay keeps the cancel image on screen before the close step runs.
					record_handler.sendMessageDelayed(message, CLOSE_DELAY);
					break;
				}
				case CLOSE_RECORD: {
					changeVoiceHintState(CLOSE_RECORD);
					break;
				}
			}
		};
	};
	
	@Override 
	protected void onDestroy() {
		// Clearing isOn stops the amplitude loop before the recorder is stopped.
		isOn = false;
		synchronized (arrayMessage) {
			arrayMessage.clear();	
		}
		if (adapter != null) {
			adapter.doFinish();
		}
		if (mRecMicToMp3 != null && mRecMicToMp3.isRecording()) {
    		mRecMicToMp3.stop();
    	}
		unregisterReceiver(chatReceiver);
		sound_pool.release();
		super.onDestroy();
	}
	
	/**
	 * Every result first dismisses the waiting dialog, then branches on the "type" and "state"
	 * values that MyHttpConnection places in the message bundle.
	 */
	public Handler handler = new Handler() {
		@Override
	     public void handleMessage(Message msg) {
	    	if(waitDlg != null){
	    		waitDlg.dismiss();
	    	}
	    	int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			switch(type){							
				// The text was already appended by sendChatMessage, so success only redraws the
				// list. The busy flag is released for every state.
				case MyHttpConnection.SendMessage:	// text message sent
					setThread_flag(false);
					if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER){
						Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
					}
					else if(state == MyHttpConnection.NET_RESULT_ERROR_CONTENT){

					}
					else if(state == MyHttpConnection.NET_RESULT_OK){
						adapter.notifyDataSetChanged();
					}
					break;
					
				case MyHttpConnection.GetMessagesWith:	// received message fetched
					setThread_flag(false);
					if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER){
						Toast.makeText(mContext, "网络错误请检查网络设置！", Toast.LENGTH_SHORT).show();
					}
					else if(state == MyHttpConnection.NET_RESULT_ERROR_CONTENT){	
					}
					else if(state == MyHttpConnection.NET_RESULT_OK){
						// The item is stamped with the device's current time, not a time taken
						// from the parsed JSON.
						MessageItem item = new MessageItem();
						item.setPropertys((JSONObject)JSONValue.parse(myglobal.recChatMessage));
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						item.setMsgDate(sdf.format(new Date()));
						
						arrayMessage.add(item);
						adapter.notifyDataSetChanged();
						scrollMyListViewToBottom();
					}
					break;
					
				case MyHttpConnection.UploadChatPicture :{	// picture uploaded
					setThread_flag(false);
					
					// Status and path are read from shared globals and reset to "" so a later
					// result cannot reuse them. "0" means the upload failed; "1" appends a picture
					// item whose content is the returned path.
					String uploadChatPictureStatus = myglobal.uploadChatPictureStatus;
					myglobal.uploadChatPictureStatus = "";
					if(uploadChatPictureStatus.equals("0")){
						Toast.makeText(mContext, "上传失败！", Toast.LENGTH_SHORT).show();
						setThread_flag(false);					
					}
					else if(uploadChatPictureStatus.equals("1")){
						String return_path = myglobal.uploadChatPictureFilePath;
						myglobal.uploadChatPictureFilePath = "";
						MessageItem item = new MessageItem();
						item.setSenderIdx(myglobal.user.getMemberIdx());
						item.setUserPhoto(myglobal.user.getMemberPhoto());
						item.setRecvIdx(selectedMemberIdx);
						
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						item.setMsgDate(sdf.format(new Date()));
						item.setFileType(MSG_TYPE_PICTURE);
						item.setMsgContent(return_path);
						
						synchronized (arrayMessage) {
							arrayMessage.add(item);	
						}
						adapter.notifyDataSetChanged();
						scrollMyListViewToBottom();
					}
					adapter.notifyDataSetChanged();
					break;
				}
				case MyHttpConnection.UploadChatVoice: {	// voice uploaded
					String uploadChatVoiceStatus = myglobal.uploadChatVoiceStatus;
					myglobal.uploadChatVoiceStatus = "";
					if(uploadChatVoiceStatus.equals("0")){
						Toast.makeText(mContext, "上传失败！", Toast.LENGTH_SHORT).show();
						setThread_flag(false);					
					}
					else if(uploadChatVoiceStatus.equals("1")){
						// Same flow as the picture upload, but the item is marked as voice. The
						// busy flag is released after either outcome.
						String return_path = myglobal.uploadChatVoiceFilePath;
						myglobal.uploadChatVoiceFilePath = "";
						MessageItem item = new MessageItem();
						item.setSenderIdx(myglobal.user.getMemberIdx());
						item.setUserPhoto(myglobal.user.getMemberPhoto());
						item.setRecvIdx(selectedMemberIdx);
						
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						item.setMsgDate(sdf.format(new Date()));
						item.setFileType(MSG_TYPE_VOICE);
						item.setMsgContent(return_path);
						
						synchronized (arrayMessage) {
							arrayMessage.add(item);	
						}
						adapter.notifyDataSetChanged();
						scrollMyListViewToBottom();
					}
					adapter.notifyDataSetChanged();
					setThread_flag(false);
					
					break;
				}
				// Each item from the page is inserted at index 0, so the page ends up above the
				// existing rows in reverse order. For example, [x] with page [a,b,c] becomes
				// [c,b,a,x]. The global list is cleared afterwards so the next page does not add
				// these items again.
				case MyHttpConnection.getChattingList:	// chat history page loaded
					setThread_flag(false);
					isNetCall = false;
					
					lvList.onRefreshComplete();					
					if(state == MyHttpConnection.NET_RESULT_ERROR_SERVER){
						Toast.makeText(mContext, "网络错误请检查网络设置。", Toast.LENGTH_SHORT).show();
						refresh_start = false;
					}
					else if(state == MyHttpConnection.NET_RESULT_ERROR_CONTENT){	
						refresh_start = false;
					}
					else if(state == MyHttpConnection.NET_RESULT_OK){
						// The server's flag decides whether a later pull may request another page.
						isMore = myglobal.isMoreChatting;
						
						// When refresh_start is set, the incoming page replaces the whole list and
						// paging restarts at 0.
						if (refresh_start) {
							refresh_start = false;
							arrayMessage.clear();
							page_no = 0;
						}				
						
						for (int i  = 0; i < myglobal.arrayChatting.size(); i++) {
							MessageItem item = myglobal.arrayChatting.get(i);
							arrayMessage.add(0, item);
						}
						
						myglobal.arrayChatting.clear();						
					}
					adapter.notifyDataSetChanged();
					break;
				case MyHttpConnection.PasteRefresh:
					// Rebuilds the field's text through GetSendText and puts the cursor back where
					// it was.
					String s = etContent.getText().toString();
					int pos = etContent.getSelectionStart();
					if(s.length()>0)
					{
						SpannableStringBuilder sb = myglobal.GetSendText(mContext,s);
						etContent.setText(sb);
						etContent.setSelection(pos);
					}
					break;
			}			
		}
	};  
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Tapping the full-size picture view hides it.
		case R.id.ivBigPic:
			imageLoader.displayImage("",
					(ImageView)findViewById(R.id.ivBigPic), 
					optionsNone1);
			
			(findViewById(R.id.ivBigPic)).setVisibility(View.GONE);
			break;
		// Toggles between text and voice input. Switching back to text restores send or attach
		// depending on whether the trimmed text is empty.
		case R.id.chatting_mode_btn:
			if (keyboard_mode) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				
				keyboard_mode = false;
				chatting_mode_btn.setBackgroundResource(R.drawable.selector_chat_text);
				chatting_bottom_panel.setVisibility(View.GONE);
				btnSend.setVisibility(View.GONE);
				etContent.setVisibility(View.GONE);
				voice_record_bt.setVisibility(View.VISIBLE); 
				
				chatting_attach_btn.setVisibility(View.VISIBLE);
			}
			else {				
				keyboard_mode = true;
				chatting_mode_btn.setBackgroundResource(R.drawable.selector_chat_voice);		
				etContent.setVisibility(View.VISIBLE);
				voice_record_bt.setVisibility(View.GONE); 
				
				if(etContent.getText().toString().trim().equals(""))
				{					
					btnSend.setVisibility(View.GONE);
					chatting_attach_btn.setVisibility(View.VISIBLE);
				}
				else
				{
					btnSend.setVisibility(View.VISIBLE);
					chatting_attach_btn.setVisibility(View.GONE);
				}		
			}
			break;
		// Switches to text mode, hides the keyboard and opens the emoticon panel.
		case R.id.btnEmoji:
			keyboard_mode = true;
			chatting_mode_btn.setBackgroundResource(R.drawable.selector_chat_voice);		
			etContent.setVisibility(View.VISIBLE);
			voice_record_bt.setVisibility(View.GONE); 
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			chatting_bottom_panel.setVisibility(View.VISIBLE);			
			break;	
		// Ignored while a request or recording holds the busy flag.
		case R.id.chatting_attach_btn:
			if (getThread_flag()) {
				return;
			}
			getPhotoFromCameraOrAlbum();
			keyboard_mode = true;
			chatting_mode_btn.setBackgroundResource(R.drawable.selector_chat_voice);		
			etContent.setVisibility(View.VISIBLE);
			voice_record_bt.setVisibility(View.GONE);
			chatting_bottom_panel.setVisibility(View.GONE);
			
			InputMethodManager imm1 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm1.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			break;
			
		case R.id.btnSend:
			if (getThread_flag()) {
				return;
			}
			// The flag is set before posting and released in handler's SendMessage case.
			setThread_flag(true);			
			InputMethodManager imm2 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);		
			sendChatMessage(etContent.getText().toString());
			break;	
		case R.id.btnPicture:
			if (getThread_flag()) {
				return;
			}
			getPhotoFromCameraOrAlbum();			
			break;
		case R.id.btnBack:{
			finish();
			break;
		}
		}		
		// Any clicked view that carries a tag is treated as a palette key. The delete tag removes
		// the last emoticon code or character; any other tag's text is appended and the cursor
		// moved to the end.
		if (v.getTag() == null) {
		}
		else {
			String sss = v.getTag().toString();
			String s = etContent.getText().toString();
			
			if(sss.equals(MyEmoticonPallete.DELETE_TAG)){
				if(s.length()>0)
				{
					sss = SetBackText(s);
					SpannableStringBuilder sb = myglobal.GetSendText(mContext,sss);
					etContent.setText(sb);
					etContent.setSelection(sb.length());
				}
			}
			else
			{				
				SpannableStringBuilder sb = myglobal.GetSendText(mContext,sss);				
				etContent.append(sb);
				// The new cursor position assumes the text went at the end: old length plus
				// appended length.
				etContent.setSelection(s.length()+sb.length());
			
			}
		}
	}
	
	/**
	 * Waits 200 ms so the list can lay out newly added rows before it selects the last one.
	 */
	private void scrollMyListViewToBottom() {
	    actualListView.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            actualListView.setSelection(adapter.getCount() - 1);
	        }
	    }, 200);
	}
	
	/**
	 * If the last four characters match an emoticon code, all four are removed; otherwise one
	 * character is. For example, "hi" followed by a 4-character code gives back "hi". The text
	 * must be non-empty, which the caller checks.
	 */
	public String SetBackText(String text)
	{
		boolean flg = false;
		if(text.length()>=4)
		{
			String temp = text.substring(text.length()-4);
			for(int i=0;i<emotAry.length;i++)
			{
				if(emotAry[i].equals(temp))
				{
					text = text.substring(0, text.length()-4);
					flg = true;
					break;
				}
			}
		}
		
		if(!flg)
		{				
			text = text.substring(0, text.length()-1);
		}
		
		return text;
	}
	
	/**
	 * Opens an action sheet offering two choices, 1000 and 1001. Its result comes back under
	 * request code 421.
	 */
	public void getPhotoFromCameraOrAlbum() {
		pic_count ++;
		removeFocus();
		Intent it = new Intent(this, ActionSheetActivity.class);
    	ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
    	actionList.add(new ActionItem(1000, "拍  照", 0));
		actionList.add(new ActionItem(1001, "选择本地图片", 1));
		it.putParcelableArrayListExtra("actionList", actionList);
		it.putExtra("actionList", actionList);
		startActivityForResult(it, 421);
	}
	
	public void removeFocus(){
		etContent.clearFocus();
	}
	/**
	 * Uses external storage when it is mounted and the app's files directory otherwise. The file
	 * is chosen only once per activity.
	 */
	public void createNewSrcFile() {
        if (mSrcFile == null) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mSrcFile = new File(Environment.getExternalStorageDirectory(),
                        "xuanshang_temp.jpg");
            } else {
                mSrcFile = new File(getFilesDir(), "xuanshang_temp.jpg");
            }
        }
    }
	/**
	 * Builds the name from the current count, then increments it; with pic_count at 1 the file is
	 * chat_pic1.jpg and the count becomes 2.
	 */
	public void createNewPictureDestFile() {
        mDestFile = new File(MyGlobal.cache_path,
                TEMP_PICTURE_FILE_NAME + pic_count + TEMP_PICTURE_FILE_EXT);
        pic_count ++;
    }
    
    /**
     * The output URI follows the same mounted check as createNewSrcFile, using the file itself or
     * the internal content provider. If no camera app handles the intent, the error is only
     * logged.
     */
    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            createNewSrcFile();
            Uri mImageCaptureUri = null;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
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
    
    /**
     * Opens the crop screen for a picture.
     * 
     * @param source the path of the image to crop
     * @param destination the path of the file where the cropped image will be
     *            stored
     */
    private void startCropImage(String source, String destination) {
        // Requests a 1:1 crop. The cropped file's path comes back as the "image-path" extra on
        // REQUEST_CODE_CROP_IMAGE.
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", source);
        intent.putExtra("scale", true);
        intent.putExtra("dest-path", destination);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("originalEnabled",true);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

   
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
                try {
                    createNewPictureDestFile();
                    startCropImage(mSrcFile.getPath(), mDestFile.getPath());
                } catch (Exception e) {
                    Log.e(TAG, "Error while creating temp file", e);
                }
            } else if (requestCode == REQUEST_CODE_GALLERY) {
            	try {
            		createNewPictureDestFile();
                    // The picked image is copied into a new destination file, and that file is
                    // then cropped in place, with source and destination the same path.
                    InputStream inputStream = getContentResolver().openInputStream(
                            data.getData());
                    FileOutputStream fileOutputStream = new FileOutputStream(mDestFile);
                    ImageUtil.copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();
                    startCropImage(mDestFile.getPath(), mDestFile.getPath());
                } catch (Exception e) {
                    Log.e(TAG, "Error while creating temp file", e);
                }
            } else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
                String path = data.getStringExtra("image-path");
                if (path != null) {
                    // The busy flag stays set until handler's UploadChatPicture case releases it.
                    setThread_flag(true);
                    sendChatPicture(path);
                }
            } else if (requestCode == 421) {
                // choice from the action sheet: 1000 camera, 1001 gallery
                int selected = data.getIntExtra("selected", 0);
                if (selected == 1000) {
                    takePicture();
                } else if (selected == 1001) {
                    openGallery();
                }
            }
        }
    }

	
	MyBroadcastReceiver chatReceiver;
	
	/**
	 * Receives TYPE_RECEIVE_CHAT broadcasts. Only a message from the open partner to this user
	 * triggers a fetch and lowers the stored unread count by one, after which GetNewCount is
	 * broadcast. The phone vibrates for every broadcast with a non-null action.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction()==null) {
				return;
			}
			
			String senderId = intent.getStringExtra("senderid");
			String recId = intent.getStringExtra("recvid");
			String msgId = intent.getStringExtra("msgid");
			// A missing sender becomes "" so the equals call below cannot throw.
			if (senderId == null) {
				senderId = "";
			}
			if (senderId.equals(selectedMemberIdx) && myglobal.user.getMemberIdx().equals(recId)) {
				getMessagesWith(msgId);
				int msgNewCount = Util.getIntFromString(myglobal.readHistory("msgNewCount"));
				msgNewCount --;
				myglobal.saveHistory("msgNewCount", Integer.toString(msgNewCount));
				
				context.sendBroadcast(new Intent(MyHttpConnection.GetNewCount));
			}

			Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern is a 0 ms wait, 200 ms on, 300 ms off and 500 ms on; -1 plays it once.
			long[] pattern = {0,200,300,500};
			vibe.vibrate(pattern, -1);
		}
	}
	/**
	 * The message is appended locally before the server replies. param4 is the index the new item
	 * takes; with 5 items it is 5.
	 */
	private void sendChatMessage (String message) {
		MyHttpConnection con = new MyHttpConnection();
		con.param4 = arrayMessage.size();
		RequestParams params = new RequestParams();
		params.put("senderid",myglobal.user.getMemberIdx());
		params.put("recvid",selectedMemberIdx);
		params.put("message",message);
		con.post(this, MyHttpConnection.SendMessage, params, handler);	
		
		MessageItem item = new MessageItem();
		
		item.setSenderIdx(myglobal.user.getMemberIdx());
		item.setUserPhoto(myglobal.user.getMemberPhoto());
		item.setRecvIdx(selectedMemberIdx);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		item.setMsgDate(sdf.format(new Date()));
		item.setFileType(MSG_TYPE_TEXT);
		item.setMsgContent(message);
		
		synchronized (arrayMessage) {
			arrayMessage.add(item);
		}
		
		// Clearing the text fires the watcher, which swaps send back to attach.
		etContent.setText("");
		adapter.notifyDataSetChanged();
		scrollMyListViewToBottom();
    }
	
	/**
	 * Uploads with kind "chartImage". If the file is missing, the exception is printed and the
	 * post goes out without it.
	 */
	private void sendChatPicture (String path) {
		RequestParams params = new RequestParams();
		params.put("userid",myglobal.user.getMemberIdx());
		params.put("personid", selectedMemberIdx);
		params.put("kind", "chartImage");
		try {
			params.put("uploadfile", new File(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		MyHttpConnection con = new MyHttpConnection();
		con.post(mContext, MyHttpConnection.UploadChatPicture, params, handler);
    }
	/**
	 * Sets the busy flag itself, then uploads the clip with kind "chartAudio". handler's
	 * UploadChatVoice case releases the flag.
	 */
	private void sendChatVoice (String path) {
		setThread_flag(true);
		RequestParams params = new RequestParams();
		params.put("userid",myglobal.user.getMemberIdx());
		params.put("personid", selectedMemberIdx);
		params.put("kind", "chartAudio");
		try {
			params.put("uploadfile", new File(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		MyHttpConnection con = new MyHttpConnection();
		con.post(mContext, MyHttpConnection.UploadChatVoice, params, handler);
    }
	
	/**
	 * Page size sent as viewCount.
	 */
	static final int VIEW_COUNT = 10;
	
	//pull to refresh
	int page_no = 0;
	boolean isMore = false;
	/**
	 * When true, the next successful page replaces the list.
	 */
	boolean refresh_start = false;
	
	/**
	 * True while a page request is in flight, which blocks further pulls.
	 */
	boolean isNetCall = false;
	
	private SoundPool sound_pool;
	private int sound_beep;
	boolean loaded = false;
	
	/**
	 * Volume is the current music volume divided by the maximum, for example 6/15 = 0.4, applied
	 * to both channels. The sound is skipped until the sample has loaded and played once at normal
	 * rate with priority 10.
	 */
	private void PlaySound () {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		float actVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume = actVolume / maxVolume;
		if (loaded) {
			sound_pool.play(sound_beep, volume, volume, 10, 0, 1f);
		}
	}
}
