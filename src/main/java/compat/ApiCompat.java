/*
 * Wraps platform calls that need Android 8 or 13: the sync notification and its channel, starting
 * a foreground service, and registering a receiver. All notification calls use the one channel id,
 * CHANNEL_ID.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Aufrufe, die erst ab einer bestimmten API-Stufe bestehen (ab Android 8 bzw. 13) */
public final class ApiCompat {
	/** Kanal der Abgleich-Benachrichtigung */
	public static final String CHANNEL_ID = "abgleich";

	public static Notification.Builder notificationBuilder(Context context) {
		return new Notification.Builder(context, CHANNEL_ID);
	}

	public static NotificationChannel notificationChannel() {
		// IMPORTANCE_MIN keeps the notification out of the status bar and silent; the channel must
		// be created with the NotificationManager before anything is posted to it.
		return new NotificationChannel(CHANNEL_ID, "Abgleich", NotificationManager.IMPORTANCE_MIN);
	}

	public static void hideBadge(NotificationChannel channel) {
		channel.setShowBadge(false);
	}

	public static void silence(NotificationChannel channel) {
		channel.setSound(null, null);
	}

	public static void startForegroundService(Context context, Intent intent) {
		// The started service must call startForeground soon afterwards, or the system stops it.
		context.startForegroundService(intent);
	}

	public static void registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// System broadcasts still arrive; other apps cannot send to this receiver.
		context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}
}
