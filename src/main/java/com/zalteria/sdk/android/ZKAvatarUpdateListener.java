package com.zalteria.sdk.android;

/**
 * SDK will trigger events for the end result of avatar updating once the listener is added(unique)
 */
public interface ZKAvatarUpdateListener {

    /**
     * Events when avatar updating of a chat is finished
     * @param chatId ID of chat entity of which the avatar was updated
     * @param result Whether the updating is successful
     * @param avatarPath Path to avatar file under successful updating, empty when failed
     */
    void onGroupAvatarUpdateCompleted(String chatId, boolean result, String avatarPath);

    /**
     * Events when avatar updating of a chat is failed
     * @param chatId ID of chat entity that the avatar was updated
     * @param needRetry Whether need retry
     * @param errorDescription Error description
     */
    void onAvatarUpdateFailed(String chatId, boolean needRetry, String errorDescription);
}
