/*
 * Shows one chat's messages above a compose bar, and serves ordinary chats, SMS threads and voice
 * mail. The static builders pack arguments that onAttach reads before it looks up the chat.
 * onCreate sizes images and sets up the image caches, onCreateView builds the list with a
 * typing-indicator footer and the compose view, and onViewCreated attaches the adapter and loads
 * the first page. onActivityCreated wires scroll-based paging and the SDK listeners, and onDestroy
 * releases them. Listener callbacks hop to the UI thread before touching the list, while the
 * mIsIdle and mCanLoad flags hold back refreshes and older-message loads during scrolling.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.ZalteriaNotificationMgr;
import com.belbelio.android.controller.Session;
import com.belbelio.android.model.Call;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.ConversationInfoActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.adapter.BaseImageCacher;
import com.belbelio.android.ui.adapter.NewConversationAdapter;
import com.belbelio.android.ui.view.CreateMsgView;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.SelfDestructionMsgUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaRingtoneManager;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.util.cache.ContactImgLoader;
import com.belbelio.android.util.cache.ImageCache;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.TypingProgressBar;
import com.belbelio.android.widget.ZalteriaAttachmentUploadProgress;
import com.belbelio.android.widget.ZalteriaDialog;
import com.zalteria.sdk.android.ZKBadgeInfo;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKFileTransferListener;
import com.zalteria.sdk.android.ZKFileTransferOperation;
import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the adapter's action listener, the self-destruct update listener and the compose
 * view's host, so those collaborators call back into the overridden methods below.
 */
