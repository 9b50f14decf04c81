/*
 * Static helpers for parsing numbers, showing relative times, calendar and unit math, copying
 * files and reading manifest metadata.
 */
package org.selrivo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.selrivo.crop.ImageUtil;

public class Util {

	/**
	 * Any failure, including null, blank or non-numeric input, yields 0. For example, " 12 " gives
	 * 12 and "1.5" gives 0.
	 */
	public static int getIntFromString(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getStringWithObj(Object o) {
		return o == null ? "" : o.toString();
	}

	/**
	 * 时间与现在的差: "3小时前", "2天后"
	 */
	public static String getDateDifference(String dateTime) {
		if (dateTime == null) return "";
		Date date = null;
		// The patterns are tried in order and the first successful parse wins. A value with
		// seconds matches the first pattern; a value without seconds fails it and falls to the
		// second.
		String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};
		for (String f : formats) {
			try {
				date = new SimpleDateFormat(f).parse(dateTime);
				break;
			} catch (Exception e) {
			}
		}
		if (date == null) return "";

		// Future times get the suffix 后 and past times get 前. Counts are truncated: 150 minutes
		// ago gives 2小时前, 30 hours ahead gives 1天后, and anything under a minute either way gives
		// 刚刚.
		long diff = date.getTime() - System.currentTimeMillis();
		String suffix = diff > 0 ? "后" : "前";
		long minutes = Math.abs(diff) / 60000;
		if (minutes < 1) return "刚刚";
		if (minutes < 60) return minutes + "分钟" + suffix;
		if (minutes < 60 * 24) return (minutes / 60) + "小时" + suffix;
		return (minutes / 60 / 24) + "天" + suffix;
	}

	/**
	 * month is 1-based here and is shifted to Calendar's 0-based field. For example, month 2 of a
	 * leap year returns 29.
	 */
	public static int getMaxDayInMonth(int year, int month) {
		Calendar cal = Calendar.getInstance();
		// clear() drops today's day of month, so setting the month cannot roll over. Without it, a
		// current day of 31 combined with month 2 would spill into the next month before the
		// maximum is read.
		cal.clear();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static int convertDipToPixels(Context ctx, int dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel. For example, 10 dp at density
		// 1.5 gives 15, and 3 dp gives 4.5 + 0.5, which becomes 5.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * If copyStream throws, the exception propagates before the close calls run.
	 */
	public static void copy(String srcPath, String dstPath) throws IOException {
		InputStream in = new FileInputStream(srcPath);
		OutputStream out = new FileOutputStream(dstPath);
		ImageUtil.copyStream(in, out);
		in.close();
		out.close();
	}

	public static Bitmap getBitmapFromImageFile(String path, int width, int height) {
		return MyHttpConnection.getBitmapFromImageFile(path, width, height);
	}

	/**
	 * Returns "" when the package is not found or has no metadata. Returns null when metadata
	 * exists but lacks the key, because Bundle.getString returns null for a missing key.
	 */
	public static String getMetaValue(Context ctx, String key) {
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				return ai.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}
}
