/*
 * Lets the user pick images or videos from the device media store in a grid and hands the choice
 * back to the calling activity. Arguments built by getBundle are read in onAttach and decide which
 * media type ZalteriaCursorLoader queries. onLoadFinished swaps the resulting cursor into the
 * adapter. The adapter reports selection counts through onSeleted, which updates the add button.
 * Pressing that button sets the selected list and chat id as the activity result and finishes.
 * sendAttachments is a second path that sends the selection through SendAttachmentUtil and
 * finishes from onSendSuccess. Selections survive recreation through the saved instance state.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belbelio.android.R;
import com.belbelio.android.model.ImageBucket;
import com.belbelio.android.ui.adapter.ZalteriaGalleryAdapter;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.SendAttachmentUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.cache.ImageFetcher;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.drawable.ZalteriaPostButton;
import com.zalteria.sdk.android.ZKParticipant;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ZalteriaGalleryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ZalteriaGalleryAdapter.OnGallerySelected, SendAttachmentUtil.OnAttachmentSendListener {

    private GridView mGridView;
    private ZalteriaGalleryAdapter mCustomGalleryAdapter;
    private ImageFetcher mImageFetcher;
    private ZalteriaButton mAddImageButton;
    /**
     * These double as loader ids and tell ZalteriaCursorLoader which query to run.
     */
    private static final int MEDIA_IMAGE = 1;
    private static final int MEDIA_VIDEO = 2;
    private String mPoststing;
    private long mChatId;
    private boolean mIsVideo = false;
    private boolean mForNewMsg = false;
    private int mExpireTime = -1;
    private ArrayList<ZKParticipant> participants;

    /**
     * Starts empty but is replaced by the argument list in onAttach and by the saved list in
     * onViewStateRestored; either can be null if its key is absent.
     */
    private ArrayList<ImageBucket> mSelectedImages = new ArrayList<ImageBucket>();

    private static final String STATE_SELECTED_IMAGES_LIST = "selected_images";

    public static final String SELECTED_IMAGE_BUNDLE_ID = "selected_image_bundle_id";
    public static final String INTENT_FOR_SEND_IMAGE = "intent_for_send_image";
    public static final String SELECTED_CHAT_ID = "current_chat_id";
    private static final String INTENT_CHAT_ID = "chat_id";
    private static final String INTENT_IS_VIDEO = "intent_is_video";
    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
    private static final String INTENT_EXPIRE_TIME = "intent_expire_time";
    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";

    /**
     * Packs the arguments that onAttach reads back, so the keys used here and there must match.
     * The participants list is passed on unchanged to SendAttachmentUtil.
     */
    public static Bundle getBundle(ArrayList<ImageBucket> selectedImages, long chatId, boolean isVideo,
            int timer, boolean forNewMsg, ArrayList<ZKParticipant> participants) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(SELECTED_IMAGE_BUNDLE_ID, selectedImages);
        bundle.putLong(INTENT_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_IS_VIDEO, isVideo);
        bundle.putInt(INTENT_EXPIRE_TIME, timer);
        bundle.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        return bundle;
    }

    /**
     * Arguments are read here, before onCreateView, because mIsVideo and mSelectedImages must be
     * known when the adapter is built. Without arguments the defaults stay: chat id 0, not video,
     * and expire time -1.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Bundle data = getArguments();
        if (null != data) {
            // The clear only empties the old list; the next line replaces the reference with the
            // list from the arguments.
            mSelectedImages.clear();
            mSelectedImages = (ArrayList<ImageBucket>) data
                    .getSerializable(SELECTED_IMAGE_BUNDLE_ID);
            mChatId = data.getLong(INTENT_CHAT_ID, -1);
            mIsVideo = data.getBoolean(INTENT_IS_VIDEO, false);
            mForNewMsg = data.getBoolean(INTENT_FOR_NEW_MSG, false);
            mExpireTime = data.getInt(INTENT_EXPIRE_TIME, -1);
            participants = (ArrayList<ZKParticipant>) data.getSerializable(INTENT_FOR_PARTICIPANTS);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImageFetcher = new ImageFetcher(getActivity(), 100);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);

        mPoststing = Utility.getStringResource(R.string.GALLERY_add_caption);
    }

    /**
     * The id is MEDIA_IMAGE or MEDIA_VIDEO, chosen in onViewCreated, and is forwarded so the
     * loader knows which query to run.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new ZalteriaCursorLoader(mActivity, id);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.zalteria_gallery_fragment, null);

        mGridView = (GridView) view.findViewById(R.id.PhoneImageGrid);
        mAddImageButton = (ZalteriaButton) view.findViewById(R.id.addImage);
        ZalteriaPostButton postDrawable = new ZalteriaPostButton(mActivity);
        Utility.setBackground(mAddImageButton, postDrawable.getDrawable());
        // Returns the adapter's current selection together with the chat id as an OK result, then
        // closes the activity.
        mAddImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayList<ImageBucket> selectedImages = mCustomGalleryAdapter.getSelectedImages();
                Intent data = new Intent();
                data.putExtra(ZalteriaGalleryFragment.SELECTED_IMAGE_BUNDLE_ID, selectedImages);
                data.putExtra(ZalteriaGalleryFragment.SELECTED_CHAT_ID, mChatId);
                mActivity.setResult(Activity.RESULT_OK, data);
                mActivity.finish();
            }
        });
        // The button looks enabled but ignores clicks until onSeleted reports at least one
        // selection.
        mAddImageButton.setEnabled(true);
        mAddImageButton.setClickable(false);

        // The adapter gets the fetcher for thumbnails and this fragment as its selection listener;
        // mIsVideo is passed on to it.
        mCustomGalleryAdapter = new ZalteriaGalleryAdapter(mActivity, null, false, mImageFetcher, this, mIsVideo);
        mCustomGalleryAdapter.setSelectedImages(mSelectedImages);
        mGridView.setAdapter(mCustomGalleryAdapter);

        // Unlike the voice mail list, image fetching pauses during both touch scrolling and
        // flinging, and resumes only when the grid is idle.
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        mImageFetcher.setPauseWork(false);
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        mImageFetcher.setPauseWork(true);
                        break;
                    case SCROLL_STATE_FLING:
                        mImageFetcher.setPauseWork(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

            }
        });

        // Sets the initial caption and the count of any preselected images.
        onSeleted(null != mSelectedImages ? mSelectedImages.size() : 0);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the fetcher's cache when the fragment is destroyed, matching the fetcher created
        // in onCreate.
        mImageFetcher.closeCache();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mCustomGalleryAdapter.swapCursor(null);
    }

    /**
     * The pause is lifted before asking pending tasks to exit early, so fetch work paused by a
     * scroll is not left waiting. The cache is then flushed.
     */
    @Override
    public void onPause() {
        super.onPause();
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables fetch tasks and redraws the grid so visible cells request their images again.
        mImageFetcher.setExitTasksEarly(false);
        mCustomGalleryAdapter.notifyDataSetChanged();
    }

    /**
     * Saves the selection only when it is non-empty; otherwise nothing is stored and
     * onViewStateRestored finds no list.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (null != mCustomGalleryAdapter)
            if (mCustomGalleryAdapter.getSelectedImages().size() > 0) {
                mSelectedImages = mCustomGalleryAdapter.getSelectedImages();
                outState.putSerializable(STATE_SELECTED_IMAGES_LIST, mSelectedImages);
            }
        super.onSaveInstanceState(outState);
    }

    /**
     * Example: a count of 3 makes the button clickable with the caption plus "(3)"; a count of 0
     * shows the plain caption and leaves the button unclickable.
     */
    @Override
    public void onSeleted(int selected) {
        if (selected < 1) {
            mAddImageButton.setEnabled(true);
            mAddImageButton.setClickable(false);
            mAddImageButton.setText(mPoststing);
        } else {
            mAddImageButton.setEnabled(true);
            mAddImageButton.setClickable(true);
            mAddImageButton.setText(mPoststing + "(" + selected + ")");
        }
    }

    /**
     * Waits 2000 ms before dismissing the progress dialog. It then finishes with an empty
     * selection list and the chat id from the send, not mChatId.
     */
    @Override
    public void onSendSuccess(final long chatId) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                ProgressBarUtil.dismissProgressDialog();
                Intent intent = new Intent();
                intent.putExtra(SELECTED_IMAGE_BUNDLE_ID, new ArrayList<ImageBucket>());
                intent.putExtra(SELECTED_CHAT_ID, chatId);
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
            }
        }, 2000);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loader id doubles as the query type, so a video picker and an image picker never
        // share a loader.
        int loaderType = mIsVideo ? MEDIA_VIDEO : MEDIA_IMAGE;
        LoaderManager.getInstance(this).initLoader(loaderType, null, this);
    }

    /**
     * Runs after onCreateView, so the adapter exists and the restored selection can replace the
     * one set from the arguments.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (null != savedInstanceState) {
            mSelectedImages = (ArrayList<ImageBucket>) savedInstanceState
                    .getSerializable(STATE_SELECTED_IMAGES_LIST);
            if (null != mSelectedImages) {
                mCustomGalleryAdapter.setSelectedImages(mSelectedImages);
                onSeleted(mSelectedImages.size());
            }
        }
    }

    /**
     * Does nothing when nothing is selected. Otherwise it shows a progress dialog and sends with
     * the chat, media type, timer, new-message flag and participants from the arguments.
     */
    public void sendAttachments() {
        List<ImageBucket> imageBuckets = mCustomGalleryAdapter.getSelectedImages();
        if (imageBuckets != null && !imageBuckets.isEmpty()) {
            ProgressBarUtil.showProgressDialog(mActivity);
            SendAttachmentUtil sendAttachmentUtil = new SendAttachmentUtil(mActivity, mChatId,
                    mIsVideo, mExpireTime, mForNewMsg, participants, this);
            sendAttachmentUtil.sendAttachments(imageBuckets);
        }
    }

    /**
     * Runs one media store query chosen by the id it was built with.
     */
    private static class ZalteriaCursorLoader extends CursorLoader {

        private final Context mContext;
        private final int mId;

        public ZalteriaCursorLoader(Context context, int id) {
            super(context);
            this.mContext = context;
            this.mId = id;
        }

        /**
         * On Android Q and later the content URI is built from the "external" volume name; older
         * versions use the EXTERNAL_CONTENT_URI constant.
         */
        @Override
        public Cursor loadInBackground() {
            switch (mId) {
                // The selection drops rows with zero size, height or width, and passing null as the
                // projection returns all columns.
                // Results are newest first.
                case MEDIA_IMAGE: {
                    String selection = MediaStore.Images.Media.SIZE
                            + " > " + "'0'";
                    selection += " AND " + MediaStore.Images.Media.HEIGHT
                            + " > " + "'0'";
                    selection += " AND " + MediaStore.Images.Media.WIDTH
                            + " > " + "'0'";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        return mContext.getContentResolver().query(
                                MediaStore.Images.Media.getContentUri("external"),
                                null, selection, null,
                                MediaStore.Images.Media.DATE_ADDED
                                        + " desc");
                    } else {
                        return mContext.getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                null, selection, null,
                                MediaStore.Images.Media.DATE_ADDED
                                        + " desc");
                    }
                }

                // On Android Q and later, videos are queried without any selection and sorted by
                // display name ascending. Older versions keep rows whose size is above zero and
                // whose resolution is neither empty nor null, newest first.
                case MEDIA_VIDEO: {
                    String size = String.valueOf(TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS));
                    String selection = MediaStore.Video.Media.SIZE
                            + " > " + "'0' AND " + MediaStore.Video.Media.RESOLUTION + " != '' AND "
                            + MediaStore.Video.Media.RESOLUTION + " IS NOT NULL";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        return mContext.getContentResolver().query(
                                MediaStore.Video.Media.getContentUri("external"),
                                null, null, null,
                                MediaStore.Video.Media.DISPLAY_NAME + " ASC");
                    } else {
                        return mContext.getContentResolver().query(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                null, selection, null,
                                MediaStore.Video.Media.DATE_ADDED
                                        + " desc");
                    }
                }
            }
            // Reached only for an id other than the two media types, and yields a null cursor.
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A load can finish before the view exists; the cursor is skipped then.
        if (mGridView == null) {
            return;
        }
        mCustomGalleryAdapter.swapCursor(data);
    }
}
