/*
 * Shows one image or video frame from an ImageBucket with an editable caption, in a fragment built
 * by getFragment from arguments. onAttach reads back the bucket, the 1-based position and the
 * video flag, and builds an ImageFetcher sized to the display width. onCreateView loads the
 * picture and wires up the caption field. The caption is written into the bucket when the field
 * loses focus or when getUpdatedImageBucket is called, and onResume puts the stored caption back
 * into the field. The host activity must implement OnChildActionListener.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.belbelio.android.R;
import com.belbelio.android.model.ImageBucket;
import com.belbelio.android.util.cache.ImageFetcher;
import com.belbelio.android.widget.ZalteriaEditText;

public class ImageBucketDetailFragment extends BaseFragment {

    private static final String IMAGE_BUCKET_BUNDLE_ID = "image_bucket_bundle_id";
    private static final String IMAGE_BUCKET_POSITION = "image_bucket_position";
    private static final String IMAGE_BUCKET_IS_VIDEO = "image_bucket_isimage";
    private ImageButton mSendButton;
    private ImageFetcher mImageFetcher;
    private ImageBucket mImageBucket;
    private ZalteriaEditText mCaptionEditText;
    private int mPosition;
    private boolean mIsVideo;
    private OnChildActionListener mChildActionListener;

    public static Fragment getFragment(ImageBucket imageBucket, int position, boolean isVideo) {

        Bundle params = new Bundle();
        params.putSerializable(IMAGE_BUCKET_BUNDLE_ID, imageBucket);
        // The position is stored 1-based: an index of 0 is saved as 1 and read into mPosition as
        // 1.
        params.putInt(IMAGE_BUCKET_POSITION, position + 1);
        params.putBoolean(IMAGE_BUCKET_IS_VIDEO, isVideo);
        Fragment f = new ImageBucketDetailFragment();
        f.setArguments(params);
        return f;
    }

    /**
     * Copies the field's text into the bucket object; does nothing before the view exists or when
     * there is no bucket.
     */
    private void updateDateCaption() {
        if (mImageBucket != null) {
            if (mCaptionEditText != null) {
                mImageBucket.caption = mCaptionEditText.getText().toString();
            }
        }
    }

    /**
     * Syncs the caption first, so the returned bucket holds the text even while the field still
     * has focus.
     */
    public ImageBucket getUpdatedImageBucket() {
        updateDateCaption();
        return mImageBucket;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The cast throws ClassCastException unless the host activity implements
        // OnChildActionListener.
        mChildActionListener = (OnChildActionListener) activity;

        Bundle bundle = getArguments();

        if (bundle != null) {
            mImageBucket = (ImageBucket) bundle.getSerializable(IMAGE_BUCKET_BUNDLE_ID);
            mPosition = bundle.getInt(IMAGE_BUCKET_POSITION);
            mIsVideo = bundle.getBoolean(IMAGE_BUCKET_IS_VIDEO);
        }
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Images are fetched at the display's width in pixels, with the empty-photo drawable shown
        // while loading.
        mImageFetcher = new ImageFetcher(activity, display.getWidth());
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
    }

    /**
     * Inflates the view and loads the bucket's image into its ImageView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.image_bucket_detail_fragment, null);
        final ImageView imageView = v.findViewById(R.id.image);
        mCaptionEditText = v.findViewById(R.id.caption_editor);
        mSendButton = v.findViewById(R.id.send_button);


        mSendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (mChildActionListener != null) {
                    mChildActionListener.sendImage();
                }
            }
        });

        // The send button is wired to the host's sendImage but hidden, so it does nothing unless
        // made visible.
        mSendButton.setVisibility(android.view.View.GONE);
        mCaptionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Losing focus is the point where typed text is saved into the bucket.
                if (!hasFocus) {
                    updateDateCaption();
                }
            }
        });
        // Needs mImageBucket from the arguments; the video flag selects the three-argument
        // loadImage call.
        if (mIsVideo) {
            mImageFetcher.loadImage(mImageBucket.data, imageView, true);
        } else {
            mImageFetcher.loadImage(mImageBucket.data, imageView);
        }

        return v;
    }

    @Override
    public void onResume() {

        super.onResume();

        if (mImageBucket != null) {
            // A stored non-empty caption is restored and the method returns; otherwise the field
            // is cleared.
            if (!TextUtils.isEmpty(mImageBucket.caption) && mCaptionEditText != null) {
                mCaptionEditText.setText(mImageBucket.caption);
                return;
            }
        }
        mCaptionEditText.setText("");
    }

    public interface OnChildActionListener {

        public void sendImage();
    }
}
