package com.belbelio.android.util.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

/**
 * Loads pictures into ImageViews on background threads, through the memory cache by key. While a
 * load is pending the view shows a placeholder linked to the load; a view reused for another key
 * cancels the earlier load, and its result is dropped. Subclasses decode the pictures.
 *
 * @param <V> the views the pictures go to
 * @param <T> what a subclass needs to decode one picture
 */
public abstract class AsyncImageLoader<V extends ImageView, T> {

    protected final Resources mResources;
    protected ImageCache mImageCache;

    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    protected AsyncImageLoader(Context context) {
        mResources = context.getResources();
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    /**
     * True holds loads that have not started until it is set back to false, e.g. while the list
     * is flung.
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
     * Shows the cached picture for the key, or the placeholder while a background load decodes it.
     */
    protected void load(String key, T request, V imageView, Bitmap placeholder) {
        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
        if (bitmap != null) {
            cancelPotentialWork(key, imageView);
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(key, imageView)) {
            LoadTask task = new LoadTask(imageView, key, request, placeholder);
            imageView.setImageDrawable(new AsyncDrawable(mResources, placeholder, task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Cancels the view's pending load unless it is for the same key. Returns false when that load
     * is already pending, so no second one is needed.
     */
    protected static boolean cancelPotentialWork(String key, ImageView imageView) {
        AsyncImageLoader<?, ?>.LoadTask task = getTask(imageView);
        if (task != null) {
            if (task.mKey.equals(key)) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    private static AsyncImageLoader<?, ?>.LoadTask getTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).mTaskReference.get();
            }
        }
        return null;
    }

    /**
     * Decodes one picture on a background thread. Returns null when it cannot be read.
     */
    protected abstract Bitmap decode(String key, T request);

    /**
     * True makes pending loads end without decoding and drop their results.
     */
    protected boolean exitTasksEarly() {
        return false;
    }

    /**
     * Shows the loaded picture, or the placeholder when none could be read.
     */
    protected void onLoaded(V imageView, Bitmap bitmap, Bitmap placeholder) {
        imageView.setImageBitmap(bitmap != null ? bitmap : placeholder);
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {

        private final WeakReference<V> mImageViewReference;
        private final String mKey;
        private final T mRequest;
        private final Bitmap mPlaceholder;

        LoadTask(V imageView, String key, T request, Bitmap placeholder) {
            mImageViewReference = new WeakReference<V>(imageView);
            mKey = key;
            mRequest = request;
            mPlaceholder = placeholder;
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
            if (isCancelled() || exitTasksEarly() || getAttachedImageView() == null) {
                return null;
            }
            Bitmap bitmap = decode(mKey, mRequest);
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(mKey, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled() || exitTasksEarly()) {
                return;
            }
            V imageView = getAttachedImageView();
            if (imageView != null) {
                onLoaded(imageView, bitmap, mPlaceholder);
            }
        }

        /**
         * The view, if it still waits for this load.
         */
        private V getAttachedImageView() {
            V imageView = mImageViewReference.get();
            return getTask(imageView) == this ? imageView : null;
        }
    }

    /**
     * The placeholder, linked to the load that will replace it.
     */
    private static class AsyncDrawable extends BitmapDrawable {

        private final WeakReference<AsyncImageLoader<?, ?>.LoadTask> mTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, AsyncImageLoader<?, ?>.LoadTask task) {
            super(res, bitmap);
            mTaskReference = new WeakReference<AsyncImageLoader<?, ?>.LoadTask>(task);
        }
    }
}
