package com.zalteria.sdk.android;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.zalteria.sdk.android.internal.common.ConstantUtil;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A text or media message, or an event that has happened in a chat. See {@link ZKMessageType}.
 */
public interface ZKMessage extends Serializable {

    /**
     * 100 * 1024 * 1024 = 104857600 bytes. The product fits in an int and is widened to long on
     * assignment.
     */
    public static final long LIMIT_ATTACHMENT_SIZE = 100 * 1024 * 1024; // 100 MB
    /**
     * 1024 * 1024 = 1048576 bytes. isInLimitSize() compares the raw preview length against this
     * limit, not the Base64 length.
     */
    public static final long LIMIT_ATTACHMENT_PREVIEW_SIZE = 1024 * 1024; // 1 MB

    /**
     * Marks the message as acknowledged.
     *
     */
    public void acknowledgeMessage();

    /**
     * Marks the beginning of reading the message.
     * 
     */
    public void beginToRead();

    /**
     * Aborts the on-going message attachment transfer.
     * 
     */
    public void cancelAttachmentTransfer();

    /**
     * Downloads the message attachment.
     */
    public void downloadAttachment() ;

    /**
     * Edits the message.
     * 
     * @param newBody - The new message body.

     * @throws ZKException
     */
    public void editMessage(String newBody) throws ZKException;

    /**
     * Fetches all the receipt reports of the message.
     * 
     * @return the array list of all the {@link ZKMessageStatus} objects associated with this message.
     */
    public ArrayList<ZKMessageStatus> fetchAllMessageReceiptReports();

    /**
     * Location accessors; read them together with hasLocationInfo().
     */
    double getAccuracy();

    double getAltitude();

    /**
     * Returns the attachment file path when available.
     * 
     * @return the full path of the attachment file. Returns {@code null} if the attachment is not
     *         downloaded.
     */
    String getAttachment();

    /**
     * Retrieves the attachment in the background; the callback receives the downloaded file path.
     * Progress can be followed through {@link #getFileTransferOperation()} with a
     * {@link ZKFileTransferListener}.
     */
    public void getAttachmentInBackground(ZKCallbacks.ZKCallBack<String> callback) throws Exception;

    /**
     * Returns the attachment file name.
     * 
     * @return attachment file name.
     */
    String getAttachmentName();

    /**
     * Returns the attachment preview associated with the message.
     * 
     * @return the attachment preview associated with the message.
     */
    String getAttachmentPreview();

    /**
     * Returns the attachment type associated with the message.
     * 
     * @return the attachment type associated with the message.
     */
    ZKAttachmentType getAttachmentType();

    /**
     * Returns the body of the message.
     * 
     * @return the body of the message.
     */
    String getBody();

    /**
     * Returns the chat which this message corresponds to.
     * 
     * @return the chat which this message corresponds to.
     */
    long getChatId();

    /**
     * Returns the message creation timestamp.
     * 
     *@return the message creation timestamp.
     */
    public long getCreationTimestamp();

    /**
     * Returns the custom field of the message.
     * 
     * @return value of the custom field.
     */
    public String getCustomField1();

    /**
     * The message delivery timestamp.
     * 
     * @return message delivery timestamp.
     */
    public long getDeliveryTimestamp();

    /**
     * The message expiry time.
     * 
     * @return message expiry timestamp.
     */
    public long getExpiryTimestamp();

    /**
     * Returns the file transfer operation associated with the message attachment.
     * 
     * @return the file transfer operation associated with the message attachment.
     */
    public ZKFileTransferOperation getFileTransferOperation();

    /**
     * The message Id.
     * 
     *@return the message Id.
     */
    long getId();

    double getLatitude();

    double getLongitude();

    public ZKMessageContentState getMessageContentState();

    public String getMessageId();

    public ZKMessageType getMessageType();

    long getReadBeginTimestamp();

    public ZKParticipant getSender();

    public ZKMessageSenderType getSenderType();

    public ZKMessageState getState();

    /**
     * The validity range a message builder sets through setValidFor.
     */
    int getValidFor();

    long getValidityTimestamp();

    double getVerticalAccuracy();

    boolean hasLocationInfo();

    /**
     * Returns {@code true} if the attachment is downloaded.
     * 
     * @return {@code true} if the attachment is downloaded.
     */
    public boolean isAttachmentDownloaded();

    /**
     * Returns {@code true} if the attachment is uploaded to Zalteria platform.
     * 
     * @return {@code true} if the attachment is uploaded to Zalteria platform.
     */
    public boolean isAttachmentUploaded();

    public void markAsRead();

    /**
     * Resends the message
     * 
     * @return resend count
     */
    int resend();

    public void sendDeliveryReceipt();

