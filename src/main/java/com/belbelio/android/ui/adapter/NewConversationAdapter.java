/*
 * Binds a chat's messages to list rows, keeping them in a list sorted by creation time and
 * inflating one of three row layouts chosen by sender type. getView first hides every part of a
 * row, then builds the status line and avatar. setAttachemnetDetails then shows the text,
 * location, contact card, audio or image/video parts and wires click, long-click and touch
 * listeners. Received self-destructing messages stay covered until touched, and holding one runs a
 * Timer countdown (startCoundDown, SecureMessageCount) whose held time is saved through
 * SelfDestructionTimeTableDAO on release; the message is deleted once its validFor seconds are
 * used up. Host screens feed messages through setMessages, addNewMessages, updateMessage and
 * deleteMessage, and call onDestroy to end the countdown and close audio playback.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.R;
import com.belbelio.android.db.SelfDestructionTimeTableDAO;
import com.belbelio.android.ui.activity.MsgImageViewActivity;
import com.belbelio.android.ui.activity.VCFDetailActivity;
import com.belbelio.android.ui.fragments.MsgImageViewFragment;
import com.belbelio.android.ui.fragments.VCFDetailFragment;
import com.belbelio.android.ui.view.AudioConversationItem;
import com.belbelio.android.util.MenuHelper;
import com.belbelio.android.util.MessageUtils;
import com.belbelio.android.util.SelfDestructionMsgUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.TimeUtils;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.VCFUtil;
import com.belbelio.android.util.cache.ContactImgLoader;
import com.belbelio.android.util.cache.Utils;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.ZalteriaMessageBubbleImage;
import com.belbelio.android.widget.ZalteriaMessageBubbleLayout;
import com.belbelio.android.widget.ZalteriaSeekBar;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class NewConversationAdapter extends BaseAdapter implements
        AudioConversationItem.OnAudioViewListener {

    /**
     * Separator placed between parts of the status line, e.g. "<state> • <time>" or "<sender> •
     * <time>".
     */
    private static final String DOT_STRING = "\u2022";

    /**
     * Caches contacts read from the SDK, keyed by contact id, for the adapter's lifetime. A null
     * lookup result is cached too, since getView tests containsKey rather than the stored value.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Long, ZKContact> mSelcetedZKConatct = new HashMap<>();
    private final Activity mActivity;
    private final AudioConversationItem mAudioConversationItem;
    private final BaseImageCacher mBaseImageCacher;
    private final ZKChat mZkChat;
    private final SelfDestructionTimeTableDAO mTableDAO;
    private final Drawable mContactThemeIcon;
    private final OnClickActionListener mActionListener;
    /**
     * Localized failed text that replaces the time in the status line of own messages whose state
     * is Failed.
     */
    private String mResendStatus = null;
    private final LayoutInflater mLayoutInflater;
    private final ContactImgLoader mContactImgLoader;
    /**
     * Distinct sender numbers in first-seen order, stored under keys 0, 1, 2… so a key equals its
     * index. In group chats that index is passed to the contact image loader.
     */
    private final SparseArray<String> mNumberArray = new SparseArray<>();
    /**
     * Runs the SecureMessageCount task for the one message being held. It is null when no
     * countdown runs, and a new Timer is made on each start.
     */
    private Timer timer;
    /**
     * Message whose countdown was last started. onDestroy uses it, together with a live timer, to
     * save the time held so far.
     */
    private ZKMessage mCountDownMessage;
    /**
     * Ids added by downloadingMessage and removed by stopDownloadingMessage. For received image
     * and video rows, a listed id shows the progress bar.
     */
    private final ArrayList<Long> mDownloadingIds = new ArrayList<>();
    /**
     * Backing list in ascending creation-timestamp order; addNewMessages relies on this order for
     * its binary search.
     */
    private final List<ZKMessage> mMessages = new ArrayList<>();
    /**
     * Wall-clock milliseconds when the current hold began, or 0 when no countdown runs; read by
     * the timer task and by deleteMessageForSelfDestroy.
     */
    private long mStartDestroyTime = 0L;
    /**
     * Passed to the audio item when audio rows are bound.
     */
    private boolean mIsVoiceMail = false;
    /**
     * Decoded lazily, once, and reused for every vendor-chat row.
     */
    private Bitmap mVendorAvatarBitmap;
    /**
     * Link colors differ for own and received bubbles; setAttachemnetDetails picks one by sender
     * type.
     */
    private final int mLinkifySenderTextColor =
            Utility.getColorResource(R.color.linkify_msg_sender_text_color);
    private final int mLinkifyReceiverTextColor =
            Utility.getColorResource(R.color.linkify_msg_receiver_text_color);


    /**
     * The audio item gets this adapter as its listener, so it calls back into getViewAtPosition
     * and deleteMessage(ZKMessage).
     */
    public NewConversationAdapter(Activity activity, ZKChat zkChat, OnClickActionListener actionListener, BaseImageCacher imageCacher, ContactImgLoader loader) {
        mActivity = activity;
        mZkChat = zkChat;
        mTableDAO = new SelfDestructionTimeTableDAO();
        mLayoutInflater = LayoutInflater.from(activity);
        mContactImgLoader = loader;
        mBaseImageCacher = imageCacher;
        mActionListener = actionListener;
        mAudioConversationItem = new AudioConversationItem(mActivity, this);
        mResendStatus = Utility.getStringResource(R.string.MESSAGESTATE_failed_tap_to_send_again);
        mContactThemeIcon = ThemeUtil.convertThemeDrawable(R.drawable.msg_contact_attachment_wt);
    }

    /**
     * With isUserTouched, adds the current hold (now minus mStartDestroyTime) to the stored read
     * time, all in milliseconds. It deletes the message once that total reaches validFor seconds
     * and otherwise stores the new total. Example: validFor 10, stored 3400 ms, held 4000 ms gives
     * 7400 < 10000, so 7400 is saved. Callers must run this before stopCountDown, which zeroes
     * mStartDestroyTime. Without isUserTouched the message is deleted at once.
     */
    private void deleteMessageForSelfDestroy(ZKMessage zkMessage, boolean isUserTouched) {
        if (isUserTouched) {
            long totalSecondsElapsed = (System.currentTimeMillis() - mStartDestroyTime) + mTableDAO.getReadTime(zkMessage.getId());
            if (zkMessage.getValidFor() * 1000 <= (totalSecondsElapsed)) {
                SelfDestructionMsgUtil.getInstance().deleteMessage(zkMessage, mZkChat);
            } else {
                mTableDAO.updateReadTime(zkMessage.getId(), totalSecondsElapsed);
            }
        } else {
            SelfDestructionMsgUtil.getInstance().deleteMessage(zkMessage, mZkChat);
        }
    }

    /**
     * Decodes the vendor avatar resource on first use only.
     */
    private Bitmap getVendorAvatarBitmap() {
        if (mVendorAvatarBitmap == null) {
            mVendorAvatarBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.team_voca);
        }
        return mVendorAvatarBitmap;
    }

    /**
     * Returns true only when the message already has an attachment path. Otherwise, for contact
     * and audio messages, it requests the download as a side effect and still returns false.
     * Because rows call this while binding, showing such a row starts its download.
     */
    private boolean isDownLoaded(final ZKMessage zkMessage) {
        boolean isDownloaded = false;
        if (zkMessage.getAttachment() != null) {
            isDownloaded = true;
        } else if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.CONTACT || zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.AUDIO) {
            zkMessage.downloadAttachment();
        }
        return isDownloaded;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void openMedia(View imageView, ZKMessage zkMessage) {
        // Opens the in-app viewer for this message in this chat. On Jelly Bean and later the new
        // screen scales up from the tapped view's bounds.
        Intent intent = new Intent(mActivity, MsgImageViewActivity.class);
        intent.putExtras(MsgImageViewFragment.getBundle(zkMessage.getId(), mZkChat.getId()));

        if (Utils.hasJellyBean()) {
            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(imageView, 0, 0, imageView.getWidth(), imageView.getHeight());
            mActivity.startActivity(intent, options.toBundle());
        } else {
            mActivity.startActivity(intent);
        }
    }

    private void sendBroadCastForDetailView() {
        // Local broadcast with action List_Touch_UP, sent when a held image or video cover is
        // released.
        Intent intent = new Intent("List_Touch_UP");
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    /**
     * Shows the parts of a row that fit the message and sets its listeners. It depends on getView
     * having hidden every part first. It returns early for a still-covered self-destructing
     * message, for plain text and for locations; contact, audio, image and video continue to their
     * own branches below.
     */
    private void setAttachemnetDetails(final View row, final ZKMessage zkMessage, final ViewHolder viewHolder, final String message, final int position) {

        // Text, or a media caption, is linkified for all link kinds. Any exception from this is
        // logged and binding carries on.
        if (!TextUtils.isEmpty(message)) {
            try {
                viewHolder.messageTextView.setText(message);
                Linkify.addLinks(viewHolder.messageTextView, Linkify.ALL);
                int linkifyColor = zkMessage.getSenderType() == ZKMessage.ZKMessageSenderType.Self ? mLinkifySenderTextColor : mLinkifyReceiverTextColor;
                viewHolder.messageTextView.setLinkTextColor(linkifyColor);

                if (viewHolder.caption != null) {
                    viewHolder.caption.setText(message);
                    Linkify.addLinks(viewHolder.caption, Linkify.ALL);
                    viewHolder.caption.setLinkTextColor(linkifyColor);
                    viewHolder.caption.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
                }

                viewHolder.messageTextView.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));

            } catch (Exception e) {
                Timber.e(e, "Exception while setting text");
            }
        }

        // Cleared first so a recycled row keeps no click handler from its previous message.
        viewHolder.messageBubble.setOnClickListener(null);
        // A positive validFor marks a self-destructing message, and its bubble is drawn in the
        // snapChat style.
        if (zkMessage.getValidFor() > 0) {
            viewHolder.messageBubble.snapChat(true);
            // Only received messages whose type is not location, file, contact or audio can get
            // the cover.
            if ((zkMessage.getSenderType() == ZKMessage.ZKMessageSenderType.Others)
                    && (zkMessage.getAttachmentType() != ZKMessage.ZKAttachmentType.LOCATION)
                    && (zkMessage.getAttachmentType() != ZKMessage.ZKAttachmentType.FILE)
                    && (zkMessage.getAttachmentType() != ZKMessage.ZKAttachmentType.CONTACT)
                    && (zkMessage.getAttachmentType() != ZKMessage.ZKAttachmentType.AUDIO)) {

                // If reading already began or the message is queued, it is queued to expire and
                // drawn normally below. Otherwise, rows that have a cover layout (received rows
                // only) show the cover with its touch listener, and nothing else is bound.
                if (zkMessage.getReadBeginTimestamp() > 0 || SelfDestructionMsgUtil.getInstance().isMessageInQueue(zkMessage.getId())) {
                    SelfDestructionMsgUtil.getInstance().setMsgInQueueToExpire(zkMessage, mZkChat);
                } else if (viewHolder.snapChatMsgLayout != null) {
                    viewHolder.messageBubble.setVisibility(View.VISIBLE);
                    viewHolder.textMsgLayout.setVisibility(View.GONE);
                    viewHolder.snapChatMsgLayout.setVisibility(View.VISIBLE);
                    viewHolder.snapChatMsgLayout.setOnTouchListener(new SelfDestTouchListener(zkMessage, viewHolder));
                    return;
                }
            }
        } else {
            viewHolder.messageBubble.snapChat(false);
        }

        // The text part shows only for a non-empty body; an empty body hides the text view but
        // leaves its layout as getView set it.
        if (!TextUtils.isEmpty(message)) {
            viewHolder.textMsgLayout.setVisibility(View.VISIBLE);
            viewHolder.messageTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.messageTextView.setVisibility(View.GONE);
        }

        // Plain text shows the bubble and time, and only the bubble keeps a long-press handler.
        // The image views' handlers are cleared in case the row was last bound to media.
        if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.NONE) {
            viewHolder.messageBubble.setVisibility(View.VISIBLE);
            viewHolder.time.setVisibility(View.VISIBLE);
            viewHolder.parentImageLayout.setOnLongClickListener(null);
            viewHolder.mediaButton.setOnLongClickListener(null);
            viewHolder.messageBubble.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
            return;
        } else if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.LOCATION) {

            // Locations show the preview image plus caption. Taps are disabled on Failed messages
            // so a failed send opens nothing.
            viewHolder.parentImageLayout.setVisibility(View.VISIBLE);
            viewHolder.previewImage.setMessageSenderType(zkMessage.getSenderType());
            viewHolder.parentImageLayout.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
            viewHolder.mediaButton.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
            viewHolder.previewImage.snapChat(zkMessage.getValidFor() > 0);

            if (zkMessage.getState() != ZKMessage.ZKMessageState.Failed) {
                viewHolder.parentImageLayout.setOnClickListener(new MediaAttachmentClickListener(zkMessage));
                viewHolder.mediaButton.setOnClickListener(new MediaAttachmentClickListener(zkMessage));
            } else {
                viewHolder.parentImageLayout.setOnClickListener(null);
                viewHolder.mediaButton.setOnClickListener(null);
            }
            String mImageUrl = zkMessage.getAttachmentPreview();
            mBaseImageCacher.loadBubbleImage(mImageUrl, viewHolder.previewImage, false);
            updateCaptionView(message, viewHolder);
            return;
        } else {
            // Every other attachment type shows the attachment container before its own branch
            // runs.
            viewHolder.attachmentLayout.setVisibility(View.VISIBLE);
        }

        if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.CONTACT) {
            viewHolder.time.setVisibility(View.VISIBLE);
            viewHolder.messageBubble.setVisibility(View.VISIBLE);
            viewHolder.messageBubble.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
            viewHolder.textMsgLayout.setVisibility(View.VISIBLE);
            viewHolder.parentVCFLayout.setVisibility(View.VISIBLE);
            // The name is cleared before the download check so a recycled row never shows the
            // previous contact's name.
            viewHolder.vcfName.setText("");

            // A present vCard file shows its contact name. Otherwise isDownLoaded has just
            // requested the file and the name stays empty.
            if (isDownLoaded(zkMessage)) {
                String attachment = zkMessage.getAttachment();
                final String name = VCFUtil.getContactName(attachment);
                viewHolder.vcfName.setText(name);
            } else {
                viewHolder.vcfName.setText("");
            }

            if (zkMessage.getState() != ZKMessage.ZKMessageState.Failed) {
                viewHolder.messageBubble.setOnClickListener(new MediaAttachmentClickListener(zkMessage));
            } else {
                viewHolder.messageBubble.setOnClickListener(null);
            }

        } else if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.AUDIO) {
            viewHolder.messageBubble.setVisibility(View.VISIBLE);
            viewHolder.messageBubble.setOnClickListener(null);
            viewHolder.messageBubble.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
            viewHolder.time.setVisibility(View.VISIBLE);
            viewHolder.textMsgLayout.setVisibility(View.VISIBLE);
            viewHolder.parentAudioLayout.setVisibility(View.VISIBLE);
            viewHolder.playButtonLayout.setVisibility(View.VISIBLE);

            // The audio item binds the play button, seek bar and time for this position. The
            // download flag lets it reflect whether the audio file is present.
            mAudioConversationItem.updateAudioView(zkMessage, viewHolder.playButton,
                    viewHolder.seekBar, viewHolder.audioTime, isDownLoaded(zkMessage), position, mIsVoiceMail);
        } else if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.IMAGE || zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.VIDEO) {
            // Images and videos share the preview layout and the caption or time handling from
            // updateCaptionView.
            updateCaptionView(message, viewHolder);
            viewHolder.parentImageLayout.setVisibility(View.VISIBLE);
            viewHolder.previewImage.setMessageSenderType(zkMessage.getSenderType());
            viewHolder.parentImageLayout.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
            viewHolder.mediaButton.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
            viewHolder.previewImage.snapChat(zkMessage.getValidFor() > 0);

            // Downloaded videos show their preview with a play icon, and downloaded images load
            // the full file with no button. Until the attachment is downloaded, a download icon
            // sits over the preview, which loads only when a preview path exists.
            if (isDownLoaded(zkMessage)) {
                if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.VIDEO) {
                    viewHolder.mediaButton.setVisibility(View.VISIBLE);
                    viewHolder.mediaButton.setImageResource(R.drawable.msg_media_play_icon);
                    String mImageUrl = zkMessage.getAttachmentPreview();
                    mBaseImageCacher.loadBubbleImage(mImageUrl, viewHolder.previewImage, false);
                } else {
                    viewHolder.mediaButton.setVisibility(View.GONE);
                    String mImageUrl = zkMessage.getAttachment();
                    mBaseImageCacher.loadBubbleImage(mImageUrl, viewHolder.previewImage, false);
                }
            } else {
                viewHolder.mediaButton.setVisibility(View.VISIBLE);
                viewHolder.mediaButton.setImageResource(R.drawable.msg_download_icon);
                String mImageUrl = zkMessage.getAttachmentPreview();
                if (!TextUtils.isEmpty(mImageUrl)) {
                    mBaseImageCacher.loadBubbleImage(mImageUrl, viewHolder.previewImage, true);
                }
            }

            if (zkMessage.getState() != ZKMessage.ZKMessageState.Failed) {
                viewHolder.parentImageLayout.setOnClickListener(new MediaAttachmentClickListener(zkMessage));
                viewHolder.mediaButton.setOnClickListener(new MediaAttachmentClickListener(zkMessage));
            } else {
                viewHolder.parentImageLayout.setOnClickListener(null);
                viewHolder.mediaButton.setOnClickListener(null);
            }

            // The spinner shows while the SDK reports AttachmentLoading, or for a received message
            // whose id is in mDownloadingIds.
            if (zkMessage.getState() == ZKMessage.ZKMessageState.AttachmentLoading || (mDownloadingIds.contains(zkMessage.getId()) && ZKMessage.ZKMessageSenderType.Others == zkMessage.getSenderType())) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                viewHolder.progressBar.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds a share chooser. Text-only messages send their body as text/plain. Images send the
     * file as a stream, add the body as text when present and grant read permission on the URI.
     */
    private void shareText(ZKMessage zkMessage) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        if (!TextUtils.isEmpty(zkMessage.getBody())) {
            if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.NONE) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, zkMessage.getBody());
                sendIntent.setType("text/plain");
            } else if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.IMAGE) {
                Uri uri = Uri.fromFile(new File(zkMessage.getAttachment()));
                sendIntent.putExtra(Intent.EXTRA_TEXT, zkMessage.getBody());
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.setType("image/*");
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.IMAGE) {
            Uri uri = Uri.fromFile(new File(zkMessage.getAttachment()));
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType("image/*");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        mActivity.startActivity(Intent.createChooser(sendIntent, "Share using"));
    }

    /**
     * Stops any earlier countdown, shows the whole seconds remaining and schedules
     * SecureMessageCount every second. The first tick waits until the next whole second of stored
     * read time. Example: validFor 10 and 3400 ms read shows 6s, the first tick comes after 600 ms
     * (10000 − 600 − 3400 = 6000, still 6s), and ticks then follow each second.
     */
    private void startCoundDown(ZKMessage zkMessage, final ViewHolder holder) {
        stopCountDown();
        mCountDownMessage = zkMessage;
        long readTime = mTableDAO.getReadTime(zkMessage.getId());
        long totalTime = zkMessage.getValidFor() * 1000;
        long diff = totalTime - readTime;
        long secondsRemaining = diff / 1000;
        long initialDelay = 0;
        if (readTime != 0) {
            initialDelay = 1000 - (readTime % 1000);
        }

        if (null != holder.selfDestructionTime) {
            holder.selfDestructionTime.setVisibility(View.VISIBLE);
            holder.selfDestructionTime.setText(secondsRemaining + "s");
        }
        // Set before scheduling, because the task and deleteMessageForSelfDestroy measure the
        // current hold from this value.
        mStartDestroyTime = System.currentTimeMillis();
        timer = new Timer();
        final TimerTask destructionTask = new SecureMessageCount(zkMessage, holder.selfDestructionTime);
        timer.schedule(destructionTask, initialDelay, 1000);
    }

    /**
     * A cancelled Timer cannot be reused, so it is dropped here and startCoundDown makes a new
     * one. Zeroing the start time marks that no hold is running.
     */
    private void stopCountDown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        mStartDestroyTime = 0L;
    }

    /**
     * With a caption, the time appears inside the caption layout and the media time is hidden;
     * without one, the media time shows over the media. Only sent and received rows have a caption
     * layout.
     */
    private void updateCaptionView(String message, ViewHolder holder) {

        if (!TextUtils.isEmpty(message)) {
            holder.mediaTime.setVisibility(View.GONE);
            if (holder.captionLayout != null) {
                holder.captionLayout.setVisibility(View.VISIBLE);
            }
        } else {
            holder.mediaTime.setVisibility(View.VISIBLE);
            if (holder.captionLayout != null) {
                holder.captionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Contacts open the in-app vCard screen with a bottom-in animation. Image, audio and video
     * files open in another app through ACTION_VIEW, but only if the file exists and some app can
     * handle the intent; otherwise nothing happens.
     */
    private void viewMedia(String filePath, ZKMessage.ZKAttachmentType type) {
        Intent contactIntent = new Intent();
        String mimeType = null;
        contactIntent.setAction(Intent.ACTION_VIEW);

        if (type == ZKMessage.ZKAttachmentType.IMAGE) {
            mimeType = "image/*";
        } else if (type == ZKMessage.ZKAttachmentType.CONTACT) {
            Intent intent = new Intent(mActivity, VCFDetailActivity.class);
            intent.putExtras(VCFDetailFragment.getBundle(filePath));
            mActivity.startActivity(intent);
            mActivity.overridePendingTransition(R.anim.bottom_in, R.anim.stay_in);
        } else if (type == ZKMessage.ZKAttachmentType.AUDIO) {
            mimeType = "audio/*";
        } else if (type == ZKMessage.ZKAttachmentType.VIDEO) {
            mimeType = "video/*";
        }

        // mimeType stays null for contacts and for any other type, so they skip the
        // external-viewer step.
        if (!TextUtils.isEmpty(mimeType)) {
            final File file = new File(filePath);

            if (file.exists()) {
                contactIntent.setDataAndType(Uri.fromFile(file), mimeType);

                List<ResolveInfo> list = mActivity.getPackageManager().queryIntentActivities(contactIntent, 0);
                if (list.size() > 0) {
                    mActivity.startActivity(contactIntent);
                }
            }
        }
    }

    /**
     * Inserts a message at its creation-time position and returns the new count. Example: with
     * timestamps 100, 200 and 300, a new 250 makes binarySearch return -3, which becomes insertion
     * point 2. On an equal timestamp the search returns a matching index, and the new message goes
     * in front of that match.
     */
    public int addNewMessages(ZKMessage message, boolean isHistoryLoaded) {

        if (message != null) {
            // When exactly one message is held and this is a live update, a message with the same
            // id replaces it instead of being added twice. Larger lists get no such id check.
            if (mMessages.size() == 1 && !isHistoryLoaded) {
                ZKMessage current = mMessages.get(0);
                if (current != null) {
                    if (message.getId() == current.getId()) {
                        updateMessage(message);
                        return mMessages.size();
                    }
                }
            }

            if (!mMessages.isEmpty()) {
                int indx = Collections.binarySearch(mMessages, message, new Comparator<ZKMessage>() {
                    @Override
                    public int compare(ZKMessage a, ZKMessage b) {
                        return Long.compare(a.getCreationTimestamp(), b.getCreationTimestamp());
                    }
                });

                if (indx < 0) {
                    indx = -indx - 1;
                }

                mMessages.add(indx, message);
                notifyDataSetChanged();

                return mMessages.size();
            }

            // An empty list needs no search; the message is simply appended.
            mMessages.add(message);
            notifyDataSetChanged();
        }
        return mMessages.size();
    }

    /**
     * Any exception, such as a null clipboard service, makes this return false with no toast
     * shown.
     */
    public boolean copyToClipboard(String message) {
        boolean copied = false;
        try {
            // Gets a handle to the clipboard service.
            ClipboardManager clipboard = (ClipboardManager)
                    mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText("Copied", message);
            // Set the clipboard's primary clip.
            clipboard.setPrimaryClip(clip);

            Toast.makeText(mActivity, "Copied to Clipboard!", Toast.LENGTH_SHORT).show();

            copied = true;
        } catch (Exception e) {
            copied = false;
        }
        return copied;
    }

    /**
     * Removes only the first message with this id. The list is refreshed even when nothing
     * matched.
     */
    public void deleteMessage(long messageId) {
        for (ListIterator<ZKMessage> it = mMessages.listIterator(); it.hasNext(); ) {
            ZKMessage msg = it.next();
            if (msg.getId() == messageId) {
                it.remove();
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The same id can be added more than once; each stopDownloadingMessage removes one entry.
     */
    public void downloadingMessage(long id) {
        mDownloadingIds.add(id);
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int location) {
        return mMessages.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever messages are inserted above.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The sender type's ordinal lets ListView recycle rows only into rows of the same layout.
        // It must stay below getViewTypeCount.
        ZKMessage msg = mMessages.get(position);
        return msg.getSenderType().ordinal();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final ViewHolder holder;
        final ZKMessage zkMessage = mMessages.get(position);

        // A ViewHolder is built once per inflated row and stored as its tag, and recycled rows
        // reuse it. Only sent rows get failedImage, and only received rows get the cover and
        // countdown views.
        if (convertView == null) {
            holder = new ViewHolder();
            if (zkMessage.getSenderType() == ZKMessage.ZKMessageSenderType.Self) {
                row = mLayoutInflater.inflate(R.layout.chat_item_send, null);
                holder.failedImage = (ImageView) row.findViewById(R.id.failed_message);
                holder.captionLayout = (LinearLayout) row.findViewById(R.id.caption_layout);
                holder.caption = (ZalteriaTextView) row.findViewById(R.id.caption);
                holder.captionTimeStatus = (ZalteriaTextView) row.findViewById(R.id.caption_time_status);
            } else if (zkMessage.getSenderType() == ZKMessage.ZKMessageSenderType.Others) {
                row = mLayoutInflater.inflate(R.layout.chat_item_receive, null);
                holder.snapChatMsgLayout = (LinearLayout) row.findViewById(R.id.snap_chat_msg_layout);
                holder.selfDestructionTime = (ZalteriaTextView) row.findViewById(R.id.self_destruction_time);
                holder.captionLayout = (LinearLayout) row.findViewById(R.id.caption_layout);
                holder.caption = (ZalteriaTextView) row.findViewById(R.id.caption);
                holder.captionTimeStatus = (ZalteriaTextView) row.findViewById(R.id.caption_time_status);
            } else {
                row = mLayoutInflater.inflate(R.layout.chat_item_system, null);
            }

            holder.time = (ZalteriaTextView) row.findViewById(R.id.time_status);
            holder.messageTextView = (ZalteriaTextView) row.findViewById(R.id.message);
            holder.messageBubble = (ZalteriaMessageBubbleLayout) row.findViewById(R.id.mainLayout);
            holder.contactImage = (BezelImageView) row.findViewById(R.id.contactImage);

            if (zkMessage.getSenderType() == ZKMessage.ZKMessageSenderType.Others) {
                holder.contactImage.setVisibility(View.VISIBLE);
            } else {
                holder.contactImage.setVisibility(View.GONE);
            }

            holder.attachmentLayout = (LinearLayout) row.findViewById(R.id.attachment_layout);
            holder.textMsgLayout = (LinearLayout) row.findViewById(R.id.text_msg_layout);
            holder.parentAudioLayout = (RelativeLayout) row.findViewById(R.id.audio_waveform);
            holder.playButtonLayout = (LinearLayout) row.findViewById(R.id.audio_play_button_layout);
            holder.seekBar = (ZalteriaSeekBar) row.findViewById(R.id.audio_seek_bar);
            // Each newly inflated row gets its own thumb drawable instance for the seek bar.
            Drawable thumb = Utility.getResource().getDrawable(R.drawable.audio_progress_thumb);
            holder.seekBar.setThumb(thumb);
            holder.audioTime = (ZalteriaTextView) row.findViewById(R.id.audio_time);
            holder.playButton = (ImageButton) row.findViewById(R.id.play_button);
            holder.parentVCFLayout = (LinearLayout) row.findViewById(R.id.contact_layout);
            holder.vcfName = (ZalteriaTextView) row.findViewById(R.id.vcf_contact_name);
            holder.attachmentContactImg = ((ImageView) row.findViewById(R.id.msg_contact_attachment_img));

            //Image
            holder.parentImageLayout = (RelativeLayout) row.findViewById(R.id.image_parent_layout);
            holder.progressBar = (ProgressBar) row.findViewById(R.id.progress);
            holder.mediaButton = (ImageButton) row.findViewById(R.id.middle_image_button);
            holder.previewImage = (ZalteriaMessageBubbleImage) row.findViewById(R.id.preview_image);
            // The preview is sized from the cacher's current image size, so setImageSize affects
            // only rows inflated afterwards.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) mBaseImageCacher.getImageWidth(), (int) mBaseImageCacher.getImageHeight());
            holder.previewImage.setLayoutParams(layoutParams);
            holder.mediaTime = (ZalteriaTextView) row.findViewById(R.id.media_time_status);
            holder.messageBubble.setMessageSenderType(zkMessage.getSenderType());
            row.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String time = TimeUtils.getRelativeTimeSpanString(mActivity, (zkMessage.getCreationTimestamp()));
        final String message = zkMessage.getBody();

        // Every part is hidden first because a recycled row may still show another message's
        // parts. setAttachemnetDetails then shows what this message needs.
        holder.messageBubble.setVisibility(View.GONE);
        holder.attachmentLayout.setVisibility(View.GONE);
        holder.textMsgLayout.setVisibility(View.GONE);
        holder.parentAudioLayout.setVisibility(View.GONE);
        holder.playButtonLayout.setVisibility(View.GONE);
        holder.parentVCFLayout.setVisibility(View.GONE);
        holder.parentImageLayout.setVisibility(View.GONE);
        holder.time.setVisibility(View.GONE);
        holder.mediaButton.setVisibility(View.GONE);

        if (null != holder.failedImage) {
            holder.failedImage.setVisibility(View.INVISIBLE);
        }

        if (null != holder.snapChatMsgLayout) {
            holder.snapChatMsgLayout.setVisibility(View.GONE);
        }

        if (null != holder.selfDestructionTime) {
            holder.selfDestructionTime.setVisibility(View.GONE);
        }

        // System messages show only their formatted text and skip the status line, avatar and
        // listeners.
        if (zkMessage.getSenderType() == ZKMessage.ZKMessageSenderType.System) {
            if (!TextUtils.isEmpty(message)) {

                SpannableStringBuilder systemMessage = MessageUtils.getSystemMessage(message);
                holder.messageTextView.setText(systemMessage);
            }
            holder.textMsgLayout.setVisibility(View.VISIBLE);
            holder.messageTextView.setVisibility(View.VISIBLE);
        } else {
            // Own messages show "<state> • <time>", or "<state> • <resend text>" with the failed
            // icon when sending failed.
            if (zkMessage.getSenderType() == ZKMessage.ZKMessageSenderType.Self) {
                String stateText = MessageUtils.getStateLocalizedString(zkMessage.getState());
                if (zkMessage.getState() == ZKMessage.ZKMessageState.Failed) {
                    holder.failedImage.setVisibility(View.VISIBLE);
                    time = stateText + " " + DOT_STRING + " " + mResendStatus;
                } else {
                    time = stateText + " " + DOT_STRING + " " + time;
                }

            } else if (zkMessage.getSenderType() == ZKMessage.ZKMessageSenderType.Others) {
                // Vendor chats always use the bundled vendor avatar and never ask the contact
                // loader.
                boolean isVendor = false;
                if (mZkChat != null) {
                    if (mZkChat.isVendorChat()) {
                        isVendor = true;
                        Bitmap avatarBitmap = getVendorAvatarBitmap();
                        holder.contactImage.setImageBitmap(avatarBitmap);
                    }
                }
                ZKParticipant sender = zkMessage.getSender();

                if (sender != null) {
                    String senderNumber = sender.getMobileNumber();
                    // A new sender number goes under the next key, which keeps every key equal to
                    // its index for indexOfNumber.
                    if (indexOfNumber(senderNumber) < 0) {
                        mNumberArray.put(mNumberArray.size(), senderNumber);
                    }

                    // Received messages show "<display name or number> • <time>".
                    if (sender.getDisplayName() == null) {
                        time = senderNumber + " " + DOT_STRING + " " + time;
                    } else {
                        time = sender.getDisplayName() + " " + DOT_STRING + " " + time;
                    }

                    final ZKContact contact;
                    // The SDK is queried once per contact id; later rows read the cached result,
                    // even when it is null.
                    if (!mSelcetedZKConatct.containsKey(sender.getContactId())) {
                        contact = ZalteriaSDK.getContactsManager().readContactByContactId(sender.getContactId());
                        mSelcetedZKConatct.put(sender.getContactId(), contact);
                    } else {
                        contact = mSelcetedZKConatct.get(sender.getContactId());
                    }

                    // Group chats pass the sender's first-seen index to the loader, while
                    // one-to-one chats always pass 0.
                    if (!isVendor) {
                        if (mZkChat.isGroupChat()) {
                            mContactImgLoader.loadImage(contact, holder.contactImage, indexOfNumber(senderNumber));
                        } else {
                            mContactImgLoader.loadImage(contact, holder.contactImage, 0);
                        }
                    }
                } else {
                    if (!isVendor) {
                        mContactImgLoader.loadImage(null, holder.contactImage, 0);
                    }
                }
            }

            // The same status text goes to the plain, media and caption time views, so whichever
            // one is visible shows it.
            holder.time.setText(time);
            holder.mediaTime.setText(time);
            if (holder.captionTimeStatus != null) {
                holder.captionTimeStatus.setText(time);
            }

            row.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
            setAttachemnetDetails(row, zkMessage, holder, message, position);

            // Failed messages resend on a row tap. Other rows drop the handler and clickability
            // left from earlier bindings.
            if (zkMessage.getState() == ZKMessage.ZKMessageState.Failed) {
                row.setOnClickListener(new OnResendClickListener(zkMessage));
            } else {
                row.setOnClickListener(null);
                row.setClickable(false);
            }
        }

        return row;
    }

    /**
     * Linear scan over the stored numbers that returns the index of the first match, or -1.
     * TextUtils.equals also treats two nulls as equal.
     */
    private int indexOfNumber(String number) {
        for (int i = 0; i < mNumberArray.size(); i++) {
            if (TextUtils.equals(mNumberArray.valueAt(i), number)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        // One type each for the sent, received and system layouts.
        return 3;
    }

    @Override
    public ViewHolder getViewAtPosition(int position) {
        ListView listView = mActionListener.getListView();
        if (listView == null) {
            return null;
        }
        View view = getViewByPosition(position, listView);
        if (view == null) {
            return null;
        }
        return (ViewHolder) view.getTag();
    }

    /**
     * This function gets you the view of the supplied position in the list view.
     *
     * @param pos      the position in the list view.
     * @param listView The list view.
     * @return the view in the list view at the supplied position.
     */
    public View getViewByPosition(int pos, ListView listView) {
        // No row yet played (-1) or a row since deleted has no view.
        if (pos < 0 || pos >= listView.getCount()) {
            return null;
        }
        // On-screen positions map to list children by their offset from the first visible
        // position. Off-screen positions get a freshly built row from the adapter, which is not
        // attached to the list.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    public void onDestroy() {
        // The time the message was held so far is kept, as when the finger is lifted.
        if (timer != null && mCountDownMessage != null) {
            deleteMessageForSelfDestroy(mCountDownMessage, true);
        }
        // After the held time is saved, the timer is stopped and audio playback is closed.
        stopCountDown();
        mAudioConversationItem.closeMediaPlayer();
    }

    @Override
    public void deleteMessage(final ZKMessage zkMessage) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActionListener.forceDeleteMessage(zkMessage);
            }
        });
    }

    /**
     * Has no body; a downloading row is shown only through its progress bar state.
     */
    public void onDownloadProgressUpdated(long value, long total) {
    }

    /**
     * Forwards to the image cacher, whose size is read when new rows are inflated.
     */
    public void setImageSize(int width, int height) {
        mBaseImageCacher.setImageSize(width, height);
    }

    /**
     * Sorts the given list in place by creation time. A history load puts it in front of the
     * current messages, and any other call replaces the contents. A null list still triggers a
     * refresh.
     */
    public void setMessages(ArrayList<ZKMessage> messages, boolean isHistoryLoaded) {
        if (messages != null) {
            Collections.sort(messages, new Comparator<ZKMessage>() {
                @Override
                public int compare(ZKMessage a, ZKMessage b) {
                    return Long.compare(a.getCreationTimestamp(), b.getCreationTimestamp());
                }
            });

            if (isHistoryLoaded) {
                mMessages.addAll(0, messages);
            } else {
                mMessages.clear();
                mMessages.addAll(messages);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Forwards the pause flag to both image loaders.
     */
    public void setPauseWork(boolean pauseWork) {
        mBaseImageCacher.setPauseWork(pauseWork);
        mContactImgLoader.setPauseWork(pauseWork);
    }

    public void setVoiceMail(boolean voiceMail) {
        mIsVoiceMail = voiceMail;
    }

    public void showMenu(View v, ZKMessage zkMessage) {
        // The message menu offers copy (body to clipboard), delete (passed to the host) and share
        // (through shareText).
        MenuHelper.INSTANCE.conversationMenu(v, zkMessage, new MenuHelper.ConversationMenuActionListener() {
            @Override
            public void copyText(@NonNull ZKMessage zkMessage) {
                copyToClipboard(zkMessage.getBody());
            }

            @Override
            public void delete(@NonNull ZKMessage zkMessage) {
                mActionListener.deleteMessage(zkMessage);
            }

            @Override
            public void share(@NonNull ZKMessage zkMessage) {
                shareText(zkMessage);
            }
        });
    }

    public void stopDownloadingMessage(long id) {
        // The long argument is boxed to Long, so this removes by value (first occurrence), not by
        // index.
        mDownloadingIds.remove(id);
    }

    /**
     * Replaces only the first message with the same id. The list is refreshed even when nothing
     * matched.
     */
    public void updateMessage(ZKMessage message) {
        for (ListIterator<ZKMessage> it = mMessages.listIterator(); it.hasNext(); ) {
            ZKMessage msg = it.next();
            if (msg.getId() == message.getId()) {
                it.set(message);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Implemented by the host screen. It supplies the list view used to find rows and carries out
     * both kinds of deletion.
     */
    public interface OnClickActionListener {
        public ListView getListView();

        public void forceDeleteMessage(ZKMessage zkMessage);

        public void deleteMessage(ZKMessage zkMessage);
    }

    /**
     * Sub-views of one row, found once at inflation. Views missing from a layout stay null, which
     * is why failedImage, the cover views and the caption views are null-checked before use.
     */
    public static class ViewHolder {

        public ZalteriaTextView audioTime;
        public ImageButton playButton;
        LinearLayout attachmentLayout;
        BezelImageView contactImage;
        ZalteriaTextView messageTextView;
        ImageView failedImage;
        LinearLayout textMsgLayout;
        ZalteriaTextView time;
        ImageView attachmentContactImg;
        LinearLayout parentVCFLayout;
        ZalteriaTextView vcfName;
        RelativeLayout parentAudioLayout;
        LinearLayout playButtonLayout;
        public ZalteriaSeekBar seekBar;

        //Image
        RelativeLayout parentImageLayout;
        ProgressBar progressBar;
        ZalteriaMessageBubbleImage previewImage;
        ImageButton mediaButton;
        ZalteriaTextView mediaTime;

        //SelfDestruct
        ZalteriaMessageBubbleLayout messageBubble;
        LinearLayout snapChatMsgLayout;
        ZalteriaTextView selfDestructionTime;
        ZalteriaTextView captionTimeStatus;
        ZalteriaTextView caption;
        LinearLayout captionLayout;

    }

    /**
     * Runs on the Timer's thread. Time left equals validFor in milliseconds minus the time since
     * mStartDestroyTime minus the stored read time. At zero or below, the task deletes the message
     * and cancels its own timer, and the current run still finishes. Otherwise it posts the whole
     * seconds left to the UI thread.
     */
    private class SecureMessageCount extends TimerTask {

        private final ZKMessage zkMessage;
        private long mViewdTime = 0L;
        private long mTotalTime = 0L;
        private final ZalteriaTextView mSelfDestroyTimeView;

        public SecureMessageCount(ZKMessage zkMessage, ZalteriaTextView holder) {
            this.zkMessage = zkMessage;
            // Read time is taken once, when the task is built, matching the value startCoundDown
            // used.
            mViewdTime = mTableDAO.getReadTime(zkMessage.getId());
            mTotalTime = zkMessage.getValidFor() * 1000;
            mSelfDestroyTimeView = holder;
        }

        public void run() {
            long currentSystemTime = System.currentTimeMillis();
            final long leftTime = mTotalTime - (currentSystemTime - mStartDestroyTime) - mViewdTime;
            if (leftTime <= 0) {
                deleteMessageForSelfDestroy(zkMessage, false);
                stopCountDown();
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSelfDestroyTimeView.setText(leftTime / 1000 + "s");
                    }
                });
            }
        }
    }

    /**
     * Handles taps on attachments. Locations open a map URL built from latitude and longitude, and
     * only if some app resolves it. Downloaded images and videos open the in-app viewer, and other
     * downloaded types go through viewMedia. Anything not yet downloaded requests its download.
     */
    private class MediaAttachmentClickListener implements View.OnClickListener {
        private final ZKMessage mZKMessage;

        public MediaAttachmentClickListener(ZKMessage message) {
            mZKMessage = message;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onClick(View v) {

            if (ZKMessage.ZKAttachmentType.LOCATION == mZKMessage.getAttachmentType()) {
                String url = "http://maps.google.com/maps?q=" + mZKMessage.getLatitude() + "," + mZKMessage.getLongitude() + "(" + mZKMessage.getLatitude() + "," + mZKMessage.getLongitude() + ")&iwloc=A&hl=es";
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);
                }
            } else if (isDownLoaded(mZKMessage)) {
                if (ZKMessage.ZKAttachmentType.IMAGE == mZKMessage.getAttachmentType() || ZKMessage.ZKAttachmentType.VIDEO == mZKMessage.getAttachmentType()) {
                    openMedia(v, mZKMessage);
                } else {
                    String filePath = mZKMessage.getAttachment();
                    viewMedia(filePath, mZKMessage.getAttachmentType());
                }
            } else {
                mZKMessage.downloadAttachment();
            }
        }
    }

    /**
     * Drives the cover of a self-destructing received message. For text, pressing reveals the body
     * and starts the countdown, and releasing hides it again and saves the held time. For images
     * and videos, pressing opens the viewer and releasing sends the List_Touch_UP broadcast.
     */
    private class SelfDestTouchListener implements View.OnTouchListener {

        private final ZKMessage mZkMessage;
        private final ViewHolder mViewHolder;

        public SelfDestTouchListener(ZKMessage zkMessage, ViewHolder holder) {
            mZkMessage = zkMessage;
            mViewHolder = holder;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mZkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.NONE) {
                    mViewHolder.snapChatMsgLayout.setVisibility(View.VISIBLE);
                    mViewHolder.selfDestructionTime.setVisibility(View.GONE);
                    mViewHolder.textMsgLayout.setVisibility(View.GONE);
                    mViewHolder.messageTextView.setVisibility(View.GONE);
                    mViewHolder.time.setVisibility(View.GONE);
                    // Must run before stopCountDown, so that the hold is still measured from a
                    // non-zero mStartDestroyTime.
                    deleteMessageForSelfDestroy(mZkMessage, true);
                    stopCountDown();
                } else {
                    sendBroadCastForDetailView();
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mZkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.NONE) {
                    mViewHolder.snapChatMsgLayout.setVisibility(View.INVISIBLE);
                    mViewHolder.textMsgLayout.setVisibility(View.VISIBLE);
                    mViewHolder.messageTextView.setVisibility(View.VISIBLE);
                    mViewHolder.time.setVisibility(View.VISIBLE);
                    startCoundDown(mZkMessage, mViewHolder);
                } else if (mZkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.VIDEO
                        || mZkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.IMAGE) {
                    openMedia(v, mZkMessage);
                }
            }
            // Returning true consumes every event, so this view receives the whole gesture.
            return true;
        }
    }

    public class OnMsgLongItemClickListener implements View.OnLongClickListener {
        private final ZKMessage mZkMessage;

        public OnMsgLongItemClickListener(ZKMessage zkMessage) {
            mZkMessage = zkMessage;
        }

        @Override
        public boolean onLongClick(View v) {
            showMenu(v, mZkMessage);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    private class OnResendClickListener implements View.OnClickListener {
        private final ZKMessage mZkMessage;

        public OnResendClickListener(ZKMessage zkMessage) {
            mZkMessage = zkMessage;
        }

        @Override
        public void onClick(View v) {
            // Resending is left to the SDK message; the row refreshes when the host passes the new
            // state back through updateMessage.
            mZkMessage.resend();
        }
    }

}
