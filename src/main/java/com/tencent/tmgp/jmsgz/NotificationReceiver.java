/*
 * Handles the alarm broadcast for a scheduled notification. onReceive reads id, title, content and
 * showIfOnTop from the extras, asks isOnTop whether the game's process is in the foreground, and
 * posts an auto-cancelling notification whose tap reopens jmsg.
 */
package com.tencent.tmgp.jmsgz;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notification that setNotify scheduled, under its id, so the same id replaces it.
 * While the game is in the foreground it posts only when showIfOnTop is "1".
 */
public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The id is parsed before the foreground check, so a missing or non-numeric id throws
		// NumberFormatException even when nothing would be posted.
		int id = Integer.parseInt(intent.getStringExtra("id"));
		if (isOnTop(context) && !"1".equals(intent.getStringExtra("showIfOnTop"))) {
			return;
		}
		// Using the id as the request code gives each notification id its own PendingIntent, and
		// FLAG_UPDATE_CURRENT reuses it for a repeated id.
		PendingIntent pi = PendingIntent.getActivity(context, id, new Intent(context, jmsg.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("content"))
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, notification);
	}

	private boolean isOnTop(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
			if (p.processName.equals(context.getPackageName())) {
				// Only IMPORTANCE_FOREGROUND counts as on top; any other importance, such as
				// cached, lets the notification post.
				return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}
}
