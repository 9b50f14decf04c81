/*
 * Plays one voice clip at a time with MediaPlayer and sends the handler an empty message with what
 * 0 when the clip ends or fails. Each playSound first releases the previous player. Local paths
 * are prepared and started at once; http and https URLs are prepared in the background and started
 * in onPrepared.
 */
package org.selrivo.voice;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

/**
 * 播放语音 (本地文件或 http 地址). 播放结束或出错时给 handler 发消息.
 */
public class VoicePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener
{
	private static final String TAG = "VoicePlayer";

	private Handler mHandler;
	private MediaPlayer mPlayer = null;

	public VoicePlayer(Handler onComplete)
	{
		mHandler = onComplete;
	}

	public void playSound(String pathOrUrl)
	{
		release();
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		try {
			mPlayer.setDataSource(pathOrUrl);
			if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
				mPlayer.prepareAsync();
			} else {
				mPlayer.prepare();
				mPlayer.start();
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot play " + pathOrUrl, e);
			release();
			notifyDone();
		}
	}

	/**
	 * Releasing here sends no message, so the handler hears nothing about a clip stopped this way.
	 */
	public void pauseSound()
	{
		release();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Callbacks from a player that a later playSound has already replaced are ignored, so an
		// old clip can neither start nor report done.
		if (mp == mPlayer) {
			mp.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp == mPlayer) {
			release();
			notifyDone();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.e(TAG, "error " + what + ", " + extra);
		if (mp == mPlayer) {
			release();
			notifyDone();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void release()
	{
		if (mPlayer != null) {
			try {
				// stop throws IllegalStateException on a player that is not yet prepared; the
				// exception is swallowed so that release still runs.
				mPlayer.stop();
			} catch (IllegalStateException e) {
			}
			mPlayer.release();
			mPlayer = null;
		}
	}

	private void notifyDone()
	{
		if (mHandler != null) {
			mHandler.sendEmptyMessage(0);
		}
	}
}
