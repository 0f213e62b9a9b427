package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import androidx.fragment.app.FragmentManager;

import com.belbelio.android.util.Blur;
import com.belbelio.android.util.cache.AsyncImageLoader;
import com.belbelio.android.widget.ZalteriaMessageBubbleImage;


/**
 * Loads the pictures of image and video messages into their chat bubbles on background threads,
 * centre-cropped to the bubble size and kept in the memory cache by file path. The bubble's
 * default picture shows while loading and when the file cannot be read.
 */
public class BaseImageCacher extends AsyncImageLoader<ZalteriaMessageBubbleImage, BaseImageCacher.Request> {

    /**
     * Blur radius of previews of attachments that are not downloaded yet.
     */
    private static final int PREVIEW_BLUR_RADIUS = 22;

    private final Context mContext;
    private float mImageWidth;
    private float mImageHeight;

    /**
     * @param imageSize bubble width and height in pixels until setImageSize sets both
     */
    public BaseImageCacher(Context context, int imageSize) {
        super(context);
        mContext = context.getApplicationContext();
        mImageWidth = mImageHeight = imageSize;
    }

    public float getImageWidth() {
        return mImageWidth;
    }

    public float getImageHeight() {
        return mImageHeight;
    }

    /**
     * Size of the bubble pictures in pixels, for loads started from now on.
     */
    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    /**
     * Shows the picture at the path in the bubble.
     *
     * @param blur true for the preview of an attachment not downloaded yet, which is shown blurred
     */
    public void loadBubbleImage(String path, ZalteriaMessageBubbleImage imageView, boolean blur) {
        if (path == null) {
            cancelPotentialWork(null, imageView);
            imageView.setImageBitmap(imageView.mDefaultBGBitmap);
            return;
        }
        String key = path + (blur ? "#blur" : "") + "#" + (int) mImageWidth + "x" + (int) mImageHeight;
        load(key, new Request(path, blur, (int) mImageWidth, (int) mImageHeight), imageView, imageView.mDefaultBGBitmap);
    }

    /**
     * The file decoded to the bubble size, blurred for a preview.
     */
    @Override
    protected Bitmap decode(String key, Request request) {
        Bitmap bitmap = decode(request.mPath, request.mWidth, request.mHeight);
        if (bitmap != null && request.mBlur) {
            try {
                bitmap = Blur.fastblur(mContext, bitmap, PREVIEW_BLUR_RADIUS);
            } catch (RuntimeException e) {
                // RenderScript (deprecated since API 31) is missing on some systems: the
                // preview then shows sharp.
            }
        }
        return bitmap;
    }

    /**
     * Decodes the file at the smallest power-of-two sample that still covers the size, then
     * centre-crops it to exactly that size. Null when the file cannot be decoded.
     */
    private static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0 || width <= 0 || height <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    static class Request {

        final String mPath;
        final boolean mBlur;
        final int mWidth;
        final int mHeight;

        Request(String path, boolean blur, int width, int height) {
            mPath = path;
            mBlur = blur;
            mWidth = width;
            mHeight = height;
        }
    }
}
