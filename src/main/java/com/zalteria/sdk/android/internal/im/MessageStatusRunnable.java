/*
 * Wraps one message status update in a ZKMessageStatusHandler and passes it to
 * MessageStatusDump.addMessage when run; the constructor does nothing else.
 */
package com.zalteria.sdk.android.internal.im;

import com.zalteria.sdk.android.internal.common.util.MessageStatusDump;

public class MessageStatusRunnable implements Runnable {

    private ZKMessageStatusHandler mMessage;

    public MessageStatusRunnable(String fromJid, String toJid, String messageID, int status, String parentMessageId) {
        mMessage = new ZKMessageStatusHandler(fromJid, toJid, messageID, status, parentMessageId);
    }

    public void checkAndPutInQueue() {
        MessageStatusDump.getInstance().addMessage(mMessage);
    }

    @Override
    public void run() {
        checkAndPutInQueue();
    }
}
