package com.zalteria.sdk.android.internal.main.query;

import android.database.DatabaseUtils;

import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKQueryOperator;
import com.zalteria.sdk.android.chat.ZKChatCriteria;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.query.ZKCriteria;

/**
 * A condition on the columns of the Chat table, built on ZKCriteria. toString gives the SQL text
 * that IMChatDAO.getChats puts inside its WHERE clause, for example "badge>0" or
 * "isGroupChat=1 AND chatType!=3". String values are written as quoted SQL literals, so a chat id
 * holding a quote cannot break the statement.
 */
public class ZKChatCriteriaImpl implements ZKChatCriteria {

    private final ZKCriteria criteria;

    private ZKChatCriteriaImpl(ZKCriteria criteria) {
        this.criteria = criteria;
    }

    /**
     * Chats whose unread badge compares to the value, for example badge(GREATER_THAN, 0).
     */
    public static ZKChatCriteria badge(ZKQueryOperator operator, int badgeValue) {
        return new ZKChatCriteriaImpl(ZKCriteria.get("badge", operator, badgeValue));
    }

    /**
     * Chats the user is neither leaving nor has left.
     */
    public static ZKChatCriteria excludeLeftChats() {
        return new ZKChatCriteriaImpl(
                ZKCriteria.notEqual("state", ZKChat.ZKChatState.Leaving.ordinal())
                        .and(ZKCriteria.notEqual("state", ZKChat.ZKChatState.Left.ordinal())));
    }

    /**
     * The chat with the given chat id (JID).
     */
    public static ZKChatCriteria forChatId(String chatId) {
        return new ZKChatCriteriaImpl(ZKCriteria.equal("chatID", quote(chatId)));
    }

    /**
     * The chat with the given primary key (_id).
     */
    public static ZKChatCriteria forPrimaryId(int chatId) {
        return new ZKChatCriteriaImpl(ZKCriteria.equal("_id", chatId));
    }

    /**
     * Group chats, half group (broadcast) chats excluded.
     */
    public static ZKChatCriteria groupChats() {
        return new ZKChatCriteriaImpl(
                ZKCriteria.equal("isGroupChat", 1)
                        .and(ZKCriteria.notEqual("chatType", ZKChat.ZKChatType.HalfGroup.ordinal())));
    }

    /**
     * Half group (broadcast) chats.
     */
    public static ZKChatCriteria halfGroupChats() {
        return new ZKChatCriteriaImpl(ZKCriteria.equal("chatType", ZKChat.ZKChatType.HalfGroup.ordinal()));
    }

    /**
     * Chats whose last message time (milliseconds) compares to the value. The column is stored as
     * text, so it is compared as a number.
     */
    public static ZKChatCriteria lastMessageTime(ZKQueryOperator operator, long timeMillis) {
        return new ZKChatCriteriaImpl(ZKCriteria.get("CAST(lastMsgTS AS INTEGER)", operator, timeMillis));
    }

    /**
     * Chats whose last message was sent by this user (Self), by someone else (Others), or that
     * have no last sender yet (any other type), matched the way IMChatDAO does: the own number
     * is "+" followed by the registered phone number.
     */
    public static ZKChatCriteria lastSenderAs(ZKMessage.ZKMessageSenderType senderType) {
        String selfNumber = quote("+" + ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber());
        ZKCriteria criteria;
        if (senderType == ZKMessage.ZKMessageSenderType.Self) {
            criteria = ZKCriteria.equal("lastSender", selfNumber);
        } else if (senderType == ZKMessage.ZKMessageSenderType.Others) {
            criteria = ZKCriteria.notEqual("lastSender", selfNumber)
                    .and(ZKCriteria.notEqual("lastSender", quote("")));
        } else {
            criteria = ZKCriteria.equal("lastSender", quote(""));
        }
        return new ZKChatCriteriaImpl(criteria);
    }

    /**
     * One-to-one chats.
     */
    public static ZKChatCriteria oneToOneChats() {
        return new ZKChatCriteriaImpl(ZKCriteria.equal("isGroupChat", 0));
    }

    /**
     * Adds the other condition with AND and returns this condition.
     */
    @Override
    public ZKChatCriteria and(ZKChatCriteria chatCriteria) {
        criteria.and(((ZKChatCriteriaImpl) chatCriteria).criteria);
        return this;
    }

    /**
     * Adds the other condition with OR and returns this condition.
     */
    @Override
    public ZKChatCriteria or(ZKChatCriteria chatCriteria) {
        criteria.or(((ZKChatCriteriaImpl) chatCriteria).criteria);
        return this;
    }

    /**
     * @return the SQL text of the condition, as ZKCriteria.getQuery builds it
     */
    @Override
    public String toString() {
        return criteria.getQuery();
    }

    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(value == null ? "" : value);
    }
}
