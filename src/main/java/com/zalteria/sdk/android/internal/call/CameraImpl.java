package com.zalteria.sdk.android.internal.call;

import android.app.Activity;

/**
 * Base for camera orientation helpers. Subclasses read window and display state through the
 * activity given to the constructor.
 */
public abstract class CameraImpl {

    public static final int DEGREES_0 = 0;
    public static final int DEGREES_90 = 90;
    public static final int DEGREES_180 = 180;
    public static final int DEGREES_270 = 270;
    public static final int DEGREES_360 = 360;

    // A activity instance to get context information
    protected Activity mActivity;

    public CameraImpl(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Gets camera display orientation.
     * @param cameraPosition
     * @return the camera display orientation based on camera position
     */
    public abstract int getOrientation(boolean cameraPosition);

}
