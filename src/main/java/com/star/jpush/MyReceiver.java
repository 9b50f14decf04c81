/*
 * Handles JPush custom-message broadcasts by parsing the JSON payload from the extras string and
 * choosing a path by whether it has a "msgid" key. Chat payloads raise a stored unread counter and
 * are passed on as two in-app broadcasts: one to refresh counts, and one carrying the sender,
 * receiver and message ids. Every other payload becomes a tappable system notification that opens
 * NotifyActionActivity with its "type" and "proid" values.
 */
package com.star.jpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.star.xuanshang.NotifyActionActivity;
import com.star.xuanshang.R;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.Util;

/**
 * JPush推送接收: 聊天消息转为receive_chat广播, 其他推送显示为通知
 */
public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only custom messages pass this check; any other JPush action delivered to this receiver
		// is dropped here.
		if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			return;
		}
		JSONObject extras = (JSONObject) JSONValue.parse(intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
		if (extras.get("msgid") != null) {
			// 新消息
			MyGlobal myglobal = (MyGlobal) context.getApplicationContext();
			// The count is kept as a string under "msgNewCount" in the history preferences. It is
			// parsed, incremented and written back before the count broadcast is sent, so
			// listeners read the new value.
			int msgNewCount = Util.getIntFromString(myglobal.readHistory("msgNewCount"));
			myglobal.saveHistory("msgNewCount", Integer.toString(msgNewCount + 1));
			context.sendBroadcast(new Intent(MyHttpConnection.GetNewCount));

			// The chat intent carries only the three ids taken from the payload, not the message
			// body.
			Intent chat = new Intent(MyHttpConnection.TYPE_RECEIVE_CHAT);
			chat.putExtra("senderid", (String) extras.get("senderid"));
			chat.putExtra("recvid", (String) extras.get("recvid"));
			chat.putExtra("msgid", (String) extras.get("msgid"));
			context.sendBroadcast(chat);
		} else {
			Intent it = new Intent(context, NotifyActionActivity.class);
			it.putExtra("type", (String) extras.get("type"));
			it.putExtra("proid", (String) extras.get("proid"));
			// Starting an activity from a receiver context requires a new task.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// proid serves both as this request code and as the notification id below. A later
			// push with the same proid therefore replaces the earlier notification, and
			// FLAG_UPDATE_CURRENT refreshes its extras, while different proids stack.
			PendingIntent pi = PendingIntent.getActivity(context, Util.getIntFromString((String) extras.get("proid")), it, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification n = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_lancher)
				.setContentTitle(intent.getStringExtra(JPushInterface.EXTRA_TITLE))
				.setContentText(intent.getStringExtra(JPushInterface.EXTRA_MESSAGE))
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(Util.getIntFromString((String) extras.get("proid")), n);
		}
	}
}
