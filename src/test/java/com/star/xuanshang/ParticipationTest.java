/*
 * Tests the worker's side of tasks. This covers the three-tab 我的参加 screen (bids, accepted,
 * completed) and the details each tab opens. It also covers the owner's completed tasks with their
 * workers, rating a worker, and a person's profile with its history. Server state is built with
 * work, rate and doneAndRated before any screen launches. Lists are read through data, which
 * unwraps the header adapter so indexes count data rows only, while clickRow adds the header count
 * back for clicks. tab waits for the pager's fragment at that index to have a view, and stars
 * turns a row of star images back into a number so ratings compare as text.
 */
package com.star.xuanshang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;


import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 我的参加 (bids, accepted, completed), my completed tasks and their workers, rating, a person's profile. */
public class ParticipationTest extends AppTestBase {

	/** The worker bids, and the owner accepts (if asked) and completes (if asked). */
	private void work(String worker, String owner, String proid, boolean accept, boolean complete) {
		// Every bid uses position 0, 0 and the memo 我来做, which the bid detail later shows.
		api("requestProject", "userid", worker, "proid", proid, "posX", "0", "posY", "0", "memo", "我来做");
		if (accept)
			api("receivePerson", "userid", owner, "proid", proid, "personid", worker, "type", "0");
		if (complete)
			api("completeProject", "proid", proid, "userid", owner);
	}

	private void rate(String owner, String proid, String worker, String mark, String text) {
		api("setPersonMark", "userid", owner, "proid", proid, "personid", worker, "mark", mark, "evaluation", text);
	}

	/** The counters a login saves (getNewCount). */
	private JSONObject counters(String me) {
		JSONObject c = api("getNewCount", "userid", me);
		// Only these two counters are copied into local history; they are the ones whose badges
		// the 我的参加 tests check.
		for (String k : new String[] {"okayNewCount", "compNewCount"})
			myglobal.saveHistory(k, (String) c.get(k));
		return c;
	}

	private static PullToRefreshListView ptr(View root, int id) {
		return (PullToRefreshListView) root.findViewById(id);
	}

