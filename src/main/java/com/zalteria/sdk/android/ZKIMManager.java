package com.zalteria.sdk.android;

import android.content.Intent;
import android.database.Cursor;

import com.zalteria.sdk.android.chat.ZKChatQuery;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Multiple layers of information as listed below<br />
 * 1. Chat meta information like Id or Name or Creation Timestamp or Last Message Data. <br />
 * 2. Chat Participant information like JID or Phone Number or Name.<br />
 * 3. Message information like Id or Body or SentBy (Participant) or ReceivedBy (Participant) or Read Status. <br />
 * 
 */
public interface ZKIMManager {

    /**
     * Callback Listener to pass the compress Status.
     *
     */
    public interface OnZKImageCompressListener {
        /**
         * Called when compression succeeds; path points to the compressed image.
         */
        public void onCompressCompleted(int id, String path);

        /**
         * Called instead of onCompressCompleted when compression fails. It carries an SDK event
         * code and a readable message.
         */
        public void onCompressFailed(int id, int compressFailedEvent, String errorMsg);
    }

    /**
     * Options available for attachment export process like thumbnail, video or image.
     * 
     */
    public enum ExportAttachmentOption {
        /**
         * Values are combined in the EnumSet passed to exportAllChats, so several kinds of
         * attachment can be selected together. IncludeNothing and IncludeAll are the two extremes.
         */
        IncludeNothing,
        IncludeThumbnails,
        IncludeImages,
        IncludeAudios,
        IncludeVideos,
        IncludeContacts,
        IncludeFiles,
        IncludeAll
    }

    /**
     * This enumeration is for all the possible status available on Chat Export.
     *
     */
    public enum ZKExportStatus {
        /**
         * Status handed to the exportAllChats callback. InvalidDateRange concerns the from and
         * till millisecond bounds of the export.
         */
        NoChatsToExport, ExportInProgress, ExportSuccess, InvalidPassword, InvalidDateRange, ExportFailed
    }

    /**
     * The possible results of a chat import.
     *
     */
    public enum ZKImportStatus {
        /**
         * Result handed to the importChats callback.
         */
        ImportSuccess,
        NotValidFile,
        NotRelatedToPresentUser,
        NoChatsToImport,
        NotRelatedToPresentVendor,
        ImportFailed;
    }

    /**
     * Blocking and UnBlocking sit between the settled UnBlocked and Blocked states.
     */
    public static enum BlockState {
        /**
         * Unblocked
         */
        UnBlocked,
        /**
         * Blocked
         */
        Blocked,
        /**
         * UnBlocking
         */
        UnBlocking,
        /**Blocking
         */
        Blocking;
    }

    /**
     * Register with registerBlockStateListener and remove with unregisterBlockStateListener. A
     * single number change arrives through blockStatusChanged. A full clear arrives once through
     * unblockedAllNumbers.
     */
    public static interface ZKBlockStateChangeListener {
        /**
         * This will called on individual number Block/Unblock state changes
         *
         * @param normalizedBlockedPhoneNumber blocked normalized number.
         * @param block if 'True', the state change for Block. Else Unblock
         */
        public void blockStatusChanged(String normalizedBlockedPhoneNumber, boolean block);

        /**
         * This will called when all numbers have been unblocked.
         */
        public void unblockedAllNumbers();
    }

    /**
     * Used to notify IM connection change
     * 
     * 
     */
    public static interface OnIMConnectionChangedListener {
        /**
         * This function will called when ever IM connection changes.
         * 
         * @param isConnected - true when connected and false otherwise.
         */
        public void onIMConnectionChanged(boolean isConnected);
    }

    /**
     * This interface defines callback functions which gets called for various chat events
     * such as adding a new member to the group, changing the avatar of the group, etc.
     * 
     */
    public interface OnChatChangedListener {
        /**
         * Callback method which gets called when a new participant is added to the chat.
         *
         * @param newParticipant - The new participant added to the chat.
         */
        public void onNewParticipantAdded(ZKParticipant newParticipant);

