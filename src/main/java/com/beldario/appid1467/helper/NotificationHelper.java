package com.beldario.appid1467.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.beldario.appid1467.R;

/**
 * Builds and shows the app's notifications.
 */
public class NotificationHelper {

    private final Context context;
    private final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a notification that opens the given activity intent when touched. From API 26 the
     * channel is created with the given importance; below API 24 callers pass a
     * Notification.PRIORITY_* value instead, which is used as the priority.
     */
    public Notification getNotification(String title, String text, Intent intent, String channelId,
                                        String channelName, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(channel);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setPriority(importance);
        }
        return builder.build();
    }

    /** Builds the notification as getNotification does and shows it, one per channel. */
    public void createNotification(String title, String text, Intent intent, String channelId,
                                   String channelName, int importance) {
        Notification notification = getNotification(title, text, intent, channelId, channelName, importance);
        notificationManager.notify(channelId.hashCode(), notification);
    }
}
