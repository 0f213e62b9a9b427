package com.zalteria.sdk.android;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public interface ZKChat {

    /**
     * Fetching progress reported by getChatFetchingState. The first steps follow the loading order
     * described for initChatWithLimit: participants, then configuration, then messages.
     */
    public    enum ZKChatFetchingState{
        Initialized,
        ParticipantsFetched,
        ConfigurationFetched,
        MessagesFetched,
        Paginating,
        Ready,
        Loading
    }
    public    enum ZKChatType{

        /**
         * IM, it is SingleChat OR GroupChat
         */
        IM,

        /**
         * SMS, it is SingleChat
         */
        SMS,

        /**
         * Voice mail chat
         */
        VoiceMail,

        /**
         * Half group chat
         */
        HalfGroup
    }

    /**
     * Chat lifecycle. Per the notes below, a Created chat can load messages, add participants and
     * send messages; Left and Inactive chats allow no actions, and ReadOnly blocks sending.
     */
    public  enum ZKChatState{

        /**
         * chat is not yet created but is in creation process
         */
        Creating,

        /**
         * setting changed successfully
         * created chat can be deleted or left correspondingly
         * in case of group chat owner can move to deleting state
         * in case of SingleChat / group chat participants can move to leaving state
         * users can load messages, add participants, and send message
         */
        Created,

        /**
         * deleting individual/group chat is in process of deletion
         */
        Deleting,

        /**
         * leaving from group
         */
        Leaving,

        /**
         * user left from group chat and cant perform any action on same
         */
        Left,

        /**
         * group chat remove from group and cant perform any action on same
         */
        Inactive,

        /**
         * In case of readonly group, you cannot send message to this group, cannot add this group to block/unblock list either
         */
        ReadOnly
    }

    /**
     * ForMe also deletes the attachment files from the device. ForEveryOne is limited to admins.
     */
    public  enum ZKMessageDeletionType{

        /**
         * Delete for Local user, files will also get deleted from device
         */
        ForMe,

        /**
         * Delete for Local user and/or remote user (Admin of participant only)
         */
        ForEveryOne
    }

    void    addParticipants(List<ZKParticipant> participantsToBeAdded);
    /**
     * get chat name of group chat not set yet and in case of single chat returns assciated profile id or alias name
     *
     * @return either group name or profile id or alias
     */
    String  chatName();
    void    deleteChat();
    void    deleteMessages(List<ZKMessage> messages);
    void    deleteMessages(List<ZKMessage> messages, ZKMessageDeletionType deletionType);
    long    getActivatedTime();

    /**
     * getAllAttachmentType of specific type of attachment
     * e.g. Images /Videos / Audios / Files
     *
     * @return messageArrayList
     */
    ArrayList<ZKMessage> getAllAttachmentsOfType(ZKMessage.ZKAttachmentType zkAttachmentType);
    int     getBadge();


    /**
     * Delivers the avatar Bitmap through the callback, while getChatAvatarPath returns a path
     * directly. The thumbnail pair below follows the same split.
     */
    void    getChatAvatar(ZKCallbacks.ZKCallBack<Bitmap> callback);
    String  getChatAvatarPath();

    /**
     * getChatFetchingState
     *
     * It will return the current fetching state of chat you had initiated
     *
     * @return ZKChatFetchingState
     */
    ZKChatFetchingState getChatFetchingState();
    /**
     * String id of the chat. getId returns a separate int, so the two are not interchangeable.
     */
    String  getChatId();


    /**
     * getChatState
     *
     * It will return the current state of chat you had initiated
     *
     * @return ZKChatState
     */
    ZKChatState getChatState();


    void    getChatThumbnail(ZKCallbacks.ZKCallBack<Bitmap> callback);
    String  getChatThumbnailPath();

    /**
     * Get chat type
     * @return the chat type which shows the category of this chat. Group/SingleChat
     */
   ZKChatType getChatType();
    /**
     * get GroupChatDescription of Created GroupChat
     *
     * @return String GroupChatDescription
     * If no group chat description is found it will return empty Group Chat Description
     */
    String  getGroupChatDescription();
    int     getId();

    String  getLastMsgBody();
    ZKParticipant getLastMsgSender();

    /**
     * @return the time of last message (either received or sent) in the group
     */
    long    getLastMsgTS();

    /**
     * if last message is outpost chat then deliver the same to the app else deliver either not found or last outgoing message
     * @return either sender message or outpost message as per availability
     */
    ZKMessage getLastReceivedMessage();

    ArrayList<ZKMessage> getLatestMessages(ZKMessage.ZKMessageSenderType zkMessageSenderType, int messageCount);


    /**
     * @param messageId - unique Id, to fetch the message associated
     * @return - Valid message if available locally in db else null
     */
    ZKMessage getMessageById(long messageId);

    List<ZKParticipant> getParticipants();

    /**
     * Use to query changed message from this chat, including message changes and state changes
     *
     * @return A cursor object to access the result, with ColumnInformation.COLUMN_TABLE_MESSAGE_COLUMN_ID
     */
    Cursor getUpdatedMessages();

    /**
     * Initializes this chat and starts loading participants, participant configuration and
     * the most recent messages up to the given limit.
     *
     * @param limit number of messages to load
     */
    void initChatWithLimit(int limit);

    /**
     * These three flags are separate checks. getChatType is what tells an IM chat from a HalfGroup
     * one.
     */
    boolean isGroupChat();

    boolean isHalfGroupChat();

    boolean isVendorChat();

    long    lastMessageTimeStamp();

    /**
     *
     * leave chat will first remove self from group chat and then delete chat
     * in case of individual chat it will only delete chat
     *
     * @return  true if chat was deleted successfully else false
     */
    boolean leaveChat();

    /**
     * get the chat messages. Use paging if there are large number of chat messages to avoid OOM.
     *
     * @return chat message entity list
     */
    ArrayList<ZKMessage> loadMessage();

    /**
     * get the chat messages. Use paging if there are large number of chat messages to avoid OOM.
     *
     * @param callback handler to consume result message list
     */
    void loadMessage(ZKCallbacks.ZKListCallback<ZKMessage> callback);

    /**
     * makes participant a member in case of group chat and in individual chat
     * participant itself reset to none type
     * in case of owner make participant a member then previous owner will become admin of the group
     *
     * @param callback result in success or failure
     */
    void makeParticipantAMember(ZKParticipant participant, ZKCallbacks.ZKCommonCallback callback);

    /**
     * make participant an admin in terms of group chat and in individual chat
     * participant itself reset to none type
     *
     * @param callback result in success or failure
     */
    void makeParticipantAnAdmin(ZKParticipant participant, ZKCallbacks.ZKCommonCallback callback);

    /**
     * make participant an owner in terms of group chat and in individual chat
     * participant itself reset to none type
     *
     * @param callback result in success or failure
     */
    void makeParticipantAnOwner(ZKParticipant participant, ZKCallbacks.ZKCommonCallback callback);

    void markAsBookmarked(boolean markOrRemove);
    void markAsUnRead();

    void queryMessages(ZKCallbacks.ZKGenericCallback<Cursor> callback);

    /**
     * Read message from cursor
     *
     * @param tempCursor cursor object
     * @return a message object read from the cursor
     */
    ZKMessage readMessageFromCursor(Cursor tempCursor);

    void removeParticipant(ZKParticipant participant, ZKCallbacks.ZKCommonCallback callback);

    void sendComposingChatState();
    void sendFinishedComposingChatState();
    /**
     * The builder overload can fail with ZKFileTransferException as well as ZKException, so
     * callers sending attachments must handle both.
     */
    void sendMessage(ZKMessage.ZKMessageBuilder message) throws ZKFileTransferException, ZKException;

    void sendMessage(String messageString) throws ZKException;
    void sendMessage(String messageString, int destinationTS) throws ZKException;

    void sendMessage(String messageString, int destinationTS, long destinationLong) throws ZKException;

    boolean setGroupChatAvatar(Uri avatarPath);
    /**
     * setGroupChatDescription
     * <p>
     * set the group chat description
     * @param description
     * @return true or false
     */
    boolean setGroupChatDescription(String description);

    /**
     * This name also acts as group name in case of group chat else
     * it will update the local alias name in case of individual chat
     *
     * @return chat name update result ; <br>
     * false if group chat/ individual update operation failed,<br>
     * true if the update success
     */

    boolean updateChatName(String chatName);
}
