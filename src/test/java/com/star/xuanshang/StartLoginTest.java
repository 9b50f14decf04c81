/*
 * Drives the splash and login activities under Robolectric through the helpers of AppTestBase. The
 * splash screen must finish and start the login activity, and a back press on it must raise an
 * exit confirmation dialog. The login form must sign in a registered account, refuse a wrong
 * password, and ask for an account when none is typed.
 */
package com.star.xuanshang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MyUtil;

public class StartLoginTest extends AppTestBase {

	@Test
	public void splashOpensLoginAfterOneSecondAndBackAsks() {
		splashActivity splash = launch(splashActivity.class);
		waitFor("login screen", () -> splash.isFinishing());
		nextStarted(dengluActivity.class);

		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出悬赏吗？", shadowOf(dlg).getMessage().toString());
	}

	@Test
	public void loginOpensMainScreenAndFetchesCounters() {
		String id = register("bob", "pw1");
		dengluActivity login = launch(dengluActivity.class);
		type(login, R.id.etAccount, "bob");
		type(login, R.id.etPassword, "pw1");
		shadowOf(login).setCurrentFocus(login.findViewById(R.id.etAccount));
		click(login, R.id.btnLogin);

		waitFor("main screen", () -> login.isFinishing());
		nextStarted(SlideMenuWithActivityGroup.class);
		assertEquals(id, myglobal.user.getMemberIdx());
		assertEquals("bob", MyUtil.getStringPreferences(login, "account"));
		assertEquals("", MyUtil.getStringPreferences(login, "password"));
		// Polls until the counters fetched after login are stored. A freshly registered user has
		// received no messages, so the server's msgNewCount is 0.
		waitFor("counters", () -> myglobal.readHistory("msgNewCount").equals("0"));
	}

	@Test
	public void wrongPasswordIsRefusedAndClearsTheFields() {
		register("bob", "pw1");
		dengluActivity login = launch(dengluActivity.class);
		type(login, R.id.etAccount, "bob");
		type(login, R.id.etPassword, "nope");
		shadowOf(login).setCurrentFocus(login.findViewById(R.id.etAccount));
		click(login, R.id.btnLogin);

		// For a known account with a wrong password, the server's logon answers status 0 with
		// result1 3.
		waitForToast("账号或者密码是不准确的。");
		assertEquals("", text(login, R.id.etAccount));
		assertEquals("", text(login, R.id.etPassword));
		assertTrue(!login.isFinishing());
	}

	@Test
	public void emptyAccountIsAskedFor() {
		dengluActivity login = launch(dengluActivity.class);
		click(login, R.id.btnLogin);
		// The toast is read right after the click, with no waitFor, so the empty-account check
		// must finish within the click handler.
		assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());
	}
}
