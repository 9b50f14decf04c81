/*
 * Checks that the side menu shows the logged-in user's name and sign with counters taken from the
 * server, and that each menu entry starts its own screen.
 */
package com.star.xuanshang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class MainMenuTest extends AppTestBase {

	@Test
	public void menuShowsTheUserAndCountersAndOpensEachEntry() {
		String me = register("bob", "pw1");
		String other = register("eve", "pw2");
		api("bindAddressSign", "userid", me, "address", "上海", "sign", "我的签名");
		String proid = publish(me, "搬家", "50", "1");
		api("requestProject", "userid", other, "proid", proid, "posX", "0", "posY", "0", "memo", "我来");
		api("sendMessage", "senderid", other, "recvid", me, "message", "你好");

		SlideMenuWithActivityGroup main = loginOnScreen("bob", "pw1");
		// Logging in on screen stores the server counters locally; eve's one bid on bob's task
		// makes enterNewCount "1".
		waitFor("counters", () -> myglobal.readHistory("enterNewCount").equals("1"));

		click(main, R.id.btnMenu);
		PrimaryActivity menu = launch(PrimaryActivity.class, nextStarted(PrimaryActivity.class));
		assertEquals("bob", text(menu, R.id.t_name));
		assertEquals("我的签名", text(menu, R.id.t_idx));
		assertEquals("1", text(menu, R.id.tvEnterNewCount));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.tvMessage).getVisibility());
		// eve's message shows the message marker, while tvOkayNewCount stays hidden because bob
		// has no accepted bid.
		assertEquals(View.GONE, menu.findViewById(R.id.tvOkayNewCount).getVisibility());

		// entries and screens are parallel arrays: the click on entries[i] must start screens[i],
		// and each started activity is taken off before the next click.
		int[] entries = {R.id.ivPhoto, R.id.btn_11, R.id.btn_0, R.id.btn_1, R.id.btn_3, R.id.btn_2};
		Class<?>[] screens = {MyIntroduceActivity.class, myXuanshang.class, TenderFragActivity.class,
				myXuanshangComplete.class, GroupListActivity.class, SettingActivity.class};
		for (int i = 0; i < entries.length; i++) {
			click(menu, entries[i]);
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