public class ConversationFragment extends BaseFragment
        implements NewConversationAdapter.OnClickActionListener, SelfDestructionMsgUtil.OnSelfDestructionMsgUpdateListener,
                   CreateMsgView.ViewActionListener {
    private static final String TAG = ConversationFragment.class.getSimpleName();
    /**
     * Delay in milliseconds before OPEN_KEYPAD runs, which onResume posts only in send-and-close
     * mode.
     */
    private static final int WAITING_TIME_TO_OPEN_KEYPAD = 300;
    /**
     * Milliseconds to wait before a single retry of an initial load that came back empty.
     */
    private static final int EMPTY_ELEMENT_LOAD_AGAIN_TIME = 2 * 1000;
    /**
     * Request code for the chat info screen. onActivityResult only looks at the result code, not
     * at this value.
     */
    private static final int MSG_INFO_REQUEST = 1;
    /**
     * -1 means no chat: loadMessage returns early on it, and the chat refreshes in the callbacks
     * only run for ids of 0 or more.
     */
    private long mChatId = -1;
    private static final String INTENT_DATA_CHAT_ID = "INTENT_DATA_CHAT_ID";
    /**
     * Taken from the arguments and used once: onResume opens the audio tab and then clears it.
     */
    private boolean mNeedToOpenAudioView;

    public static final String INTENT_DATA_IS_FOR_SMS = "INTENT_DATA_IS_FOR_SMS";
    public static final String INTENT_DATA_IS_FOR_VOICE_MAIL = "INTENT_DATA_IS_FOR_VOICE_MAIL";

    private static final String INTENT_DATA_PROFILE_NUMBER = "INTENT_DATA_PROFILE_NUMBER";
    private static final String INTENT_DATA_OPEN_AUDIO = "INTENT_DATA_OPEN_AUDIO";

    private static final String INTENT_DATA_SEND_AND_CLOSE = "INTENT_DATA_SEND_AND_CLOSE";

    /**
     * Fetched in onAttach and fetched again by id in onResume, onActivityResult and several chat
     * callbacks. When it is null the host activity is finished.
     */
    private ZKChat mZkChat;

    /**
     * False while the user touches or flings the list. Several transfer callbacks skip their
     * adapter refresh while it is false, and onScroll only pages when it is true.
     */
    private boolean mIsIdle = true;

    private ListView mListView;
    private NewConversationAdapter mAdapter;

    /**
     * Stays null until onActivityCreated registers it and goes back to null in onDestroy, so only
     * one registration exists at a time.
     */
    private OnAttachmentUpdateListener mAttachmentUpdateListener = null;
    private ChatChangeListener mChangeListener;

    private ZalteriaAttachmentUploadProgress mAttachmentUploadProgress;

    private LinearLayout bottomView;
    private LinearLayout mTypingEmptyContainer;
    private LinearLayout mTypingLayout;
    private BezelImageView mContactImage;
    private TypingProgressBar mTypingProgressBar;

    private CreateMsgView mCreateMsgView;

    private boolean mSendAndClose = false;

    /**
     * Bubble image size in pixels, computed in onCreate and handed to the adapter in
     * onViewCreated.
     */
    private int mImageHeight;
    private int mImageWidth;
    private BaseImageCacher mBaseImageCacher;
    private ContactImgLoader mContactImgLoader;

    /**
     * Created in onAttach; it runs the keypad, retry and paging runnables.
     */
    private Handler mHandler;

    /**
     * Gate for paging. loadMessage clears it at the start of each load and ENABLE_LOAD_MORE sets
     * it again 300 ms later, so the burst of onScroll calls while the top row stays visible starts
     * at most one load.
     */
    private boolean mCanLoad = false;
    /**
     * Set to false when a load returns no messages; ENABLE_LOAD_MORE copies it into mCanLoad.
     */
    private boolean mHasMoreMessages = true;
    private static final int ENABLE_LOAD_MORE_TIME = 300;

    /**
     * Separate handler used only for the delayed jump to the end after an outgoing attachment
     * message.
     */
    private final Handler mScrollHandler = new Handler();

    private boolean mIsForSMS = false;
    private boolean mIsForVoiceMail = false;
    private String mProfileNumber;
    /**
     * Read from the "IS_FROM_NOTIFICATION" argument. When true, up navigation always rebuilds the
     * task stack.
     */
    private boolean isFromNotification = false;

    /**
     * Last element of the most recent load. onNewMessageAdded ignores an incoming report whose id
     * equals this message's id, compared case-insensitively.
     */
    private ZKMessage mLastMessage;
    /**
     * Set by updateListOnResume and used once by the next onResume to jump to the end of the list.
     */
    private boolean mCanUpdateListToEnd = false;

    /**
     * Re-enables paging only when the last load found messages.
     */
    private final Runnable ENABLE_LOAD_MORE = new Runnable() {
        @Override public void run() {
            mCanLoad = mHasMoreMessages;
        }
    };

    private final Runnable OPEN_KEYPAD = new Runnable() {
        @Override public void run() {
            mCreateMsgView.openKeyPad(mActivity);
        }
    };

    /**
     * Retry for an empty first load. It passes false, so the retry skips chat initialisation and
     * cannot schedule another retry.
     */
    private final Runnable LOAD_INITIAL_EMPTY_MESSAGE = new Runnable() {
        @Override public void run() {
            ZVLog.d(TAG, "Message is empty will try again Now");
            loadMessage(false);
        }
    };

    /**
     * The three builders write the keys that onAttach reads. Any key a builder leaves out reads
     * back as false or null there, and a missing chat id reads back as 0.
     */
    public static Bundle getBundle(long chatId, boolean needToOpenAudio, boolean sendAndClose) {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_DATA_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_DATA_OPEN_AUDIO, needToOpenAudio);
        bundle.putBoolean(INTENT_DATA_SEND_AND_CLOSE, sendAndClose);
        return bundle;
    }

    public static Bundle getBundle(long chatId, boolean sendAndClose) {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_DATA_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_DATA_OPEN_AUDIO, false);
        bundle.putBoolean(INTENT_DATA_SEND_AND_CLOSE, sendAndClose);
        return bundle;
    }

    /**
     * The only builder that sets the SMS and voice mail flags and the profile number. Without a
     * number, getProfile returns null.
     */
    public static Bundle getChatBundle(long chatId, boolean isForSMS, boolean isForVoiceMail, boolean sendAndClose,
                                       String profileNumber) {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_DATA_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_DATA_OPEN_AUDIO, false);
        bundle.putBoolean(INTENT_DATA_SEND_AND_CLOSE, sendAndClose);
        bundle.putBoolean(INTENT_DATA_IS_FOR_SMS, isForSMS);
        bundle.putBoolean(INTENT_DATA_IS_FOR_VOICE_MAIL, isForVoiceMail);
        bundle.putString(INTENT_DATA_PROFILE_NUMBER, profileNumber);
        return bundle;
    }

    /**
     * One instance is registered with the IM manager for file transfers. Each callback moves its
     * UI work onto the UI thread. Uploads drive the single progress bar on screen, while download
     * state is kept per message id in the adapter.
     */
    private class OnAttachmentUpdateListener implements ZKFileTransferListener {

        @Override public void onFileTransferComplete(final ZKFileTransferOperation transferOperation) {

            mActivity.runOnUiThread(new Runnable() {

                @Override public void run() {
                    // Only uploads ever show the bar, so only a finished upload hides it here. A
                    // failure hides it whatever the transfer type.
                    if (transferOperation.getTransferType() == ZKFileTransferOperation.TransferType.UPLOAD) {
                        mAttachmentUploadProgress.setVisibility(View.GONE);
                    }
                    // Clears the adapter's downloading mark for the message so its row stops
                    // showing transfer progress.
                    mAdapter.stopDownloadingMessage(transferOperation.getMsgId());
                    // Refreshed even during a fling: the list reports no idle state after a smooth
                    // scroll that ends at its bottom, so the finished attachment would wait for a touch.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override public void onFileTransferFail(final ZKFileTransferOperation operation, ZKFileTransferException e) {

            mActivity.runOnUiThread(new Runnable() {

                @Override public void run() {
                    mAttachmentUploadProgress.setVisibility(View.GONE);
                    mAdapter.stopDownloadingMessage(operation.getMsgId());
                    // A refresh skipped during scrolling is caught up by the notify that the idle
                    // scroll state triggers.
                    if (mIsIdle) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override public void onFileTransferProgress(final ZKFileTransferOperation operation) {

            final long totalFileSize = operation.getFileSizeInBytes();

            // An unknown or zero size would divide by zero, so such events change nothing on
            // screen.
            if (totalFileSize <= 0) {
                return;
            }
            // Multiplying before dividing keeps integer precision. For example, 512 of 2048 bytes
            // gives 51200 / 2048 = 25 percent, while dividing first would give 0.
            final long progress = operation.getTransferedBytes() * 100 / totalFileSize;
            mActivity.runOnUiThread(new Runnable() {
                @Override public void run() {

                    if (operation.getTransferType() == ZKFileTransferOperation.TransferType.UPLOAD) {
                        // A 0 percent event does not reveal the bar; the first non-zero value
                        // shows it.
                        if (progress > 0) {
                            if (mAttachmentUploadProgress.getVisibility() == View.GONE) {
                                mAttachmentUploadProgress.setVisibility(View.VISIBLE);
                            }
                            mAttachmentUploadProgress.setPercentageValue((int) progress);
                        }

                    } else {
                        // Download progress events that arrive during a scroll are dropped. The
                        // adapter gets the next value once the list is idle again.
                        if (mIsIdle) {
                            mAdapter.onDownloadProgressUpdated(operation.getMsgId(), progress);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                }
            });

        }

        @Override public void onFileTransferStarted(final ZKFileTransferOperation operation) {

            mActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (operation.getTransferType() == ZKFileTransferOperation.TransferType.UPLOAD) {
                        if (mAttachmentUploadProgress.getVisibility() == View.GONE) {
                            mAttachmentUploadProgress.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The start of a download hides any upload bar that is still showing.
                        mAttachmentUploadProgress.setVisibility(View.GONE);
                    }
                    // Both directions mark the message as transferring in the adapter; completion
                    // and failure clear the mark.
                    mAdapter.downloadingMessage(operation.getMsgId());
                    if (mIsIdle) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });


        }
    }

    /**
     * True only for a one-to-one SMS chat whose first participant's number, with every '+'
     * removed, has 5 or fewer characters or contains a non-digit. For example, "+447700900123"
     * becomes 12 digits and gives false, while "INFO" has length 4 and gives true. onResume uses
     * it to hide the compose bar.
     */
    private boolean isAlphaSMSNumber() {
        if (mIsForSMS && !mZkChat.isGroupChat()) {
            List<ZKParticipant> participants = mZkChat.getParticipants();

            if (participants != null && participants.size() > 0) {
                final ZKParticipant item = participants.get(0);
                if (item != null) {
                    String userMobile = item.getMobileNumber();
                    userMobile = userMobile.replace("+", "");
                    if (userMobile.length() > 5) {
                        return !TextUtils.isDigitsOnly(userMobile);
                    } else {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Registered for this chat's id only. Every callback that changes the screen posts its work to
     * the UI thread.
     */
    private class ChatChangeListener implements ZKIMManager.OnChatChangedListener {

        @Override public void onReceivedLastActiveStatus(String remoteUser, String epochSeconds) {
        }

        @Override public void onChatNameUpdated(final long chatId, final String name) {
            mActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    ZVLog.d(TAG, "onChatNameUpdated : chatId " + chatId + " name : " + name);

                    // Fetches the chat again so later reads, such as participants and name, see
                    // the renamed chat.
                    if (mChatId >= 0) {
                        mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);
                    }
                    // A MainMenuItemsActivity host changes the title only in dual-pane mode. Any
                    // other host is cast to ConversationActivity.
                    if (mActivity instanceof MainMenuItemsActivity) {
                        if (((MainMenuItemsActivity) mActivity).isDualPane()) {
                            ((MainMenuItemsActivity) mActivity).setDetailToolbarTitle(name);
                        }
                    } else {
                        ((ConversationActivity) mActivity).setTile(name);
                    }
                }
            });
        }

        @Override public void onChatAvatarUpdated() {
        }

        @Override public void onChatDescriptionChanged(String description) {
        }

        @Override public void onChatDataChanged() {
        }

        @Override public void onMessageDataChanged(ZKMessage message) {
            mActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    ZVLog.d(TAG, "onMessageDataChanged");
                    mAdapter.updateMessage(message);

                }
            });
        }

        @Override public void onNewMessageAdded(final ZKMessage message, final boolean isIncomingMessage) {
            mActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    ZVLog.d(TAG, "New Chat received with Id in UI : " + message.getMessageId());

                    // Skips a report for the message that the last load already placed at the
                    // bottom. Only loadMessage updates mLastMessage, so later duplicates are not
                    // caught here.
                    if (mLastMessage != null && message != null && mLastMessage.getMessageId().equalsIgnoreCase(message
                                                                                                                 .getMessageId
                                                                                                                         ())) {
                        ZVLog.d(TAG, "we already added new need to add : " + isIncomingMessage);
                        return;
                    }

                    // Read before the insert, so it describes where the user was looking when the
                    // message arrived.
                    int lastVisiblePosition = mListView.getLastVisiblePosition();
                    final int size = mAdapter.addNewMessages(message, isIncomingMessage);

                    // True when the user was at or next to the end. For example, with the last
                    // visible position at 9, a new size of 10 or 11 gives true; with the last
                    // visible position at 5 and a size of 11 it gives false, and an incoming
                    // message leaves the list where it is.
                    boolean canMoveToLast = (size - 1) == lastVisiblePosition + 1 || size ==
                            lastVisiblePosition + 1;

                    ZVLog.d(TAG, "lastVisiblePosition : " + lastVisiblePosition);
                    ZVLog.d(TAG, "size : " + size);
                    ZVLog.d(TAG, "canMoveToLast : " + canMoveToLast);

                    // Outgoing messages always move to the end and play the tone through
                    // scrollTheList. When there is an attachment, this happens 300 ms later.
                    if (!isIncomingMessage) {
                        if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.NONE) {
                            scrollTheList(size);
                        } else {
                            mScrollHandler.postDelayed(new Runnable() {
                                @Override public void run() {
                                    scrollTheList(size);
                                }
                            }, 300);
                        }

                    } else if (isIncomingMessage && canMoveToLast) {
                        // Posting to the list runs the scroll after the current UI task, once the
                        // new row belongs to the adapter.
                        mListView.post(new Runnable() {
                            @Override public void run() {
                                mListView.smoothScrollToPosition(size);
                            }
                        });
                    }

                }
            });
        }

        /**
         * Jumps to the position without animation and then plays the incoming-message ringtone.
         * Only the outgoing path reaches it.
         */
        private void scrollTheList(int size) {
            mListView.setSelection(size);
            ZalteriaRingtoneManager.getInstance().playIncomingMsgRingtone();
        }

        @Override public void onMessageDeleted(final long messageId) {
            mActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    ZVLog.d(TAG, "onMessageDeleted : " + messageId);
                    mAdapter.deleteMessage(messageId);
                }
            });
        }

        /**
         * Fetches the chat again so updateName builds the title from the new participant list.
         */
        @Override public void onNewParticipantAdded(ZKParticipant zkParticipant) {
            mActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (mChatId >= 0) {
                        mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);
                    }
                    updateName();
                }
            });
        }

        /**
         * The typing indicator is used only in one-to-one chats. Which remote user is typing is
         * not used.
         */
        @Override public void onComposingStateChanged(String remoteUser, final boolean isComposing) {
            mActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (mZkChat != null) {
                        if (!mZkChat.isGroupChat()) {
                            updateTypingProgress(isComposing);
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads the chat's current message window into the adapter. It replaces the adapter's contents
     * through setMessages(messages, true) and jumps to the bottom. onViewCreated calls it with
     * true, which first initialises the chat with a limit of 20; paging from onScroll and the
     * empty-load retry call it with false. If the chat can no longer be found, the activity is
     * finished.
     */
    private void loadMessage(boolean initialize) {
        if (mZkChat == null) {
            if (mChatId == -1) {
                return;
            }
            mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);

            if (mZkChat == null && mActivity != null) {
                mActivity.finish();
                return;
            }
        }

        // Blocks onScroll from starting another load until ENABLE_LOAD_MORE runs. On the
        // empty-retry path below, the flag stays false until a later load re-arms it.
        mCanLoad = false;

        if (initialize) {
            mZkChat.initChatWithLimit(20);
        }
        ArrayList<ZKMessage> messages = mZkChat.loadMessage();
        ZKBadgeInfo badgeInfo = new ZKBadgeInfo();
        badgeInfo.setProfileId(ZalteriaSDK.getProfileManager().getActiveProfile().getProfileId());
        badgeInfo.setChatType(ZKChat.ZKChatType.SMS);
        badgeInfo.setLastFewMessages(messages);
        badgeInfo.setBadgeCount(messages.size());
        badgeInfo.setChatId(mZkChat.getId());

        // An empty first load leaves the adapter untouched and schedules one retry, which runs
        // after EMPTY_ELEMENT_LOAD_AGAIN_TIME.
        if (initialize && messages.size() == 0) {
            ZVLog.d(TAG, "Message is empty will try again after 1 sec");
            mHandler.postDelayed(LOAD_INITIAL_EMPTY_MESSAGE, EMPTY_ELEMENT_LOAD_AGAIN_TIME);
            return;
        }

        // The last element is the row shown at the bottom, which is the one the dedupe in
        // onNewMessageAdded compares against.
        if (messages.size() > 0) {
            mLastMessage = messages.get(messages.size() - 1);
        }

        mAdapter.setMessages(messages, true);

        // An empty result turns paging off, because ENABLE_LOAD_MORE then leaves mCanLoad false.
        if (messages.size() == 0) {
            mHasMoreMessages = false;
        } else {
            // Position messages.size() lies past the last message row, so the list shows its
            // bottom, including the typing footer.
            mListView.setSelection(messages.size());
            mHasMoreMessages = true;
        }
        mHandler.postDelayed(ENABLE_LOAD_MORE, ENABLE_LOAD_MORE_TIME);
    }

    @Override public void moveToListFocus() {
        if (mListView != null) {
            mListView.requestFocus();
        }
    }

    @Override public ListView getListView() {
        return mListView;
    }

    /**
     * Null when no profile number came in the arguments, which is the case for every builder
     * except getChatBundle.
     */
    @Override public ZKProfile getProfile() {
        if (TextUtils.isEmpty(mProfileNumber)) {
            return null;
        }
        return ZalteriaSDK.getProfileManager().getProfileForPhoneNumber(mProfileNumber);
    }

    /**
     * Wires scroll paging and registers the transfer and chat listeners once the host activity
     * exists.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onAttach may already have called finish. Returning here avoids registering listeners for
        // a chat that does not exist.
        if (mZkChat == null) {
            mActivity.finish();
            return;
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Touching or flinging pauses the adapter's image work and marks the list busy.
                // Returning to idle resumes that work and refreshes once, which covers any
                // refreshes skipped in the meantime.
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        mIsIdle = true;
                        mAdapter.setPauseWork(false);
                        mAdapter.notifyDataSetChanged();
                        break;
                    case SCROLL_STATE_FLING:
                        mAdapter.setPauseWork(true);
                        mIsIdle = false;
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        mAdapter.setPauseWork(true);
                        mIsIdle = false;
                        break;
                    default:
                        break;
                }
            }

            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
                    totalItemCount) {
                if (mZkChat == null) {
                    return;
                }
                // Loads only when the top row is visible, no load is in progress and the list is
                // idle.
                if (firstVisibleItem == 0 && mCanLoad && mIsIdle) {
                    loadMessage(false);
                }
            }
        });

        // The null checks mean a repeated onActivityCreated on this retained instance does not
        // register a second listener.
        if (mAttachmentUpdateListener == null) {
            mAttachmentUpdateListener = new OnAttachmentUpdateListener();
            ZalteriaSDK.getIMManager().registerFileTransferListener(mAttachmentUpdateListener);
        }

        if (mChangeListener == null) {
            mChangeListener = new ChatChangeListener();

            if (mZkChat == null) {
                mActivity.finish();
                return;
            }

            // The callback is keyed by chat id, and onDestroy unregisters it with mChatId.
            ZalteriaSDK.getIMManager().registerChatChangedCallback(mZkChat.getId(), mChangeListener);
        }

        SelfDestructionMsgUtil.getInstance().registerChatListListener(this);

        updateTypingImage();
    }

    /**
     * A leave-chat result closes the screen. Any other result fetches the chat again and refreshes
     * the title, since the info screen may have changed it.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == ConversationInfoFragment.LEAVE_CHAT_RESULT_CODE) {
            mActivity.finish();
            return;
        } else {
            if (mChatId >= 0) {
                mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);
            }
            updateName();
        }

        // Runs for every result that keeps the screen open. onPause set the open chat to -1, so
        // this restores it.
        ZalteriaSDK.getIMManager().setCurrentOpenChat(mChatId);
    }

    /**
     * Reads the arguments and looks up the chat. A missing id key yields 0 from getLong, not -1.
     * The initial limit of 10 set here is replaced by the limit of 20 that loadMessage(true) uses.
     */
    @Override public void onAttach(Context activity) {
        super.onAttach(activity);

        Bundle bundle = getArguments();

        if (bundle != null) {
            mChatId = bundle.getLong(INTENT_DATA_CHAT_ID);
            mNeedToOpenAudioView = bundle.getBoolean(INTENT_DATA_OPEN_AUDIO, false);
            mSendAndClose = bundle.getBoolean(INTENT_DATA_SEND_AND_CLOSE, false);

            mIsForSMS = bundle.getBoolean(INTENT_DATA_IS_FOR_SMS, false);
            mIsForVoiceMail = bundle.getBoolean(INTENT_DATA_IS_FOR_VOICE_MAIL, false);
            mProfileNumber = bundle.getString(INTENT_DATA_PROFILE_NUMBER);
            // A literal key that none of this class's builders write.
            isFromNotification = bundle.getBoolean("IS_FROM_NOTIFICATION", false);

            mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);
        }

        // finish does not stop the lifecycle at once, which is why later steps check mZkChat for
        // null again.
        if (mZkChat == null) {
            mActivity.finish();
        } else {
            mZkChat.initChatWithLimit(10);
        }

        // Runnables posted by loadMessage and onResume depend on this handler, so onAttach must
        // run before either of them.
        mHandler = new Handler();
    }

    /**
     * setRetainInstance(true) keeps the fields, including the chat and caches, across
     * configuration changes.
     */
    @Override public void onCreate(Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Bubble images take 75 percent of the screen width, and the height follows the 1.618
        // ratio. For example, 1080 px gives a width of 810 and a height of 810 / 1.618 = 500 after
        // truncation.
        final int width = displaymetrics.widthPixels;
        // size of image in messageItem
        mImageWidth = width * 75 / 100;
        mImageHeight = (int) (mImageWidth / 1.618f);

        // Both image loaders are empty anonymous subclasses that share one cache setup, which
        // gives 60 percent to the memory cache.
        mContactImgLoader = new ContactImgLoader(getActivity(), 75) {
        };
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "vyke");
        cacheParams.setMemCacheSizePercent(0.6f);

        mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

        mBaseImageCacher = new BaseImageCacher(getActivity(), 75) {
        };
        mBaseImageCacher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

    }

    @Override public void forceDeleteMessage(ZKMessage message) {
        forceDelete(message);
    }

    /**
     * Looks the chat up again by id and deletes the single message through it. Rows are removed
     * from the adapter in onMessageDeleted when the chat reports the deletion.
     */
    public void forceDelete(ZKMessage message) {
        ZKChat zkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);
        ArrayList<ZKMessage> messages = new ArrayList<>();
        messages.add(message);
        zkChat.deleteMessages(messages);
    }

    /**
     * Asks for confirmation first; forceDeleteMessage deletes straight away.
     */
    @Override public void deleteMessage(final ZKMessage message) {
        showDialogForDeleteMessage(message);
    }

    /**
     * The "no" button has no listener, so declining only closes the dialog.
     */
    private void showDialogForDeleteMessage(final ZKMessage message) {
        DialogUtil.showAlert(mActivity, getResources().getString(R.string.APP_name),
                             Utility.getStringResource(R.string.MESSAGES_delete_alert_msg),
                             Utility.getStringResource(R.string.COMMON_yes), new ZalteriaDialog.OnPositiveButtonClickListener() {
                    @Override public void onClick() {
                        forceDelete(message);
                    }
                }, Utility.getStringResource(R.string.COMMON_no), null);
    }

    /**
     * Vendor chats and chats the user has left get no menu. Voice mail gets its own menu. A
     * one-to-one SMS with a short or non-numeric sender gets the alpha menu, with a block item
     * titled by block state. Every other chat gets the conversation menu with a tinted info icon.
     */
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (mZkChat == null || mZkChat.isVendorChat()) {
            return;
        }

        if (mZkChat.getChatState() == ZKChat.ZKChatState.Left) {
            return;
        }

        if (mIsForVoiceMail) {
            inflater.inflate(R.menu.voice_mail_item_options, menu);
        } else {
            if (mIsForSMS && !mZkChat.isGroupChat()) {
                List<ZKParticipant> participants = mZkChat.getParticipants();

                // A one-to-one SMS chat without participants gets no menu at all.
                if (participants == null || participants.size() <= 0) {
                    return;
                }
                final ZKParticipant item = participants.get(0);
                if (item != null) {
                    String userMobile = item.getMobileNumber();
                    userMobile = userMobile.replace("+", "");
                    // The same short-or-non-numeric test that isAlphaSMSNumber applies.
                    if (userMobile.length() <= 5 || !TextUtils.isDigitsOnly(userMobile)) {
                        inflater.inflate(R.menu.alpha_number_conversation_options, menu);
                        MenuItem contactBlockItem = menu.findItem(R.id.block_contact);
                        boolean isBlocked = ZalteriaSDK.getIMManager().isPhoneNumberBlocked(userMobile);
                        // Uses "number" wording when the participant has no display name and
                        // "contact" wording when it has one.
                        if (TextUtils.isEmpty(item.getDisplayName())) {
                            contactBlockItem.setTitle(isBlocked ? R.string.CONVERSATION_unblock_number_btn
                                                                : R.string.CONVERSATION_block_number_btn);
                        } else {
                            contactBlockItem.setTitle(isBlocked ? R.string.CONVERSATION_unblock_contact_btn
                                                                : R.string.CONVERSATION_block_contact_btn);
                        }
                        return;
                    }
                }
                // Numeric SMS senders, and a null first participant, reach the normal conversation
                // menu.
                inflater.inflate(R.menu.conversation_menu, menu);

                MenuItem infoItem = menu.findItem(R.id.conversation_info);
                Drawable icon = ThemeUtil.convertThemeDrawable(R.drawable.info_icon,
                        Utility.getColorResource(R.color.menu_icon_color));
                infoItem.setIcon(icon);
            } else {
                inflater.inflate(R.menu.conversation_menu, menu);

                MenuItem item = menu.findItem(R.id.conversation_info);
                Drawable icon = ThemeUtil.convertThemeDrawable(R.drawable.info_icon,
                        Utility.getColorResource(R.color.menu_icon_color));
                item.setIcon(icon);
            }
        }
    }

    /**
     * Builds the list, the compose bar and the upload bar. The typing indicator is inflated
     * separately and wrapped in an empty vertical container that becomes the list footer, so it
     * appears below the last message and scrolls with the list. The footer is added here, before
     * onViewCreated sets the adapter.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_conversation, null);
        mListView = (ListView) view.findViewById(R.id.listview_message_detail);
        bottomView = (LinearLayout) view.findViewById(R.id.bottom_msg_view);

        View typingLayout = inflater.inflate(R.layout.typing_status, null);

        View verticalLinearLayout = inflater.inflate(R.layout.empty_vertical_linearlayout, null);
        mTypingEmptyContainer = (LinearLayout) verticalLinearLayout.findViewById(R.id.empty_vertical);

        mTypingLayout = (LinearLayout) typingLayout.findViewById(R.id.typingLayout);
        mTypingProgressBar = (TypingProgressBar) typingLayout.findViewById(R.id.typingProgress);
        mContactImage = (BezelImageView) typingLayout.findViewById(R.id.contactImage);

        mTypingEmptyContainer.addView(mTypingLayout);

        mListView.addFooterView(mTypingEmptyContainer);

        // Hidden until a composing state arrives from onComposingStateChanged.
        updateTypingProgress(false);
        mAttachmentUploadProgress = (ZalteriaAttachmentUploadProgress) view.findViewById(R.id.upload_progress);
        mAttachmentUploadProgress.setVisibility(View.GONE);

        // Voice mail has no compose bar. onResume may also hide it for read-only, blocked or
        // alpha-sender chats.
        if (!mIsForVoiceMail) {
            bottomView.setVisibility(View.VISIBLE);
        } else {
            bottomView.setVisibility(View.GONE);
        }

        mCreateMsgView = new CreateMsgView(this, view, mActivity, mZkChat, mIsForSMS);
        mCreateMsgView.setOnTextEditorTouchChange(new CreateMsgView.OnTextEditorTouchChange() {
            @Override public void editorOnTouch() {
                if (mListView != null && mAdapter != null) {
                    int lastVisiblePosition = mListView.getLastVisiblePosition();
                    final int size = mAdapter.getCount();

                    // Scrolls only when the user is at the end. For example, with a count of 15, a
                    // last visible position of 14 or 15 triggers the scroll after 100 ms, while 10
                    // leaves the list alone.
                    boolean canMoveToLast = (size - 1) == lastVisiblePosition || size == lastVisiblePosition;

                    if (canMoveToLast) {
                        mListView.postDelayed(new Runnable() {
                            @Override public void run() {
                                mListView.smoothScrollToPosition(size);
                            }
                        }, 100);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Unregisters the SDK and self-destruct listeners that onActivityCreated set up and releases
     * the adapter and the compose view.
     */
    @Override public void onDestroy() {
        super.onDestroy();

        if (mAttachmentUpdateListener != null) {
            ZalteriaSDK.getIMManager().unregisterFileTransferListener(mAttachmentUpdateListener);
            mAttachmentUpdateListener = null;
        }

        if (mChangeListener != null) {
            // Unregistered by chat id, matching how onActivityCreated registered it.
            ZalteriaSDK.getIMManager().unregisterChatChangedCallback(mChatId);
            mChangeListener = null;
        }

        SelfDestructionMsgUtil.getInstance().unregisterChatListListener(this);

        // Stops the adapter's self-destruct countdown and releases its audio player with the screen.
        if (mAdapter != null) {
            mAdapter.onDestroy();
        }

        // With no compose view, onCreateView never ran and nothing below needs releasing.
        if (mCreateMsgView == null) {
            return;
        }

        // Refreshes the user's credit info only if an outbound message was sent from this screen.
        if (mCreateMsgView.hasAnyOutboundMsgSent()) {
            Utility.getUserCreditInfo();
        }

        mCreateMsgView.onDestroy();
    }

    /**
     * Menu actions. Cases that break fall through to the superclass call at the end; cases that
     * fully handle the item return true.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Sets the title of the first submenu item from the current block state, using the
            // same alpha-sender test as the menu builder. Group chats and chats without a usable
            // participant leave it unchanged.
            case R.id.sms_overflow: {
                MenuItem blockItem = item.getSubMenu().getItem(0);
                if (mZkChat.isGroupChat()) {
                    break;
                }
                List<ZKParticipant> participants = mZkChat.getParticipants();

                if (participants == null || participants.size() <= 0) {
                    break;
                }
                final ZKParticipant participant = participants.get(0);
                if (participant == null) {
                    break;
                }
                String userMobile = participant.getMobileNumber();
                userMobile = userMobile.replace("+", "");
                if (userMobile.length() <= 5 || !TextUtils.isDigitsOnly(userMobile)) {
                    boolean isBlocked = ZalteriaSDK.getIMManager().isPhoneNumberBlocked(userMobile);
                    if (TextUtils.isEmpty(participant.getDisplayName())) {
                        blockItem.setTitle(
                                isBlocked ? R.string.CONVERSATION_unblock_number_btn : R.string.CONVERSATION_block_number_btn);
                    } else {
                        blockItem.setTitle(isBlocked ? R.string.CONVERSATION_unblock_contact_btn
                                                     : R.string.CONVERSATION_block_contact_btn);
                    }
                }
                break;
            }
            // Picks the list screen that matches the chat type. When the up target needs a new
            // task, or the chat was opened from a notification, it builds a stack of the main
            // activity and that screen and finishes this activity; otherwise it navigates up
            // within the current task.
            case android.R.id.home: {
                Intent upIntent;
                if (mZkChat.getChatType() == ZKChat.ZKChatType.SMS) {
                    upIntent = MainMenuItemsActivity.getMainMenuItemIntent(getActivity(), DefaultScreenResolver.ID_PROFILE_SMS,
                            Utility.getStringResource(R.string.COMMON_Sms));
                } else if (mZkChat.getChatType() == ZKChat.ZKChatType.VoiceMail) {
                    upIntent = MainMenuItemsActivity.getMainMenuItemIntent(getActivity(), DefaultScreenResolver.ID_PROFILE_VOICE_MAIL,
                            Utility.getStringResource(R.string.MENU_VoiceMail_text));
                } else {
                    upIntent = MainMenuItemsActivity.getMainMenuItemIntent(getActivity(), DefaultScreenResolver.ID_MESSAGE_FRAGMENT,
                            Utility.getStringResource(R.string.MENU_Chat_text));
                }

                if (NavUtils.shouldUpRecreateTask(requireActivity(), upIntent) || isFromNotification) {
                    Log.d(TAG, "onOptionsItemSelected: shouldUpRecreateTask" + mZkChat.getChatType());
                    TaskStackBuilder.create(requireActivity())
                            .addNextIntent(new Intent(requireActivity(), MainActivityVyke.class))
                            .addNextIntent(upIntent).startActivities();
                    requireActivity().finish();
                } else {
                    Log.d(TAG, "onOptionsItemSelected: shouldUpRecreateTask Nooooooo");
                    NavUtils.navigateUpTo(requireActivity(), upIntent);
                }
                return true;
            }
            case R.id.action_add_contact: {
                ZKParticipant zkParticipant = mZkChat.getParticipants().get(0);
                Intent intent = new Intent(mActivity, Session.getInstance().getScreenResolver().getScreen(DefaultScreenResolver.ID_NEW_CONTACT_ACTIVITY));
                intent.putExtras(NewContactFragment.getExtraBundle(zkParticipant.getMobileNumber()));
                startActivity(intent);
                break;
            }
            case R.id.action_message: {
                ZKParticipant participant = mZkChat.getParticipants().get(0);
                String profileId = ZalteriaSDK.getProfileManager().getActiveProfile().getProfileId();
                // When checkErrorForChatId reports an error, the action stops there and no
                // conversation is opened.
                long chatId = Utility.createChatForSMS(-1, "", participant.getMobileNumber(), profileId);
                if (Utility.checkErrorForChatId(chatId, getActivity())) {
                    return true;
                }
                ZalteriaUIUtil.startConversationActivity(getActivity(), chatId, true, false, false);
                break;
            }
            case R.id.action_call: {
                ZKParticipant participant = mZkChat.getParticipants().get(0);
                String mobileNumber = participant.getMobileNumber();
                if (TextUtils.isEmpty(mobileNumber)) {
                    return true;
                }
                // For a blocked number, the dialog's confirm button only unblocks it. No call is
                // placed, so the user has to tap call again.
                if (ZalteriaSDK.getIMManager().isPhoneNumberBlocked(mobileNumber)) {
                    DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.BLOCK_list_unblock_title),
                                         Utility.getStringResource(R.string.BLOCK_contact_action_alert),
                                         Utility.getStringResource(R.string.COMMON_ok), () -> ZalteriaSDK.getIMManager()
                                    .unblockUserPhoneNumber(mobileNumber), Utility.getStringResource(R.string.COMMON_cancel), null);
                } else {
                    Utility.moveToCallScreen(mActivity, mobileNumber, "", true, null);
                }
                break;
            }
            case R.id.conversation_info: {
                // In dual-pane mode, chat info opens in the detail pane. Otherwise it is started
                // for a result, so onActivityResult can react when the user leaves the chat.
                if (mActivity instanceof MainMenuItemsActivity) {
                    if (((MainMenuItemsActivity) mActivity).isDualPane()) {
                        ((MainMenuItemsActivity) mActivity).showConversationInfoInDetailPane(mChatId);
                        return true;
                    }
                }
                final Intent intent = new Intent(getActivity(), ConversationInfoActivity.class);
                intent.putExtras(ConversationInfoFragment.getBundle(mChatId));
                startActivityForResult(intent, MSG_INFO_REQUEST);
                return true;
            }
            case R.id.block_contact: {
                // Toggles blocking only for one-to-one SMS chats.
                if (mIsForSMS && !mZkChat.isGroupChat()) {
                    Call activeCall = ZalteriaCallManager.getInstance().getCurrentCall();
                    String fullMobileNumber = null;
                    // The number of the current call, converted to bare format so it can be
                    // compared with the SMS number below.
                    if (activeCall != null) {
                        fullMobileNumber = InnerAPI.getContactsManager().toBareFormat(activeCall.mobileNumber);
                    }

                    List<ZKParticipant> participants = mZkChat.getParticipants();

                    if (participants == null || participants.size() <= 0) {
                        break;
                    }
                    final ZKParticipant participant = participants.get(0);
                    if (participant == null) {
                        break;
                    }
                    // Blocking uses the number with '+' stripped, while the comparison with the
                    // call uses the bare-format number.
                    String userMobile = participant.getMobileNumber();
                    userMobile = userMobile.replace("+", "");
                    String smsMobile = participant.getMobileNumber();
                    smsMobile = InnerAPI.getContactsManager().toBareFormat(smsMobile);
                    // Not allow to block number if both active call and sms is same
                    if (fullMobileNumber != null && fullMobileNumber.equalsIgnoreCase(smsMobile)) {
                        break;
                    }
                    // Toggles the block state. The menu titles read it back through
                    // isPhoneNumberBlocked the next time they are built.
                    if (ZalteriaSDK.getIMManager().isPhoneNumberBlocked(userMobile)) {
                        ZalteriaSDK.getIMManager().unblockUserPhoneNumber(userMobile);
                    } else {
                        ZalteriaSDK.getIMManager().blockUserPhoneNumber(userMobile);
                    }
                }
                break;
            }
            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the current open chat while the screen is away. onResume and onActivityResult set it
     * back.
     */
    @Override public void onPause() {
        super.onPause();

        ZalteriaSDK.getIMManager().setCurrentOpenChat(-1);

        mCreateMsgView.onPause();
    }

    /**
     * Only voice mail needs this step. The add-contact item is hidden when any contact already
     * matches the first participant's number.
     */
    @Override public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (mZkChat == null) {
            return;
        }

        if (!mIsForVoiceMail) {
            return;
        }

        List<ZKParticipant> participants = mZkChat.getParticipants();
        String mobileNumber = participants.get(0).getMobileNumber();
        List<ZKContact> list = ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumber(mobileNumber);

        menu.findItem(R.id.action_add_contact).setVisible(!(list != null && list.size() != 0));
    }

    /**
     * Fetches the chat again and finishes if it is gone. It then marks the chat as open, cancels
     * its notifications, picks the compose tab, refreshes the title, hides the compose bar when
     * sending is not possible, and handles a pending jump to the end.
     */
    @Override public void onResume() {
        super.onResume();

        if (mZkChat != null) {
            mZkChat = ZalteriaSDK.getIMManager().getChatById(mZkChat.getId());

            ZKProfile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();

            if (mZkChat == null) {
                mActivity.finish();
                return;
            }
            ZalteriaSDK.getIMManager().setCurrentOpenChat(mZkChat.getId());

            // SMS and voice mail cancel the notifications for the active profile; other chats
            // cancel the general message notification.
            if (mIsForSMS || mIsForVoiceMail) {
                ZalteriaNotificationMgr.getInstance()
                        .cancelProfileMsgNotification(activeProfile.getProfileId(), mIsForVoiceMail);
            } else {
                ZalteriaNotificationMgr.getInstance().cancelMessageNotification();
            }

            // Opens the audio tab on the first resume only. Later resumes fall into the
            // default-tab branch.
            if (mNeedToOpenAudioView) {
                mCreateMsgView.updateAudioTab();
                mNeedToOpenAudioView = false;
            } else {
                mCreateMsgView.updateDefaultTab();
                // In send-and-close mode, the keypad opens after WAITING_TIME_TO_OPEN_KEYPAD.
                if (mSendAndClose) {
                    mHandler.postDelayed(OPEN_KEYPAD, WAITING_TIME_TO_OPEN_KEYPAD);
                }
            }

            updateName();
            boolean isBlocked = false;

            // Block state is checked only for single-participant chats that are not vendor chats.
            if (mZkChat.getParticipants().size() == 1 && !mZkChat.isVendorChat()) {
                isBlocked = ZalteriaSDK.getIMManager()
                        .isPhoneNumberBlocked(mZkChat.getParticipants().get(0).getMobileNumber());
            }

            // Read-only, blocked and alpha-sender chats lose the compose bar. Nothing in onResume
            // makes it visible again.
            if (ZalteriaUIUtil.isReadOnlyChat(mZkChat) || isBlocked || isAlphaSMSNumber()) {
                bottomView.setVisibility(View.GONE);

            }

            if (mListView != null) {
                // A pending request from updateListOnResume moves the list to its end once and is
                // then cleared.
                if (mCanUpdateListToEnd) {
                    int count = mAdapter.getCount();
                    mListView.setSelection(count);
                    mCanUpdateListToEnd = false;
                }
            }
        }

        if (mCreateMsgView != null) {
            mCreateMsgView.onResume();
        }
    }

    /**
     * Sets the title from the chat's name. A MainMenuItemsActivity host changes it only in
     * dual-pane mode; any other host is treated as ConversationActivity.
     */
    private void updateName() {
        if (mActivity instanceof MainMenuItemsActivity) {
            if (((MainMenuItemsActivity) mActivity).isDualPane()) {
                ((MainMenuItemsActivity) mActivity).setDetailToolbarTitle(Utility.getChatName(mZkChat));
            }
        } else {
            ((ConversationActivity) mActivity).setTile(Utility.getChatName(mZkChat));
        }
    }

    /**
     * Loads the first participant's contact photo into the typing-indicator avatar. This happens
     * only in one-to-one chats and only with contacts read permission. A null participant passes a
     * null contact to the loader.
     */
    private void updateTypingImage() {
        if (mZkChat != null) {
            if (!mZkChat.isGroupChat() && mContactImage != null) {
                if (!PermissionUtil.hasContactsReadPermission(mActivity)) {
                    return;
                }
                List<ZKParticipant> participants = mZkChat.getParticipants();
                ZKParticipant participant = participants.get(0);
                ZKContact contact = null;

                if (participant != null) {
                    contact = ZalteriaSDK.getContactsManager().readContactByContactId(participant.getContactId());
                }

                mContactImgLoader.loadImage(contact, mContactImage, 0);
            }
        }
    }

    /**
     * Shows or hides the typing layout, the progress bar and the avatar together. It does nothing
     * until onCreateView has found all three views.
     */
    private void updateTypingProgress(boolean isComposing) {
        if (mTypingLayout != null && mTypingProgressBar != null) {
            if (mContactImage == null) {
                return;
            }

            if (isComposing) {
                mTypingLayout.setVisibility(View.VISIBLE);
                mTypingProgressBar.setVisibility(View.VISIBLE);
                mContactImage.setVisibility(View.VISIBLE);
            } else {
                mTypingLayout.setVisibility(View.GONE);
                mTypingProgressBar.setVisibility(View.GONE);
                mContactImage.setVisibility(View.GONE);
            }
        }
    }

    @Override public void onDeletedOneMsg(long id) {

    }

    /**
     * Creates the adapter here because it needs the image loaders and sizes from onCreate and the
     * list from onCreateView, then starts the first load.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new NewConversationAdapter(mActivity, mZkChat, this, mBaseImageCacher, mContactImgLoader);
        mAdapter.setImageSize(mImageWidth, mImageHeight);

        mAdapter.setVoiceMail(mIsForVoiceMail);
        mListView.setAdapter(mAdapter);

        loadMessage(true);
    }

    @Override public boolean canEnableSendButton() {
        return true;
    }

    @Override public boolean isForShare() {
        return false;
    }

    @Override public ArrayList<ZKParticipant> getParticipants() {
        // make it null for not implementing Contact Sharing
        return null;
    }

    /**
     * Acts only in send-and-close mode, where it hides the keypad and finishes the activity.
     */
    @Override public void checkAndClose() {
        if (mSendAndClose && mActivity != null) {
            if (mCreateMsgView != null) {
                mCreateMsgView.hideKeypad();
            }
            mActivity.finish();
        }
    }

    /**
     * Defers the jump to the end of the list until the next onResume.
     */
    @Override public void updateListOnResume() {
        mCanUpdateListToEnd = true;
    }

    /**
     * Redraws every visible row from the adapter's current data.
     */
    @Override public void updateView() {
        mAdapter.notifyDataSetChanged();
    }

    public interface ConversationItemSelectedListener {
        void moveToSMS(long mChatId, String number, String displayName);

        void moveToNewContact(String mMobileNumber);

        void makeCall(String mMobileNumber, String mCountryCode, boolean isContact);
    }
}
