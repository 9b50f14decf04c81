/*
 * Hold-to-record screen: pressing the button starts an MP3 recording into the cache "temp/"
 * folder. It also starts a worker thread that advances the elapsed time every 200 ms, samples the
 * amplitude and pings mRecordHandler, which redraws the time, progress bar and volume bar on the
 * UI thread. Releasing stops the recording. A take of at most MIN_TIME seconds is discarded with a
 * toast and the UI is reset; a longer one is returned to the caller as the "save_voice_name" extra
 * with RESULT_OK, and the activity finishes. Reaching MAX_TIME takes the same finishing path
 * through the handler. isRecording and mRecord_Time are shared between the worker thread and the
 * UI thread.
 */
package com.star.voicerecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.star.xuanshang.MyBaseActivity;
import com.star.xuanshang.R;

import org.selrivo.MyGlobal;
import org.selrivo.voice.RecMicToMp3;

public class VoiceRecorderActivity extends MyBaseActivity {
	private static final int MIN_TIME = 2;// 最小录音时间2秒
	private static final int MAX_TIME = 60;// 最大录音时间60秒
	private static final String VOICEFILE_PREFIX = "voice_record";

	String VOICEFILE = VOICEFILE_PREFIX;

	public final int START_RECORD = 2000;
	public final int CANCEL_RECORD = 2002;
	public final int CLOSE_RECORD = 2003;

	public final long RECORDING_TIMER_INTERVAL = 150;
	public final long RECORDING_CLOSE_DELAY = 1000;

	// 最小最大声音时候的占位
	private int mMINVolume;
	/**
	 * Both are pixel sizes computed in init from 4.5 dp and 65 dp. mMINVolume is the height of one
	 * volume step, and mMAXVolume is the height used above an amplitude of 28000.
	 */
	private int mMAXVolume;

	// 录音相关GUI
	private LinearLayout mParent;
	private Button mRecord;
	private RelativeLayout mRecordLayout;// 录制信息
	private TextView mRecordTime;// 录制的时间
	private ProgressBar mRecordProgressBar;
	private ImageView mRecordVolume;// 录音音量

	private ImageView mRecordLight_1;
	private ImageView mRecordLight_2;
	private ImageView mRecordLight_3;
	private Animation mRecordLight_1_Animation;// 动画
	private Animation mRecordLight_2_Animation;
	private Animation mRecordLight_3_Animation;

	/**
	 * Written by the worker thread after each sample and read by mRecordHandler when it redraws.
	 */
	private double mRecord_Volume;// 录音音量大小
	/**
	 * Seconds elapsed, raised by 0.2 after each 200 ms sleep on the worker thread.
	 */
	private volatile float mRecord_Time;// 录音时间

	// 录音相关
	private RecMicToMp3 mRecMicToMp3 = null;
	private String mStrRecordingFile = "";
	/**
	 * The worker loop runs only while this is true, and both the release path and the MAX_TIME
	 * path clear it.
	 */
	volatile boolean isRecording = false;