        /**
         * Callback method which gets called when a message's data is changed.
         *
         * @param message - The message whose data has changed.
         */
        public void onMessageDataChanged(ZKMessage message);

        /**
         * Deprecated in favour of the more specific callbacks here. Because it is still an
         * interface method, every implementation must provide a body, even an empty one.
         */
        @Deprecated
        public void onChatDataChanged();

        /**
         * Callback method used to indicate the composing state of the remote participant.
         * 
         * @param remoteUser - current remote user who is chatting with local user.
         * @param isComposing - true if remote user has started type else false user stopped typing
         */
        public void onComposingStateChanged(String remoteUser, boolean isComposing);
        
        /**
         * Callback method used to indicate the last active status of the remote participant.
         * 
         * @param remoteUser - current remote user who is chatting with local user.
         * @param epochSeconds - epoch time in seconds
         */
        public void onReceivedLastActiveStatus(String remoteUser, String epochSeconds);
        
        /**
         * Callback method used to indicate the description of the chat has been changed.
         * 
         * @param description - changed group chat description
         */
        public void onChatDescriptionChanged(String description);

        /**
         * Callback method used to indicate the new message has been received.
         *
         * @param message new message object
         * @param updateBadge true indicates message is listened by others. false indicates current viewing chat only.
         */
        public void onNewMessageAdded(ZKMessage message, boolean updateBadge);

        /**
         * Callback method used to indicate the message has been deleted.
         *
         * @param messageId the deleted message identifier
         */
        public void onMessageDeleted(long messageId);

        /**
         * chatId is passed so that a single listener can tell renamed chats apart.
         */
        public void onChatNameUpdated(long chatId, String chatName);

        /**
         * No data is passed; re-read the chat's avatar when this fires.
         */
        public void onChatAvatarUpdated();
    }

    /**
     * Registered through registerChatsListChangedCallback. The callback carries no details, so
     * re-run queryChats() to see the new list.
     */
    public interface OnChatsListChangedListener {
        /**
         * Callback method which gets called when the list of chats in which the active user is participating
         * changes.
         *
         */
        public void onChatsListChanged();
    }

    /**
     * Bound to one chat through registerChatParticipantUpdateListener(chatId, listener).
     */
    public interface OnChatParticipantUpdateListener {
        /**
         * The participant removed from the chat this listener is bound to.
         */
        public void onParticipantLeft(ZKParticipant participant);

        /**
         * The participant added to the chat this listener is bound to.
         */
        public void onParticipantJoined(ZKParticipant participant);
    }

    /**
     * Registered through registerIMInitializationListener to follow IM initialization from start
     * through progress to finish.
     */
    public interface OnIMInitializationUpdateListener {
        public void onStarted();

        /**
         * The scale of currentProgress is not fixed by this interface.
         */
        public void onProgress(int currentProgress);

        public void onFinished();
    }

    /**
     * Retrieve the ZKChat instance for the ChatId.
     *
     * @param chatId chat identifier.
     * @return chat information.
     */
    public ZKChat getChatById(long chatId);

    /**
     * <strong>For Application Use Only.<br/></strong>
     * This is used to set the Listener Object for On Zalteria SDK IM Initializing.<br/>
     * This will notify the live status of Zalteria IM Init.
     *
     */
    public void registerIMInitializationListener(OnIMInitializationUpdateListener imInitListener);

    /**
     * <strong>For Application Use Only.<br/></strong>
     * This is used to remove the single registered Listener Object from Zalteria SDK IM Initializing Listener.<br/>
     *
     */
    public void unregisterIMInitializationListener(OnIMInitializationUpdateListener imInitListener);

    /**
     * This function sets the listener for chat events.
     *
     * @param chatId - The unique identifier for the chat for which to register the
     *            notification listener.
     * @param callback - Listener to which callback events to be sent.
     */
    public void registerChatChangedCallback(long chatId, OnChatChangedListener callback);

    /**
     * This function unsets the listener for chat events.
     *
     * @param chatId - The unique identifier for the chat for which to register the
     *            notification listener.
     * @see #registerChatChangedCallback(long, OnChatChangedListener)
     */
    public void unregisterChatChangedCallback(long chatId);

