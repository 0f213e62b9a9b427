package com.zalteria.sdk.android.internal.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Notification channels the SDK posts to from its own service.
 */
public class NotificationChannelHelper {

    /**
     * Creates (or keeps, if it exists) the low-importance channel used by the ongoing-call
     * foreground notification. The channel id is also used as its visible name.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createForegroundChannel(NotificationManager notificationManager, String channelId) {
        NotificationChannel channel = new NotificationChannel(channelId, channelId,
                NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
    }
}
