/*
 * Lets the user pick images or videos from device media in a grid and sends each pick as an
 * attachment message to a chat. A cursor loader queries the media store and feeds the grid
 * adapter, which reports the selection count back to enable the post button. On post, videos are
 * sent one by one and the screen closes at once. Images are first put in mOnGoingFile and handed
 * to the SDK for compression. Each compression callback sends one message and bumps a counter.
 * When the counter reaches the map size, the screen closes after a delay.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belbelio.android.R;
import com.belbelio.android.ui.adapter.CustomGalleryAdapter;
import com.belbelio.android.util.ChatUtil;
import com.belbelio.android.util.MessageUtils;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.cache.ImageFetcher;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.drawable.ZalteriaPostButton;
import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as loader callback, selection listener for the adapter and image-compression listener, so
 * all three flows meet in this one instance.
 */
public class CustomGalleryFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, CustomGalleryAdapter.OnGallerySelected,
        ZKIMManager.OnZKImageCompressListener {

    private static final String INTENT_CHAT_ID = "chat_id";
    private static final String INTENT_IS_VIDEO = "intent_is_video";
    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
    private static final String INTENT_EXPIRE_TIME = "intent_expire_time";
    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";
    /**
     * Static, so it is shared by every instance; it is refreshed in each onCreate before onSeleted
     * uses it as the button label.
     */
    private static String mPoststing = "";
    /**
     * Also used as loader ids, so the loader id alone tells ZalteriaCursorLoader which media to
     * query.
     */
    private static final int MEDIA_IMAGE = 1, MEDIA_VIDEO = 2;

    private GridView mGridView;
    private ZalteriaButton  mPostButton, mCancelButton;
    private CustomGalleryAdapter mCustomGalleryAdapter;

    /**
     * Holds -1 when no chat id was passed; in the new-message flow the post click replaces it with
     * the id of the created chat.
     */
    private long mChatId;

    /**
     * Passed unchanged to setValidFor on every message sent from this screen; -1 when the argument
     * is absent.
     */
    private int mExpireTime = -1;

    private ImageFetcher mImageFetcher;

    private boolean mIsVideo = false;

    private boolean mForNewMsg = false;
    private ArrayList<ZKParticipant> participants;

    /**
     * Maps the image's index in the selection to its original path; the key doubles as the imageId
     * given to and returned by the compressor.
     */
    private SparseArray<String> mOnGoingFile = new SparseArray<String>();

    /**
     * Counts images whose send step has finished, whether or not a message went out; compared
     * against mOnGoingFile.size() to decide when to close.
     */
    private int mAttachmentDoneCount = 0;

    /**
     * Shown when posting starts and dismissed on the UI thread just before the screen closes.
     */
    private ProgressDialog pdilog;

    /**
     * Called once per image after its send attempt. With 3 images (keys 0, 1, 2), the third call
     * makes the count 3, which equals the size, so the delayed close starts.
     */
    private void checkAndClose() {
        mAttachmentDoneCount++;
        if (mOnGoingFile.size() == mAttachmentDoneCount) {
            waitAndClose();
        }
    }

    /**
     * Opens the conversation and sets RESULT_OK only in the new-message flow with success and a
     * non-negative chat id; the activity is finished in every case.
     */
    private void closeScreen(boolean status) {
        if (mForNewMsg && status) {
            if (mChatId >= 0) {
                mActivity.setResult(Activity.RESULT_OK);
                ChatUtil.openConversationPage(mActivity, mChatId);
            }
        }
        mActivity.finish();
    }

    /**
     * Builds the arguments onAttach reads back, so the keys here must match those used there; the
     * participant list goes in as a Serializable.
     */
    public static Bundle getBundle(long chatId, boolean isVideo, int expireTime,
                                   boolean forNewMsg, ArrayList<ZKParticipant> participants) {
        Bundle mBundle = new Bundle();
        mBundle.putLong(INTENT_CHAT_ID, chatId);
        mBundle.putBoolean(INTENT_IS_VIDEO, isVideo);
        mBundle.putInt(INTENT_EXPIRE_TIME, expireTime);
        mBundle.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        mBundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        return mBundle;
    }

    @SuppressLint("UseValueOf")
    private byte[] getThumbnailBytes(String path) {
    
    	// Any exception, including a null bitmap from a failed decode, is caught and leaves data
    	// null, which the caller treats as "no thumbnail".
    	byte[] data = null;
    	Bitmap myBitmap = null;
        try {
        	InputStream is = new FileInputStream(path);
            myBitmap = BitmapFactory.decodeStream(is);
            is.close();
            Float width  = new Float(myBitmap.getWidth());
            Float height = new Float(myBitmap.getHeight());
            Float ratio = width/height;
            int size = 64;
            // The side is the aspect ratio times 64 and is used for both width and height. For
            // 4000x3000, the ratio is 1.333 and val is 85, giving 85x85; for 3000x4000, the ratio
            // is 0.75 and val is 48, giving 48x48.
            int val = (int)(ratio*size);
        	myBitmap = Bitmap.createScaledBitmap(myBitmap, val, val, false); 
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 5 keeps the preview bytes very small, since they travel inside the message
            // as the attachment preview.
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 5, baos);
            data = baos.toByteArray();
        } catch (Exception e) {}
        return data;
    }

    /**
     * Looks up the original path by imageId, because EXIF thumbnails are read from the original
     * file while the message carries the output file.
     */
    private void onCompressionFinished(int imageId, String outputPath) {
        String path = mOnGoingFile.get(imageId);
        sendAttachmentMessage(imageId, outputPath, path);
    }

    /**
     * If either path is null, no message is sent, but the image is still counted so the close
     * condition can be reached.
     */
    private void sendAttachmentMessage(int imageId, String outputPath,
                                       String filePath) {
        byte[] thumbnail = null;

        if ((filePath != null) && (outputPath != null)) {
            ExifInterface exi = null;
            try {
                exi = new ExifInterface(filePath);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // Prefers the thumbnail embedded in the original file's EXIF data; otherwise it
            // renders one from the output file.
            if (exi != null && exi.hasThumbnail()) {
                thumbnail = exi.getThumbnail();
            } else {
                thumbnail = getThumbnailBytes(outputPath);
            }
            
            // With no preview the image is skipped, yet still counted; the return stops
            // checkAndClose from being called a second time for this image.
            if(thumbnail == null)
            {
            	checkAndClose();
            	return ;
            }
            MessageUtils msgUtils = new MessageUtils(mChatId);
            msgUtils.setAttachmentFile(outputPath, ZKMessage.ZKAttachmentType.IMAGE);
            msgUtils.setAttachmentPreview(thumbnail);
            msgUtils.setValidFor(mExpireTime);
            msgUtils.sendMessage();
        }
        checkAndClose();
    }

    /**
     * Runs on the UI thread inside the post click loop; if no frame can be extracted, the video is
     * sent without a preview.
     */
    private void sendVideo(String filePath) {
        MessageUtils msgUtils = new MessageUtils(mChatId);
        msgUtils.setAttachmentFile(filePath, ZKMessage.ZKAttachmentType.VIDEO);

        Bitmap myBitmap = ThumbnailUtils.createVideoThumbnail(filePath,
                MediaStore.Video.Thumbnails.MINI_KIND);
        if (myBitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
            byte[] thumbnail = baos.toByteArray();
            msgUtils.setAttachmentPreview(thumbnail);
        }
        msgUtils.setValidFor(mExpireTime);
        msgUtils.sendMessage();
    }

    /**
     * The TimerTask runs on the Timer's own thread, so dialog dismissal and closing are posted
     * back to the UI thread.
     */
    private void waitAndClose() {
        final Timer mTimerService = new Timer();
        // Close the screen after a fixed 2 second delay
        mTimerService.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the one-shot Timer's background thread once it
                // has fired.
                mTimerService.cancel();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pdilog != null) {
                            pdilog.dismiss();
                        }
                        pdilog = null;
                        closeScreen(true);
                    }
                });
            }
        }, 2000);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader id alone selects the media type, which ZalteriaCursorLoader switches on.
        int id = mIsVideo ? MEDIA_VIDEO : MEDIA_IMAGE;
        getLoaderManager().initLoader(id, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle args = getArguments();
        // Without arguments there is no chat or mode to work with, so the screen is closed at
        // once.
        if (args == null) {
            closeScreen(false);
            return;
        }
        mChatId = args.getLong(INTENT_CHAT_ID, -1);
        mIsVideo = args.getBoolean(INTENT_IS_VIDEO, false);
        mForNewMsg = args.getBoolean(INTENT_FOR_NEW_MSG, false);
        mExpireTime = args.getInt(INTENT_EXPIRE_TIME, -1);
        participants = (ArrayList<ZKParticipant>) args.getSerializable(INTENT_FOR_PARTICIPANTS);
        // A new message with no existing chat needs participants to create one, so the activity
        // finishes when both are missing.
        if ((mChatId == -1) && mForNewMsg && (participants == null)) {
            activity.finish();
            return;
        }
    }

    @Override
    public void onCompressCompleted(int imageId, String outputPath) {
        onCompressionFinished(imageId, outputPath);
    }

    /**
     * Here imageId is still the mOnGoingFile key, so the original path becomes the output path and
     * the image is still counted toward completion.
     */
    @Override
    public void onCompressFailed(int imageId, int errorCode, String inputPath) {
        // Fall back to sending the original file
        onCompressionFinished(imageId, mOnGoingFile.get(imageId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPoststing = Utility.getStringResource(R.string.RECORDINGCONTROL_post_button);
        // Decodes grid thumbnails at 100 px, with empty_photo shown while each one loads.
        mImageFetcher = new ImageFetcher(getActivity(), 100);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id from initLoader is passed through unchanged, so the loader queries images or
        // videos to match.
        return new ZalteriaCursorLoader(mActivity, id);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent because the view is returned to the fragment framework, which
        // attaches it.
        View rootView = inflater.inflate(R.layout.msg_custom_gallery_fragment,
                null);
        mGridView = (GridView) rootView.findViewById(R.id.PhoneImageGrid);
        mPostButton = (ZalteriaButton) rootView.findViewById(R.id.audio_post);
        ZalteriaPostButton button = new ZalteriaPostButton(mActivity);
        Utility.setBackground(mPostButton,button.getDrawable());
        mCancelButton = (ZalteriaButton) rootView.findViewById(R.id.audio_cancel);

        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                closeScreen(false);
            }
        });
        mPostButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mForNewMsg) {
                    // In the new-message flow a chat is created on the click, before the selection
                    // is checked; a negative id aborts the post.
                    mChatId = ChatUtil.createChat(participants, mActivity, false);
                    if (mChatId < 0) {
                        return;
                    }
                }

                ArrayList<String> selectedImages = mCustomGalleryAdapter.getSelectedImages();
                if (selectedImages == null || selectedImages.size() <= 0) {
                    return;
                }
                pdilog = ProgressDialog.show(mActivity, "", "loading data....");

                // The loop index becomes the image key, so keys run 0..n-1 in selection order.
                for (int i = 0; i < selectedImages.size(); i++) {
                    String path = selectedImages.get(i);

                    if (mIsVideo) {
                        sendVideo(path);
                    } else {
                        mOnGoingFile.put(i, path);
                    }
                }

                // Video sends finish synchronously inside the loop above, so the screen closes
                // immediately with no counter or delay.
                if (mIsVideo) {
                    if (pdilog != null) {
                        pdilog.dismiss();
                    }
                    pdilog = null;
                    closeScreen(true);
                } else {
                    // Because the keys are exactly 0..n-1, get(i) matches keyAt(i). Each
                    // compression reports back through onCompressCompleted or onCompressFailed.
                    for (int i = 0; i < mOnGoingFile.size(); i++) {
                        ZalteriaSDK.getIMManager().compressImage(CustomGalleryFragment.this,
                                mOnGoingFile.get(i), mOnGoingFile.keyAt(i));
                    }
                }
            }
        });
        // Posting stays disabled until the adapter reports at least one selected item through
        // onSeleted.
        mPostButton.setEnabled(false);
        mPostButton.setClickable(false);
        // Starts with no cursor; rows appear when onLoadFinished swaps in the loader's result.
        mCustomGalleryAdapter = new CustomGalleryAdapter(mActivity, null,
                false, mImageFetcher, this, mIsVideo);
        mGridView.setAdapter(mCustomGalleryAdapter);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Thumbnail loading is paused during touch scrolling and flinging and resumes when
                // the grid goes idle, keeping scroll smooth.
                switch (scrollState){
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        mImageFetcher.setPauseWork(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mImageFetcher.setPauseWork(true);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        mImageFetcher.setPauseWork(true);
                        break;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursor) {
        mCustomGalleryAdapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unpauses work that a scroll may have paused and tells pending tasks to stop early, then
        // flushes the cache while the screen is hidden.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the fetcher and redraws the grid so thumbnails skipped while paused get
        // loaded.
        mImageFetcher.setExitTasksEarly(false);
        mCustomGalleryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSeleted(int noOfImages) {
        // Zero resets the label to the plain text; otherwise the count is appended, e.g. 3 gives
        // the label followed by "(3)".
        if (noOfImages < 1) {
            mPostButton.setEnabled(false);
            mPostButton.setClickable(false);
            mPostButton.setText(mPoststing);
        } else {
            mPostButton.setEnabled(true);
            mPostButton.setClickable(true);
            String label = mPoststing +"(" + noOfImages + ")";
            mPostButton.setText(label);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Skips the swap when the view hierarchy has not been created, since the adapter is built
        // in onCreateView.
        if (mGridView == null) {
            return;
        }
        mCustomGalleryAdapter.swapCursor(data);
    }

    /**
     * Static, so it holds no reference to the fragment; the query is fixed by the id given at
     * construction.
     */
    private static class ZalteriaCursorLoader extends CursorLoader {

        private Context mContext;
        private int mId;

        public ZalteriaCursorLoader(Context context, int id) {
            super(context);
            this.mContext = context;
            this.mId = id;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            switch (mId) {
                case MEDIA_IMAGE: {
                    // Keeps only images with a non-zero size and known dimensions, newest first by
                    // date added.
                    String query = MediaStore.Images.Media.SIZE + " > '0'";
                    query += " AND " + MediaStore.Images.Media.HEIGHT + " > '0'";
                    query += " AND " + MediaStore.Images.Media.WIDTH + " > '0'";
                    cursor = mContext.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            null, query, null,
                            MediaStore.Images.Media.DATE_ADDED + " desc");
                }
                break;
                case MEDIA_VIDEO: {
                    // Keeps only videos with a non-zero size and a non-null, non-empty resolution,
                    // newest first.
                    String query = MediaStore.Video.Media.SIZE + " > '0'";
                    query += " AND " + MediaStore.Video.Media.RESOLUTION + " != ''";
                    query += " AND " + MediaStore.Video.Media.RESOLUTION + " IS NOT NULL";
                    cursor = mContext
                            .getContentResolver()
                            .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    null, query, null,
                                    MediaStore.Video.Media.DATE_ADDED + " desc");
                }
                break;
                // Any other id yields a null cursor, which the adapter receives as empty.
                default:
                    break;

            }
            return cursor;
        }
    }
}
