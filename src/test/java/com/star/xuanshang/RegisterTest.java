/*
 * Tests the registration screen opened from the login screen. A successful registration logs the
 * user in, opens the slide menu, and finishes both screens. A taken name is refused by the server,
 * so its toast is awaited; mismatched passwords are refused on the screen, so that toast is
 * checked at once. The agreement link opens the protocol screen.
 */
package com.star.xuanshang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTestBase {

	private RegisterActivity openRegister(dengluActivity login) {
		click(login, R.id.t_register);
		// The register link starts RegisterActivity, and that started intent is used to launch it.
		return launch(RegisterActivity.class, nextStarted(RegisterActivity.class));
	}

	private void fill(RegisterActivity reg, String name, String pwd, String again) {
		type(reg, R.id.btn_name, name);
		type(reg, R.id.btn_pwd, pwd);
		type(reg, R.id.btn_againpwd, again);
		click(reg, R.id.btn_register);
	}

	@Test
	public void registerLogsInAndClosesTheLoginScreen() {
		dengluActivity login = launch(dengluActivity.class);
		RegisterActivity reg = openRegister(login);
		fill(reg, "alice", "secret", "secret");

		// Registration completes asynchronously, so the test waits for the screen to finish before
		// checking the toast and the started menu.
		waitFor("main screen", () -> reg.isFinishing());
		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
		nextStarted(SlideMenuWithActivityGroup.class);
		// The new account becomes the logged-in user without a separate login.
		assertEquals("alice", myglobal.user.getMemberName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void takenNameAndMismatchedPasswordsAreRefused() {
		register("alice", "x");
		RegisterActivity reg = openRegister(launch(dengluActivity.class));
		fill(reg, "alice", "secret", "secret");
		// The name was taken by the register call above, so the server refuses it; the form stays
		// open and is reused next.
		waitForToast("该昵称已被使用！");

		fill(reg, "carol", "secret", "other");
		// A password mismatch is caught before any request, so the toast is already the latest
		// one.
		assertEquals("请正确输入密码!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void agreementOpensTheProtocol() {
		RegisterActivity reg = openRegister(launch(dengluActivity.class));
		click(reg, R.id.tvProtocol);
		ActivityProtocol p = launch(ActivityProtocol.class, nextStarted(ActivityProtocol.class));
		assertEquals("用户协议", text(p, R.id.tvTitleKSW));
	}
}
