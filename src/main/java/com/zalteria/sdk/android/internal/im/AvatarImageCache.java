/*
 * Keeps decoded avatar bitmaps in two in-memory LRU caches keyed by uuid, one for thumbnails and
 * one for full images, so repeated requests skip decoding. getAvatarImageAsBitmap checks the
 * matching cache first. On a miss it reads the image stream from GroupAvatarHandler, decodes it,
 * closes the stream and stores the result. removeBitmapFromCache evicts a uuid from both caches so
 * the next request decodes again. A separate helper reads a contact's photo from the Android
 * contacts provider.
 */
package com.zalteria.sdk.android.internal.im;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.media.GroupAvatarHandler;

import java.io.IOException;
import java.io.InputStream;

public class AvatarImageCache
{
    private static final String TAG = "AvatarImageCache";
    private static final boolean DBG = false;
    private int mImageCacheSize;
    private int mThumbnailCacheSize;
    private LruCache<String, Bitmap> mImageCache;
    private LruCache<String, Bitmap> mThumbnailCache;

    private static AvatarImageCache mInstance = null;

    private AvatarImageCache()
    {
        // Budgets are byte counts: 4,194,304 bytes for full images and 2,097,152 for thumbnails.
        mImageCacheSize = 1024 * 1024 * 4;
        mThumbnailCacheSize = 1024 * 1024 * 2;
        // Each entry weighs its pixel bytes. A 100 x 100 ARGB_8888 bitmap has 400 row bytes times
        // 100 rows = 40,000 bytes, so about 104 of them fit before the least recently used ones
        // are evicted.
        mImageCache = new LruCache<String, Bitmap>(mImageCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size is measured in bytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }};
        // Same weighing with half the budget, so about 52 bitmaps of the size in the example above
        // fit.
        mThumbnailCache = new LruCache<String, Bitmap>(mThumbnailCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size is measured in bytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }};
    }

    /**
     * Lazily creates the single instance on the first call; both caches live as long as it does.
     */
    public static AvatarImageCache getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new AvatarImageCache();
        }
        return mInstance;
    }

    /**
     * Returns a constant true; it performs no runtime version check.
     */
    public static boolean hasICS()
    {
        return true;
    }

    private void addBitmapToCache(String key, Bitmap bitmap, boolean bGetThumbNail)
    {
        // Empty keys and null bitmaps are not stored, so a failed decode is never cached and the
        // next request tries the source again.
        if (TextUtils.isEmpty(key) || bitmap == null)
        {
            return ;
        }

        if (bGetThumbNail)
        {
            // An existing entry is kept rather than replaced, and the get also marks it most
            // recently used.
            if (mThumbnailCache != null && mThumbnailCache.get(key) == null)
            {
                mThumbnailCache.put(key, bitmap);
            }
        }
        else
        {
            if (mImageCache != null && mImageCache.get(key) == null)
            {
                mImageCache.put(key, bitmap);
            }
        }
    }

    /**
     * Returns null on a miss, which makes getAvatarImageAsBitmap load and decode the image from
     * its source.
     */
    private Bitmap getBitmapFromCache(String key, boolean bGetThumbNail)
    {
        if (bGetThumbNail)
        {
            if (mThumbnailCache != null && mThumbnailCache.get(key) != null)
            {
                return mThumbnailCache.get(key);
            }
        }
        else
        {
            if (mImageCache != null && mImageCache.get(key) != null)
            {
                return mImageCache.get(key);
            }
        }
        return null;
    }

    /**
     * Removes the uuid from both caches, whichever kind was requested before.
     */
    public void removeBitmapFromCache(String uuid)
    {
        if (TextUtils.isEmpty(uuid))
        {
            return ;
        }

        if (mThumbnailCache != null)
        {
            mThumbnailCache.remove(uuid);
        }

        if (mImageCache != null)
        {
            mImageCache.remove(uuid);
        }
    }

    /**
     * The id is appended to the contacts content URI, so it selects a contact row. Returns null
     * when there is no application context or the contacts permission check fails.
     */
    private InputStream getImageFromContactBookAsStream(long photoId, boolean bGetThumbNail)
    {
        Uri extractedImageContactUri;

        if (ZalteriaSDK.getApplicationContext() == null)
            return null;

        if (false == PermissionHelper.hasContactWRPermission(ZalteriaSDK.getApplicationContext()))
            return null;

        ContentResolver contentResolver = ZalteriaSDK.getApplicationContext().getContentResolver();

        // Thumbnails come from the contact's own photo stream; a null stream means the contact has
        // no photo.
        if (bGetThumbNail)
        {
            extractedImageContactUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, photoId);
            if( extractedImageContactUri == null )
                return null;

            InputStream avatarDataStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver,
                        extractedImageContactUri );

            if(avatarDataStream == null)
            {
                return null;
            }
            else
            {
                return  avatarDataStream;
            }
        }

        // Full-size photos come from the display-photo sub-path, opened read-only; an IOException
        // while opening yields null.
        extractedImageContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoId);
        extractedImageContactUri = Uri.withAppendedPath(extractedImageContactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

        try
        {
            AssetFileDescriptor fd =
                    ZalteriaSDK.getApplicationContext().getContentResolver().openAssetFileDescriptor(extractedImageContactUri, "r");
            return fd.createInputStream();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public Bitmap getAvatarImageAsBitmap(String uuid)
    {
        // Defaults to the full-size image rather than the thumbnail.
        return getAvatarImageAsBitmap(uuid, false);
    }

    public Bitmap getAvatarImageAsBitmap(String uuid, boolean bGetThumbNail)
    {
        Bitmap bitmap = null;

        bitmap = getBitmapFromCache(uuid, bGetThumbNail);

        if (bitmap != null)
        {
            return bitmap;
        }

        // On a miss the image bytes come from GroupAvatarHandler, with the thumbnail flag passed
        // through unchanged.
        InputStream avatarStream = GroupAvatarHandler.getInstance().getAvatarImageAsStream(uuid, bGetThumbNail);
        try
        {
            bitmap = BitmapFactory.decodeStream(avatarStream);
        }
        finally
        {
            // The stream is closed even when decoding throws. Close failures are ignored because
            // by then the bitmap is either decoded or the decode has already failed.
            if (avatarStream != null)
            {
                try
                {
                    avatarStream.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        // Stored under the same uuid and kind it was requested with, so a later call with the same
        // flag hits the cache.
        addBitmapToCache(uuid, bitmap, bGetThumbNail);
        return bitmap;
    }

}