    /**
     * Overload that names the callback to remove. The chatId-only form unsets the chat's listener
     * without naming one.
     */
    public void unregisterChatChangedCallback(long chatId, OnChatChangedListener callback);

    /**
     * Join and leave events for the given chat only.
     */
    public void registerChatParticipantUpdateListener(long chatId, OnChatParticipantUpdateListener listener);

    /**
     * Unsets the participant listener for the chat without naming it.
     */
    public void unregisterChatParticipantUpdateListener(long chatId);

    /**
     * Removes the named participant listener for the chat.
     */
    public void unregisterChatParticipantUpdateListener(long chatId, OnChatParticipantUpdateListener listener);

    /**
     * Compose a new one to one chat with the given destination.
     * 
     * @param msisdn destination msisdn
     * @return a new chat instance.
     */
    public long composeChatWithUser(String msisdn);
    
    /**
     * Compose a new one to one chat with the given participant Id.
     * 
     * @param jid destination participantId
     * @return a new chat instance.
     */
    public long composeChatWithParticipantId(String jid);

    /**
     * Compose a new chat with the given destinations
     * 
     * @param participants an array list of all {@link ZKParticipant} which must be added to chat
     * @return a new chat instance.
     */
    public long composeChatWithParticipants(ArrayList<ZKParticipant> participants);

    /**
     * Compose a new group chat with the given destinations.
     *
     * @param participants an array list of all {@link ZKParticipant} which must be added to group chat
     * @return a new group chat instance.
     */
    public long composeGroupChatWithParticipants(ArrayList<ZKParticipant> participants);

    /**
     * Compose a new half group chat with the given destinations.
     * 
     * @param participants list of participants to be added to the group chat
     * @return a new chat instance.
     */
    public long composeHalfGroupChat(ArrayList<ZKParticipant> participants);

    /**
     * Set the current open chat ID.
     * 
     * @param chatId open chat ID.
     */
    public void setCurrentOpenChat(long chatId);

    /**
     * Return all of my conversations with last message as the first entry.
     * 
     * @return all of my conversation data.
     */
    public Cursor queryChats();

    /**
     * Same as queryChats(), but includeAll decides whether the cursor covers all chats.
     */
    public Cursor queryChats(boolean includeAll);

    /**
     * Return all of my conversations with the specified last message sender type.
     * 
     * @param lastMsgSenderType type for last message sender
     * @return all of my conversation data which belongs to the specified last message sender
     *         type.
     */
    public Cursor queryChatsWithLastMessageSenderType(ZKMessage.ZKMessageSenderType lastMsgSenderType);

    /**
     * Same filter as the single-argument form, with includeAll widening the set of chats returned.
     */
    public Cursor queryChatsWithLastMessageSenderType(ZKMessage.ZKMessageSenderType lastMsgSenderType, boolean includeAll);
    /**
     * Read conversation information from the provided Cursor object.
     * 
     * @param cursor data cursor.
     * @return conversation data.
     */
    public ZKChat readChatFromCursor(Cursor cursor);

    /**
     * Retrieve the chat query instance.
     * 
     * @return {@link ZKChatQuery} an instance.
     */
    public ZKChatQuery getZKChatQuery();

    /**
     * Read the unread messages count.
     * 
     * @return count of all unread messages.
     */
    public int getIMBadgeNumber();

    /**
     * Read the unread messages count.
     *
     * @param includeHidden include hidden chats in badge count.
     * @return count of all unread messages.
     */
    public int getIMBadgeNumber(boolean includeHidden);

    /**
     * Unread count for one chat type only. includeHidden has the same meaning as in
     * getIMBadgeNumber(boolean).
     */
    public int getBadgeNumberForChatType(ZKChat.ZKChatType chatType, boolean includeHidden);

    /**
     * Read the total chat badge count and IM message badge count.
     *
     * @return count of all unread messages.
     */
    public int getChatAndIMBadgeCount();

