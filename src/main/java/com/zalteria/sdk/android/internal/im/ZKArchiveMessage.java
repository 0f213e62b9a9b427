/*
 * Holds one archived chat message with its text, custom field, sender, state, timestamps, location
 * and accuracy data, attachment details, encryption algorithm name, recipients, chat type and edit
 * state. The object is mutable: it is filled either through setters after the no-argument
 * constructor or through one of two full constructors. The first full constructor takes times as
 * doubles and a server chat id string. The second takes times as longs plus a numeric chat id and
 * location accuracy values. Identity rests only on the message id and the numeric chat id, which
 * equals and hashCode both use, so all other fields may differ between equal objects.
 */
package com.zalteria.sdk.android.internal.im;

import android.text.TextUtils;

public class ZKArchiveMessage {

    private boolean isGroupChat;
    /**
     * Set only by the double-based constructor or its setter, and not part of equality.
     */
    private String serverChatId;
    private String archiveID;
    private String msgId;
    /**
     * Only the long-based constructor and setChatId assign this. Objects built by the double-based
     * constructor keep 0 here, so any two of them with the same msgId compare equal.
     */
    private long chatId;
    private String body;
    private String customField1;
    private long creationTimestamp;
    private String senderStr;
    private long expiryTimestamp;
    private long validityTimestamp;
    private double latitude;
    private double longitude;
    private String attachmentName;
    private String attachType;
    private String profileId;
    /**
     * Assigned by the double-based constructor; the long-based one leaves it false.
     */
    private boolean incrementUnreadBadge;
    private int validFor;
    private long deliveryTimestamp;
    private String attachThumbnail;
    /**
     * Null or empty means no encryption is required, as needEncryption reports.
     */
    private String encryptionAlgorithmName;
    private String recipients;
    private int senderTypeInt;
    private int stateInt;
    /**
     * Assigned by the double-based constructor; the long-based one leaves it null.
     */
    private String chatType;
    private int editedState;
    /**
     * Neither full constructor sets this; only setReadBeginTimestamp does.
     */
    private long readBeginTimestamp;
    /**
     * This and the next two fields are set only by the long-based constructor; the double-based
     * one leaves them at 0.0.
     */
    private double accuracy;
    private double altitude;
    private double verticalAccuracy;

