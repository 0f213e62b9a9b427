package com.zalteria.sdk.android;

import android.app.Activity;
import android.content.Context;

/**
 * Permission helpers for the SDK. getAllPermissionsForZalteria and verifyPermissions work as a pair:
 * use one requestCode for the request, then pass the grant results from the activity's permission
 * callback to verifyPermissions. That method is documented to return true only when every
 * requested permission was granted. The has...Permission checks each read the current state
 * through the given Context.
 */
public interface ZKHelperManager {

    /**
     * <strong>For Application Use Only.<br/></strong>
     * Requests all the permissions (mandatory and optional) needed by the SDK.
     *
     * @param activeActivity current active activity of the application
     * @param requestCode request code used for the permission request
     */
    void getAllPermissionsForZalteria(Activity activeActivity, int requestCode);

    /**
     * This method will verify the result of permissions what requested.
     * @param results permissions results from permission Callback
     * @return 'True' for All Permission GRANTED. Else 'False'
     */
    boolean verifyPermissions(int[] results);

    /**
     * To check if the user has given permission to Location Access.
     *
     * @param context The Android Context used for finding the permissions.
     * @return 'True' if has Access. 'False' otherwise.
     */
    boolean hasLocationAccessPermission(Context context);

    /**
     * To check if the user has given permission to external file Access.
     *
     * @param context The Android Context used for finding the permissions.
     * @return 'True' if has Access. 'False' otherwise.
     */
    boolean hasExternalFileAccessPermission(Context context);

    /**
     * To check if the user has given permission to Contact Read and Write Access.
     *
     * @param context The Android Context used for finding the permissions.
     * @return 'True' if has Access. 'False' otherwise.
     */
    boolean hasContactWRPermission(Context context);

    /**
     * To check if the user has given permission to Access microPhone.
     *
     * @param context The Android Context used for finding the permissions.
     * @return 'True' if has Access. 'False' otherwise.
     */
    boolean hasMicroPhonePermission(Context context);

    /**
     * To check if the user has given permission to Camera Access.
     *
     * @param context The Android Context used for finding the permissions.
     * @return 'True' if has Access. 'False' otherwise.
     */
    boolean hasCameraAccessPermission(Context context);

    /**
     * To get the unique ID of the device.
     *
     * @return unique device Identifier
     */
    String getUniqueId();
}
