/*
 * Connects the native side to the Java SDK. The methods declared native send requests out:
 * starting the service, sending messages and receipts, and managing chats, blocking and archives.
 * The other public methods take incoming events and route them to ZKIMManagerImpl, broadcasts,
 * contacts, profiles or payments. Most event handlers record the event's archive id through
 * LatestArchiveIdHelper before handing off, and several drop events stamped before the first
 * install time. The one instance from getBridge holds the connection flag, while static fields
 * hold the calling-signal listener and the archive ids of custom messages already seen.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.Context;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.PaymentUtils;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.util.BroadcastUtil;
import com.zalteria.sdk.android.internal.common.util.ZalteriaThreadPool;
import com.zalteria.sdk.android.internal.im.IMConnectionChangesNotifier;
import com.zalteria.sdk.android.internal.main.contacts.ContactImageUtils;
import com.zalteria.sdk.android.internal.main.contacts.InnerContactsManager;
import com.zalteria.sdk.android.internal.main.helper.LatestArchiveIdHelper;

import java.util.ArrayList;

public class JNIBridge {

    private static final String TAG = "[SDK_IM] -" + JNIBridge.class.getSimpleName();
    /**
     * Always false, so every if (DBG) block is dead code and none of the debug logging in this
     * class ever runs.
     */
    private static final boolean DBG = false;
    /**
     * Created lazily by getBridge; since the constructor is private, this is the only instance the
     * class ever makes.
     */
    private static JNIBridge bridge;
    /**
     * True from onXMPPConnected until the next onXMPPDisconnected and read by isServiceStarted; it
     * starts out false.
     */
    private boolean mIsServiceStarted;
    /**
     * Static, so one listener serves the whole process; while it is set it receives every calling
     * signal and the built-in invite handling is skipped.
     */
    private static OnXmppCallingSignalListener mCallingSignalListener;
    /**
     * Archive ids of custom system messages already broadcast, used by
     * onCustomSystemMessageReceived to drop repeats; lookup is a linear scan, and only
     * clearCustomMessageReceivedId removes entries.
     */
    private static ArrayList<String> customMessageReceivedId = new ArrayList<>();

    private JNIBridge() {
        if (DBG) {
            ZKLog.d(TAG, "static block JNIBridge() ");
        }
    }

    /**
     * Empties the duplicate filter, so a custom system message seen earlier is broadcast again if
     * it is delivered again.
     */
    public static void clearCustomMessageReceivedId() {
        customMessageReceivedId.clear();
    }

    /**
     * Events stamped earlier than the first install time are ignored.
     */
    private static boolean didMessageCreatedBeforeInstall(final double timeInMilliSeconds) {
        // Example: with install time 5000, a stamp of 4999.7 parses to 4999, and 5000 > 4999, so
        // the event is dropped; a stamp of 5000.2 parses to 5000, which is not smaller, so it
        // passes. A zero or negative stamp parses to 0 and is dropped whenever the install time is
        // above 0.
        final long parsedServertime = parseServerTime(timeInMilliSeconds);
        final long firstInstallTIme = InnerZalteriaSDK.getFirstInstallTime();
        return firstInstallTIme > parsedServertime;
    }

    /**
     * @return Jni bridge instance.
     */
    public static final JNIBridge getBridge() {
        if (DBG) {
            ZKLog.d(TAG, "getBridge() ");
        }
        // The first call creates the instance; every later call returns that same object.
        if (bridge == null) {
            bridge = new JNIBridge();
        }
        return bridge;
    }

    /**
     * Formats the stamp as text, parses it back and casts it to long, which truncates toward zero,
     * so 1234.9 becomes 1234. Zero, negative and NaN inputs fail the check and give 0.
     */
    private static long parseServerTime(final double timeInMilliSeconds) {
        long time = 0;
        if (timeInMilliSeconds > 0) {
            time = (long) (Double.parseDouble(String.valueOf(timeInMilliSeconds)));
        }
        return time;
    }

    /**
     * Returns the flag kept by the two connection callbacks; it is false until the first connect.
     */
    public boolean isServiceStarted() {
        if (DBG) {
            ZKLog.d(TAG, "isServiceStarted() " + mIsServiceStarted);
        }
        return mIsServiceStarted;
    }

    /**
     * Broadcasts BalanceUpdated unless the stamp is earlier than the first install time; no
     * archive id is involved.
     */
    public void notifyBalanceUpdated(final double timestamp) {
        if (DBG) {
            ZKLog.d(TAG, "notifyBalanceUpdated() " + timestamp);
        }
        if (didMessageCreatedBeforeInstall(timestamp)) return;
        BroadcastUtil.sendBroadcast(ZKBroadcast.ZKBroadcastType.BalanceUpdated, "BalanceUpdated");

    }

    /**
     * The work runs on ZalteriaThreadPool, so this returns before anything happens. Inside the
     * task the archive id is recorded first, then the manager is told of the edit.
     */
    public void notifyMessageEditedState(final String from, final String
            msgId, final String archivedID, final double timestamp, final int msgState) {

        if (DBG) {
            ZKLog.d(TAG, "notifyMessageEditedState() from " + from
                    + " | receiverMsgId " + msgId
                    + " | timeStamp " + timestamp + " | archivedId " + archivedID);
        }

        ZalteriaThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
                ZKIMManagerImpl.getInstance().notifyMessageEditedState(from, msgId, archivedID, timestamp, msgState);
            }
        });
    }


    /**
     * Forwards straight to ZKIMManagerImpl on the calling thread; this archive id is not passed to
     * LatestArchiveIdHelper.
     */
    public void onArchivedIDReceived(final String remoteJid, final String archivedId,
                                     final boolean isMyMessage, final boolean isGroupChat) {
        if (DBG) {
            ZKLog.d(TAG, "onArchivedIDReceived() remoteJid " + remoteJid + " | archivedId "
                    + archivedId + " | isMyMessage " + isMyMessage);
        }
        ZKIMManagerImpl.getInstance().onArchivedIDReceived(remoteJid, archivedId, isMyMessage, isGroupChat);
    }

    /**
     * Only logs when DBG is on, so in practice it does nothing.
     */
    public void onAllArchivedChatsFetched() {
        if (DBG) {
            ZKLog.d(TAG, "onAllArchivedChatsFetched() ");
        }
    }

    /**
     * Hands the new chat to ZKIMManagerImpl on the calling thread, with chatType forwarded as
     * given.
     */
    public void onChatCreated(final String chatId, final String chatName,
                              final boolean isGroupChat, int chatType) {
        if (DBG) {
            ZKLog.d(TAG, "onChatCreated() chatId " + chatId + " | chatName " + chatName);
        }
        ZKIMManagerImpl.getInstance().onChatCreated(chatId, chatName, isGroupChat, chatType);
    }

    /**
     * Unlike notifyMessageEditedState, this records the archive id and notifies the manager on the
     * calling thread, in that order.
     */
    public void onMessageStateChanged(final String messageSignature, final String
            messageId, final String archivedID, final double timeInMilliSeconds, int newState) {
        if (DBG) {
            ZKLog.d(TAG, "onMessageStateChanged() messageSignature " + messageSignature
                    + " | messageId " + messageId + " | archivedId " + archivedID + " | timeInMilliSeconds "
                    + timeInMilliSeconds + " | newState " + newState);
        }

        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
        ZKIMManagerImpl.getInstance().onMessageStateChanged(messageSignature, messageId, archivedID, timeInMilliSeconds, newState);
    }

    /**
     * Native methods are bound at runtime through JNI; calling one before its implementation is
     * linked throws UnsatisfiedLinkError.
     */
    public native void sendAckedReceipt(final String to, final String messageId,
                                        final String originalMessageId, final double timeout, final boolean isGroupChat,
                                        final String archiveId);

    /**
     * Passes every send detail to ZKIMManagerImpl on the calling thread without touching
     * LatestArchiveIdHelper.
     */
    public void onMessageSent(final String messageOwner, final String
            sendingMessageId, final String receivingMessageId, final String archiveId, final int
                                      priority, final double timeStamp) {
        if (DBG) {
            ZKLog.d(TAG, "onMessageSent() messageOwner " + messageOwner + " | sendingMessageId " + sendingMessageId
                    + " | receivingMessageId " + receivingMessageId + " | archiveId " + archiveId
                    + " | timeStamp " + timeStamp);
        }

        ZKIMManagerImpl.getInstance().onMessageSent(messageOwner, sendingMessageId, receivingMessageId, archiveId, priority, timeStamp);
    }

    public native void markIMInitializationAsStarted(final boolean markInitStarted);

    public native void getUpdatedArchives(final String lastArchivedId);

    public native int getNumberOfMessagesForChat(final String chatIdentifier);

    public native void setCurrentOpenChat(final String openedChatId);

    public native void requestArchiveMessages(final String chatId, final boolean isGroupChat,
                                              final String fromArchiveId, final int count);

    public native void getArchivedMessage(final String chatId);

    public native void getArchivedMessagesBefore(final String chatId, final boolean isGroupChat,
                                                 final String archivedId, final int maxCount);

    public native void setLogFilePath(final String path);

    public void onResendMessages() {
        ZKIMManagerImpl.getInstance().onResendMessages();
    }

    public native void resendDeliveryReceipt(final String from, final String messageId,
                                             final String dateTime, final boolean isGroupChat);

    public native void stopIMService();

    public native void sendComposingChatState(final String to, final boolean chatType);

    public native void sendFinishedComposingChatState(final String to, final boolean chatType);

    public native void sendDeliveryReceipt(final String to, final String messageId,
                                           final String msgType, final boolean chatType, final String archiveId);

    public native void sendExpiredReceipt(final String to, final String messageId,
                                          final String originalMessageId, final double timeout);

    public native void sendReserved1Receipt(final String to, final String messageId,
                                            final String originalMessageId, final double timeout);

    public native void sendReserved2Receipt(final String to, final String messageId,
                                            final String originalMessageId, final double timeout);

    public void onMessagesFetchedForChat(final String chatId, final boolean isGroupChat,
                                         final String firstMsgArchivedID, final String lastMsgArchivedID) {

        if (DBG) {
            ZKLog.d(TAG, "onMessagesFetchedForChat() chatid " + chatId + " | firstId " + firstMsgArchivedID
                    + " | lastId " + lastMsgArchivedID);
        }

        // Each call gets a fresh thread rather than ZalteriaThreadPool. Its order relative to other
        // callbacks' work is therefore not fixed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ZKIMManagerImpl.getInstance().onMessagesFetchedForChat(chatId,
                        isGroupChat, firstMsgArchivedID, lastMsgArchivedID);
            }
        }).start();

    }

    public native boolean unblockAll();

    /**
     * Queued on ZalteriaThreadPool like onBlockedUser; inside the task only the archive id is
     * recorded, and the manager call takes no arguments.
     */
    public void onUnBlockAllUser(final String archivedID) {
        if (DBG) {
            ZKLog.d(TAG, "onUnBlockAllUser() archiveId " + archivedID);
        }
        ZalteriaThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
                ZKIMManagerImpl.getInstance().onUnBlockAllUser();
            }
        });
    }

    public native String createPeerToPeerChat(final String destId);

    public native String createGroupChat(final String[] participants);

    public native String createHalfChatId(final String[] participants);

    public native void addParticipantsToGroupChat(final String chatId, final String[] participants);

    /**
     * Forwarded on the calling thread with no install-time filter and no archive-id recording.
     */
    public void onReceiptsFetchedForGroupChat(final String groupJid, final boolean isGroupChat, final String firstId,
                                              final String
                                                      lastId) {

        if (DBG) {
            ZKLog.d(TAG, "onReceiptsFetchedForGroupChat() groupJid "
                    + groupJid + " | firstId " + firstId + " | lastId " + lastId);
        }

        ZKIMManagerImpl.getInstance().onReceiptsFetchedForGroupChat(groupJid, isGroupChat, firstId, lastId);
    }

    public native void getReceiptsForGroupchatsBetween(final String groupJid,
                                                       final String firstId,
                                                       final String lastId);

    public native boolean blockUser(final String userId);

    public native boolean unblockUser(final String userId);

    /**
     * Runs on ZalteriaThreadPool; the archive id is recorded before the manager hears of the block
     * or unblock, and isBlocked tells the two apart.
     */
    public void onBlockedUser(final String user, final String archivedID, final boolean isBlocked) {
        if (DBG) {
            ZKLog.d(TAG, "onBlockedUser() user " + user + " | archiveId " + archivedID + " | isBlocked " + isBlocked);
        }

        ZalteriaThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
                ZKIMManagerImpl.getInstance().onBlockedUser(user, archivedID, isBlocked);
            }
        });
    }

    public native boolean requestBlocklist();

    public native void deleteChat(final String chatId, boolean deleteArchiveMessages);

    public native void changeAffiliationForParticipant(final String
                                                               siteIdentifier, final String
                                                               userIdentifier, final int newAffiliation);

    public native void removeUserFromChat(final String siteIdentifier, final String
            userIdentifier);

    public native void banUserFromChat(final String siteIdentifier, final String userIdentifier);

    public native void leaveChat(final String siteIdentifier);

    /**
     * Accepts group invitation
     *
     * @param groupId - jid of the group
     */
    public native void acceptGroupInvitation(final String groupId);

    public void onGroupInvitationReceived(final String groupId) {
        if (DBG) {
            ZKLog.d(TAG, "onGroupInvitationReceived() groupId " + groupId);
        }
        ZKIMManagerImpl.getInstance().onGroupInvitationReceived(groupId);
    }

    /**
     * Records the archive id, then forwards the new name to the manager on the calling thread.
     */
    public void onGroupNameUpdated(final String chatId, final String groupName, final double timeStamp,
                                   final String archiveId) {
        if (DBG) {
            ZKLog.d(TAG, "onGroupNameUpdated() chatId " + chatId + " | groupName " + groupName
                    + " | timeStamp " + timeStamp + " | archiveId " + archiveId);
        }

        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveId);
        ZKIMManagerImpl.getInstance().onGroupNameUpdated(chatId, groupName, timeStamp, archiveId);
    }

    /**
     * Follows the same record-then-forward order as onGroupNameUpdated; affiliationNumber is
     * passed through unchanged.
     */
    public void onParticipantLeftTheGroup(final String chatId,
                                          final String participant, final double timeStamp, final String archiveId,
                                          int affiliationNumber) {
        if (DBG) {
            ZKLog.d(TAG, "onParticipantLeftTheGroup() chatId " + chatId
                    + " | participant " + participant + " | timeStamp " + timeStamp + " | archiveId " + archiveId);
        }

        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveId);
        ZKIMManagerImpl.getInstance().onParticipantLeftTheGroup(chatId, participant, timeStamp, archiveId, affiliationNumber);
    }

    public void onParticipantJoinedTheGroup(final String chatId,
                                            final String participant, final double timeStamp, final String archiveId,
                                            int affiliationNumber) {
        if (DBG) {
            ZKLog.d(TAG, "onParticipantJoinedTheGroup() chatId " + chatId + " | participant "
                    + participant + " | timeStamp " + timeStamp + " | archiveId " + archiveId + " | affiliationNumber "
                    + affiliationNumber);
        }

        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveId);
        ZKIMManagerImpl.getInstance().onParticipantJoinedTheGroup(chatId, participant, timeStamp, archiveId, affiliationNumber);
    }

    public void onParticipantsFetchedCompleted(final String chatId) {
        if (DBG) {
            ZKLog.d(TAG, "onParticipantsFetchedCompleted() chatId " + chatId);
        }

        ZKIMManagerImpl.getInstance().onParticipantsFetchedCompleted(chatId);
    }

    /**
     * The archive id is recorded, but only destId and the deletion stamp reach the manager; no
     * install-time filter applies.
     */
    public void onChatDeletedOnServer(final String destId, final double lastDeletionTimestamp, final String archiveId) {
        if (DBG) {
            ZKLog.d(TAG, "onChatDeletedOnServer() destId " + destId + " | lastDeletionTimestamp " + lastDeletionTimestamp
                    + " | archiveId " + archiveId);
        }
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveId);
        ZKIMManagerImpl.getInstance().onChatDeletedOnServer(destId, lastDeletionTimestamp);
    }

    /**
     * The archive id only appears in the debug log; it is neither recorded nor forwarded.
     */
    public void onMessageDeletedOnServer(final String messageId, final String archiveId) {
        if (DBG) {
            ZKLog.d(TAG, "onMessageDeletedOnServer() messageId " + messageId + " | archiveId " + archiveId);
        }
        ZKIMManagerImpl.getInstance().onMessageDeletedOnServer(messageId);
    }

    /**
     * Drops a logout stamped before the first install. Otherwise it records the archive id and
     * broadcasts ForceLogout with fixed text.
     */
    public void onForceLogoutReceived(final String deviceId, final double timeInMilliSeconds, final String archiveId) {

        if (DBG) {
            ZKLog.d(TAG, "onForceLogoutReceived() deviceId " + deviceId
                    + " | timeInMilliSeconds " + timeInMilliSeconds);
        }

        // The parsed value only feeds the debug log; the install check below parses the stamp
        // again on its own.
        long parsedServerTime = parseServerTime(timeInMilliSeconds);
        if (parsedServerTime > 0) {
            if (DBG) {
                ZKLog.d(TAG, "onForceLogoutReceived() parsedServerTime "
                        + parsedServerTime);
            }
        }
        if (didMessageCreatedBeforeInstall(timeInMilliSeconds))
            return;

        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveId);

        BroadcastUtil.sendBroadcast(ZKBroadcast.ZKBroadcastType.ForceLogout, "User UnAuthorized");
    }

    /**
     * After the install-time check, records the archive id and marks the contact as joined in
     * InnerContactsManager. Only then does it broadcast ContactJoined with the contact id.
     */
    public void onContactJoined(final String contactId, final String archiveId, final double timeInMilliSeconds) {
        if (DBG) {
            ZKLog.d(TAG, "onContactJoined() contactId " + contactId + " | archiveId " + archiveId
                    + " | timeInMilliSeconds " + timeInMilliSeconds);
        }

        if (didMessageCreatedBeforeInstall(timeInMilliSeconds))
            return;

        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveId);
        InnerContactsManager.onZalteriaContactUpdated(contactId, true);
        BroadcastUtil.sendBroadcast(ZKBroadcast.ZKBroadcastType.ContactJoined, contactId);
    }

    /**
     * Mirrors onContactJoined, passing false to the contacts manager and broadcasting
     * ContactUnJoined.
     */
    public void onContactUnJoined(final String contactId, final String archiveId, final double timeInMilliSeconds) {
        if (DBG) {
            ZKLog.d(TAG, "onContactUnJoined() contactId " + contactId + " | archiveId " + archiveId
                    + " | timeInMilliSeconds " + timeInMilliSeconds);
        }

        if (didMessageCreatedBeforeInstall(timeInMilliSeconds))
            return;

        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveId);
        InnerContactsManager.onZalteriaContactUpdated(contactId, false);
        BroadcastUtil.sendBroadcast(ZKBroadcast.ZKBroadcastType.ContactUnJoined, contactId);
    }

    public native void setNameForChat(final String chatId, final String chatName);

    public native void setAvatarForChat(final String chatId, final String avatarUrl);

    public native void setDescriptionForChat(final String chatId, final String description);

    public native boolean getLastActive(final String jid);

    /**
     * unixTimeStamp only reaches the debug log; the manager gets just jid and archiveId.
     */
    public void onLastActiveStatus(final String jid, final String unixTimeStamp, final String archiveId) {
        if (DBG) {
            ZKLog.d(TAG, "onLastActiveStatus() jid " + jid + " | unixTimeStamp " + unixTimeStamp + " | archiveId " + archiveId);
        }

        ZKIMManagerImpl.getInstance().onLastActiveStatus(jid, archiveId);
    }

    /**
     * Only records the archive id; the name, description, group flag and stamp are not passed
     * anywhere else.
     */
    public void onChatUpdated(final String chatJid, final String displayName, final String
            groupDescription, final boolean isGroupChat, final double timeInMilliSeconds, final
                              String archiveId) {
        if (DBG) {
            ZKLog.d(TAG, "onChatUpdated() chatJid " + chatJid + " | displayName " + displayName
                    + " | groupDescription " + groupDescription + " | timeInMilliSeconds "
                    + timeInMilliSeconds + " | isGroupChat " + isGroupChat + " | archiveId " + archiveId);
        }

        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveId);
    }

    /**
     * The install check runs before the duplicate check, so messages stamped before install are
     * never added to customMessageReceivedId.
     */
    public void onCustomSystemMessageReceived(final String messageBody,
                                              final double timeInMilliSeconds, final String archiveId) {
        if (DBG) {
            ZKLog.d(TAG, "onCustomSystemMessageReceived() messageBody "
                    + messageBody + " | timeInMilliSeconds " + timeInMilliSeconds + " | archiveId " + archiveId);
        }

        if (didMessageCreatedBeforeInstall(timeInMilliSeconds))
            return;
        // Skip messages whose archive id was already delivered.
        if (!TextUtils.isEmpty(archiveId)) {
            if (customMessageReceivedId.contains(archiveId)) {
                return;
            }
        }
        // Null or empty archive ids skip the lookup above, so such messages are broadcast every
        // time, yet they are still appended to the list here.
        customMessageReceivedId.add(archiveId);
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveId);
        BroadcastUtil.sendBroadcast(ZKBroadcast.ZKBroadcastType.CustomSystemMessage, messageBody);
    }

    /**
     * Casts the stamp directly to long, which for positive values gives the same result as
     * parseServerTime (1234.9 becomes 1234); the true flag is passed through to the download call.
     */
    public void notifyProfileAvatarUpdated(final String countryCode,
                                           final String phoneNumber, final double timeInMilliSeconds,
                                           final String archiveId) {
        if (DBG) {
            ZKLog.d(TAG, "notifyProfileAvatarUpdated() countryCode " + countryCode
                    + "| phoneNumber " + phoneNumber + " | timeInMilliSeconds " + timeInMilliSeconds
                    + " | archiveId " + archiveId);
        }
        if (didMessageCreatedBeforeInstall(timeInMilliSeconds))
            return;

        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveId);
        ContactImageUtils.getInstance().downloadContactImageForNumber(countryCode, phoneNumber, true, (long) timeInMilliSeconds);
    }

    /**
     * Carries no archive id; after the install check it asks ZKProfileManagerImpl for all
     * profiles, passing false.
     */
    public void notifyProfilesUpdated(final double timeInMilliSeconds) {
        if (DBG) {
            ZKLog.d(TAG, "notifyProfilesUpdated() timeInMilliSeconds " + timeInMilliSeconds);
        }

        if (didMessageCreatedBeforeInstall(timeInMilliSeconds))
            return;
        ZKProfileManagerImpl.getInstance().getAllProfiles(false);
    }

    /**
     * Sets the flag first, so isServiceStarted already returns true while the manager state and
     * the background observers are being updated.
     */
    public void onXMPPConnected() {

        if (DBG) {
            ZKLog.d(TAG, "onXMPPConnected() ");
        }

        mIsServiceStarted = true;
        ZKIMManagerImpl.getInstance().updateXmppConnectionState(true);
        IMConnectionChangesNotifier.getInstance().notifyObserversInBackground(true);
        // The manager's own connect handling runs last, after observers have been scheduled.
        ZKIMManagerImpl.getInstance().onXMPPConnected();
    }

    /**
     * Clears the flag and informs the manager and observers. When the device also reports no
     * network, it tells the native side the network is unavailable through the shared bridge.
     */
    public void onXMPPDisconnected(long timeStamp) {
        if (DBG) {
            ZKLog.d(TAG, "onXMPPDisconnected() ");
        }

        mIsServiceStarted = false;
        ZKIMManagerImpl.getInstance().updateXmppConnectionState(false);
        IMConnectionChangesNotifier.getInstance().notifyObserversInBackground(false);

        if (!NetworkUtility.isNetworkConnected()) {
            getBridge().changeNetworkState(false);
        }
    }

    public native void initializeIMLocalStorage(final String storagePath);

    public native boolean startIMService(final String jid, final String userPass,
                                         final String host, final String domain, final String name, final String token,
                                         final int port, final String serverNode, final int keepAlivePeriod,
                                         final boolean reconnect, final String iceFlag);

    public native void sendMessage(final String messageSignature, final String messageBody,
                                   final ZKMessage.ZKMessageBuilder builder, final boolean isGroupChat, final boolean encryptMessage);

    public native void deleteMessage(final String messageId);

    public native void deleteGroupChatMessage(final String siteIdentifier, final String messageId);

    public native void editMessage(final String chatJid, final String messageIdentifier,
                                   final String editedMessage, final boolean isGroupChat, final ZKMessage.ZKMessageBuilder
                                           messageBuilder);

    public native void getRoomConfiguration(final String chatJid);

    public native void getRoomParticipants(final String chatJid);

    /**
     * Passes every field unchanged to ZKIMManagerImpl.onMessageReceived on the calling thread;
     * there is no install-time filter or archive-id recording here.
     */
    public void onMessageRecieved(final String buddyJid, final boolean isGroupChat,
                                  final String buddyResource,
                                  final String messageId,
                                  final String archiveId,
                                  final String messageType,
                                  final int mediaType,
                                  final int status,
                                  final String messageBody,
                                  final double timeInMilliSeconds,
                                  final double latitude,
                                  final double longitude,
                                  final double duration,
                                  final double size,
                                  final String mediaId,
                                  final String thumbnail,
                                  final boolean isEncrypted,
                                  final boolean isForwarded,
                                  final int forwardScore,
                                  final double messageExpiry,
                                  final String messageExpiryTrigger,
                                  final String participationId,
                                  final String fileName,
                                  final String mimeType,
                                  final boolean isEdited,
                                  final int affiliationNumber,
                                  final String deletedForParticipant,
                                  final String revokedJson) {

        if (DBG) {
            ZKLog.d(TAG, "onMessageRecieved() buddyJid " + buddyJid + " | isGroupChat "
                    + isGroupChat + " | buddyResource " + buddyResource + " | messageId " + messageId
                    + " | messageBody " + messageBody + " | messageType " + messageType + " | timeStamp " + timeInMilliSeconds
                    + " | archiveId " + archiveId + " | mimeType " + mimeType + " | affiliationNumber " + affiliationNumber);

        }

        ZKIMManagerImpl.getInstance().onMessageReceived(buddyJid, isGroupChat,
                buddyResource,
                messageId,
                archiveId,
                messageType,
                mediaType,
                status,
                messageBody,
                timeInMilliSeconds,
                latitude,
                longitude,
                duration,
                size,
                mediaId,
                thumbnail,
                isEncrypted,
                isForwarded,
                forwardScore,
                messageExpiry,
                messageExpiryTrigger,
                participationId,
                fileName,
                mimeType,
                isEdited,
                affiliationNumber,
                deletedForParticipant,
                revokedJson);
    }

    public void onTypingStatusActiveReceived(final String userJid, final String archiveId) {

        if (DBG) {
            ZKLog.d(TAG, "onTypingStatusActiveReceived() userJid " + userJid
                    + " | archiveId " + archiveId);
        }

        ZKIMManagerImpl.getInstance().onTypingStatusActiveReceived(userJid, archiveId);
    }

    public void onTypingStatusInactiveReceived(final String userJid, final String archiveId) {

        if (DBG) {
            ZKLog.d(TAG, "onTypingStatusInactiveReceived() userJid " + userJid
                    + " | archiveId " + archiveId);
        }

        ZKIMManagerImpl.getInstance().onTypingStatusInactiveReceived(userJid, archiveId);
    }

    public native boolean testCanOpenFile(final String path);

    public native int sendPingToServer();

    public native boolean resetZKIMController();

    public native boolean isUserReinstalling();

    public native boolean isIMInitializationInProgress();

    /**
     * Drops stamps from before install, records the archive id, then has PaymentUtils refresh
     * award details.
     */
    public void onUpdateAward(final double timeStamp, final String archiveId) {
        if (DBG) {
            ZKLog.d(TAG, "onUpdateAward() timeStamp " + timeStamp + " | archiveId " + archiveId);
        }

        if (didMessageCreatedBeforeInstall(timeStamp))
            return;

        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveId);
        PaymentUtils.onAwardDetailUpdated();
    }

    /**
     * messageBody : This is in formatted in JSON.
     */
    public void onAwardReceived(final String messageBody, final double timeStamp, final String
            archiveId) {
        if (DBG) {
            ZKLog.d(TAG, "onAwardReceived() messageBody " + messageBody + " | timeStamp "
                    + timeStamp + " | archiveId " + archiveId);
        }

        // Same filter and record steps as onUpdateAward; the JSON body is handed to PaymentUtils
        // as raw text.
        if (didMessageCreatedBeforeInstall(timeStamp))
            return;

        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveId);
        PaymentUtils.onAwardReceived(messageBody);
    }

    /**
     * Records the archive id, then forwards; onRoomConfigurationReceived below forwards without
     * recording it.
     */
    public void onRoomConfigurationUpdated(final String roomID, final double changeTimeStamp, final String archiveId) {
        if (DBG) {
            ZKLog.d(TAG, "onRoomConfigurationUpdated() roomID " + roomID + " | changeTimeStamp " + changeTimeStamp
                    + " | archiveId " + archiveId);
        }

        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveId);
        ZKIMManagerImpl.getInstance().onRoomConfigurationUpdated(roomID, changeTimeStamp, archiveId);
    }

    public void onRoomConfigurationReceived(final String allAttributes, final double timeInMilliSeconds,
                                            final String
                                                    roomPointer, final String
                                                    roomId, final String archiveId) {
        if (DBG) {
            ZKLog.d(TAG, "onRoomConfigurationReceived() allAttributes " + allAttributes + " | timeInMilliSeconds "
                    + timeInMilliSeconds + " | roomPointer " + roomPointer + " | roomId " + roomId + " | archiveId " + archiveId);
        }

        ZKIMManagerImpl.getInstance().onRoomConfigurationReceived(allAttributes, timeInMilliSeconds,
                roomPointer, roomId, archiveId);
    }

    public native void sendDisplayOrReadReceipt(final String to, final String messageId,
                                                final String originalMessageId, final double timeout, final boolean isGroupChat,
                                                final String archiveId);

    public native int sendSignalForCalling(final String to, final String sid);

    /**
     * The body is empty, so every argument passed in is dropped.
     */
    public void onLoggingFromCPP(final int priority, final String tag, final String txt) {
    }

    public native void changeNetworkState(boolean isNetworkAvailable);

    /**
     * Install an implementation with setCallingSignalListener to take over all calling signals.
     */
    public interface OnXmppCallingSignalListener {
        void onReceiveXmppCallingSignal(String signal, String from);
    }

    /**
     * An instance method that writes a static field; passing null brings back the built-in invite
     * handling.
     */
    public void setCallingSignalListener(OnXmppCallingSignalListener listener) {
        mCallingSignalListener = listener;
    }

    /**
     * A set listener gets every signal and the method returns early. Otherwise only the exact,
     * case-sensitive text invite starts telephony with the application context, and any other
     * signal is ignored.
     */
    public void onReceiveXmppCallingSignal(String signal, String from) {
        if (mCallingSignalListener != null) {
            mCallingSignalListener.onReceiveXmppCallingSignal(signal, from);
            return;
        }
        if ("invite".equals(signal)) {
            Context mContext = ZalteriaSDK.getApplicationContext();
            ZalteriaSDK.getTelephony().start(mContext);
        }
    }

    public native int getTotalNumberOfChats();
}
