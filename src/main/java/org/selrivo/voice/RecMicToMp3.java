/*
 * Records mono 16-bit PCM from the microphone on a background thread and encodes it to an MP3 file
 * as it records. start launches the worker, which opens the file and starts AudioRecord. It then
 * loops, reading, measuring the peak level and encoding, until mIsRecording goes false. stop
 * clears that flag and waits briefly for the file to be finished. Progress and errors reach the
 * caller as empty messages on the Handler passed to setHandle.
 */
package org.selrivo.voice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * 从麦克风录音 (单声道 16位 PCM) 并编码为 MP3 文件.
 * 编码用 jump3r (LAME 的纯 Java 移植), 直接用 de.sciss.jump3r.mp3 的类,
 * 不用 lowlevel.LameEncoder (它需要 Android 没有的 javax.sound.sampled).
 */
public class RecMicToMp3
{
	private static final String TAG = "RecMicToMp3";

	public static final int MSG_REC_STARTED = 0;
	public static final int MSG_REC_STOPPED = 1;
	public static final int MSG_ERROR_GET_MIN_BUFFERSIZE = 2;
	public static final int MSG_ERROR_CREATE_FILE = 3;
	public static final int MSG_ERROR_REC_START = 4;
	public static final int MSG_ERROR_AUDIO_RECORD = 5;
	public static final int MSG_ERROR_AUDIO_ENCODE = 6;
	public static final int MSG_ERROR_WRITE_FILE = 7;
	public static final int MSG_ERROR_CLOSE_FILE = 8;

	/**
	 * Passed to LAME as a constant bitrate.
	 */
	private static final int MP3_BITRATE = 32;	// kbps

	private String mFilePath;
	private int mSampleRate;
	private Handler mHandler = null;
	private Thread mThread = null;
	/**
	 * Both fields are written by the recording thread and read from other threads, hence volatile.
	 */
	private volatile boolean mIsRecording = false;
	private volatile int mAmplitude = 0;

	public RecMicToMp3(String filePath, int sampleRate)
	{
		mFilePath = filePath;
		mSampleRate = sampleRate;
	}

	public void setHandle(Handler handler)
	{
		mHandler = handler;
	}

	public boolean isRecording()
	{
		return mIsRecording;
	}

	/** 最近一段PCM的峰值 (0..32767) */
	public int getAmplitude()
	{
		return mAmplitude;
	}

	public void start()
	{
		// A start while already recording is ignored instead of launching another worker.
		if (mIsRecording) {
			return;
		}
		mIsRecording = true;
		mAmplitude = 0;
		mThread = new Thread() {
			@Override
			public void run() {
				record();
			}
		};
		mThread.start();
	}

