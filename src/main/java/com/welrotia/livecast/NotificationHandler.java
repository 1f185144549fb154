/*
 * Posts an ongoing notification that names the cast device and opens MainActivity when tapped, and
 * can cancel it again; both go through the system NotificationManager under one fixed id.
 */
package com.welrotia.livecast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Shows and removes the ongoing notification of a stream. The notification lives in the
 * NotificationManager, so every instance shows and removes the same one.
 */
public class NotificationHandler {
	/**
	 * Because the id is fixed, a second showNotification replaces the shown notification instead
	 * of adding another one.
	 */
	private static final int NOTIFICATION_ID = 1;
	private final Context context;
	private final NotificationManager notificationManager;

	private NotificationHandler(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static NotificationHandler getInstance(Context context) {
		return new NotificationHandler(context);
	}

	public void showNotification(String castDeviceName) {
		PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
		// setOngoing(true) keeps the user from swiping the notification away while the stream
		// runs; only removeNotification clears it.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.streaming_to, castDeviceName))
				.setContentIntent(openApp)
				.setOngoing(true)
				.build();
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	public void removeNotification() {
		notificationManager.cancel(NOTIFICATION_ID);
	}
}
