package com.belbelio.android.util.cache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.SparseArray;


import com.belbelio.android.R;
import com.belbelio.android.util.ColorUtil;
import com.belbelio.android.widget.BezelImageView;
import com.zalteria.sdk.android.ZKContact;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads contact pictures from the address book into the lists' round avatars, on background
 * threads, through the memory cache. A contact without a picture, or no contact (id 0 or less),
 * gets the default avatar on a colour picked from the row position (ColorUtil), so neighbouring
 * rows differ. Contact pictures are not kept on disk: the address book already stores them and
 * they may change at any time.
 */
public class ContactImgLoader extends AsyncImageLoader<BezelImageView, Long> {

    private static final String KEY_PREFIX = "contact_photo_";

    private final Context mContext;
    private final int mImageSize;
    private final Bitmap mDefaultUserBitmap;
    /**
     * Default avatars by background colour.
     */
    private final SparseArray<Bitmap> mDefaultAvatars = new SparseArray<Bitmap>();

    /**
     * @param imageSize the avatar's width and height in pixels
     */
    public ContactImgLoader(Context context, int imageSize) {
        super(context);
        mContext = context.getApplicationContext();
        mImageSize = imageSize;
        mDefaultUserBitmap = BitmapFactory.decodeResource(mResources, R.drawable.default_user_image);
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
            cancelPotentialWork(null, imageView);
            imageView.setImageBitmap(defaultAvatar);
            return;
        }
        load(KEY_PREFIX + contactId, contactId, imageView, defaultAvatar);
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
     * Reads the contact's picture (the full one if stored, else the thumbnail) and scales it to
     * the avatar size. Returns null when the contact has no picture or contacts may not be read.
     */
    @Override
    protected Bitmap decode(String key, Long contactId) {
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
}
