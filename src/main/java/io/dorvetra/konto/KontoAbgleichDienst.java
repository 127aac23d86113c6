/*
 * Runs as a foreground service that keeps an ongoing, silent sync notification visible and
 * forwards screen-state changes to a background Flutter engine. onCreate builds the notification,
 * enters the foreground, and then registers screenReceiver for screen-off, screen-on and unlock
 * broadcasts. Screen events reach the engine through the static sendScreenEvent, which onDestroy
 * also calls once the receiver is gone.
 */
package io.dorvetra.konto;

import engine.Engine;

import cache.EngineCache;

import io.flutter.plugin.common.MethodChannel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import compat.ApiCompat;
import compat.Foreground;

import screen.ScreenReceiver;

/**
 * Vordergrunddienst, der den Abgleich auch bei geschlossener App anzeigt
 * und Bildschirmwechsel an die Hintergrund-Engine meldet.
 */
public final class KontoAbgleichDienst extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start this service.
        return null;
    }

    /**
     * Created with the service as context and registered in onCreate, so onDestroy must unregister
     * the same instance.
     */
    public final ScreenReceiver screenReceiver = new ScreenReceiver(this);

    @Override
    public void onCreate() {
        super.onCreate();
        Intent offnen = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and SINGLE_TOP avoids
        // stacking a second MainActivity if it is already on top.
        PendingIntent tippen = PendingIntent.getActivity(this, 0, offnen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b;
        // From Android 8 on, a notification needs a channel, so the channel is created before the
        // builder that refers to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannel ch = ApiCompat.notificationChannel();
            ApiCompat.hideBadge(ch);
            ApiCompat.silence(ch);
            nm.createNotificationChannel(ch);
            b = ApiCompat.notificationBuilder(this);
        } else {
            // Before channels existed, PRIORITY_MIN gives the same low-key appearance.
            b = new Notification.Builder(this).setPriority(Notification.PRIORITY_MIN);
        }
        Notification n = b
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle("Velmora gleicht ab")
                .setContentText("BayDrive, Kalender und Kontakte — auch bei geschlossener App")
                .setContentIntent(tippen)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // ab Android 10 über die Hilfsmethode in den Vordergrund
            Foreground.start(this, n);
        } else {
            // 7 is the notification id; the same id later updates or removes this notification.
            startForeground(7, n);
        }
        // Bildschirm- und Entsperrwechsel empfangen
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_USER_PRESENT);
        // From Android 13 on, a runtime receiver must declare whether it is exported, so
        // registration goes through the helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiCompat.registerNotExported(this, screenReceiver, f);
        } else {
            registerReceiver(screenReceiver, f);
        }
    }

    /** Meldet beim Beenden den Bildschirm als an. */
    @Override
    public void onDestroy() {
        try {
            // Unregistering first means no further receiver event can arrive after the final state
            // below; the exception is swallowed if the receiver was never registered.
            unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
        sendScreenEvent("an");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service, it is not recreated automatically.
        return START_NOT_STICKY;
    }

    /** Meldet den Bildschirmzustand über den Hintergrund-Kanal an die
     *  Engine "haupt"; läuft keine, passiert nichts. */
    public static void sendScreenEvent(String art) {
        // Looks up only the engine cached under "haupt"; without it, the event is dropped rather
        // than queued.
        Engine engine = EngineCache.getInstance().engines.get("haupt");
        if (engine == null) return;
        // A new channel object is built per call on the engine's messenger; passing null as the
        // result callback means replies and errors are ignored.
        new MethodChannel(
                engine.executor.messenger, "dorvetra/hintergrund")
                .invokeMethod("bildschirm", art, null);
    }
}
