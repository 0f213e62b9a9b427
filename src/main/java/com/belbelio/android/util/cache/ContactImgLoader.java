package com.belbelio.android.util.cache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.belbelio.android.R;
import com.belbelio.android.util.ColorUtil;
import com.belbelio.android.widget.BezelImageView;
import com.zalteria.sdk.android.ZKContact;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Loads contact pictures from the address book into the lists' round avatars, on background
 * threads, through the memory cache. A contact without a picture, or no contact (id 0 or less),
 * gets the default avatar on a colour picked from the row position (ColorUtil), so neighbouring
 * rows differ. Contact pictures are not kept on disk: the address book already stores them and
 * they may change at any time.
 */
public class ContactImgLoader {

    private static final String KEY_PREFIX = "contact_photo_";

    private final Context mContext;
    private final Resources mResources;
    private final int mImageSize;
    private final Bitmap mDefaultUserBitmap;
    /**
     * Default avatars by background colour.
     */
    private final SparseArray<Bitmap> mDefaultAvatars = new SparseArray<Bitmap>();
    private ImageCache mImageCache;

    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    /**
     * @param imageSize the avatar's width and height in pixels
     */
    public ContactImgLoader(Context context, int imageSize) {
        mContext = context.getApplicationContext();
        mResources = context.getResources();
        mImageSize = imageSize;
        mDefaultUserBitmap = BitmapFactory.decodeResource(mResources, R.drawable.default_user_image);
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    /**
     * A null contact shows the default avatar.
     */
    public void loadImage(ZKContact contact, BezelImageView imageView, int position) {
        loadImage(contact == null ? -1 : contact.getContactId(), imageView, position);
    }

    /**
     * @param contactId address book contact id; 0 or less means no contact
     * @param position  the row position, which picks the default avatar's colour
     */
    public void loadImage(long contactId, BezelImageView imageView, int position) {
        Bitmap defaultAvatar = getDefaultAvatar(position);
        if (contactId <= 0) {
            cancelPotentialWork(contactId, imageView);
            imageView.setImageBitmap(defaultAvatar);
            return;
        }
        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(KEY_PREFIX + contactId) : null;
        if (bitmap != null) {
            cancelPotentialWork(contactId, imageView);
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(contactId, imageView)) {
            PhotoTask task = new PhotoTask(imageView, contactId, defaultAvatar);
            imageView.setImageDrawable(new AsyncDrawable(mResources, defaultAvatar, task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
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
     * The default user picture centred on a square of the position's colour; the round view cuts
     * it to a circle.
     */
    private Bitmap getDefaultAvatar(int position) {
        int color = ColorUtil.getNumericContactColor(position);
        Bitmap avatar = mDefaultAvatars.get(color);
        if (avatar == null) {
            avatar = Bitmap.createBitmap(mImageSize, mImageSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(avatar);
            canvas.drawColor(color);
            if (mDefaultUserBitmap != null) {
                canvas.drawBitmap(mDefaultUserBitmap, null, new Rect(0, 0, mImageSize, mImageSize), new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            mDefaultAvatars.put(color, avatar);
        }
        return avatar;
    }

    /**
     * Cancels the view's pending load unless it is for the same contact. Returns false when that
     * contact's load is already pending.
     */
    private static boolean cancelPotentialWork(long contactId, ImageView imageView) {
        PhotoTask task = getPhotoTask(imageView);
        if (task != null) {
            if (task.mContactId == contactId) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    private static PhotoTask getPhotoTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getTask();
            }
        }
        return null;
    }

    /**
     * Reads the contact's picture (the full one if stored, else the thumbnail) and scales it to
     * the avatar size. Returns null when the contact has no picture or contacts may not be read.
     */
    private Bitmap readContactPhoto(long contactId) {
        ContentResolver resolver = mContext.getContentResolver();
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream input = null;
        try {
            input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri, true);
            if (input == null) {
                return null;
            }
            Bitmap photo = BitmapFactory.decodeStream(input);
            if (photo == null) {
                return null;
            }
            return Bitmap.createScaledBitmap(photo, mImageSize, mImageSize, true);
        } catch (SecurityException e) {
            // no permission to read contacts
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private class PhotoTask extends AsyncTask<Void, Void, Bitmap> {

        private final WeakReference<BezelImageView> mImageViewReference;
        private final long mContactId;
        private final Bitmap mDefaultAvatar;

        PhotoTask(BezelImageView imageView, long contactId, Bitmap defaultAvatar) {
            mImageViewReference = new WeakReference<BezelImageView>(imageView);
            mContactId = contactId;
            mDefaultAvatar = defaultAvatar;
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
            Bitmap bitmap = readContactPhoto(mContactId);
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(KEY_PREFIX + mContactId, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                return;
            }
            BezelImageView imageView = getAttachedImageView();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap != null ? bitmap : mDefaultAvatar);
            }
        }

        private BezelImageView getAttachedImageView() {
            BezelImageView imageView = mImageViewReference.get();
            return getPhotoTask(imageView) == this ? imageView : null;
        }
    }

    private static class AsyncDrawable extends BitmapDrawable {

        private final WeakReference<PhotoTask> mTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, PhotoTask task) {
            super(res, bitmap);
            mTaskReference = new WeakReference<PhotoTask>(task);
        }

        PhotoTask getTask() {
            return mTaskReference.get();
        }
    }
}
