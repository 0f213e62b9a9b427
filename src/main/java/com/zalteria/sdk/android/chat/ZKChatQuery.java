package com.zalteria.sdk.android.chat;

import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKQuery;

/**
 * Query over ZKChat objects. Every builder method returns a ZKChatQuery, so where, add, or and
 * orderBy calls can be chained before the query runs through ZKQuery.
 */
public interface ZKChatQuery extends ZKQuery<ZKChat> {

    /**
     * Description search criteria.
     *
     * @param criteria search Criteria
     * @return a new {@link ZKChatQuery}
     */
    ZKChatQuery where(ZKChatCriteria criteria);

    /**
     * Designates a search query where the ZKChat should meet any of the specified conditions.
     *
     * @param value the criteria to be designate as OR.
     * @return a new {@link ZKChatQuery}
     */
    ZKChatQuery or(ZKChatCriteria value);

    /**
     * Adds the given criteria to the query.
     *
     * @param value the criteria to be added to the list of criteria.
     * @return a new {@link ZKChatQuery}
     */
    ZKChatQuery add(ZKChatCriteria value);

    /**
     * Applies the given order-by definition to the chat query.
     *
     * @param orderBy the order-by definition
     * @return a new {@link ZKChatQuery}
     */
    ZKChatQuery orderBy(ZKChatOrderBy orderBy);

}
