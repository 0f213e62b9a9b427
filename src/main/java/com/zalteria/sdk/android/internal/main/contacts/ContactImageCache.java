package com.zalteria.sdk.android.internal.main.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.collection.LruCache;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Manages memory cache for Contact Images
 * 
 */
public class ContactImageCache {

	private static final boolean DBG = false;

	private static final String TAG = "ContactImageCache";

	private static ContactImageCache mInstance;

	// / Full size image cache
	private int mImageCacheSize = 1024 * 1024 * 4;// default cache 4mb.
	private int mThumbnailCacheSize = 1024 * 1024 * 2;

	// / Full size image cache
	private LruCache<Long, Bitmap> mImageCache = new LruCache<Long, Bitmap>(mImageCacheSize) {
		@Override
		protected int sizeOf(Long key, android.graphics.Bitmap value) {
			// Entry size is the bitmap's byte count, so the cache limits are in bytes. For
			// example, a 100x100 bitmap with 400 row bytes costs 40,000, so about 104 of them fit
			// in 4 MB (4,194,304 bytes).
			return value.getRowBytes() * value.getHeight();
		}
	};

	// / Small size image cache
	private LruCache<Long, Bitmap> mThumbnailCache = new LruCache<Long, Bitmap>(
			mThumbnailCacheSize) {

		@Override
		protected int sizeOf(Long key, android.graphics.Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	// / Singleton hence private
	private ContactImageCache() {
	}

	// / Add bitmap to the cache
	private void addBitmapToCache(long contactId, Bitmap bitmap, boolean isThumbnail) {
		// Contact ids of zero or below, and null bitmaps such as failed decodes, are never cached.
		if ((contactId <= 0) || (bitmap == null))
			return;

		// hasICS() always returns true, so isThumbnail alone picks the cache.
		if ((hasICS()) && (isThumbnail)) {
			// The first bitmap stored for an id is kept. A changed photo is only picked up after
			// removeBitmapFromCache.
			if (mThumbnailCache != null && mThumbnailCache.get(contactId) == null) {
				mThumbnailCache.put(contactId, bitmap);
			}
		} else {
			if (mImageCache != null && mImageCache.get(contactId) == null) {
				mImageCache.put(contactId, bitmap);
			}
		}
	}

	// / Get bitmap if cached.
	private Bitmap getBitmapFromCache(long contactId, boolean isThumbnail) {
		// Returns null on a miss, which sends the caller to load the image.
		if ((hasICS()) && (isThumbnail)) {
			if (mThumbnailCache != null && mThumbnailCache.get(contactId) != null) {
				return mThumbnailCache.get(contactId);
			} else {
				return null;
			}
		} else {
			if (mImageCache != null && mImageCache.get(contactId) != null) {
				return mImageCache.get(contactId);
			} else {
				return null;
			}
		}
	}

	// / Get bitmap stream
	private InputStream getImageFromContactBookAsStream(long contactId, boolean isThumbnail) {
		InputStream stream = null;

		Context applicationContext = ZalteriaSDK.getApplicationContext();
		if (applicationContext == null) {
			return null;
		}

		// Without an application context or the contacts permission, the result is null rather
		// than an exception.
		if (!PermissionHelper.hasContactWRPermission(applicationContext)) {
			return null;
		}

		ContentResolver aReader = applicationContext.getContentResolver();
		if (hasICS() && isThumbnail) { // If requested small size and have ICS
			Uri aURI = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			if (null == aURI)
				return null;
			stream = ContactsContract.Contacts.openContactPhotoInputStream(aReader, aURI);
			if (null == stream)
				return null;
		} else { // all other cases large image required.

			Uri photoUri = null;
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

			try {
				AssetFileDescriptor fd = ZalteriaSDK.getApplicationContext().getContentResolver()
						.openAssetFileDescriptor(photoUri, "r");
				// The caller owns the returned stream and must close it.
				stream = fd.createInputStream();
			} catch (IOException e) {
				return null;
			}
		}

		return stream;
	}

	/** @return internal static instance */
	public static ContactImageCache getInstance() {
		if (mInstance == null) {
			mInstance = new ContactImageCache();
		}
		return mInstance;
	}

	/**
	 * Returns Bitmap from cache if exists, else decodes it from the contact
	 * image stream and caches it
	 * 
	 * @param contactId
	 * @param isThumbNail
	 * @return the bitmap
	 */
	public Bitmap getContactImageAsBitmap(long contactId, boolean isThumbNail) {
		Bitmap aBitmap = getBitmapFromCache(contactId, isThumbNail);

		if (aBitmap != null)
			return aBitmap;

		// Images come from the profile image handler, not the address book.
		InputStream aStream = getContactImageAsStream(contactId, isThumbNail);

		// decodeStream yields null for a null or undecodable stream. Such a result is not cached,
		// so the next call tries again.
		aBitmap = BitmapFactory.decodeStream(aStream);
		FileUtils.closeQuietly(aStream);

		addBitmapToCache(contactId, aBitmap, isThumbNail);

		return aBitmap;
	}

	/**
	 * Returns the Zalteria profile image stream of the contact.
	 * 
	 * @param contactId
	 * @param isThumbNail
	 * @return the image stream, or null for a negative contact id
	 */
	public InputStream getContactImageAsStream(long contactId, boolean isThumbNail) {

		// Id 0 still gets looked up here, although the cache never stores it.
		if (contactId < 0) {
			return null;
		}

		return ProfileImageHandler.getInstance().checkForZalteriaProfileImageAsStream(contactId, isThumbNail);
	}

	public void removeBitmapFromCache(long contactId) {
		// Both sizes are dropped because the caller does not say which one changed.
		if (contactId <= 0)
			return;

		if (mThumbnailCache != null) {
			mThumbnailCache.remove(contactId);
		}

		if (mImageCache != null) {
			mImageCache.remove(contactId);
		}
	}

	public static boolean hasICS() {
		return true;
	}

}
