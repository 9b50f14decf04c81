/*
 * Registers an alias with JPush through the application context, with no result callback.
 */
package com.star.jpush;

import cn.jpush.android.api.JPushInterface;

import org.selrivo.MyGlobal;

/**
 * 设置JPush别名
 */
public class JPushSet {

	public static void setAlias(String alias) {
		JPushInterface.setAlias(MyGlobal.getInstance(), alias, null);
	}
}
