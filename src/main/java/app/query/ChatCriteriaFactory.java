/*
 * Hands out SDK chat filter objects, typed as the public ZKChatCriteria interface, by forwarding
 * to static builders of the SDK's internal criteria class, so callers never name that internal
 * package. Each method passes its arguments through unchanged and returns what the SDK builds. The
 * class keeps no state, so calls can come in any order.
 */
package app.query;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKQueryOperator;
import com.zalteria.sdk.android.chat.ZKChatCriteria;
import com.zalteria.sdk.android.internal.main.query.ZKChatCriteriaImpl;

public final class ChatCriteriaFactory {

    public static ZKChatCriteria badgeCriteria(ZKQueryOperator operator, int badgeValue) {
        return ZKChatCriteriaImpl.badge(operator, badgeValue);
    }

    public static ZKChatCriteria excludeLeftChatsCriteria() {
        return ZKChatCriteriaImpl.excludeLeftChats();
    }

    public static ZKChatCriteria forChatIdCriteria(String chatId) {
        return ZKChatCriteriaImpl.forChatId(chatId);
    }

    /**
     * Takes a numeric primary id and goes to a different SDK builder than forChatIdCriteria, which
     * takes a string id.
     */
    public static ZKChatCriteria forPrimaryIdCriteria(int chatId) {
        return ZKChatCriteriaImpl.forPrimaryId(chatId);
    }

    public static ZKChatCriteria groupChatsCriteria() {
        return ZKChatCriteriaImpl.groupChats();
    }

    public static ZKChatCriteria halfGroupChatsCriteria() {
        return ZKChatCriteriaImpl.halfGroupChats();
    }

    /**
     * The time value and operator are forwarded as given, with no unit conversion here.
     */
    public static ZKChatCriteria lastMessageTimeCriteria(ZKQueryOperator operator, long timMillis) {
        return ZKChatCriteriaImpl.lastMessageTime(operator, timMillis);
    }

    public static ZKChatCriteria lastSenderCriteria(ZKMessage.ZKMessageSenderType zkMessageSenderType) {
        return ZKChatCriteriaImpl.lastSenderAs(zkMessageSenderType);
    }

    public static ZKChatCriteria oneToOneChatsCriteria() {
        return ZKChatCriteriaImpl.oneToOneChats();
    }
}
