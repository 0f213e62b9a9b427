package com.belbelio.android.util.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Loads thumbnails of local image and video files into ImageViews on background threads, for the
 * gallery grids. Images are decoded down to about the requested size; videos show a frame picked
 * by the platform. With an ImageCache the results are kept in memory and on disk, keyed by path,
 * file time and size so that a changed file is loaded again.
 * <p>
 * While a load is pending the view shows the loading image. A view reused for another file drops
 * the earlier load's result.
 */
public class ImageFetcher {

    private final Resources mResources;
    private final int mImageSize;
    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;

    private volatile boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    /**
     * @param imageSize the wanted width and height of the thumbnails, in pixels
     */
    public ImageFetcher(Context context, int imageSize) {
        mResources = context.getResources();
        mImageSize = imageSize;
    }

    /**
     * The picture shown while a load is pending.
     */
    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    public void loadImage(String path, ImageView imageView) {
        loadImage(path, imageView, false);
    }

    /**
     * @param isVideo true when the file is a video, whose thumbnail is a frame of it
     */
    public void loadImage(String path, ImageView imageView, boolean isVideo) {
        if (path == null) {
            return;
        }
        String key = cacheKey(path, isVideo);
        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
        if (bitmap != null) {
            cancelPotentialWork(key, imageView);
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(key, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(imageView, path, key, isVideo);
            imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * True makes pending and new loads end without decoding, e.g. while the screen is paused.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /**
     * True holds loads that have not started decoding until it is set back to false, e.g. while
     * the grid is flung.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public void flushCache() {
        if (mImageCache != null) {
            mImageCache.flush();
        }
    }

    /**
     * Ends disk caching for this screen; the cached files stay.
     */
    public void closeCache() {
        if (mImageCache != null) {
            mImageCache.close();
        }
    }

    private static String cacheKey(String path, boolean isVideo) {
        File file = new File(path);
        return (isVideo ? "video:" : "image:") + path + ":" + file.lastModified() + ":" + file.length();
    }

    /**
     * Cancels the view's pending load unless it is for the same key. Returns false when a load
     * for the same key is already pending, so no second one is needed.
     */
    private static boolean cancelPotentialWork(String key, ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            if (task.mKey.equals(key)) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Decodes the file down to the smallest power-of-two sample that still covers the wanted
     * size. Returns null when the file cannot be decoded.
     */
    private Bitmap decodeSampledBitmapFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (options.outWidth > 0 && options.outHeight > 0) {
            while (options.outWidth / (sample * 2) >= mImageSize && options.outHeight / (sample * 2) >= mImageSize) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    @SuppressWarnings("deprecation")
    private Bitmap decodeVideoThumbnail(String path) {
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        if (frame == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(frame, mImageSize, mImageSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

        private final WeakReference<ImageView> mImageViewReference;
        private final String mPath;
        private final String mKey;
        private final boolean mIsVideo;

        BitmapWorkerTask(ImageView imageView, String path, String key, boolean isVideo) {
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mPath = path;
            mKey = key;
            mIsVideo = isVideo;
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
            if (isCancelled() || mExitTasksEarly || getAttachedImageView() == null) {
                return null;
            }
            Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromDiskCache(mKey) : null;
            if (bitmap == null) {
                bitmap = mIsVideo ? decodeVideoThumbnail(mPath) : decodeSampledBitmapFromFile(mPath);
                if (bitmap != null && mImageCache != null) {
                    mImageCache.addBitmapToDiskCache(mKey, bitmap);
                }
            }
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(mKey, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled() || mExitTasksEarly) {
                return;
            }
            ImageView imageView = getAttachedImageView();
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * The view, if it still waits for this task.
         */
        private ImageView getAttachedImageView() {
            ImageView imageView = mImageViewReference.get();
            return getBitmapWorkerTask(imageView) == this ? imageView : null;
        }
    }

    /**
     * The loading picture, linked to the task that will replace it.
     */
    private static class AsyncDrawable extends BitmapDrawable {

        private final WeakReference<BitmapWorkerTask> mTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            mTaskReference = new WeakReference<BitmapWorkerTask>(task);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return mTaskReference.get();
        }
    }
}
