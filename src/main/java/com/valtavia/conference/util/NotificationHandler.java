/*
 * Builds and posts three kinds of status-bar notifications: paper reminders, session reminders,
 * and pushed text messages. Each method forms an integer notification id by putting a two-digit
 * type code in front of an item id or timestamp. It uses that same id as the PendingIntent request
 * code, so posting again for the same item replaces its notification and refreshes the intent
 * extras instead of adding a second one. Tapping opens the matching activity in a new task and
 * dismisses the notification.
 */
package com.valtavia.conference.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.valtavia.conference.R;
import com.valtavia.conference.activities.PaperDetailActivity;
import com.valtavia.conference.activities.PushMessageActivity;
import com.valtavia.conference.activities.SessionDetailActivity;

public class NotificationHandler {
	
	/**
	 * Type codes keep ids of the three kinds apart, e.g. paper "42" gives 1042 while session "42"
	 * gives 1142.
	 */
	private static final String PAPER_PREFIX = "10";
	private static final String SESSION_PREFIX = "11";
	private static final String PUSH_PREFIX = "12";

	public static void showPaperAlarmNotification(Context ctx, String paperTitle, String paperId) {
		String title = ctx.getResources().getString(R.string.paper_notification_title);
		// paperId must be all digits and short enough for the joined string to fit an int, or
		// Integer.valueOf throws NumberFormatException; e.g. "7" gives 107.
		final int notificationId = Integer.valueOf(PAPER_PREFIX + paperId);
		    
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(ctx)
		        .setSmallIcon(R.drawable.ic_notification)
		        .setTicker(title)
		        .setContentTitle(title)
		        .setContentText(paperTitle)
		        .setWhen(System.currentTimeMillis())
		        .setAutoCancel(true)
		        .setLights(Color.GREEN, 200, 100)
		        .setVibrate(new long[] {1000, 400, 200, 400, 200, 400})
		        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		Intent notifyIntent = new Intent(ctx, PaperDetailActivity.class);
		notifyIntent.putExtra(PaperDetailActivity.ID, paperId);
		// A context that is not an activity can start an activity only with this flag.
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		PendingIntent notifyPendingIntent = 
		        PendingIntent.getActivity(
		        ctx,
		        notificationId,
		        notifyIntent,
		        PendingIntent.FLAG_UPDATE_CURRENT
		);
		
		mBuilder.setContentIntent(notifyPendingIntent);
		
		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager =
		    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(notificationId, mBuilder.getNotification());
	}
	
	public static void showSessionAlarmNotification(Context ctx, String sessionTitle, String sessionId) {
		String title = ctx.getResources().getString(R.string.session_notification_title);
		// Same digit and range rule as for papers, e.g. session "305" gives 11305.
		final int notificationId = Integer.valueOf(SESSION_PREFIX + sessionId);
		    
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(ctx)
		        .setSmallIcon(R.drawable.ic_notification)
		        .setTicker(title)
		        .setContentTitle(title)
		        .setContentText(sessionTitle)
		        .setWhen(System.currentTimeMillis())
		        .setAutoCancel(true)
		        .setLights(Color.GREEN, 200, 100)
		        .setVibrate(new long[] {1000, 400, 200, 400, 200, 400})
		        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		Intent notifyIntent = new Intent(ctx, SessionDetailActivity.class);
		notifyIntent.putExtra(SessionDetailActivity.ID, sessionId);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		PendingIntent notifyPendingIntent = 
		        PendingIntent.getActivity(
		        ctx,
		        notificationId,
		        notifyIntent,
		        PendingIntent.FLAG_UPDATE_CURRENT
		);
		
		mBuilder.setContentIntent(notifyPendingIntent);
		
		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager =
		    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(notificationId, mBuilder.getNotification());
	}

	public static void showPushMessageNotification(Context ctx, String pushMsg, long timestamp) {
		String title = ctx.getResources().getString(R.string.push_msg_notification_title);
		// Drops the timestamp's first three digits so the id fits an int: 1234567890 becomes
		// "4567890", giving 124567890. Timestamps with the same trailing digits share an id and
		// replace each other; fewer than three digits makes substring throw, and more than eleven
		// overflows int.
		final int notificationId = Integer.valueOf(PUSH_PREFIX + String.valueOf(timestamp).substring(3));
		    
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(ctx)
		        .setSmallIcon(R.drawable.ic_notification)
		        .setTicker(title)
		        .setContentTitle(title)
		        .setContentText(pushMsg)
		        .setWhen(timestamp*1000)
		        .setAutoCancel(true)
		        .setLights(Color.GREEN, 200, 100)
		        .setVibrate(new long[] {1000, 400, 200, 400});

		Intent notifyIntent = new Intent(ctx, PushMessageActivity.class);
		notifyIntent.putExtra(PushMessageActivity.EXTRA_PUSH_MSG, pushMsg);
		// The full message and its time travel as extras so the opened activity can show them.
		notifyIntent.putExtra(PushMessageActivity.EXTRA_PUSH_TIME, timestamp);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		PendingIntent notifyPendingIntent = 
		        PendingIntent.getActivity(
		        ctx,
		        notificationId,
		        notifyIntent,
		        PendingIntent.FLAG_UPDATE_CURRENT
		);
		
		mBuilder.setContentIntent(notifyPendingIntent);
		
		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager =
		    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(notificationId, mBuilder.getNotification());
	}
}
