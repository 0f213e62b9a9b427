package com.zalteria.sdk.android;

import java.util.ArrayList;

/**
 *
 * Badge Info entity
 *
 */
public class ZKBadgeInfoOfIM {
    private int badgeCount;
    /**
     * Backs getChatId and setChatId despite its different name.
     */
    private long chatUid;
    /**
     * Starts as an empty list. The setter stores the given reference as is, so null or a
     * caller-owned list can replace it, and the getter returns that same live list.
     */
    private ArrayList<ZKMessage> lastFewMessages = new ArrayList<>();

    /**
     * Get badge count of the chat entity
     *
     * @return badge count
     */
    public int getBadgeCount() { return badgeCount;  }

    /**
     * Get ID of the chat entity
     *
     * @return chat id
     */
    public long getChatId() { return chatUid; }

    /**
     * Get last few messages of current chat entity with ascending order on timestamp
     *
     * @return Array of message entities
     */
    public ArrayList<ZKMessage> getLastFewMessages() { return lastFewMessages; }

    public void setBadgeCount(int badgeCount) { this.badgeCount = badgeCount; }

    public void setChatId(long chatId) { this.chatUid = chatId; }

    public void setLastFewMessages(ArrayList<ZKMessage> messages) { this.lastFewMessages = messages; }
}
