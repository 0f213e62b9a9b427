package com.zalteria.sdk.android;

import java.io.Serializable;

/**
 * A Message Receipt Report describing the status of a message for a participant, reported as a
 * {@link ZKMessage.ZKMessageState}.
 */
public interface ZKMessageStatus extends Serializable {

    /**
     * One receipt entry: the state reached for getSender() at getTimestamp().
     */
    public ZKMessage.ZKMessageState getMessageState();

    /**
     * @return the sender
     */
    public ZKParticipant getSender();

    /**
     * @return the timestamp
     */
    public long getTimestamp();
}
