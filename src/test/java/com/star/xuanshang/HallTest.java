/*
 * Drives the hall screen and the screens it opens under Robolectric, against a backend that each
 * test fills through register, publish, api and upload before it launches anything. A test seeds
 * users and tasks on the server, logs in, launches an activity and then waits until the list or
 * views show that server state. The helpers read the hall's pull-to-refresh list. rows leaves out
 * header and footer views, row shifts each index past the header, and openFirstTask works only
 * when the hall holds exactly one row. A started screen is taken with nextStarted and then
 * launched with that same intent.
 */
package com.star.xuanshang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The main screen (悬赏大厅) and what it opens: a task to bid on, its attachments, its share, the publisher's card. */
public class HallTest extends AppTestBase {
	/**
	 * Uploaded both as a task image and as a user photo, so a task gets an attachment and a
	 * publisher gets a photo other than the default.
	 */
	private static final String PICTURE = "stubs/server/data/advert/guide.png";

	/**
	 * Returns only once the data-row count equals rows exactly, so a caller that passes the wrong
	 * count waits on a condition that never holds.
	 */
	private SlideMenuWithActivityGroup hall(int rows) {
		SlideMenuWithActivityGroup main = launch(SlideMenuWithActivityGroup.class);
		waitFor(rows + " rows", () -> rows(main) == rows);
		return main;
	}

	private ListView list(SlideMenuWithActivityGroup main) {
		return (ListView) ((PullToRefreshBase<?>) main.findViewById(R.id.lvBase)).getRefreshableView();
	}

	/**
	 * The adapter count includes the pull-to-refresh header and any footers, so both are
	 * subtracted; for example, 12 entries with one header and one footer leave 10 data rows.
	 */
	private int rows(SlideMenuWithActivityGroup main) {
		return list(main).getAdapter().getCount() - list(main).getHeaderViewsCount() - list(main).getFooterViewsCount();
	}

	/** Row i as the list draws it (the pull-to-refresh header comes first). */
	private View row(SlideMenuWithActivityGroup main, int i) {
		// A null convert view makes the adapter build a new row on every call, so the result shows
		// the current data instead of a recycled view.
		return list(main).getAdapter().getView(i + 1, null, list(main));
	}

	private String rowText(SlideMenuWithActivityGroup main, int i, int id) {
		return ((TextView) row(main, i).findViewById(id)).getText().toString();
	}

	/** Taps the hall's only row and opens the task it starts. */
	private xuanshangDetail2 openFirstTask() {
		SlideMenuWithActivityGroup main = hall(1);
		// Item position 1 is data row 0 after the header, and the id argument is 0.
		list(main).performItemClick(row(main, 0), 1, 0);
		return launch(xuanshangDetail2.class, nextStarted(xuanshangDetail2.class));
	}

	/**
	 * Eleven open tasks exist, one more than the first load shows, so the hall starts with 10 rows
	 * and the pull-up brings in the eleventh.
	 */
	@Test
	public void hallListsOpenTasksNewestFirstAndPages() throws Exception {
		String pub = register("pub", "pw");
		String other = register("other", "pw");
		for (int i = 1; i <= 10; i++)
			publish(pub, "任务" + i, "10", "1");
		String newest = publish(pub, "搬家", "50", "2");
		// other bids on the newest task, giving it one request; me is a third user, so none of
		// these tasks are the viewer's own.
		api("requestProject", "userid", other, "proid", newest, "posX", "0", "posY", "0", "memo", "我来");
		loginAs("me", "pw");

		SlideMenuWithActivityGroup main = hall(10);
		assertEquals("搬家", rowText(main, 0, R.id.tvMyXuanShangTitle));
		assertEquals("￥ 50元", rowText(main, 0, R.id.tvMyXuanShangMoney));
		assertEquals("多人悬赏", rowText(main, 0, R.id.tvMyXuanShangMans));
		// Built from the setup: 0 accepted, 2 wanted (from publish), 1 bid (from the
		// requestProject above).
		assertEquals("0/2/1", rowText(main, 0, R.id.tvMyXuanShangCrntMans));
		// Newest first: 搬家, then 任务10 down to 任务2 fill the ten rows, which leaves 任务1 for the next
		// page.
		assertEquals("任务2", rowText(main, 9, R.id.tvMyXuanShangTitle));

		// With false the pull fetches the next page, as the count rising to 11 with the oldest
		// task last shows.
		pull((PullToRefreshBase) main.findViewById(R.id.lvBase), false);
		waitFor("second page", () -> rows(main) == 11);
		assertEquals("任务1", rowText(main, 10, R.id.tvMyXuanShangTitle));

		// A money of "0" shows 免费悬赏 instead of the single- or multi-person label.
		publish(pub, "遛狗", "0", "1");
		// With true the pull reloads from the first page, so the count falls back to 10 and the
		// new task comes first.
		pull((PullToRefreshBase) main.findViewById(R.id.lvBase), true);
		waitFor("reload", () -> rows(main) == 10 && rowText(main, 0, R.id.tvMyXuanShangTitle).equals("遛狗"));
		assertEquals("免费悬赏", rowText(main, 0, R.id.tvMyXuanShangMans));

		// After the reload 遛狗 is row 0 and 搬家 is row 1 again; item position 2 adds the header.
		list(main).performItemClick(row(main, 1), 2, 1);
		Intent it = nextStarted(xuanshangDetail2.class);
		assertEquals(newest, it.getStringExtra("proid"));
		assertEquals(pub, it.getStringExtra("makeUserid"));
		xuanshangDetail2 detail = launch(xuanshangDetail2.class, it);
		assertEquals("搬家", text(detail, R.id.tvMasterTitle1));
		assertEquals("pub", text(detail, R.id.tvMasterName1));
		assertEquals("￥ 50元", text(detail, R.id.tvXuanShangMoney1));
		// The bid count on the detail is the one request made above.
		assertEquals("1", text(detail, R.id.tvToubiaoMans1));
	}

