package com.zalteria.sdk.android.chat;

/**
 * Sort definition passed to ZKChatQuery.orderBy. On every method, true means ascending and false
 * means descending.
 */
public interface ZKChatOrderBy {

    /**
     * Returns order-by definition for chat Message last message time.
     *
     * @param order if true it means ascending order else descending.
     * @return a new {@link ZKChatOrderBy}
     */
    ZKChatOrderBy lastMessageTime(boolean order);

    /**
     * Returns order-by definition for chat last activated session time.
     *
     * @param order if true it means ascending order else descending.
     * @return a new {@link ZKChatOrderBy}
     */
    ZKChatOrderBy activatedTime(boolean order);

    /**
     * Returns order-by definition for chat index.
     *
     * @param order if true it means ascending order else descending.
     * @return a new {@link ZKChatOrderBy}
     */
    ZKChatOrderBy index(boolean order);


    /**
     * Returns order-by definition for chat badge count.
     *
     * @param order if true it means ascending order else descending.
     * @return a new {@link ZKChatOrderBy}
     */
    ZKChatOrderBy badgeCount(boolean order);
}
