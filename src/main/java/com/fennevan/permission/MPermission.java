package com.fennevan.permission;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks for runtime permissions and reports the outcome to an MPermissionListener.
 */
public class MPermission {

    private static final AtomicInteger sNextRequestKey = new AtomicInteger();

    /**
     * Calls granted() at once when every permission is already held. Otherwise the system asks
     * the user for the missing ones, and the listener hears granted() when all were allowed,
     * neverAskAgain() with the refused permissions the system will no longer ask for (refused and
     * no rationale to show), or else denied() with the refused ones.
     */
    public static void askPermissions(FragmentActivity activity, String[] permissions, MPermissionListener listener) {
        final List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.granted();
            return;
        }

        // Registered straight on the registry rather than through the activity, so it may be done
        // after the activity was created. The launcher is unregistered once the answer is in.
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register(
                "mpermission_" + sNextRequestKey.getAndIncrement(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    launcher[0].unregister();
                    List<String> denied = new ArrayList<String>();
                    List<String> deniedForever = new ArrayList<String>();
                    for (String permission : missing) {
                        Boolean granted = result.get(permission);
                        if (granted == null || !granted) {
                            denied.add(permission);
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                                deniedForever.add(permission);
                            }
                        }
                    }
                    if (denied.isEmpty()) {
                        listener.granted();
                    } else if (!deniedForever.isEmpty()) {
                        listener.neverAskAgain(deniedForever);
                    } else {
                        listener.denied(denied);
                    }
                });
        launcher[0].launch(missing.toArray(new String[0]));
    }
}
