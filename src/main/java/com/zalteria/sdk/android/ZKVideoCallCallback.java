package com.zalteria.sdk.android;

import android.view.Surface;

/**
 * This interface defines the callbacks of video call.
 */
public interface ZKVideoCallCallback {

    /**
     * Returns the local surface.
     * @return The local surface.
     */
    Surface getPreviewSurface();

    /**
     *  Returns the video surface.
     * @return The video surface.
     */
    Surface getVideoSurface();
}
