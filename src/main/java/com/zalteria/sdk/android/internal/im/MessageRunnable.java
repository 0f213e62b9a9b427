package com.zalteria.sdk.android.internal.im;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.util.MessageDump;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Merges each incoming message into process-wide maps keyed by message id and by archive id.
 * Repeats, edits and deletions of one message collapse onto a single stored object before reaching
 * MessageDump.
 */
public class MessageRunnable implements Runnable{

    private static ConcurrentMap<String, ZKArchiveMessage> messageQueue = new ConcurrentHashMap<>();
    private static ConcurrentMap<String, ZKArchiveMessage> messageArchiveQueue = new ConcurrentHashMap<>();

    /**
     * Swaps in new maps rather than emptying the old ones, and also clears MessageDump.
     */
    public static void clear(){
        messageQueue = new ConcurrentHashMap<>();
        messageArchiveQueue = new ConcurrentHashMap<>();
        MessageDump.clear();
    }


    private ZKArchiveMessage mMessage;

    public MessageRunnable(String id, boolean isGroupChat, String body, String receivedTime
            , String fullJId, String senderName, int droppedCount, int stateInt
            , String archiveId, double location, double locDate, double locHorizontalUncertainty
            , double locVerticalUncertainty, double locEuclideanUncertainty, String typeInt, String type
            , boolean isRead, boolean isGroupAlert, int senderTypeInt, double duration
            , String displayFilename, String thumbnail, String localPath, String originalId, int messageMetadataType) {
        mMessage = new ZKArchiveMessage(id, isGroupChat, body, receivedTime, fullJId, senderName, droppedCount, stateInt
                , archiveId, location, locDate, locHorizontalUncertainty
                , locVerticalUncertainty, locEuclideanUncertainty, typeInt, type
                , isRead, isGroupAlert, senderTypeInt, duration
                , displayFilename, thumbnail, localPath, originalId, messageMetadataType);
    }

    public void checkAndPutInQueue(){
        // A match is looked up first by message id, then by archive id.
        ZKArchiveMessage oldMessage = messageQueue.get(mMessage.getMessageId());
        ZKLog.d("MMM","Body " + mMessage.getBody() + " "+mMessage.getEditedState()+" "+mMessage.getMsgId());
        if(oldMessage == null){
            oldMessage = messageArchiveQueue.get(mMessage.getArchiveID());
            if(oldMessage == null){
                // A first-seen message with an edit state and the deleted marker body, compared
                // ignoring case, is stored as Deleted with its edit state reset to 0.
                if(mMessage.getEditedState() > 0 && "__MSG_DELETED__".equalsIgnoreCase(mMessage.getBody())){
                    mMessage.setStateInt(ZKMessage.ZKMessageState.Deleted.ordinal());
                    mMessage.setEditedState(0);
                    MessageDump.getInstance().addInDeleteMessage(mMessage.getMessageId());
                }
                messageQueue.put(mMessage.getMessageId(), mMessage);
                messageArchiveQueue.put(mMessage.getArchiveID(), mMessage);
                MessageDump.getInstance().addMessage(mMessage);
            }else{
                // This message matched only by archive id, but the merged copy is stored under the
                // incoming message id.
                if(mMessage.getEditedState() > 0){
                    if("__MSG_DELETED__".equalsIgnoreCase(mMessage.getBody())){
                        oldMessage.setStateInt(ZKMessage.ZKMessageState.Deleted.ordinal());
                        oldMessage.setEditedState(0);
                        oldMessage.setBody(mMessage.getBody());
                        MessageDump.getInstance().addInDeleteMessage(mMessage.getMessageId());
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
                    oldMessage.setArchiveID(mMessage.getArchiveID());
                    messageQueue.put(mMessage.getMessageId(), oldMessage);
                    messageArchiveQueue.put(mMessage.getArchiveID(), oldMessage);
                    MessageDump.getInstance().updateMessage(oldMessage);
                }


            }
        }else{
            ZKLog.d("MMM","Old Body " + oldMessage.getBody()+" "+oldMessage.getEditedState()+" "+oldMessage.getMsgId());
            // This branch applies the same merge rules as the archive-id branch above.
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
        checkAndPutInQueue();
    }
}
