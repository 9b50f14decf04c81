/*
 * Tests task publishing across two pages: page one takes the title, details and attached files;
 * page two takes the type, reward, headcount and deadline. Finally the server's stored task is
 * read back through the API. Each activity started for a result is answered by hand, in the order
 * the screen starts it. choose finds the open action sheet, clicks the button whose text matches,
 * lets the sheet close, and returns its result to the opener. The microphone is replaced with a
 * ShadowAudioRecord source, which microphoneBack removes after every test. Uploads are verified by
 * downloading each stored file and checking its first bytes.
 */
package com.star.xuanshang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.star.dlg.TransQuestionDialog;
import com.star.voicerecorder.VoiceRecorderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PublishTest extends AppTestBase {

	@After
	public void microphoneBack() {
		// Removes the sleeping audio source so it cannot affect later tests.
		ShadowAudioRecord.clearSource();
	}

	/** Answers the action sheet the screen just opened with the button titled choice. */
	private void choose(Activity from, String choice) {
		Intent req = nextStarted(ActionSheetActivity.class);
		ActionSheetActivity sheet = launch(ActionSheetActivity.class, req);
		LinearLayout buttons = sheet.findViewById(R.id.contentLayout);
		// Every button with matching text is clicked; if none matches, nothing is clicked and the
		// finishing assert below fails.
		for (int i = 0; i < buttons.getChildCount(); i++) {
			TextView b = buttons.getChildAt(i).findViewById(R.id.btnSelect);
			if (b.getText().toString().equals(choice)) b.performClick();
		}
		// Advances the main looper by one simulated second so that any delayed close of the sheet
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(sheet.isFinishing());
		shadowOf(from).receiveResult(req, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
	}

	private void addFile(fabuPage1Activity page1, String choice) {
		GridView gv = page1.findViewById(R.id.gvFiles);
		// The grid always holds one extra cell after the attached files, and the last position is
		// the one tapped to add a file; with no files, the count is 1 and the index is 0.
		int last = gv.getAdapter().getCount() - 1;
		// Position and id are both passed as the last index, and no view is needed.
		gv.performItemClick(null, last, last);
		choose(page1, choice);
	}

	private void png(OutputStream out) throws Exception {
		// A try-with-resources block on the passed stream closes it here, so callers hand the
		// stream over and must not reuse it.
		try (out) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void press(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// Builds a touch at (1,1) with equal down and event times and no meta state, then idles
		// the main looper so the handlers it posts run.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the date picker, turns the year by delta and saves. */
	private void pickYear(fabuPage2Activity page2, int delta) {
		click(page2, R.id.etEndTimeKSW);
		TransQuestionDialog dlg = (TransQuestionDialog) ShadowDialog.getLatestDialog();
		// The year is set relative to the current year, so a delta of -1 always lands in the past
		// and +1 in the future, whatever the date.
		dlg.npYear.setValue(Calendar.getInstance().get(Calendar.YEAR) + delta);
		dlg.findViewById(R.id.btn_ok_alert).performClick();
	}

	@Test
	public void publishWithPicturesAndVoiceReachesOtherUsers() throws Exception {
		String me = loginAs("bob", "pw1");
		String other = register("eve", "pw2");
		Intent it = new Intent(RuntimeEnvironment.getApplication(), fabuPage1Activity.class).putExtra("type", "new");
		fabuPage1Activity page1 = launch(fabuPage1Activity.class, it);
		click(page1, R.id.btnOKKSW);
		// An empty title is refused before anything else happens.
		assertEquals("请输入标题!", ShadowToast.getTextOfLatestToast());
		type(page1, R.id.etXuanshangTitleKSW, "搬家");
		type(page1, R.id.etXuanshangContentKSW, "周六上午");

		// camera: the camera app writes the picture where it was told
		addFile(page1, "拍  照");
		Intent cam = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The PNG is written to the Uri the screen placed in EXTRA_OUTPUT, and RESULT_OK comes
		// with no data, because the screen reads the picture from that location.
		png(page1.getContentResolver().openOutputStream(out));
		shadowOf(page1).receiveResult(cam, Activity.RESULT_OK, null);

		// gallery: a picked file
		addFile(page1, "选择本地图片");
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = new File(page1.getFilesDir(), "picked.png");
		png(new FileOutputStream(picked));
		shadowOf(page1).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		// voice: too short, then held three seconds (the microphone gives silence in real time)
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Each read sleeps n/8 ms and reports all n samples, leaving the buffer as it was; for
			// example, a 1600-sample read takes 200 ms, so recording time advances on the wall
			// clock. An interrupted read reports 0 samples.
			public int readInShortArray(short[] b, int off, int n, boolean blocking) {
				try {
					Thread.sleep(n / 8);
				} catch (InterruptedException e) {
					return 0;
				}
				return n;
			}
		});
		addFile(page1, "语音");
		Intent rec = nextStarted(VoiceRecorderActivity.class);
		VoiceRecorderActivity voice = launch(VoiceRecorderActivity.class, rec);
		View btn = voice.findViewById(R.id.voice_record_btn);
		press(btn, MotionEvent.ACTION_DOWN);
		// A press released at once gives the too-short toast and no file.
		press(btn, MotionEvent.ACTION_UP);
		assertEquals("录音时间过短", ShadowToast.getTextOfLatestToast());
		press(btn, MotionEvent.ACTION_DOWN);
		// The button is held while real time passes, until the progress bar reaches 3.
		waitFor("three seconds", () -> ((ProgressBar) voice.findViewById(R.id.voice_record_progressbar)).getProgress() >= 3);
		press(btn, MotionEvent.ACTION_UP);
		assertTrue(voice.isFinishing());
		shadowOf(page1).receiveResult(rec, shadowOf(voice).getResultCode(), shadowOf(voice).getResultIntent());
		// Four cells means three attached files plus the add cell.
		assertEquals(4, ((GridView) page1.findViewById(R.id.gvFiles)).getAdapter().getCount());

		click(page1, R.id.btnOKKSW);
		fabuPage2Activity page2 = launch(fabuPage2Activity.class, nextStarted(fabuPage2Activity.class));
		click(page2, R.id.spTypeKSW);
		// Tapping the type field opens a popup, and tvPop1 is its first option.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.tvPop1).performClick();
		assertEquals("多人悬赏", text(page2, R.id.spTypeKSW));
		type(page2, R.id.etTargetMoneyKSW, "20");
		type(page2, R.id.etNeedMansKSW, "3");
		// The total is the reward times the headcount: 20 x 3 = 60.
		assertEquals("60", text(page2, R.id.tvTotalMoney));
		pickYear(page2, -1);
		assertEquals("不能选择现在以前的日期!", ShadowToast.getTextOfLatestToast());
		pickYear(page2, 1);
		// The chosen deadline text is kept because the server stores it with ":00" appended.
		String end = text(page2, R.id.etEndTimeKSW);
		click(page2, R.id.btnFabuKSW);

		waitFor("published", () -> page2.isFinishing());
		assertTrue(ShadowToast.showedToast("悬赏发布成功！"));
		assertTrue(page1.isFinishing());
		// Queried as the other user, so it shows that the task reaches someone other than its
		// author; exactly one task must exist.
		JSONArray all = (JSONArray) api("getAllProjects", "userid", other, "pageNum", "0", "viewCount", "10").get("result");
		assertEquals(1, all.size());
		JSONObject task = (JSONObject) all.get(0);
		assertEquals("搬家", task.get("title"));
		assertEquals("20", task.get("money"));
		assertEquals("3", task.get("regularNum"));
		assertEquals(end + ":00", task.get("endTime"));
		assertEquals(me, task.get("makeUserid"));
		// Files upload after the task is published, so this polls until all three file records
		// exist.
		waitFor("uploads", () -> ((JSONArray) api("getFiles", "proid", (String) task.get("proid")).get("result")).size() == 3);
		List<String> types = new ArrayList<>();
		for (Object o : (JSONArray) api("getFiles", "proid", (String) task.get("proid")).get("result")) {
			JSONObject f = (JSONObject) o;
			byte[] b = new URL(backend.baseUrl() + "files/project/" + f.get("fileUrl")).openStream().readAllBytes();
			// 0x89 followed by 'P' starts a PNG signature; 0xFF followed by a byte whose top three
			// bits are set is an MPEG audio frame sync. Anything else is tagged "?".
			types.add(f.get("fileType") + (b[0] == (byte) 0x89 && b[1] == 'P' ? " png" : (b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0 ? " mp3" : " ?"));
		}
		// Sorting removes any dependence on upload order before the list is compared.
		Collections.sort(types);
		assertEquals("[Audio mp3, Image png, Image png]", types.toString());
	}

	@Test
	public void aVoiceHeldToTheLimitIsKept() throws Exception {
		loginAs("bob", "pw1");
		fabuPage1Activity page1 = launch(fabuPage1Activity.class,
				new Intent(RuntimeEnvironment.getApplication(), fabuPage1Activity.class).putExtra("type", "new"));
		addFile(page1, "语音");
		Intent rec = nextStarted(VoiceRecorderActivity.class);
		VoiceRecorderActivity voice = launch(VoiceRecorderActivity.class, rec);
		press(voice.findViewById(R.id.voice_record_btn), MotionEvent.ACTION_DOWN);
		// Reads the recorder's private elapsed-time field by reflection.
		Field time = VoiceRecorderActivity.class.getDeclaredField("mRecord_Time");
		time.setAccessible(true);
		waitFor("the limit", () -> {
			try {
				// The field is set again on every poll until the recorder finishes on its own.
				time.setFloat(voice, 60); // as if the button had been held a minute
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			return voice.isFinishing();
		});
		assertEquals(Activity.RESULT_OK, shadowOf(voice).getResultCode());
		shadowOf(page1).receiveResult(rec, shadowOf(voice).getResultCode(), shadowOf(voice).getResultIntent());
		// Two cells means the one recording was kept, plus the add cell.
		assertEquals(2, ((GridView) page1.findViewById(R.id.gvFiles)).getAdapter().getCount());
	}

	@Test
	public void pageTwoAsksForMoneyLocksFreeTasksAndTheServerRefusesANowDeadline() {
		loginAs("bob", "pw1");
		fabuPage1Activity page1 = launch(fabuPage1Activity.class,
				new Intent(RuntimeEnvironment.getApplication(), fabuPage1Activity.class).putExtra("type", "new"));
		type(page1, R.id.etXuanshangTitleKSW, "搬家");
		click(page1, R.id.btnOKKSW);
		assertEquals("请输入详细说明!", ShadowToast.getTextOfLatestToast());
		type(page1, R.id.etXuanshangContentKSW, "周六上午");
		click(page1, R.id.btnOKKSW);
		fabuPage2Activity page2 = launch(fabuPage2Activity.class, nextStarted(fabuPage2Activity.class));
		click(page2, R.id.btnFabuKSW);
		assertEquals("请输入悬赏金额！", ShadowToast.getTextOfLatestToast());
		type(page2, R.id.etTargetMoneyKSW, "."); // a reward still being typed
		// A reward that is only "." leaves the total empty rather than failing.
		assertEquals("", text(page2, R.id.tvTotalMoney));

		click(page2, R.id.spTypeKSW);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tvPop2).performClick();
		// The second type option forces the reward to 0 and disables its field.
		assertEquals("0", text(page2, R.id.etTargetMoneyKSW));
		assertTrue(!page2.findViewById(R.id.etTargetMoneyKSW).isEnabled());
		click(page2, R.id.btnFabuKSW); // the deadline is still the minute the page opened
		waitForToast("悬赏投标失败！");
		assertTrue(!page2.isFinishing());
		// Neither a finished page nor a stored project may result from the refused deadline.
		assertEquals(0, ((JSONArray) api("getProjects", "userid", myglobal.user.getMemberIdx(), "type", "1").get("result")).size());
	}
}
