/*
 * Acts as the process-wide IM manager singleton that joins the public ZKIMManager calls, the chat,
 * message and block DAOs, and JNIBridge calls to the server. Outgoing work such as composing
 * chats, sending, editing and blocking writes local rows first, then calls JNIBridge or a web API,
 * often on a new thread. Server events arrive through the on... callbacks, update the DAOs, and
 * notify IMChangesNotifier observers or send in-app broadcasts. After a connection, each chat
 * advances through fetching states via fetchMessages, the fetch callbacks, markChatAsReady and
 * getOtherChats, while static counters decide whether incoming work is queued and when the
 * background service stops.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.zalteria.sdk.android.ZKAvatarUpdateListener;
import com.zalteria.sdk.android.ZKBadgeInfoOfIM;
import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZKCallbacks.ZKCallBack;
import com.zalteria.sdk.android.ZKCallbacks.ZKGenericStatusCallback;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKChat.ZKChatFetchingState;
import com.zalteria.sdk.android.ZKChat.ZKChatState;
import com.zalteria.sdk.android.ZKChat.ZKChatType;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKFileTransferListener;
import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessage.ZKAttachmentType;
import com.zalteria.sdk.android.ZKMessage.ZKMessageBuilder;
import com.zalteria.sdk.android.ZKMessage.ZKMessageSenderType;
import com.zalteria.sdk.android.ZKMessage.ZKMessageState;
import com.zalteria.sdk.android.ZKMessage.ZKMessageType;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZKReturnCode;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.chat.ZKChatQuery;
import com.zalteria.sdk.android.internal.backup.ExportManager;
import com.zalteria.sdk.android.internal.backup.ImportManager;
import com.zalteria.sdk.android.internal.block.BlockManager;
import com.zalteria.sdk.android.internal.block.BlockSyncListener;
import com.zalteria.sdk.android.internal.common.ContactsUtils;
import com.zalteria.sdk.android.internal.common.InAppBroadcastHelper;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.model.XmppContainer;
import com.zalteria.sdk.android.internal.common.model.XmppContainer.XmppContainerEnum;
import com.zalteria.sdk.android.internal.common.util.BaseConv;
import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.common.util.ImageCompresser;
import com.zalteria.sdk.android.internal.common.util.ImageUtil;
import com.zalteria.sdk.android.internal.common.util.MessageDump;
import com.zalteria.sdk.android.internal.common.util.TelephonyUtil;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.common.util.ZKMessageThreadPool;
import com.zalteria.sdk.android.internal.common.util.ZalteriaThreadPool;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2.BlockResponse;
import com.zalteria.sdk.android.internal.im.AttachmentSyncListener;
import com.zalteria.sdk.android.internal.im.AvatarImageCache;
import com.zalteria.sdk.android.internal.im.AvatarSyncListener;
import com.zalteria.sdk.android.internal.im.IMChangesNotifier;
import com.zalteria.sdk.android.internal.im.IMConnectionChangesNotifier;
import com.zalteria.sdk.android.internal.im.IMLoadMoreNotifier;
import com.zalteria.sdk.android.internal.im.IMParticipantInfoDAO;
import com.zalteria.sdk.android.internal.im.IMTypingCacher;
import com.zalteria.sdk.android.internal.im.MessageRunnable;
import com.zalteria.sdk.android.internal.im.MessageStatusRunnable;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.im.ZKIMProcessHandler;
import com.zalteria.sdk.android.internal.im.ZKMessageImpl;
import com.zalteria.sdk.android.internal.main.ZKFileTransferManager.Category;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO.ContactImageQueue;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO.BriefChatInfo;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.helper.LatestArchiveIdHelper;
import com.zalteria.sdk.android.internal.main.query.ZKChatQueryImpl;
import com.zalteria.sdk.android.internal.media.GroupAvatarHandler;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;
import com.zalteria.sdk.android.internal.service.sip.ZKSipManager;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.NoSuchPaddingException;

/**
 * All state lives in this single instance plus static fields; clearInstance drops both, and the
 * next getInstance builds a new instance with empty caches, counters and lists.
 */
public final class ZKIMManagerImpl implements ZKIMManager {

    private static final int DEFAULT_ALL_MESSAGES_COUNT = 0;

    /**
     * Created lazily by getInstance and set to null by clearInstance; volatile so a reset made on
     * one thread is seen by the others.
     */
    private static volatile ZKIMManagerImpl mInstance = null;
    /**
     * Chat ids reported created by the server, each mapped to the SystemClock.elapsedRealtime
     * value when it was recorded. innerUpdateToCachedChatsList keeps at most CACHED_CHATS_SIZE
     * entries by evicting the oldest, and tempIsChatCreated reads it; both lock on the map itself
     * because the callbacks can run on different threads.
     */
    private final HashMap<String, Long> mCachedCreatedChatIds = new HashMap<String, Long>(CACHED_CHATS_SIZE);
    private final IMChatDAO mChatDAO;
    private final IMChangesNotifier mImChangesNotifier;

    /**
     * True only after startIMService got a successful start from JNIBridge; stopIMService clears
     * it and uses it to decide whether JNIBridge must be told to stop.
     */
    private boolean isServiceStarted;
    /**
     * Cache from a recipients string to the id of the profile that owns that number, filled on the
     * thread pool in onMessageReceived so ProfileDAO is queried once per recipients value; a
     * concurrent map because several pool threads can read and write it, and clearInstance
     * replaces it.
     */
    public static Map<String, String> mProfileRecipientMap = new ConcurrentHashMap<String, String>();

    /**
     * XMPP domain read from the stored container in onXMPPConnected; onMessageStateChanged ignores
     * any state other than Sent coming from this sender for a known message. Null until the first
     * connection.
     */
    private String mDomainName;
    /**
     * Set only by updateXmppConnectionState and returned by hasIMConnection; most paths that would
     * call JNIBridge check it first and return quietly when it is false.
     */
    private boolean mIsXMPPConnected;

    /**
     * Guards against firing IMConnectionChangesNotifier.initializationStarted twice;
     * startFreshInstall and onXMPPConnected both set it.
     */
    private boolean isStartMessagesSent = false;
    /**
     * Set once the end-of-initialization notification has been sent, so a first-time session
     * reports the end only once.
     */
    private boolean isEndMessagesSent = false;
    /**
     * Sticky: becomes true on the first connection and is not reset within this instance;
     * hasIMConnectedEarlier reports it.
     */
    private boolean isConnectedEarlier = false;

    /**
     * Primary key of the chat the UI has open, or -1 when none. Incoming messages for this chat
     * skip badge broadcasts, and edits to it push per-message updates to observers.
     */
    private long mCurrentOpenChat = -1;

    /**
     * Static so it survives clearInstance; while true, sendDeliveryReceipt and
     * updateDeliveredState send no receipts. Set by processIMLogOut and updateLogOutProcessing.
     */
    private static boolean isLogOutProcessing = false;
    /**
     * Cached copy of IMChatDAO.getTotalLoadingChats, refreshed at each step of the fetch chain.
     * Zero means no chat is still loading, which is when the latest archive id may be saved and
     * the background service may be stopped.
     */
    private static int mLoadingChatCount = 0;
    /**
     * Ids of group chats created here through composeChatWithParticipants, checked by
     * isFullFetchedChat; getInstance and clearInstance replace it with a new empty list.
     */
    private static ArrayList<String> mFullFetchedChatList = new ArrayList<String>();
    /**
     * Upper bound for mCachedCreatedChatIds; also used as that map's initial capacity.
     */
    private static final int CACHED_CHATS_SIZE = 8;
    /**
     * Number of chats still waiting for reinstallation while IM initialization runs. While it is
     * above zero, onMessageReceived and onMessageStateChanged hand work to ZKMessageThreadPool
     * runnables instead of storing it directly; checkIfAllChatsHaveCompletedInstallation sets it
     * back to zero when nothing is pending.
     */
    private static int totalPendingChat = 0;
    /**
     * Receipt de-duplication table keyed by sender, message id and state joined with underscores,
     * for example "4412_m1_3", holding the timestamp of the receipt kept for that key.
     */
    private static ConcurrentHashMap<String, Double> MSG_STATE_HASHMAP = new ConcurrentHashMap<String, Double>();

    /**
     * Single-shot timers. Each scheduling method cancels its previous timer before making a new
     * one, so a burst of calls ends in one delayed task from the last call: imKillTimer for
     * stopping the service, waitingIMTimer for the installation check, and the SMS and voicemail
     * timers for badge broadcasts.
     */
    private Timer imKillTimer;
    private Timer waitingIMTimer;
    private Timer waitingSMSTimer;
    private Timer waitingTimer;
    private Timer waitingVoiceMailTimer;

    private final static String TAG = "ZKIMManagerImpl";

    private static final boolean DBG = false;

    /**
     * Delay in milliseconds before an SMS or voicemail badge broadcast is sent, so a burst of
     * incoming messages results in one broadcast.
     */
    private static final int DEFAULT_DELAYED_BROADCAST_TIME = 1500;

    /**
     * Private so instances come only from getInstance; the DAO and notifier singletons are
     * captured once here and used for the life of the instance.
     */
    private ZKIMManagerImpl() {
        super();
        mChatDAO = IMChatDAO.getInstance();
        mImChangesNotifier = IMChangesNotifier.getInstance();
    }

    /**
     * Stores a local system notice, such as a group description change, by sending it through
     * onMessageReceived as a Received message with the System sender type and IM chat type, so it
     * takes the same queued or direct storage path as server messages. No delivery receipt is
     * requested because that argument is false.
     */
    private void addSystemMessage(String chatId, String archiveId, String reason, double deliveryTimestamp) {

        // The MD5 of a random UUID gives each notice its own message id, so
        // IMMessageDAO.isAlreadyExists in updateMessage does not treat two notices as one message.
        String msgId = SimpleCrypto.md5(UUID.randomUUID().toString());

        onMessageReceived(chatId, true, msgId, archiveId, reason, "",
                ZKMessageState.Received.ordinal(), ZKMessageSenderType.System.ordinal(), "",
                deliveryTimestamp, 0d, 0d, 0d, 0d, "", "",
                false, false, -1, 0, "", "", "", String.valueOf(ZKChatType.IM.ordinal()), false, -1, "", "");
    }

