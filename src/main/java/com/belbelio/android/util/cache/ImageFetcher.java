package com.belbelio.android.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;


import java.io.File;

/**
 * Loads thumbnails of local image and video files into ImageViews on background threads, for the
 * gallery grids. Images are decoded down to about the requested size; videos show a frame picked
 * by the platform. With an ImageCache the results are kept in memory and on disk, keyed by path,
 * file time and size so that a changed file is loaded again.
 * <p>
 * While a load is pending the view shows the loading image. A view reused for another file drops
 * the earlier load's result.
 */
public class ImageFetcher extends AsyncImageLoader<ImageView, String> {

    private final int mImageSize;
    private Bitmap mLoadingBitmap;

    private volatile boolean mExitTasksEarly = false;

    /**
     * @param imageSize the wanted width and height of the thumbnails, in pixels
     */
    public ImageFetcher(Context context, int imageSize) {
        super(context);
        mImageSize = imageSize;
    }

    /**
     * The picture shown while a load is pending.
     */
    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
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
        load(cacheKey(path, isVideo), path, imageView, mLoadingBitmap);
    }

    /**
     * True makes pending and new loads end without decoding, e.g. while the screen is paused.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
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

    @Override
    protected boolean exitTasksEarly() {
        return mExitTasksEarly;
    }

    /**
     * From the disk cache, else decoded from the file at the path and kept on disk.
     */
    @Override
    protected Bitmap decode(String key, String path) {
        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromDiskCache(key) : null;
        if (bitmap == null) {
            bitmap = key.startsWith("video:") ? decodeVideoThumbnail(path) : decodeSampledBitmapFromFile(path);
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToDiskCache(key, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * A file that cannot be decoded keeps the loading image.
     */
    @Override
    protected void onLoaded(ImageView imageView, Bitmap bitmap, Bitmap placeholder) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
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
}
