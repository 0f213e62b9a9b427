package com.belbelio.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zalteria.sdk.android.ZalteriaSDK;

/**
 * The unread count on the launcher icon. Launchers that draw counts from notifications need
 * nothing more; the others listen for the BADGE_COUNT_UPDATE broadcast sent here.
 */
public class BadgeUtils {

    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * Recounts the unseen chats and messages and shows that number.
     */
    public static void updateBadge(Context context) {
        updateBadge(context, ZalteriaSDK.getIMManager().getChatAndIMBadgeCount());
    }

    /**
     * A count of zero or less clears the badge.
     */
    public static void updateBadge(Context context, int count) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            return;
        }
        ComponentName launcher = launchIntent.getComponent();
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", Math.max(count, 0));
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);
    }
}
