/*
 * Walks the feedback flow from settings. An empty submission is refused, a text is sent, and after
 * backend.replyFeedback posts an answer the history screen lists two entries: the reply first,
 * then the user's own text. The same settings activity is clicked again to reopen the feedback
 * screen.
 */
package com.star.xuanshang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FeedbackTest extends AppTestBase {

	/**
	 * Reads a view inside a row, unlike the inherited text, which searches a whole activity.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void feedbackIsSentAndListedWithTheReply() {
		String me = loginAs("bob", "pw1");
		SettingActivity s = launch(SettingActivity.class);
		click(s, R.id.lyt_problem);
		FeedbackActivity f = launch(FeedbackActivity.class, nextStarted(FeedbackActivity.class));
		click(f, R.id.tvBinding);
		// The empty-text check refuses before any request is made, so the toast is already there.
		assertEquals("请输入您的反馈内容!", ShadowToast.getTextOfLatestToast());
		type(f, R.id.etFeedback, "无法上传图片");
		click(f, R.id.tvBinding);
		waitForToast("反馈发送成功！");
		assertTrue(f.isFinishing());

		backend.replyFeedback(me, "已修复");
		click(s, R.id.lyt_problem);
		FeedbackActivity f2 = launch(FeedbackActivity.class, nextStarted(FeedbackActivity.class));
		click(f2, R.id.btnOption);
		FeedbackHistoryActivity h = launch(FeedbackHistoryActivity.class, nextStarted(FeedbackHistoryActivity.class));
		ListView list = ((PullToRefreshListView) h.findViewById(R.id.lvMyXuanShangPage)).getRefreshableView();
		waitFor("history", () -> h.adapter.getCount() == 2);
		// Row 0 holds the reply, whose date line ends with the reply marker, and row 1 holds the
		// user's text with the system part hidden.
		View reply = h.adapter.getView(0, null, list), mine = h.adapter.getView(1, null, list);
		assertEquals("已修复", text(reply, R.id.tvSystemFeedbackContent));
		assertTrue(text(reply, R.id.tvSystemFeedbackDate).endsWith(" (回复)"));
		assertEquals("无法上传图片", text(mine, R.id.tvMyFeedbackContent));
		assertEquals(View.GONE, mine.findViewById(R.id.lyt_system).getVisibility());
	}
}
