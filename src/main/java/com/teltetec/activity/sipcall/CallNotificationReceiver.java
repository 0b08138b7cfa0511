/*
 * Turns call-state broadcasts into one ongoing notification with id 101 and removes it on request.
 * A broadcast with any action other than the two cancel actions carries title, content and time
 * extras. These are copied into fields and shown in a custom layout whose first button reopens
 * SipCall and whose second sends CALLING_CANCEL back to this receiver. CALLING_CANCEL ends the
 * call through the receiving context and removes the notification. CALLING_CANCEL_ALL cancels
 * every notification of the app and returns early.
 */
package com.teltetec.activity.sipcall;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.teltetec.activity.R;

public class CallNotificationReceiver extends BroadcastReceiver {

	private NotificationManager notificationManager;

	/**
	 * These fields keep the values of the last broadcast read; when a broadcast has no extras the
	 * read below throws, the exception is caught, and the previous values are posted again.
	 */
	private String callTitle = "";
	private String callContent = "";
	private String callTime = "";

	@Override
	@SuppressLint("InlinedApi")
	public void onReceive(Context context, Intent intent) {
		int notifyID = 101;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (intent.getAction().equals("android.SipDemo.CALLING_CANCEL_ALL")) {
			try {
				notificationManager.cancelAll();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			Bundle bundle = intent.getExtras();
			callTitle = bundle.getString("callTitle", "");
			callContent = bundle.getString("callContent", "");
			callTime = bundle.getString("callTime", "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (intent.getAction().equals("android.SipDemo.CALLING_CANCEL")) {
			try {
				// The cast succeeds only when the context handed to the receiver is the SipCall
				// activity; otherwise it throws, is caught, and the notification is still
				// cancelled below.
				SipCall freecall = (SipCall) context;
				freecall.endCall();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				notificationManager.cancel(notifyID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Notification notification = new Notification();
			notification.icon = R.drawable.ic_launcher;
			// An empty state text falls back to a fixed calling label for the ticker.
			notification.tickerText = callContent.equals("") ? "正在呼叫..."
					: callContent;
			notification.when = System.currentTimeMillis();
			notification.defaults = Notification.DEFAULT_LIGHTS; //使用默认闪光灯
			notification.flags |= Notification.FLAG_NO_CLEAR; //不可清除
			notification.flags |= Notification.FLAG_ONGOING_EVENT; //持续显示
			// priority starts at PRIORITY_DEFAULT (0), so the OR leaves it at PRIORITY_MAX (2).
			notification.priority |= Notification.PRIORITY_MAX;

			RemoteViews rv = new RemoteViews(context.getPackageName(),
					R.layout.notify_content);
			rv.setTextViewText(R.id.textView1, callTitle);
			rv.setTextViewText(R.id.textView2, callContent);
			rv.setTextViewText(R.id.textView3, callTime);
			notification.bigContentView = rv;
			notification.contentView = rv;

			Intent notificationIntent = new Intent(context, SipCall.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					notifyID, notificationIntent, 0);
			rv.setOnClickPendingIntent(R.id.button1, pendingIntent);

			Intent closeIntent = new Intent("android.SipDemo.CALLING_CANCEL");
			PendingIntent closePendingIntent = PendingIntent.getBroadcast(context,
					notifyID, closeIntent, 0);
			rv.setOnClickPendingIntent(R.id.button2, closePendingIntent);

			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting under the same id replaces the previous notification, so repeated state
			// broadcasts update a single entry.
			notificationManager.notify(notifyID, notification);

		}
	}

}
