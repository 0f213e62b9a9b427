package com.zalteria.sdk.android.chat;

/**
 * Filter condition for chat queries. Combine conditions with and/or, then pass the result to
 * ZKChatQuery.where, add or or.
 */
public interface ZKChatCriteria {

    /**
     * Redeclared so the text form is part of the contract. Object's own toString already satisfies
     * it, so implementations are not forced to override it.
     */
    @Override
    String toString();

    /**
     * Creates compound conditions using logical AND operator with the given conditions.
     *
     * @param chatCriteria the condition to be used with the logical AND operator
     * @return a new {@link ZKChatCriteria}
     */
    ZKChatCriteria and(ZKChatCriteria chatCriteria);

    /**
     * Creates compound conditions using logical OR operator with the given conditions.
     *
     * @param chatCriteria the condition to be used with the logical OR operator
     * @return a new {@link ZKChatCriteria}
     */
    ZKChatCriteria or(ZKChatCriteria chatCriteria);
}
