package com.zalteria.sdk.android;

import com.zalteria.sdk.android.internal.im.IMParticipantInfoDAO;

import java.io.Serializable;

/**
 * Participant can be either part of the group or a one to one chat.
 *
 */
public class ZKParticipant implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized participants readable across compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    private long chatId;
    private long contactId;
    private String displayName;
    private String mobileNumber;

    /**
     * The role of a Zalteria chat participant like an admin.
     *
     */
    public enum ZKChatAffiliation {
        Owner, Admin, Member, Banned, None
    }

    /**
     * The affiliation status of this participant with respect to the chat to which this belongs.
     * 
     * @return the affiliation status of this participant with respect to the chat to which this belongs.
     */
    public ZKChatAffiliation getAffiliation() {
        // Not stored on the object. It is looked up on every call by chatId and mobileNumber, so
        // both must be set, and each call reflects the current stored data.
        return IMParticipantInfoDAO.getInstance().getChatAffiliation(chatId, mobileNumber);
    }

    /**
     * @return the contact ID
     */
    public long getContactId() {
        return this.contactId;
    }

    /**
     * Returns the display name associated with the participant.
     * 
     * @return the display name associated with the participant.
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Returns the mobile number of the participant.
     * 
     * @return the mobile number of the participant.
     */
    public String getMobileNumber() {
        return this.mobileNumber;
    }

    /**
     * @param chatuniqueKey the chatId to set
     */
    public void setChatId(long chatuniqueKey) {
        // Within this class, chatId is used only by getAffiliation().
        this.chatId = chatuniqueKey;
    }

    /**
     * @param uniqueKey the contactId to set
     */
    public void setContactId(long uniqueKey) {
        this.contactId = uniqueKey;
    }

    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @param mobileNumber the mobileNumber to set
     */
    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    @Override
    public String toString() {
        // Prefers the display name and falls back to the mobile number; returns null if neither is
        // set.
        String name = this.getMobileNumber();
        if (this.getDisplayName() != null) {
            name = this.getDisplayName();
        }
        return name;
    }

}