	private static BaseAdapter data(PullToRefreshListView lv) {
		// The cast works only when the list's adapter is a HeaderViewListAdapter, which a ListView
		// uses once it has a header or footer.
		return (BaseAdapter) ((HeaderViewListAdapter) lv.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	private static View row(PullToRefreshListView lv, int i) {
		// A null convert view builds a fresh row from row i's data.
		return data(lv).getView(i, null, lv.getRefreshableView());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void clickRow(PullToRefreshListView lv, int i) {
		ListView l = lv.getRefreshableView();
		// The item position adds the header count, while the id is the plain row index; the looper
		// is then idled so anything the click posts runs before the caller looks for started
		// screens.
		l.performItemClick(row(lv, i), i + l.getHeaderViewsCount(), i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list of tab i once its fragment is up. */
	private PullToRefreshListView tab(TenderFragActivity a, int i) {
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
		// this finds the fragment for page i.
		String tag = "android:switcher:" + R.id.pagerTender + ":" + i;
		waitFor("tab " + i, () -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& a.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return ptr(a.getSupportFragmentManager().findFragmentByTag(tag).getView(), R.id.lvBase);
	}

	/** Stars the code marked with star0, and whether the next one is the half star. */
	private static String stars(View lytMark) {
		ViewGroup g = (ViewGroup) lytMark;
		int n = 0;
		// Counts full stars from the left, five at most; for example, four star0 icons followed by
		// the half icon give "4.5", and five full stars give "5" without looking further.
		while (n < 5 && isStar(g.getChildAt(n), R.drawable.star0))
			n++;
		return n + (n < 5 && isStar(g.getChildAt(n), R.drawable.icon_star_half_big) ? ".5" : "");
	}

	private static boolean isStar(View v, int res) {
		ImageView iv = (ImageView) v;
		// A star with no drawable never matches.
		return iv.getDrawable() != null && shadowOf(iv.getDrawable()).getCreatedFromResId() == res;
	}

	/** n tasks of the owner, each done by the worker and rated 5 stars. */
	private void doneAndRated(String owner, String worker, int n) {
		// Each task is published, bid on, accepted, completed and then rated 5, so the rating
		// always follows completion.
		for (int i = 0; i < n; i++) {
			String proid = publish(owner, "任务" + i, "50", "1");
			work(worker, owner, proid, true, true);
			rate(owner, proid, worker, "5", "好");
		}
	}

	/**
	 * Of the 13 tasks, 0–10 are only bid on, 11 is accepted and 12 is accepted and completed, so
	 * the tabs begin at 11 (shown as 10), 1 and 1.
	 */
	@Test
	public void participationTabsListSwitchAndPullTheirOwnLists() {
		String me = loginAs("bob", "pw1"), eve = register("eve", "pw2");
		String[] p = new String[13];
		for (int i = 0; i < 13; i++) {
			p[i] = publish(eve, "任务" + i, "50", "1");
			work(me, eve, p[i], i >= 11, i == 12);
		}
		// Saving the counters makes both tab badges visible at launch.
		counters(me);
		TenderFragActivity a = launch(TenderFragActivity.class);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvNewCount1).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvNewCount2).getVisibility());

		PullToRefreshListView bids = tab(a, 0);
		waitFor("bids", () -> data(bids).getCount() == 10);
		// Newest first, so 任务10 leads the bids and 任务0 falls to the second page.
		assertEquals("任务10", text(row(bids, 0), R.id.tvMyXuanShangTitle));
		waitFor("accepted", () -> data(tab(a, 1)).getCount() == 1);
		failedPullUpThenAgain(bids, "getProjects");
		waitFor("next page", () -> data(bids).getCount() == 11);
		// Accepting 任务0 moves it from bids to accepted, so the refreshed bids run from 任务10 to
		// 任务1, with 任务1 at row 9.
		api("receivePerson", "userid", eve, "proid", p[0], "personid", me, "type", "0");
		pull(bids, true);
		waitFor("bids refreshed", () -> data(bids).getCount() == 10);
		assertEquals("任务1", text(row(bids, 9), R.id.tvMyXuanShangTitle));

		click(a, R.id.tvTab2);
		ViewPager pager = a.findViewById(R.id.pagerTender);
		assertEquals(1, pager.getCurrentItem());
		// Tapping tab 2 moves the pager to page 1 and shows that page's separator.
		assertEquals(View.VISIBLE, a.findViewById(R.id.secSep2).getVisibility());
		PullToRefreshListView okay = tab(a, 1);
		waitFor("accepted", () -> data(okay).getCount() == 1);
		pull(okay, true);
		waitFor("accepted refreshed", () -> data(okay).getCount() == 2);
		// 任务11 comes before the newly accepted 任务0 and carries the new-acceptance label.
		assertEquals("任务11", text(row(okay, 0), R.id.tvMyXuanShangTitle));
		assertEquals(View.VISIBLE, row(okay, 0).findViewById(R.id.tvOkNewlabel).getVisibility());
		clickRow(okay, 0);
		assertEquals(p[11], nextStarted(xuanshangDetail1.class).getStringExtra("proid"));
		// Opening an accepted task hides that tab's badge.
		assertEquals(View.GONE, a.findViewById(R.id.tvNewCount1).getVisibility());

		pager.setCurrentItem(2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.secSep3).getVisibility());
		// Only the current page's separator is visible.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.secSep2).getVisibility());
		PullToRefreshListView done = tab(a, 2);
		waitFor("completed", () -> data(done).getCount() == 1);
		// Completing 任务11 adds it to the completed tab; completed last, it lists first and pushes
		// 任务12 to row 1.
		api("completeProject", "proid", p[11], "userid", eve);
		pull(done, true);
		waitFor("completed refreshed", () -> data(done).getCount() == 2);
		assertEquals("任务11", text(row(done, 0), R.id.tvMyXuanShangTitle));
		clickRow(done, 1);
		assertEquals(p[12], nextStarted(MyCanjiaComplete.class).getStringExtra("proid"));
		// Opening a completed task hides the completed badge.
		assertEquals(View.GONE, a.findViewById(R.id.tvNewCount2).getVisibility());
	}

	/**
	 * Here tasks 0–10 are completed, 11 is only accepted and 12 is only bid on, so the completed
	 * tab is the one that pages: 10 rows, then 11 after the failed pull-up.
	 */
	@Test
	public void completedTabPullsUpAgainAfterAFailedPage() {
		String me = loginAs("bob", "pw1"), eve = register("eve", "pw2");
		for (int i = 0; i < 13; i++)
			work(me, eve, publish(eve, "任务" + i, "50", "1"), i != 12, i < 11);
		TenderFragActivity a = launch(TenderFragActivity.class);
		// Both earlier tabs are loaded before switching to the third.
		waitFor("bids and accepted", () -> data(tab(a, 0)).getCount() == 1 && data(tab(a, 1)).getCount() == 1);
		click(a, R.id.tvTab3);
		PullToRefreshListView done = tab(a, 2);
		waitFor("completed", () -> data(done).getCount() == 10);
		failedPullUpThenAgain(done, "getProjects");
		waitFor("next page", () -> data(done).getCount() == 11);
	}

	@Test
	public void bidDetailShowsTheTaskAndMyMemoAndMarksTheAcceptanceSeen() {
		String me = loginAs("bob", "pw1"), eve = register("eve", "pw2");
		String proid = publish(eve, "搬家", "50", "1");
		work(me, eve, proid, true, false);
		// One accepted bid gives okayNewCount "1" before the screen opens.
		assertEquals("1", counters(me).get("okayNewCount"));
		TenderFragActivity a = launch(TenderFragActivity.class);
		click(a, R.id.tvTab2);
		PullToRefreshListView okay = tab(a, 1);
		waitFor("accepted", () -> data(okay).getCount() == 1);
		clickRow(okay, 0);
		xuanshangDetail1 d = launch(xuanshangDetail1.class, nextStarted(xuanshangDetail1.class));
		// Waiting for the memo from work makes sure the bid detail has loaded before its other
		// fields are read.
		waitFor("memo", () -> text(d, R.id.tvIntro1).equals("我来做"));
		assertEquals("搬家", text(d, R.id.tvMasterTitle1));
		assertEquals("搬家说明", text(d, R.id.tvXuanShangContent1));
		assertEquals("eve", text(d, R.id.tvMasterName1));
		assertEquals("￥ 50元", text(d, R.id.tvXuanShangMoney1));
		assertEquals("单人悬赏", text(d, R.id.tvType));
		assertEquals("bob", text(d, R.id.tvIpChalName1));
		// Viewing the accepted task resets the server's count to 0.
		assertEquals("0", api("getNewCount", "userid", me).get("okayNewCount"));
		click(d, R.id.ivMasterPhoto);
		// The owner's photo opens their profile with their id as personid.
		assertEquals(eve, nextStarted(otherManDetail.class).getStringExtra("personid"));
	}

	@Test
	public void completedTaskShowsMyMarkInStarsAndTheEvaluation() {
		String me = loginAs("bob", "pw1"), eve = register("eve", "pw2");
		String rated = publish(eve, "搬家", "50", "1"), unrated = publish(eve, "修电脑", "50", "1");
		work(me, eve, rated, true, true);
		work(me, eve, unrated, true, true);
		rate(eve, rated, me, "4", "干得好");
		TenderFragActivity a = launch(TenderFragActivity.class);
		click(a, R.id.tvTab3);
		PullToRefreshListView done = tab(a, 2);
		waitFor("completed", () -> data(done).getCount() == 2);
		// The order of the two completed rows is not relied on; the rated task's row is found by
		// its title.
		int i = text(row(done, 0), R.id.tvMyXuanShangTitle).equals("搬家") ? 0 : 1;
		clickRow(done, i);
		MyCanjiaComplete c = launch(MyCanjiaComplete.class, nextStarted(MyCanjiaComplete.class));
		waitFor("task", () -> text(c, R.id.tvMasterTitle1).equals("搬家"));
		assertEquals("4星", text(c, R.id.tvXuanShangMark2));
		assertEquals("干得好", text(c, R.id.tvXuanShangEval2));
		assertEquals("4", stars(c.findViewById(R.id.lyt_mark)));
		assertEquals("eve", text(c, R.id.tvMasterName1));
		// Each completed task opened lowers compNewCount by one: 1 after this task and 0 after the
		// next.
		assertEquals("1", api("getNewCount", "userid", me).get("compNewCount"));

		clickRow(done, 1 - i);
		MyCanjiaComplete c2 = launch(MyCanjiaComplete.class, nextStarted(MyCanjiaComplete.class));
		waitFor("task", () -> text(c2, R.id.tvMasterTitle1).equals("修电脑"));
		// Without a rating the evaluation block is hidden.
		assertEquals(View.GONE, c2.findViewById(R.id.lyt_eval).getVisibility());
		assertEquals("0", api("getNewCount", "userid", me).get("compNewCount"));

		// The next getProjectDetail call fails, so the third detail shows the network-error toast
		// and leaves the title empty.
		backend.failNext("getProjectDetail");
		clickRow(done, i);
		MyCanjiaComplete c3 = launch(MyCanjiaComplete.class, nextStarted(MyCanjiaComplete.class));
		waitForToast("网络错误请检查网络设置。");
		assertEquals("", text(c3, R.id.tvMasterTitle1));
	}

	/** 任务完成 → the task's workers screen. */
	private MyXuanShangCompleteDetail openWorkers(String title) {
		// Expects exactly one completed task with the given title, then opens its workers screen.
		myXuanshangComplete list = launch(myXuanshangComplete.class);
		PullToRefreshListView lv = ptr(list.getWindow().getDecorView(), R.id.lvMyXuanShangPage);
		waitFor("my completed tasks", () -> data(lv).getCount() == 1);
		assertEquals(title, text(row(lv, 0), R.id.tvMyXuanShangTitle));
		clickRow(lv, 0);
		return launch(MyXuanShangCompleteDetail.class, nextStarted(MyXuanShangCompleteDetail.class));
	}

	@Test
	public void myCompletedTaskListsItsWorkersPageByPage() {
		String me = loginAs("bob", "pw1");
		// One task wants 11 workers and all 11 are accepted, with completion after the last one,
		// so its worker list needs two pages of 10.
		String proid = publish(me, "发传单", "50", "11");
		String[] w = new String[11];
		for (int i = 0; i < 11; i++)
			work(w[i] = register("w" + i, "pw"), me, proid, true, i == 10);
		rate(me, proid, w[1], "5", "很好");
		rate(me, proid, w[2], "2", "一般");
		MyXuanShangCompleteDetail d = openWorkers("发传单");
		assertEquals("￥ 50元", text(d, R.id.tvMy_Money));
		assertEquals("发传单说明", text(d, R.id.tvMy_Content));
		PullToRefreshListView lv = ptr(d.getWindow().getDecorView(), R.id.lvMy_Base);
		waitFor("first page", () -> data(lv).getCount() == 10);
		// Row 1's view is reused as the convert view for row 2, which must still show its own 2
		// stars.
		assertEquals("2", stars(data(lv).getView(2, row(lv, 1), lv.getRefreshableView()).findViewById(R.id.lyt_mark)));
		failedPullUpThenAgain(lv, "getEnterPersons");
		waitFor("second page", () -> data(lv).getCount() == 11);
		assertEquals("w10", text(row(lv, 10), R.id.tvName_My));
		// Row 0's worker is unrated, so the mark layout is hidden.
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.lyt_mark).getVisibility());
		row(lv, 0).findViewById(R.id.tvMyXuanShangMoney).performClick();
		// Tapping the money shows a payment hint instead of opening a screen.
		assertEquals("用现金或支付宝应用安全付款!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myCompletedTasksPullUpAgainAfterAFailedPage() {
		String me = loginAs("bob", "pw1");
		doneAndRated(me, register("eve", "pw2"), 11);
		myXuanshangComplete list = launch(myXuanshangComplete.class);
		PullToRefreshListView lv = ptr(list.getWindow().getDecorView(), R.id.lvMyXuanShangPage);
		waitFor("first page", () -> data(lv).getCount() == 10);
		failedPullUpThenAgain(lv, "getProjects");
		waitFor("next page", () -> data(lv).getCount() == 11);
	}

	@Test
	public void ratingAWorkerNeedsStarsOnceAndShowsOnTheirProfile() {
		String me = loginAs("bob", "pw1"), eve = register("eve", "pw2");
		String proid = publish(me, "搬家", "50", "1");
		work(eve, me, proid, true, true);
		MyXuanShangCompleteDetail d = openWorkers("搬家");
		PullToRefreshListView lv = ptr(d.getWindow().getDecorView(), R.id.lvMy_Base);
		waitFor("worker", () -> data(lv).getCount() == 1);
		clickRow(lv, 0);
		Intent it = nextStarted(MyEvaluate.class);
		MyEvaluate e = launch(MyEvaluate.class, it);
		assertEquals("eve", text(e, R.id.tvMasterName1));
		click(e, R.id.btnEvalOK);
		// Submitting with no stars is refused with 请输入评分！.
		assertEquals("请输入评分！", ShadowToast.getTextOfLatestToast());
		((RatingBar) e.findViewById(R.id.ratingbar_default)).setRating(4);
		// The label follows the rating bar: 4 gives 4星.
		assertEquals("4星", text(e, R.id.tvMark));
		type(e, R.id.tvMyEvaluate, "准时");
		click(e, R.id.btnEvalOK);
		waitForToast("评价成功！");
		assertTrue(e.isFinishing());

		MyXuanShangCompleteDetail again = openWorkers("搬家");
		PullToRefreshListView lv2 = ptr(again.getWindow().getDecorView(), R.id.lvMy_Base);
		waitFor("rated worker", () -> data(lv2).getCount() == 1 && text(row(lv2, 0), R.id.tvMyEval).equals("准时"));
		assertEquals("4", stars(row(lv2, 0).findViewById(R.id.lyt_mark)));
		clickRow(lv2, 0);
		// A worker who has been rated starts nothing when tapped.
		assertNull(shadowOf(myglobal).getNextStartedActivity());

		// A second MyEvaluate from the old intent still sends a rating, and the server refuses a
		// second rating for the same worker.
		MyEvaluate stale = launch(MyEvaluate.class, it);
		((RatingBar) stale.findViewById(R.id.ratingbar_default)).setRating(2);
		click(stale, R.id.btnEvalOK);
		waitForToast("评价失败！");

		otherManDetail o = launch(otherManDetail.class, new Intent().putExtra("userid", me).putExtra("personid", eve));
		// The profile's 4.0星 average comes from the single 4-star rating.
		waitFor("profile", () -> text(o, R.id.tvOtherManMarks).equals("4.0星"));
		assertEquals("4", stars(o.findViewById(R.id.lyt_mark)));
	}

	@Test
	public void profileShowsCountsAverageAndHistoryAndOpensChatWhenAllowed() {
		String me = loginAs("bob", "pw1"), eve = register("eve", "pw2");
		api("bindAddressSign", "userid", eve, "address", "上海", "sign", "认真负责");
		String p1 = publish(me, "搬家", "50", "1"), p2 = publish(me, "修电脑", "50", "1");
		work(eve, me, p1, true, true);
		work(eve, me, p2, true, true);
		// The third task is accepted but not completed, so it adds to neither the task count nor
		// the history.
		work(eve, me, publish(me, "遛狗", "50", "1"), true, false);
		rate(me, p1, eve, "5", "很好");
		rate(me, p2, eve, "4", "不错");
		Intent it = new Intent().putExtra("userid", me).putExtra("personid", eve);
		otherManDetail o = launch(otherManDetail.class, it);
		PullToRefreshListView lv = ptr(o.getWindow().getDecorView(), R.id.lvOtherManPage);
		waitFor("history", () -> data(lv).getCount() == 2);
		assertEquals("eve", text(o, R.id.tvOtherManName));
		assertEquals("认真负责", text(o, R.id.tvOtherManTitle));
		assertEquals("地区: 上海", text(o, R.id.tvOtherManAddress));
		assertEquals("2个", text(o, R.id.tvOtherManTasks));
		// The average of the two marks is (5 + 4) / 2 = 4.5, drawn as four full stars and a half.
		assertEquals("4.5星", text(o, R.id.tvOtherManMarks));
		assertEquals("4.5", stars(o.findViewById(R.id.lyt_mark)));
		// The order of the two history rows is not assumed; each row is matched by its title.
		for (int i = 0; i < 2; i++) {
			View r = row(lv, i);
			boolean first = text(r, R.id.tvXuanShangTitle2).equals("搬家");
			assertEquals(first ? "很好" : "不错", text(r, R.id.tvXuanShangEval2));
			assertEquals(first ? "5星" : "4星", text(r, R.id.tvXuanShangMark2));
			assertEquals(first ? "5" : "4", stars(r.findViewById(R.id.lyt_mark)));
		}
		int five = text(row(lv, 0), R.id.tvXuanShangMark2).equals("5星") ? 0 : 1;
		// Reusing the 5-star row's view for the 4-star row must drop the fifth star.
		assertEquals("4", stars(data(lv).getView(1 - five, row(lv, five), lv.getRefreshableView()).findViewById(R.id.lyt_mark)));
		click(o, R.id.tvMeetOtherMan);
		Intent chat = nextStarted(chattingActivity.class);
		assertEquals(eve, chat.getStringExtra("selectedMemberIdx"));
		assertEquals("eve", chat.getStringExtra("selectedMemberName"));

		// Once eve is put in group "3", the button refuses to chat and starts no activity.
		api("addInGroup", "userid", me, "personid", eve, "groupid", "3");
		otherManDetail blocked = launch(otherManDetail.class, it);
		waitFor("profile", () -> text(blocked, R.id.tvOtherManName).equals("eve"));
		click(blocked, R.id.tvMeetOtherMan);
		assertEquals("跟该人不能聊天!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(myglobal).getNextStartedActivity());
	}

	@Test
	public void profileHistoryPullsUpAgainAfterAFailedPage() {
		String me = loginAs("bob", "pw1"), eve = register("eve", "pw2");
		// Eleven rated completions give a history of two pages, 10 and then 1.
		doneAndRated(me, eve, 11);
		otherManDetail o = launch(otherManDetail.class, new Intent().putExtra("userid", me).putExtra("personid", eve));
		PullToRefreshListView lv = ptr(o.getWindow().getDecorView(), R.id.lvOtherManPage);
		waitFor("history", () -> data(lv).getCount() == 10);
		failedPullUpThenAgain(lv, "getHistory");
		waitFor("next page", () -> data(lv).getCount() == 11);
	}
}