	/** 停止录音, 等文件写完 */
	public void stop()
	{
		mIsRecording = false;
		Thread t = mThread;
		// The join is skipped on the worker itself, which would otherwise wait out the whole
		// timeout. The wait is capped at 2 s, so the file may still be open when stop returns.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
			}
		}
	}

	private void record()
	{
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Failures here and at file creation return before the try block. The caller then gets
		// only the error message, with no MSG_REC_STOPPED.
		if (minBufferSize <= 0) {
			fail(MSG_ERROR_GET_MIN_BUFFERSIZE);
			return;
		}

		FileOutputStream output;
		try {
			File file = new File(mFilePath);
			// Missing parent folders are created, so a path inside a new folder can still be
			// opened.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			output = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "cannot create " + mFilePath, e);
			fail(MSG_ERROR_CREATE_FILE);
			return;
		}

		AudioRecord audioRecord = null;
		Mp3Encoder encoder = null;
		boolean ok = true;
		try {
			// The recorder's buffer is four times the minimum, giving headroom when the loop is
			// slow to read.
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 4);
			// Returns inside the try still run the finally block, so these failures are followed
			// by cleanup and MSG_REC_STOPPED.
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				fail(MSG_ERROR_REC_START);
				return;
			}
			audioRecord.startRecording();
			if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				fail(MSG_ERROR_REC_START);
				return;
			}

			encoder = new Mp3Encoder(mSampleRate, MP3_BITRATE);
			if (!encoder.isReady()) {
				fail(MSG_ERROR_AUDIO_ENCODE);
				return;
			}

			// minBufferSize is in bytes and each sample takes 2 bytes; for example, 3584 bytes
			// gives 1792 samples per read.
			short[] buffer = new short[minBufferSize / 2];
			int[] pcm = new int[buffer.length];
			// Sized by LAME's worst-case rule of 1.25 × samples + 7200 bytes. With 1792 samples
			// that is 2240 + 7200 = 9440 bytes.
			byte[] mp3buffer = new byte[(int) (7200 + buffer.length * 1.25)];

			send(MSG_REC_STARTED);

			while (mIsRecording) {
				int readSize = audioRecord.read(buffer, 0, buffer.length);
				if (readSize < 0) {
					fail(MSG_ERROR_AUDIO_RECORD);
					ok = false;
					break;
				}
				// A zero-length read is skipped rather than passed to the encoder.
				if (readSize == 0) {
					continue;
				}

				int peak = 0;
				for (int i = 0; i < readSize; i++) {
					// Example: -32768 becomes 32768, one above Short.MAX_VALUE, which is why the
					// stored peak is capped.
					int s = buffer[i] < 0 ? -buffer[i] : buffer[i];
					if (s > peak) {
						peak = s;
					}
					// Example: a sample of 16384 becomes 1073741824, the same fraction of full
					// scale within the int range.
					pcm[i] = buffer[i] << 16;
				}
				mAmplitude = Math.min(peak, Short.MAX_VALUE);

				// A positive result is the number of MP3 bytes ready in mp3buffer. Zero means the
				// encoder is still collecting input.
				int encResult = encoder.encode(pcm, readSize, mp3buffer);
				if (encResult < 0) {
					fail(MSG_ERROR_AUDIO_ENCODE);
					ok = false;
					break;
				}
				if (encResult > 0) {
					try {
						output.write(mp3buffer, 0, encResult);
					} catch (IOException e) {
						fail(MSG_ERROR_WRITE_FILE);
						ok = false;
						break;
					}
				}
			}

			// The encoder is flushed only after a clean stop, so its buffered frames reach the
			// file. After an error, the partial file is just closed.
			if (ok) {
				int flushResult = encoder.flush(mp3buffer);
				if (flushResult > 0) {
					try {
						output.write(mp3buffer, 0, flushResult);
					} catch (IOException e) {
						fail(MSG_ERROR_WRITE_FILE);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "record failed", e);
			fail(MSG_ERROR_REC_START);
		} finally {
			// Cleanup stops and releases the recorder, frees the encoder, closes the file, then
			// reports MSG_REC_STOPPED. If recording never started, stop throws and that is
			// ignored.
			if (audioRecord != null) {
				try {
					audioRecord.stop();
				} catch (IllegalStateException e) {
				}
				audioRecord.release();
			}
			if (encoder != null) {
				encoder.close();
			}
			try {
				output.close();
			} catch (IOException e) {
				fail(MSG_ERROR_CLOSE_FILE);
			}
			// Resetting here lets start be called again after a stop or a failure.
			mIsRecording = false;
			mAmplitude = 0;
			send(MSG_REC_STOPPED);
		}
	}

	/**
	 * Clearing the flag ends a running loop and releases a caller waiting in stop.
	 */
	private void fail(int what)
	{
		mIsRecording = false;
		send(what);
	}

	private void send(int what)
	{
		if (mHandler != null) {
			mHandler.sendEmptyMessage(what);
		}
	}

	/** jump3r 编码器, 和 LameEncoder 内部一样把各模块连起来 */
	private static class Mp3Encoder
	{
		private Lame mLame;
		private LameGlobalFlags mFlags;
		private boolean mReady;

		Mp3Encoder(int sampleRate, int bitrate)
		{
			mLame = new Lame();
			GainAnalysis ga = new GainAnalysis();
			BitStream bs = new BitStream();
			Presets p = new Presets();
			QuantizePVT qupvt = new QuantizePVT();
			Quantize qu = new Quantize();
			VBRTag vbr = new VBRTag();
			Version ver = new Version();
			ID3Tag id3 = new ID3Tag();
			Reservoir rv = new Reservoir();
			Takehiro tak = new Takehiro();
			MPGLib mpg = new MPGLib();
			Interface intf = new Interface();
			Common common = new Common();

			// jump3r's parts reach each other through these setModules references, so every part
			// built above is wired here before lame_init is called.
			mLame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
			bs.setModules(ga, mpg, ver, vbr);
			id3.setModules(bs, ver);
			p.setModules(mLame);
			qu.setModules(bs, rv, qupvt, tak);
			qupvt.setModules(tak, rv, mLame.enc.psy);
			rv.setModules(bs);
			tak.setModules(qupvt);
			vbr.setModules(mLame, bs, ver);
			mpg.setModules(intf, common);
			intf.setModules(vbr, common);

			mFlags = mLame.lame_init();
			mFlags.num_channels = 1;
			mFlags.in_samplerate = sampleRate;
			mFlags.out_samplerate = sampleRate;
			mFlags.mode = MPEGMode.MONO;
			mFlags.brate = bitrate;
			// LAME quality runs from 0 to 9, where lower is slower and better.
			mFlags.quality = 7;
			id3.id3tag_init(mFlags);
			// Off, so the encoder adds no ID3 tag of its own.
			mFlags.write_id3tag_automatic = false;
			// A negative result from lame_init_params marks the encoder unusable, and record
			// reports that as MSG_ERROR_AUDIO_ENCODE.
			mReady = mLame.lame_init_params(mFlags) >= 0;
		}

		boolean isReady()
		{
			return mReady;
		}

		/** pcm: 16位样本左移16位 (jump3r 的 int 满量程) */
		int encode(int[] pcm, int samples, byte[] mp3buf)
		{
			// The same array is passed as both left and right input; with one channel set, only
			// the first is used.
			return mLame.lame_encode_buffer_int(mFlags, pcm, pcm, samples, mp3buf, 0, mp3buf.length);
		}

		int flush(byte[] mp3buf)
		{
			return mLame.lame_encode_flush(mFlags, mp3buf, 0, mp3buf.length);
		}

		void close()
		{
			mLame.lame_close(mFlags);
		}
	}
}
