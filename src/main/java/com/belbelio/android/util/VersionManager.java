/*
 * Decides how the app reacts to its own version. handleVersionCheck fetches the latest and minimum
 * supported version names from the SDK account manager, and handleVersionResponse compares them
 * with the installed version name on the UI thread, reporting at most one VersionStateListener
 * outcome. The static canHandleRequest flag gates checks: it starts false, so something must set
 * it true before a check runs. A check that finds the app at or above the supported version sets
 * it back to false. showUpgradeDialog throttles its alert through a per-version preference counter
 * in canSkip.
 */
package com.belbelio.android.util;

import android.app.Activity;
import android.content.Intent;

import com.belbelio.android.R;
import com.belbelio.android.model.VKVersion;
import com.belbelio.android.ui.activity.RegistrationActivity;
import com.belbelio.android.widget.ZalteriaDialog;
import com.zalteria.sdk.android.ZKAccountManager;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZalteriaSDK;

public class VersionManager {

    /**
     * Outcomes of a version check. handleVersionResponse calls them on the UI thread, and
     * handleVersionCheck calls onFailed when the SDK request errors.
     */
    public interface VersionStateListener {

        void onDeprecated();

        void onFailed();

        void onNewVersionAvailable();

        void unSupported();

        void onSkip();
    }

    public static boolean canHandleRequest;

    /**
     * Returns true and decrements while the counter stored under <versionName>_APP_UPDATE_COUNT is
     * positive. At 0 it resets the counter to 5 and returns false. For a fresh version the
     * sequence is false, then true five times, then false again, so the dialog shows on calls 1,
     * 7, 13 and so on. Each call changes the stored value, so it cannot be used as a plain test.
     */
    private boolean canSkip() {
        String key = AndroidUtils.getAppVersionName() + "_APP_UPDATE_COUNT";
        int count = ZalteriaPreferenceUtil.getInstance().getIntValue(key, 0);
        ZVLog.d("MM", "handleVersionCheck count " + count);
        if (count > 0) {
            count -= 1;
            ZalteriaPreferenceUtil.getInstance().setIntValue(key, count);
            return true;
        }
        ZalteriaPreferenceUtil.getInstance().setIntValue(key, 5);
        return false;
    }

    public void handleVersionCheck(Activity activity, VersionStateListener versionStateListener) {
        // This is a no-op unless canHandleRequest is true, and no listener callback fires in that
        // case.
        if (!canHandleRequest) {
            return;
        }
        ZalteriaSDK.getAccountManager().getVersionDetails(new ZKAccountManager.GetVersionSupport() {
            @Override
            public void onSuccess(String latestVersion, String supportedVersion) {
                // handleVersionResponse posts its own work to the UI thread, so no thread switch
                // is needed here.
                handleVersionResponse(activity, versionStateListener, latestVersion, supportedVersion);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        versionStateListener.onFailed();
                    }
                });
            }
        });
    }

    /**
     * versionStateListener may be null, in which case outcomes are dropped after logging.
     */
    public void handleVersionResponse(final Activity activity, final VersionStateListener versionStateListener, final String latestVersion, final String supportedVersion) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String currentVersion = AndroidUtils.getAppVersionName();

                VKVersion currentV = new VKVersion(currentVersion);
                VKVersion latest = new VKVersion(latestVersion);
                VKVersion supported = new VKVersion(supportedVersion);

                ZVLog.d("MMM", "currentVersion " + currentV);
                ZVLog.d("MMM", "latest " + latest + " supported " + supported);

                // An unparseable installed or supported version skips the check and leaves
                // canHandleRequest unchanged, so a later check can still run.
                if (!currentV.isValid() || !supported.isValid()) {
                    if (versionStateListener != null) {
                        versionStateListener.onSkip();
                    }
                    return;
                }

                int result = currentV.compareTo(supported);
                // When the app is below the supported version, unSupported fires and
                // canHandleRequest keeps its value.
                if (result < 0) {
                    ZVLog.d("MM", "Current version is lesser than supported version");
                    if (versionStateListener != null) {
                        versionStateListener.unSupported();
                    }
                } else if (result == 0) {
                    // At exactly the supported version, onDeprecated fires if latest is valid and
                    // compares above supported, and also if latest is unparseable. Otherwise
                    // onSkip fires.
                    canHandleRequest = false;
                    ZVLog.d("MM", "Current version is same as supported version");
                    if (latest.isValid()) {
                        if (latest.compareTo(supported) > 0) {
                            if (versionStateListener != null) {
                                versionStateListener.onDeprecated();
                            }
                        } else {
                            if (versionStateListener != null) {
                                versionStateListener.onSkip();
                            }
                        }
                    } else {
                        if (versionStateListener != null) {
                            versionStateListener.onDeprecated();
                        }
                    }
                } else {
                    // When the app is above the supported version, onNewVersionAvailable fires
                    // only if latest is valid and the current version compares below it; otherwise
                    // onSkip fires.
                    canHandleRequest = false;
                    ZVLog.d("MM", "Current version is greater than supported version");
                    if (!latest.isValid()) {
                        if (versionStateListener != null) {
                            versionStateListener.onSkip();
                        }
                        return;
                    }
                    result = currentV.compareTo(latest);
                    if (result < 0) {
                        ZVLog.d("MM", "Current version is lesser than latest version");
                        if (versionStateListener != null) {
                            versionStateListener.onNewVersionAvailable();
                        }
                    } else {
                        if (versionStateListener != null) {
                            versionStateListener.onSkip();
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows a progress dialog and logs out through the SDK. On success it opens
     * RegistrationActivity, and finishAffinity closes this activity and those below it in the task
     * that share its affinity. On error it only hides the progress dialog. Both callbacks touch
     * UI, so they run through runOnUiThread.
     */
    public void showLogout(final Activity activity) {
        ProgressBarUtil.showProgressDialog(activity);
        ZalteriaSDK.getAccountManager().logout(new ZKCallbacks.ZKCommonCallback() {
            @Override
            public void onSuccess() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBarUtil.dismissProgressDialog();
                        Intent i = new Intent(activity, RegistrationActivity.class);
                        activity.startActivity(i);
                        activity.finishAffinity();
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ProgressBarUtil.dismissProgressDialog();
                    }
                });
            }
        });
    }

    /**
     * When canSkip says to skip, callback gets true and no dialog is shown. Otherwise the alert is
     * shown, pos and neg handle the buttons, and callback is not invoked here. isL selects the
     * newer-version message over the same-as-supported message.
     */
    public void showUpgradeDialog(Activity activity, boolean isL, ZalteriaDialog.OnPositiveButtonClickListener pos, ZalteriaDialog.OnNegativeButtonClickListener neg, final ZKCallbacks.ZKBooleanCallback callback) {
        if (canSkip()) {
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }
        DialogUtil.showAlert(activity,
                activity.getString(R.string.VERSION_upgrade_title, Utility.getAppName()),
                Utility.getStringResource(isL ? R.string.VERSION_latest_version_message : R.string.VERSION_same_as_supported_version_message),
                Utility.getStringResource(R.string.COMMON_upgrade),
                pos,
                Utility.getStringResource(R.string.COMMON_cancel),
                neg);
    }
}