    /**
     * The attachment type that this Zalteria message can carry.
     * 
     */
    public enum ZKAttachmentType {
        /**
         * fromValue and getValue exchange these strings, so changing one breaks matching for
         * existing values.
         */
        NONE("none"),
        IMAGE("image"),
        VIDEO("video"),
        AUDIO("audio"),
        LOCATION("location"),
        FILE("file"),
        CONTACT("contact");

        private String value;

        private ZKAttachmentType(String value) {
            this.value = value;
        }

        /**
         * Matches the exact lowercase string. Unknown strings, and null, fall back to NONE instead
         * of throwing.
         */
        public static ZKAttachmentType fromValue(String value) {
            for (ZKAttachmentType ua : ZKAttachmentType.values())
                if (ua.getValue().equals(value))
                    return ua;
            return NONE;
        }

        public String getValue() {
            return this.value;
        }
    }

    public enum ZKMessageType {
        Normal, Broadcast
    }

    public enum ZKMessageSenderType {
        Self, Others, System
    }

    public enum ZKMessageContentState {
        NotEdited, Editing, Edited, Deleting, Deleted
    }

    /**
     * Declaration order fixes ordinal(), so place new states at the end if ordinals are kept
     * anywhere.
     */
    public enum ZKMessageState {
        Sending,
        Sent,
        Delivered,
        Read,
        Unread,
        Received,
        Deleting,
        AttachmentLoading,
        Failed,
        Downloading,
        Inactive,
        Acknowledged,
        Reserved1,
        Reserved2,
        Expired,
        Deleted;
    }

    /**
     * A Builder class for {@link ZKMessage} instances.
     */
    public class ZKMessageBuilder {

        private static final boolean DBG = false;

        private static final String TAG = ZKMessageBuilder.class.getSimpleName();

        /**
         * Milliseconds from System.currentTimeMillis(), held as a double. A double stores whole
         * numbers exactly up to 2^53, so current times keep full precision.
         */
        protected double creationTimestamp;

        private Uri attachmentUri;
        /**
         * Body and custom field are held as UTF-8 bytes and turned back into Strings by the
         * getters.
         */
        private byte[] body;
        private byte[] customField1;
        private String[] participants;
        private String recipients;
        private long deliveryTS;
        private String senderAlias;

        /**
         * chatTypeValue and attachmentTypeValue are cached forms that the setters keep in step
         * with chatType and attachmentType. Change each pair together.
         */
        private int chatTypeValue;
        private String attachmentTypeValue;
        private String attachmentPreview = null;
        private long attachmentPreviewSize;

        private int validFor;

        private double lat = 0d;
        private double lon = 0d;
        private double altitude = 0d;
        private double horizontalAccuracy = 0d;
        private double verticalAccuracy = 0d;
        /**
         * Evaluated when the builder is constructed, so ZKConfigHelper must already be usable.
         * Later configuration changes do not affect a builder that already exists.
         */
        private boolean shouldSendReceipt = ZKConfigHelper.getInstance().canRequestReceipt();
        private String encryptionAlgorithmName;


        private ZKAttachmentType attachmentType;
        private ZKChat.ZKChatType chatType;

        private boolean sendThroughUserJID = false;

        /**
         * Empty rather than null, so getAttachmentName() returns null only if null is set
         * explicitly.
         */
        private String attachmentName = "";

        /**
         * Defaults are an IM chat, no attachment, attachment encryption on, and a creation time of
         * the moment the builder is built.
         */
        public ZKMessageBuilder() {
            this.chatType = ZKChat.ZKChatType.IM;
            // Stores the ordinal, so the value shifts if the ZKChatType constants are reordered.
            this.chatTypeValue = this.chatType.ordinal();
            this.attachmentType = ZKAttachmentType.NONE;
            this.attachmentTypeValue = this.attachmentType.getValue();
            this.encryptionAlgorithmName = ConstantUtil.ATTACHMENT_ENCODING_TYPE;

            this.creationTimestamp = System.currentTimeMillis();
        }

        /**
         * Indicates that the message will be sent via user JID in group message case.
         * 
         * @return true, if the message will be sent via user JID.
         */
        public boolean canSendViaUserJID() {
            return this.sendThroughUserJID;
        }

        /**
         * Indicates if encryption is enabled for attachments.
         * 
         * @param enable = false for disabling encryption for Attachment.
         */
        public void enableEncryption(boolean enable) {
            // An empty algorithm name is the off switch; isAttachmentEncryptionEnable() tests for
            // exactly that.
            if (!enable) {
                this.encryptionAlgorithmName = "";
            } else {
                this.encryptionAlgorithmName = ConstantUtil.ATTACHMENT_ENCODING_TYPE;
            }

        }

        public double getAltitude() {
            return this.altitude;
        }

