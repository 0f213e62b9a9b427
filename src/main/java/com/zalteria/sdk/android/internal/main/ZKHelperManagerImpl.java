/*
 * Gives the SDK's permission checks, permission request and device identifier through one shared
 * instance. Each method forwards its arguments to PermissionHelper, or to the SettingsManager
 * singleton for the identifier, and returns the result unchanged. The class keeps no state apart
 * from the instance field.
 */
package com.zalteria.sdk.android.internal.main;

import android.app.Activity;
import android.content.Context;

import com.zalteria.sdk.android.ZKHelperManager;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.SettingsManager;

public class ZKHelperManagerImpl implements ZKHelperManager {

    /**
     * volatile makes an assigned instance visible to other threads. getInstance checks and assigns
     * without a lock, and since the class has no other fields, any instance behaves the same as
     * another.
     */
    private static volatile ZKHelperManagerImpl mInstance;

    /**
     * To avoid code of this class from being bypassed by new java
     * operator, this constructor is used.
     */
    private ZKHelperManagerImpl() {
    }

    /**
     * Get singleton instance of this class
     *
     * @return static singleton instance of this class
     */
    public static ZKHelperManagerImpl getInstance() {
        if (mInstance == null) {
            mInstance = new ZKHelperManagerImpl();
        }

        return mInstance;
    }

    /**
     * @see ZKHelperManager#getAllPermissionsForZalteria(android.app.Activity, int)
     */
    @Override
    public void getAllPermissionsForZalteria(Activity activity, int requestCode) {
        // requestCode is passed through unchanged, so the caller can recognise this request in the
        // activity's permission result callback.
        PermissionHelper.getAllPermissionsForZalteria(activity, requestCode);
    }

    /**
     * @see ZKHelperManager#getUniqueId()
     */
    @Override
    public String getUniqueId() {
        // Returns whatever device id SettingsManager holds; nothing is computed here.
        return SettingsManager.getInstance().getDeviceID();
    }

    /**
     * @see ZKHelperManager#hasCameraAccessPermission(android.content.Context)
     */
    @Override
    public boolean hasCameraAccessPermission(Context context) {
        return PermissionHelper.hasCameraAccessPermission(context);
    }

    /**
     * @see ZKHelperManager#hasContactWRPermission(android.content.Context)
     */
    @Override
    public boolean hasContactWRPermission(Context context) {
        return PermissionHelper.hasContactWRPermission(context);
    }

    /**
     * @see ZKHelperManager#hasExternalFileAccessPermission(android.content.Context)
     */
    @Override
    public boolean hasExternalFileAccessPermission(Context context) {
        return PermissionHelper.hasExternalFileAccessPermission(context);
    }

    /**
     * @see ZKHelperManager#hasLocationAccessPermission(android.content.Context)
     */
    @Override
    public boolean hasLocationAccessPermission(Context context) {
        return PermissionHelper.hasLocationAccessPermission(context);
    }

    /**
     * @see ZKHelperManager#hasMicroPhonePermission(android.content.Context)
     */
    @Override
    public boolean hasMicroPhonePermission(Context context) {
        return PermissionHelper.hasMicroPhonePermission(context);
    }

    /**
     * Takes a grant-results array, such as the one an activity's permission result callback
     * delivers. The decision on that array is left entirely to PermissionHelper.
     */
    @Override
    public boolean verifyPermissions(int[] grantResults) {
        return PermissionHelper.verifyPermissions(grantResults);
    }

}
