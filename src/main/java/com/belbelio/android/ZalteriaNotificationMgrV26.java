/*
 * Creates a high-importance notification channel for Android 8.0 and later, named and described
 * with the app name and set to show a red light and a badge.
 */
package com.belbelio.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.belbelio.android.util.Utility;

public class ZalteriaNotificationMgrV26 {

    /**
     * The annotation only informs lint; callers must still check that the SDK level is O or higher
     * before calling.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createChannel(NotificationManager notificationManager,String channelId) {
        CallSupportUtil.prepare();
        String description = Utility.getAppName();
        int importance = NotificationManager.IMPORTANCE_HIGH;
        final NotificationChannel channel = new NotificationChannel(channelId, Utility.getAppName(), importance);
        channel.setDescription(description);
        channel.enableLights(true);
        // Sets the color of Notification Light
        channel.setLightColor(Color.RED);
        channel.setShowBadge(true);
        // If a channel with this id already exists, Android updates only its name and description
        // and keeps the earlier importance and light settings.
        notificationManager.createNotificationChannel(channel);
    }
}
