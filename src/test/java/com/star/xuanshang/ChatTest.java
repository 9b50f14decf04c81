/*
 * Exercises the one-to-one chat screen against the replacement backend. It covers the first
 * history page and an older page loaded by a pull, sending text with an emoticon, picture and
 * voice uploads, a message pushed while the screen is open, playing and enlarging received
 * bubbles, and a completed-task notification. Each test makes bob the app's user, registers eve as
 * the partner, and compares the screen's adapter with the history eve gets from getCharttingList.
 */
package com.star.xuanshang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.selrivo.crop.CropImage;

public class ChatTest extends AppTestBase {
	/**
	 * User ids of the logged-in user and the chat partner; each test sets them before openChat or
	 * othersHistory reads them.
	 */
	String me, other;

	private chattingActivity openChat() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), chattingActivity.class);
		it.putExtra("selectedMemberIdx", other);
		it.putExtra("selectedMemberName", "eve");
		chattingActivity chat = launch(chattingActivity.class, it);
		// Focus is put on the message field before anything is typed, so code that asks for the
		// current focus finds a view.
		shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.etContent));
		// History is loaded on open; the test waits until the loading dialog has closed.
		waitFor("history", () -> !chat.waitDlg.isShowing());
		return chat;
	}

	private View row(chattingActivity chat, int i) {
		// Builds a new row view from the adapter instead of reading the list's children, so rows
		// that are not laid out can still be checked.
		return chat.adapter.getView(i, null, chat.actualListView);
	}

	private String rowText(chattingActivity chat, int i, int id) {
		return ((TextView) row(chat, i).findViewById(id)).getText().toString();
	}

	private JSONArray othersHistory() {
		// History seen from eve's side: eve as userid, bob as personid, first page of ten entries.
		return (JSONArray) api("getCharttingList", "userid", other, "personid", me, "pageNum", "0", "viewCount", "10").get("result");
	}

	private File picture() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		// A blank 64 by 48 RGB image written as PNG gives the picker and crop steps a real file to
		// read.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	@Test
	public void openingAChatListsEarlierMessagesAndPullLoadsOlder() {
		me = loginAs("bob", "pw");
		other = register("eve", "pw");
		// Twelve messages from eve, while a page holds ten. The screen should therefore open on m3
		// through m12, and one pull should add m1 and m2 above them.
		for (int i = 1; i <= 12; i++) api("sendMessage", "senderid", other, "recvid", me, "message", "m" + i);

		chattingActivity chat = openChat();
		assertEquals(10, chat.adapter.getCount());
		assertEquals("m3", rowText(chat, 0, R.id.tvOtherContent));
		assertEquals("m12", rowText(chat, 9, R.id.tvOtherContent));

		// A pull down from the top of the list asks for the older page.
		pull(chat.lvList, true);
		waitFor("older page", () -> chat.adapter.getCount() == 12);
		assertEquals("m1", rowText(chat, 0, R.id.tvOtherContent));
	}

	@Test
	public void textWithAnEmoticonIsShownAtOnceAndStored() {
		me = loginAs("bob", "pw");
		other = register("eve", "pw");
		chattingActivity chat = openChat();

		type(chat, R.id.etContent, "你好");
		// The emoticon button is found by its tag; clicking it appends the [01] token to the typed
		// text.
		chat.findViewById(R.id.emot_pan_layout).findViewWithTag("[01]").performClick();
		click(chat, R.id.btnSend);

		// The bubble appears before the send request finishes; the stored copy is checked
		// afterwards by polling eve's history.
		assertEquals(1, chat.adapter.getCount());
		CharSequence shown = ((TextView) row(chat, 0).findViewById(R.id.tvMyContent)).getText();
		assertEquals("你好[01]", shown.toString());
		// The [01] token stays in the text but is drawn as exactly one image span.
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
		waitFor("stored", () -> othersHistory().size() == 1);
		assertEquals("你好[01]", ((JSONObject) othersHistory().get(0)).get("msgContent"));
	}

	@Test
	public void pictureAndVoiceAreUploadedAndShownAndASlideUpCancels() throws Exception {
		me = loginAs("bob", "pw");
		other = register("eve", "pw");
		chattingActivity chat = openChat();
		ShadowActivity sa = shadowOf(chat);

		// The attach button opens an action sheet. Entry 1001 leads to a picker whose answer is
		// the generated picture's URI, and that in turn starts the crop screen.
		click(chat, R.id.chatting_attach_btn);
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("selected", 1001));
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		Intent crop = sa.getNextStartedActivityForResult().intent;
		// The crop must be requested with a 1:1 aspect.
		assertEquals(1, crop.getIntExtra("aspectX", 0));
		assertEquals(1, crop.getIntExtra("aspectY", 0));
		CropImage cropper = launch(CropImage.class, crop);
		click(cropper, R.id.btnCropSave);
		// The crop screen was launched on its own, so its result code and intent are handed back
		// to the chat by hand.
		sa.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		waitFor("picture sent", () -> chat.adapter.getCount() == 1);
		assertEquals("Image", chat.arrayMessage.get(0).getFileType());
		assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.myPicLayout).getVisibility());

		// The mode button swaps the text field for the hold-to-record button.
		click(chat, R.id.chatting_mode_btn);
		// Lifting at y = 10, inside the button, sends the recording.
		record(chat, 10);
		waitFor("voice sent", () -> chat.adapter.getCount() == 2);
		assertEquals("Audio", chat.arrayMessage.get(1).getFileType());
		assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.myVoiceLayout).getVisibility());
		waitFor("stored", () -> othersHistory().size() == 2);

		// Lifting at y = -10, above the button, cancels the recording. No send thread stays
		// running, and both the screen and eve's history keep two messages.
		record(chat, -10);
		assertFalse(chat.getThread_flag());
		assertEquals(2, chat.adapter.getCount());
		assertEquals(2, othersHistory().size());

		click(chat, R.id.chatting_mode_btn);
		type(chat, R.id.etContent, "好");
		// performClick is called without idling the looper, so the text's send has not been
		// answered when voice mode is switched on again.
		chat.findViewById(R.id.btnSend).performClick();
		chat.findViewById(R.id.chatting_mode_btn).performClick();
		assertTrue(chat.getThread_flag()); // the text is still on its way: a press now records nothing
		record(chat, 10);
		// Both conditions are needed. The flag clears once the text request ends, and a count of
		// three shows that the voice press added nothing.
		waitFor("text stored", () -> !chat.getThread_flag() && othersHistory().size() >= 3);
		assertEquals(3, chat.adapter.getCount());
		assertEquals(3, othersHistory().size());
	}

	/** Holds the record button, then lets go at height y (negative: slid up). */
	private void record(chattingActivity chat, float y) throws Exception {
		View bt = chat.findViewById(R.id.voice_record_bt);
		long t = SystemClock.uptimeMillis();
		// After the press, 500 ms of looper time and 200 ms of wall time pass; the release event
		// is stamped 700 ms after the press.
		bt.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Thread.sleep(200);
		bt.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 10, y, 0));
		// A further 2500 ms of looper time lets the work scheduled by the release run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
	}

	@Test
	public void aMessageArrivingWhileTheChatIsOpenAppears() {
		register("bob", "pw");
		other = register("eve", "pw");
		// Login goes through the splash and login screens instead of loginAs, and the member id is
		// then taken from the app's user object.
		loginOnScreen("bob", "pw");
		me = myglobal.user.getMemberIdx();
		chattingActivity chat = openChat();

		api("sendMessage", "senderid", other, "recvid", me, "message", "在吗");
		waitFor("pushed message", () -> chat.adapter.getCount() == 1);
		assertEquals("在吗", rowText(chat, 0, R.id.tvOtherContent));
		// A message shown in the open chat is not counted as new, so the stored unread total stays
		// 0.
		assertEquals("0", myglobal.readHistory("msgNewCount"));
	}

	@Test
	public void bubblesPlayVoiceShowPictureAndOpenTheProfile() throws Exception {
		me = loginAs("bob", "pw");
		other = register("eve", "pw");
		// Eve uploads a picture and then a 400-byte zero-filled file as audio, so the history
		// holds an image bubble at row 0 and a voice bubble at row 1.
		upload("chartImage", picture().getPath(), "userid", other, "personid", me);
		File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.mp3");
		java.nio.file.Files.write(voice.toPath(), new byte[400]);
		upload("chartAudio", voice.getPath(), "userid", other, "personid", me);
		chattingActivity chat = openChat();
		assertEquals(2, chat.adapter.getCount());

		row(chat, 0).findViewById(R.id.ivOtherSendPhoto).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.ivBigPic).getVisibility());

		// The player's URL is the chat file base joined to the message content. Registering it
		// with the shadow player gives a 2000 ms track that takes 1500 ms to prepare.
		String url = org.selrivo.MyHttpConnection.chat_file_url + chat.arrayMessage.get(1).getMsgContent();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 1500));
		long tapped = SystemClock.uptimeMillis();
		row(chat, 1).findViewById(R.id.ivOtherVoice).performClick();
		assertEquals(tapped, SystemClock.uptimeMillis()); // the tap does not wait while the audio loads
		assertTrue(chat.arrayMessage.get(1).isPlaying());
		// A second tap while the audio is playing stops it.
		row(chat, 1).findViewById(R.id.ivOtherVoice).performClick();
		assertFalse(chat.arrayMessage.get(1).isPlaying());
		row(chat, 1).findViewById(R.id.ivOtherVoice).performClick();
		// A third tap starts it again; 1500 ms to prepare plus 2000 ms of playback lets the track
		// run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500 + 2000));
		assertFalse(chat.arrayMessage.get(1).isPlaying()); // loaded, then played to the end

		// Tapping the sender's avatar opens eve's profile and closes the chat.
		row(chat, 0).findViewById(R.id.ivOtherPhoto).performClick();
		assertEquals(other, nextStarted(otherManDetail.class).getStringExtra("personid"));
		assertTrue(chat.isFinishing());
	}

	@Test
	public void aCompletedTaskNotificationOpensItsDetail() {
		String boss = register("eve", "pw");
		me = register("bob", "pw");
		loginOnScreen("bob", "pw");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		String[] proids = new String[2];
		for (int i = 0; i < 2; i++) {
			// Each of the two tasks is published by eve, requested by bob, accepted and completed.
			// The notification, whose id is the proid read as an int, must appear before the next
			// task starts.
			String proid = proids[i] = publish(boss, "搬家" + i, "50", "1");
			api("requestProject", "userid", me, "proid", proid, "posX", "0", "posY", "0", "memo", "我来");
			api("receivePerson", "userid", boss, "proid", proid, "personid", me, "type", "0");
			api("completeProject", "userid", boss, "proid", proid);
			waitFor("notification", () -> shadowOf(nm).getNotification(Integer.parseInt(proid)) != null);
		}

		for (String proid : proids) {
			Notification n = shadowOf(nm).getNotification(Integer.parseInt(proid));
			// The notification's saved content intent is launched directly and must forward to the
			// completed-task detail carrying the same proid.
			launch(NotifyActionActivity.class, shadowOf(n.contentIntent).getSavedIntent());
			assertEquals(proid, nextStarted(MyCanjiaComplete.class).getStringExtra("proid"));
		}
	}
}
