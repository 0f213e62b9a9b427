/*
 * Displays one message attachment full screen: a zoomable picture, a press-and-hold
 * self-destructing picture with a seconds countdown, or a video preview that opens in an external
 * viewer. onAttach loads the message from the ids in the arguments, and onCreateView chooses the
 * views by attachment type, sender and validity. Missing files are downloaded, and when the SDK
 * reports the transfer done, waitAndLoadImage completes the display. The viewing time already
 * spent on a self-destructing picture is kept in a table across openings, so the countdown resumes
 * from that value and the message is deleted once the whole validity is used. Listeners registered
 * in onAttach, onCreate and onActivityCreated are removed in onDetach and onDestroy.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.R;
import com.belbelio.android.db.SelfDestructionTimeTableDAO;
import com.belbelio.android.util.MediaFile;
import com.belbelio.android.util.SelfDestructionMsgUtil;
import com.belbelio.android.util.SelfDestructionMsgUtil.OnSelfDestructionMsgUpdateListener;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.TouchImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKCallbacks.ZKCallBack;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKFileTransferListener;
import com.zalteria.sdk.android.ZKFileTransferOperation;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessage.ZKAttachmentType;
import com.zalteria.sdk.android.ZKMessage.ZKMessageSenderType;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class MsgImageViewFragment extends BaseFragment implements OnSelfDestructionMsgUpdateListener {

    private TouchImageView mTouchImageView;
    private ImageButton mImageButton;
    private ProgressBar mProgressBar;
    private ZalteriaTextView mSelfDestructionTimer;

    /**
     * Used instead of the zoomable view for self-destructing pictures and after a delayed load, so
     * touches on it drive the countdown rather than zooming.
     */
    private ImageView mNormalImage;

    private ZKMessage mZkMessage;
    /**
     * -1 means no id was given; onAttach asks the activity to finish when either id keeps this
     * value.
     */
    private long mCurrentMsgId = -1;

    public static final String INTENT_CURRENT_MSG_ID = "intent_current_msg_id";
    public static final String INTENT_CHAT_ID = "intent_chat_id";
    private long mCurrentChatId = -1;
    /**
     * Set only for a video whose file is already present, so the "List_Touch_UP" broadcast then
     * leaves the screen open.
     */
    private boolean mDontCloseView = false;
    private OnAttachmentUpdateListener mAttachmentUpdateListener = null;

    /**
     * Set after the external video viewer is launched; onResume closes the screen when the user
     * comes back from a received video.
     */
    private boolean mIsVideoSeen;
    /**
     * Wall-clock start of the running countdown, or 0 when none runs; stopCountDown resets it, so
     * the held time must be read before stopping.
     */
    private long mStartDestroyTime = 0;
    /**
     * Countdown timer; the one-shot timer made in waitAndLoadImage is a separate local object that
     * stopCountDown does not cancel.
     */
    private Timer timer;

    /**
     * Keeps, per message id, how many milliseconds of the validity have already been spent
     * viewing.
     */
    private SelfDestructionTimeTableDAO mTableDAO;

    /**
     * Builds the arguments that onAttach reads; both ids are needed, since a missing one makes
     * onAttach close the activity.
     */
    public static Bundle getBundle(long msgId, long chatId) {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_CURRENT_MSG_ID, msgId);
        bundle.putLong(INTENT_CHAT_ID, chatId);

        return bundle;
    }

    /**
     * Treats the local "List_Touch_UP" broadcast as a finger release. For a picture with a
     * validity, it banks or expires the viewing time and then stops the countdown; it closes the
     * screen unless mDontCloseView is set.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                if (mZkMessage != null) {
                    if (mZkMessage.getAttachmentType() == ZKAttachmentType.IMAGE && mZkMessage.getValidFor() > 0) {
                        // Must run before stopCountDown, which clears mStartDestroyTime and would
                        // drop the time held since the press.
                        deleteMessageForSelfDestroy(true);
                        stopCountDown();
                    }

                    if(!mDontCloseView) {
                        mActivity.finish();
                    }
                }
            }
        }
    };

    /**
     * Runs after a download completes. It waits 1.5 seconds on a background timer, then switches
     * to the UI thread to hide the progress bar. A picture is decoded into the plain image view; a
     * video is handed to openViewFile.
     */
    private void waitAndLoadImage() {
        final int TIMEOUT = 1500;
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);

                        if (mZkMessage.getAttachmentType() == ZKAttachmentType.IMAGE) {
                            mNormalImage.setImageBitmap(BitmapFactory.decodeFile(mZkMessage.getAttachment()));
                            mNormalImage.setVisibility(View.VISIBLE);
                            mTouchImageView.setVisibility(View.GONE);

                            // Only received pictures with a validity start counting here; other
                            // pictures are just shown.
                            if(mZkMessage.getSenderType() == ZKMessageSenderType.Others && mZkMessage.getValidFor() > 0)
                                startCoundDown();

                        } else if (mZkMessage.getAttachmentType() == ZKAttachmentType.VIDEO){
                            openViewFile();
                        }
                    }
                });
            }
        };

        timer.schedule(timerTask, TIMEOUT);
    }

    /**
     * Receives transfer events for every message. Only a completed transfer whose message id
     * matches the displayed one triggers the delayed load; the other callbacks do nothing visible.
     */
    private class OnAttachmentUpdateListener implements ZKFileTransferListener {

        @Override
        public void onFileTransferComplete(ZKFileTransferOperation operation) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (operation.getMsgId() == mZkMessage.getId()) {
                        waitAndLoadImage();
                    }
                }
            });

        }

        @Override
        public void onFileTransferFail(ZKFileTransferOperation operation, ZKFileTransferException exception) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onFileTransferProgress(ZKFileTransferOperation operation) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onFileTransferStarted(ZKFileTransferOperation operation) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    @SuppressLint({"InflateParams", "SetTextI18n"}) @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.msg_imgae_view, null);
        // With no message, onAttach has already asked the activity to finish, so the bare layout
        // is returned without binding any views.
        if (mZkMessage == null) {
            return fragmentView;
        }

        mTouchImageView = (TouchImageView) fragmentView.findViewById(R.id.image);
        mImageButton = (ImageButton) fragmentView.findViewById(R.id.video_button);
        mProgressBar = (ProgressBar) fragmentView.findViewById(R.id.progress);
        mNormalImage = (ImageView) fragmentView.findViewById(R.id.normalImage);
        mSelfDestructionTimer = (ZalteriaTextView) fragmentView.findViewById(R.id.self_destruction_time);
        mSelfDestructionTimer.setVisibility(View.GONE);

        mNormalImage.setVisibility(View.GONE);

        if (mZkMessage.getAttachmentType() == ZKAttachmentType.IMAGE) {
            // A self-destructing picture from another user goes on the plain image view with the
            // timer visible, and its countdown runs only while a finger is down.
            if(mZkMessage.getValidFor() > 0 && mZkMessage.getSenderType() == ZKMessageSenderType.Others) {
                mSelfDestructionTimer.setVisibility(View.VISIBLE);
                // isDownLoaded also starts a download when the path is missing.
                if(isDownLoaded(mZkMessage)) {
                    mNormalImage.setImageBitmap(BitmapFactory.decodeFile(mZkMessage.getAttachment()));
                    startCoundDown();
                } else {
                    // The "-" stays until the file arrives and waitAndLoadImage starts the
                    // countdown.
                    mSelfDestructionTimer.setText("-");
                    mProgressBar.setVisibility(View.VISIBLE);
                    mZkMessage.downloadAttachment();
                }

                mNormalImage.setVisibility(View.VISIBLE);
                mTouchImageView.setVisibility(View.GONE);
                mNormalImage.setOnTouchListener(new SelfDestTouchListener());
            } else {
                // Pictures without a validity, or sent by this user, go to the zoomable view with
                // no countdown.
                mTouchImageView.setImageBitmap(BitmapFactory.decodeFile(mZkMessage.getAttachment()));
            }

            mImageButton.setVisibility(View.GONE);

        } else {
            // Videos show their preview frame; tapping the preview or the play button opens the
            // external viewer.
            mImageButton.setVisibility(View.VISIBLE);
            mTouchImageView.setImageBitmap(BitmapFactory.decodeFile(mZkMessage.getAttachmentPreview()));
            mTouchImageView.setOnTouchListener(null);

            mTouchImageView.setOnClickListener(new VideoViewClickListener());
            mImageButton.setOnClickListener(new VideoViewClickListener());

            if(!isDownLoaded(mZkMessage)) {
                mProgressBar.setVisibility(View.VISIBLE);
                mZkMessage.downloadAttachment();
            } else {
                mDontCloseView = true;
            }
        }

        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle intent = getArguments();
        if (intent != null) {
            mCurrentMsgId = intent.getLong(INTENT_CURRENT_MSG_ID, -1);
            mCurrentChatId = intent.getLong(INTENT_CHAT_ID, -1);
        }

        // finish() does not stop this method, so the lookup below still runs and mZkMessage may
        // stay null; onCreateView and onCreateOptionsMenu check for that.
        if (mCurrentMsgId == -1 || mCurrentChatId == -1) {
            mActivity.finish();
        }
        mZkMessage = InnerAPI.getIMManager().queryMessageById(mCurrentMsgId);

        if (mZkMessage == null) {
            mActivity.finish();
        }

        // Paired with the unregister call in onDetach.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                mMessageReceiver, new IntentFilter("List_Touch_UP"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mTableDAO = new SelfDestructionTimeTableDAO();
        // Lets onDeletedOneMsg close this screen when the message is removed elsewhere; onDestroy
        // removes this listener.
        SelfDestructionMsgUtil.getInstance().registerChatListListener(this);
    }

    @Override
    public void updateView() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        // No save action is offered for a received message with a validity, so self-destructing
        // content cannot be copied out through the menu.
        if (mZkMessage == null ||
               (ZKMessageSenderType.Others == mZkMessage.getSenderType() && mZkMessage.getValidFor() > 0)) {

            return;
        }

        inflater.inflate(R.menu.msg_media_menu, menu);

        MenuItem item_save = menu.findItem(R.id.save);
        item_save.setIcon(ThemeUtil.convertThemeDrawable(R.drawable.ic_save,
                Utility.getColorResource(R.color.transparent_toolbar_menu_icon_color)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            mActivity.finish();
            return true;
        }

        // Without a local file there is nothing to copy; isDownLoaded requests the download, and
        // the selection is still consumed.
        if (!isDownLoaded(mZkMessage)) {
            return true;
        }
        // Any item other than home acts as save: the attachment is copied to the public Downloads
        // folder with the app name as prefix, so "photo.jpg" becomes "AppName_photo.jpg".
        File downloadFolder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);

        File origFile = new File(mZkMessage.getAttachment());
        if (!downloadFolder.exists()) {
            downloadFolder.mkdirs();
        }

        File destFile = new File(downloadFolder,
                Utility.getAppName() + "_" + origFile.getName());
        MediaFile.copyFile(origFile, destFile);

        // The media scanner broadcast makes the copy visible to gallery apps.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(destFile));
        mActivity.sendBroadcast(intent);

        showCustomToast();

        mActivity.finish();
        return true;
    }

    private void showCustomToast() {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View layout = inflater.inflate(R.layout.custom_toast, null);

        Toast toast = new Toast(mActivity);

        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);

        toast.show();
    }

    /**
     * Counts a non-null attachment path as downloaded without checking the file. A null path also
     * starts a download, so one call both tests and requests.
     */
    private boolean isDownLoaded(ZKMessage msg) {
        boolean isLoaded = true;
        String path = msg.getAttachment();
        if (path == null) {
            isLoaded = false;
            msg.downloadAttachment();
        }

        return isLoaded;
    }

    /**
     * Gets the attachment path asynchronously. A null path re-requests the download. An existing
     * file goes to an external viewer through a content URI from the FileProvider whose authority
     * is the package name plus ".provider", with read permission granted.
     */
    private void openViewFile() {
        try {
            mZkMessage.getAttachmentInBackground(new ZKCallBack<String>() {
                @Override
                public void onResult(final String mediaPath) {
                    // The callback can arrive after the fragment has detached.
                    if (mActivity == null)
                        return;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mediaPath != null) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);

                                File file = new File(mediaPath);
                                if (file.exists()) {

                                    // A video with a validity is queued for expiry as soon as it
                                    // is opened; its viewing time is not counted here.
                                    if(mZkMessage.getValidFor() > 0) {
                                        ZKChat zkChatInfo = ZalteriaSDK.getIMManager().getChatById(mCurrentChatId);
                                        SelfDestructionMsgUtil.getInstance().setMsgInQueueToExpire(mZkMessage, zkChatInfo);
                                    }

                                    intent.setDataAndType(
                                            FileProvider.getUriForFile(mActivity,
                                                    mActivity.getApplicationContext().getPackageName() + ".provider", file), "video/*");
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    mActivity.startActivity(intent);
                                    // onResume reads this to close the screen after a received
                                    // video has been opened.
                                    mIsVideoSeen = true;
                                }
                            } else {
                                mZkMessage.downloadAttachment();
                            }
                        }

                    });
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The null check registers the listener at most once per fragment instance; onDestroy
        // unregisters it.
        if (mAttachmentUpdateListener == null) {
            mAttachmentUpdateListener = new OnAttachmentUpdateListener();
            ZalteriaSDK.getIMManager()
                    .registerFileTransferListener(mAttachmentUpdateListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mTouchImageView != null) {
            Utility.unbindDrawables(mTouchImageView);
        }

        if (mNormalImage != null) {
            Utility.unbindDrawables(mNormalImage);
        }

        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAttachmentUpdateListener != null) {
            ZalteriaSDK.getIMManager()
                    .unregisterFileTransferListener(mAttachmentUpdateListener);
        }

        // Cancels a running countdown so its timer thread stops ticking after destruction.
        stopCountDown();
        SelfDestructionMsgUtil.getInstance().unregisterChatListListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(
                mMessageReceiver);
    }

    @Override
    public void onDeletedOneMsg(long msgId) {
        if(msgId == mCurrentMsgId) {
            if(mActivity != null)
                mActivity.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A received video that has already been opened closes the screen on return. Received
        // pictures without a validity return early, and nothing else happens here.
        if(mZkMessage != null && ZKMessageSenderType.Others == mZkMessage.getSenderType()) {
            if (ZKAttachmentType.IMAGE == mZkMessage.getAttachmentType()) {
                if (0 == mZkMessage.getValidFor())
                    return;
            } else if (ZKAttachmentType.VIDEO == mZkMessage.getAttachmentType())
                if (mIsVideoSeen) {
                    if (mActivity != null) {
                        mActivity.finish();
                        return;
                    }
                }
        }
    }

    private class VideoViewClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
           openViewFile();
        }
    }

    /**
     * Resumes the countdown from the banked viewing time and delays the first tick to the next
     * whole second. With validFor 10 and 2300 ms used, 7700 ms remain: the label shows "7s", and
     * ticks follow after 700 ms and then every 1000 ms.
     */
    private void startCoundDown() {
        // Cancels any earlier timer, so repeated presses never run two countdowns; this also
        // zeroes mStartDestroyTime, which is set again below.
        stopCountDown();

        long viewdTime = mTableDAO.getReadTime(mZkMessage.getId());
        long remaintime = mZkMessage.getValidFor() * 1000 - viewdTime;
        long lastTime = 0;
        if(viewdTime != 0)
            lastTime = 1000 - viewdTime % 1000;

        mSelfDestructionTimer.setVisibility(View.VISIBLE);
        mSelfDestructionTimer.setText(remaintime / 1000 + "s");
        // Must be set before SecureMessageCount is built, because its constructor captures this
        // start time.
        mStartDestroyTime = System.currentTimeMillis();

        timer = new Timer();
        SecureMessageCount secureMsgTimer = new SecureMessageCount();
        timer.schedule(secureMsgTimer, lastTime, 1000);
    }

    private void stopCountDown() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        mStartDestroyTime = 0;
    }

    /**
     * One countdown run. It snapshots the start time, banked time and total validity when built,
     * so each tick works out the remainder from the wall clock rather than by counting ticks.
     */
    private class SecureMessageCount extends TimerTask {

        private long mViewdTime = 0;
        private long mTotalTime = 0;
        private final long mStartTime;

        public SecureMessageCount() {
            mStartTime = mStartDestroyTime;
            mViewdTime = mTableDAO.getReadTime(mZkMessage.getId());
            mTotalTime = mZkMessage.getValidFor() * 1000;
        }

        @Override
        public void run() {
            // Remaining ms = total − elapsed since start − banked; for example, 10000 − 3000 −
            // 2300 = 4700, shown as "4s".
            long lastTime = mTotalTime - (System.currentTimeMillis() - mStartTime) - mViewdTime;

            // At zero the message is deleted outright without banking time, and the timer is
            // cancelled from its own thread.
            if (lastTime <= 0) {
                deleteMessageForSelfDestroy(false);
                stopCountDown();
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSelfDestructionTimer.setText(lastTime / 1000 + "s");
                    }
                });
            }
        }
    }

    /**
     * Press-and-hold viewing: a finger down starts or resumes the countdown, and lifting it banks
     * or expires the time and closes the screen. Returning true consumes every touch event.
     */
    private class SelfDestTouchListener implements OnTouchListener {
        public SelfDestTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                if (mZkMessage.getAttachmentType() == ZKAttachmentType.IMAGE) {
                    deleteMessageForSelfDestroy(true);
                    stopCountDown();
                    mActivity.finish();
                }
            } else if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mZkMessage.getAttachmentType() == ZKAttachmentType.IMAGE) {
                    startCoundDown();
                }
            }

            return true;
        }
    }

    /**
     * With afterRead, the time held since mStartDestroyTime (0 when no countdown runs) is added to
     * the banked time. The message is deleted when the validity is used up; otherwise the new
     * total is stored. For example, validity 10 s, 2300 ms banked and 3000 ms held give 5300 ms,
     * which is stored. Without afterRead, the message is always deleted.
     */
    private void deleteMessageForSelfDestroy(boolean afterRead) {
        if(afterRead) {
            long viewdTime = System.currentTimeMillis();
            long current = 0;
            if(mStartDestroyTime > 0)
                current =  viewdTime - mStartDestroyTime;

            current += mTableDAO.getReadTime(mZkMessage.getId());

            if(mZkMessage.getValidFor() * 1000 <= current) {
                SelfDestructionMsgUtil.getInstance().deleteMessage(mZkMessage, mCurrentChatId);
            } else {
                mTableDAO.updateReadTime(mZkMessage.getId(), current);
            }
        } else {
            SelfDestructionMsgUtil.getInstance().deleteMessage(mZkMessage, mCurrentChatId);
        }
    }
}