	/**
	 * Only the open task may be listed: one task is completed after an accepted bid and one is
	 * deleted, and openFirstTask fails unless exactly one row shows.
	 */
	@Test
	public void hallLeavesOutClosedTasksAndKeepsMyOwnWithoutBidding() {
		String pub = loginAs("pub", "pw");
		String worker = register("worker", "pw");
		publish(pub, "开放", "10", "1");
		String done = publish(pub, "已完成", "10", "1");
		String gone = publish(pub, "已删除", "10", "1");
		api("requestProject", "userid", worker, "proid", done, "posX", "0", "posY", "0", "memo", "");
		api("receivePerson", "userid", pub, "proid", done, "personid", worker, "type", "0");
		api("completeProject", "userid", pub, "proid", done);
		api("deleteProject", "userid", pub, "proid", gone);

		xuanshangDetail2 detail = openFirstTask();
		assertEquals("开放", text(detail, R.id.tvMasterTitle1));
		// The viewer published this task, so the memo field and the bid button are hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.etMemoKSW).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.tvIpChalOKKSW1).getVisibility());
	}

	@Test
	public void publishAndMenuButtonsOpenTheirScreens() {
		loginAs("me", "pw");
		SlideMenuWithActivityGroup main = hall(0);
		click(main, R.id.btnFabu);
		// The publish button opens the first form page with type "new".
		assertEquals("new", nextStarted(fabuPage1Activity.class).getStringExtra("type"));
		click(main, R.id.btnMenu);
		nextStarted(PrimaryActivity.class);
	}

	@Test
	public void bulletinShowsItsPictureAndOpensItsContentThenTheNextItsUrl() {
		loginAs("me", "pw");
		SlideMenuWithActivityGroup main = hall(0);
		ImageView pic = main.findViewById(R.id.ivBulletin);
		// The bulletin picture arrives after launch, so nothing is checked until its drawable is
		// set.
		waitFor("bulletin picture", () -> pic.getDrawable() != null);
		assertEquals("欢迎使用悬赏", text(main, R.id.tvBulletinTitle));
		click(main, R.id.ivBulletin);
		WebBrowserBaseActivity web = launch(WebBrowserBaseActivity.class, nextStarted(WebBrowserBaseActivity.class));
		assertEquals("欢迎使用悬赏", text(web, R.id.tvTitleKSW));
		WebView view = web.findViewById(R.id.webView);
		// The first bulletin puts its content into the WebView as HTML data, not as a URL to load.
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("发布任务，投标，完成，评价。"));

