/*
 * Stand-in for the JPush push SDK (cn.jpush.android.api), which cannot be had here.
 * Only the members the app calls. It keeps the alias the app sets.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	static Context appContext;
	static String alias = "";

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
		alias = newAlias;
		if (callback != null) {
			callback.gotResult(0, newAlias, null);
		}
	}
}
