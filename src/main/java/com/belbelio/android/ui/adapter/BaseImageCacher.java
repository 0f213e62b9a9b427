package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.belbelio.android.util.Blur;
import com.belbelio.android.util.cache.ImageCache;
import com.belbelio.android.widget.ZalteriaMessageBubbleImage;

import java.lang.ref.WeakReference;

/**
 * Loads the pictures of image and video messages into their chat bubbles on background threads,
 * centre-cropped to the bubble size and kept in the memory cache by file path. The bubble's
 * default picture shows while loading and when the file cannot be read.
 */
public class BaseImageCacher {

    /**
     * Blur radius of previews of attachments that are not downloaded yet.
     */
    private static final int PREVIEW_BLUR_RADIUS = 22;

    private final Context mContext;
    private final Resources mResources;
    private float mImageWidth;
    private float mImageHeight;
    private ImageCache mImageCache;

    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    /**
     * @param imageSize bubble width and height in pixels until setImageSize sets both
     */
    public BaseImageCacher(Context context, int imageSize) {
        mContext = context.getApplicationContext();
        mResources = context.getResources();
        mImageWidth = mImageHeight = imageSize;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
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
        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
        if (bitmap != null) {
            cancelPotentialWork(key, imageView);
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(key, imageView)) {
            BubbleTask task = new BubbleTask(imageView, path, key, blur, (int) mImageWidth, (int) mImageHeight);
            imageView.setImageDrawable(new AsyncDrawable(mResources, imageView.mDefaultBGBitmap, task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Holds loads that have not started while true, e.g. while the chat is flung.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Cancels the view's pending load unless it is for the same key. Returns false when that load
     * is already pending.
     */
    private static boolean cancelPotentialWork(String key, ImageView imageView) {
        BubbleTask task = getBubbleTask(imageView);
        if (task != null) {
            if (task.mKey.equals(key)) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    private static BubbleTask getBubbleTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getTask();
            }
        }
        return null;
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

    private class BubbleTask extends AsyncTask<Void, Void, Bitmap> {

        private final WeakReference<ZalteriaMessageBubbleImage> mImageViewReference;
        private final String mPath;
        private final String mKey;
        private final boolean mBlur;
        private final int mWidth;
        private final int mHeight;

        BubbleTask(ZalteriaMessageBubbleImage imageView, String path, String key, boolean blur, int width, int height) {
            mImageViewReference = new WeakReference<ZalteriaMessageBubbleImage>(imageView);
            mPath = path;
            mKey = key;
            mBlur = blur;
            mWidth = width;
            mHeight = height;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            if (isCancelled() || getAttachedImageView() == null) {
                return null;
            }
            Bitmap bitmap = decode(mPath, mWidth, mHeight);
            if (bitmap != null && mBlur) {
                try {
                    bitmap = Blur.fastblur(mContext, bitmap, PREVIEW_BLUR_RADIUS);
                } catch (RuntimeException e) {
                    // RenderScript (deprecated since API 31) is missing on some systems: the
                    // preview then shows sharp.
                }
            }
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(mKey, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                return;
            }
            ZalteriaMessageBubbleImage imageView = getAttachedImageView();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap != null ? bitmap : imageView.mDefaultBGBitmap);
            }
        }

        private ZalteriaMessageBubbleImage getAttachedImageView() {
            ZalteriaMessageBubbleImage imageView = mImageViewReference.get();
            return getBubbleTask(imageView) == this ? imageView : null;
        }
    }

    private static class AsyncDrawable extends BitmapDrawable {

        private final WeakReference<BubbleTask> mTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BubbleTask task) {
            super(res, bitmap);
            mTaskReference = new WeakReference<BubbleTask>(task);
        }

        BubbleTask getTask() {
            return mTaskReference.get();
        }
    }
}
