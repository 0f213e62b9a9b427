/*
 * Checks two manifest entries through the PackageManager: the launch intent's activity and the
 * single receiver of the SDK's in-app broadcast. A plain Application is configured, so the app's
 * own Application class does not run.
 */
package com.belbelio.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The manifest as the program's start and the SDK's in-app broadcasts read it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManifestTest {
    @Test
    public void launcherIsRegistrationAndSdkBroadcastsReachTheAppReceiver() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals("com.belbelio.android.ui.activity.RegistrationActivity", launch.getComponent().getClassName());

        // InAppBroadcastHelper.sendInAppBroadcast finds its receivers by action and the package's category
        Intent broadcast = new Intent("com.zalteria.sdk.android.action.BROADCAST").addCategory(context.getPackageName());
        // Flags 0: a plain query with no extra match options.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(broadcast, 0);
        // Exactly one receiver: a second match would mean the broadcast reaches two receivers.
        assertEquals(1, receivers.size());
        assertEquals("com.belbelio.android.ZalteriaBroadcastReceiver", receivers.get(0).activityInfo.name);
    }
}