    /**
     * Read badge information of unread messages count.
     * 
     * @param badgeId badge identifier
     * @return badge information for unread messages count.
     */
    public ZKBadgeInfoOfIM readBadgeInfo(int badgeId);

    /**
     * Read badge information of unread messages count from the given Intent Object.
     *
     * @param originalIntent Intent
     * @return badge information for unread messages count.
     * @see #readBadgeInfo(int)
     * @see #readBadgeInfoFromIntent(android.content.Intent, int)
     */
    public ZKBadgeInfoOfIM readBadgeInfoFromIntent(Intent originalIntent);

    /**
     * Read badge information of unread messages count from the given Intent Object.
     *
     * @param originalIntent Intent Instance
     * @param badgeId badge identifier
     * @return badge information for unread messages count.
     * @see #readBadgeInfo(int)
     * @see #readBadgeInfoFromIntent(android.content.Intent)
     */
    public ZKBadgeInfoOfIM readBadgeInfoFromIntent(Intent originalIntent, int badgeId);

    /**
     * Counterpart of blockUserPhoneNumber. The state change is reported through
     * ZKBlockStateChangeListener.blockStatusChanged with block set to false.
     */
    public boolean unblockUserPhoneNumber(String phoneNumber);

    /**
     * The state change is reported through blockStatusChanged with block set to true.
     */
    public boolean blockUserPhoneNumber(String phoneNumber);

    /**
     * Checks a single number; getBlockedPhoneNumbers() returns the whole list.
     */
    public boolean isPhoneNumberBlocked(String phoneNumber);

    /**
     * Listeners receive a single unblockedAllNumbers() call rather than one blockStatusChanged per
     * number.
     */
    public boolean unblockAll();

    /**
     * Current connection state. Changes are pushed through OnIMConnectionChangedListener, so there
     * is no need to poll this.
     */
    public boolean hasIMConnection();

    /**
     * Tells whether a connection was made earlier, independent of what hasIMConnection() reports
     * now.
     */
    public boolean hasIMConnectedEarlier();

    /**
     * Refreshes the block list that getBlockedPhoneNumbers() and isPhoneNumberBlocked report on.
     */
    public void updateBlockList();

    /**
     * Pair with unregisterBlockStateListener using the same instance.
     */
    public void registerBlockStateListener(ZKBlockStateChangeListener blockStateListener);

    public void unregisterBlockStateListener(ZKBlockStateChangeListener blockStateListener);


    /**
     * Used to register to listen to IM Connection state changes.
     *
     * @param callback - Caller must have to implement
     *            {@link OnIMConnectionChangedListener} and must pass implemented object as
     *            argument.
     */
    public void registerIMConnectionChangedCallback(OnIMConnectionChangedListener callback);


    /**
     * Unregister the IM Connectivity Callbacks when it is no longer needed.
     */
    public void unregisterIMConnectionChangedCallback(OnIMConnectionChangedListener callback);

    /**
     * Used to convert the Native Error Code to Zalteria SDK pre-defined Error Code.
     * @param nativeErrorEvent native error code
     * @return the Zalteria SDK error code
     */
    public int convertErrorCode(long nativeErrorEvent);

    /**
     * The full list of blocked numbers; use isPhoneNumberBlocked for a single check.
     */
    public List<String> getBlockedPhoneNumbers();

    /**
     * Used to register to listen to Chat List Changes.
     *
     * @param callback - Caller must have to implement
     *            {@link OnChatsListChangedListener} and must pass implemented object as
     *            argument.
     */
    public void registerChatsListChangedCallback(OnChatsListChangedListener callback);


    /**
     * Unregister the Chats List Changed Callbacks when it is no longer needed.
     */
    public void unregisterChatsListChangedCallback(OnChatsListChangedListener callback);

    /**
     * Import chats from an exported chat archive to Zalteria SDK.
     * 
     * @param chatArchiveFilePath - Exported chat archive file path.
     * @param chatArchiveEncryptionKey - Encryption key, if the chat is encrypted.
     * @param importCallback - Callback which gives the status of import.
     */
    public void importChats(String chatArchiveFilePath, String chatArchiveEncryptionKey, ZKCallbacks.ZKCallBack<ZKImportStatus> importCallback);

