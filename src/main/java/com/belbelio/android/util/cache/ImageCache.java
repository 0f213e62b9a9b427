package com.belbelio.android.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.util.ZVLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmap cache shared by the image loaders: a memory cache (LRU, sized as a share of the app's
 * heap) and a disk cache (a folder in the app's cache directory, trimmed to a size limit by least
 * recent use). One instance per cache name lives as long as the activity's retained fragment, so
 * it survives configuration changes.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    private static final int DEFAULT_MEM_CACHE_SIZE_KB = 5 * 1024;
    private static final long DEFAULT_DISK_CACHE_SIZE = 10 * 1024 * 1024;
    private static final Bitmap.CompressFormat DISK_CACHE_FORMAT = Bitmap.CompressFormat.JPEG;
    private static final int DISK_CACHE_QUALITY = 70;

    /**
     * Settings of one cache: its name (also the disk folder's name) and the memory share.
     */
    public static class ImageCacheParams {

        final String uniqueName;
        final File diskCacheDir;
        int memCacheSizeKb = DEFAULT_MEM_CACHE_SIZE_KB;
        long diskCacheSize = DEFAULT_DISK_CACHE_SIZE;

        /**
         * @param uniqueName names the disk folder under the app's cache directory
         */
        public ImageCacheParams(Context context, String uniqueName) {
            this.uniqueName = uniqueName;
            this.diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /**
         * Sizes the memory cache as a share of the heap the app may use, from 0.01 to 0.8.
         * For example 0.6 on a 256 MB heap gives about 154 MB.
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private final ImageCacheParams mParams;
    private final LruCache<String, Bitmap> mMemoryCache;
    private final Object mDiskCacheLock = new Object();
    private boolean mDiskCacheClosed = false;

    private ImageCache(ImageCacheParams params) {
        mParams = params;
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // in kilobytes, like the cache size
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * Returns the cache kept for these params' name in the fragment manager's retained fragment,
     * creating both on the first call. Later calls with the same name get the same cache, whatever
     * their other settings, with its disk cache open again.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        String tag = TAG + "_" + cacheParams.uniqueName;
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
        }
        ImageCache imageCache = retainFragment.mImageCache;
        if (imageCache == null) {
            imageCache = new ImageCache(cacheParams);
            retainFragment.mImageCache = imageCache;
        } else {
            // A screen recreated after a configuration change gets the cache its earlier instance
            // closed when it was destroyed.
            synchronized (imageCache.mDiskCacheLock) {
                imageCache.mDiskCacheClosed = false;
            }
        }
        return imageCache;
    }

    /**
     * Puts the bitmap in the memory cache. Null keys or bitmaps are ignored.
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        mMemoryCache.put(key, bitmap);
    }

    /**
     * Returns null when the memory cache holds nothing for the key.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        if (key == null) {
            return null;
        }
        return mMemoryCache.get(key);
    }

    /**
     * Writes the bitmap to the disk cache, then trims the folder to its size limit by dropping
     * the least recently used files. Call off the main thread.
     */
    void addBitmapToDiskCache(String key, Bitmap bitmap) {
        synchronized (mDiskCacheLock) {
            if (mDiskCacheClosed || key == null || bitmap == null) {
                return;
            }
            File dir = mParams.diskCacheDir;
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            File file = new File(dir, hashKey(key));
            File temp = new File(dir, file.getName() + ".tmp");
            OutputStream out = null;
            try {
                out = new FileOutputStream(temp);
                bitmap.compress(DISK_CACHE_FORMAT, DISK_CACHE_QUALITY, out);
                out.close();
                out = null;
                if (!temp.renameTo(file)) {
                    temp.delete();
                }
            } catch (IOException e) {
                ZVLog.e(TAG, "addBitmapToDiskCache - " + e);
                temp.delete();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            trimDiskCache();
        }
    }

    /**
     * Returns null when the disk cache holds nothing for the key. Call off the main thread.
     */
    Bitmap getBitmapFromDiskCache(String key) {
        synchronized (mDiskCacheLock) {
            if (mDiskCacheClosed || key == null) {
                return null;
            }
            File file = new File(mParams.diskCacheDir, hashKey(key));
            if (!file.exists()) {
                return null;
            }
            // marks the file as recently used for trimming
            file.setLastModified(System.currentTimeMillis());
            return BitmapFactory.decodeFile(file.getPath());
        }
    }

    private void trimDiskCache() {
        File[] files = mParams.diskCacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= mParams.diskCacheSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        for (File f : files) {
            if (total <= mParams.diskCacheSize) {
                break;
            }
            long length = f.length();
            if (f.delete()) {
                total -= length;
            }
        }
    }

    /**
     * Every disk write is complete and trimmed when addBitmapToDiskCache returns, so nothing is
     * pending here; the method waits for a write in progress to end.
     */
    void flush() {
        synchronized (mDiskCacheLock) {
            ZVLog.d(TAG, "disk cache flushed");
        }
    }

    /**
     * Stops disk reads and writes; the files stay for the next session. The memory cache stays
     * usable.
     */
    void close() {
        synchronized (mDiskCacheLock) {
            mDiskCacheClosed = true;
        }
    }

    /**
     * A file name for the key: the hex MD5 of the key, or its hash code if MD5 is unavailable.
     */
    private static String hashKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * Headless fragment kept across configuration changes; it holds the cache.
     */
    public static class RetainFragment extends Fragment {

        ImageCache mImageCache;

        public RetainFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
