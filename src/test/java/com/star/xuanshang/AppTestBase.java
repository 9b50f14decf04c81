package com.star.xuanshang;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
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
		backend = Backend.get();
		backend.reset();
		myglobal = (MyGlobal) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (network answers arrive on it). */
	protected void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	protected void waitForToast(String text) {
		waitFor("toast " + text + " (latest: " + ShadowToast.getTextOfLatestToast() + ")", () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The next activity the app started, or fails. */
	protected Intent nextStarted(Class<? extends Activity> expected) {
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (it == null || !it.getComponent().getClassName().equals(expected.getName())) {
			fail("expected " + expected.getSimpleName() + " to start, got " + it);
		}
		return it;
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent it) {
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
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Calls the backend as another client would. */
	protected JSONObject api(String endpoint, String... keyValues) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < keyValues.length; i += 2) {
				if (body.length() > 0) body.append('&');
				body.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "xuanshang_api/" + endpoint).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			return (JSONObject) JSONValue.parse(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Uploads a file to uploadFile as another client would: kind, the file's path, then userid, proid, ... */
	protected JSONObject upload(String kind, String file, String... keyValues) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			String[] fields = Arrays.copyOf(keyValues, keyValues.length + 2);
			fields[keyValues.length] = "kind";
			fields[keyValues.length + 1] = kind;
			for (int i = 0; i < fields.length; i += 2)
				body.write(("--xuanshang-part\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
			body.write(("--xuanshang-part\r\nContent-Disposition: form-data; name=\"uploadfile\"; filename=\"" + new File(file).getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			body.write(Files.readAllBytes(Paths.get(file)));
			body.write("\r\n--xuanshang-part--\r\n".getBytes("UTF-8"));
			HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "xuanshang_api/uploadFile").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xuanshang-part");
			try (OutputStream out = c.getOutputStream()) {
				body.writeTo(out);
			}
			return (JSONObject) JSONValue.parse(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Registers an account through the backend and returns its user id. */
	protected String register(String account, String password) {
		api("registerUser", "account", account, "password", password);
		return (String) api("logon", "account", account, "password", password).get("userid");
	}

	/** Makes the app's logged-in user the given account (as a finished login leaves it). */
	protected String loginAs(String account, String password) {
		String id = register(account, password);
		myglobal.user.setPropertys(api("logon", "account", account, "password", password));
		myglobal.user.setMemberPassword(password);
		return id;
	}
}
