package com.zalteria.sdk.android;

/**
 *
 * Badge Info entity
 *
 */
public class ZKBadgeInfo extends ZKBadgeInfoOfIM {
    /**
     * Adds the chat type and a profile id to the IM badge data; both stay null until their setters
     * are called.
     */
    private ZKChat.ZKChatType chatType;
    private String profileId;


    /**
     * Get type of chat which the badge belongs to
     *
     * @return ZKChatType
     */
    public ZKChat.ZKChatType getChatType() { return chatType; }

    /**
     * Get the profile ID
     *
     * @return the profile ID
     */
    public String getProfileId() {
        return this.profileId;
    }

    public void setChatType(ZKChat.ZKChatType chatType) { this.chatType = chatType; }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }
}
