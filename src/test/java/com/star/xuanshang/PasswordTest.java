/*
 * Drives the change-password and forgotten-password screens in Robolectric and checks each outcome
 * on screen and on the server. Each test first sets up an account with loginAs or register, then
 * types into the screen's fields, clicks, and waits for the toast the screen shows. The new
 * password is then proven either by logging in through the login screen or by calling the logon
 * API directly. The helpers logsIn, change and reset bundle the field entry and clicks, so each
 * test reads as the user's steps.
 */
package com.star.xuanshang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTestBase {

	private void logsIn(dengluActivity login, String account, String password) {
		type(login, R.id.etAccount, account);
		type(login, R.id.etPassword, password);
		// Gives the login screen a focused view, as a tap into the password field would, before
		// the button is pressed.
		shadowOf(login).setCurrentFocus(login.findViewById(R.id.etPassword));
		click(login, R.id.btnLogin);
		// Login counts as done only once the login screen finishes; the next line then requires
		// that the started screen is the slide menu.
		waitFor("login", login::isFinishing);
		nextStarted(SlideMenuWithActivityGroup.class);
	}

	private void change(NewPwdActivity p, String old, String pw) {
		type(p, R.id.etOldPwd, old);
		type(p, R.id.etNewPwd, pw);
		// The same value goes into both new-password fields, so these tests never reach the
		// mismatch check.
		type(p, R.id.etNewPwd1, pw);
		click(p, R.id.tvBinding);
	}

	@Test
	public void changedPasswordLogsIn() {
		loginAs("bob", "pw1");
		click(launch(SettingActivity.class), R.id.lyt_pwd);
		// The settings row starts NewPwdActivity, and that started intent is used to launch it.
		NewPwdActivity p = launch(NewPwdActivity.class, nextStarted(NewPwdActivity.class));
		change(p, "pw1", "pw9");
		waitForToast("修改密码成功！");
		assertTrue(p.isFinishing());
		logsIn(launch(dengluActivity.class), "bob", "pw9");
	}

	@Test
	public void wrongCurrentPasswordIsRefused() {
		loginAs("bob", "pw1");
		NewPwdActivity p = launch(NewPwdActivity.class);
		change(p, "nope", "pw9");
		assertEquals("请正确输入当前密码!", ShadowToast.getTextOfLatestToast());
		// A logon status of "1" with the old password shows that the refused change left the
		// server password untouched.
		assertEquals("1", api("logon", "account", "bob", "password", "pw1").get("status"));

		api("bindPassword", "userid", myglobal.user.getMemberIdx(), "oldpassword", "pw1", "password", "pw2"); // changed on another phone
		// The screen still submits "pw1" as the old password, which the server no longer accepts,
		// so this request takes the server-side failure path rather than the local check above.
		change(p, "pw1", "pw9");
		waitForToast("修改密码失败！");
		assertEquals("1", api("logon", "account", "bob", "password", "pw2").get("status"));
	}

	private void reset(wangjimimaActivity w, String phone, String code, String pw) {
		type(w, R.id.etPhoneNumber, phone);
		type(w, R.id.et_test, code);
		type(w, R.id.et_newpwd, pw);
		type(w, R.id.et_confirmpwd, pw);
		click(w, R.id.btnLogin);
	}

	@Test
	public void forgottenPasswordIsResetWithACodeToTheBoundPhone() {
		String me = register("bob", "pw1");
		api("getPhoneCode", "phoneNum", "13800000001");
		// Binding needs the SMS code the backend recorded for the getPhoneCode request just made.
		api("bindPhone", "userid", me, "phoneNum", "13800000001", "phoneCode", backend.lastSmsCode("13800000001"));

		dengluActivity login = launch(dengluActivity.class);
		click(login, R.id.btnForgetPassword);
		wangjimimaActivity w = launch(wangjimimaActivity.class, nextStarted(wangjimimaActivity.class));
		type(w, R.id.etPhoneNumber, "13800000001");
		click(w, R.id.btnNext);
		waitForToast("验证码发送成功！");
		// The code is read after btnNext asked for a new one, so it is the latest code the backend
		// sent to this number.
		reset(w, "13800000001", backend.lastSmsCode("13800000001"), "pw9");
		waitForToast("修改密码成功！");
		// Logs in on the same login screen that opened the reset flow.
		logsIn(login, "bob", "pw9");
	}

	@Test
	public void unboundNumberCannotResetAPassword() {
		register("bob", "pw1");
		wangjimimaActivity w = launch(wangjimimaActivity.class);
		type(w, R.id.etPhoneNumber, "13800000002");
		click(w, R.id.btnNext);
		waitForToast("获取验证码失败！");
		// The code "1234" is never checked against a sent code, because the number has no binding
		// and the reset is refused for that reason.
		reset(w, "13800000002", "1234", "pw9");
		waitForToast("未绑定的手机号码！");
	}
}
