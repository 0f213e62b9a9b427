/*
 * Listens for a broadcast action and routes each intent by its "cmd" string extra: "add" goes to
 * the add handler and "del" goes to the delete handler. Any other value, or a missing extra, is
 * ignored. The receiver is registered on the SDK application context on the first call to
 * registerDebugReceiverIfNeeded.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalteria.sdk.android.ZalteriaSDK;

public class DebugMisc {

    private static BroadcastReceiver mReceiver;

    static void handleAddCommand(Intent intent) {
        onCommandAdd(intent);
    }

    static void handleDelCommand(Intent intent) {
        onCommandDel(intent);
    }

    public static void registerDebugReceiverIfNeeded() {
        // Holding the class lock across the null check and the registration keeps concurrent
        // callers from registering two receivers.
        synchronized (DebugMisc.class) {
            if (mReceiver == null) {
                mReceiver = new DebugBroadcastReceiver();
                IntentFilter filter = new IntentFilter("com.example.DEBUG");
                ZalteriaSDK.getApplicationContext().registerReceiver(mReceiver, filter);
            }
        }
    }


    private static void onCommandAdd(Intent intent) {

    }

    private static void onCommandDel(Intent intent) {

    }

    private static class DebugBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cmd = intent.getStringExtra("cmd");
            if ("add".equals(cmd)) {
                handleAddCommand(intent);
            } else if ("del".equals(cmd)) {
                handleDelCommand(intent);
            }
        }
    }
}
