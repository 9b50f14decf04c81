/*
 * Covers the owner's side of a task. That means the 我的悬赏 list, its detail with entrants,
 * accepting, rejecting, completing, deleting and editing, and how the server answers a screen
 * whose data has gone out of date. Tests publish and bid through the server API, and openList then
 * launches the list into the shared field list. openDetail taps a row of that same list, so
 * openList must run first. Server results are checked by calling getProjects or getNewCount again,
 * not by reading the screen.
 */
package com.star.xuanshang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MyTasksTest extends AppTestBase {
	/**
	 * me holds the logged-in owner's id, and list holds the current 我的悬赏 screen that openDetail
	 * taps into.
	 */
	String me;
	myXuanshang list;

	private String enter(String account, String proid, String memo) {
		String id = register(account, "pw");
		// Registers the entrant and bids from a fixed position with the given memo; the new id is
		// returned so a test can accept this entrant later.
		api("requestProject", "userid", id, "proid", proid, "posX", "31.3", "posY", "121.5", "memo", memo);
		return id;
	}

	private ListView rows(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** Opens 我的悬赏 and waits for its n rows. */
	private void openList(int n) {
		list = launch(myXuanshang.class);
		// Reads the activity's arrayMProduct instead of the view, so the wait ends as soon as the
		// data is in.
		waitFor("my tasks", () -> list.arrayMProduct.size() == n);
	}

	/** Taps row i of my tasks and opens the detail it starts, waiting for n entrants. */
	private MyXuanShangDetail openDetail(int i, int n) {
		// Position i + 1 skips the pull-to-refresh header.
		rows(list, R.id.lvMyXuanShangPage).performItemClick(null, i + 1, i + 1);
		MyXuanShangDetail d = launch(MyXuanShangDetail.class, nextStarted(MyXuanShangDetail.class));
		// Waits for the entrants call to finish as well as for n entries, so a detail with no
		// entrants is not returned before it has loaded.
		waitFor("entrants", () -> !d.isNetCall && d.arrayMProduct.size() == n);
		return d;
	}

	/** Entrant row i as the list shows it. */
	private View row(MyXuanShangDetail d, int i) {
		// Reads the detail's adapter directly, so i counts entrants from 0 with no header offset.
		return d.adapter.getView(i, null, rows(d, R.id.lvMy_Base));
	}

	private String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void myTasksShowNewEntrantsAndOpenTheDetail() {
		me = loginAs("bob", "pw1");
		String move = publish(me, "搬家", "30", "1");
		publish(me, "修电脑", "30", "2");
		enter("eve", move, "我来");
		// Sets the local new-entrant count to "1", which opening the detail resets to "0".
		myglobal.saveHistory("enterNewCount", "1");

		// Newest first: 修电脑 (two wanted, 多人悬赏) is row 0 and 搬家 (one wanted, 单人悬赏) is row 1.
		openList(2);
		View first = list.adapter.getView(0, null, null), second = list.adapter.getView(1, null, null);
		assertEquals("修电脑", rowText(first, R.id.tvMyXuanShangTitle));
		assertEquals("多人悬赏", rowText(first, R.id.tvMyXuanShangMans));
		assertEquals(View.GONE, first.findViewById(R.id.tvEnterNewCount).getVisibility());
		assertEquals("搬家", rowText(second, R.id.tvMyXuanShangTitle));
		assertEquals("单人悬赏", rowText(second, R.id.tvMyXuanShangMans));
		// Only the task with an entrant shows the badge.
		assertEquals("1", rowText(second, R.id.tvEnterNewCount));
		assertEquals(View.VISIBLE, second.findViewById(R.id.tvEnterNewCount).getVisibility());

		MyXuanShangDetail d = openDetail(1, 1);
		// Opening the detail clears the count both locally and on the server.
		assertEquals("0", myglobal.readHistory("enterNewCount"));
		assertEquals("搬家", text(d, R.id.tvMy_Title));
		assertEquals("我的悬赏详情", text(d, R.id.tvTitleKSW));
		assertEquals("0", api("getNewCount", "userid", me).get("enterNewCount"));
	}

	@Test
	public void aFailedPullUpAsksTheSamePageAgain() {
		me = loginAs("bob", "pw1");
		for (int i = 0; i < 11; i++)
			publish(me, "任务" + i, "30", "1");
		openList(10);
		// With 11 tasks the first page holds 10; after a failed pull-up the retry must bring
		// exactly the 11th, 任务0, and not skip past it.
		failedPullUpThenAgain((PullToRefreshListView) list.findViewById(R.id.lvMyXuanShangPage), "getProjects");
		waitFor("next page", () -> list.arrayMProduct.size() == 11);
		assertEquals("任务0", list.arrayMProduct.get(10).getTitle());
	}

	@Test
	public void entrantsAreListedAcceptedUpToThePeopleWantedAndRejected() {
		me = loginAs("bob", "pw1");
		String move = publish(me, "搬家", "30", "1");
		enter("eve", move, "我来");
		enter("tom", move, "我也行");
		openList(1);
		MyXuanShangDetail d = openDetail(0, 2);
		View first = row(d, 0);
		assertEquals("eve", rowText(first, R.id.tvName_My));
		assertEquals("我来", rowText(first, R.id.tvSign_My));
		// The distance comes from the bid position 31.3, 121.5 that enter uses.
		assertEquals("距离:14.63Km", rowText(first, R.id.tvDist));
		// The option button stays invisible until someone has been accepted.
		assertEquals(View.INVISIBLE, d.findViewById(R.id.loOption).getVisibility());

		first.findViewById(R.id.tvBtnYes).performClick();
		waitForToast("接受成功！");
		assertEquals("已接受", rowText(row(d, 0), R.id.tvBtnYes));
		assertEquals("1", text(d, R.id.tvMy_CurMans));
		assertEquals(View.VISIBLE, d.findViewById(R.id.loOption).getVisibility());
		row(d, 1).findViewById(R.id.tvBtnYes).performClick();
		// One person was wanted and eve has that place, so tom's accept is refused at once; the
		// toast is read with no waiting.
		assertEquals("任务人数已满", ShadowToast.getTextOfLatestToast());

		row(d, 1).findViewById(R.id.tvBtnNo).performClick();
		waitForToast("拒绝成功！");
		// Rejecting removes tom from the list, and the server's request count drops from 2 to 1
		// while okayNum stays 1.
		assertEquals(1, d.adapter.getCount());
		assertEquals("1", text(d, R.id.tvMy_ToubiaoMans));
		JSONObject task = (JSONObject) ((JSONArray) api("getProjects", "userid", me, "type", "1").get("result")).get(0);
		assertEquals("1", task.get("okayNum"));
		assertEquals("1", task.get("requestNum"));
	}

	@Test
	public void completingOpensTheCompletedDetail() {
		me = loginAs("bob", "pw1");
		String move = publish(me, "搬家", "30", "1");
		String eve = enter("eve", move, "我来");
		api("receivePerson", "userid", me, "proid", move, "personid", eve, "type", "0");
		openList(1);
		MyXuanShangDetail d = openDetail(0, 1);
		// With an accepted entrant the option button reads 完成.
		assertEquals("完成", text(d, R.id.btnOption));
		click(d, R.id.loOption);
		waitForToast("悬赏完成成功！");
		// Completing opens the completed detail keyed by the extra "Proid", finishes the detail
		// and the list behind it, and leaves one task under type 2 on the server.
		MyXuanShangCompleteDetail done = launch(MyXuanShangCompleteDetail.class, nextStarted(MyXuanShangCompleteDetail.class));
		assertEquals(move, done.getIntent().getStringExtra("Proid"));
		assertTrue(d.isFinishing());
		assertTrue(list.isFinishing());
		assertEquals(1, ((JSONArray) api("getProjects", "userid", me, "type", "2").get("result")).size());
	}

	@Test
	public void aTaskNobodyEnteredCanBeDeleted() {
		me = loginAs("bob", "pw1");
		publish(me, "搬家", "30", "1");
		openList(1);
		MyXuanShangDetail d = openDetail(0, 0);
		// With no entrants the edit and delete bar is shown.
		assertEquals(View.VISIBLE, d.findViewById(R.id.lyt_btn).getVisibility());
		click(d, R.id.tvDelete);
		waitForToast("悬赏删除成功！");
		assertTrue(d.isFinishing());
		assertEquals(0, ((JSONArray) api("getProjects", "userid", me, "type", "1").get("result")).size());
	}

	@Test
	public void editingKeepsTheValuesAndUpdatesTheTask() {
		me = loginAs("bob", "pw1");
		String move = publish(me, "搬家", "30", "2");
		openList(1);
		MyXuanShangDetail d = openDetail(0, 0);
		click(d, R.id.tvEdit);
		// Edit closes the detail and opens the two-page publish form filled in from the task.
		assertTrue(d.isFinishing());
		fabuPage1Activity page1 = launch(fabuPage1Activity.class, nextStarted(fabuPage1Activity.class));
		assertEquals("搬家", text(page1, R.id.etXuanshangTitleKSW));
		assertEquals("搬家说明", text(page1, R.id.etXuanshangContentKSW));
		// The task has no attachments, so the file grid stays hidden.
		assertEquals(View.GONE, page1.findViewById(R.id.gvFiles).getVisibility());
		type(page1, R.id.etXuanshangTitleKSW, "搬大家具");
		click(page1, R.id.btnOKKSW);
		fabuPage2Activity page2 = launch(fabuPage2Activity.class, nextStarted(fabuPage2Activity.class));
		assertEquals("30", text(page2, R.id.etTargetMoneyKSW));
		assertEquals("2", text(page2, R.id.etNeedMansKSW));
		// The total is the money times the people wanted: 30 × 2 = 60.
		assertEquals("60", text(page2, R.id.tvTotalMoney));
		type(page2, R.id.etTargetMoneyKSW, "45");
		click(page2, R.id.btnFabuKSW);
		waitForToast("悬赏发布成功！");
		JSONArray mine = (JSONArray) api("getProjects", "userid", me, "type", "1").get("result");
		assertEquals(1, mine.size());
		JSONObject task = (JSONObject) mine.get(0);
		// The same proid comes back with the new title and money, and the list still has one task,
		// so editing updated the task and did not add one.
		assertEquals(move, task.get("proid"));
		assertEquals("搬大家具", task.get("title"));
		assertEquals("45", task.get("money"));
		assertEquals("2099-01-01 10:00:00", task.get("endTime"));
	}

	@Test
	public void theServerChecksWhatAStaleScreenOffers() {
		me = loginAs("bob", "pw1");
		String move = publish(me, "搬家", "30", "1");
		enter("eve", move, "我来");
		String tom = enter("tom", move, "我也行");
		String sweep = publish(me, "扫地", "30", "1");
		openList(2);
		// 扫地 is newer, so it is row 0 with no entrants, and 搬家 is row 1 with two.
		MyXuanShangDetail full = openDetail(1, 2);
		MyXuanShangDetail empty = openDetail(0, 0);
		// Behind the open screens, 搬家 fills up through the API; later 扫地 gains an accepted
		// entrant, which the empty screen cannot see.
		api("receivePerson", "userid", me, "proid", move, "personid", tom, "type", "0");
		row(full, 0).findViewById(R.id.tvBtnYes).performClick();
		// The old screen still offers eve's accept; the server refuses it and the screen shows
		// this toast.
		waitForToast("没有那个悬赏或者已经完成！");

		String ann = enter("ann", sweep, "我来");
		api("receivePerson", "userid", me, "proid", sweep, "personid", ann, "type", "0");
		click(empty, R.id.tvDelete);
		waitForToast("悬赏删除失败！");
		// The delete failed, so both tasks are still open.
		assertEquals(2, ((JSONArray) api("getProjects", "userid", me, "type", "1").get("result")).size());
	}
}
