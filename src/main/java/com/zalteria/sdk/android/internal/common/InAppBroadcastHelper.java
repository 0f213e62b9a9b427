/*
 * Delivers intents within the app along two paths. sendInAppBroadcast adds the package name to the
 * intent as a category, asks PackageManager which manifest-declared receivers match, and sends
 * each one its own explicit copy. The telephony methods all use the application context's
 * LocalBroadcastManager with a fixed action, so sending, registering and unregistering share one
 * in-process instance. A null argument makes each method return without effect.
 */
package com.zalteria.sdk.android.internal.common;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

public class InAppBroadcastHelper {
	private static final String TAG = "[SDK] -"
			+ InAppBroadcastHelper.class.getSimpleName();
	private static final boolean DBG = false;

	private static final String ACTION_TELEPHONY_EVENT = "com.zalteria.sdk.android.TELEPHONY";

	public static void sendInAppBroadcast(Context context, Intent intent) {
		if (context == null) {
			return;
		}

		if (intent == null) {
			return;
		}

		/*
		 * Filter by the package name.
		 */
		final String uniquePackagePath = context.getPackageName();
		// This mutates the caller's intent, and only receivers whose filters declare this category
		// match the query below; if none match, nothing is sent.
		intent.addCategory(uniquePackagePath);

		final PackageManager packMan = context.getPackageManager();
		final List<ResolveInfo> handlerList = packMan
				.queryBroadcastReceivers(intent, 0);
		for (final ResolveInfo info : handlerList) {
			final String packageName = info.activityInfo.applicationInfo.packageName; /* Globally Unique */
			final String receiverClass = info.activityInfo.name;
			final ComponentName componentName = new ComponentName(packageName,
					receiverClass);
			// Each copy carries its own explicit component, so the shared intent stays unchanged
			// across iterations.
			final Intent copyIntent = new Intent(intent);
			copyIntent.setComponent(componentName);

			context.sendBroadcast(copyIntent);
		}
	}

	public static void sendInAppTelephonyBroadcast(Context context, Intent intent) {
		if (context == null) {
			return;
		}

		if (intent == null) {
			return;
		}

		// Overwrites any action the caller set, so the intent reaches receivers registered through
		// registerTelephonyEventReceiver.
		intent.setAction(ACTION_TELEPHONY_EVENT);

		final LocalBroadcastManager localBrdcstManager =
				LocalBroadcastManager.getInstance(context.getApplicationContext());
		localBrdcstManager.sendBroadcast(intent);
	}

	public static void registerTelephonyEventReceiver(Context context, BroadcastReceiver receiver) {
		if (context == null || receiver == null) {
			return;
		}

		final Context applicationContext = context.getApplicationContext();

		final IntentFilter filter = new IntentFilter(ACTION_TELEPHONY_EVENT);
		final LocalBroadcastManager localBrdcstManager =
				LocalBroadcastManager.getInstance(applicationContext);
		localBrdcstManager.registerReceiver(receiver, filter);
	}

	public static void unregisterEventReceiver(Context context, BroadcastReceiver receiver) {
		if (context == null || receiver == null) {
			return;
		}

		final LocalBroadcastManager localBrdcstManager =
				LocalBroadcastManager.getInstance(context.getApplicationContext());
		// Removes the receiver from every filter it was registered with, not only the telephony
		// one.
		localBrdcstManager.unregisterReceiver(receiver);

	}
}
