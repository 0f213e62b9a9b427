package com.zalteria.sdk.android;

/**
 * SDK will trigger events for the end result of contact avatar updating once the listener is added(unique)
 */
public interface ZKContactAvatarUpdateListener {

    /**
     * Events when avatar updating of a contact is failed
     *
     * @param lookupKey Lookup key of the contact which avatar was updated
     * @param contactId Contact ID which avatar was updated
     * @param needRetry Whether need retry
     * @param errorDescription Error description
     */
    void onContactAvatarUpdateFailed(String lookupKey, long contactId, boolean needRetry, String errorDescription);

    /**
     * Events when avatar updating of a contact is finished
     *
     * @param lookupKey Lookup key of the contact which avatar was updated
     * @param contactId Contact ID which avatar was updated
     * @param result Whether the updating was successful
     * @param avatarPath Path to avatar file under successful updating, empty when failed
     */
    void onContactAvatarUpdateCompleted(String lookupKey, long contactId, boolean result, String avatarPath);
}
