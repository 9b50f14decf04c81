package com.star.xuanshang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MyGlobal;

/** Shared set-up: a fresh backend replacement, and helpers that act as the user or as another client. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Backend backend;
	protected MyGlobal myglobal;

	@Before
	public void startBackend() {
		myglobal = (MyGlobal) RuntimeEnvironment.getApplication();
		JPushInterface.setAlias(myglobal, "", null); // no pushes for an earlier test's user
		backend = Backend.get();
		backend.reset();
	}

	/** Runs the main looper until the condition holds (network answers arrive on it). */
	protected void waitFor(String what, BooleanSupplier cond) {
		// Each pass runs the main looper first, so a condition already met by queued work is seen
		// at once; the 30 s limit stops a hung request, and the failure message carries the last
		// toast as the app's own account of what went wrong.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			try {
				// The HTTP calls run on other threads in real time, so the loop must also let
				// wall-clock time pass between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")");
	}

	protected void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The next activity the app started, or fails. */
	protected Intent nextStarted(Class<? extends Activity> expected) {
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// getNextStartedActivity removes the start it returns, so callers must check started
		// screens in the order they were started; with nothing started, the message shows null.
		if (it == null || !it.getComponent().getClassName().equals(expected.getName())) {
			fail("expected " + expected.getSimpleName() + " to start, got " + it);
		}
		return it;
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent it) {
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out and clickable.
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	protected <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	protected void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		// Runs what the click posted to the main looper; answers from the network still need
		// waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Calls the backend as another client would. */
	protected JSONObject api(String endpoint, String... keyValues) {
		try {
			StringBuilder body = new StringBuilder();
			// Arguments come in key, value pairs; an odd count fails with a RuntimeException. Only
			// values are form-encoded, e.g. ("message", "a b") gives "message=a+b".
			for (int i = 0; i < keyValues.length; i += 2) {
				if (body.length() > 0) body.append('&');
				body.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "xuanshang_api/" + endpoint).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setRequestProperty("Connection", "close");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			// getInputStream throws on an HTTP error status, so a refused request fails the test
			// instead of returning a body; a reply that is not a JSON object fails on the cast.
			return (JSONObject) JSONValue.parse(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Uploads a file to the backend as another client would (multipart, file part uploadfile). */
	protected JSONObject upload(String kind, String file, String... keyValues) {
		try {
			String b = "----xuanshang";
			HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "xuanshang_api/uploadFile").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
			c.setRequestProperty("Connection", "close");
			try (OutputStream out = c.getOutputStream()) {
				// Part order is kind, then the extra fields, then the file part last; field values
				// go in unescaped and must not contain the boundary.
				StringBuilder head = new StringBuilder("--" + b + "\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\n" + kind + "\r\n");
				for (int i = 0; i < keyValues.length; i += 2) {
					head.append("--" + b + "\r\nContent-Disposition: form-data; name=\"" + keyValues[i] + "\"\r\n\r\n" + keyValues[i + 1] + "\r\n");
				}
				head.append("--" + b + "\r\nContent-Disposition: form-data; name=\"uploadfile\"; filename=\"" + new File(file).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				out.write(head.toString().getBytes("UTF-8"));
				out.write(Files.readAllBytes(new File(file).toPath()));
				// The closing delimiter ends the file bytes with CRLF and marks the last part with
				// a trailing "--".
				out.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
			}
			return (JSONObject) JSONValue.parse(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A pull on a pull-to-refresh list, as the user's finger ends it: down from the start or up from the end. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void pull(PullToRefreshBase lv, boolean down) {
		try {
			// Calls the list's own refresh listener rather than simulating a drag; these names
			// must match the library's private fields or NoSuchFieldException ends the test. A
			// single-listener list is refreshed the same way whichever direction is asked; a list
			// with no listener at all ends in a NullPointerException.
			Field one = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
			Field two = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
			one.setAccessible(true);
			two.setAccessible(true);
			if (one.get(lv) != null) {
				((PullToRefreshBase.OnRefreshListener) one.get(lv)).onRefresh(lv);
			} else if (down) {
				((PullToRefreshBase.OnRefreshListener2) two.get(lv)).onPullDownToRefresh(lv);
			} else {
				((PullToRefreshBase.OnRefreshListener2) two.get(lv)).onPullUpToRefresh(lv);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** A pull up whose request fails, then, once the error shows, the user's next pull up. */
	protected void failedPullUpThenAgain(PullToRefreshBase<?> lv, String api) {
		// The count is taken first, so a new error toast is noticed even when an earlier one had
		// the same text.
		int toasts = ShadowToast.shownToastCount();
		backend.failNext(api);
		pull(lv, false);
		waitFor("network error", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals("网络错误请检查网络设置。", ShadowToast.getTextOfLatestToast());
		// The second pull is not awaited; the caller waits for its result.
		pull(lv, false);
	}

	/** Starts the app from the splash screen and logs in on the login screen; returns the main screen. */
	protected SlideMenuWithActivityGroup loginOnScreen(String account, String password) {
		splashActivity splash = launch(splashActivity.class);
		// The splash finishes once it has started the login screen, and nextStarted then consumes
		// that start.
		waitFor("login screen", () -> splash.isFinishing());
		dengluActivity login = launch(dengluActivity.class, nextStarted(dengluActivity.class));
		type(login, R.id.etAccount, account);
		type(login, R.id.etPassword, password);
		// Gives the screen a focused view, as typing on a device would, so code reading the
		// current focus gets a view rather than null.
		shadowOf(login).setCurrentFocus(login.findViewById(R.id.etAccount));
		click(login, R.id.btnLogin);
		waitFor("main screen", () -> login.isFinishing());
		return launch(SlideMenuWithActivityGroup.class, nextStarted(SlideMenuWithActivityGroup.class));
	}

	/** Publishes an open task as its owner would; returns its proid. */
	protected String publish(String owner, String title, String money, String mans) {
		// The end time lies far ahead so the task stays open whenever the test runs.
		return (String) api("setProject", "userid", owner, "title", title, "content", title + "说明", "money", money,
				"regularNum", mans, "posX", "31.2", "posY", "121.4", "endTime", "2099-01-01 10:00", "proid", "0").get("proid");
	}

	/** Registers an account through the backend and returns its user id. */
	protected String register(String account, String password) {
		api("registerUser", "account", account, "password", password);
		// A failed registration, such as an existing account, is ignored; the id comes from the
		// logon reply.
		return (String) api("logon", "account", account, "password", password).get("userid");
	}

	/** Makes the app's logged-in user the given account (as a finished login leaves it). */
	protected String loginAs(String account, String password) {
		String id = register(account, password);
		// Fills the global user from a logon reply, as the login screen would, without going
		// through the UI.
		myglobal.user.setPropertys(api("logon", "account", account, "password", password));
		myglobal.user.setMemberPassword(password);
		return id;
	}
}