	// 录音动画
	Handler mRecordLightHandler = new Handler() {
		// Messages 0 to 2 each start one light, but only while still recording, so a delayed
		// message that arrives after release does nothing. Message 3 cancels and hides each light
		// whose animation has been created.
		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				if (isRecording) {
					mRecordLight_1.setVisibility(View.VISIBLE);
					mRecordLight_1_Animation = AnimationUtils.loadAnimation(
							VoiceRecorderActivity.this, R.anim.voice_anim);
					mRecordLight_1.setAnimation(mRecordLight_1_Animation);
					mRecordLight_1_Animation.startNow();
				}
				break;
			case 1:
				if (isRecording) {
					mRecordLight_2.setVisibility(View.VISIBLE);
					mRecordLight_2_Animation = AnimationUtils.loadAnimation(
							VoiceRecorderActivity.this, R.anim.voice_anim);
					mRecordLight_2.setAnimation(mRecordLight_2_Animation);
					mRecordLight_2_Animation.startNow();
				}
				break;
			case 2:
				if (isRecording) {
					mRecordLight_3.setVisibility(View.VISIBLE);
					mRecordLight_3_Animation = AnimationUtils.loadAnimation(
							VoiceRecorderActivity.this, R.anim.voice_anim);
					mRecordLight_3.setAnimation(mRecordLight_3_Animation);
					mRecordLight_3_Animation.startNow();
				}
				break;

			case 3:
				// An animation is null until its delayed start message has run, so a light that
				// never started is skipped.
				if (mRecordLight_1_Animation != null) {
					mRecordLight_1.clearAnimation();
					mRecordLight_1_Animation.cancel();
					mRecordLight_1.setVisibility(View.GONE);
				 
				}
				if (mRecordLight_2_Animation != null) {
					mRecordLight_2.clearAnimation();
					mRecordLight_2_Animation.cancel();
					mRecordLight_2.setVisibility(View.GONE);
				}
				if (mRecordLight_3_Animation != null) {
					mRecordLight_3.clearAnimation();
					mRecordLight_3_Animation.cancel();
					mRecordLight_3.setVisibility(View.GONE);
				}
				break;

			default:
				break;

			}
		}
	};

	// 录音handle
	Handler mRecordHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				mRecordProgressBar.setProgress((int) mRecord_Time);
				mRecordTime.setText((int) mRecord_Time + "″");
				ViewGroup.LayoutParams lp = mRecordVolume.getLayoutParams();
				// Amplitude maps to 1 to 13 steps of mMINVolume, with thresholds that roughly
				// double. For example, 1000 falls in 800–1600, giving 4 steps, which is 18 dp.
				// Above 28000 the full mMAXVolume is used, and a value exactly on a threshold
				// matches no branch, so the height stays as it was.
				if (mRecord_Volume < 200.0) {
					lp.height = mMINVolume * 1;
				} else if (mRecord_Volume > 200.0 && mRecord_Volume < 400) {
					lp.height = mMINVolume * 2;
				} else if (mRecord_Volume > 400.0 && mRecord_Volume < 800) {
					lp.height = mMINVolume * 3;
				} else if (mRecord_Volume > 800.0 && mRecord_Volume < 1600) {
					lp.height = mMINVolume * 4;
				} else if (mRecord_Volume > 1600.0 && mRecord_Volume < 3200) {
					lp.height = mMINVolume * 5;
				} else if (mRecord_Volume > 3200.0 && mRecord_Volume < 5000) {
					lp.height = mMINVolume * 6;
				} else if (mRecord_Volume > 5000.0 && mRecord_Volume < 7000) {
					lp.height = mMINVolume * 7;
				} else if (mRecord_Volume > 7000.0 && mRecord_Volume < 10000) {
					lp.height = mMINVolume * 8;
				} else if (mRecord_Volume > 10000.0 && mRecord_Volume < 14000) {
					lp.height = mMINVolume * 9;
				} else if (mRecord_Volume > 14000.0 && mRecord_Volume < 17000) {
					lp.height = mMINVolume * 10;
				} else if (mRecord_Volume > 17000.0 && mRecord_Volume < 20000) {
					lp.height = mMINVolume * 11;
				} else if (mRecord_Volume > 20000.0 && mRecord_Volume < 24000) {
					lp.height = mMINVolume * 12;
				} else if (mRecord_Volume > 24000.0 && mRecord_Volume < 28000) {
					lp.height = mMINVolume * 13;
				} else if (mRecord_Volume > 28000.0) {
					lp.height = mMAXVolume;
				}
				mRecordVolume.setLayoutParams(lp);
				break;
			case 0:
				// The worker keeps sending 0 until this flag clears, so the guard lets only the
				// first message stop the recording and finish the activity.
				if (isRecording) {
					stopRecordLightAnimation();
					isRecording = false;
					mRecMicToMp3.stop();
					mRecord_Volume = 0.0;
					mRecordLayout.setVisibility(View.GONE);
					mRecord.setVisibility(View.GONE);
					Intent intent = getIntent();
					// Only the bare file name is returned; the file itself sits under
					// MyGlobal.cache_path plus "temp/".
					intent.putExtra("save_voice_name", mStrRecordingFile);
					VoiceRecorderActivity.this.setResult(Activity.RESULT_OK, intent);
					VoiceRecorderActivity.this.finish();
				}
				break;
			}
		}
	};

	/**
	 * Views are bound before the listener is attached because the listener captures mRecord. The
	 * sizes from init are needed only once redrawing starts.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.voice_recorder_activity);

		initView();
		setListener();
		init();
	}

	private void initView() {
		mParent = (LinearLayout) findViewById(R.id.voice_parent);

		mRecord = (Button) findViewById(R.id.voice_record_btn);

		mRecordLayout = (RelativeLayout) findViewById(R.id.voice_record_layout);
		mRecordVolume = (ImageView) findViewById(R.id.voice_recording_volume);

		mRecordLight_1 = (ImageView) findViewById(R.id.voice_recordinglight_1);
		mRecordLight_2 = (ImageView) findViewById(R.id.voice_recordinglight_2);
		mRecordLight_3 = (ImageView) findViewById(R.id.voice_recordinglight_3);

		mRecordTime = (TextView) findViewById(R.id.voice_record_time);
		mRecordProgressBar = (ProgressBar) findViewById(R.id.voice_record_progressbar);
	}

	private void setListener() {
		mRecord.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A second press while recording is ignored.
					if (!isRecording) {

						startRecordLightAnimation();
						// The flag must be set before the thread starts, or its while loop would
						// exit at once.
						isRecording = true;
						recordingVoice(START_RECORD);
						new Thread(new Runnable() {
							@Override
							public void run() {
								mRecord_Time = 0;
								while (isRecording) {
									// Once MAX_TIME is reached, the thread sends 0 on every pass,
									// without sleeping, until the UI thread clears isRecording.
									if (mRecord_Time >= MAX_TIME) {
										mRecordHandler
												.sendEmptyMessage(0);
									} else {
										try {
											Thread.sleep(200);
											mRecord_Time += 0.2;
											// Checked again after the sleep so the amplitude is
											// not read from a recorder that a release has just
											// stopped.
											if (isRecording) {
												// 录音时，获得音量
												mRecord_Volume = mRecMicToMp3
														.getAmplitude();
												mRecordHandler
														.sendEmptyMessage(1);
											}

										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}).start();
					}
					break;
				// A cancelled gesture is handled exactly like lifting the finger.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					if (isRecording) {
						stopRecordLightAnimation();
						isRecording = false;
						mRecMicToMp3.stop();
						mRecord_Volume = 0.0;
						// A take of exactly MIN_TIME seconds also counts as too short. The
						// recording has already been stopped, and the time, progress and volume
						// bar are reset so another press starts clean.
						if (mRecord_Time <= MIN_TIME) {
							Toast.makeText(VoiceRecorderActivity.this,
									"录音时间过短", Toast.LENGTH_SHORT).show();
							isRecording = false;
							mRecord_Time = 0;
							mRecordTime.setText("0″");
							mRecordProgressBar.setProgress(0);
							ViewGroup.LayoutParams lp = mRecordVolume
									.getLayoutParams();
							lp.height = 0;
							mRecordVolume.setLayoutParams(lp);
						} else {
							Intent intent = getIntent();
							intent.putExtra("save_voice_name", mStrRecordingFile);
							VoiceRecorderActivity.this.setResult(
									Activity.RESULT_OK, intent);
							VoiceRecorderActivity.this.finish();
						}
					}

					break;
				}
				// Returning false leaves the event to the Button's own touch handling as well.
				return false;
			}
		});
	}

	private void init() {
		// Dips are converted to pixels and truncated. For example, at density 2.0 this gives 9 px
		// per step and 130 px maximum.
		mMINVolume = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, (float) 4.5, getResources()
						.getDisplayMetrics());
		mMAXVolume = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, (float) 65,
				getResources().getDisplayMetrics());
	}

	/**
	 * The three lights come on at 0, 1 and 2 seconds after the press.
	 */
	private void startRecordLightAnimation() {
		mRecordLightHandler.sendEmptyMessageDelayed(0, 0);
		mRecordLightHandler.sendEmptyMessageDelayed(1, 1000);
		mRecordLightHandler.sendEmptyMessageDelayed(2, 2000);
	}

	private void stopRecordLightAnimation() {
		mRecordLightHandler.sendEmptyMessage(3);
	}

	@Override
	public void onClick(View arg0) {

	}

	// 录音
	private void recordingVoice(int state) {
		// Only START_RECORD does anything; any other state is ignored.
		if (state == START_RECORD) {
			String strDate = String.format("%d", System.currentTimeMillis());
			// The name is the prefix, the current time in milliseconds and ".mp3".
			mStrRecordingFile = VOICEFILE_PREFIX + strDate + ".mp3";
			mRecMicToMp3 = new RecMicToMp3(MyGlobal.cache_path + "temp/"
					+ mStrRecordingFile, 8000);

			mRecMicToMp3.setHandle(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// The start and stop notifications need no action; any other message from the
					// recorder is treated as a failure and shown as a toast.
					switch (msg.what) {
					case RecMicToMp3.MSG_REC_STARTED:
					case RecMicToMp3.MSG_REC_STOPPED:
						break;
					default:
						// 录音失败
						Toast.makeText(VoiceRecorderActivity.this, "不能录音！",
								Toast.LENGTH_SHORT).show();

						Message.obtain().what = CANCEL_RECORD;
						break;
					}
				}
			});
			// Started after the handler is attached so that an immediate failure still reaches the
			// toast.
			mRecMicToMp3.start();
		}
	}

}
