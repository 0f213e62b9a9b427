/*
 * Computes the rotation a camera preview needs from three inputs: the sensor orientation reported
 * by android.hardware.Camera, the current display rotation, and whether the camera faces front.
 * getOrientation turns a boolean into a camera id. getCameraDisplayOrientation reads that camera's
 * info and the activity's display rotation in degrees. getDisplayOrientation subtracts the two,
 * brings the result back into range with naturalize, and mirrors it for front cameras in landscape
 * or back cameras in portrait. isPortrait and isLandscape classify the display rotation obtained
 * through getDisplayRotation.
 */
package com.zalteria.sdk.android.internal.call;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

public class CameraViewImpl extends CameraImpl {

    /**
     * These values go straight to Camera.getCameraInfo as camera ids, so back and front select
     * camera indices 0 and 1.
     */
    public static final int CAMERA_POSITION_BACK = 0;
    public static final int CAMERA_POSITION_FRONT = 1;

    public CameraViewImpl(Activity activity) {
        super(activity);
    }

    /**
     * @see com.zalteria.sdk.android.internal.call.CameraImpl#getOrientation(boolean)
     */
    @Override
    public int getOrientation(boolean cameraPosition) {
        /*
         * Camera position: false => back, true => front
         */
        return this.getCameraDisplayOrientation(cameraPosition ? CAMERA_POSITION_FRONT : CAMERA_POSITION_BACK);
    }

    /** @return the display orientation */
    public int getCameraDisplayOrientation(int cameraId) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        // Fills info with the sensor orientation and facing of cameraId; the facing read here, not
        // the id argument, decides the mirroring below.
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        int degree = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = DEGREES_0;
                break;
            case Surface.ROTATION_90:
                degree = DEGREES_90;
                break;
            case Surface.ROTATION_180:
                degree = DEGREES_180;
                break;
            case Surface.ROTATION_270:
                degree = DEGREES_270;
                break;
            default:
                degree = DEGREES_0;
                break;
        }
        return this.getDisplayOrientation(info.orientation, degree, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean isPortrait() {
        // Classifies the rotation of the display reached through the stored activity, where 0 and
        // 180 count as portrait.
        final int orientation = this.getDisplayRotation(mActivity);
        return isPortrait(orientation);
    }

    public boolean isLandscape() {
        final int orientation = this.getDisplayRotation(mActivity);
        return isLandscape(orientation);
    }

    /**
     * Uses the same mapping as getCameraDisplayOrientation, but reaches the display through the
     * context's window service; unknown rotation values fall back to 0.
     */
    public int getDisplayRotation(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int rotation = windowManager.getDefaultDisplay().getRotation();
        final int result;
        switch  (rotation) {
            case Surface.ROTATION_90:
                result = DEGREES_90;
                break;
            case Surface.ROTATION_180:
                result = DEGREES_180;
                break;
            case Surface.ROTATION_270:
                result = DEGREES_270;
                break;
            case Surface.ROTATION_0:
            default:
                result = DEGREES_0;
                break;
        }
        return result;
    }

    /**
     * Example with sensor 90, display 0 and a back camera: 0 is portrait and becomes 360, 90 - 360
     * = -270 naturalizes to 90, and portrait with a back camera mirrors that to 270.
     */
    public int getDisplayOrientation(int cameraOrientation, int displayRotation, boolean front) {
        boolean isLandscape = isLandscape(displayRotation);
        boolean isPortrait = isPortrait(displayRotation);
        // A zero rotation becomes 360 so the subtraction still lands on the same angle after
        // naturalize, e.g. 0 - 360 = -360 becomes 0; portrait or landscape was already decided
        // before this swap.
        displayRotation = displayRotation == 0? DEGREES_360 : displayRotation;
        cameraOrientation = naturalize(cameraOrientation - displayRotation);
        // Front camera in landscape, e.g. sensor 270 and display 90: 270 - 90 = 180, which mirror
        // sends to 0 through its fallback.
        if ((isLandscape && front) || (isPortrait && !front)) {
            return mirror(cameraOrientation);
        }
        return cameraOrientation;
    }

    /**
     * Adds 360 while the angle is below 0 (Surface.ROTATION_0 is 0) and subtracts 360 while it is
     * above 360; an input of exactly 360 becomes 0.
     */
    private static int naturalize(final int angle) {
        int angleTmp = angle;
        if (angle == DEGREES_360) {
            angleTmp = DEGREES_0;
        } else if (angle > DEGREES_360) {
            while (angleTmp > DEGREES_360) {
                angleTmp -= DEGREES_360;
            }
        } else if (angle < Surface.ROTATION_0) {
            while (angleTmp < Surface.ROTATION_0) {
                angleTmp += DEGREES_360;
            }
        }
        return angleTmp;
    }

    private static boolean isLandscape(final int orientation) {
        return orientation == DEGREES_90 || orientation == DEGREES_270;
    }

    public static boolean isPortrait(int orientation) {
        // 360 counts as portrait too, so a rotation written as a full turn is classified like 0.
        return orientation == DEGREES_0 || orientation == DEGREES_180 || orientation == DEGREES_360;
    }

    /**
     * Swaps 90 and 270 and sends 0 or 360 to 180; every other input, 180 included, returns 0.
     */
    public static int mirror(int angle) {
        switch (angle) {
            case DEGREES_0: return DEGREES_180;
            case DEGREES_90: return DEGREES_270;
            case DEGREES_270: return DEGREES_90;
            case DEGREES_360: return DEGREES_180;
        }
        return DEGREES_0;
    }
}
