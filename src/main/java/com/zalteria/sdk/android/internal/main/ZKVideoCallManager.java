/*
 * Sizes and positions the two views of a video call: a local camera preview and a remote video
 * view. updateOrientation reads the camera orientation and sizes the preview from dp dimensions,
 * swapping them when the display is rotated 90 or 270 degrees. It then calls
 * updateVideoSizeAndOrientation, which scales the remote view to the video's aspect ratio inside a
 * render region and offsets it with margins. The video size, the remote party's orientation and
 * the render region are shared fields set by setSize, setBPartOrientation and setSurfaceView.
 * setSurfaceView must run before any layout happens, since both update methods return early while
 * their views are null.
 */
package com.zalteria.sdk.android.internal.main;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;

import com.zalteria.sdk.android.internal.call.CameraImpl;
import com.zalteria.sdk.android.internal.call.CameraViewImpl;

public class ZKVideoCallManager {
    
    private static final       String TAG  = "ZKVideoCallManager";
    private static final boolean DBG = false;
    
    public static final int CAMERA_POSITION_BACK = 0;
    public static final int CAMERA_POSITION_FRONT = 1;
    
    public static final int DEGREES_0 = 0;
    public static final int DEGREES_90 = 90;
    public static final int DEGREES_180 = 180;
    public static final int DEGREES_270 = 270;
    static final int DEGREES_360 = 360;
    
    /**
     * Source of resources, the display and the UI thread; cleanOld does not clear it.
     */
    private Activity mActivity;
    /**
     * Render region for the remote view in pixels. setSurfaceView takes it from the remote view's
     * layout params or, failing that, from its parent's current size; it stays zero until then.
     */
    private int mInCallVideoWidth;
    private int mInCallVideoHeight;
    
    /**
     * Local camera preview; updateOrientation does nothing while this is null.
     */
    private View mCallPreview = null;
    private View mRemoteCallView;
    
    /**
     * Last value from mCamera.getOrientation, refreshed by each updateOrientation that gets past
     * the null-preview check; getOrientationDegree returns it.
     */
    private int cameraRotationDegree = DEGREES_0;
    /**
     * Remote party's rotation in degrees. With 0 or 180 the remote video is treated as portrait,
     * with height and width swapped; any other value keeps mVideoWidth by mVideoHeight.
     */
    private int mBPartOrientation = DEGREES_270;
    
    /**
     * Incoming video size in pixels; the constructor sets 320x240 and setSize replaces it.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    
    /**
     * Preview size in dp; updateOrientation converts it to pixels.
     */
    private int mPreviewVideoWidth = 90;
    private int mPreviewVideoHeight = 120;
    
    private int mCameraPosition = CAMERA_POSITION_FRONT;
    
    private CameraImpl mCamera;
    
    /**
     * Clears both view references, sets a default 320x240 video size and creates the camera helper
     * that answers orientation queries.
     */
    public ZKVideoCallManager(Activity activity) {
        mActivity = activity;
        cleanOld();
        
        mVideoWidth = 320;
        mVideoHeight = 240;
        
        mCamera = new CameraViewImpl(mActivity);
    }
    
    public void cleanOld() {
        mCallPreview = null;
        mRemoteCallView = null;
    }
    
    /**
     * Scales by densityDpi/160, so 90 dp on a 320 dpi screen gives 180 px. The result is a float,
     * and callers truncate it with an int cast.
     */
    public float convertDpToPixel(float dp) {
        Resources resources = mActivity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }
    
    private static boolean isLandscape(int rotation) {
        
        return rotation == DEGREES_90 || rotation == DEGREES_270;
    }
    