    /**
     * Leaves every field at its Java default (null, 0, 0.0 or false) until the setters fill it.
     */
    public ZKArchiveMessage() {

    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Requires the exact same runtime class rather than instanceof, so a subclass instance
        // never equals a base instance.
        if (this.getClass() != obj.getClass()) {
            return false;
        }

        ZKArchiveMessage message = (ZKArchiveMessage) obj;
        // TextUtils.equals is null-safe, so two null message ids match. For example, msgId "a"
        // with chatId 5 equals msgId "a" with chatId 5 even when the bodies differ.
        return (TextUtils.equals(this.msgId, message.msgId) && (this.chatId == message.chatId));
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getArchiveID() {
        return archiveID;
    }

    public String getAttachThumbnail() {
        return attachThumbnail;
    }

    public String getAttachType() {
        return attachType;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public String getBody() {
        return body;
    }

    public long getChatId() {
        return chatId;
    }

    public String getChatType() {
        return chatType;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public String getCustomField1() {
        return customField1;
    }

    public long getDeliveryTimestamp() {
        return deliveryTimestamp;
    }

    public int getEditedState() {
        return editedState;
    }

    public String getEncryptionAlgorithmName() {
        return encryptionAlgorithmName;
    }

    public long getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Same field as getMsgId; the two getters are interchangeable.
     */
    public String getMessageId() {
        return msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getProfileId() {
        return profileId;
    }

    public long getReadBeginTimestamp() {
        return readBeginTimestamp;
    }

    public String getRecipients() {
        return recipients;
    }

    public String getSenderStr() {
        return senderStr;
    }

    public int getSenderTypeInt() {
        return senderTypeInt;
    }

    public String getServerChatId() {
        return serverChatId;
    }

    public int getStateInt() {
        return stateInt;
    }

    public int getValidFor() {
        return validFor;
    }

    public long getValidityTimestamp() {
        return validityTimestamp;
    }

    public double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    /**
     * Combines exactly the two fields equals compares, so equal objects always hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null msgId contributes 0, giving 31 * 1 + 0 = 31 before chatId is mixed in.
        result = prime * result + (msgId == null ? 0 : msgId.hashCode());
        // Folds the 64-bit chatId into 32 bits by XOR-ing its high and low halves. For example,
        // chatId 1L << 32 gives (2^32 ^ 1) cast to int, which is 1.
        result = prime * result + (int) (chatId ^ (chatId >>> 32));
        return result;
    }

    public boolean isGroupChat() {
        return isGroupChat;
    }

    public boolean isIncrementUnreadBadge() {
        return incrementUnreadBadge;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either one yields false.
     */
    public boolean needEncryption() {

        return !TextUtils.isEmpty(encryptionAlgorithmName);
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setArchiveID(String archiveID) {
        this.archiveID = archiveID;
    }

    public void setAttachThumbnail(String attachThumbnail) {
        this.attachThumbnail = attachThumbnail;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public void setCustomField1(String customField1) {
        this.customField1 = customField1;
    }

    public void setDeliveryTimestamp(long deliveryTimestamp) {
        this.deliveryTimestamp = deliveryTimestamp;
    }

    public void setEditedState(int editedState) {
        this.editedState = editedState;
    }

    public void setEncryptionAlgorithmName(String encryptionAlgorithmName) {
        this.encryptionAlgorithmName = encryptionAlgorithmName;
    }

    public void setExpiryTimestamp(long expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public void setGroupChat(boolean isGroupChat) {
        this.isGroupChat = isGroupChat;
    }

    public void setIncrementUnreadBadge(boolean incrementUnreadBadge) {
        this.incrementUnreadBadge = incrementUnreadBadge;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setReadBeginTimestamp(long readBeginTimestamp) {
        this.readBeginTimestamp = readBeginTimestamp;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public void setSenderStr(String senderStr) {
        this.senderStr = senderStr;
    }

    public void setSenderTypeInt(int senderTypeInt) {
        this.senderTypeInt = senderTypeInt;
    }

    public void setServerChatId(String serverChatId) {
        this.serverChatId = serverChatId;
    }

    public void setStateInt(int stateInt) {
        this.stateInt = stateInt;
    }

    public void setValidFor(int validFor) {
        this.validFor = validFor;
    }

    public void setValidityTimestamp(long validityTimestamp) {
        this.validityTimestamp = validityTimestamp;
    }

    public void setVerticalAccuracy(double verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
    }

    /**
     * Every double time argument is truncated to a long. Location accuracy, altitude and chatId
     * stay at zero here.
     */
    public ZKArchiveMessage(String serverChatId, boolean isGroupChat, String msgid, String arvID,
            String body, String customField1, int stateint, int sType, String sString, double createT,
            double exprieT, double vsibilityT, double latit, double longt, String attachMent,
            String attach, boolean increUnread, boolean isueTipsChat, int validf, double delivery,
            String thumbNail, String encryptionAlgoName, String recpList, String chatType_,
            int editedState_) {

        // The creation time is special-cased: zero, negative values and NaN fail the check and
        // leave 0. A positive value is rendered as text, parsed back to the same double and
        // truncated, so 1234.9 gives 1234.
        long createTs = 0;
        if (createT > 0) {
            createTs = (long) Double.parseDouble(String.valueOf(createT));
        }
        this.isGroupChat = isGroupChat;
        this.serverChatId = serverChatId;
        this.setMsgId(msgid);
        this.archiveID = arvID;
        this.setBody(body);
        this.setCustomField1(customField1);
        this.stateInt = stateint;
        this.senderTypeInt = sType;
        this.senderStr = sString;
        this.setCreationTimestamp(createTs);
        // The cast truncates toward zero. NaN becomes 0, and values beyond the long range clamp to
        // Long.MIN_VALUE or Long.MAX_VALUE.
        this.setExpiryTimestamp((long) exprieT);
        this.setValidityTimestamp((long) vsibilityT);
        this.setLatitude(latit);
        this.setLongitude(longt);
        this.setAttachmentName(attachMent);
        this.attachType = attach;
        incrementUnreadBadge = increUnread;
        setValidFor(validf);
        setDeliveryTimestamp((long) delivery);
        this.attachThumbnail = thumbNail;
        setEncryptionAlgorithmName(encryptionAlgoName);
        this.recipients = recpList;
        this.chatType = chatType_;
        setEditedState(editedState_);
    }

    /**
     * Copies long timestamps unchanged and sets the numeric chatId used by equality. It does not
     * assign serverChatId, chatType or incrementUnreadBadge.
     */
    public ZKArchiveMessage(long chatId, boolean isGroupChat, String msgid, String arvID, String body,
            String customField1, int stateint, int sType, String sString, long createTimestamp,
            long exprieT, long vsibilityT, double latit, double longt, String attachMent,
            String attach, int validf, long delivery, String thumbNail, String encryptionAlgoName,
            String recpList, double accuracy, double altitude, double verticalAccuracy,
            int editedState) {

        this.chatId = chatId;
        this.isGroupChat = isGroupChat;
        this.setMsgId(msgid);
        archiveID = arvID;
        this.setBody(body);
        this.setCustomField1(customField1);
        stateInt = stateint;
        senderTypeInt = sType;
        senderStr = sString;
        this.setCreationTimestamp(createTimestamp);
        this.setExpiryTimestamp(exprieT);
        this.setValidityTimestamp(vsibilityT);
        this.setLatitude(latit);
        this.setLongitude(longt);
        this.setAttachmentName(attachMent);
        attachType = attach;
        this.setValidFor(validf);
        this.setDeliveryTimestamp(delivery);
        attachThumbnail = thumbNail;
        this.setEncryptionAlgorithmName(encryptionAlgoName);
        recipients = recpList;
        this.accuracy = accuracy;
        this.altitude = altitude;
        this.verticalAccuracy = verticalAccuracy;
        this.setEditedState(editedState);
    }

}
