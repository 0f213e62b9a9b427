/*
 * Stores one message status behind the ZKMessageStatus interface: its sender, timestamp and
 * ZKMessageState. It also keeps a local id, a message id and an archive id that only this class
 * exposes.
 */
package com.zalteria.sdk.android.model;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessageStatus;
import com.zalteria.sdk.android.ZKParticipant;

import java.io.Serializable;

public class ZKMessageStatusImpl implements Serializable, ZKMessageStatus {

    /**
     * Fixed explicitly, so adding fields does not by itself change the stream id. Writing an
     * instance still throws NotSerializableException when the runtime sender object is not
     * Serializable.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String messageId;
    private String archiveId;
    private long timestamp;
    private ZKParticipant sender;
    private ZKMessage.ZKMessageState messageState;

    public String getMessageId() {
        return messageId;
    }

    @Override
    public ZKParticipant getSender() {
        return sender;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public ZKMessage.ZKMessageState getMessageState() {
        return messageState;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setSender(ZKParticipant sender) {
        this.sender = sender;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setMessageState(ZKMessage.ZKMessageState state) {
        this.messageState = state;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setArchiveId(String archiveId) {
        this.archiveId = archiveId;
    }

    public long getId() {
        return id;
    }

    public String getArchiveId() {
        return archiveId;
    }
}
