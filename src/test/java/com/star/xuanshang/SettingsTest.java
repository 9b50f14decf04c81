/*
 * Tests the settings screen: the bindings it shows, the update check, download and install, and
 * logging out. Bindings are made directly through the API, with the SMS code and email link the
 * backend recorded, before the screen is opened. The update test points the backend at a newer
 * version, accepts the offer, then compares the downloaded file byte for byte with the file the
 * server stub serves.
 */
package com.star.xuanshang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.selrivo.MyGlobal;

public class SettingsTest extends AppTestBase {

	@Test
	public void settingsShowTheBindings() throws IOException {
		String me = register("bob", "pw1");
		api("getPhoneCode", "phoneNum", "13800000001");
		api("bindPhone", "userid", me, "phoneNum", "13800000001", "phoneCode", backend.lastSmsCode("13800000001"));
		api("bindEmail", "userid", me, "email", "bob@example.com");
		// Opening the emailed link completes the email binding.
		new URL(backend.lastEmailLink("bob@example.com")).openStream().close();
		loginAs("bob", "pw1");

		SettingActivity s = launch(SettingActivity.class);
		// The email appears only after the screen loads, so it is polled; the phone is read
		// straight after.
		waitFor("email shown", () -> text(s, R.id.tvEmail).equals("bob@example.com"));
		assertEquals("13800000001", text(s, R.id.tvPhone));
		assertEquals("未绑定", text(s, R.id.tvIdCard));
	}

	private String versionDialog(SettingActivity s) {
		click(s, R.id.lyt_version);
		// Waits until the latest dialog actually contains the content view, because the check runs
		// in the background.
		waitFor("version dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_content) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString();
	}

	@Test
	public void sameVersionNeedsNoUpdate() {
		loginAs("bob", "pw1");
		SettingActivity s = launch(SettingActivity.class);
		// With the backend left unchanged, the reported version matches the app's 1.0.
		assertEquals("当前版本：1.0\n您当前使用的已经是最新版本,无需更新.", versionDialog(s));
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws IOException {
		// Makes the backend report version 1.1 and serve the named apk.
		backend.setVersion("1.1", "xuanshang_1.0.apk");
		loginAs("bob", "pw1");
		SettingActivity s = launch(SettingActivity.class);
		assertEquals("检测到新版本 1.1 ,建议升级.", versionDialog(s));
		Dialog offer = ShadowDialog.getLatestDialog();
		offer.findViewById(R.id.btn_ok_alert).performClick();

		waitFor("install intent", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // "设置中..." shows 2 s before installing
			// peekNextStartedActivity leaves the intent queued for the next line to take.
			return shadowOf(s).peekNextStartedActivity() != null;
		});
		Intent install = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The apk must be saved under the app's cache path and match the served file exactly.
		assertTrue(apk.getPath().startsWith(MyGlobal.cache_path));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/newVersion/xuanshang_1.0.apk").toPath()), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void logOutReturnsToLogin() {
		loginAs("bob", "pw1");
		SettingActivity s = launch(SettingActivity.class);
		click(s, R.id.tvOut);
		// Logging out must start the login screen and close settings.
		nextStarted(dengluActivity.class);
		assertTrue(s.isFinishing());
	}
}