    /**
     * Export all the chats those are available in Zalteria SDK.
     * 
     * @param exportFolderPath - folder path where the chat archive to be saved.
     * @param exportOptions - Various export options.
     * @param exportChatsFromMsTime - From MS Time which chats to be exported.
     * @param exportChatsTillMsTime - Till MS Time which chats to be exported.
     * @param callback - Callback with generic status.
     */
    public void exportAllChats(String exportFolderPath, EnumSet<ExportAttachmentOption> exportOptions, long exportChatsFromMsTime, long exportChatsTillMsTime,
                               ZKCallbacks.ZKGenericStatusCallback<String, ZKExportStatus> callback);

    /**
     * Export all the chats those are available in Zalteria SDK.
     * @param exportFolderPath - folder path where the chat archive to be saved.
     * @param exportOptions - Various export options.
     * @param exportChatsFromMsTime - From MS Time which chats to be exported.
     * @param callback - Callback with generic status.
     */
    public void exportAllChats(String exportFolderPath, EnumSet<ExportAttachmentOption> exportOptions, long exportChatsFromMsTime,
                               ZKCallbacks.ZKGenericStatusCallback<String, ZKExportStatus> callback);


    /**
     * Export all the chats those are available in Zalteria SDK.
     * @param exportFolderPath - folder path where the chat archive to be saved.
     * @param exportOptions - Various export options.
     * @param callback - Callback with generic status.
     */
    public void exportAllChats(String exportFolderPath, EnumSet<ExportAttachmentOption> exportOptions, ZKCallbacks.ZKGenericStatusCallback<String, ZKExportStatus> callback);

    /**
     * Compress the given image.
     * @param callback - receives the compress status
     * @param imagePath - Take the image path for compress file
     * @param saveInLocation - location for compressed image
     */
    public void compressImage(OnZKImageCompressListener callback, String imagePath, int saveInLocation);

    /**
     * Synchronize the archive data for all re-installed completed and pending chats.
     */
    public void syncAllInitialArchive();

    /**
     * Return all chat information whose archive data is fully downloaded after re-installation.
     *
     * @return list of {@link ZKChat} objects which has been re-installed archive data.
     */
    public ArrayList<ZKChat> getReInstallationCompletedChats();

    /**
     * Count matching getReInstallationCompletedChats(), without building the list.
     */
    public int getTotalReInstallationCompletedChats();

    /**
     * Return all chat information whose archive data is partially downloaded after re-installation.
     * @return list of {@link ZKChat} objects which has been in-completed re-installed archive data.
     */
    public ArrayList<ZKChat> getReInstallationPendingChats();

    /**
     * Count matching getReInstallationPendingChats(), without building the list.
     */
    public int getTotalReInstallationPendingChats();

    /**
     * Check whether encryption is supported for the provided participant.
     *
     * @param pp Participant object.
     * @param cb Encryption status callback.
     */
    public void verifyEncryptionSupportForParticipant(ZKParticipant pp, ZKCallbacks.ZKCallBack<Integer> cb);


    /**
     * Avatar transfers have their own registration, although they use the same
     * ZKFileTransferListener type as attachments.
     */
    public void registerAvatarTransferListener(ZKFileTransferListener listener);

    /**
     * Pass the instance given to registerAvatarTransferListener.
     */
    public void unregisterAvatarTransferListener(ZKFileTransferListener listener);

    /**
     * Attachment transfers; register avatar progress separately through
     * registerAvatarTransferListener.
     */
    public void registerFileTransferListener(ZKFileTransferListener listener);

    /**
     * Pass the instance given to registerFileTransferListener.
     */
    public void unregisterFileTransferListener(ZKFileTransferListener listener);

    /**
     * Pair with unregisterAvatarUpdatedListener using the same instance.
     */
    public void registerAvatarUpdatedListener(ZKAvatarUpdateListener listener);

    public void unregisterAvatarUpdatedListener(ZKAvatarUpdateListener listener);
}
