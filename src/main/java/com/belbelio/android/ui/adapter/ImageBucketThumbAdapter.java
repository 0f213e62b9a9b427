/*
 * Shows image or video buckets as thumbnails in a RecyclerView and highlights the one whose id
 * equals mSelectedId with a translucent theme-colored overlay. Tapping a thumbnail that is not
 * already selected notifies the listener with the bucket id and position, records it as selected,
 * and rebinds every row so the old highlight clears. Only the last row shows an add button, which
 * calls addMore. setImageBucket resets the selection to id 0, so setSelection has to be called
 * after loading data for a highlight to remain.
 */
package com.belbelio.android.ui.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.belbelio.android.R;
import com.belbelio.android.model.ImageBucket;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.cache.ImageFetcher;
import com.belbelio.android.widget.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class ImageBucketThumbAdapter extends RecyclerView.Adapter<ImageBucketThumbAdapter.ViewHolder> {
    /**
     * Owned list; setImageBucket copies the caller's elements into it rather than keeping the
     * caller's list.
     */
    private List<ImageBucket> mImages = new ArrayList<ImageBucket>();
    private ImageFetcher mImageFetcher;
    private OnBucketThumbClickListener mBucketThumbClickListener;
    /**
     * Compared with bucket ids; a bucket whose id is 0 counts as selected after a reset.
     */
    private int mSelectedId = 0;
    private final int mOverlayColor;
    private boolean mIsVideo;

    public ImageBucketThumbAdapter(ImageFetcher imageFeatcher, OnBucketThumbClickListener bucketThumbClickListener, boolean isVideo) {
        mImageFetcher = imageFeatcher;
        mIsVideo = isVideo;
        mBucketThumbClickListener = bucketThumbClickListener;
        int color = ThemeUtil.getThemeBaseColor();
        mOverlayColor = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public int getItemCount() {
        return mImages.size();
    }

    /**
     * Passing null leaves the list empty.
     */
    public void setImageBucket(List<ImageBucket> images) {
        mImages.clear();
        mSelectedId = 0;
        if (images != null) {
            mImages.addAll(images);
        }
        notifyDataSetChanged();
    }

    public void setSelection(int bucketId){
        mSelectedId = bucketId;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final ImageBucket bucket = mImages.get(position);
        // Set image
        if (TextUtils.isEmpty(bucket.thumbnail)) {
            if (mIsVideo) {
                mImageFetcher.loadImage(bucket.data, holder.thumbnail, true);
            } else {
                mImageFetcher.loadImage(bucket.data, holder.thumbnail);
            }
        } else {
            mImageFetcher.loadImage(bucket.thumbnail, holder.thumbnail);
        }

        // Visibility is set on every bind because recycled holders keep the previous row's state.
        if (mSelectedId == bucket.id) {
            holder.mainView.setVisibility(View.VISIBLE);
        } else {
            holder.mainView.setVisibility(View.INVISIBLE);
        }
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before mSelectedId changes, so during the callback the
                // adapter still holds the old selection; the full refresh then clears the old
                // highlight.
                if (mSelectedId != bucket.id) {
                    mBucketThumbClickListener.onThumbSelected(bucket.id, position);
                    holder.mainView.setVisibility(View.VISIBLE);
                    mSelectedId = bucket.id;
                    notifyDataSetChanged();
                }
            }
        });

        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBucketThumbClickListener.addMore();
            }
        });

        // For a list of three buckets, only position 2 shows the add button; an empty list shows
        // none.
        if (position == mImages.size() - 1) {
            holder.addButton.setVisibility(View.VISIBLE);
        } else {
            holder.addButton.setVisibility(View.GONE);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching it gives the item layout params from the
        // RecyclerView.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_bucket_thumb_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        holder.mainView.setBackgroundColor(mOverlayColor);
        // The add icon is tinted with the theme color once per holder rather than on each bind.
        holder.addButton.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.ic_add, ThemeUtil.getThemeBaseColor()));
        return holder;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public SquareImageView thumbnail;
        public ImageButton addButton;
        public RelativeLayout mainView;

        public ViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbImage);
            addButton = view.findViewById(R.id.addImage);
            mainView = view.findViewById(R.id.gcImageViewTick);
        }

    }

    public interface OnBucketThumbClickListener {
        void addMore();

        /**
         * Return current position and when calling setSelection(bucketId) use id as param
         *
         * @param bucketId
         * @param position
         */
        void onThumbSelected(int bucketId, int position);
    }

}