        /**
         * Returns the name of the attachment file e.g. thumbnail.jpg.
         * 
         * @return the name of the attachment file e.g. thumbnail.jpg.
         */
        public String getAttachmentName() {
            return this.attachmentName;
        }

        /**
         * Returns the Base64 encoded attachment preview.
         * 
         * @return the attachment preview.
         */
        public String getAttachmentPreview() {
            return this.attachmentPreview;
        }

        /**
         * Returns the length of the raw attachment preview.
         * 
         * @return the length of the attachment preview.
         */
        public long getAttachmentPreviewSize() {
            return this.attachmentPreviewSize;
        }

        /**
         * Returns the attachment type e.g. image, video, etc.
         * 
         * @return the attachment type e.g. image, video, etc.
         */
        public ZKAttachmentType getAttachmentType() {
            return this.attachmentType;
        }

        /**
         * Returns the attachment URI.
         * <p>
         * This works in conjunction with {@link #setAttachmentUri(Uri)}.
         * 
         * @return the attachment URI.
         */
        public Uri getAttachmentUri() {
            return this.attachmentUri;
        }

        /**
         * Returns the message body.
         * 
         * @return the message body
         */
        public String getBody() {
            // Stays null until setBody stores a value.
            if (this.body == null) {
                return null;
            }
            return new String(this.body);
        }

        /**
         * The type of chat to which the message belongs.
         * 
         * @return the type of chat to which the message belongs.
         */
        public ZKChat.ZKChatType getChatType() {
            return this.chatType;
        }

        /**
         * Return the message creation timestamp.
         * 
         *@return the message creation timestamp.
         */
        public double getCreatedTimeStamp() {
            return this.creationTimestamp;
        }

        /**
         * Returns any extra value associated with the message.
         * 
         * @return any extra value associated with the message.
         */
        public String getCustomField1() {
            // null when no custom field was set, including after an empty value was ignored.
            return this.customField1 != null ? new String(this.customField1) : null;
        }

        /**
         * The delivery timestamp.
         * 
         *@return the delivery timestamp.
         */
        public long getDeliveryTS() {
            return this.deliveryTS;
        }

        /**
         * The horizontal accuracy of location data.
         * 
         * @return the horizontal accuracy of location data.
         */
        public double getHorizontalAccuracy() {
            return this.horizontalAccuracy;
        }

        /**
         * Returns the latitude of Location data.
         * 
         * @return the latitude of Location data.
         */
        public double getLat() {
            return this.lat;
        }

        /**
         * Returns longitude of Location Data.
         * 
         * @return the longitude of Location Data.
         */
        public double getLon() {
            return this.lon;
        }

        /**
         * Returns the recipients.
         * 
         * @return the recipients.
         */
        public String getRecipients() {
            return this.recipients;
        }

        /**
         * The alias of the original sender of the message.
         * 
         * @return the alias of the original sender of the message
         */
        public String getSenderAlias() {
            return this.senderAlias;
        }

        /**
         * Returns the validity range of the message.
         */
        public int getValidFor() {
            return this.validFor;
        }

        /**
         * The vertical accuracy of location data.
         * 
         * @return the vertical accuracy of location data.
         */
        public double getVerticalAccuracy() {
            return this.verticalAccuracy;
        }

        /**
         * Checks if the attachment encryption is enabled or not.
         * 
         * @return {@code true} if enabled, otherwise false.
         */
        public boolean isAttachmentEncryptionEnable() {
            // A null name and an empty name both count as disabled.
            return !TextUtils.isEmpty(this.encryptionAlgorithmName);
        }

        /**
         * Returns {@code true} if the attachment preview size does not exceed the size limit
         * {@link ZKMessage#LIMIT_ATTACHMENT_PREVIEW_SIZE}.
         * 
         * @return {@code true} if the attachment preview size does not exceed the size limit.
         */
        protected boolean isInLimitSize() {
            // The bound is inclusive: 1048576 bytes passes and 1048577 fails. The raw size is
            // checked; the Base64 text is about 4/3 larger, for example 1048576 bytes encode to
            // 1398104 characters.
            return this.attachmentPreviewSize <= LIMIT_ATTACHMENT_PREVIEW_SIZE;
        }

        /**
         * Indicates whether a receipt is requested for the message.
         * 
         * @return true, if a receipt is requested.
         */
        public boolean isShouldSendReceipt() {
            return this.shouldSendReceipt;
        }

        /**
         * Indicates that the message will be sent via user JID in group message case.
         * 
         * @param sendThroughUserJID - set true for sending message via USER JID.
         */
        public void sendViaUserJID(boolean sendThroughUserJID) {
            this.sendThroughUserJID = sendThroughUserJID;
        }