    /**
     * Sends a block request to the web API on a new thread, so the caller returns before the
     * result is known.
     */
    private void blockNumberInVykeServer(final String blockingNumber) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BlockResponse response = WebApiClientV2.addBlockedNumber(blockingNumber);
                // A null response leaves local data unchanged and no listener is told; the row
                // keeps whatever state the caller set.
                if (null == response) {
                    return;
                }
                // Only a success moves the number to Blocked. Whether the number is an app contact
                // is stored first, because only app contacts are also blocked over the IM
                // connection, and then only while that connection is up.
                if (response.isSuccess) {
                    BlockManager.getInstance().updateAppContact(blockingNumber, response.isAppContact);
                    if (response.isAppContact && hasIMConnection()) {
                        JNIBridge.getBridge().blockUser(blockingNumber);
                    }
                    BlockManager.getInstance().updateBlockVNStatus(blockingNumber, BlockState.Blocked);
                    // Listeners receive the number with a leading plus, while
                    // remoteBlockUserPhoneNumber stores it with plus signs stripped.
                    BlockSyncListener.getInstance().blockStatusChanged("+" + blockingNumber, true);
                }
            }
        }).start();
    }

    /**
     * Asks the server for the block list once per install: the persisted flag is written right
     * after the request is issued, so later calls do nothing.
     */
    private void checkRequestBlock() {
        boolean isRequestBlocklistTriggered = SettingsManager.getInstance().fetchBoolean("is_request_blocklist_called");
        if (!isRequestBlocklistTriggered) {
            JNIBridge.getBridge().requestBlocklist();
            SettingsManager.getInstance().commitBoolean("is_request_blocklist_called", true);
        }
    }

    /**
     * Resets the static state so a later getInstance starts clean: the instance, the loading
     * counter, the full-fetched list, the receipt table, the pending-chat counter and the profile
     * cache, then calls JNIBridge.clearCustomMessageReceivedId. isLogOutProcessing is static but
     * is not reset here.
     */
    static void clearInstance() {
        mInstance = null;
        mLoadingChatCount = 0;
        mFullFetchedChatList = new ArrayList<String>();
        MSG_STATE_HASHMAP = new ConcurrentHashMap<String, Double>();
        totalPendingChat = 0;
        mProfileRecipientMap = new ConcurrentHashMap<String, String>();
        JNIBridge.clearCustomMessageReceivedId();
    }

    /**
     * Creates a server group chat for already filtered participants and stores it locally in the
     * Creating state; onChatCreated later moves the row to Created and resends messages queued
     * meanwhile. Returns -1 when disconnected, otherwise the primary key from
     * IMChatDAO.createChat.
     */
    private long createGroupChat(List<ZKParticipant> broadcastIds) {

        if (!hasIMConnection()) {
            return -1;
        }

        // Each number is normalized to a leading plus form twice: once into the array sent through
        // JNIBridge and once into a comma-joined string stored on the row. For participants a and
        // b the stored string is "+a,+b".
        String[] participants = new String[broadcastIds.size()];
        int index = 0;
        String participantsString = "";

        for (; index < broadcastIds.size(); ++index) {
            final ZKParticipant item = broadcastIds.get(index);
            participants[index] = ZKPhoneNumberUtil.toLeadingPlusFormat(item.getMobileNumber());
            if (index != 0) {
                participantsString = participantsString + ",";
            }
            participantsString = participantsString + ZKPhoneNumberUtil.toLeadingPlusFormat(item.getMobileNumber());

        }

        // The local row is keyed by whatever id JNIBridge.createGroupChat returns.
        final String chatId = JNIBridge.getBridge().createGroupChat(participants);

        return mChatDAO.createChat(participantsString, chatId, "", true,
                ZKChatState.Creating);
    }

    /**
     * Builds a half-group chat, a local chat of type HalfGroup that is not flagged as a group, and
     * records every participant as a Member in IMParticipantInfoDAO under the new primary key.
     * Unlike createGroupChat there is no connection check here; composeHalfGroupChat performs it
     * before calling.
     */
    private long createHalfGroupChat(List<ZKParticipant> broadcastIds) {

        String[] participants = new String[broadcastIds.size()];
        int index = 0;
        String participantsString = "";

        for (; index < broadcastIds.size(); ++index) {
            final ZKParticipant item = broadcastIds.get(index);
            participants[index] = ZKPhoneNumberUtil.toLeadingPlusFormat(item.getMobileNumber());
            if (index != 0) {
                participantsString = participantsString + ",";
            }
            participantsString = participantsString + ZKPhoneNumberUtil.toLeadingPlusFormat(item.getMobileNumber());
        }

        final String chatId = JNIBridge.getBridge().createHalfChatId(participants);

        // The returned primary key is what the participant rows below are attached to, so the chat
        // row must be written before them.
        long halfGroupPk = mChatDAO.createChat(participantsString, chatId, "", false,
                ZKChatState.Creating, ZKChatType.HalfGroup, "");

        for (index = 0; index < broadcastIds.size(); ++index) {
            final ZKParticipant item = broadcastIds.get(index);

            IMParticipantInfoDAO.getInstance().addOrUpdateParticipant(halfGroupPk,
                    ZKPhoneNumberUtil.toLeadingPlusFormat(item.getMobileNumber()),
                    ZKParticipant.ZKChatAffiliation.Member.ordinal());
        }

        return halfGroupPk;
    }

    /**
     * Turns a server timestamp into the string form the status tables store: non-positive values
     * give an empty string, others are truncated to whole units, so 1700000000123.9 becomes
     * "1700000000123".
     */
    private String createTimeStamp(double timestamp) {

        String deliveredTS = "";
        if (timestamp > 0) {
            long timeSt = (long) Double.parseDouble(String.valueOf(timestamp));
            deliveredTS = String.valueOf(timeSt);
        }

        return deliveredTS;
    }

    /**
     * Advances one chat by one step of its fetch sequence. For a group the step depends on the
     * stored state: Initialized requests participants, ParticipantsFetched requests the room
     * configuration, and ConfigurationFetched or MessagesFetched requests archived messages; other
     * states do nothing. The answers come back through onParticipantsFetchedCompleted,
     * onRoomConfigurationReceived and onMessagesFetchedForChat, which call the next step.
     */
    private void fetchMessages(ZKChatImpl chat) {
        if (null == chat) {
            return;
        }

        if (!hasIMConnection()) {
            return;
        }

        // Refreshed before any request so getLoadingChatCount reflects the database while this
        // chat is being fetched.
        mLoadingChatCount = IMChatDAO.getInstance().getTotalLoadingChats();

        if (chat.isGroupChat()) {
            if (chat.getChatFetchingStateLocal() == ZKChatFetchingState.Initialized) {
                ZKIMProcessHandler.getInstance().getRoomParticipants(chat.getChatID());
            } else if (chat.getChatFetchingStateLocal() == ZKChatFetchingState.ParticipantsFetched) {
                ZKIMProcessHandler.getInstance().getRoomConfiguration(chat.getChatID());
            } else if (chat.getChatFetchingStateLocal() == ZKChatFetchingState.ConfigurationFetched || chat.getChatFetchingStateLocal() == ZKChatFetchingState.MessagesFetched) {
                ZKIMProcessHandler.getInstance().requestArchiveMessages(null, true, chat.getChatID(),
                        ZKConfigHelper.getInstance().getArchiveMessageFetchAccount(true));
            }
        } else {
            // A one-to-one chat has no participant or configuration steps: any state declared
            // before Ready goes straight to an archive request, and a chat already Ready is
            // finished at once through markChatAsReady, which then moves on to the next chat.
            if (chat.getChatFetchingStateLocal().ordinal() < ZKChatFetchingState.Ready.ordinal()) {
                ZKIMProcessHandler.getInstance().requestArchiveMessages(null, false,
                        chat.getChatID(), ZKConfigHelper.getInstance().getArchiveMessageFetchAccount(false));
            } else {

                markChatAsReady(chat, "");
            }
        }
    }

    /**
     * Resends, two seconds later on a Timer thread, every message still in the Sending state for
     * the given chat. Called when a group chat created here is confirmed, so messages written
     * while it was Creating go out; passing true makes sendMessage keep a new creation time and
     * store it.
     */
    private void fireResendSendingMessagesForChat(final long pkId) {
        final TimerTask timerTaskObj = new TimerTask() {
            public void run() {
                final IMMessageDAO messageDAO = IMMessageDAO.getInstance();
                final ArrayList<ZKMessageImpl> failedMessageList = messageDAO.getAllSendingMessagesForChatId(pkId);

                if (null != failedMessageList && failedMessageList.size() > 0) {
                    for (final ZKMessageImpl msg : failedMessageList) {

                        sendMessage(msg, msg.getMessageId(), true);
                    }
                }
            }
        };

        // A new Timer per call; calls for different chats do not cancel each other.
        final Timer messageResendTimer = new Timer();

        messageResendTimer.schedule(timerTaskObj, 2000l);
    }

    /**
     * Package-level accessor used by the kill timer task, which re-reads the count when it fires
     * rather than trusting the value seen when it was scheduled.
     */
    static int readLoadingChatCount() {
        return mLoadingChatCount;
    }

    /**
     * Maps the chat type string of an incoming message to ZKChatType, ignoring case and
     * surrounding spaces. Empty, null and unknown values and "chat" all give IM; only "sms" and
     * "voicemail" select other types, so HalfGroup is never returned here.
     */
    public static ZKChatType getChatType(final String chatType) {
        if (TextUtils.isEmpty(chatType)) {
            return ZKChatType.IM;
        } else if ("chat".equalsIgnoreCase(chatType.trim())) {
            return ZKChatType.IM;
        } else if ("sms".equalsIgnoreCase(chatType.trim())) {
            return ZKChatType.SMS;

        } else if ("voicemail".equalsIgnoreCase(chatType.trim())) {
            return ZKChatType.VoiceMail;
        } else {
            return ZKChatType.IM;
        }
    }

    /**
     * Creates the instance on first use and at the same time resets the static list, the pending
     * counter and the receipt table, so state left from a cleared instance does not carry into the
     * new one.
     */
    public static ZKIMManagerImpl getInstance() {
        if (null == mInstance) {
            mInstance = new ZKIMManagerImpl();
            mFullFetchedChatList = new ArrayList<String>();
            totalPendingChat = 0;
            MSG_STATE_HASHMAP = new ConcurrentHashMap<String, Double>();
        }
        return mInstance;
    }

    public static int getLoadingChatCount() {
        return mLoadingChatCount;
    }

    /**
     * Continues the fetch chain after one chat has finished or been skipped. It first checks
     * whether reinstallation is complete, then fetches the next chat that has not completed it.
     * When none is left it refreshes the loading count; with nothing loading it saves archiveId as
     * the latest (unless initialization is running or archiveId is null) and, if the app is in the
     * background, schedules the service to stop.
     */
    private void getOtherChats(String archiveId) {
        checkIfAllChatsHaveCompletedInstallation();

        final ZKChatImpl nextChat;
        nextChat = IMChatDAO.getInstance().getChatWhichHasNotCompletedReInstallation();

        if (nextChat != null) {
            fetchMessages(nextChat);
        } else {
            mLoadingChatCount = IMChatDAO.getInstance().getTotalLoadingChats();

            if (null != archiveId && mLoadingChatCount == 0) {
                if (!ZKIMProcessHandler.getInstance().isIMInitializationInProgress()) {
                    LatestArchiveIdHelper.updateArchiveIdIfNeededNew(archiveId);
                }
            }

            if (mLoadingChatCount == 0 && !InnerZalteriaSDK.isAppInForeground()) {
                killBackgroundServiceWithDelay();
            }
        }
    }

    /**
     * Folder holding plain thumbnails decoded or decrypted for display.
     */
    private String getTempThumbnailFolder() {
        return ZKFileStorage.getTempEncAttachmentThumbnailFolder();
    }

    /**
     * Checks that a file resolves under the folder before anything is deleted there. Canonical
     * paths resolve ".." segments, and the appended separator stops a sibling such as /a/bc
     * matching the folder /a/b. An IOException answers false, so the caller leaves the file alone.
     */
    private static boolean isInsideFolder(final File folder, final File file) {
        try {
            final String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Records a chat id with the current elapsedRealtime. When the map already holds
     * CACHED_CHATS_SIZE entries, the entry with the smallest time is removed first, so with eight
     * entries at times 10 to 80 the one at 10 goes; at capacity this happens even when chatId is
     * already present. elapsedRealtime is monotonic, so wall-clock changes do not alter the order.
     * Re-adding an id replaces its time.
     */
    private void innerUpdateToCachedChatsList(final String chatId) {
        synchronized (mCachedCreatedChatIds) {
            if (mCachedCreatedChatIds.size() >= CACHED_CHATS_SIZE) {

                long oldestTS = Long.MAX_VALUE;
                String olddestChatid = null;

                for (final Map.Entry<String, Long> entry : mCachedCreatedChatIds.entrySet()) {
                    final String currentKey = entry.getKey();
                    final long currentElapsedRealTime = entry.getValue();
                    if (currentElapsedRealTime < oldestTS) {
                        olddestChatid = currentKey;
                        oldestTS = currentElapsedRealTime;
                    }
                }

                if (null != olddestChatid) {
                    mCachedCreatedChatIds.remove(olddestChatid);
                }
            }

            final long elapsedRealtime = SystemClock.elapsedRealtime();

            mCachedCreatedChatIds.put(chatId, elapsedRealtime);
        }
    }

    /**
     * Stops the background service two seconds from now if, at that moment, no chat is loading and
     * the app is in the background. Synchronized because several callbacks call it; each call
     * cancels the pending timer, so only the last request in a burst can fire.
     */
    private synchronized void killBackgroundServiceWithDelay() {

        if (null != imKillTimer) {
            imKillTimer.cancel();
            imKillTimer = null;
        }

        imKillTimer = new Timer();

        final TimerTask pendingTask = new TimerTask() {

            @Override
            public void run() {

                // Both conditions are read again when the task runs, because a chat may have
                // started loading or the app may have come to the foreground during the delay.
                if (ZKIMManagerImpl.readLoadingChatCount() == 0 && !InnerZalteriaSDK.isAppInForeground()) {
                    InnerZalteriaSDK.killZalteriaService();
                }

            }
        };

        if (null != imKillTimer) {
            imKillTimer.schedule(pendingTask, 2000);
        }

    }

    /**
     * Marks a chat Ready and moves the chain on. The previous state is read before the update,
     * since it decides whether load-more observers must hear that a Paginating request ended. When
     * this was the last loading chat and initialization is over, a non-empty archiveId is stored
     * as the chat's latest archive id. getOtherChats then picks the next chat, so each completion
     * triggers the following fetch.
     */
    private void markChatAsReady(ZKChatImpl chat, String archiveId) {
        ZKChatFetchingState chatFetchingState = chat.getChatFetchingStateLocal();
        IMChatDAO.getInstance().updateFetchingState(chat.getChatId(), ZKChatFetchingState.Ready);

        mLoadingChatCount = IMChatDAO.getInstance().getTotalLoadingChats();
        if (mLoadingChatCount == 0) {
            if (!ZKIMProcessHandler.getInstance().isIMInitializationInProgress()) {
                if (!TextUtils.isEmpty(archiveId)) {
                    IMChatDAO.getInstance().updateLatestArchiveId(chat.getChatID(), archiveId);
                }
            }
        }

        if (chatFetchingState == ZKChatFetchingState.Paginating) {
            IMLoadMoreNotifier.getInstance().notifyChatDataObservers(chat.getChatId());
        }

        getOtherChats(archiveId);
    }

    /**
     * Retries group avatar uploads that failed earlier. The image id is the file name between the
     * last slash and the last four characters of the queue URL, so "/dir/abc.xyz" gives "abc"; the
     * original image is decrypted from the profile image store under that id plus the image
     * extension. Items whose decryption yields null are skipped.
     */
    public static void retryAllFailedGroupChatUpload() {
        final ArrayList<ContactImageQueue> list = ContactImageQueueDAO.getInstance().getAllFailedItems(ContactImageQueueDAO.GROUP_CHAT_AVATAR_UPLOAD);

        if (null != list) {
            for (ContactImageQueue queueItem : list) {
                final String fileName = queueItem.imageUrl;
                final String imageId = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length() - 4);
                final String extension = ZKFileUtil.getFileExtension(ZKAttachmentType.IMAGE);

                final String originalImageFileName = imageId + extension;

                final String originalImagePath = ProfileImageHandler.getInstance().decryptImage(originalImageFileName, Category.ProfileImage);
                if (originalImagePath == null) {
                    continue;
                }

                ZKAmazonS3Manager.getInstance().uploadGroupChatAvatar(
                        Uri.fromFile(new File(fileName)),
                        Uri.fromFile(new File(originalImagePath)),
                        imageId, queueItem.phoneNumber);

            }
        }
    }

    /**
     * Sends the IM badge broadcast at once; unlike the SMS and voicemail variants, no timer or
     * delay is involved.
     */
    private void sendDelayBroadCast() {
        sendNewMessageBroadcast();
    }

    /**
     * Debounces the SMS badge broadcast: each call cancels the pending one and schedules a new one
     * 1500 ms later, so three messages 200 ms apart produce one broadcast about 1.5 s after the
     * third. Only the profile id of the last call is sent.
     */
    private void sendDelayBroadCastForSMS(final String profileId) {
        if (null != waitingSMSTimer) {
            waitingSMSTimer.cancel();
            waitingSMSTimer = null;
        }

        waitingSMSTimer = new Timer();

        final TimerTask smsTimerTask = new TimerTask() {
            @Override
            public void run() {

                sendNewMsgBroadcast(profileId);
            }
        };

        waitingSMSTimer.schedule(smsTimerTask, DEFAULT_DELAYED_BROADCAST_TIME);

    }

    /**
     * Same debounce as the SMS variant, with its own timer, for voicemail badges.
     */
    private void sendDelayBroadCastForVoiceMail(final String profileId) {
        if (null != waitingVoiceMailTimer) {
            waitingVoiceMailTimer.cancel();
            waitingVoiceMailTimer = null;
        }

        waitingVoiceMailTimer = new Timer();

        final TimerTask waitingVoiceMailTimerTask = new TimerTask() {
            @Override
            public void run() {
                sendNewVMBroadcast(profileId);
            }
        };

        waitingVoiceMailTimer.schedule(waitingVoiceMailTimerTask, DEFAULT_DELAYED_BROADCAST_TIME);

    }

    /**
     * Runs checkIfAllChatsHaveCompletedInstallation two seconds after onResendMessages, on a timer
     * that a later call cancels and replaces.
     */
    private void sendDelayCompletedInstallationCheck() {
        if (null != waitingIMTimer) {
            waitingIMTimer.cancel();
            waitingIMTimer = null;
        }

        waitingIMTimer = new Timer();

        final TimerTask smsTimerTask = new TimerTask() {
            @Override
            public void run() {
                checkIfAllChatsHaveCompletedInstallation();
            }
        };

        waitingIMTimer.schedule(smsTimerTask, 2000);

    }

    /**
     * Sends a delivery receipt for an incoming message. Plus signs are removed from the sender, so
     * "+4412" goes out as "4412"; nothing is sent while disconnected or while logout is in
     * progress.
     */
    private void sendDeliveryReceipt(String sender,
                                     String msgId, String chatId, boolean isGroupChat, String archiveId) {
        String sendPhone = "";
        if (!TextUtils.isEmpty(sender)) {
            sendPhone = sender.replace("+", "");
        }
        if (hasIMConnection() && !isLogOutProcessing) {
            JNIBridge.getBridge().sendDeliveryReceipt(msgId, chatId, sendPhone, isGroupChat, archiveId);
        }
    }

    /**
     * Broadcasts an SMS badge change inside the app, carrying the profile id under
     * PARAM_BROADCAST_SMS_PROFILE.
     */
    private void sendNewMsgBroadcast(final String profileId) {
        final Intent intent = new Intent();
        intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
        intent.putExtra("PARAM_BROADCAST_SMS_PROFILE", profileId);
        intent.putExtra("broadcastType", (Parcelable) ZKBroadcast.ZKBroadcastType.SMSBadgesChanged);
        InAppBroadcastHelper.sendInAppBroadcast(ZalteriaSDK.getApplicationContext(), intent);
    }

    /**
     * Voicemail counterpart; it reuses the same profile extra key as the SMS broadcast and differs
     * only in broadcast type.
     */
    private void sendNewVMBroadcast(final String profileId) {
        final Intent intent = new Intent();
        intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
        intent.putExtra("PARAM_BROADCAST_SMS_PROFILE", profileId);
        intent.putExtra("broadcastType", (Parcelable) ZKBroadcast.ZKBroadcastType.VoiceMailBadgesChanged);
        InAppBroadcastHelper.sendInAppBroadcast(ZalteriaSDK.getApplicationContext(), intent);
    }

    /**
     * Appends without a duplicate check; isFullFetchedChat only tests membership, so duplicates
     * make no difference there.
     */
    private void setFullFetchedChatList(String chatId) {
        mFullFetchedChatList.add(chatId);
    }

    /**
     * Builds the body of a local system notice for a group change and stores it through
     * onMessageReceived. A chat name wins over a number: a name gives "CHANGE_<name>", else a
     * number gives "JOIN_<number>" or "LEAVE_<number>" by addParticipant. With neither, or with an
     * empty chat id, nothing is stored. The archive id is passed on unchanged.
     */
    private void simulateReceiveMessageForChatUpdated(String chatId, String chatName, String phoneNumber,
                                                      boolean addParticipant, double timestamp, String archiveId) {
        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        final String msgId = SimpleCrypto.md5(UUID.randomUUID().toString());

        String reason = "";
        if (!TextUtils.isEmpty(chatName)) {
            reason = "CHANGE_" + chatName;
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            reason = (addParticipant ? "JOIN_" : "LEAVE_") + phoneNumber;
        } else {
            return;
        }

        onMessageReceived(chatId, true, msgId, archiveId, reason, "",
                ZKMessageState.Received.ordinal(), ZKMessageSenderType.System.ordinal(), "",
                timestamp, 0d, 0d, 0d, 0d, "", "",
                false, false, -1, 0, "", "", "", String.valueOf(ZKChatType.IM.ordinal()), false, -1, "", "");
    }

    /**
     * Starts a first full archive sync. The initial-sync flag is saved before the connection
     * check, so syncAllInitialArchive will not call this again even when it returns early while
     * disconnected, having only set the is_not_first_time_xmpp_connected flag. Otherwise it marks
     * initialization started, asks for updated archives with no seed, copies the number of pending
     * chats into totalPendingChat so incoming messages get queued, and announces the start.
     */
    private void startFreshInstall() {
        SettingsManager.getInstance().commitBoolean("is_inital_synced", true);
        if (!mIsXMPPConnected) {
            SettingsManager.getInstance().commitBoolean("is_not_first_time_xmpp_connected", true);
            return;
        }
        ZKIMProcessHandler.getInstance().markIMInitializationAsStarted(true);
        ZKIMProcessHandler.getInstance().getUpdatedArchives(null);

        final ArrayList<ZKChat> pendingInstallationChats = IMChatDAO.getInstance().getReInstallationPendingChats();

        // An empty pending list leaves totalPendingChat at its current value instead of resetting
        // it.
        if (null != pendingInstallationChats && pendingInstallationChats.size() > 0) {
            totalPendingChat = pendingInstallationChats.size();
        }

        IMConnectionChangesNotifier.getInstance().initializationStarted();
        isStartMessagesSent = true;
    }

    /**
     * Sends an unblock request to the web API on a new thread; the synchronized modifier covers
     * only starting the thread. Only a true result moves the number to UnBlocked and notifies
     * listeners; otherwise the row keeps the state the caller set.
     */
    private synchronized void unBlockNumberInVykeServer(final String blockedNumber) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (WebApiClientV2.removedBlockedNumber(blockedNumber)) {
                    BlockManager.getInstance().updateBlockVNStatus(blockedNumber, BlockState.UnBlocked);
                    BlockSyncListener.getInstance().blockStatusChanged("+" + blockedNumber, false);
                }
            }
        }).start();
    }

    /**
     * Stores a Delivered or Acknowledged receipt for a group or broadcast message through
     * IMMessageDAO.updateMessageStatus. The recorded time is System.currentTimeMillis() rather
     * than the timestamp argument, and the last argument is true only for one-to-one chats.
     */
    private void updateDeliveryAndAck(String from, String msgId,
                                      String archiveId, String timestamp, int state,
                                      boolean isGroupChat, long chatIdPK) {

        final ZKMessageImpl messageObj = IMMessageDAO.getInstance().getMessageById(msgId);
        final IMChatDAO chatDAOInstance = IMChatDAO.getInstance();
        final String chatId = chatDAOInstance.getChatIdByPK(chatIdPK);
        IMMessageDAO.getInstance().updateMessageStatus(from, chatId, messageObj,
                state, String.valueOf(System.currentTimeMillis()), !isGroupChat);

    }

    /**
     * Delegates to updateMsgCreatedBeforeCutoffTime for the chat being opened.
     */
    private void updateMessgeStatus(long chatIdPk) {
        IMMessageDAO.getInstance().updateMsgCreatedBeforeCutoffTime(chatIdPk);
    }

    /**
     * Short form that always updates the message row as well as adding the status row.
     */
    private void updateNormalMessage(String from, String msgId,
                                     String archivedId, String timestamp, int state, long chatIdPK) {
        updateNormalMessage(from, msgId, archivedId, timestamp, state, chatIdPK, true);
    }

    /**
     * Normalizes a typing event and forwards it. The chat id keeps only the part before "@", so
     * "abc@host" becomes "abc"; the sender keeps only the part before "%" and gains a plus, so
     * "4412%p1" becomes "+4412". Observers are told first, then IMTypingCacher is updated so
     * registerChatChangedCallback can replay who is typing to a listener added later.
     */
    private void updateTypingStatus(String chatId, String from, boolean isTyping) {

        if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(from)) {
            return;
        }

        if (chatId.contains("@")) {
            chatId = chatId.substring(0, chatId.indexOf("@"));
        }

        if (!TextUtils.isEmpty(from)) {

            if (from.contains("%")) {
                from = "+" + from.substring(0, from.indexOf("%"));
            } else {
                from = "+" + from;
            }
        }

        final long chatRecordId = mChatDAO.getIdUsingChatId(chatId, "");
        mImChangesNotifier.notifyComposingStateDataObservers(from, isTyping, chatRecordId);

        if (isTyping) {
            IMTypingCacher.getInstance().addTypingUser(chatRecordId, from);
        } else {
            IMTypingCacher.getInstance().removeTypingUser(chatRecordId, from);
        }
    }

    /**
     * Returns a new empty list for null or empty input, so callers can test isEmpty directly;
     * non-empty input is passed to ContactsUtils.filterParticipants.
     */
    private List<ZKParticipant> verifyEmptyAndSelfParticipants(final ArrayList<ZKParticipant> details) {
        if (details != null && !details.isEmpty()) {
            return ContactsUtils.filterParticipants(details);
        }
        return new ArrayList<ZKParticipant>(0);
    }

    /**
     * Public entry: blocks locally in the Blocking state and asks the web API, via
     * remoteBlockUserPhoneNumber with server calls on.
     */
    @Override
    public final boolean blockUserPhoneNumber(String number) {
        return remoteBlockUserPhoneNumber(number, true);
    }

    /**
     * Reports reinstallation progress or completion. It does nothing while disconnected. With no
     * pending chats it clears totalPendingChat so new messages are stored directly, sends the end
     * notification once, and schedules the service stop if the app is in the background. Otherwise
     * it counts pending chats not being deleted and, during initialization, reports that count and
     * stores it in totalPendingChat.
     */
    public final void checkIfAllChatsHaveCompletedInstallation() {

        if (!mIsXMPPConnected) {
            return;
        }
        final IMChatDAO chatDAOInstance = IMChatDAO.getInstance();
        final int totalReInstallationPendingChats = chatDAOInstance
                .getTotalReInstallationPendingChats();
        final boolean isIMInitializationInProgress = ZKIMProcessHandler.getInstance().isIMInitializationInProgress();
        if (totalReInstallationPendingChats == 0) {
            totalPendingChat = 0;

            // The end is reported while initialization is flagged as running, or on a first-time
            // run that has not yet sent it; MessageDump.dump runs before initialization is marked
            // finished.
            if (ZKIMProcessHandler.getInstance().isIMInitializationInProgress()
                    || (InnerZalteriaSDK.isFirstTime() && !isEndMessagesSent)) {

                MessageDump.getInstance().dump();

                ZKIMProcessHandler.getInstance().markIMInitializationAsStarted(false);
                IMConnectionChangesNotifier.getInstance().initializationIMEnd();

                isEndMessagesSent = true;
            }

            if (!InnerZalteriaSDK.isAppInForeground()) {
                killBackgroundServiceWithDelay();
            }

            return;
        }

        // Chats in the Deleting state are left out of progress: five pending chats with two being
        // deleted report 3.
        int totalOldChat = totalReInstallationPendingChats;
        final ArrayList<ZKChat> fullPendingChatList = chatDAOInstance.getReInstallationPendingChats();

        for (int pos = 0; pos < fullPendingChatList.size(); pos++) {
            ZKChat internalChat = fullPendingChatList.get(pos);
            if (internalChat.getChatState() == ZKChatState.Deleting) {
                totalOldChat--;
            }
        }

        // Uses the flag read before the pending count; outside initialization totalPendingChat is
        // not touched here.
        if (isIMInitializationInProgress) {
            totalPendingChat = totalOldChat;

            IMConnectionChangesNotifier.getInstance().initializationIMInProgress(
                    totalOldChat);
        }
    }

    /**
     * Resends one failed message. Text messages and attachments already uploaded are sent again at
     * once with a new creation time. An attachment not yet uploaded is re-uploaded from its
     * original file after both the message and its status are set to AttachmentLoading; no send
     * happens here in that case. Returns 0 when a resend or upload started, or -3 when the
     * original file path is empty or the file no longer exists.
     */
    public final int checkTheMessageAndResend(final ZKMessageImpl msg, String messageId) {
        // sending the message
        if (msg.getAttachmentType() != ZKAttachmentType.NONE) {
            if (msg.isAttachmentUploaded()) {
                getInstance().sendMessage(msg, messageId, true);
            } else {
                final String filePathToReSend = msg.getOriginalFileToResent();
                if (TextUtils.isEmpty(filePathToReSend)) {
                    return -3;
                }

                final File f = new File(filePathToReSend);

                if (!f.exists()) {
                    return -3;
                }

                final Uri uri = Uri.fromFile(f);

                IMMessageDAO.getInstance().updateMessage(messageId,
                        ZKMessageState.AttachmentLoading.ordinal());
                IMMessageStatusDAO.getInstance().updateMessageStatus(messageId,
                        ZKMessageState.AttachmentLoading.ordinal());
                ZKAmazonS3Manager.getInstance().uploadAttachmentFile(uri, messageId, msg.needEncryption());
            }
        } else {
            getInstance().sendMessage(msg, messageId, true);
        }

        return 0;
    }

    /**
     * Stores a one-to-one chat whose participant and chat id are the given id with plus signs
     * removed, so "+4412" gives "4412". Returns -1 for an empty id; otherwise the value from
     * IMChatDAO.createChat. No connection is needed.
     */
    @Override
    public final long composeChatWithParticipantId(final String chatId) {

        if (TextUtils.isEmpty(chatId)) {
            return -1;
        }

        String uid = "";
        uid = chatId.replace("+", "");

        return mChatDAO.createChat(uid, uid, "", false, ZKChatState.Created);

    }

    /**
     * Composes a chat from a participant list and returns a chat primary key or a code: 100 for a
     * null list, -106 when the only participant is the user's own number, and -1 when filtering
     * leaves nobody or a group is needed while disconnected. One remaining participant gives a
     * local one-to-one chat; more give a server group chat.
     */
    @Override
    public final long composeChatWithParticipants(final ArrayList<ZKParticipant> broadcastIds) {
        if (broadcastIds == null) {
            return 100L;
        }

        // The own-number check runs both before and after filtering, so it applies whether the
        // single number is given directly or is the only one left.
        if (broadcastIds.size() == 1) {
            final String phoneNumber = broadcastIds.get(0).getMobileNumber();
            if (ZalteriaSDK.getAccountManager().isPhoneNumberUserOwned(phoneNumber)) {
                return -106L;
            }
        }

        final List<ZKParticipant> filteredResults = verifyEmptyAndSelfParticipants(broadcastIds);

        if (filteredResults == null || filteredResults.isEmpty()) {
            return -1L;
        }

        if (filteredResults.size() == 1) {
            final ZKParticipant participant = filteredResults.get(0);
            final String mobie = participant.getMobileNumber();
            if (ZalteriaSDK.getAccountManager().isPhoneNumberUserOwned(mobie)) {
                return -106L;
            }

            final String mobile = ZKPhoneNumberUtil.toLeadingPlusFormat(mobie);
            final String id = mobile.replace("+", "");
            // The display name is used as the chat name when present; otherwise the raw mobile
            // number, not the normalized one.
            final String chatName = participant.getDisplayName() == null || participant.getDisplayName().isEmpty() ? participant.getMobileNumber() : participant.getDisplayName();
            return mChatDAO.createChat(mobile, id, chatName, false, ZKChatState.Created);
        }

        if (!hasIMConnection()) {
            return -1L;
        }

        final String[] participants = new String[filteredResults.size()];
        int index = 0;
        String participantsString = "";

        for (; index < filteredResults.size(); ++index) {
            final ZKParticipant item = filteredResults.get(index);
            participants[index] = ZKPhoneNumberUtil.toLeadingPlusFormat(item.getMobileNumber());
            if (index != 0) {
                participantsString = participantsString + ",";
            }
            participantsString = participantsString + ZKPhoneNumberUtil.toLeadingPlusFormat(item.getMobileNumber());
        }

        // The group is recorded in mFullFetchedChatList and stored in the Creating state until
        // onChatCreated confirms it.
        final String chatId = JNIBridge.getBridge().createGroupChat(participants);
        final ZKAccountManagerImpl accountManager = ZKAccountManagerImpl.getInstance();
        accountManager.getRegisteredPhoneNumber();
        setFullFetchedChatList(chatId);
        return mChatDAO.createChat(null, chatId, "", true, ZKChatState.Creating);
    }

    /**
     * Like composeChatWithParticipantId but stored through createChatWithUserJID, with the state
     * passed as an ordinal.
     */
    @Override
    public final long composeChatWithUser(final String chatId) {

        if (TextUtils.isEmpty(chatId)) {
            return -1;
        }

        String uid = "";
        uid = chatId.replace("+", "");

        return mChatDAO.createChatWithUserJID(uid, uid, "",
                ZKChatState.Created.ordinal());
    }

    /**
     * Filters the participants and creates a group; returns -1 when nobody remains, and
     * createGroupChat returns -1 when disconnected.
     */
    @Override
    public final long composeGroupChatWithParticipants(
            final ArrayList<ZKParticipant> broadcastIds) {

        final List<ZKParticipant> filteredResults = verifyEmptyAndSelfParticipants(broadcastIds);

        if (filteredResults.isEmpty()) {
            return -1;
        }

        return createGroupChat(filteredResults);
    }

    /**
     * The connection is checked here because createHalfGroupChat does not check it itself.
     */
    @Override
    public final long composeHalfGroupChat(
            final ArrayList<ZKParticipant> broadcastIds) {

        if (!hasIMConnection()) {
            return -1;
        }

        final List<ZKParticipant> filteredResults = verifyEmptyAndSelfParticipants(broadcastIds);

        if (filteredResults.isEmpty()) {
            return -1;
        }

        return createHalfGroupChat(filteredResults);
    }

    /**
     * Delegates to ImageCompresser; threading and callback timing are decided by that class.
     */
    @Override
    public void compressImage(OnZKImageCompressListener onCompressListener, final String filePath, final int width) {
        new ImageCompresser(onCompressListener, filePath, width).compress();
    }

    /**
     * Deletes the local chat row found by server chat id and tells chat list observers only when a
     * row was actually removed.
     */
    final void deleteChat(final String chatId) {

        final IMChatDAO chatDAO = IMChatDAO.getInstance();

        final long chatPk = chatDAO.getIdUsingChatId(chatId, "");

        if (chatDAO.deleteChat(chatPk) > 0) {
            mImChangesNotifier.notifyChatListObservers();
        }
    }

    /**
     * Sends an edit, or a delete when isDeleted is true, for a stored message. A fresh builder is
     * filled from the stored message with the new body; a delete drops the attachment type. The
     * local row is set to Deleting or to edit index 1 before the JNIBridge call, and
     * notifyMessageEditedState later completes the change. All exceptions are swallowed.
     */
    public final void editOrDeleteMessage(ZKMessageImpl message, String messageId, String editedBody, boolean isDeleted) {
        try {
            final ZKMessageBuilder messageBuilder = new ZKMessageBuilder();
            messageBuilder.setBody(editedBody);

            if (message.getValidFor() > 0) {
                messageBuilder.setValidFor(message.getValidFor());
            }

            messageBuilder.setCustomField1(message.getCustomField1());
            messageBuilder.setDeliveryTS(message.getDeliveryTimestamp());

            // creationTimestamp is set to the current time by reflection; if any reflection step
            // fails, the builder keeps its own value.
            try {
                final Field field = ZKMessageBuilder.class.getDeclaredField("creationTimestamp");
                field.setDouble(messageBuilder, System.currentTimeMillis());
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            }

            // keep the stored creation time in line with the builder
            IMMessageDAO.getInstance().updateCreatedTime(message.getId(),
                    (long) messageBuilder.getCreatedTimeStamp());

            final String attachmentPreview = message.getAttachmentPreview();
            if (!TextUtils.isEmpty(attachmentPreview)) {
                messageBuilder.setAttachmentPreview(ImageUtil.readFile(attachmentPreview));
            }
            if (message.getAttachmentType() != ZKAttachmentType.NONE) {
                messageBuilder.setAttachmentType(message.getAttachmentType());
                messageBuilder.enableEncryption(message.needEncryption());
            }

            if (isDeleted) {
                messageBuilder.setAttachmentType(ZKAttachmentType.NONE);
            }

            if (message.hasLocationInfo()) {
                messageBuilder.setLat(message.getLatitude());
                messageBuilder.setLon(message.getLongitude());

                if (message.getAccuracy() != 0) {
                    messageBuilder.setHorizontalAccuracy(message.getAccuracy());
                }

                if (message.getAltitude() != 0) {
                    messageBuilder.setAltitude(message.getAltitude());
                }

            }

            final IMChatDAO chatDAOInstance = IMChatDAO.getInstance();
            final boolean isGroup = chatDAOInstance.isGroupChat(message.getChatId());
            final String chatId = chatDAOInstance.getChatIdByPK(message.getChatId());
            // Without a server chat id there is nothing to address the edit to, so the method
            // stops before touching the message row.
            if (TextUtils.isEmpty(chatId)) {
                return;
            }
            if (isDeleted) {
                IMMessageDAO.getInstance().updateDeleteMessage(messageId, messageBuilder.getBody(),
                        ZKMessageState.Deleting.ordinal(), null);
            } else {
                IMMessageDAO.getInstance().updateEditedMessage(messageId, messageBuilder.getBody(), 1,
                        null);
            }

            // Per-message observers are told only when this chat is open in the UI; the
            // last-message update below runs in every case.
            if (mCurrentOpenChat == message.getChatId()) {
                mImChangesNotifier.notifyChatListObservers();
                mImChangesNotifier.notifyChatDataObservers(IMMessageDAO.getInstance().getMessageById(messageId));
            }

            IMChatDAO.getInstance()
                    .updateLastMessageInChat(message.getChatId(), true, false);
            // A message without an archive id is edited with an empty archive id rather than null.
            final String archiveid = message.getArchiveId();
            final String archiveToEdit = TextUtils.isEmpty(archiveid) ? "" : archiveid;
            JNIBridge.getBridge().editMessage(chatId, messageId, archiveToEdit, isGroup, messageBuilder);
        } catch (Exception ex) {
            // no op
        }
    }

    /**
     * Runs the export on a new thread so the caller returns at once; progress and result go to
     * callBack.
     */
    @Override
    public void exportAllChats(final String exportPassword, final EnumSet<ExportAttachmentOption> exportOptions,
                               final long fromTs, final long toTs,
                               final ZKGenericStatusCallback<String, ZKExportStatus> callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ExportManager.getInstance().exportChats(exportPassword, exportOptions, fromTs, toTs, callBack);
            }
        }).start();
    }

    /**
     * Builds a message id as the MD5 of a name-based UUID made from the current millisecond time,
     * with the user's jid appended. Two calls in the same millisecond for the same jid return the
     * same id.
     */
    public String generateMessageId() {
        final SettingsManager settingsManager = SettingsManager
                .getInstance();
        final XmppContainer container = settingsManager.retrieveXmppContainer();

        final String jid = container.safeGetValue(XmppContainerEnum.jid).trim();

        final UUID uid = UUID.nameUUIDFromBytes(String
                .valueOf(System.currentTimeMillis()).trim().getBytes());

        final String uidStr = uid.toString().trim() + jid;
        return SimpleCrypto.md5(uidStr).trim();
    }

    /**
     * Makes the local block list match the server list on a new thread. Every server number not
     * already blocked locally is blocked locally without another server call, and the app-contact
     * flag is stored for each. Every local number missing from the server list, compared without
     * plus signs, is unblocked locally. The local list is read before the blocking loop, so
     * numbers blocked by that loop are not candidates for unblocking.
     */
    public final void getAllBlockedNumberFromVyke() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<BlockResponse> response = WebApiClientV2.getBlockedNumbers();
                // A null list leaves local data unchanged.
                if (null == response) {
                    return;
                }

                final List<String> serverNumbers = new ArrayList<String>();

                final List<String> localNumbers = ZKIMManagerImpl.this.getBlockedPhoneNumbers();

                for (int pos = 0; pos < response.size(); pos++) {
                    final BlockResponse blockResponse = response.get(pos);
                    final String blockedNumber = blockResponse.number;

                    BlockManager.getInstance().updateAppContact(blockedNumber, blockResponse.isAppContact);

                    final boolean isProcessingBlockStatus = isPhoneNumberBlocked(blockedNumber);
                    serverNumbers.add(blockedNumber);
                    if (!isProcessingBlockStatus) {
                        ZKIMManagerImpl.this.remoteBlockUserPhoneNumber(blockedNumber, false);
                    }
                }

                for (int pos = 0; pos < localNumbers.size(); pos++) {
                    final String localNumber = localNumbers.get(pos);
                    if (!serverNumbers.contains(localNumber.replace("+", ""))) {
                        ZKIMManagerImpl.this.remoteUnblockUserPhoneNumber(localNumber, false);
                    }
                }
            }
        }).start();
    }

    public final String getAudioFolder() {
        return ZKFileStorage.getAudioFolder();
    }

    /**
     * IM badges are counted across all profiles; other types only for the active profile, with 0
     * when there is no active profile or its id is empty.
     */
    @Override
    public final int getBadgeNumberForChatType(final ZKChatType chatType, final boolean showContactBadge) {
        if (chatType == ZKChatType.IM) {
            return (IMChatDAO.getInstance()
                    .getIMBatchCount(showContactBadge));
        } else {

            final ZKProfile activeProfile = ZKProfileManagerImpl.getInstance().getActiveProfile();

            String activeProfileId = "";
            if (null != activeProfile && !TextUtils.isEmpty(activeProfile.getProfileId())) {
                activeProfileId = activeProfile.getProfileId();

                return (IMChatDAO.getInstance()
                        .getBatchCount(activeProfileId, chatType, showContactBadge));
            }

            return 0;
        }
    }

    @Override
    public final List<String> getBlockedPhoneNumbers() {
        return BlockManager.getInstance().getAllBlockedNumbers();
    }

    /**
     * Total badge for the app: unread counts for IM, voicemail, SMS and half-group chats plus
     * unseen call log entries.
     */
    @Override
    public final int getChatAndIMBadgeCount() {

        int badgeCount = 0;

        final IMChatDAO chatDAO = IMChatDAO.getInstance();
        final int imBadgeCount = chatDAO.getBatchCount(ZKChatType.IM);
        final int voiceMailBadgeCount = chatDAO.getBatchCount(ZKChatType.VoiceMail);
        final int smsBadgeCount = chatDAO.getBatchCount(ZKChatType.SMS);
        final int halfGroupBadgeCount = chatDAO.getBatchCount(ZKChatType.HalfGroup);
        final int callBadgeCount = ZKCallHistoryManagerImpl.getInstance().getTotalUnseenCallLogs();

        badgeCount = imBadgeCount + voiceMailBadgeCount + smsBadgeCount + halfGroupBadgeCount + callBadgeCount;

        return badgeCount;
    }

    public final String getCompressFolder() {
        return ZKFileStorage.getCompressFolder();
    }

    public final String getEncAudioFolder(boolean isSending) {
        return ZKFileStorage.getEncAudioFolder(isSending);
    }

    public final String getEncThumbnailFolder() {
        return ZKFileStorage.getEncAttachmentThumbnailFolder();
    }

    public final String getEncUniversalFolder(boolean isSending) {
        return ZKFileStorage.getEncUniversalFolder(isSending);
    }

    public final String getEncVCardFolder(boolean isSending) {
        return ZKFileStorage.getEncVCardFolder(isSending);
    }

    public final String getEncVideoFolder(boolean isSending) {
        return ZKFileStorage.getEncVideoFolder(isSending);
    }

    public final String getEncryptedOriginalImageFolder() {
        return ZKFileStorage.getOriginalImageFolder(true);
    }

    public final String getEncryptedTempImageFolder() {
        return ZKFileStorage.getEncTempImageFolder();
    }

    @Override
    public final int getIMBadgeNumber() {
        return IMChatDAO.getInstance().getIMBatchCount();
    }

    public final String getOriginalImageFolder() {
        return ZKFileStorage.getOriginalImageFolder();
    }

    @Override
    public final ArrayList<ZKChat> getReInstallationCompletedChats() {
        return IMChatDAO.getInstance().getReInstallationCompletedChats();
    }

    @Override
    public final ArrayList<ZKChat> getReInstallationPendingChats() {
        return IMChatDAO.getInstance().getReInstallationPendingChats();
    }

    /**
     * Returns a displayable thumbnail for a message. new File(messageId).getName() drops any
     * directory part, so an id "a/b" resolves to "b.jpg". A decrypted copy in the temp folder is
     * returned if present; otherwise the encrypted copy is decrypted into it with the message id
     * as key. Returns null when neither exists or decryption throws.
     */
    public final File getThumbnailFileUsingId(final String messageId) {

        final String decryptedThumbnailFileName = new File(messageId).getName() + ".jpg";

        final String tempThumbnailDir = ZKIMManagerImpl
                .getInstance().getTempThumbnailFolder();

        final File tempExternalFile = new File(tempThumbnailDir
                + decryptedThumbnailFileName);

        if (tempExternalFile.exists()) {
            return tempExternalFile;
        } else {
            final String encryptedThumbnailFileName = ZKIMManagerImpl
                    .getInstance().getEncThumbnailFolder()
                    + decryptedThumbnailFileName;

            final File encryptedThumbnailFile = new File(
                    encryptedThumbnailFileName);

            if (encryptedThumbnailFile.exists()) {
                try {
                    EncryptionUtil.decrypt(encryptedThumbnailFile,
                            tempExternalFile, messageId);
                    return tempExternalFile;
                } catch (final IOException e1) {
                } catch (final NoSuchAlgorithmException e1) {
                } catch (final NoSuchPaddingException e1) {
                } catch (final InvalidKeyException e1) {
                } catch (final InvalidAlgorithmParameterException e1) {
                }
            }
        }
        return null;
    }

    public final String getThumbnailFolder() {
        return ZKFileStorage.getAttachmentThumbnailFolder();
    }

    @Override
    public final int getTotalReInstallationCompletedChats() {
        return IMChatDAO.getInstance().getTotalReInstallationCompletedChats();
    }

    @Override
    public final int getTotalReInstallationPendingChats() {
        return IMChatDAO.getInstance().getTotalReInstallationPendingChats();
    }

    public final String getUniversalFolder() {
        return ZKFileStorage.getUniversalFolder();
    }

    public final String getVCardFolder() {
        return ZKFileStorage.getVCardFolder();
    }

    public final String getVideoFolder() {
        return ZKFileStorage.getVideoFolder();
    }

    /**
     * A new query object per call; nothing is shared between queries here.
     */
    @Override
    public final ZKChatQuery getZKChatQuery() {
        return new ZKChatQueryImpl();
    }

    @Override
    public final boolean hasIMConnectedEarlier() {
        return isConnectedEarlier;
    }

    @Override
    public final boolean hasIMConnection() {
        return mIsXMPPConnected;
    }

    /**
     * Runs the import on a new thread; the result goes to callBack.
     */
    @Override
    public final void importChats(final String filePath,
                                  final String importSecretKey, final ZKCallBack<ZKImportStatus> callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImportManager.getInstance().importChats(filePath, importSecretKey, callBack);
            }
        }).start();
    }

    public final boolean isFullFetchedChat(final String chatId) {
        return mFullFetchedChatList.contains(chatId);
    }

    public final boolean isLogOutProcessing() {
        return isLogOutProcessing;
    }

    /**
     * Tests the block list with the same normalization used when blocking: plus signs, spaces and
     * dashes are removed, so "+44 12-34" is looked up as "441234". Empty input gives false.
     */
    @Override
    public final boolean isPhoneNumberBlocked(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        number = number.replace("+", "");
        number = number.replace(" ", "");
        number = number.replace("-", "");
        return BlockManager.getInstance().isNumberBlocked(number);
    }

    public final boolean isServiceStarted() {
        return isServiceStarted;
    }

    /**
     * Completes a local edit or delete once the server reports it. A message still in Deleting
     * becomes Deleted with the archive id; any other stored state takes the reported state as an
     * edit result. An unknown message id is ignored; otherwise observers are notified afterwards.
     */
    public final void notifyMessageEditedState(String from, String msgId, String archivedId,
                                               double timestamp, int state) {

        final ZKMessageState oldState = IMMessageDAO.getInstance().getMessageStateByMsgId(msgId);
        if (null == oldState) {
            return;
        }
        if (oldState == ZKMessageState.Deleting) {
            IMMessageDAO.getInstance().updateDeleteMessage(msgId, ZKMessageState.Deleted.ordinal(),
                    archivedId);
        } else {
            IMMessageDAO.getInstance().updateEditedMessage(msgId, state, null);
        }
        mImChangesNotifier.notifyChatListObservers();
        mImChangesNotifier.notifyChatDataObservers(IMMessageDAO.getInstance().getMessageById(msgId));
    }

    /**
     * Handles the server reporting activity for a chat. Empty or "undefined" ids are ignored. When
     * invokeLeft is set and the config allows it, the chat is marked Ready and Left with no fetch.
     * Unknown chats are created: groups as Initialized with a participant request, one-to-one
     * chats as Inactive with an archive request. Known chats get an archive request from the
     * reported archive id.
     */
    public final void onArchivedIDReceived(String chatID, final String archivedId,
                                           boolean isGroupChat, boolean invokeLeft) {

        if (!TextUtils.isEmpty(chatID) && !"undefined".equalsIgnoreCase(chatID)) {

            if (invokeLeft && ZKConfigHelper.getInstance().canDiscardLeftChatOnArchiveFetch()) {
                IMChatDAO.getInstance().updateFetchingState(chatID, ZKChatFetchingState.Ready);
                IMChatDAO.getInstance().updateChatState(chatID, ZKChatState.Left);
                return;
            }

            final ZKChatImpl chatToBeUpdated;
            chatToBeUpdated = IMChatDAO.getInstance().getChat(chatID);

            // From here on nothing changes the database while disconnected.
            if (!mIsXMPPConnected) {
                return;
            }

            // Outside initialization a known chat is marked Loading so it counts in the loading
            // total; the count on the line before is read before that update.
            if (!ZKIMProcessHandler.getInstance().isIMInitializationInProgress()) {
                mLoadingChatCount = IMChatDAO.getInstance().getTotalLoadingChats();
                if (chatToBeUpdated != null) {
                    IMChatDAO.getInstance().updateFetchingState(chatID, ZKChatFetchingState.Loading);
                }
            }

            if (null == chatToBeUpdated) {

                if (isGroupChat) {
                    ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber();
                    String realPhone = "";

                    final boolean isIMInitializationInProgress = ZKIMProcessHandler.getInstance().isIMInitializationInProgress();
                    final int totalReInstallationPendingChats = IMChatDAO.getInstance().getTotalReInstallationPendingChats();
                    // The participants string is empty for a new group; participants are requested
                    // through getRoomParticipants.
                    final long tempId = mChatDAO.createChat(realPhone, chatID, "", true, ZKChatState.Created, ZKChatType.IM, "", ZKChatFetchingState.Initialized);

                    // The pending count was read before createChat, so adding 1 includes the new
                    // row. A participant request is sent here only when no other chat was pending.
                    if (tempId >= 0) {
                        int oldPendingChatCount = 0;
                        if (isIMInitializationInProgress) {
                            oldPendingChatCount = totalReInstallationPendingChats;
                            totalPendingChat = totalReInstallationPendingChats + 1;
                        }
                        if (oldPendingChatCount == 0) {
                            ZKIMProcessHandler.getInstance().getRoomParticipants(chatID);
                        }
                    }

                } else {

                    // One-to-one chat ids starting with "t_" are not stored.
                    if (chatID.startsWith("t_")) {
                        return;
                    }

                    final String realPhone = chatID.startsWith("+") ? chatID : "+" + chatID;

                    final boolean isIMInitializationInProgress = ZKIMProcessHandler.getInstance().isIMInitializationInProgress();

                    // Rows created during initialization start Initialized so they take part in
                    // the reinstallation chain; later ones start Ready.
                    ZKChatFetchingState initialState = ZKChatFetchingState.Ready;

                    if (isIMInitializationInProgress) {
                        initialState = ZKChatFetchingState.Initialized;
                    }

                    final String registeredPhoneNumber = ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber();
                    final int totalReInstallationPendingChats = IMChatDAO.getInstance().getTotalReInstallationPendingChats();

                    mChatDAO.createChat(realPhone, chatID, "", false, ZKChatState.Inactive, ZKChatType.IM, "", initialState);

                    // A chat with the user's own number is marked private.
                    if (registeredPhoneNumber.equalsIgnoreCase(chatID)) {
                        IMChatDAO.getInstance().markChatAsPrivate(chatID);
                    }

                    int oldPendingChatCount = 0;
                    if (isIMInitializationInProgress) {
                        oldPendingChatCount = totalReInstallationPendingChats;
                        totalPendingChat = totalReInstallationPendingChats + 1;
                    }

                    if (oldPendingChatCount == 0 && mIsXMPPConnected) {
                        ZKIMProcessHandler.getInstance().requestArchiveMessages(null, false,
                                chatID, ZKConfigHelper.getInstance().getArchiveMessageFetchAccount(false));
                    }
                }
            } else {

                // The known-chat path asks for archived messages from the reported archive id with
                // a count of 0.
                if (!hasIMConnection()) {
                    return;
                }

                mLoadingChatCount = IMChatDAO.getInstance().getTotalLoadingChats();

                ZKIMProcessHandler.getInstance().requestArchiveMessages(archivedId, isGroupChat, chatID, 0);
            }
        }
    }

    /**
     * Applies a block state change pushed by the server. A block for a number already in the local
     * list records the reason and notifies listeners; a block for an unknown number triggers a
     * full resync from the web API instead. In the unblock branch the state passed is always
     * UnBlocked.
     */
    public final void onBlockedUser(final String number, final String reason, final boolean updatedBlockStatus) {
        if (updatedBlockStatus) {
            if (BlockManager.getInstance().isNumberBlocked(number)) {
                BlockManager.getInstance().onBlockStateReceived(number, BlockState.Blocked, reason);
                BlockSyncListener.getInstance().blockStatusChanged("+" + number, updatedBlockStatus);
            } else {
                // not in the local block list: resync the block list from the server
                updateBlockList();
            }
        } else {
            BlockManager.getInstance().onBlockStateReceived(number, updatedBlockStatus ? BlockState.Blocked : BlockState.UnBlocked, reason);
            BlockSyncListener.getInstance().blockStatusChanged("+" + number, updatedBlockStatus);
        }
    }

    /**
     * Handles the server confirming a chat. The id is cached for tempIsChatCreated. An existing
     * row is moved to Created, first resending queued messages if it was a group still Creating,
     * and, when supported, refetching archives for a group the user had left. A new row is stored
     * and, for a group, fetched step by step during initialization or all at once otherwise.
     */
    final void onChatCreated(final String chatId, final String chatName, final boolean isGroupChat, final int state) {

        innerUpdateToCachedChatsList(chatId);

        ZKChatFetchingState initialState = ZKChatFetchingState.Ready;

        if (ZKIMProcessHandler.getInstance().isIMInitializationInProgress()) {
            initialState = ZKChatFetchingState.Initialized;
        }

        final ZKChatType currentChatType = ZKChatType.IM;

        final BriefChatInfo briefChatInfo = mChatDAO.readChatBriefInfo(chatId, "", currentChatType);
        if (null != briefChatInfo) {

            if (ZKConfigHelper.getInstance().isFetchArchiveOnReceivingGroupChatInvitationSupported()) {
                if (briefChatInfo.isGroupChat
                        && (briefChatInfo.chatState == ZKChatState.Left || briefChatInfo.chatState == ZKChatState.Leaving)) {
                    IMChatDAO.getInstance().updateFetchingState(chatId, ZKChatFetchingState.ConfigurationFetched);

                    final String latestArchivedId = IMMessageDAO.getInstance().getLatestArchivedIDUsingChatId(
                            briefChatInfo.pkId);
                    if (hasIMConnection() && !TextUtils
                            .isEmpty(latestArchivedId)) {

                        // Starts from the larger of the chat's stored latest archive id and the
                        // newest message's archive id, compared as case-insensitive strings, so
                        // "00c" wins over "00b".
                        String archUsed = latestArchivedId;
                        if (!TextUtils.isEmpty(briefChatInfo.latestArchiveId)
                                && briefChatInfo.latestArchiveId
                                .compareToIgnoreCase(latestArchivedId) > 0) {
                            archUsed = briefChatInfo.latestArchiveId;
                        }

                        ZKIMProcessHandler.getInstance().requestArchiveMessages(
                                archUsed, isGroupChat, chatId, 0);
                    }
                }
            }

            if (briefChatInfo.isGroupChat && briefChatInfo.chatState == ZKChatState.Creating) {
                fireResendSendingMessagesForChat(briefChatInfo.pkId);
            }
            mChatDAO.updateChatState(briefChatInfo.pkId,
                    ZKChatState.Created);
        } else {
            // The chat name is normalized to a leading plus number when present and stored as the
            // participants key.
            String key = chatName;
            if (!TextUtils.isEmpty(chatName)) {
                key = TelephonyUtil.convertToLeadingPlusNumber(chatName);
            }

            mChatDAO.createChat(key, chatId, "", isGroupChat,
                    IMChatDAO.getChatState(state), currentChatType, "");

            if (!hasIMConnection()) {
                return;
            }

            if (isGroupChat) {
                // During initialization only participants are requested; otherwise participants,
                // configuration and archive are all requested at once.
                if (initialState == ZKChatFetchingState.Initialized) {
                    ZKIMProcessHandler.getInstance().getRoomParticipants(chatId);
                } else {
                    ZKIMProcessHandler.getInstance().getRoomParticipants(chatId);
                    ZKIMProcessHandler.getInstance().getRoomConfiguration(chatId);

                    ZKIMProcessHandler.getInstance().requestArchiveMessages(null, isGroupChat, chatId, 0);
                }
            }

        }
    }

    /**
     * Removes a chat the server reports deleted, but only if it is Ready locally. A zero timestamp
     * deletes it outright. Otherwise it is deleted only when the deletion time is later than the
     * creation time of the message from getFirstMessageUsingChatId: with deletion at 2000, a
     * message created at 1500 allows it and one created at 2500 keeps the chat.
     */
    void onChatDeletedOnServer(String chatId, double timestamp) {

        final boolean isChatRecordAvailable = IMChatDAO.getInstance().isChatAvailable(chatId);

        if (!isChatRecordAvailable) {
            return;
        }

        long deletedTS = 0;
        if (timestamp > 0) {
            deletedTS = (long) timestamp;
        }

        final BriefChatInfo chatInfo = mChatDAO.readChatBriefInfo(chatId, "", ZKChatType.IM);

        if (null != chatInfo) {

            if (chatInfo.fetchingState == ZKChatFetchingState.Ready) {
                if (deletedTS == 0) {
                    deleteChat(chatId);
                } else {
                    final ZKMessage lastMessage = IMMessageDAO.getInstance().getFirstMessageUsingChatId(chatInfo.pkId);

                    if (null != lastMessage && deletedTS > lastMessage.getCreationTimestamp()) {
                        deleteChat(chatId);
                    }
                }
            }
        }
    }

    /**
     * Applies a group rename or membership change. A Ready chat gets both the database update and
     * a system notice. A chat not yet Ready with an archive id gets only the notice, and none for
     * a join of someone already listed. A chat not yet Ready without an archive id gets only the
     * update. If the update changes no row, no notice is stored.
     */
    public final synchronized void onChatUpdated(String chatId, String chatName,
                                                 String phoneNumber, boolean addParticipant, double timestamp, String archiveId) {
        // An event with no name, no number and no join only re-evaluates the chat state.
        if (TextUtils.isEmpty(chatName) && TextUtils.isEmpty(phoneNumber) && !addParticipant) {
            mChatDAO.checkAndUpdateChatState(chatId, "");
            return;
        }

        String realPhone = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            realPhone = TelephonyUtil.convertToLeadingPlusNumber(phoneNumber);
        } else {
            realPhone = phoneNumber;
        }

        // get the ZKChat object
        final ZKChatImpl groupChatModel = IMChatDAO.getInstance().getChat(chatId);

        if (null == groupChatModel) {
            return;
        }

        boolean allowNameUpdate = true;
        boolean createSystemMessage;

        if (groupChatModel.getChatFetchingStateLocal().ordinal() >= ZKChatFetchingState.Ready.ordinal()) {
            createSystemMessage = true;
        } else if (!TextUtils.isEmpty(archiveId)) {
            createSystemMessage = true;
            allowNameUpdate = false;
        } else {
            createSystemMessage = false;
        }

        boolean isParticipantNumberExists = false;
        boolean updated = true;

        if (allowNameUpdate) {
            updated = mChatDAO.updateNameAndParticipants(chatId, chatName, realPhone, addParticipant) != 0;
        } else {

            if (addParticipant
                    && IMParticipantInfoDAO.getInstance().isParticipantExists(groupChatModel.getId(), realPhone)) {
                isParticipantNumberExists = true;
            }
        }

        if (!updated || isParticipantNumberExists) {
            createSystemMessage = false;
        }
        if (createSystemMessage) {

            simulateReceiveMessageForChatUpdated(chatId, chatName, phoneNumber,
                    addParticipant, timestamp, archiveId);
        }

        // Observers are told only when the database was allowed to change: a rename notifies name
        // observers, a join notifies participant observers with the contact name when the number
        // matches a contact.
        if (allowNameUpdate) {
            if (!TextUtils.isEmpty(chatName)) {
                final long pkId = mChatDAO.getPkByChatId(chatId);

                if (pkId != -1) {
                    mImChangesNotifier.notifyChatNameChangeObservers(pkId, chatName);
                }
            } else {
                if (!TextUtils.isEmpty(realPhone) && addParticipant) {

                    final ZKParticipant participant = new ZKParticipant();
                    participant.setMobileNumber(realPhone);
                    participant.setChatId(groupChatModel.getId());

                    final List<ZKContact> matchedContacts = ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumber(realPhone);

                    if (null != matchedContacts && matchedContacts.size() > 0) {
                        participant.setContactId(matchedContacts.get(0).getContactId());
                        participant.setDisplayName(matchedContacts.get(0).getDisplayName());
                    }

                    final long idUsingChatId = mChatDAO.getIdUsingChatId(chatId, "");
                    mImChangesNotifier.notifyChatNewParticipantAddedObservers(idUsingChatId, participant);
                }
            }
        }
    }

    /**
     * Accepts every group invitation automatically, provided a chat id is given and the connection
     * is up.
     */
    public final void onGroupInvitationReceived(final String chatId) {
        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        if (!hasIMConnection()) {
            return;
        }

        JNIBridge.getBridge().acceptGroupInvitation(chatId);
    }

    /**
     * Applies a group rename. A Ready chat gets the stored name, a system notice and a name
     * notification. A chat in any other state with an archive id gets only the notice; without
     * one, only the name update and notification.
     */
    public final synchronized void onGroupNameUpdated(String chatId,
                                                      String chatName, double timestamp, String archiveId) {
        if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(chatName)) {
            // no-op
            return;
        }

        final ZKChatImpl groupChatModel = IMChatDAO.getInstance().getChat(chatId);

        if (null == groupChatModel) {
            return;
        }

        boolean createSystemMessage = true;
        boolean updateContactName = true;

        if (groupChatModel.getChatFetchingStateLocal().ordinal() != ZKChatFetchingState.Ready.ordinal()) {
            if (!TextUtils.isEmpty(archiveId)) {
                updateContactName = false;
            } else {
                createSystemMessage = false;
            }
        }

        if (updateContactName) {
            IMChatDAO.getInstance().updateName(chatId, chatName);
        }

        if (createSystemMessage) {
            simulateReceiveMessageForChatUpdated(chatId, chatName, "", true,
                    timestamp, archiveId);
        }
        if (updateContactName) {
            final long pkId = mChatDAO.getPkByChatId(chatId);

            if (pkId != -1) {
                mImChangesNotifier.notifyChatNameChangeObservers(pkId, chatName);
            }
        }
    }

    /**
     * Forwards a last-active status for the chat whose id equals the sender; statuses for unknown
     * chats are dropped.
     */
    public final void onLastActiveStatus(final String from, final String status) {
        if (mImChangesNotifier != null) {
            final ZKChatImpl chat = IMChatDAO.getInstance().getChat(from);
            if (chat == null) {
                return;
            }
            mImChangesNotifier.notifyLastActiveStatus(from, status, chat.getId());
        }
    }

    /**
     * Deletes a message the server removed. The chat key is read before the row is deleted because
     * the lookup goes through that row. The chat's last message is then recomputed, and the global
     * latest archive id advances only when no chat is loading.
     */
    void onMessageDeletedOnServer(String archivedId) {

        final IMMessageDAO messageDAOInstance = IMMessageDAO.getInstance();

        final long chatId = messageDAOInstance.getChatIdUsingArchivedId(archivedId);

        messageDAOInstance.deleteMessageByArchivedId(archivedId);

        updateChatAfterDeleteMsg(chatId);

        if (mLoadingChatCount == 0) {
            LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedId);
        }

    }

    /**
     * Entry point for incoming or archived messages and for local system notices. While
     * reinstallation is pending the message goes to a MessageRunnable on ZKMessageThreadPool;
     * otherwise it is filtered and stored on ZalteriaThreadPool through updateMessage. In both
     * paths a requested delivery receipt is sent from the calling thread without waiting for
     * storage.
     */
    final void onMessageReceived(final String chatId, final boolean isGroupChat,
                                 final String msgId, final String archiveId, final String body, final String customField1,
                                 final int state, final int senderType,
                                 final String sender, final double timestamp, final double timeToLive,
                                 final double validityTS, final double lat, final double lon,
                                 final String attachmentName,
                                 final String attachmentType,
                                 final boolean isAttachmentUploaded, final boolean soundNotify,
                                 final int validFor, final double deliveryTS,
                                 final String thumnailString, final String attachmentEncryptedName,
                                 final String recipients, final String chatType, final boolean deliveryReceipt, final int editState, final String profileJid, final String serverjid) {

        if (totalPendingChat > 0) {

            if (deliveryReceipt) {
                sendDeliveryReceipt(sender, msgId, chatId, isGroupChat, archiveId);
            }

            final MessageRunnable messageRunnable = new MessageRunnable(chatId, isGroupChat, msgId, archiveId,
                    body, customField1, state, senderType, sender, timestamp, timeToLive, validityTS, lat, lon, attachmentName, attachmentType,
                    isAttachmentUploaded, soundNotify, validFor, deliveryTS, thumnailString, attachmentEncryptedName,
                    recipients, chatType, editState);
            ZKMessageThreadPool.getInstance().execute(messageRunnable);
            return;
        }

        ZalteriaThreadPool.getInstance().execute(new Runnable() {

            @Override
            public void run() {

                final ZKChatType mchatType = getChatType(chatType);
                // Non-IM messages without recipients cannot be mapped to a profile, so they are
                // dropped here after an optional receipt.
                if (mchatType != ZKChatType.IM && mchatType != ZKChatType.HalfGroup
                        && TextUtils.isEmpty(recipients)) {
                    if (deliveryReceipt) {
                        sendDeliveryReceipt(sender, msgId, chatId, isGroupChat, archiveId);
                    }
                    return;
                }

                // The base64 thumbnail is decoded on its own thread and saved in plain and
                // encrypted form by storeThumbnailInExDir, so message storage does not wait for
                // it.
                if (!TextUtils.isEmpty(thumnailString)) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            final byte[] previewBuffer = Base64
                                    .decode(thumnailString, Base64.NO_WRAP);

                            if (null != previewBuffer) {
                                storeThumbnailInExDir(previewBuffer,
                                        msgId);
                            }
                        }
                    }).start();
                }

                String profileId = "";

                // Recipients are resolved to a profile id through the cache, falling back to
                // ProfileDAO; a number no profile owns drops the message.
                if (!TextUtils.isEmpty(recipients)) {
                    profileId = mProfileRecipientMap.get(recipients);

                    if (TextUtils.isEmpty(profileId)) {
                        final ZKProfile profile = ProfileDAO.getInstance().getProfileForPhoneNumber(recipients);
                        if (null == profile) {
                            return;
                        }

                        profileId = profile.getProfileId();
                        mProfileRecipientMap.put(recipients, profileId);
                    }
                }

                // Storage errors are printed and swallowed on the pool thread.
                try {

                    updateMessage(chatId, isGroupChat, msgId, archiveId, body,
                            customField1, state, senderType, sender,
                            timestamp, timeToLive, validityTS, lat, lon,
                            attachmentName, attachmentType,
                            isAttachmentUploaded, soundNotify, validFor, deliveryTS,
                            attachmentEncryptedName, profileId, chatType, editState, profileJid, serverjid);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

        });

        if (deliveryReceipt) {
            sendDeliveryReceipt(sender, msgId, chatId, isGroupChat, archiveId);
        }
    }

    final void onMessageSent(String chatId, String msgId, String archiveId,
                             String sender, int state, double timestamp) {
    }

    /**
     * Applies a receipt or server acknowledgment to a stored message. Repeats are filtered first.
     * During reinstallation, receipts older than the first install time are queued as
     * MessageStatusRunnable work. Otherwise the path depends on whether the message is known
     * locally, whether the sender is the server domain, and whether the message came from someone
     * else.
     */
    final void onMessageStateChanged(final String from, final String msgId,
                                     final String archiveId, final double timestamp, final int newState) {
        // A receipt for the same sender, message and state is skipped when the stored timestamp is
        // earlier than this one; otherwise this timestamp replaces it. With 100 stored, a copy at
        // 150 is skipped and a copy at 90 is kept and stored.
        Double receiptCheck = MSG_STATE_HASHMAP.get(from + "_" + msgId + "_" + newState);
        if (null != receiptCheck && receiptCheck < timestamp) {
            ZKLog.d(TAG, "Skip receipt");
            return;
        } else {
            MSG_STATE_HASHMAP.put(from + "_" + msgId + "_" + newState, timestamp);
        }

        final long firstInstallTime = InnerZalteriaSDK.getFirstInstallTime();

        if (totalPendingChat > 0 && firstInstallTime > (long) timestamp) {

            String timeStamp = createTimeStamp(timestamp);

            final MessageStatusRunnable messageStatusRunnable = new MessageStatusRunnable(
                    msgId,
                    archiveId,
                    from,
                    newState,
                    timeStamp);
            ZKMessageThreadPool.getInstance().execute(messageStatusRunnable);
            return;
        }

        final IMMessageDAO messageDAOInstance = IMMessageDAO.getInstance();
        final ZKMessageImpl messageObj = messageDAOInstance.getMessageByIdForStatusUpdate(msgId);
        String timeStamp = createTimeStamp(timestamp);
        // Unknown message: the status is stored anyway, so updateMessage can roll it into the
        // message's state once the row exists, and a domain receipt with an archive id fetches
        // that archived message.
        if (messageObj == null) {

            IMMessageStatusDAO.getInstance().insertMessageStatus(msgId, archiveId,
                    from, newState, timeStamp);

            if (!TextUtils.isEmpty(archiveId)) {
                SettingsManager settingsManaer = SettingsManager.getInstance();
                final XmppContainer container = settingsManaer.retrieveXmppContainer();
                if (container.safeGetValue(XmppContainerEnum.domain).equalsIgnoreCase(from)) {
                    if (!hasIMConnection()) {
                        return;
                    }
                    JNIBridge.getBridge().getArchivedMessage(archiveId);
                }
            }
        } else if (from.equalsIgnoreCase(mDomainName) && newState != ZKMessageState.Sent.ordinal()) {
            // Any state other than Sent from the server domain is ignored for a known message.
            return;
        } else if (newState == ZKMessageState.Sent.ordinal() && messageObj.getState() == ZKMessageState.Sending &&
                SettingsManager.getInstance().retrieveXmppContainer().safeGetValue(XmppContainerEnum.domain).equalsIgnoreCase(from)) {

            // A Sent from the domain for a message still Sending: it becomes Sent with its archive
            // id and time, a Sent status is recorded under the user's own number, and the chat's
            // observers are told.
            messageDAOInstance.updateMessage(msgId, newState, archiveId,
                    timeStamp);

            IMMessageStatusDAO.getInstance().insertMessageStatus(msgId,
                    archiveId,
                    ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber(),
                    newState, timeStamp);

            final long messageChatId = messageDAOInstance.getChatIdUsingMessageId(msgId);
            mImChangesNotifier.notifyChatDataObservers
                    (msgId, messageChatId);

        } else {
            // A status already recorded for this sender and state is not applied twice.
            if (IMMessageStatusDAO
                    .getInstance()
                    .isStateAlreadyExists(
                            msgId, from, newState)) {
                return;
            }

            final long currentMsgChatId = messageDAOInstance
                    .getChatIdUsingMessageId(msgId);

            // Delivered, Read and Acknowledged receipts on messages not from others. Groups, all
            // Read receipts and non-Normal messages take the detailed path; Delivered or
            // Acknowledged on a normal one-to-one message only updates the row when the state
            // moves forward.
            if ((newState == ZKMessageState.Acknowledged.ordinal()
                    || newState == ZKMessageState.Read.ordinal()
                    || newState == ZKMessageState.Delivered.ordinal())
                    && messageObj.getSenderType() != ZKMessageSenderType.Others) {

                final IMChatDAO chatDAO = IMChatDAO.getInstance();

                boolean isGroup = chatDAO.isGroupChat(currentMsgChatId);

                if (isGroup
                        || newState == ZKMessageState.Read.ordinal()
                        || messageObj.getMessageType() != ZKMessageType.Normal) {

                    if (newState == ZKMessageState.Read.ordinal()) {

                        // A Read for an own normal message still at Sent first records Delivered,
                        // so the message does not jump from Sent to Read without a delivery entry.
                        if (messageObj.getState() == ZKMessageState.Sent
                                && messageObj.getSenderType() == ZKMessageSenderType.Self
                                && (messageObj.getMessageType() == ZKMessageType.Normal)) {

                            IMMessageDAO.getInstance().forceUpdateToDeliveredStatus(
                                    from, messageObj, timeStamp);
                        }
                        if (isGroup) {
                            messageDAOInstance.updateReadStatusForGroupChat(
                                    messageObj.getSenderType().ordinal(),
                                    from, msgId, timeStamp);
                        } else if (messageObj.getMessageType() == ZKMessageType.Broadcast) {
                            messageDAOInstance.updateReadStatusForGroupChat(
                                    messageObj.getSenderType().ordinal(),
                                    from, msgId, timeStamp);
                        } else {
                            // One-to-one read: the row takes the Read state, then
                            // updateReadStatusInSender is called with the Delivered ordinal.
                            final int deliveredStateOrdinal = ZKMessageState.Delivered.ordinal();

                            updateNormalMessage(from, msgId, archiveId, timeStamp,
                                    newState, currentMsgChatId, true);

                            messageDAOInstance.updateReadStatusInSender(
                                    deliveredStateOrdinal, messageObj
                                            .getSenderType().ordinal(),
                                    from, msgId, timeStamp);
                        }
                    } else {

                        updateDeliveryAndAck(from, msgId, archiveId, timeStamp, newState,
                                isGroup || messageObj.getMessageType() == ZKMessageType.Broadcast, currentMsgChatId);

                    }
                } else {

                    updateNormalMessage(from, msgId, archiveId, timeStamp, newState,
                            currentMsgChatId, messageObj.getState().ordinal() < newState);
                }

            } else {
                // Any other receipt updates the row only when its state ordinal moves forward, or
                // when a Failed message is reported Sent; the status row is added in every case.
                boolean updateMessageRecord = false;
                if (messageObj.getState().ordinal() < newState) {
                    updateMessageRecord = true;
                }

                if (messageObj.getState() == ZKMessageState.Failed && newState == ZKMessageState.Sent.ordinal()) {
                    updateMessageRecord = true;
                }

                updateNormalMessage(from, msgId, archiveId, timeStamp, newState, currentMsgChatId, updateMessageRecord);
            }
        }
    }

    /**
     * Handles the end of an archive page for a chat. When it finishes the chat, markChatAsReady
     * continues with the next one; when more pages are needed, a further request is issued. An
     * unknown chat skips straight to the next one. Chat list observers are told at the end unless
     * the method returned early.
     */
    public final void onMessagesFetchedForChat(String chatID, boolean loadMore, String firstArchiveId, String lastArchiveId) {

        if (TextUtils.isEmpty(chatID)) {
            return;
        }

        // During reinstallation MessageDump.dump runs for each page.
        if (totalPendingChat > 0) {
            MessageDump.getInstance().dump();
        }

        final ZKChatImpl chatToBeUpdated = IMChatDAO.getInstance().getChatWithFetchingStateAndFetchedCount(chatID);

        if (null == chatToBeUpdated) {
            getOtherChats(lastArchiveId);
            return;
        }

        // The newest archive id of the page is stored before deciding the next step.
        if (!TextUtils.isEmpty(lastArchiveId)) {
            IMChatDAO.getInstance().updateLatestArchiveId(chatToBeUpdated.getChatID(), lastArchiveId);
        }

        // Load-more page: a chat whose state is declared after Paginating, other than Loading, is
        // not changed and the chain moves on. Otherwise a page with both ids becomes
        // MessagesFetched, unless Paginating or Loading, and asks for group receipts over the page
        // range, whose answer finishes the chat in onReceiptsFetchedForGroupChat; an empty page
        // finishes it at once.
        if (loadMore) {
            if (chatToBeUpdated.getChatFetchingStateLocal().ordinal() > ZKChatFetchingState.Paginating.ordinal()
                    && chatToBeUpdated.getChatFetchingStateLocal().ordinal() != ZKChatFetchingState.Loading.ordinal()) {
                getOtherChats(lastArchiveId);
            } else {
                if (!TextUtils.isEmpty(firstArchiveId) && !TextUtils.isEmpty(lastArchiveId)) {

                    if (chatToBeUpdated.getChatFetchingStateLocal() != ZKChatFetchingState.Paginating
                            && chatToBeUpdated.getChatFetchingStateLocal().ordinal() != ZKChatFetchingState.Loading.ordinal()) {
                        IMChatDAO.getInstance().updateFetchingState(chatID, ZKChatFetchingState.MessagesFetched);
                    }

                } else {
                    markChatAsReady(chatToBeUpdated, lastArchiveId);
                }
                if (!TextUtils.isEmpty(firstArchiveId) && !TextUtils.isEmpty(lastArchiveId)) {
                    if (!hasIMConnection()) {
                        return;
                    }
                    JNIBridge.getBridge().getReceiptsForGroupchatsBetween(firstArchiveId, lastArchiveId, chatID);
                }
            }

        } else {

            // Initial page: a chat already at MessagesFetched or later, other than Paginating, is
            // finished. Otherwise, when the fetched-message count is positive and the page has
            // both ids, the page before firstArchiveId is requested; an empty page or a zero count
            // finishes the chat.
            if (chatToBeUpdated.getChatFetchingStateLocal().ordinal() >= ZKChatFetchingState.MessagesFetched.ordinal()
                    && chatToBeUpdated.getChatFetchingStateLocal() != ZKChatFetchingState.Paginating) {
                markChatAsReady(chatToBeUpdated, lastArchiveId);

            } else {
                if (chatToBeUpdated.getMessagedFetchedCount() > 0) {
                    if (!TextUtils.isEmpty(firstArchiveId) && !TextUtils.isEmpty(lastArchiveId)) {
                        if (!hasIMConnection()) {
                            return;
                        }
                        JNIBridge.getBridge().getArchivedMessagesBefore(firstArchiveId, false, chatID,
                                ZKConfigHelper.getInstance().getArchiveMessageFetchAccount(false));
                    } else {
                        markChatAsReady(chatToBeUpdated, lastArchiveId);
                    }
                } else {
                    markChatAsReady(chatToBeUpdated, lastArchiveId);
                }
            }
        }

        if (null != mImChangesNotifier) {
            mImChangesNotifier.notifyChatListObservers();
        }
    }

    /**
     * Adds a group member reported by the server. The change is allowed for events after the first
     * install time, for events before it while the chat is not yet Ready, and for any event
     * without an archive id. With install time 1000, an archived event at 800 on a Ready chat is
     * refused while one at 1200 is applied. A system notice is stored for archived events and for
     * live events that added a row.
     */
    public synchronized void onParticipantJoinedTheGroup(String chatId, String phoneNumber, double timestamp, String archiveId, int state) {
        if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        // The participant cache is cleared only when no reinstallation is pending.
        if (totalPendingChat == 0) {
            ZKChatImpl.clearParticipantsCache();
        }

        String realPhone = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            realPhone = TelephonyUtil.convertToLeadingPlusNumber(phoneNumber);
        } else {
            realPhone = phoneNumber;
        }

        // get the ZKChat object
        final ZKChatImpl groupChatModel = IMChatDAO.getInstance().getChatWithFetchingStateAndFetchedCount(chatId);

        if (null == groupChatModel) {
            return;
        }

        long timeSt = 0;

        if (timestamp > 0) {
            timeSt = (long) Double.parseDouble(String.valueOf(timestamp));
        }

        final long firstInstallTime = InnerZalteriaSDK.getFirstInstallTime();

        final String registeredPhoneNumber = ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
        final boolean isSelfMessage = registeredPhoneNumber.equalsIgnoreCase(phoneNumber);

        final boolean firstInsatallBeforeLastActivation = groupChatModel.getChatFetchingStateLocal().ordinal() < ZKChatFetchingState.Ready.ordinal() && firstInstallTime > timeSt;
        final boolean lastActivatedBeforeFirstInstall = firstInstallTime < timeSt;

        boolean isAllowedToParticipantChange = lastActivatedBeforeFirstInstall || firstInsatallBeforeLastActivation;

        if (!isAllowedToParticipantChange && TextUtils.isEmpty(archiveId)) {
            isAllowedToParticipantChange = true;
        }

        long participantRecordId = 0;
        if (isAllowedToParticipantChange) {
            participantRecordId = IMChatDAO.getInstance().addParticipant(chatId, realPhone, state);
        }

        // When the user joins, the chat's activation time becomes the event time, but only if a
        // row was added; updateMessage compares later group messages against it.
        if (isSelfMessage) {
            if (isAllowedToParticipantChange) {
                if (participantRecordId > 0) {
                    IMChatDAO.getInstance().updateActivatedTime(chatId,
                            String.valueOf(timeSt));
                }
            }
        }

        boolean createSystemMessage;
        if (TextUtils.isEmpty(archiveId) && participantRecordId > 0) {
            createSystemMessage = true;
        } else {
            createSystemMessage = !TextUtils.isEmpty(archiveId);
        }

        if (createSystemMessage) {
            simulateReceiveMessageForChatUpdated(chatId, "", phoneNumber, true,
                    timestamp, archiveId);
        }

        if (participantRecordId > 0) {

            final ZKParticipant participant = new ZKParticipant();
            participant.setChatId(groupChatModel.getId());
            participant.setMobileNumber(realPhone);

            final List<ZKContact> matchedContacts = ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumber(realPhone);

            if (null != matchedContacts && matchedContacts.size() > 0) {
                participant.setContactId(matchedContacts.get(0).getContactId());
                participant.setDisplayName(matchedContacts.get(0).getDisplayName());
            }

            final long idUsingChatId = mChatDAO.getIdUsingChatId(chatId, "");
            mImChangesNotifier.notifyChatNewParticipantAddedObservers(
                    idUsingChatId, participant);

            final IMChangesNotifier imChangesNotifier = mImChangesNotifier;

            if (null != imChangesNotifier) {
                imChangesNotifier.notifyChatListObservers();
            }
        }

        if (!TextUtils.isEmpty(archiveId)) {
            IMChatDAO.getInstance()
                    .updateLatestArchiveId(chatId, archiveId);
        }
    }

    /**
     * Removes a group member reported by the server. An empty number only re-evaluates the chat
     * state. The change needs the event to be after the first install time, or before it while the
     * chat is not yet Ready, and also not earlier than the last activation unless no real
     * activation is recorded and the event is not after install.
     */
    public synchronized void onParticipantLeftTheGroup(String chatId,
                                                       String phoneNumber, double timestamp, String archiveId, int state) {

        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            mChatDAO.checkAndUpdateChatState(chatId, "");
            return;
        }
        ZKChatImpl.clearParticipantsCache();

        String realPhone = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            realPhone = TelephonyUtil.convertToLeadingPlusNumber(phoneNumber);
        } else {
            realPhone = phoneNumber;
        }

        // get the ZKChat object
        final ZKChatImpl groupChatModel = IMChatDAO.getInstance().getChat(chatId);

        if (null == groupChatModel) {
            return;
        }

        long timeSt = 0;

        if (timestamp > 0) {
            timeSt = (long) Double.parseDouble(String.valueOf(timestamp));
        }
        final long firstInstallTime = InnerZalteriaSDK.getFirstInstallTime();
        long lastActivated = 0;

        // Only a Created chat contributes an activation time; 0 or Long.MAX_VALUE count as having
        // none.
        if (groupChatModel.getChatState() == ZKChatState.Created) {
            lastActivated = groupChatModel.getActivatedTime();
        }

        final boolean firstInsatallBeforeLastActivation = (groupChatModel
                .getChatFetchingStateLocal().ordinal() < ZKChatFetchingState.Ready.ordinal() && firstInstallTime > timeSt);
        final boolean lastActivatedBeforeFirstInstall = firstInstallTime < timeSt;
        final boolean systemLastActivated = ((lastActivated == 0 || lastActivated == Long.MAX_VALUE)
                && firstInstallTime >= timeSt);

        boolean isAllowedToParticipantChange = (lastActivatedBeforeFirstInstall
                || firstInsatallBeforeLastActivation) && (systemLastActivated
                || timeSt >= lastActivated);

        // When the user leaves, the activation time becomes Long.MAX_VALUE, which updateMessage
        // treats as no activation for later messages.
        if (ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber()
                .equalsIgnoreCase(phoneNumber) && isAllowedToParticipantChange) {
            IMChatDAO.getInstance().updateActivatedTime(
                    chatId, String.valueOf(Long.MAX_VALUE));
        }

        int rowUpdate = 0;
        if (isAllowedToParticipantChange) {
            rowUpdate = mChatDAO.removeParticipant(chatId, realPhone);

            if (!TextUtils.isEmpty(archiveId)) {
                if (rowUpdate > 0) {
                    IMChatDAO.getInstance().updateLatestArchiveId(chatId, archiveId);
                }
            }
        }

        // A live event stores a notice only when a row was removed; an archived event stores one
        // only when its archive id is not already stored, so a replay does not duplicate it.
        boolean createSystemMessage;

        if (TextUtils.isEmpty(archiveId) && rowUpdate > 0) {
            createSystemMessage = true;
        } else {

            if (!TextUtils.isEmpty(archiveId)) {
                createSystemMessage = !IMMessageDAO.getInstance()
                        .isAlreadyArchiveIdExists(archiveId);
            } else {
                createSystemMessage = false;
            }
        }

        if (createSystemMessage) {
            simulateReceiveMessageForChatUpdated(chatId, "", phoneNumber, false,
                    timestamp, archiveId);
        }

        // Participant-left observers are told only when a row was actually removed, with the
        // contact's name when the number matches a contact.
        if (rowUpdate > 0) {

            final ZKParticipant participant = new ZKParticipant();
            participant.setChatId(groupChatModel.getId());
            participant.setMobileNumber(realPhone);

            final List<ZKContact> matchedContacts = ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumber(realPhone);

            if (null != matchedContacts && matchedContacts.size() > 0) {
                participant.setContactId(matchedContacts.get(0).getContactId());
                participant.setDisplayName(matchedContacts.get(0).getDisplayName());
            }
            IMChangesNotifier.getInstance()
                    .notifyChatParticipantLeftObservers(
                            groupChatModel.getId(), participant);
        }

    }

    /**
     * Next step of a group's fetch chain: a chat not yet Ready moves to ParticipantsFetched and
     * asks for its configuration. A Ready chat is left as it is.
     */
    public final void onParticipantsFetchedCompleted(final String chatId) {
        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        final ZKChatImpl chat = IMChatDAO.getInstance().getChat(chatId);
        if (chat == null) {
            return;
        }

        if (chat.getChatFetchingStateLocal() != ZKChatFetchingState.Ready) {
            IMChatDAO.getInstance().updateFetchingState(chatId, ZKChatFetchingState.ParticipantsFetched);

            if (!hasIMConnection()) {
                return;
            }

            ZKIMProcessHandler.getInstance().getRoomConfiguration(chatId);
        }
    }

    /**
     * Finishes a chat after group receipts for a page arrive, if the chat is in MessagesFetched,
     * Paginating or Loading; any other state is left alone.
     */
    final void onReceiptsFetchedForGroupChat(String chatId, boolean loadMore,
                                             String firstArchId, String lastArchId) {

        final ZKChatImpl chatToBeUpdated = IMChatDAO.getInstance().getChat(chatId);

        if (null == chatToBeUpdated) {
            return;
        }

        if (chatToBeUpdated.getChatFetchingStateLocal() == ZKChatFetchingState.MessagesFetched
                || chatToBeUpdated.getChatFetchingStateLocal() == ZKChatFetchingState.Paginating
                || chatToBeUpdated.getChatFetchingStateLocal() == ZKChatFetchingState.Loading) {
            markChatAsReady(chatToBeUpdated, lastArchId);
        }
    }

    /**
     * Pushes out local work after reconnecting. Sending messages older than the cutoff are first
     * marked failed, which keeps them out of the later Sending list; then failed messages after
     * the cutoff are resent or re-uploaded, remaining Sending messages go again with their
     * original creation time, pending edits are resent, and pending deletes are resent by archive
     * id. The installation check is then scheduled and the loading count refreshed.
     */
    void onResendMessages() {

        final IMMessageDAO messageDAO = IMMessageDAO.getInstance();

        messageDAO.updateAllSendingMessageAsFailureBeforeCutOff();

        final ArrayList<ZKMessageImpl> failedMessageList = messageDAO.getAllFailedMessageAfterCutoff();

        if (null != failedMessageList && failedMessageList.size() > 0) {
            for (final ZKMessageImpl msg : failedMessageList) {

                if (null == msg) {
                    continue;
                }

                final String msgId = messageDAO.getMessageIdUsingPK(msg.getId());

                if (!TextUtils.isEmpty(msgId)) {
                    checkTheMessageAndResend(msg, msgId);
                }
            }
        }

        final ArrayList<ZKMessageImpl> sendingMessages = messageDAO.getAllSendingMessages();

        if (null != sendingMessages && sendingMessages.size() > 0) {
            for (final ZKMessageImpl msg : sendingMessages) {

                if (null == msg) {
                    continue;
                }

                final String msgId = messageDAO.getMessageIdUsingPK(msg.getId());

                if (!TextUtils.isEmpty(msgId)) {
                    sendMessage(msg, msgId, false);
                }
            }
        }

        final ArrayList<ZKMessageImpl> editingOrDeletingMessage = messageDAO.getAllEditingMessages();

        if (null != editingOrDeletingMessage && editingOrDeletingMessage.size() > 0) {
            for (final ZKMessageImpl msg : editingOrDeletingMessage) {

                if (null == msg) {
                    continue;
                }

                final String msgId = messageDAO.getMessageIdUsingPK(msg.getId());

                if (null != msgId && !TextUtils.isEmpty(msgId)) {
                    editOrDeleteMessage(msg, msgId, msg.getBody(), false);
                }
            }
        }

        final List<String> deleteArchiveIdList = messageDAO.getAllDeletingMessagesArchivedId();

        if (null != deleteArchiveIdList && deleteArchiveIdList.size() > 0) {
            for (final String archivedId : deleteArchiveIdList) {

                if (null != archivedId && !TextUtils.isEmpty(archivedId)) {
                    JNIBridge.getBridge().deleteMessage(archivedId);
                }
            }
        }

        sendDelayCompletedInstallationCheck();

        mLoadingChatCount = IMChatDAO.getInstance().getTotalLoadingChats();
    }

    /**
     * Applies a room configuration answer. Error 403 marks the chat Ready and Left and moves the
     * chain on. A new description is stored, with a notice and notification only for Ready chats.
     * A new avatar URL is stored and cached files for it removed. A chat before
     * ConfigurationFetched advances to it, and any change on a chat that is not Ready requests
     * archived messages.
     */
    public final void onRoomConfigurationReceived(String chatId, double timestamp,
                                                  final String description, final String avatarUrl, final String errCode) {
        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        final ZKChatImpl chat = IMChatDAO.getInstance().getChat(chatId);
        if (chat == null) {
            return;
        }

        if (!TextUtils.isEmpty(errCode) && TextUtils.isDigitsOnly(errCode)) {
            final int errorCode = Integer.parseInt(errCode);

            // Only the code 403 is acted on; other numeric codes fall through to normal handling.
            if (errorCode == 403) {
                IMChatDAO.getInstance().updateFetchingState(chatId, ZKChatFetchingState.Ready);
                IMChatDAO.getInstance().updateChatState(chatId, ZKChatState.Left);
                if (!hasIMConnection()) {
                    return;
                }
                final IMChangesNotifier imChangesNotifier = mImChangesNotifier;
                if (null != imChangesNotifier) {
                    imChangesNotifier.notifyChatListObservers();
                }
                getOtherChats(null);
                return;
            }
        }

        boolean needArchiveSync = false;

        if (!TextUtils.isEmpty(description)) {
            final String oldDescription = chat.getGroupChatDescription();
            if (TextUtils.isEmpty(oldDescription)
                    || !description.equalsIgnoreCase(oldDescription)) {
                IMChatDAO.getInstance().updateChatDescription(chatId, description);
                needArchiveSync = true;

                if (chat.getChatFetchingStateLocal().ordinal() >= ZKChatFetchingState.Ready.ordinal()) {
                    addSystemMessage(chatId, "", "GROUPDESCRIPTION_" + description, timestamp);

                    if (chat.getId() != -1) {
                        final IMChangesNotifier imChangesNotifier = mImChangesNotifier;
                        if (null != imChangesNotifier) {
                            imChangesNotifier.notifyChatDescriptionChangeObservers(chat.getId(), description);
                        }
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(avatarUrl)) {
            final String extension = ZKFileUtil.getFileExtension(ZKAttachmentType.IMAGE);
            final String oldAvatarPath = IMChatDAO.getInstance().getServerAvatarUrl(chatId);
            final String oldAvatarThumb = IMChatDAO.getInstance().getServerAvatarThumbnailUrl(chatId);
            // An avatar equal to both stored URLs returns here, before the fetching-state step and
            // the chat list notification below.
            if (avatarUrl.equalsIgnoreCase(oldAvatarPath) && avatarUrl.equalsIgnoreCase(oldAvatarThumb)) {
                return;
            }

            final String avatarImageFolder = GroupAvatarHandler.getInstance()
                    .getEncAvatarImageFolder();
            final String avatarThumbFolder = GroupAvatarHandler.getInstance()
                    .getEncAvatarThumbFolder();
            final String updatedImgFullPath = avatarImageFolder + avatarUrl + extension;
            final String updatedThumbnailPath = avatarThumbFolder + avatarUrl + extension;

            // The same URL is stored for the image and the thumbnail.
            IMChatDAO.getInstance().updateAvatarUrl(chatId, avatarUrl, avatarUrl);

            final File img = new File(updatedImgFullPath);

            final File thumb = new File(updatedThumbnailPath);

            AvatarImageCache.getInstance().removeBitmapFromCache(chatId);

            // Cached files named after the new URL are deleted; isInsideFolder keeps a URL
            // containing ".." from reaching files outside the avatar folders.
            if (img.exists() && isInsideFolder(new File(avatarImageFolder), img)) {
                img.delete();
            }

            if (thumb.exists() && isInsideFolder(new File(avatarThumbFolder), thumb)) {
                thumb.delete();
            }

            if (chat.getId() != -1) {
                final IMChangesNotifier imChangesNotifier = mImChangesNotifier;
                if (null != imChangesNotifier) {
                    imChangesNotifier.notifyChatAvatarUpdatedObservers(chat.getId());
                }
            }

            needArchiveSync = true;
        }

        // The chat object still holds the state read at the start, so this and the Ready check
        // below use the state before any update in this method.
        if (chat.getChatFetchingStateLocal().ordinal() < ZKChatFetchingState.ConfigurationFetched.ordinal()) {
            IMChatDAO.getInstance().updateFetchingState(chatId, ZKChatFetchingState.ConfigurationFetched);
            needArchiveSync = true;
        }

        if (needArchiveSync && chat.getChatFetchingStateLocal().ordinal() != ZKChatFetchingState.Ready.ordinal()) {
            if (!hasIMConnection()) {
                return;
            }

            ZKIMProcessHandler.getInstance().requestArchiveMessages(
                    null, true, chatId, ZKConfigHelper.getInstance().getArchiveMessageFetchAccount(true));
        }

        final IMChangesNotifier imChangesNotifier = mImChangesNotifier;
        if (null != imChangesNotifier) {
            imChangesNotifier.notifyChatListObservers();
        }

    }

    /**
     * Refetches the room configuration when the server announces a change newer than the stored
     * time, or when none is stored. Ignored while the user is reinstalling; the request is sent
     * only if the stored time was actually updated and the connection is up.
     */
    public final void onRoomConfigurationUpdated(String chatId, final double timestamp, final String updateId) {

        if (JNIBridge.getBridge().isUserReinstalling()) {
            return;
        }

        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        final ZKChatImpl chat = IMChatDAO.getInstance().getChat(chatId);
        if (chat == null) {
            return;
        }

        if ((chat.getChatConfigUpdatedTS() == 0)
                || (chat.getChatConfigUpdatedTS() < timestamp)) {
            final int rowUpdate = IMChatDAO.getInstance().updateChatConfigUpdatedTS(
                    chatId);
            if (!hasIMConnection()) {
                return;
            }
            if (rowUpdate > 0) {
                ZKIMProcessHandler.getInstance().getRoomConfiguration(chatId);
            }
        }
    }

    void onTypingStatusActiveReceived(final String chatId,
                                      final String from) {
        updateTypingStatus(chatId, from, true);
    }

    void onTypingStatusInactiveReceived(final String chatId, final String from) {
        updateTypingStatus(chatId, from, false);
    }

    /**
     * Clears every local block and tells block listeners.
     */
    public void onUnBlockAllUser() {
        BlockManager.getInstance().unBlockAllUsers();
        BlockSyncListener.getInstance().unblockedAllNumbers();
    }

    /**
     * Runs on every XMPP connection. Chats left Paginating become Ready, as does the self chat. If
     * a chat has not finished reinstallation, updated archives are requested from a seed based on
     * the first install time and the chain resumes with it; otherwise sync resumes from the stored
     * latest archive id or a fresh install starts. Then queued leaves, deletions, blocks and
     * unblocks are sent, groups lacking participant rows get participant requests, and the block
     * list is resynced.
     */
    public final void onXMPPConnected() {
        final IMChatDAO chatDAO = IMChatDAO.getInstance();
        chatDAO.markAllPaginatingStateToReady();
        chatDAO.markSelfChatToReady();
        if (InnerZalteriaSDK.isFirstTime() && !isStartMessagesSent) {
            IMConnectionChangesNotifier.getInstance().initializationStarted();
            isStartMessagesSent = true;
        }

        final ZKChatImpl chatWhichHasNotCompletedReInstallation = IMChatDAO
                .getInstance().getChatWhichHasNotCompletedReInstallation();
        mDomainName = SettingsManager.getInstance().retrieveXmppContainer().safeGetValue(XmppContainerEnum.domain);

        if (null != chatWhichHasNotCompletedReInstallation) {

            // Seed arithmetic: the install time is multiplied by 1000, shifted left 8 bits (times
            // 256) and written in base 36; a value of 1 becomes 256000 before formatting.
            final long firstInstalTime = InnerZalteriaSDK.getFirstInstallTime() * 1000;
            final String archiveIdSeed = BaseConv.formatBase36(firstInstalTime << 8);

            ZKIMProcessHandler.getInstance().getUpdatedArchives(archiveIdSeed);
            fetchMessages(chatWhichHasNotCompletedReInstallation);
        } else {
            mLoadingChatCount = IMChatDAO.getInstance().getTotalLoadingChats();
            final String latestArchiveId = LatestArchiveIdHelper.readLatestArchiveId();
            if (!TextUtils.isEmpty(latestArchiveId)) {
                ZKIMProcessHandler.getInstance().getUpdatedArchives(latestArchiveId);
            } else {
                final boolean isInitialSynced = SettingsManager.getInstance().fetchBoolean("is_inital_synced");
                final boolean isNotFirstTimeXmppConnected = SettingsManager.getInstance().fetchBoolean("is_not_first_time_xmpp_connected");
                // A fresh install starts when the initial archive fetch is enabled, or when it is
                // disabled but both sync flags are already set.
                if (!ZKConfigHelper.getInstance().isInitArchiveFetchDisabled() || (isInitialSynced && isNotFirstTimeXmppConnected)) {
                    startFreshInstall();
                }
                SettingsManager.getInstance().commitBoolean("is_not_first_time_xmpp_connected", true);
            }
        }

        final ArrayList<String> leavingChats = chatDAO.getAllLeavingChat();

        if (null != leavingChats) {

            for (int pos = 0; pos < leavingChats.size(); pos++) {
                JNIBridge.getBridge().leaveChat(leavingChats.get(pos));
            }
        }

        final ArrayList<BriefChatInfo> deletingChats = chatDAO.readDeletingChatsBriefInfo();

        if (null != deletingChats && !deletingChats.isEmpty()) {
            for (final BriefChatInfo chatInfo : deletingChats) {

                JNIBridge.getBridge().deleteChat(
                        chatInfo.chatId, chatInfo.isGroupChat);
            }
        }

        // Numbers still Blocking are retried: app contacts are blocked over IM at once, and every
        // number is sent to the web API again.
        final List<String> blockingNumbers = BlockManager.getInstance().getAllBlockingNumbers();
        if (null != blockingNumbers && blockingNumbers.size() > 0) {
            for (int pos = 0; pos < blockingNumbers.size(); pos++) {
                String blockedNumber = blockingNumbers.get(pos);
                if (BlockManager.getInstance().isAppContact(blockedNumber)) {
                    JNIBridge.getBridge().blockUser(blockedNumber);
                }
                blockNumberInVykeServer(blockedNumber);
            }
        }

        // Same retry for numbers still UnBlocking.
        final List<String> unBlockingNumbers = BlockManager.getInstance().getAllUnBlockingNumbers();
        if (null != unBlockingNumbers && unBlockingNumbers.size() > 0) {
            for (int pos = 0; pos < unBlockingNumbers.size(); pos++) {
                String blockedNumber = unBlockingNumbers.get(pos);
                if (BlockManager.getInstance().isAppContact(blockedNumber)) {
                    JNIBridge.getBridge().unblockUser(blockedNumber);
                }
                unBlockNumberInVykeServer(blockedNumber);
            }
        }

        // On a new thread, every created group without participant rows gets a participant
        // request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<BriefChatInfo> createdGroup = IMChatDAO.getInstance().getCreatedGroupChatsBriefInfo();
                if (null != createdGroup && !createdGroup.isEmpty()) {
                    final IMParticipantInfoDAO participantInfoDAO = IMParticipantInfoDAO.getInstance();
                    for (final BriefChatInfo item : createdGroup) {
                        if (item.isGroupChat && !participantInfoDAO.isParticipantExistsForChat(item.pkId)) {
                            ZKIMProcessHandler.getInstance().getRoomParticipants(item.chatId);
                        }
                    }
                }
            }
        }).start();

        updateBlockList();
    }

    /**
     * The flag is set before stopping so receipts triggered during shutdown are suppressed;
     * stopIMService(false) does nothing when the service was not started.
     */
    public void processIMLogOut() {
        isLogOutProcessing = true;
        stopIMService(false);
    }

    @Override
    public final Cursor queryChats() {
        return mChatDAO.getAllChats(true);
    }

    @Override
    public final Cursor queryChatsWithLastMessageSenderType(ZKMessageSenderType senderType) {
        return mChatDAO.getChatsWithLastMessageSenderTypeIncludeLeftChats(senderType);
    }

    @Override
    public final ZKBadgeInfoOfIM readBadgeInfo(final int badgeType) {
        return IMChatDAO.getInstance().getBadgeDetails(badgeType);
    }

    /**
     * Ignores the intent and always reads badge type 5.
     */
    @Override
    public final ZKBadgeInfoOfIM readBadgeInfoFromIntent(final Intent intent) {
        return IMChatDAO.getInstance().getBadgeDetails(5);
    }

    @Override
    public final void registerAvatarTransferListener(ZKFileTransferListener avatarTransferListener) {
        AvatarSyncListener.getInstance().registerListListener(avatarTransferListener);
    }

    @Override
    public final void registerAvatarUpdatedListener(ZKAvatarUpdateListener avatarUpdateListener) {
        AvatarSyncListener.getInstance().registerAvatarUpdateListListener(avatarUpdateListener);
    }

    @Override
    public void registerBlockStateListener(ZKBlockStateChangeListener blockStateListener) {
        BlockSyncListener.getInstance().registerListListener(blockStateListener);
    }

    /**
     * Registers the listener, then on a new thread replays a composing event for every user
     * already cached as typing in this chat, so a listener added mid-conversation sees the current
     * typers.
     */
    @Override
    public final void registerChatChangedCallback(final long chatId,
                                                  final OnChatChangedListener listener) {
        mImChangesNotifier.registerChatListener(chatId, listener);

        new Thread() {
            @Override
            public void run() {
                final HashSet<String> tpingUser = IMTypingCacher.getInstance().getTpingUser(chatId);
                if (null != tpingUser) {

                    final Iterator<String> itr = tpingUser.iterator();
                    while (itr.hasNext()) {
                        final String from = itr.next();
                        mImChangesNotifier.notifyComposingStateDataObservers(from, true, chatId);
                    }
                }
            }
        }.start();

    }

    @Override
    public final void registerChatParticipantUpdateListener(final long chatId,
                                                            final OnChatParticipantUpdateListener listener) {
        mImChangesNotifier.registerChatParticipantListener(chatId, listener);
    }

    @Override
    public final void registerChatsListChangedCallback(
            final ZKIMManager.OnChatsListChangedListener listener) {
        mImChangesNotifier.registerChatListListener(listener);
    }

    @Override
    public final void registerFileTransferListener(ZKFileTransferListener chatListSyncListener) {
        AttachmentSyncListener.getInstance().registerChatListListener(chatListSyncListener);
    }

    @Override
    public final void registerIMConnectionChangedCallback(final OnIMConnectionChangedListener listener) {
        IMConnectionChangesNotifier.getInstance().register(listener);
    }

    @Override
    public final void registerIMInitializationListener(final ZKIMManager.OnIMInitializationUpdateListener listener) {
        IMConnectionChangesNotifier.getInstance().register(listener);
    }

    /**
     * Blocks a number locally and optionally on the server. Returns false for empty input, the
     * user's own number, or a failed insert. The number is stored without plus signs, spaces and
     * dashes in the Blocking state. With shouldCallServer false it is marked Blocked at once and
     * listeners told, which is how the server list sync applies blocks; with true the web API call
     * runs on a thread and true is returned before it answers.
     */
    public final boolean remoteBlockUserPhoneNumber(String number, boolean shouldCallServer) {

        if (TextUtils.isEmpty(number)) {
            return false;
        }

        if (ZalteriaSDK.getAccountManager().isPhoneNumberUserOwned(number)) {
            return false;
        }

        number = number.replace("+", "");
        number = number.replace(" ", "");
        number = number.replace("-", "");

        final long insertedPk = BlockManager.getInstance().insertBlockStatus(number, BlockState.Blocking);

        if (insertedPk < 0) {
            return false;
        }

        if (!shouldCallServer) {
            BlockManager.getInstance().updateBlockVNStatus(number, BlockState.Blocked);
            BlockManager.getInstance().onBlockStateReceived(number, BlockState.Blocked, null);
            BlockSyncListener.getInstance().blockStatusChanged("+" + number, true);
            return true;
        }

        blockNumberInVykeServer(number);
        return true;
    }

    /**
     * Unblock counterpart of remoteBlockUserPhoneNumber. With shouldCallServer true, the IM
     * unblock for an app contact is sent right away alongside the web API call, whereas blocking
     * sends the IM block only after the server succeeds.
     */
    public final boolean remoteUnblockUserPhoneNumber(String number, boolean shouldCallServer) {

        if (TextUtils.isEmpty(number)) {
            return false;
        }

        if (ZalteriaSDK.getAccountManager().isPhoneNumberUserOwned(number)) {
            return false;
        }

        number = number.replace("+", "");
        number = number.replace(" ", "");
        number = number.replace("-", "");

        final long insertedPk = BlockManager.getInstance().insertBlockStatus(number, BlockState.UnBlocking);

        if (insertedPk < 0) {
            return false;
        }

        if (!shouldCallServer) {
            BlockManager.getInstance().updateBlockVNStatus(number, BlockState.UnBlocked);
            BlockManager.getInstance().onBlockStateReceived(number, BlockState.UnBlocked, null);
            BlockSyncListener.getInstance().blockStatusChanged("+" + number, false);
            return true;
        }

        unBlockNumberInVykeServer(number);

        final boolean isAppContact = BlockManager.getInstance().isAppContact(number);

        if (hasIMConnection() && isAppContact) {
            JNIBridge.getBridge().unblockUser(number);
        }

        return true;
    }

    /**
     * Rebuilds an outgoing builder from a stored message and sends it through sendMessage(long,
     * String, ZKMessageBuilder). With isToSendWithDelay false the original creation time is copied
     * in by reflection; with true the builder's own time is kept and written back to the row.
     * Exceptions are printed and swallowed.
     */
    public final void sendMessage(final ZKMessageImpl msg, final String messageId, final boolean isToSendWithDelay) {

        try {
            final ZKMessageBuilder messageBuilder = new ZKMessageBuilder();
            messageBuilder.setBody(msg.getBody());

            if (msg.getValidFor() > 0) {
                messageBuilder.setValidFor(msg.getValidFor());
            }

            messageBuilder.setCustomField1(msg.getCustomField1());
            messageBuilder.setDeliveryTS(msg.getDeliveryTimestamp());

            if (!isToSendWithDelay) {

                try {
                    final Field field = ZKMessageBuilder.class.getDeclaredField("creationTimestamp");
                    field.setDouble(messageBuilder, msg.getCreationTimestamp());
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                } catch (IllegalArgumentException e) {
                }
            } else {
                // keep the stored creation time in line with the builder
                IMMessageDAO
                        .getInstance()
                        .updateCreatedTime(msg.getId(),
                                (long) messageBuilder.getCreatedTimeStamp());
            }

            final String attachmentPreview = msg.getAttachmentPreview();
            if (!TextUtils.isEmpty(attachmentPreview)) {
                messageBuilder.setAttachmentPreview(ImageUtil.readFile(attachmentPreview));
            }
            if (msg.getAttachmentType() != ZKAttachmentType.NONE) {
                messageBuilder.setAttachmentType(msg.getAttachmentType());
                messageBuilder.enableEncryption(msg.needEncryption());

                if (!TextUtils.isEmpty(msg.getAttachmentName())) {
                    messageBuilder.setAttachmentName(msg.getAttachmentName());
                }
            }
            if (msg.hasLocationInfo()) {
                messageBuilder.setLat(msg.getLatitude());
                messageBuilder.setLon(msg.getLongitude());

                if (msg.getAccuracy() != 0) {
                    messageBuilder.setHorizontalAccuracy(msg.getAccuracy());
                }

                if (msg.getAltitude() != 0) {
                    messageBuilder.setAltitude(msg.getAltitude());
                }

            }

            sendMessage(msg.getChatId(), messageId, messageBuilder);

        } catch (final Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Broadcasts an IM badge change in the app, without a profile extra.
     */
    public void sendNewMessageBroadcast() {
        final Intent intent = new Intent();
        intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
        intent.putExtra("broadcastType", (Parcelable) ZKBroadcast.ZKBroadcastType.IMBadgesChanged);
        InAppBroadcastHelper.sendInAppBroadcast(ZalteriaSDK.getApplicationContext(), intent);
    }

    /**
     * Marks an incoming message read and tells the sender. Nothing happens without a server chat
     * id or an archive id. Local read status is updated first; in a group the sender's bare number
     * is taken, with plus signs stripped if that gives null, and a group Read status is stored.
     * The receipt time is in seconds, so 1700000000123 ms goes out as 1700000000.
     */
    public final void sendReadMessageReceipt(final ZKMessageImpl item, final long chatId) {

        if (null == item) {
            return;
        }

        final IMChatDAO chatDAOInstance = IMChatDAO.getInstance();
        final String chatIdActual = chatDAOInstance.getChatIdByPK(chatId);

        final String archiveId = IMMessageDAO.getInstance().getArchivedIdUsingPK(item.getId());

        final boolean isGroupChat = IMChatDAO.getInstance().isGroupChat(chatId);

        if (TextUtils.isEmpty(chatIdActual) || TextUtils.isEmpty(archiveId)) {
            return;
        }

        IMMessageDAO.getInstance().updateReadStatus(chatId, archiveId, chatIdActual, String.valueOf(System.currentTimeMillis()));

        String phoneNumber = "";

        if (isGroupChat) {

            if (null != item.getSender() && null != item.getSender().getMobileNumber()) {
                final String bareNumber = ZKPhoneNumberUtil.toBareFormat(item.getSender().getMobileNumber());
                phoneNumber = null != bareNumber ? bareNumber : item.getSender().getMobileNumber().replace("+", "");
            }

            IMMessageDAO.getInstance().updateMessageStatus("", chatIdActual, item,
                    ZKMessageState.Read.ordinal(), String.valueOf(System.currentTimeMillis()), true);
        }

        JNIBridge.getBridge().sendDisplayOrReadReceipt(chatIdActual, item.getMessageId(),
                archiveId, System.currentTimeMillis() / 1000, isGroupChat, phoneNumber);
    }

    /**
     * Records which chat the UI shows. A positive id also updates that chat's message statuses and
     * clears its badge; chat list observers are notified either way.
     */
    @Override
    public final void setCurrentOpenChat(long chatId) {
        mCurrentOpenChat = chatId;

        if (chatId > 0) {
            updateMessgeStatus(chatId);
            mChatDAO.updateBadgeById(chatId, 0);
        }

        mImChangesNotifier.notifyChatListObservers();
    }

    public final void setIsServiceStarted(boolean isServiceStarted) {
        this.isServiceStarted = isServiceStarted;
    }

    /**
     * Starts the IM connection from the stored XMPP container. Returns false when IM is disabled,
     * the container is invalid, server verification is required without a CA file, or a required
     * value is null. An unparsable port falls back to 5222 and an unparsable fallback port to 443.
     * isServiceStarted is set only when JNIBridge reports success.
     */
    public final boolean startIMService() {
        if (ZKConfigHelper.getInstance().isIMDisabled()) {
            return false;
        }

        final XmppContainer container = SettingsManager.getInstance()
                .retrieveXmppContainer();
        if (!container.isValid()) {
            return false;
        }

        boolean success;

        final String username = SettingsManager.getInstance().getUsername();
        final String jid = container.safeGetValue(XmppContainerEnum.jid);
        final String password = container.safeGetValue(XmppContainerEnum.password);
        final String resource = SettingsManager.getInstance().getDeviceID();
        final String domain = container.safeGetValue(XmppContainerEnum.domain);
        final String server = container.safeGetValue(XmppContainerEnum.server);
        final String portNumber = container.safeGetValue(XmppContainerEnum.port);
        final String protocol = container.safeGetValue(XmppContainerEnum.protocol);
        String fallbackPort = container.safeGetValue(XmppContainerEnum.fallBackPort);

        int fallBackPortNumber = 443;

        if (!TextUtils.isEmpty(fallbackPort)) {
            try {
                fallBackPortNumber = Integer.parseInt(fallbackPort);
            } catch (final NumberFormatException nfe) {
                // no-op
            }
        }
        int portNum = 5222;

        try {
            portNum = Integer.parseInt(portNumber);
        } catch (final NumberFormatException nfe) {
            // no-op
        }

        final String domainName = ZKConfigHelper.getInstance().getDomainName();
        // TLS is chosen only when the stored protocol is "tls", in any letter case.
        final boolean isSSL = "tls".equalsIgnoreCase(protocol);

        String caFilePath = null;
        if (ZKConfigHelper.getInstance().canVerifyTLSServer()) {
            caFilePath = ZKSipManager.getCAFilePath();
        }

        // server verification needs the CA file
        if (ZKConfigHelper.getInstance().canVerifyTLSServer() && caFilePath == null) {
            return false;
        }

        if (username == null || domainName == null || server == null
                || resource == null || domain == null || jid == null
                || password == null) {
            return false;
        }

        success = JNIBridge.getBridge().startIMService(jid, username, password,
                resource, domain, server, portNum, domainName,
                fallBackPortNumber, isSSL, caFilePath);

        // JNIBridge is told about a missing network right after the start call, whether or not the
        // start succeeded.
        if (!NetworkUtility.isNetworkConnected()) {
            JNIBridge.getBridge().changeNetworkState(false);
        }

        if (!success) {
            return false;
        }
        setIsServiceStarted(true);
        return success;
    }

    public boolean stopIMService() {
        return stopIMService(false);
    }

    /**
     * Saves a message thumbnail on a new thread: the decoded bytes are written as a plain .jpg in
     * the temp folder, then encrypted with the message id as key into the encrypted folder, the
     * same names getThumbnailFileUsingId looks for. Encryption failures are ignored, leaving only
     * the plain copy.
     */
    public final void storeThumbnailInExDir(final byte[] previewBuffer, final String messageId) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                File exThum = new File(
                        ZKIMManagerImpl.getInstance().getTempThumbnailFolder());

                final String decryptedThumbnailFileName = new File(messageId).getName() + ".jpg";
                final File decryptedExThumb = new File(exThum,
                        decryptedThumbnailFileName);

                final File encryptedExThumbFolder = new File(ZKIMManagerImpl.this.getEncThumbnailFolder());

                final File encryptedExThumb = new File(
                        encryptedExThumbFolder, decryptedThumbnailFileName);

                ImageUtil.save(decryptedExThumb, previewBuffer);

                try {
                    EncryptionUtil.encrypt(decryptedExThumb, encryptedExThumb,
                            messageId);
                } catch (final IOException e) {
                } catch (final NoSuchAlgorithmException e) {
                } catch (final NoSuchPaddingException e) {
                } catch (final InvalidKeyException e) {
                } catch (final InvalidAlgorithmParameterException e) {
                }
            }
        }).start();
    }

    /**
     * Starts the first archive sync on request, only when the automatic initial fetch is disabled,
     * and only if there is no stored latest archive id and no initial sync has happened.
     * startFreshInstall saves the sync flag, so repeated calls do nothing.
     */
    @Override
    public void syncAllInitialArchive() {
        if(!ZKConfigHelper.getInstance().isInitArchiveFetchDisabled()){
            return;
        }
        final String latestArchiveId = LatestArchiveIdHelper.readLatestArchiveId();
        final boolean isInitialSynced = SettingsManager.getInstance().fetchBoolean("is_inital_synced");
        if(TextUtils.isEmpty(latestArchiveId) && !isInitialSynced)
            startFreshInstall();
    }

    /**
     * True when the server recently confirmed this chat; only the last CACHED_CHATS_SIZE
     * confirmations are remembered.
     */
    public boolean tempIsChatCreated(final String chatId) {

        if (TextUtils.isEmpty(chatId)) {
            return false;
        }

        synchronized (mCachedCreatedChatIds) {
            return mCachedCreatedChatIds.containsKey(chatId);
        }
    }
    /**
     * Unblocks everything: returns false while disconnected, otherwise starts one web API unblock
     * thread per locally blocked number and sends a single IM unblock-all. Local rows change only
     * as each server call succeeds.
     */
    @Override
    public final boolean unblockAll() {

        if (!hasIMConnection()) {
            return false;
        }

        final List<String> blockedPhoneNumbers = getBlockedPhoneNumbers();
        for (int pos = 0; pos < blockedPhoneNumbers.size(); pos++) {
            final String blockedNumber = blockedPhoneNumbers.get(pos);
            unBlockNumberInVykeServer(blockedNumber);
        }

        JNIBridge.getBridge().unblockAll();
        return true;
    }

    @Override
    public final boolean unblockUserPhoneNumber(String number) {
        return remoteUnblockUserPhoneNumber(number, true);
    }

    @Override
    public final void unregisterAvatarTransferListener(ZKFileTransferListener avatarTransferListener) {
        AvatarSyncListener.getInstance().unregisterListListener(avatarTransferListener);
    }

    @Override
    public final void unregisterAvatarUpdatedListener(ZKAvatarUpdateListener avatarUpdateListener) {
        AvatarSyncListener.getInstance().unregisterAvatarUpdateListListener(avatarUpdateListener);
    }

    @Override
    public final void unregisterBlockStateListener(ZKBlockStateChangeListener blockStateListener) {
        BlockSyncListener.getInstance().unregisterListListener(blockStateListener);
    }

    @Override
    public final void unregisterChatChangedCallback(long chatId) {
        mImChangesNotifier.unregisterChatListener(chatId);
    }

    @Override
    public final void unregisterChatParticipantUpdateListener(long chatId) {
        mImChangesNotifier.unregisterChatParticipantListener(chatId);
    }

    @Override
    public final void unregisterChatsListChangedCallback(
            final ZKIMManager.OnChatsListChangedListener listener) {
        mImChangesNotifier.unregisterChatListListener(listener);
    }

    @Override
    public final void unregisterFileTransferListener(ZKFileTransferListener chatListSyncListener) {
        AttachmentSyncListener.getInstance().unregisterChatListListener(chatListSyncListener);
    }

    @Override
    public final void unregisterIMConnectionChangedCallback(
            ZKIMManager.OnIMConnectionChangedListener listener) {
        IMConnectionChangesNotifier.getInstance().unregister(listener);
    }

    @Override
    public final void unregisterIMInitializationListener(ZKIMManager.OnIMInitializationUpdateListener listener) {
        IMConnectionChangesNotifier.getInstance().unregister(listener);
    }

    /**
     * Marks an incoming message Acknowledged locally and sends the acknowledgement receipt, with
     * the sender's bare number in groups and the time in seconds. Unlike updateDeliveredState
     * there is no connection or logout check before sending.
     */
    public final void updateAcknowledgeState(final ZKMessageImpl item, final long chatId) {
        final String chatIdActual = IMChatDAO.getInstance().getChatIdByPK(chatId);

        final String archiveId = IMMessageDAO.getInstance().getArchivedIdUsingPK(item.getId());
        final boolean isGroupChat = IMChatDAO.getInstance().isGroupChat(chatId);

        String from = "";
        if (isGroupChat) {
            if (null != item.getSender() && null != item.getSender().getMobileNumber()) {
                from = ZKPhoneNumberUtil.toBareFormat(item.getSender().getMobileNumber());
            }
        }

        IMMessageDAO
                .getInstance()
                .updateMessageStatus("", chatIdActual, item,
                        ZKMessageState.Acknowledged.ordinal(),
                        String.valueOf(System.currentTimeMillis()), true);

        JNIBridge.getBridge().sendAckedReceipt(chatIdActual,
                item.getMessageId(), archiveId,
                System.currentTimeMillis() / 1000, isGroupChat, from);
    }

    @Override
    public final void updateBlockList() {
        getAllBlockedNumberFromVyke();
    }

    public final void updateChatAfterDeleteMsg(final long chatId) {
        IMChatDAO.getInstance().updateLastMessageInChat(chatId, true, true);
        IMChangesNotifier.getInstance().notifyChatListObservers();
    }

    /**
     * Renames active chats to the address book name for their chat id when one exists and differs,
     * ignoring case.
     */
    public final void updateChatName() {
        final ArrayList<ZKChat> chatLists = IMChatDAO.getInstance().getAllActiveChats(false);

        for (int index = 0; index < chatLists.size(); index++) {
            final ZKChat model = chatLists.get(index);
            if (null != model) {
                final String groupName = ZKAddressBookAccessor.getContactNameForPhoneNumber(model.getChatId());
                if (!TextUtils.isEmpty(groupName)
                        && !groupName.equalsIgnoreCase(model.chatName())) {
                    IMChatDAO.getInstance().updateChatName(model.getId(), groupName);
                }
            }
        }
    }

    /**
     * Marks an incoming message Delivered locally, then sends the delivery receipt if connected
     * and not logging out; in a group the receipt carries the sender's bare number.
     */
    public final void updateDeliveredState(final ZKMessageImpl item, final long chatId) {
        final String chatIdActual = IMChatDAO.getInstance().getChatIdByPK(chatId);

        final String archiveId = IMMessageDAO.getInstance().getArchivedIdUsingPK(item.getId());
        final boolean isGroupChat = IMChatDAO.getInstance().isGroupChat(chatId);

        String from = "";
        if (isGroupChat) {
            if (null != item.getSender() && null != item.getSender().getMobileNumber()) {
                from = ZKPhoneNumberUtil.toBareFormat(item.getSender().getMobileNumber());
            }
        }

        IMMessageDAO
                .getInstance()
                .updateMessageStatus("", chatIdActual, item,
                        ZKMessageState.Delivered.ordinal(),
                        String.valueOf(System.currentTimeMillis()), true);

        if (hasIMConnection() && !isLogOutProcessing()) {
            JNIBridge.getBridge().sendDeliveryReceipt(item.getMessageId(),
                    chatIdActual, from, isGroupChat, archiveId);

        }
    }

    /**
     * Refreshes a chat after a message was added: last message, ZKChatImpl's new-message hook and
     * observers. A key of -1 is ignored.
     */
    public final void updateForNewMessage(final long chatId, final String archiveId,
                                          final String msgId, final String archivedIds) {

        final IMChatDAO chatDAO = IMChatDAO.getInstance();

        if (chatId == -1) {
            return;
        }

        IMMessageDAO.getInstance();

        chatDAO.updateLastMessageInChat(chatId, true, false);

        ZKChatImpl.newMessageAdded(chatId);

        mImChangesNotifier.notifyNewMessageAdded(chatId, msgId, false);
    }

    /**
     * Stores the new avatar URL for both image and thumbnail locally, then sends it through
     * JNIBridge; an empty chat id or URL does nothing.
     */
    public void updateGroupAvatarImage(final String chatId, final String groupAvatarUrl) {
        if (!TextUtils.isEmpty(chatId) && !TextUtils.isEmpty(groupAvatarUrl)) {
            IMChatDAO.getInstance().updateAvatarUrl(chatId, groupAvatarUrl, groupAvatarUrl);

            JNIBridge.getBridge().setAvatarForChat(chatId, groupAvatarUrl);
        }
    }

    public final void updateLogOutProcessing(boolean isLogOutProcessedJustNow) {
        isLogOutProcessing = isLogOutProcessedJustNow;
    }

    /**
     * Stores one incoming message, then updates the chat and notifies observers. Unknown chats are
     * created for one-to-one messages only. An existing message id is treated as an edit, delete
     * or group echo. A new message is inserted with its status rows, earlier receipts are rolled
     * into its state, and the chat's last message, badges, fetch count and observers are updated
     * depending on timing.
     */
    void updateMessage(String chatId, boolean isGroupChat, String msgId,
                       String archiveId, String body, String customField1, int state,
                       int senderType,
                       String sender, double timestamp, double timeToLive,
                       double validityTS, double lat, double lon,
                       String attachmentName, String attachmentType,
                       boolean isAttachmentUploaded, boolean soundNotify,
                       int validFor, double deliveryTS, String attachmentEncryptedName,
                       String profileId, String chatTypeString, int editedIndex, String senderJid, String serverjid) {

        long timeStamp = 0;

        if (timestamp > 0) {
            timeStamp = (long) Double.parseDouble(String.valueOf(timestamp));
        }

        final ZKChatType chatType = getChatType(chatTypeString);

        BriefChatInfo chatBriefInfo = IMChatDAO.getInstance().readChatBriefInfo(chatId, profileId, chatType, senderJid);
        long actualChatModelId = -1;
        if (null != chatBriefInfo) {
            actualChatModelId = chatBriefInfo.pkId;
        }

        // Group and system messages never create a chat. For one-to-one messages the number is the
        // part of the chat id before "%", so "4412%p2" gives "+4412"; the brief info is re-read so
        // later steps see the new row.
        if (actualChatModelId == -1) {
            if (isGroupChat) {
                return;
            }

            if (senderType == ZKMessageSenderType.System.ordinal()) {
                return;
            }

            int chatMultipleProfileSplitterIndex = chatId.indexOf("%");

            final String chatName;
            if (chatMultipleProfileSplitterIndex != -1) {
                chatName = chatId.substring(0, chatMultipleProfileSplitterIndex);
            } else {
                chatName = chatId;
            }

            final String realPhone = TelephonyUtil.convertToLeadingPlusNumber(chatName);

            actualChatModelId = mChatDAO.createChat(realPhone, chatId, "", false,
                    ZKChatState.Created, chatType, profileId);

            chatBriefInfo = IMChatDAO.getInstance().readChatBriefInfo(chatId, profileId, chatType);
        }

        final boolean isMessageAlreadyExists = IMMessageDAO.getInstance().isAlreadyExists(msgId);

        // A group message older than the user's last activation is not treated as new for the
        // chat; Long.MAX_VALUE, set when the user leaves, turns this check off.
        final boolean isMsgBeforeLastActivated = chatBriefInfo.isGroupChat
                && chatBriefInfo.activationTime != Long.MAX_VALUE && chatBriefInfo.activationTime > timeStamp;

        if (isMessageAlreadyExists) {

            // Edit of a known message: a body equal to the deleted marker makes it Deleted,
            // otherwise the edit index is stored; the chat's last message is refreshed and an open
            // chat gets the updated message.
            if (editedIndex > 0) {
                if ("__MSG_DELETED__"
                        .equalsIgnoreCase(body)) {
                    IMMessageDAO
                            .getInstance()
                            .updateDeleteMessage(
                                    msgId,
                                    body,
                                    ZKMessageState.Deleted
                                            .ordinal(),
                                    archiveId);
                } else {
                    IMMessageDAO.getInstance().updateEditedMessage(
                            msgId, body, editedIndex, archiveId);
                }
                IMChatDAO
                        .getInstance()
                        .updateLastMessageInChat(
                                chatBriefInfo.pkId,
                                chatBriefInfo.pkId == mCurrentOpenChat, false);

                if (chatBriefInfo.pkId == mCurrentOpenChat) {

                    final ZKMessageImpl editedMsgImpl = IMMessageDAO.getInstance()
                            .getMessageById(msgId);
                    mImChangesNotifier.notifyChatDataObservers(editedMsgImpl);
                }
                return;
            } else {

                // A non-edit duplicate sent by the user in a group records a Sent status and, if
                // that insert succeeded, moves the row to Sent.
                if (isGroupChat) {
                    if (senderType == ZKMessageSenderType.Self.ordinal()) {

                        final long insertStatus = IMMessageStatusDAO
                                .getInstance()
                                .insertMessageStatus(
                                        msgId, archiveId, sender,
                                        ZKMessageState.Sent.ordinal(), String.valueOf(timeStamp));
                        if (insertStatus >= 0) {
                            IMMessageDAO
                                    .getInstance()
                                    .updateMessage(
                                            msgId,
                                            ZKMessageState.Sent
                                                    .ordinal(),
                                            archiveId
                                    );
                        }

                        if (chatBriefInfo.pkId == mCurrentOpenChat) {

                            final ZKMessageImpl editedMsgImpl = IMMessageDAO.getInstance()
                                    .getMessageById(msgId);
                            mImChangesNotifier.notifyChatDataObservers(editedMsgImpl);
                        }
                    }
                }

                return;
            }
        }

        // an edit carrying the deleted marker is stored as deleted
        int messageInsertState;
        if (editedIndex > 0
                && "__MSG_DELETED__"
                .equalsIgnoreCase(body)) {
            messageInsertState = ZKMessageState.Deleted.ordinal();
        } else {
            messageInsertState = state;
        }

        // A message revives an Inactive chat before the row is written.
        if (chatBriefInfo.chatState == ZKChatState.Inactive) {
            IMChatDAO
                    .getInstance().markChatAsActive(chatId, profileId, chatType);
        }

        // Read before the insert so the new message is compared with the previous last one.
        final long previousMsgTS = IMMessageDAO.getInstance().getLastMessageTimeByChatId(
                actualChatModelId);

        String modifiedSender = sender;
        if (!TextUtils.isEmpty(modifiedSender)) {
            modifiedSender = TelephonyUtil
                    .convertToLeadingPlusNumber(modifiedSender);
        }

        ZKAttachmentType attachmentTypeEnum = ZKAttachmentType.NONE;

        if (!TextUtils.isEmpty(attachmentType)) {
            attachmentTypeEnum = ZKAttachmentType
                    .fromValue(attachmentType);
        }

        IMMessageDAO.getInstance().createNewMessage(msgId, archiveId, body,
                customField1, messageInsertState, senderType, modifiedSender,
                String.valueOf(timeStamp), String.valueOf((long) timeToLive),
                String.valueOf((long) validityTS), lat, lon, attachmentName,
                attachmentTypeEnum.ordinal(), isAttachmentUploaded, actualChatModelId,
                "0", validFor, (long) deliveryTS, attachmentEncryptedName, 0.0, 0.0, 0.0,
                ZKMessageType.Normal);

        // Messages from others get Sent and Received status rows at the local time. The user's own
        // messages get one status row and, if their state is below Read, receipts that arrived
        // before the message are rolled up: in a group Delivered is set once every other
        // participant delivered and Read on any read; one-to-one any receipt counts. With
        // participants "a,b,me", two Delivered rows make it Delivered.
        if (senderType != ZKMessageSenderType.System.ordinal()) {

            if (senderType == ZKMessageSenderType.Others.ordinal()) {
                IMMessageStatusDAO.getInstance().insertTwoMessageStatus(msgId,
                        archiveId, modifiedSender, ZKMessageState.Sent.ordinal(),
                        String.valueOf(System.currentTimeMillis()),
                        ZKMessageState.Received.ordinal());
            } else {
                IMMessageStatusDAO.getInstance().insertMessageStatus(msgId,
                        archiveId, modifiedSender, messageInsertState,
                        String.valueOf(timeStamp));

                if (messageInsertState < ZKMessageState.Read.ordinal()) {
                    if (isGroupChat) {
                        final String groupMember = IMChatDAO.getInstance().getParticipantsByChatId(
                                chatId);

                        if (!TextUtils.isEmpty(groupMember)) {
                            final String[] participants = groupMember.split(",");

                            if (null != participants) {
                                int participantCount = participants.length;

                                if (groupMember.contains(ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber())) {
                                    participantCount = participantCount - 1;
                                }

                                if (IMMessageStatusDAO.getInstance().getTotalMessageStatus(
                                        msgId, ZKMessageState.Delivered.ordinal()) == participantCount) {
                                    IMMessageDAO.getInstance().updateMessage(msgId,
                                            ZKMessageState.Delivered.ordinal());
                                }

                                if (IMMessageStatusDAO.getInstance().getTotalMessageStatus(
                                        msgId, ZKMessageState.Read.ordinal()) > 0) {
                                    IMMessageDAO.getInstance().updateMessage(msgId,
                                            ZKMessageState.Read.ordinal());

                                }
                            }
                        }
                    } else {
                        if (IMMessageStatusDAO.getInstance().getTotalMessageStatus(
                                msgId, ZKMessageState.Delivered.ordinal()) > 0) {
                            IMMessageDAO.getInstance().updateMessage(msgId,
                                    ZKMessageState.Delivered.ordinal());
                        }

                        if (IMMessageStatusDAO.getInstance().getTotalMessageStatus(
                                msgId, ZKMessageState.Read.ordinal()) > 0) {
                            IMMessageDAO.getInstance().updateMessage(msgId, ZKMessageState.Read.ordinal());

                        }
                    }
                }
            }
        }

        // Non-system messages for chats being left, already left or being deleted are stored but
        // do not update the chat.
        if (senderType != ZKMessageSenderType.System.ordinal()) {
            if (chatBriefInfo.chatState == ZKChatState.Left || chatBriefInfo.chatState == ZKChatState.Leaving
                    || chatBriefInfo.chatState == ZKChatState.Deleting) {
                return;
            }
        }

        boolean isAllowedToNewMessageChange = false;

        boolean canUpdateToChatModel = false;

        // A message counts as new for the chat when it is at or after the first install time and
        // not before group activation; it then updates both the last message and the chat model.
        // An older message updates only the last message, and only if it is not older than the
        // previous one.
        final boolean firstTime = InnerZalteriaSDK.getFirstInstallTime() <= timeStamp && !isMsgBeforeLastActivated;

        if (firstTime) {
            isAllowedToNewMessageChange = true;
            canUpdateToChatModel = true;
        } else if (previousMsgTS <= timeStamp) {
            isAllowedToNewMessageChange = true;
            canUpdateToChatModel = false;
        }

        if (isAllowedToNewMessageChange) {
            mChatDAO.updateLastMessageOnNewMessage(firstTime,
                    actualChatModelId, mCurrentOpenChat == actualChatModelId, canUpdateToChatModel,
                    chatBriefInfo);
        }

        // Badge broadcasts go out only for non-system messages in a Ready chat or new ones, when
        // the chat is not open and the type's unread count is positive; IM is immediate, SMS and
        // voicemail are debounced per profile.
        if (senderType != ZKMessageSenderType.System.ordinal()
                && (chatBriefInfo.fetchingState == ZKChatFetchingState.Ready || firstTime)) {
            if (chatType == ZKChatType.IM) {
                if (mChatDAO.getIMBatchCount() > 0
                        && (mCurrentOpenChat != actualChatModelId)) {
                    sendDelayBroadCast();
                }
            } else if (chatType == ZKChatType.SMS) {
                if (mChatDAO.getBatchCount(profileId, ZKChatType.SMS) > 0
                        && (mCurrentOpenChat != actualChatModelId)) {
                    sendDelayBroadCastForSMS(profileId);
                }
            } else if (chatType == ZKChatType.VoiceMail) {
                if (mChatDAO.getBatchCount(profileId, ZKChatType.VoiceMail) > 0
                        && (mCurrentOpenChat != actualChatModelId)) {
                    sendDelayBroadCastForVoiceMail(profileId);
                }
            }
        }

        // Each stored message lowers the chat's remaining fetch count by one until it reaches
        // zero.
        if (chatBriefInfo.messageFetchCount > 0) {
            IMChatDAO.getInstance().updateFetchingCount(chatId,
                    chatBriefInfo.messageFetchCount - 1);
        }

        // && binds tighter than ||: observers are told for every new message, and for older
        // allowed ones only when the chat is Ready.
        if (firstTime || isAllowedToNewMessageChange
                && chatBriefInfo.fetchingState == ZKChatFetchingState.Ready) {
            mImChangesNotifier.notifyChatListObservers();

            ZKChatImpl.newMessageAdded(actualChatModelId);

            mImChangesNotifier.notifyNewMessageAdded(actualChatModelId, msgId, true);
        }
    }

    /**
     * Called on connection changes. isConnectedEarlier stays true once set. MessageDump is dumped
     * when a user is logged in and reinitialized otherwise.
     */
    void updateXmppConnectionState(boolean isConnected) {
        mIsXMPPConnected = isConnected;
        if (isConnected) {
            isConnectedEarlier = true;
        }
        final boolean hasUserLoggedIn = SettingsManager.getInstance().hasUserLoggedIn();
        if (hasUserLoggedIn) {
            MessageDump.getInstance().dump();
        } else {
            MessageDump.getInstance().reInit();
        }
    }

    @Override
    public void verifyEncryptionSupportForParticipant(ZKParticipant participant, ZKCallBack<Integer> zkCallBack) {
        zkCallBack.onResult(0);
    }

    /**
     * Updates a message's state and records the per-sender status. The row changes only when
     * updateMessageRecord is true, and a Sent update also stores the time; the status row is
     * inserted either way, and observers are told when the chat key is known.
     */
    private void updateNormalMessage(String from, String msgId,
                                     final String archivedId, final String timestamp, final int state,
                                     long chatIdPK, final boolean updateMessageRecord) {

        if (updateMessageRecord) {
            if (state == ZKMessageState.Sent.ordinal()) {
                IMMessageDAO.getInstance().updateMessage(msgId, state, archivedId, timestamp);
            } else {
                IMMessageDAO.getInstance().updateMessage(msgId, state, archivedId);
            }
        }

        IMMessageStatusDAO.getInstance().insertMessageStatus(msgId, archivedId, from, state, timestamp);


        if (chatIdPK != -1) {
            mImChangesNotifier.notifyChatDataObservers(msgId, chatIdPK);
        }
    }

    /**
     * Reads a chat by primary key straight from the DAO.
     */
    @Override
    public ZKChatImpl getChatById(long chatId) {
        return mChatDAO.getChatById(chatId);
    }

    @Override
    public int getIMBadgeNumber(boolean showContactBadge) {
        return (IMChatDAO.getInstance()
                .getIMBatchCount(showContactBadge));
    }

    /**
     * Both queryChats overloads call the DAO with its first argument true; this one also passes
     * excludeLefts.
     */
    @Override
    public Cursor queryChats(boolean excludeLefts) {
        return mChatDAO.getAllChats(true, excludeLefts);
    }

    /**
     * includeLeftChats picks between the two DAO queries; the one-argument overload always
     * includes left chats.
     */
    @Override
    public Cursor queryChatsWithLastMessageSenderType(ZKMessageSenderType senderType, boolean includeLeftChats) {
        if (includeLeftChats) {
            return mChatDAO.getChatsWithLastMessageSenderTypeIncludeLeftChats(senderType);
        } else {
            return mChatDAO.getChatsWithLastMessageSenderType(senderType);
        }
    }

    /**
     * Converts the cursor's current row into a chat through the DAO.
     */
    @Override
    public ZKChatImpl readChatFromCursor(Cursor cursor) {
        return mChatDAO.readChatFromCursor(cursor);
    }

    /**
     * Stops the IM service. An unstarted service returns true at once unless forced; JNIBridge is
     * told to stop only if it was started, and the flag is cleared in every path past the first
     * check. Always returns true.
     */
    public boolean stopIMService(boolean forceStop) {

        if (!isServiceStarted && !forceStop) {
            return true;
        }

        if (isServiceStarted) {
            JNIBridge.getBridge().stopIMService();
        }

        setIsServiceStarted(false);

        return true;
    }

    @Override
    public final void unregisterChatChangedCallback(long chatId, final OnChatChangedListener listener) {
        mImChangesNotifier.unregisterChatListener(chatId, listener);
    }

    @Override
    public final void unregisterChatParticipantUpdateListener(final long chatId,
                                                              final OnChatParticipantUpdateListener listener) {
        mImChangesNotifier.unregisterChatParticipantListener(chatId, listener);
    }

    /**
     * Export from fromTs with -1 passed as the upper bound, on a new thread.
     */
    @Override
    public void exportAllChats(final String exportPassword, final EnumSet<ExportAttachmentOption> exportOptions,
                               final long fromTs,
                               final ZKGenericStatusCallback<String, ZKExportStatus> callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ExportManager.getInstance().exportChats(exportPassword, exportOptions, fromTs, -1L, callBack);
            }
        }).start();
    }

    /**
     * Export with -1 passed for both bounds, on a new thread.
     */
    @Override
    public void exportAllChats(final String exportPassword, final EnumSet<ExportAttachmentOption> exportOptions,
                               final ZKGenericStatusCallback<String, ZKExportStatus> callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ExportManager.getInstance().exportChats(exportPassword, exportOptions, -1L, -1L, callBack);
            }
        }).start();
    }

    /**
     * Ignores the intent and reads the requested badge type.
     */
    @Override
    public ZKBadgeInfoOfIM readBadgeInfoFromIntent(final Intent intent, int badgeType) {
        return ZKIMManagerImpl.this.readBadgeInfo(badgeType);
    }

    /**
     * Sends a built message on a new thread. Nothing is sent if the chat has no server id or
     * record. SMS chats need at least one bare recipient number and a profile with a number, used
     * as the sender alias. Half-group chats pass every participant's number. While disconnected it
     * logs and returns without queuing anything.
     */
    public void sendMessage(final long chatId, final String messageId, final ZKMessageBuilder messageBuilder) {

        //RUN IN THREAD BECAUSE DB OPERATION IS INVOLVING BETWEEN
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IMChatDAO chatDAOInstance = IMChatDAO.getInstance();

                final String chatIdActual = chatDAOInstance.getChatIdByPK(chatId);

                if (TextUtils.isEmpty(chatIdActual)) {
                    return;
                }

                boolean isGroupChat = chatDAOInstance.isGroupChat(chatId);
                final ZKChatImpl zkChatModel = chatDAOInstance.getChatById(chatId);

                if (null == zkChatModel) {
                    return;
                }

                messageBuilder.setChatType(zkChatModel.getChatType());

                boolean isSMSToBeSend = false;

                if (zkChatModel.getChatType() == ZKChatType.SMS) {
                    isSMSToBeSend = true;
                    final StringBuffer multiNumbers = new StringBuffer();
                    boolean isAdded = false;
                    final List<ZKParticipant> participants = zkChatModel.getParticipants();

                    // Recipients are joined with commas in participant order, skipping those with
                    // no bare number, so participants a and b give "a,b".
                    for (int pos = 0; pos < participants.size(); pos++) {
                        final ZKParticipant zkParticipant = participants.get(pos);
                        if (null != zkParticipant) {
                            final String bareNumber = ZKPhoneNumberUtil.toBareFormat(zkParticipant.getMobileNumber());
                            if (!TextUtils.isEmpty(bareNumber)) {
                                if (pos != 0) {
                                    multiNumbers.append(",");
                                }
                                multiNumbers.append(bareNumber);
                                isAdded = true;
                            }
                        }
                    }

                    if (!isAdded) {
                        return;
                    } else {
                        messageBuilder.setRecipients(multiNumbers.toString());

                        if (TextUtils.isEmpty(zkChatModel.getProfileId())) {
                            return;
                        }

                        final ZKProfile profile = ProfileDAO.getInstance().getZKProfileUsingProfileId(zkChatModel.getProfileId());

                        if (null == profile
                                || TextUtils.isEmpty(profile.getProfileNumber())) {
                            return;
                        }

                        messageBuilder.setSenderAlias(profile.getProfileNumber());
                    }
                } else if (zkChatModel.getChatType() == ZKChatType.HalfGroup) {

                    final String[] participants = new String[zkChatModel.getParticipants().size()];

                    for (int index = 0; index < zkChatModel.getParticipants().size(); index++) {
                        final ZKParticipant zkParticipant = zkChatModel.getParticipants().get(index);
                        participants[index] = zkParticipant.getMobileNumber();
                    }

                    messageBuilder.setParticipants(participants);
                }

                if (!hasIMConnection()) {
                    ZKLog.w(TAG, "XMPP not connected resend once connected");
                    return;
                }

                JNIBridge.getBridge().sendMessage(chatIdActual, messageId, messageBuilder, isGroupChat, isSMSToBeSend);
            }
        }).start();

    }

    /**
     * Maps nativeErrorEvent to a ZKReturnCode: -1 and any value of zero or more give
     * UNKNOWN_ERROR, and other negative values are negated, so -7 becomes 7.
     */
    @Override
    public int convertErrorCode(long nativeErrorEvent) {
        if (-1 == nativeErrorEvent) {
            return ZKReturnCode.UNKNOWN_ERROR;
        } else if (nativeErrorEvent >= 0) {
            return ZKReturnCode.UNKNOWN_ERROR;
        } else {
            return -(int) nativeErrorEvent;
        }
    }

}
