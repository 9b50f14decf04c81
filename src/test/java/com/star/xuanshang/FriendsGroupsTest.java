/*
 * Tests the friend-group screens: group counts and unread markers, adding and deleting groups,
 * searching and adding people, filtering friends to open a chat, moving and removing friends
 * through the long-press sheet, and the blacklist. Rows are found by their tvName text among the
 * list's laid-out children, so the row helpers see only rows on screen. Setup runs through api
 * calls made as other clients. Where a screen must reload, the test pauses and resumes it.
 */
package com.star.xuanshang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.selrivo.MyHttpConnection;

public class FriendsGroupsTest extends AppTestBase {

	/**
	 * The ListView inside the pull-to-refresh view; every screen tested here uses the same view
	 * id.
	 */
	private ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.lvMyXuanShangPage)).getRefreshableView();
	}

	/** The names the list shows, top to bottom. */
	private List<String> names(Activity a) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list(a).getChildCount(); i++) {
			TextView t = (TextView) list(a).getChildAt(i).findViewById(R.id.tvName);
			// Children with no tvName view, such as the pull header, are skipped, so an index here
			// is one lower than the child index.
			if (t != null)
				r.add(t.getText().toString());
		}
		return r;
	}

	private View row(Activity a, String name) {
		int i = names(a).indexOf(name);
		return i < 0 ? null : list(a).getChildAt(i + 1); // after the pull header
	}

	private String rowText(Activity a, String name, int id) {
		return ((TextView) row(a, name).findViewById(id)).getText().toString();
	}

	private void tap(Activity a, String name) {
		View v = row(a, name);
		// Goes through the list's item-click path with the row's adapter position, as a tap would.
		list(a).performItemClick(v, list(a).getPositionForView(v), 0);
	}

	private void waitRow(Activity a, String name) {
		waitFor("row " + name, () -> row(a, name) != null);
	}

	private void search(Activity a, String key) {
		type(a, R.id.etSearchKey, key);
		// The search is started by an Enter key-up on the field; no key-down is sent.
		a.findViewById(R.id.etSearchKey).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	private ActivityController<FriendListActivity> openGroup(String groupid, String name) {
		Intent it = new Intent(myglobal, FriendListActivity.class).putExtra("groupid", groupid).putExtra("groupname", name);
		// Returns the controller rather than the activity, so tests can pause and resume the
		// screen to make it reload.
		return Robolectric.buildActivity(FriendListActivity.class, it).setup();
	}

	/** Long-presses a friend and picks an entry of the action sheet. */
	private void longPressAndPick(Activity a, String name, int selected) {
		// The long press must start the action sheet for a result. The chosen entry is fed back as
		// the selected extra; in these tests 1001 removes and 1000 opens the group picker.
		row(a, name).performLongClick();
		Intent sheet = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ActionSheetActivity.class.getName(), sheet.getComponent().getClassName());
		shadowOf(a).receiveResult(sheet, Activity.RESULT_OK, new Intent().putExtra("selected", selected));
	}

	/** Holds a finger on a row until the long press fires, then lifts it. */
	private void hold(Activity a, String name) {
		View v = row(a, name);
		// Touches the row's centre through the list and advances the looper past the long-press
		// plus tap timeouts with 100 ms spare. The long press therefore fires first, and the lift
		// then shows whether a tap also gets through.
		float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
		list(a).dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(getMainLooper()).idle();
	}

	private GroupSelActivity pickGroup(String group) {
		GroupSelActivity sel = launch(GroupSelActivity.class, nextStarted(GroupSelActivity.class));
		// The picker's groups arrive from the network, so the row is awaited before it is tapped.
		waitRow(sel, group);
		tap(sel, group);
		return sel;
	}

	@Test
	public void groupsListedAddedAndDeleted() {
		String me = loginAs("bob", "pw");
		String amy = register("amy", "x"), carl = register("carl", "x");
		String work = (String) api("addGroup", "userid", me, "groupTitle", "同事").get("groupid");
		// amy goes into group 1, which the checks below show as the default group, and carl into
		// the new group. amy's message gives group 1 an unread marker.
		api("addInGroup", "userid", me, "personid", amy, "groupid", "1");
		api("addInGroup", "userid", me, "personid", carl, "groupid", work);
		api("sendMessage", "senderid", amy, "recvid", me, "message", "你好");

		GroupListActivity groups = launch(GroupListActivity.class);
		waitRow(groups, "同事");
		// The built-in groups and the created one appear in this order.
		assertEquals(List.of("我的好友", "同事", "陌生人", "黑名单"), names(groups));
		assertEquals("1", rowText(groups, "同事", R.id.tvGroupNum));
		// This built-in group shows no member count.
		assertEquals(View.INVISIBLE, row(groups, "陌生人").findViewById(R.id.tvGroupNum).getVisibility());
		assertEquals(View.VISIBLE, row(groups, "我的好友").findViewById(R.id.tvNewMsgCount).getVisibility());
		assertEquals(View.INVISIBLE, row(groups, "同事").findViewById(R.id.tvNewMsgCount).getVisibility());

		click(groups, R.id.btnOption);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请为新分组输入名称", shadowOf(dlg).getTitle().toString());
		((EditText) shadowOf(dlg).getView()).setText("同学");
		// The dialog's view is the name field; the positive button submits the typed name.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitRow(groups, "同学");

		row(groups, "同事").performLongClick();
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Deleting a group that still has members asks first; once confirmed, carl moves to group
		// 1, whose count becomes 2.
		assertEquals("该分组下还有好友存在，删除后好友会放到默认分组.", shadowOf(dlg).getTitle().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("group deleted", () -> row(groups, "同事") == null);
		assertEquals("2", rowText(groups, "我的好友", R.id.tvGroupNum));
	}

	@Test
	public void aLongPressOpensNoRowBehindItsMenu() {
		String me = loginAs("bob", "pw");
		String work = (String) api("addGroup", "userid", me, "groupTitle", "同事").get("groupid");
		api("addInGroup", "userid", me, "personid", register("amy", "x"), "groupid", "1");
		GroupListActivity groups = launch(GroupListActivity.class);
		waitRow(groups, "同事");
		// A real touch held past the long-press timeout must show the delete prompt and start no
		// activity as a tap would.
		hold(groups, "同事");
		assertEquals("该分组下还有好友存在，删除后好友会放到默认分组.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(myglobal).getNextStartedActivity());

		FriendListActivity friends = openGroup("1", "我的好友").get();
		waitRow(friends, "amy");
		hold(friends, "amy");
		// On a friend row the hold starts only the action sheet and nothing after it.
		nextStarted(ActionSheetActivity.class);
		assertNull(shadowOf(myglobal).getNextStartedActivity());
	}

	@Test
	public void emptyGroupNameIsRefusedAndBuiltInGroupsStay() {
		loginAs("bob", "pw");
		GroupListActivity groups = launch(GroupListActivity.class);
		waitRow(groups, "黑名单");

		click(groups, R.id.btnOption);
		// Confirming with an empty name fails with a toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("新分组添加失败！");

		// The dialog shadow is cleared first, so a null afterwards proves the long press on a
		// built-in group opened no dialog.
		ShadowAlertDialog.reset();
		row(groups, "陌生人").performLongClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void searchedPersonIsAddedToAGroup() {
		loginAs("bob", "pw");
		register("amy", "x");
		String carl = register("carl", "x");
		// carl gets a bound phone number so that the later search by digits can match him.
		api("getPhoneCode", "phoneNum", "13800138000");
		api("bindPhone", "userid", carl, "phoneNum", "13800138000", "phoneCode", backend.lastSmsCode("13800138000"));
		ActivityController<FriendListActivity> friends = openGroup("1", "我的好友");
		click(friends.get(), R.id.btnOption);
		ActivityController<FriendSearchActivity> find = Robolectric.buildActivity(FriendSearchActivity.class,
				nextStarted(FriendSearchActivity.class)).setup();
		waitRow(find.get(), "carl");

		search(find.get(), "amy");
		// Searching amy must drop carl and keep amy.
		waitFor("only amy", () -> row(find.get(), "carl") == null && row(find.get(), "amy") != null);
		tap(find.get(), "amy");
		GroupSelActivity sel = pickGroup("我的好友");
		waitForToast("添加成功！");
		assertTrue(sel.isFinishing());

		// Resuming makes each screen reload: the search no longer offers amy, who is now a friend,
		// and the friend list now shows her.
		find.pause().resume();
		waitFor("amy no longer found", () -> row(find.get(), "amy") == null);
		friends.pause().resume();
		waitRow(friends.get(), "amy");

		// A search on part of the number finds carl, whose full number is shown in tvPhone.
		search(find.get(), "0013");
		waitRow(find.get(), "carl");
		assertEquals("13800138000", rowText(find.get(), "carl", R.id.tvPhone));
	}

	@Test
	public void friendsFilteredAndARowOpensTheChat() {
		String me = loginAs("bob", "pw");
		for (String name : new String[] {"amy", "andy", "carl"})
			api("addInGroup", "userid", me, "personid", register(name, "x"), "groupid", "1");
		String amy = (String) api("logon", "account", "amy", "password", "x").get("userid");
		api("sendMessage", "senderid", amy, "recvid", me, "message", "在吗");
		api("sendMessage", "senderid", amy, "recvid", me, "message", "你好");
		// The stored unread total is set to match amy's two messages; opening her chat must reset
		// it to 0.
		myglobal.saveHistory("msgNewCount", "2");

		FriendListActivity friends = openGroup("1", "我的好友").get();
		waitRow(friends, "carl");
		assertEquals("我的好友", text(friends, R.id.tvTitleKSW));
		assertEquals("2", rowText(friends, "amy", R.id.tvMsgNewCount));

		search(friends, "am");
		// The whole name list is compared, so any extra row left by the filter fails the check.
		waitFor("filtered", () -> names(friends).equals(List.of("amy")));
		tap(friends, "amy");
		Intent chat = nextStarted(chattingActivity.class);
		assertEquals("amy", chat.getStringExtra("selectedMemberName"));
		assertEquals(amy, chat.getStringExtra("selectedMemberIdx"));
		assertEquals("0", myglobal.readHistory("msgNewCount"));
	}

	@Test
	public void friendMovedToAnotherGroupAndOneRemoved() {
		String me = loginAs("bob", "pw");
		String amy = register("amy", "x"), carl = register("carl", "x");
		String work = (String) api("addGroup", "userid", me, "groupTitle", "同事").get("groupid");
		api("addInGroup", "userid", me, "personid", amy, "groupid", "1");
		api("addInGroup", "userid", me, "personid", carl, "groupid", "1");
		ActivityController<FriendListActivity> friends = openGroup("1", "我的好友");
		waitRow(friends.get(), "carl");

		// Entry 1001 removes carl; the row must disappear.
		longPressAndPick(friends.get(), "carl", 1001);
		waitFor("carl removed", () -> row(friends.get(), "carl") == null);

		longPressAndPick(friends.get(), "amy", 1000);
		GroupSelActivity sel = pickGroup("同事");
		// The picker marks the friend's current group with tvCheck.
		assertEquals(View.VISIBLE, row(sel, "我的好友").findViewById(R.id.tvCheck).getVisibility());
		waitForToast("更换分组成功！");
		assertTrue(sel.isFinishing());

		friends.pause().resume();
		// After a reload the default group is empty, and the backend confirms amy is the one
		// member of the new group.
		waitFor("amy moved away", () -> names(friends.get()).isEmpty());
		JSONArray inWork = (JSONArray) api("getPersonsInGroup", "userid", me, "groupid", work, "pageNum", "0", "viewCount", "10").get("result");
		assertEquals(1, inWork.size());
		assertEquals(0, ((JSONArray) api("getPersonsInGroup", "userid", me, "groupid", "1", "pageNum", "0", "viewCount", "10").get("result")).size());
	}

	@Test
	public void aRefreshAnsweredBeforeTheRemovalKeepsTheOthers() {
		String me = loginAs("bob", "pw");
		for (String name : new String[] {"amy", "carl", "dan"})
			api("addInGroup", "userid", me, "personid", register(name, "x"), "groupid", "1");
		ActivityController<FriendListActivity> friends = openGroup("1", "我的好友");
		waitFor("three friends", () -> names(friends.get()).size() == 3);
		// The friend in the first row is the one removed; the other two must survive.
		String first = names(friends.get()).get(0);
		List<String> others = names(friends.get()).subList(1, 3);
		Handler screen = friends.get().myhandler;
		List<Message> held = new ArrayList<>();
		// Swaps in a handler that holds back the answer to the removal request and passes every
		// other message to the screen's own handler, so the test can deliver that answer late.
		friends.get().myhandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				if (m.getData().getInt("type") == MyHttpConnection.delInGroup)
					held.add(Message.obtain(m));
				else
					screen.handleMessage(m);
			}
		};

		longPressAndPick(friends.get(), first, 1001);
		waitFor("removal answered", () -> !held.isEmpty());
		// The list reloads without the removed friend before the held answer arrives; handling
		// that answer afterwards must leave the other two rows as they are.
		friends.pause().resume();
		waitFor("list without " + first, () -> names(friends.get()).equals(others));
		screen.handleMessage(held.get(0));
		shadowOf(getMainLooper()).idle();
		assertEquals(others, names(friends.get()));
	}

	@Test
	public void blacklistedFriendHasNoChatAndAFailedRemovalKeepsTheRow() {
		String me = loginAs("bob", "pw");
		String amy = register("amy", "x");
		// amy is placed in group 3, opened below as the blacklist.
		api("addInGroup", "userid", me, "personid", amy, "groupid", "3");
		FriendListActivity black = openGroup("3", "黑名单").get();
		waitRow(black, "amy");
		tap(black, "amy");
		// Tapping a blacklisted friend starts no chat.
		assertNull(shadowOf(myglobal).getNextStartedActivity());

		// amy is moved out of group 3 behind the screen, so the removal from it fails and her row
		// must remain.
		api("changeGroup", "userid", me, "personid", amy, "groupid", "1");
		longPressAndPick(black, "amy", 1001);
		waitForToast("删除失败！");
		assertEquals(List.of("amy"), names(black));
	}
}
