/*
 * Stand-in for the JPush push SDK (cn.jpush.android.api), which cannot be had here.
 * Only the members the app calls. After init it asks the push outbox of the backend replacement
 * (system property xuanshang.server, path push/poll) for what was pushed to the alias the app set,
 * and hands each push to the app as JPush's own custom-message broadcast.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	static Context appContext;
	static String alias = "";
	static Thread poller;

	public static synchronized void init(Context context) {
		appContext = context.getApplicationContext();
		if (poller != null) poller.interrupt();
		poller = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					poll(appContext);
					try {
						sleep(300);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		poller.setDaemon(true);
		poller.start();
	}

	public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
		alias = newAlias;
		if (callback != null) {
			callback.gotResult(0, newAlias, null);
		}
	}

	static void poll(Context context) {
		String server = System.getProperty("xuanshang.server");
		if (server == null || alias.equals("")) return;
		try {
			InputStream in = new URL(server + "push/poll?alias=" + URLEncoder.encode(alias, "UTF-8")).openStream();
			JSONObject reply = (JSONObject) JSONValue.parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			for (Object o : (JSONArray) reply.get("result")) {
				JSONObject push = (JSONObject) o;
				Intent it = new Intent(ACTION_MESSAGE_RECEIVED);
				it.setPackage(context.getPackageName());
				it.putExtra(EXTRA_TITLE, (String) push.get("title"));
				it.putExtra(EXTRA_MESSAGE, (String) push.get("content"));
				it.putExtra(EXTRA_EXTRA, ((JSONObject) push.get("extras")).toJSONString());
				context.sendBroadcast(it);
			}
		} catch (Exception e) {
		}
	}
}
