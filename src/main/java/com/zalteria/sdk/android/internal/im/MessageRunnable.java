/*
 * Merges an incoming message record into two static maps, one keyed by message id and one by
 * archive id, and forwards new, edited, deleted and sent messages to MessageDump. The constructor
 * only packs its arguments into a ZKArchiveMessage; all other work happens in run or
 * checkAndPutInQueue. A message already known under either key is updated in place. An edit with a
 * positive edit state copies the body and that state. A body equal to "__MSG_DELETED__", in any
 * case, marks the message Deleted. A group message with sender type 0 becomes Sent and takes the
 * new archive id. clear swaps both maps for empty ones and clears MessageDump.
 */
package com.zalteria.sdk.android.internal.im;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.util.MessageDump;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MessageRunnable implements Runnable{

    /**
     * After a merge, the same object is stored under its message id here and under its archive id
     * in the map below.
     */
    private static ConcurrentMap<String, ZKArchiveMessage> messageQueue = new ConcurrentHashMap<>();
    private static ConcurrentMap<String, ZKArchiveMessage> messageArchiveQueue = new ConcurrentHashMap<>();

    public static void clear(){
        messageQueue = new ConcurrentHashMap<>();
        messageArchiveQueue = new ConcurrentHashMap<>();
        MessageDump.clear();
    }


    private ZKArchiveMessage mMessage;

    public MessageRunnable(String chatId, boolean isGroupChat, String msgId, String archiveId
            , String body, String customField1, int state, int senderType
            , String sender, double timestamp, double timeToLive, double validityTS
            , double lat, double lon, String attachmentName, String attachmentType
            , boolean isAttachmentUploaded, boolean soundNotify, int validFor, double deliveryTS
            , String thumbnail, String attachmentEncryptedName, String recipients, String chatType, int editState) {
        mMessage = new ZKArchiveMessage(chatId, isGroupChat, msgId, archiveId, body, customField1, state, senderType
                , sender, timestamp, timeToLive, validityTS
                , lat, lon, attachmentName, attachmentType
                , isAttachmentUploaded, soundNotify, validFor, deliveryTS
                , thumbnail, attachmentEncryptedName, recipients, chatType, editState);
    }

    public void checkAndPutInQueue(){
        // The message id is looked up first, then the archive id. A record with an unseen message
        // id but a known archive id still merges into the stored object.
        ZKArchiveMessage oldMessage = messageQueue.get(mMessage.getMessageId());
        ZKLog.d("MMM","Body " + mMessage.getBody() + " "+mMessage.getEditedState()+" "+mMessage.getMsgId());
        if(oldMessage == null){
            oldMessage = messageArchiveQueue.get(mMessage.getArchiveID());
            if(oldMessage == null){
                // Example: edit state 1 with body "__msg_deleted__" is stored as Deleted with edit
                // state 0. It is reported through both addInDeleteMessage and addMessage.
                if(mMessage.getEditedState() > 0 && "__MSG_DELETED__".equalsIgnoreCase(mMessage.getBody())){
                    mMessage.setStateInt(ZKMessage.ZKMessageState.Deleted.ordinal());
                    mMessage.setEditedState(0);
                    MessageDump.getInstance().addInDeleteMessage(mMessage.getMessageId());
                }
                messageQueue.put(mMessage.getMessageId(), mMessage);
                messageArchiveQueue.put(mMessage.getArchiveID(), mMessage);
                MessageDump.getInstance().addMessage(mMessage);
            }else{
                // Found by archive id only. The branches below mirror the message-id path further
                // down.
                if(mMessage.getEditedState() > 0){
                    if("__MSG_DELETED__".equalsIgnoreCase(mMessage.getBody())){
                        oldMessage.setStateInt(ZKMessage.ZKMessageState.Deleted.ordinal());
                        oldMessage.setEditedState(0);
                        oldMessage.setBody(mMessage.getBody());
                        MessageDump.getInstance().addInDeleteMessage(mMessage.getMessageId());
                        // Keys come from the incoming record, so the stored object also becomes
                        // reachable under the new message id.
                        messageQueue.put(mMessage.getMessageId(), oldMessage);
                        // Both maps keep the merged old object. Deletions are recorded with
                        // addInDeleteMessage, not updateMessage.
                        messageArchiveQueue.put(mMessage.getArchiveID(), oldMessage);

                    }else{
                        oldMessage.setEditedState(mMessage.getEditedState());
                        oldMessage.setBody(mMessage.getBody());
                        messageQueue.put(mMessage.getMessageId(), oldMessage);
                        messageArchiveQueue.put(mMessage.getArchiveID(), oldMessage);
                        MessageDump.getInstance().updateMessage(oldMessage);
                    }
                }else if(mMessage.getSenderTypeInt() == 0 && mMessage.isGroupChat()){
                    oldMessage.setStateInt(ZKMessage.ZKMessageState.Sent.ordinal());
                    // The stored object takes the new archive id. It is put under that id, and its
                    // previous archive-id key still points to the same object.
                    oldMessage.setArchiveID(mMessage.getArchiveID());
                    messageQueue.put(mMessage.getMessageId(), oldMessage);
                    messageArchiveQueue.put(mMessage.getArchiveID(), oldMessage);
                    MessageDump.getInstance().updateMessage(oldMessage);
                }


            }
        }else{
            ZKLog.d("MMM","Old Body " + oldMessage.getBody()+" "+oldMessage.getEditedState()+" "+oldMessage.getMsgId());
            // Same rules as the archive-id path: a deletion marker wins over an ordinary edit, and
            // without an edit only a group message with sender type 0 is changed.
            if(mMessage.getEditedState() > 0){
                if("__MSG_DELETED__".equalsIgnoreCase(mMessage.getBody())){
                    oldMessage.setStateInt(ZKMessage.ZKMessageState.Deleted.ordinal());
                    oldMessage.setEditedState(0);
                    oldMessage.setBody(mMessage.getBody());
                    MessageDump.getInstance().addInDeleteMessage(mMessage.getMessageId());
                    messageQueue.put(mMessage.getMessageId(), oldMessage);
                    messageArchiveQueue.put(mMessage.getArchiveID(), oldMessage);

                }else{
                    oldMessage.setEditedState(mMessage.getEditedState());
                    oldMessage.setBody(mMessage.getBody());
                    messageQueue.put(mMessage.getMessageId(), oldMessage);
                    messageArchiveQueue.put(mMessage.getArchiveID(), oldMessage);
                    MessageDump.getInstance().updateMessage(oldMessage);
                }
            }else if(mMessage.getSenderTypeInt() == 0 && mMessage.isGroupChat()){
                oldMessage.setStateInt(ZKMessage.ZKMessageState.Sent.ordinal());
                oldMessage.setArchiveID(mMessage.getArchiveID());
                messageQueue.put(mMessage.getMessageId(), oldMessage);
                messageArchiveQueue.put(mMessage.getArchiveID(), oldMessage);
                MessageDump.getInstance().updateMessage(oldMessage);

            }
        }
    }

    @Override
    public void run() {
        // run delegates here so that the merge can be handed to a thread or an executor.
        checkAndPutInQueue();
    }
}