        /**
         * The altitude of location data.
         * 
         * @param altitude - Altitude in meters.
         */
        public void setAltitude(double altitude) {
            this.altitude = altitude;
        }

        /**
         * Sets the name of the attachment file e.g. thumbnail.jpg.
         * 
         * @param attachmentName the name of the attachment file.
         */
        public void setAttachmentName(String attachmentName) {
            this.attachmentName = attachmentName;
        }

        /**
         * Sets the attachment preview, which is stored as a Base64 encoded string.
         * Passing {@code null} clears the preview.
         * 
         * @param rawData The contents of the attachment preview.
         */
        public void setAttachmentPreview(byte[] rawData) {
            if (rawData != null) {
                // The raw length is recorded before encoding, and that length is what
                // isInLimitSize() checks.
                this.attachmentPreviewSize = rawData.length;

                // NO_WRAP produces one line with no line breaks; for example, 3 bytes become 4
                // characters.
                this.attachmentPreview = Base64.encodeToString(rawData, Base64.NO_WRAP).trim();
            } else {
                // Null clears both the size and the preview, so the two stay consistent.
                this.attachmentPreviewSize = 0;
                this.attachmentPreview = null;
            }
        }

        /**
         * Sets the attachment type. Most commonly used values are IMAGE, VIDEO and LOCATION.
         * 
         * @param type - A non-null value of {@link ZKAttachmentType}.
         */
        public void setAttachmentType(ZKAttachmentType type) {
            // type must be non-null because getValue() is called on it to fill
            // attachmentTypeValue.
            this.attachmentType = type;
            this.attachmentTypeValue = type.getValue();
        }

        /**
         * Sets the URI of the attachment.
         * 
         * @param uri The URI of the attachment.
         */
        public void setAttachmentUri(Uri uri) {
            this.attachmentUri = uri;
        }

        /**
         * Sets the text of the message (supports UTF-8 Encoding)
         * 
         * @param body - body of the message
         */
        public void setBody(String body) {
            try {
                // Encoded as UTF-8 so that multi-byte characters survive.
                this.body = body != null ? body.getBytes("UTF-8") : null;
            } catch (Exception ex) {
            }
        }

        /**
         * Sets the chat type.
         * 
         * @param type - the chat type of the message.
         */
        public void setChatType(ZKChat.ZKChatType type) {
            this.chatType = type;
            // chatTypeValue mirrors the ordinal of the new type.
            this.chatTypeValue = type.ordinal();
        }

        /**
         * Assigns a value to the custom field of the a message. Empty values are ignored.
         * 
         * @param value The value of the custom field.
         */
        public void setCustomField1(String value) {
            // Null or empty input leaves any earlier custom field in place; it does not clear it.
            if (TextUtils.isEmpty(value)) {
                return;
            }
            try {
                this.customField1 = value.getBytes("UTF-8");
            } catch (Exception ex) {
            }
        }

        /**
         * Sets the delivery time stamp.
         */
        public void setDeliveryTS(long deliveryTS) {
            this.deliveryTS = deliveryTS;
        }

        /**
         * The horizontal accuracy of location data.
         * 
         * @param accuracy - Accuracy of horizontal Latitude and Longitude in meters.
         */
        public void setHorizontalAccuracy(double accuracy) {
            this.horizontalAccuracy = accuracy;
        }

        /**
         * Assigns a latitude to the location.
         * 
         * @param lat The latitude.
         */
        public void setLat(double lat) {
            this.lat = lat;
        }

        /**
         * Assigns a longitude to the location.
         * 
         * @param lon The longitude.
         */
        public void setLon(double lon) {
            this.lon = lon;
        }

        /**
         * Sets the target participants.
         *
         * @param participants The target participants.
         */
        public void setParticipants(String[] participants) {
            // The array reference is kept as given, so later changes by the caller show through.
            this.participants = participants;
        }

        /**
         * Sets the target recipients.
         * 
         * @param recipients The target recipients.
         */
        public void setRecipients(String recipients) {
            this.recipients = recipients;
        }

        /**
         * Sets the original sender alias.
         * 
         * @param senderAlias The original sender alias
         */
        public void setSenderAlias(String senderAlias) {
            this.senderAlias = senderAlias;
        }

        /**
         * Sets the validity range of the message.
         * 
         * @param validFor The time range for validity if it is more than 0
         */
        public void setValidFor(int validFor) {
            // Per its documentation, only values above 0 set a validity range; 0 is the field
            // default.
            this.validFor = validFor;
        }

        /**
         * The vertical accuracy of Location data.
         * 
         * @param accuracy - Accuracy of vertical Latitude and Longitude in meters.
         */
        public void setVerticalAccuracy(double accuracy) {
            this.verticalAccuracy = accuracy;
        }
    }
}
