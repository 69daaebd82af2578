/*
 * Runs a screen share as a foreground service and settles the Dart results held in the static
 * pendingResults list. onStartCommand promotes the service to the foreground with an ongoing
 * notification, sets isSharing and answers every queued result with success; if that throws it
 * answers them with start_failed and stops itself. onDestroy clears isSharing and answers anything
 * still queued with stopped. Each drain copies and clears the list under its lock, then replies
 * outside the lock, so a drained result is answered once.
 */
package com.norvarel.talkpal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import unnamed.sh1;

/**
 * Foreground service that keeps a screen share running. Every queued Dart
 * result is answered once the service has started, has failed to start,
 * or has stopped.
 */
public final class ScreenShareService extends Service {

    /**
     * The same id is used to create the channel and to build the notification; they must match for
     * the notification to post on Android O and later.
     */
    private static final String CHANNEL_ID = "screen_share";

    /**
     * A fixed id means a repeated startForeground replaces the existing notification instead of
     * adding a second one.
     */
    private static final int NOTIFICATION_ID = 7301;

    /** True from startForeground() until onDestroy(). */
    public static volatile boolean isSharing;

    /**
     * Results (sh1) waiting for the service to come up. A list rather than a
     * single slot, so that every waiting caller gets an answer.
     */
    public static final ArrayList<sh1> pendingResults = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Notification notification = buildNotification();

            // From Android Q the media-projection type is passed explicitly; it has to be among
            // the foreground types declared for this service, or startForeground throws and the
            // catch below answers start_failed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }

            isSharing = true;
            final List<sh1> batch;
            // Copying and clearing under the lock, then replying outside it, keeps result
            // callbacks from running while the lock is held.
            synchronized (pendingResults) {
                batch = new ArrayList<>(pendingResults);
                pendingResults.clear();
            }
            for (sh1 result : batch) {
                result.success(null);
            }
        } catch (Exception e) {
            final List<sh1> batch;
            synchronized (pendingResults) {
                batch = new ArrayList<>(pendingResults);
                pendingResults.clear();
            }
            for (sh1 result : batch) {
                result.error("start_failed", e.getMessage(), null);
            }
            // The list is already drained, so the onDestroy that follows stopSelf does not answer
            // these results a second time.
            stopSelf();
        }

        // Not recreated if the OS kills the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared before draining so that code checking isSharing stops treating the share as
        // live.
        isSharing = false;
        final List<sh1> batch;
        synchronized (pendingResults) {
            batch = new ArrayList<>(pendingResults);
            pendingResults.clear();
        }
        for (sh1 result : batch) {
            result.error("stopped", "screen share service stopped", null);
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public final Notification buildNotification() {
        // Tapping the notification re-opens the app.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    getSystemService(NotificationManager.class);
            // Creating a channel that already exists does not fail, so building the notification
            // on every start is fine.
            manager.createNotificationChannel(
                    new NotificationChannel(
                            CHANNEL_ID,
                            "Screen sharing",
                            NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        // setOngoing keeps the user from swiping the notification away while the share runs.
        return builder
                .setSmallIcon(R.drawable.ic_stat_screen_share)
                .setContentTitle("You are sharing your screen")
                .setContentText("Everyone in the call can see your screen. Open TalkPal to stop.")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
