/*
 * Shows media-store rows as a grid of selectable thumbnails, reading either images or videos as
 * fixed at construction. For each row, bindView gets the path, id and optional thumbnail through
 * readFromCursor, disables cells whose file no longer exists, loads the thumbnail or else the file
 * itself, and draws the tick overlay if the id is in the selection map. Tapping a cell toggles its
 * id in that map and reports the new count to OnGallerySelected. The selection is kept by media
 * id, not by position, so it stays correct as cell views are recycled. getSelectedImages turns the
 * selection into file paths.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cursoradapter.widget.CursorAdapter;

import com.belbelio.android.R;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.cache.ImageFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomGalleryAdapter extends CursorAdapter {
    private Context mContext;
    /**
     * Theme base color at alpha 128 (half transparent), applied once per cell in newView as the
     * tick overlay background.
     */
    private final int mOverlayColor;
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, GalleryData> mSelectedItem = new HashMap<>();
    private ImageFetcher mImageFetcher;
    private OnGallerySelected mOnGallerySelected;
    /**
     * Caches only paths found to exist, so a present file is checked on disk once, while a missing
     * file is checked again on every bind.
     */
    private ArrayList<String> supportedPath = new ArrayList<>();

    private boolean mIsVideo;

    public CustomGalleryAdapter(Context _context, Cursor cursor, Boolean autoRequery, ImageFetcher imageFetcher, OnGallerySelected onGallerySelected, boolean isVideo) {
        super(_context, cursor, autoRequery);
        mContext = _context;
        mIsVideo = isVideo;
        mImageFetcher = imageFetcher;
        int color = ThemeUtil.getThemeBaseColor();
        mOverlayColor = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));
        mOnGallerySelected = onGallerySelected;
    }

    /**
     * True if the path is cached or the file exists now, in which case it is added to the cache;
     * false otherwise.
     */
    private boolean isExists(String path) {
        if (!supportedPath.contains(path)) {
            File file = new File(path);
            if (file.exists()) {
                supportedPath.add(path);
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Built once per inflated cell in newView and stored as the view's tag, so bindView can reach
     * the child views without looking them up again.
     */
    class ViewHolder {
        ImageView imageview;
        RelativeLayout imageViewTick;
        ImageView videoIcon;
        int id;
    }

    /**
     * One cursor row: file path, thumbnail path (null when no thumbnail was found), media id, and
     * whether the file exists.
     */
    class GalleryData {
        String data;
        String thumbnail;
        int id;
        boolean enable;
    }

    @Override
    public void bindView(final View view, Context _context, Cursor cursor) {
        // CursorAdapter always calls newView for a fresh view before binding it, so the tag is
        // already set here.
        final ViewHolder holder = (ViewHolder) view.getTag();
        GalleryData data;
        data = readFromCursor(cursor);
        final GalleryData galleryData = data;
        view.setEnabled(galleryData.enable);
        // With no thumbnail, the full file is loaded; for videos the extra true argument is passed
        // to the fetcher.
        if (TextUtils.isEmpty(data.thumbnail)) {
            if (mIsVideo) {
                mImageFetcher.loadImage(data.data, holder.imageview, true);
            } else {
                mImageFetcher.loadImage(data.data, holder.imageview);
            }
        } else {
            mImageFetcher.loadImage(data.thumbnail, holder.imageview);
        }

        if (mIsVideo) {
            holder.videoIcon.setVisibility(View.VISIBLE);
        } else {
            holder.videoIcon.setVisibility(View.GONE);
        }
        // The tick state is set on every bind because a recycled view may still show the previous
        // row's tick, and alpha is reset to 1 because deselecting animates it to 0.
        if (mSelectedItem.containsKey(data.id)) {
            holder.imageViewTick.setAlpha(1f);
            holder.imageViewTick.setVisibility(View.VISIBLE);
        } else {
            holder.imageViewTick.setVisibility(View.GONE);
        }
        // The listener is replaced on each bind so it captures this row's data and holder, not
        // those of the row the view last showed.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedItem.containsKey(galleryData.id)) {
                    mSelectedItem.remove(galleryData.id);
                    holder.imageViewTick.animate().alpha(0f).setDuration(200);
                    holder.imageViewTick.setVisibility(View.GONE);
                } else {
                    holder.imageViewTick.setVisibility(View.VISIBLE);
                    mSelectedItem.put(galleryData.id, galleryData);
                    holder.imageViewTick.animate().alpha(1f).setDuration(200);
                }
                // The total is reported after every tap; selecting two cells and then deselecting
                // one reports 1, 2, then 1.
                mOnGallerySelected.onSeleted(mSelectedItem.size());
            }
        });
    }

    /**
     * Order follows HashMap iteration, not the order of taps; returns an empty list when nothing
     * is selected.
     */
    public ArrayList<String> getSelectedImages() {
        ArrayList<String> images = new ArrayList<>();
        for (
                Map.Entry<Integer, GalleryData> me : mSelectedItem.entrySet()) {
            images.add(me.getValue().data);
        }
        return images;
    }

    @Override
    public View newView(Context _context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(_context);
        final View retView = inflater.inflate(R.layout.msg_custom_galleryitem, null);
        final ViewHolder holder = new ViewHolder();
        holder.imageview = retView.findViewById(R.id.thumbImage);
        holder.imageViewTick = retView.findViewById(R.id.gcImageViewTick);
        holder.videoIcon = retView.findViewById(R.id.video);
        holder.imageViewTick.setBackgroundColor(mOverlayColor);
        retView.setTag(holder);
        return retView;
    }

    /**
     * Picks the image or video reader from the mode fixed in the constructor.
     */
    GalleryData readFromCursor(Cursor cursor) {
        if (mIsVideo) {
            return readVideFromCursor(cursor);
        } else {
            return readImageFromCursor(cursor);
        }
    }

    GalleryData readImageFromCursor(Cursor cursor) {
        // The cursor must contain both the _ID and DATA columns, since both are looked up by name.
        int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
        String data = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        int curId = cursor.getInt(columnIndex);
        String thumb = null;
        try {
            thumb = Utility.getImageMediaThumbnailsPathByID(mContext, curId);
        } catch (Exception e) {
            // No thumbnail; the full image is loaded instead
        }
        GalleryData galleryData = new GalleryData();
        galleryData.data = data;
        galleryData.thumbnail = thumb;
        galleryData.id = curId;
        // A missing file gives enable false, which bindView uses to disable the cell.
        galleryData.enable = isExists(data);
        return galleryData;
    }

    /**
     * Same as readImageFromCursor except that the thumbnail lookup is for videos.
     */
    GalleryData readVideFromCursor(Cursor cursor) {
        int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
        String data = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        int curId = cursor.getInt(columnIndex);
        String thumb = null;
        try {
            thumb = Utility.getVideoMediaThumbnailsPathByID(mContext, curId);
        } catch (Exception e) {
            // No thumbnail; the video itself is loaded instead
        }
        GalleryData galleryData = new GalleryData();
        galleryData.data = data;
        galleryData.thumbnail = thumb;
        galleryData.id = curId;
        galleryData.enable = isExists(data);
        return galleryData;
    }

    /**
     * Receives the number of selected items after each toggle.
     */
    public interface OnGallerySelected {
        void onSeleted(int count);
    }

}
