/*
 * Binds media-store image or video rows to grid cells that the user can select several at a time.
 * Each cursor row is read into an ImageBucket holding the id, file path, thumbnail path and an
 * enable flag. bindView loads the thumbnail, or the file itself when no thumbnail was found. It
 * shows a tick overlay when the id is in either selection map, and installs a click listener that
 * toggles membership and reports the combined count through OnGallerySelected. setSelectedImages
 * seeds the preselected map and refreshes the grid, and getSelectedImages returns both maps'
 * items. The isVideo flag chooses the columns, the thumbnail lookup, the video icon and the
 * loadImage variant.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbelio.android.R;
import com.belbelio.android.model.ImageBucket;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.cache.ImageFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ZalteriaGalleryAdapter extends CursorAdapter {

    private Context mContext;
    private ImageFetcher mImageFetcher;

    /**
     * Items picked by clicks in this adapter, keyed by media id, so picking the same id again
     * replaces its entry instead of duplicating it.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, ImageBucket> mSelectedItem = new HashMap<>();

    /**
     * Items handed in through setSelectedImages, kept apart from new picks but counted and
     * returned together with them.
     */
    private HashMap<Integer, ImageBucket> mPreviousSelectedItem = new HashMap<>();
    private OnGallerySelected mOnGallerySelected;
    /**
     * The theme base color with alpha 128 of 255, about half transparent, computed once and
     * applied to every tick overlay.
     */
    private final int mOverlayColor;
    private boolean mIsVideo;
    /**
     * Paths already confirmed to exist on disk; only hits are added, so a missing path is checked
     * again on every bind.
     */
    private ArrayList<String> supportedPath = new ArrayList<>();

    public ZalteriaGalleryAdapter(Context context, Cursor cursor, Boolean flags, ImageFetcher imageFetcher,
                               OnGallerySelected onGallerySeleted, boolean isVideo) {
        super(context, cursor, flags);
        this.mContext = context;
        this.mIsVideo = isVideo;
        this.mImageFetcher = imageFetcher;
        int color = ThemeUtil.getThemeBaseColor();
        mOverlayColor = Color.argb(128, Color.red(color), Color.green(color),
                Color.blue(color));
        this.mOnGallerySelected = onGallerySeleted;
    }

    /**
     * Receives the total number of selected items after each click.
     */
    public interface OnGallerySelected {
        void onSeleted(int size);
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        // The holder was attached in newView, so recycled views reuse their looked-up children.
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final ImageBucket galleryData = readFromCursor(cursor);
        // A row whose file is not on disk is shown disabled.
        if (!galleryData.enable) {
            convertView.setEnabled(false);
        } else {
            convertView.setEnabled(true);
        }
        // With no thumbnail path, the full file is loaded; for videos the three-argument loadImage
        // is used with true.
        if (TextUtils.isEmpty(galleryData.thumbnail)) {

            if (mIsVideo) {
                mImageFetcher.loadImage(galleryData.data, holder.imageview, true);
            } else {
                mImageFetcher.loadImage(galleryData.data, holder.imageview);
            }

        } else {
            mImageFetcher.loadImage(galleryData.thumbnail, holder.imageview);
        }

        if (mIsVideo) {
            holder.videoIcon.setVisibility(View.VISIBLE);

        } else {
            holder.videoIcon.setVisibility(View.GONE);
        }

        // Views are recycled, so a fade started on this cell for another row is cancelled and
        // alpha reset to 1, since a deselect fade leaves it at 0.
        if (mSelectedItem.containsKey(galleryData.id) || mPreviousSelectedItem.containsKey(galleryData.id)) {
            holder.imageViewTick.animate().cancel();
            holder.imageViewTick.setAlpha(1.0f);
            holder.imageViewTick.setVisibility(View.VISIBLE);

        } else {
            holder.imageViewTick.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind so it captures this row's galleryData and holder,
        // not those of a row the view showed earlier.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click clears the id from whichever map holds it, else adds it to the current
                // picks. The callback gets the count of both maps, preselected items included.
                if (mSelectedItem.containsKey(galleryData.id)) {
                    mSelectedItem.remove(galleryData.id);
                    holder.imageViewTick.animate().alpha(0.0f).setDuration(200);
                    holder.imageViewTick.setVisibility(View.GONE);

                } else if (mPreviousSelectedItem.containsKey(galleryData.id)) {
                    mPreviousSelectedItem.remove(galleryData.id);
                    holder.imageViewTick.animate().alpha(0.0f).setDuration(200);
                    holder.imageViewTick.setVisibility(View.GONE);

                } else {
                    holder.imageViewTick.setVisibility(View.VISIBLE);
                    mSelectedItem.put(galleryData.id, galleryData);
                    holder.imageViewTick.animate().alpha(1.0f).setDuration(200);

                }
                // The callback is invoked without a null check, so the constructor must receive a
                // non-null listener.
                mOnGallerySelected.onSeleted(mSelectedItem.size() + mPreviousSelectedItem.size());

            }
        });

    }

    /**
     * Copies the non-null values; their order follows HashMap iteration, not the order in which
     * items were selected.
     */
    private ArrayList<ImageBucket> getList(HashMap<Integer, ImageBucket> data) {
        ArrayList<ImageBucket> arrayList = new ArrayList<>();
        Set<Entry<Integer, ImageBucket>> set = data.entrySet();
        Iterator<Entry<Integer, ImageBucket>> iterator = set.iterator();

        while (iterator.hasNext()) {
            Map.Entry<Integer, ImageBucket> entry = iterator
                    .next();
            ImageBucket info = entry.getValue();
            if (info != null) {
                arrayList.add(info);
            }
        }
        return arrayList;
    }

    /**
     * Preselected items come first, then the picks made in this adapter, each group in hash order.
     */
    public ArrayList<ImageBucket> getSelectedImages() {
        ArrayList<ImageBucket> list = new ArrayList<ImageBucket>();
        list.addAll(getList(mPreviousSelectedItem));
        list.addAll(getList(mSelectedItem));

        return list;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Inflated with no parent, so the grid supplies the layout params when it adds the view.
        View view = LayoutInflater.from(context).inflate(R.layout.msg_custom_galleryitem, null);
        ViewHolder holder = new ViewHolder();
        holder.imageview = (ImageView) view.findViewById(R.id.thumbImage);
        holder.imageViewTick = (RelativeLayout) view.findViewById(R.id.gcImageViewTick);
        holder.videoIcon = (ImageView) view.findViewById(R.id.video);
        holder.imageViewTick.setBackgroundColor(mOverlayColor);
        view.setTag(holder);
        return view;
    }

    /**
     * The mIsVideo flag set in the constructor decides which columns and thumbnail lookup are used
     * for every row.
     */
    ImageBucket readFromCursor(Cursor cursor) {

        if (mIsVideo) {
            return readVideFromCursor(cursor);
        }
        return readImageFromCursor(cursor);
    }


    ImageBucket readImageFromCursor(Cursor cursor) {

        final int idx = cursor.getColumnIndex(Media._ID);
        final String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
        final int id = cursor.getInt(idx);

        String thumbnails = null;
        // Any failure in the lookup leaves thumbnails null, which bindView treats as missing and
        // falls back to the file path.
        try {
            thumbnails = Utility.getImageMediaThumbnailsPathByID(mContext,
                    id);
        } catch (Exception ignored) {
        }

        ImageBucket galleryData = new ImageBucket();
        galleryData.data = path;
        galleryData.thumbnail = thumbnails;
        galleryData.id = id;
        // Existence is checked through the cached isExists, so rebinding a known path costs only a
        // list search.
        galleryData.enable = isExists(path);
        return galleryData;
    }

    ImageBucket readVideFromCursor(Cursor cursor) {

        final int idx = cursor.getColumnIndex(Media._ID);
        // Reads the video table's data column for the path, while the id comes from the shared _ID
        // column.
        final String path = cursor.getString(cursor.getColumnIndex(Video.Media.DATA));
        final int id = cursor.getInt(idx);

        String thumbnails = null;
        try {
            thumbnails = Utility.getVideoMediaThumbnailsPathByID(mContext,
                    id);
        } catch (Exception ignored) {
        }

        ImageBucket galleryData = new ImageBucket();
        galleryData.data = path;
        galleryData.thumbnail = thumbnails;
        galleryData.id = id;
        galleryData.enable = isExists(path);

        return galleryData;
    }

    /**
     * Adds to the preselected map without clearing it; a null list or null entries are skipped,
     * and an id already present is replaced.
     */
    public void setSelectedImages(ArrayList<ImageBucket> previous) {
        if (previous != null) {
            for (int i = 0; i < previous.size(); i++) {
                ImageBucket data = previous.get(i);
                if (data != null)
                    mPreviousSelectedItem.put(data.id, data);
            }
        }
        // Rebinds the visible cells so the new preselected ids show their ticks.
        notifyDataSetChanged();
    }


    class ViewHolder {
        RelativeLayout imageViewTick;
        ImageView imageview, videoIcon;
        int id;
    }


    // Paths already found on disk are cached to avoid repeated file checks.
    private boolean isExists(String path) {
        // A path cached once keeps counting as existing even if the file is deleted later.
        if (!supportedPath.contains(path)) {
            boolean isFile = new File(path).exists();
            if (isFile) {
                supportedPath.add(path);
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

}
