/*
 * Static helpers used across screens. They restore the saved login user into the application
 * object, choose the cache directory, read and write one private preferences file, show simple
 * dialogs, and end a pull-to-refresh after a delay.
 */
package org.selrivo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.selrivo.items.UserItem;

public class MyUtil {

	/**
	 * 恢复登录用户信息
	 */
	public static void loadUserInfo(Context ctx) {
		MyGlobal myglobal = (MyGlobal) ctx.getApplicationContext();
		// Creates the user object when it is absent, so later code has an object to read even if
		// nothing was saved.
		if (myglobal.user == null) {
			myglobal.user = new UserItem();
		}
		String info = myglobal.readHistory("user_info");
		// Only a non-empty saved record is parsed. The password is stored separately in
		// preferences and is put back after the JSON fields are applied.
		if (!info.equals("")) {
			myglobal.user.setPropertys((JSONObject) JSONValue.parse(info));
			myglobal.user.setMemberPassword(getStringPreferences(ctx, "password"));
		}
	}

	/**
	 * 设置屏幕宽度和缓存目录
	 */
	public static void setCachePath(Context ctx) {
		MyGlobal.SCR_WIDTH = ctx.getResources().getDisplayMetrics().widthPixels;
		File dir = null;
		// External cache is used only when storage is mounted and getExternalCacheDir returns a
		// directory. Otherwise the internal cache directory is used.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = ctx.getExternalCacheDir();
		}
		if (dir == null) {
			dir = ctx.getCacheDir();
		}
		// cache_path ends with a slash so callers can append file names directly, as the temp and
		// apk folders below do.
		MyGlobal.cache_path = dir.getAbsolutePath() + "/";
		new File(MyGlobal.cache_path + "temp").mkdirs();
		new File(MyGlobal.cache_path + "apk").mkdirs();
	}

	public static int getIntFromString(String s) {
		return Util.getIntFromString(s);
	}

	public static String getStringPreferences(Context ctx, String key) {
		SharedPreferences pref = ctx.getSharedPreferences("xuanshang", Context.MODE_PRIVATE);
		return pref.getString(key, "");
	}

	public static void putStringPreferences(Context ctx, String key, String value) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences("xuanshang", Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes synchronously and returns only after the write finishes.
		editor.commit();
	}

	public static void showAlertView(Context ctx, String title, String message) {
		new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("确定", null)
			.show();
	}

	public static void showQuestionView(Context ctx, String title, String message, String okText, String cancelText,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(okText, okListener)
			.setNegativeButton(cancelText, cancelListener)
			.show();
	}

	public static void postRefreshComplete(final PullToRefreshListView lv) {
		// The Handler binds to the calling thread's looper, so this must be called on a thread
		// that has one, normally the UI thread. The list's refresh indicator stops 500 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				lv.onRefreshComplete();
			}
		}, 500);
	}
}
