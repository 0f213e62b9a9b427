/*
 * Holds constants for the media picker. The three integer codes (4883 to 4885) are consecutive and
 * distinct, so each of the gallery, camera and chooser cases has its own value. The string keys
 * name picker options: primary colors, aspect ratio width and height, maximum result width and
 * height, compression percentage, and camera video or image mode.
 */
package com.fennevan.mediapicker;

import org.jetbrains.annotations.NotNull;

public final class MFragmentKt {
    public static final int CHOOSER_INTENT_GALLERY = 4883;
    public static final int CHOOSER_INTENT_CAMERA = 4884;
    public static final int CHOOSER_INTENT_REQUEST_CODE = 4885;
    @NotNull
    public static final String BUNDLE_PRIMARY_DARK_COLOR = "primary_dark_color";
    @NotNull
    public static final String BUNDLE_PRIMARY_COLOR = "primary_color";
    @NotNull
    public static final String BUNDLE_ASPECT_RATIO_WIDTH = "aspect_ratio_width";
    @NotNull
    public static final String BUNDLE_ASPECT_RATIO_HEIGHT = "aspect_ratio_height";
    @NotNull
    public static final String BUNDLE_MAX_RESULT_WIDTH = "max_result_width";
    @NotNull
    public static final String BUNDLE_MAX_RESULT_HEIGHT = "max_result_height";
    @NotNull
    public static final String BUNDLE_COMPRESS_PERCENTAGE = "compress_percentage";
    @NotNull
    public static final String BUNDLE_CAMERA_VIDEO_IMAGE = "camera_video_image";
}