    /**
     * Maps the default display's Surface rotation constant to degrees; an unknown value falls back
     * to 0.
     */
    public int getDisplayRotation(Context context) {
        
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                return DEGREES_0;
            case Surface.ROTATION_90:
                return DEGREES_90;
            case Surface.ROTATION_180:
                return DEGREES_180;
            case Surface.ROTATION_270:
                return DEGREES_270;
            default:
                return DEGREES_0;
            
        }
    }
    
    public int getOrientationDegree() {
        
        return cameraRotationDegree;
    }
    
    /**
     * Applies the change on the UI thread because it resizes views. It does nothing if the
     * activity is gone or finishing, or if the degree is unchanged, and it relays the remote view
     * only when a positive video size is known.
     */
    public void setBPartOrientation(final int degree) {
        
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        
        mActivity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                
                if (mBPartOrientation == degree) {
                    return;
                }
                
                mBPartOrientation = degree;
                if(mVideoWidth > 0 && mVideoHeight > 0) {
                    updateVideoSizeAndOrientation();
                }
            }
        });
    }
    
    /**
     * Stores the preview size in dp and relays both views at once.
     */
    public void setPreviewSize(int width, int height) {
        
        mPreviewVideoWidth = width;
        mPreviewVideoHeight = height;
        
        updateOrientation();
    }
    
    /**
     * Ignores square sizes and sizes equal to the current ones. It does not relay the views
     * itself; the new size takes effect on the next call that reaches
     * updateVideoSizeAndOrientation.
     */
    public void setSize(int width, int height) {
        
        if (width == height) {
            return;
        }
        
        if (width == mVideoWidth && height == mVideoHeight) {
            return;
        }
        
        mVideoWidth = width;
        mVideoHeight = height;
    }
    
    /**
     * remoteView must be non-null, since its layout params are read at once.
     */
    public void setSurfaceView(View callPreview, View remoteView) {
        
        mCallPreview = callPreview;
        mRemoteCallView = remoteView;
        
        LayoutParams layoutParams = mRemoteCallView.getLayoutParams();
        int initRemoteWidth = layoutParams.width;
        int initRemoteHeight = layoutParams.height;
        
        // Explicit pixel sizes in the layout params define the render region. MATCH_PARENT and
        // WRAP_CONTENT are negative, so they fall through to the parent's size.
        if (initRemoteWidth > 0 && initRemoteHeight > 0) {
            mInCallVideoWidth = initRemoteWidth;
            mInCallVideoHeight = initRemoteHeight;
        } else {
            View parent = (View) mRemoteCallView.getParent();
            // Before the parent has been laid out, its width and height are 0. With no parent, the
            // region keeps its previous values.
            if (parent != null) {
                /* fall back to the parent's size as render region */
                mInCallVideoWidth = parent.getWidth();
                mInCallVideoHeight = parent.getHeight();
            }
        }
        
        updateOrientation();
    }
    
    /**
     * Only records which camera is in use; updateOrientation then passes true to the orientation
     * query for the front camera.
     */
    public void switchCamera(boolean shouldBeFront) {
        if (shouldBeFront) {
            mCameraPosition = CAMERA_POSITION_FRONT;
        } else {
            mCameraPosition = CAMERA_POSITION_BACK;
        }
        updateOrientation();
    }
    
    public void updateOrientation() {
        
        if (mCallPreview == null) {
            return;
        }
        
        // Refreshed before the layout-params check, so getOrientationDegree stays current even
        // when the preview cannot be resized.
        cameraRotationDegree = mCamera.getOrientation(mCameraPosition == CAMERA_POSITION_FRONT);
        
        LayoutParams layoutParams = mCallPreview.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        // In landscape the dp width and height swap. For example, 90x120 dp at 320 dpi gives
        // 180x240 px in portrait and 240x180 px in landscape.
        if (isLandscape()) {
            layoutParams.width = (int) convertDpToPixel(mPreviewVideoHeight);
            layoutParams.height = (int) convertDpToPixel(mPreviewVideoWidth);
        } else {
            layoutParams.width = (int) convertDpToPixel(mPreviewVideoWidth);
            layoutParams.height = (int) convertDpToPixel(mPreviewVideoHeight);
        }
        
        if(mCallPreview != null)
            mCallPreview.setLayoutParams(layoutParams);
        // Also relays the remote view, so every call that reaches this line applies the latest
        // video size and remote orientation.
        updateVideoSizeAndOrientation();
    }
    
    /**
     * Builds a scale matrix about the view centre and applies it to the preview, which must be a
     * TextureView or the cast throws. A 320x240 video in a 160x120 view takes the first branch,
     * giving scaleX 2 and scaleY 2. In a 640x480 view the second branch gives scaleY 640/320 = 2
     * and scaleX 480/240 = 2.
     */
    private void updateTextureViewSize(int viewWidth, int viewHeight) {
        float scaleX;
        float scaleY;
        
        // scale factors use integer division
        if (mVideoWidth > viewWidth && mVideoHeight > viewHeight) {
            scaleX = mVideoWidth / viewWidth;
            scaleY = mVideoHeight / viewHeight;
        } else if (mVideoWidth < viewWidth && mVideoHeight < viewHeight) {
            scaleY = viewWidth / mVideoWidth;
            scaleX = viewHeight / mVideoHeight;
        } else {
            // Mixed case, where one side is larger and the other smaller or equal: at most one
            // factor differs from 1.0, chosen by whether the view is wider or taller than the
            // video.
            scaleY = 1.0f;
            if (viewWidth > mVideoWidth) {
                scaleY = viewWidth / mVideoWidth / (viewHeight / mVideoHeight);
                scaleX = 1.0f;
            } else if (viewHeight > mVideoHeight) {
                scaleX = viewHeight / mVideoHeight / (viewWidth / mVideoWidth);
            } else {
                scaleX = 1.0f;
            }
        }
        
        // The pivot is the view centre, so scaling grows or shrinks the content evenly around the
        // middle.
        int pivotX = viewWidth / 2;
        int pivotY = viewHeight / 2;
        
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, pivotX, pivotY);
        ((TextureView) mCallPreview).setTransform(matrix);
    }
    
    /**
     * Fits the remote video into the render region. Example: a portrait region of 1080x1920 with a
     * 320x240 video and the remote at 0 degrees gives a local size of 240x320 and a widthRatio of
     * 4.5. Height becomes 320*4.5 = 1440, with a margin of (1920-1440)/2 = 240 px above and below,
     * and width stays 1080.
     */
    private void updateVideoSizeAndOrientation() {
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }
        
        if (mRemoteCallView != null) {
            LayoutParams layoutParams = mRemoteCallView.getLayoutParams();
            
            float localVideoWidth = 0;
            float localVideoHeight = 0;
            
            // Defaults to the swapped, portrait shape for 0 and 180 degrees.
            localVideoWidth = mVideoHeight;
            localVideoHeight = mVideoWidth;
            if (mBPartOrientation != DEGREES_0 && mBPartOrientation != DEGREES_180) {
                localVideoWidth = mVideoWidth;
                localVideoHeight = mVideoHeight;
            }
            
            float width = mInCallVideoWidth;
            float height = mInCallVideoHeight;
            
            // Ratios of region size to video size. An int region divided by a float video size
            // gives a float quotient.
            float widthRatio = mInCallVideoWidth / localVideoWidth;
            float heightRatio = mInCallVideoHeight / localVideoHeight;
            
            if (mRemoteCallView.getLayoutParams() instanceof MarginLayoutParams) {
                // reset margins before recalculating them
                ((MarginLayoutParams) mRemoteCallView.getLayoutParams()).setMargins(0, 0, 0, 0);
                // force requestLayout
                mRemoteCallView.requestLayout();
            }
            
            // Portrait region: a portrait video fills the width, with margins top and bottom. A
            // landscape video is scaled by the height ratio, so it fills the height and may
            // overflow the width.
            if (mInCallVideoHeight > mInCallVideoWidth) {
                if (mBPartOrientation == DEGREES_0 || mBPartOrientation == DEGREES_180) {
                    height = localVideoHeight * widthRatio;
                    
                    int margin = (int) ((mInCallVideoHeight - height) / 2f);
                    if (mRemoteCallView.getLayoutParams() instanceof MarginLayoutParams) {
                        ((MarginLayoutParams) mRemoteCallView.getLayoutParams()).setMargins(0,
                                margin, 0, margin);
                        
                        // force requestLayout
                        mRemoteCallView.requestLayout();
                    }
                } else {
                    // Example: a 1080x1920 region with a 320x240 video at 270 degrees has a
                    // heightRatio of 1920/240 = 8, giving 2560x1920. The horizontal margin is then
                    // (1080-2560)/2 = -740 on each side, and the vertical margin is 0.
                    height = localVideoHeight * heightRatio;
                    width = localVideoWidth * heightRatio;
                    
                    int horizontalMargin = (int) ((mInCallVideoWidth - width) / 2f);
                    int verticalMargin = (int) ((mInCallVideoHeight - height) / 2f);
                    if (mRemoteCallView.getLayoutParams() instanceof MarginLayoutParams) {
                        ((MarginLayoutParams) mRemoteCallView.getLayoutParams()).setMargins(horizontalMargin,
                                verticalMargin, horizontalMargin, verticalMargin);
                        // force requestLayout
                        mRemoteCallView.requestLayout();
                    }
                }
            } else {
                // Landscape or square region with a portrait video: both sides use the width
                // ratio, so the video fills the width and the margins split the leftover or
                // overflowing height.
                if (mBPartOrientation == DEGREES_0 || mBPartOrientation == DEGREES_180) {
                    width = localVideoWidth * widthRatio;
                    height = localVideoHeight * widthRatio;
                    
                    int verticalMargin = (int) ((mInCallVideoHeight - height) / 2f);
                    int horizontalMargin = (int) ((mInCallVideoWidth - width) / 2f);
                    if (mRemoteCallView.getLayoutParams() instanceof MarginLayoutParams) {
                        ((MarginLayoutParams) mRemoteCallView.getLayoutParams()).setMargins(horizontalMargin,
                                verticalMargin, horizontalMargin, verticalMargin);
                        
                        // force requestLayout
                        mRemoteCallView.requestLayout();
                    }
                } else {
                    // Landscape video in a landscape or square region: it fills the height, splits
                    // the width difference into left and right margins and keeps the region
                    // height.
                    width = localVideoWidth * heightRatio;
                    
                    int margin = (int) ((mInCallVideoWidth - width) / 2f);
                    if (mRemoteCallView.getLayoutParams() instanceof MarginLayoutParams) {
                        ((MarginLayoutParams) mRemoteCallView.getLayoutParams()).setMargins(margin,
                                0, margin, 0);
                        // force requestLayout
                        mRemoteCallView.requestLayout();
                    }
                }
            }
            
            // Float sizes are truncated to whole pixels here.
            layoutParams.height = (int) height;
            layoutParams.width = (int) width;
            mRemoteCallView.setLayoutParams(layoutParams);
            
        }
        
    }
    
    /**
     * Judged only from the display rotation, not from the window's width and height.
     */
    public boolean isLandscape() {
        
        return isLandscape(getDisplayRotation(mActivity));
    }
}