		// Moving the main looper three seconds on turns the banner to the next bulletin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("新手指南", text(main, R.id.tvBulletinTitle));
		click(main, R.id.ivBulletin);
		// Built with a controller instead of launch, so the test can drive pause, stop and destroy
		// later.
		ActivityController<WebBrowserBaseActivity> browser = Robolectric.buildActivity(WebBrowserBaseActivity.class,
				nextStarted(WebBrowserBaseActivity.class)).setup();
		web = browser.get();
		assertEquals("新手指南", text(web, R.id.tvTitleKSW));
		WebView page = web.findViewById(R.id.webView);
		// The second bulletin opens by URL instead of by inline content.
		assertEquals("http://www.portal.example/", shadowOf(page).getLastLoadedUrl());

		// A tel: link given to the WebViewClient ends in a dial intent instead of loading in the
		// page.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:4008001234");
		assertEquals(Intent.ACTION_DIAL, shadowOf(myglobal).getNextStartedActivity().getAction());
		long before = System.currentTimeMillis();
		// The confirm handler gets a null JsResult, and the elapsed-time check shows it returns
		// within a second instead of waiting for an answer.
		shadowOf(page).getWebChromeClient().onJsConfirm(page, "http://www.portal.example/", "确定？", null);
		assertTrue(System.currentTimeMillis() - before < 1000);
		click(web, R.id.btnBack);
		browser.pause().stop().destroy();
		// Idling for the zoom-controls timeout lets any cleanup posted with that delay run before
		// the WebView's destroy is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getZoomControlsTimeout()));
		assertTrue(shadowOf(page).wasDestroyCalled());
	}

	@Test
	public void bidOnceThenAlreadyBid() {
		String pub = register("pub", "pw");
		String proid = publish(pub, "搬家", "50", "1");
		// The image gives the task an attachment; waiting for the attachments icon gives the
		// detail time to load before the bid is sent.
		upload("proImage", PICTURE, "userid", pub, "proid", proid);
		String me = loginAs("me", "pw");

		xuanshangDetail2 detail = openFirstTask();
		waitFor("attachments icon", () -> detail.findViewById(R.id.ivHyperLinkKSW).getVisibility() == View.VISIBLE);
		type(detail, R.id.etMemoKSW, "周六有空");
		click(detail, R.id.tvIpChalOKKSW1);
		waitForToast("投标成功！");
		// A successful bid closes the detail, and the server then lists me as the first entrant
		// with the typed memo.
		assertTrue(detail.isFinishing());
		JSONObject entrant = (JSONObject) ((JSONArray) api("getEnterPersons", "userid", pub, "proid", proid,
				"pageNum", "0", "viewCount", "10", "type", "0").get("result")).get(0);
		assertEquals(me, entrant.get("personid"));
		assertEquals("周六有空", entrant.get("memo"));

		// A second detail for the same task refuses a repeat bid with 已经投标！.
		xuanshangDetail2 again = openFirstTask();
		click(again, R.id.tvIpChalOKKSW1);
		waitForToast("已经投标！");
	}

	@Test
	public void attachmentsShowAPictureAndPlayAndPauseAVoice() {
		String pub = register("pub", "pw");
		String proid = publish(pub, "搬家", "50", "1");
		upload("proImage", PICTURE, "userid", pub, "proid", proid);
		// The returned fileUrl is joined onto the backend's files/project/ path to form the voice
		// URL.
		String fileUrl = (String) upload("proAudio", "src/main/res/raw/alrim.wav", "userid", pub, "proid", proid).get("fileUrl");
		loginAs("me", "pw");
		// the phone plays the voice the server serves
		String voice = backend.baseUrl() + "files/project/" + fileUrl;
		assertTrue(served(voice));
		// Robolectric's ShadowMediaPlayer prepares only data sources it has media info for; this
		// registers 60 seconds of audio with no preparation delay for the voice URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created from here on is collected, so the test can check that exactly
		// one was made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		xuanshangDetail2 detail = openFirstTask();
		waitFor("attachments icon", () -> detail.findViewById(R.id.ivHyperLinkKSW).getVisibility() == View.VISIBLE);
		click(detail, R.id.ivHyperLinkKSW);
		ViewAccessoryFilesActivity files = launch(ViewAccessoryFilesActivity.class, nextStarted(ViewAccessoryFilesActivity.class));
		GridView grid = files.findViewById(R.id.gvFiles);
		// One cell for the picture and one for the voice, picture first, which the taps below rely
		// on.
		assertEquals(2, grid.getAdapter().getCount());

		ImageView big = files.findViewById(R.id.ivBigPic);
		grid.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, big.getVisibility());
		waitFor("full picture", () -> big.getDrawable() != null);
		click(files, R.id.ivBigPic);
		// Tapping the full picture hides it again.
		assertEquals(View.GONE, big.getVisibility());

		grid.performItemClick(null, 1, 1);
		// The first tap on the voice creates and starts one player, and the cell's icon turns to
		// pause.
		waitFor("playing", () -> players.size() == 1 && players.get(0).isPlaying());
		assertEquals(R.drawable.bg_pause, playIcon(grid));
		grid.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The second tap does more than pause: the player reaches END, the state after release,
		// and the icon goes back to play.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals(R.drawable.bg_play, playIcon(grid));
	}

	/**
	 * Draws cell 1, the voice, with a fresh view and reports which drawable resource its play icon
	 * was made from.
	 */
	private static int playIcon(GridView grid) {
		ImageView play = grid.getAdapter().getView(1, null, grid).findViewById(R.id.ivPlay);
		return shadowOf(play.getDrawable()).getCreatedFromResId();
	}

	/**
	 * True only when the URL returns a non-empty body; any exception, such as a failed connection,
	 * gives false.
	 */
	private static boolean served(String url) {
		try {
			return new URL(url).openStream().readAllBytes().length > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The share dialog text has fixed title, content and link lines, and the link is the server's
	 * getShareUrl for this viewer and task; the page it serves must name the title, the money and
	 * the publisher.
	 */
	@Test
	public void shareHandsOnTitleContentAndAPageNamingTheTask() throws Exception {
		String proid = publish(register("pub", "pw"), "搬家", "50", "1");
		String me = loginAs("me", "pw");
		xuanshangDetail2 detail = openFirstTask();
		click(detail, R.id.loOption);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		String link = backend.baseUrl() + "xuanshang_api/getShareUrl?userid=" + me + "&proid=" + proid;
		assertEquals("标题：搬家\n内容：搬家说明\n链接：" + link, shadowOf(dlg).getMessage().toString());
		String page = new String(new URL(link).openStream().readAllBytes(), "UTF-8");
		// The page is also passed as the failure message, so a mismatch shows what the server
		// sent.
		assertTrue(page, page.contains("<h1>搬家</h1>") && page.contains("￥ 50 元") && page.contains("pub"));
	}

	@Test
	public void publisherCardInvitesOnceAndOpensChatForAFriend() {
		// The publisher gets an address, a sign and a photo, so the card has more than defaults to
		// show.
		String pub = register("pub", "pw");
		api("bindAddressSign", "userid", pub, "address", "上海", "sign", "认真负责");
		upload("userPhoto", PICTURE, "userid", pub);
		publish(pub, "搬家", "50", "1");
		String me = loginAs("me", "pw");

		SlideMenuWithActivityGroup main = hall(1);
		// The tap goes to the photo inside the row, not to the row, and opens the publisher's card
		// with their id.
		row(main, 0).findViewById(R.id.ivMasterPhoto).performClick();
		Intent it = nextStarted(AssociateActivity.class);
		assertEquals(pub, it.getStringExtra("makeUserid"));
		AssociateActivity card = launch(AssociateActivity.class, it);
		waitFor("card", () -> text(card, R.id.tvOtherManName).equals("pub"));
		assertEquals("认真负责", text(card, R.id.tvOtherManTitle));
		assertEquals("上海", text(card, R.id.tvOtherManAddress));
		ImageView photo = card.findViewById(R.id.ivOtherManPhoto);
		// The photo counts as loaded once its drawable no longer comes from the default_user
		// resource.
		waitFor("photo", () -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.default_user);
		assertEquals("添加为好友", text(card, R.id.tvMeetOtherMan));
		click(card, R.id.tvMeetOtherMan);
		waitForToast("邀请好友成功！");
		// A repeat invite is refused with 已经邀请好友！.
		click(card, R.id.tvMeetOtherMan);
		waitForToast("已经邀请好友！");

		api("settingFriend", "userid", pub, "personid", me);
		// After the publisher marks me as a friend, a new card from the same intent offers 沟通
		// instead of an invite and opens a chat with the publisher's id and name.
		AssociateActivity friend = launch(AssociateActivity.class, it);
		waitFor("friend", () -> text(friend, R.id.tvMeetOtherMan).equals("沟通"));
		click(friend, R.id.tvMeetOtherMan);
		Intent chat = nextStarted(chattingActivity.class);
		assertEquals(pub, chat.getStringExtra("selectedMemberIdx"));
		assertEquals("pub", chat.getStringExtra("selectedMemberName"));
	}
}
