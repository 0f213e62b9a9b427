package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

import com.belbelio.android.util.cache.ContactImgLoader;
import com.belbelio.android.widget.BezelImageView;
import com.zalteria.sdk.android.ZKContact;

/**
 * Base of the cursor-backed contact and conversation lists: a CursorAdapter whose rows show a
 * round contact avatar loaded through a ContactImgLoader.
 */
public abstract class ContactBaseAdapter extends CursorAdapter {

    private final ContactImgLoader mImageLoader;

    /**
     * @param autoRequery passed on to CursorAdapter: true re-queries the cursor when its content
     *                    changes
     */
    public ContactBaseAdapter(Context context, Cursor cursor, boolean autoRequery, ContactImgLoader imageLoader) {
        super(context, cursor, autoRequery);
        mImageLoader = imageLoader;
    }

    /**
     * Shows the avatar of the address book contact; an id of 0 or less shows the default avatar
     * for the row position.
     */
    protected void loadImage(long contactId, BezelImageView imageView, int position) {
        mImageLoader.loadImage(contactId, imageView, position);
    }

    protected void loadImage(ZKContact contact, BezelImageView imageView, int position) {
        mImageLoader.loadImage(contact, imageView, position);
    }

    /**
     * Holds avatar loading while the list is flung, and resumes it with false.
     */
    public void setPauseWork(boolean pauseWork) {
        mImageLoader.setPauseWork(pauseWork);
    }
}
