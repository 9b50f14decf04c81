/*
 * Drives the settings screens that bind a phone number and an email address to the logged-in user.
 * It checks both the toasts the screens show and what the backend's logon answer reports
 * afterwards. The phone code is read with backend.lastSmsCode. Email binding is completed by
 * fetching the link from backend.lastEmailLink, after which a second account giving the same
 * address is turned away.
 */
package com.star.xuanshang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.IOException;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BindingTest extends AppTestBase {

	/**
	 * Clicks a settings row and launches whatever activity it started; nextStarted fails the test
	 * if the click started none or a different screen.
	 */
	private <T extends Activity> T open(SettingActivity s, int row, Class<T> screen) {
		click(s, row);
		return launch(screen, nextStarted(screen));
	}

	@Test
	public void phoneIsBoundWithTheSmsCode() {
		loginAs("bob", "pw1");
		PhoneBindingActivity p = open(launch(SettingActivity.class), R.id.lyt_phone, PhoneBindingActivity.class);
		type(p, R.id.etNewPhone, "13800000001");
		click(p, R.id.tvGetSN);
		waitForToast("验证码发送成功！");
		type(p, R.id.etSN, backend.lastSmsCode("13800000001"));
		click(p, R.id.tvBinding);
		waitForToast("手机绑定成功！");
		assertTrue(p.isFinishing());
		// The number is read back through a fresh logon as another client would, so this checks
		// what the backend stored, not what the screen holds.
		assertEquals("13800000001", api("logon", "account", "bob", "password", "pw1").get("phoneNum"));
	}

	@Test
	public void phoneNeedsANumberAndTheRightCode() {
		loginAs("bob", "pw1");
		// Launched directly rather than through settings, because only the screen's input checks
		// are under test.
		PhoneBindingActivity p = launch(PhoneBindingActivity.class);
		click(p, R.id.tvGetSN);
		// The empty-number check refuses before any request is made, so the toast is read at once
		// without waiting.
		assertEquals("请输入新手机号!", ShadowToast.getTextOfLatestToast());
		type(p, R.id.etNewPhone, "13800000001");
		click(p, R.id.tvGetSN);
		waitForToast("验证码发送成功！");
		String code = backend.lastSmsCode("13800000001");
		// Picks a code that cannot match the one sent: 1111 if the sent code is 0000, otherwise
		// 0000.
		type(p, R.id.etSN, code.equals("0000") ? "1111" : "0000");
		click(p, R.id.tvBinding);
		waitForToast("请正确输入验证码！");
		// The refused attempt must leave the account unbound, so logon reports an empty phone
		// number.
		assertEquals("", api("logon", "account", "bob", "password", "pw1").get("phoneNum"));
	}

	@Test
	public void emailIsBoundOnceTheMailedLinkIsOpened() throws IOException {
		loginAs("bob", "pw1");
		EmailBindingActivity e = open(launch(SettingActivity.class), R.id.lyt_email, EmailBindingActivity.class);
		type(e, R.id.etNewEmail, "bob@example.com");
		click(e, R.id.tvBinding);
		waitForToast("请登录指定邮箱并点击验证链接！");
		assertTrue(e.isFinishing());

		// Requesting the link stands for the user opening it from the mail; the response body is
		// never read.
		new URL(backend.lastEmailLink("bob@example.com")).openStream().close();
		// eve now becomes the app's user, so the second screen offers the already bound address
		// for a different account.
		loginAs("eve", "pw2");
		EmailBindingActivity e2 = launch(EmailBindingActivity.class);
		type(e2, R.id.etNewEmail, "bob@example.com");
		click(e2, R.id.tvBinding);
		waitForToast("已绑定的邮箱地址！");
	}
}
