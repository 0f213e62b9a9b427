/*
 * Models one chat message and carries out actions on it through the IM manager, the message and
 * chat DAOs and the S3 manager. Delivery, acknowledge and read receipts are sent only for messages
 * from others, and only when an IM connection exists. downloadAttachment saves a file into the
 * encrypted folder or the temporary folder. getAttachmentFile then finds the local copy,
 * decrypting the stored file into the temporary folder the first time, and caches the path it
 * finds in originalFilePath. Voice mail files are located through getVoiceMailPath, which refuses
 * names that resolve outside the voice mail folder. The long constructor keeps raw server values,
 * storing state, sender type, sender and attachment type as plain ints or strings beside the typed
 * fields it leaves unset.
 */
package com.zalteria.sdk.android.internal.im;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKException;
import com.zalteria.sdk.android.ZKFileTransferOperation;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessageStatus;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.common.util.StringUtils;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.main.ZKAmazonS3Manager;
import com.zalteria.sdk.android.internal.main.ZKFileTransferManager;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.media.AttachmentMediaHandler;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

public class ZKMessageImpl implements ZKMessage {

    private static final boolean DBG = false;
    private static final String TAG = ZKMessageImpl.class.getSimpleName();

    private long id;
    private String msgId;
    private ZKParticipant sender;
    /**
     * Typed state that the receipt, edit and resend methods check; the long constructor leaves it
     * unset and keeps the raw value in stateInt.
     */
    private ZKMessageState state;
    private String body;
    private ZKAttachmentType attachmentType;
    private String attachmentName;
    private long creationTimestamp;
    private long expiryTimestamp;
    private ZKMessageSenderType senderType;
    private long chatId;
    private double latitude;
    private double longitude;
    private double altitude;
    private double verticalAccuracy;
    private double accuracy;
    private ZKMessageType messageType;
    private String customField1;
    private String encryptionAlgorithmName;
    private ZKMessageContentState zkMessageContentState;
    private String recipients;

    private int validFor;
    private long validityTimestamp;

    private long readBeginTimestamp;

    /**
     * Cached local path of the readable attachment; set only when a resolved path is a regular
     * file, and once non-empty it is returned without further checks.
     */
    private String originalFilePath;
    /**
     * Looked up from the chat DAO on the first getAttachmentFile call that finds it null, then
     * reused.
     */
    private ZKChat.ZKChatType chatType;
    private String attachThumbnail;
    private String serverChatId;
    private boolean isGroupChat;
    private String attachType;
    private String archiveId;
    /**
     * Raw values from the long constructor, held alongside the typed fields rather than converted
     * into them.
     */
    private int stateInt;
    private int senderTypeInt;
    private String senderStr;
    private boolean incrementUnreadBadge;
    private long deliveryTimestamp;

    public String getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(String archiveId) {
        this.archiveId = archiveId;
    }

    public ZKMessageImpl() {

    }

    /**
     * Acts only on messages from others that are not already Delivered; without an IM connection
     * it does nothing.
     */
    @Override
    public void sendDeliveryReceipt() {
        if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
            return;
        }

        if (getState() != ZKMessageState.Delivered
                && getSenderType() == ZKMessageSenderType.Others) {
            ZKIMManagerImpl.getInstance().updateDeliveredState(this, chatId);
        }
    }

    @Override
    public void acknowledgeMessage() {
        if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
            return;
        }
        // Same guard as the delivery receipt, but skips messages already in the Acknowledged
        // state.
        if (getState() != ZKMessageState.Acknowledged
                && getSenderType() == ZKMessageSenderType.Others) {
            ZKIMManagerImpl.getInstance().updateAcknowledgeState(this, chatId);
        }
    }

    @Override
    public void markAsRead() {
        if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
            return;
        }
        // Unlike the other receipts this needs the state to be exactly Received, so a message
        // already Delivered or Acknowledged gets no read receipt from here.
        if (getState() == ZKMessageState.Received
                && getSenderType() == ZKMessageSenderType.Others) {
            ZKIMManagerImpl.getInstance().sendReadMessageReceipt(this, chatId);
        }
    }

    @Override
    public void beginToRead() {
        // One timestamp is written to the database and to the field, so both hold the same value;
        // no connection check applies.
        long time = System.currentTimeMillis();
        IMMessageDAO.getInstance().updateReadMessage(getId(), time);
        setReadBeginTimestamp(time);
    }

    @Override
    public void downloadAttachment() {
        ZKChatImpl chat = IMChatDAO.getInstance().getChatById(chatId);
        if (chat == null) {
            return;
        }

        // A voice mail name that resolves outside the folder ends the call before the state is
        // changed or any download starts.
        if (chat.getChatType() == ZKChat.ZKChatType.VoiceMail
                && getVoiceMailPath(ZKProfileManagerImpl.getInstance().getVoiceMailFolder(),
                                    getAttachmentName()) == null) {
            return;
        }

        // The state becomes AttachmentLoading before the download is requested, so the change
        // happens even if the transfer later fails.
        IMMessageDAO.getInstance().updateMessage(msgId, ZKMessageState.AttachmentLoading.ordinal());
        if (chat.getChatType() == ZKChat.ZKChatType.VoiceMail) {
            String folderPath = ZKProfileManagerImpl.getInstance().getVoiceMailFolder();
            ZKAmazonS3Manager
                    .getInstance()
                    .downloadFile(getAttachmentName(), folderPath, getAttachmentName(),
                                  ZKAttachmentType.AUDIO, ZKFileTransferManager.Category.VoiceMail);
        } else {
            // An encrypted message downloads into the encrypted folder; any other message
            // downloads straight into the temporary folder, which is where getAttachmentFile looks
            // for unencrypted files.
            ZKAttachmentType type = getAttachmentType();
            String tempPath = ZKFileUtil.getEncTempFilePath(type);
            String path;
            if (needEncryption()) {
                path = ZKFileUtil.getEncFilePath(type);
            } else {
                path = tempPath;
            }
            // The extension comes from the attachment name, trimmed and given a leading dot; a
            // name without one falls back to the default extension for the attachment type.
            String extension = FileUtils.getFileExtension(attachmentName);
            if (TextUtils.isEmpty(extension)) {
                extension = ZKFileUtil.getFileExtension(type);
            } else {
                extension = "." + extension.trim();
            }
            ZKAmazonS3Manager.getInstance().downloadAttachmentFile(msgId, path, extension, type,
                                                                   needEncryption());
        }
    }

    @Override
    public void editMessage(String body) throws ZKException {
        ZKChatImpl chat = IMChatDAO.getInstance().getChatById(chatId);
        if (chat == null) {
            return;
        }
        // For a one-to-one chat the first participant is the receiver; if that number is blocked
        // this throws before the connection is checked, so it throws even when offline.
        if (!chat.isGroupChat() && chat.getParticipants() != null
                && !chat.getParticipants().isEmpty()) {
            ZKParticipant receiver = chat.getParticipants().get(0);
            if (ZKIMManagerImpl.getInstance().isPhoneNumberBlocked(receiver.getMobileNumber())) {
                throw (new ZKException(receiver.getMobileNumber()
                        + " is Blocked, We can't Edit/Sent message to this number",
                        ZKException.ExceptionType.USER_BLOCKED));
            }
        }
        if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
            return;
        }
        // The parameter hides the body field, and getBody() reads the stored text. An edit is sent
        // only if the message is not being deleted or already deleted and the new text is
        // non-empty and differs ignoring case, so changing "Hi" to "hi" sends nothing.
        if (state != ZKMessageState.Deleting && state != ZKMessageState.Deleted
                && !TextUtils.isEmpty(body) && !body.equalsIgnoreCase(getBody())) {
            ZKIMManagerImpl.getInstance().editOrDeleteMessage(this, msgId, body, false);
        }
    }

    @Override
    public double getAccuracy() {
        return accuracy;
    }

    @Override
    public double getAltitude() {
        return altitude;
    }

    @Override
    public String getAttachment() {
        // Resolves the path on the caller's thread and may decrypt a file first; it returns null
        // or empty when no local file is found.
        getAttachmentFile(null);
        return originalFilePath;
    }

    @Override
    public String getAttachmentName() {
        // A name equal to the message id, ignoring case, counts as no name; for example id "abc"
        // with name "ABC" returns "".
        if (!TextUtils.isEmpty(attachmentName) && !msgId.equalsIgnoreCase(attachmentName)) {
            return attachmentName;
        }
        return "";
    }

    /**
     * Get the attachment thumbnail for the image
     */
    @Override
    public String getAttachmentPreview() {
        File file = ZKIMManagerImpl.getInstance().getThumbnailFileUsingId(getMessageId());
        if (file == null) {
            return null;
        }

        return file.getAbsolutePath();
    }

    @Override
    public ZKAttachmentType getAttachmentType() {
        return attachmentType;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public long getChatId() {
        return chatId;
    }

    @Override
    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    @Override
    public String getCustomField1() {
        return customField1;
    }

    @Override
    public long getDeliveryTimestamp() {
        return deliveryTimestamp;
    }

    public String getEncryptionAlgorithmName() {
        return encryptionAlgorithmName;
    }

    @Override
    public long getExpiryTimestamp() {
        return expiryTimestamp;
    }

    @Override
    public ZKFileTransferOperation getFileTransferOperation() {
        return null;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public ZKMessageContentState getMessageContentState() {
        return zkMessageContentState;
    }

    @Override
    public String getMessageId() {
        return msgId;
    }

    @Override
    public ZKMessageType getMessageType() {
        // A message with no type set reads as Normal.
        return messageType == null ? ZKMessageType.Normal : messageType;
    }

    @Override
    public long getReadBeginTimestamp() {
        return readBeginTimestamp;
    }

    @Override
    public ZKParticipant getSender() {
        return sender;
    }

    @Override
    public ZKMessageSenderType getSenderType() {
        return senderType;
    }

    @Override
    public ZKMessageState getState() {
        return state;
    }

    @Override
    public int getValidFor() {
        return validFor;
    }

    @Override
    public long getValidityTimestamp() {
        return validityTimestamp;
    }

    @Override
    public double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    @Override
    public boolean hasLocationInfo() {
        // Location counts as present when either coordinate is non-zero, so a point at exactly 0,0
        // reads as having none.
        return (latitude != 0) || (longitude != 0);
    }

    @Override
    public boolean isAttachmentDownloaded() {
        return IMMessageDAO.getInstance().isDownloaded(getId());
    }

    @Override
    public boolean isAttachmentUploaded() {
        return IMMessageDAO.getInstance().isUploaded(getId());
    }

    @Override
    public ArrayList<ZKMessageStatus> fetchAllMessageReceiptReports() {
        ZKChatImpl chat = IMChatDAO.getInstance().getChatById(chatId);
        // For a broadcast that is not a half group, reports are filtered by the first
        // participant's mobile number; every other case, including a broadcast with no
        // participants, returns all reports for the message id.
        if (this.getMessageType() == ZKMessageType.Broadcast && !chat.isHalfGroupChat()) {
            List<ZKParticipant> participants = chat.getParticipants();
            if (participants != null && participants.size() > 0) {
                ZKParticipant sndr = participants.get(0);
                return IMMessageStatusDAO.getInstance().getAllStatusForMessageId(getMessageId(),
                                                                                 sndr.getMobileNumber());
            }
        }


        return IMMessageStatusDAO.getInstance().getAllStatusForMessageId(getMessageId());
    }

    @Override
    public void getAttachmentInBackground(final ZKCallbacks.ZKCallBack<String> callback) throws Exception {
        // A null callback throws at once instead of starting work; otherwise the callback runs on
        // the new thread, not on the caller's.
        if (callback == null) {
            throw new Exception("Should add callback to get the original attachment file path");
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    getAttachmentFile(callback);
                }
            }).start();
        }
    }

    public void getAttachmentFile(ZKCallbacks.ZKCallBack<String> callback) {
        //Already file is downloaded.
        if (!TextUtils.isEmpty(originalFilePath)) {
            if (callback != null) {
                callback.onResult(originalFilePath);
            }
            return;
        }
        // wait to download done
        if (ZKAmazonS3Manager.getInstance().isOnProgress(msgId)) {
            // While a download is still running the callback gets the current cached value, which
            // is empty at this point, rather than waiting for the file.
            if (callback != null) {
                callback.onResult(originalFilePath);
            }
            return;
        }

        // Loaded once and cached; if the chat is still unknown afterwards, the callback receives
        // the empty cached value.
        if (chatType == null) {
            chatType = IMChatDAO.getInstance().getChatTypeById(chatId);
        }

        if (chatType == null) {
            if (callback != null) {
                callback.onResult(originalFilePath);
            }
            return;
        }

        String path = null;
        // Voice mail attachments are kept in the voice mail folder under their attachment name
        if (chatType == ZKChat.ZKChatType.VoiceMail) {
            String folderPath = ZKProfileManagerImpl.getInstance().getVoiceMailFolder();
            path = getVoiceMailPath(folderPath, getAttachmentName());
        } else {
            // Same extension rule as downloadAttachment, except the extension is not trimmed here.
            ZKAttachmentType type = getAttachmentType();
            String extension = FileUtils.getFileExtension(attachmentName);
            if (TextUtils.isEmpty(extension)) {
                extension = ZKFileUtil.getFileExtension(type);
            } else {
                extension = "." + extension;
            }

            // With id "m1" and extension ".jpg", this checks for m1.jpg in the encrypted folder
            // and, if it exists, uses m1.jpg in the temporary folder as the readable copy.
            String filePath = ZKFileUtil.getEncFilePath(type) + msgId + extension;
            File file = new File(filePath);
            if (file.exists()) {
                String tempPath = ZKFileUtil.getEncTempFilePath(type) + msgId + extension;
                File tempFile = new File(tempPath);
                // Decryption runs only when no temporary copy exists yet. A failure removes any
                // partial copy, and the check on the file below decides whether the path is kept.
                if (!tempFile.exists()) {
                    try {
                        EncryptionUtil.decrypt(file, tempFile, getMessageId());
                    } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException
                            | InvalidKeyException | InvalidAlgorithmParameterException e) {
                        tempFile.delete();
                    }
                }
                path = tempPath;
            } else if (!needEncryption()) {
                path = ZKFileUtil.getEncTempFilePath(type) + msgId + extension;
            }
        }

        // This also catches a voice mail name that getVoiceMailPath refused, and reports null
        // instead of the cached value.
        if (StringUtils.isEmpty(path)) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        File file = new File(path);
        // Only an existing regular file is cached, so a missing file or a failed decryption leaves
        // the field empty and the next call tries again.
        if (file.isFile()) {
            originalFilePath = path;
        }

        if (callback != null) {
            callback.onResult(originalFilePath);
        }
    }

    @Override
    public void cancelAttachmentTransfer() {
    }

    /**
     * Compares canonical forms of the folder and of the joined path and refuses a target outside
     * the folder, but returns the plain joined string. The folder needs a trailing separator:
     * "/vm/" with "../x" gives "/x" and returns null, and "/vm" with "a.mp3" joins to "/vma.mp3",
     * which is also refused. An empty folder checks the name against the working directory.
     */
    private static String getVoiceMailPath(String folderPath, String name) {
        String path = folderPath + name;
        try {
            String base = new File(TextUtils.isEmpty(folderPath) ? "." : folderPath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            String target = new File(TextUtils.isEmpty(folderPath) ? name : path).getCanonicalPath();
            if (!target.startsWith(base)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return path;
    }

    /**
     * Checks whether the message file is encrypted
     *
     * @return whether the message file is encrypted
     */
    public boolean needEncryption() {
        // Encryption is detected only by a non-empty algorithm name.
        return !TextUtils.isEmpty(encryptionAlgorithmName);
    }

    @Override
    public int resend() {
        // Returns -1 for messages not sent by this user and -2 for any state other than Failed;
        // otherwise it returns the manager's resend result.
        if (getSenderType() != ZKMessageSenderType.Self) {
            return -1;
        }

        if (getState() != ZKMessageState.Failed) {
            return -2;
        }

        return ZKIMManagerImpl.getInstance().checkTheMessageAndResend(this, getMessageId());
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public void setAttachmentType(ZKAttachmentType attachmentType) {
        this.attachmentType = attachmentType;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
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

    public void setEncryptionAlgorithmName(String encryptionAlgorithmName) {
        this.encryptionAlgorithmName = encryptionAlgorithmName;
    }

    public void setExpiryTimestamp(long expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMessageContentState(ZKMessageContentState zkMessageContentState) {
        this.zkMessageContentState = zkMessageContentState;
    }

    public void setMessageType(ZKMessageType messageType) {
        this.messageType = messageType;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setReadBeginTimestamp(long readBeginTimestamp) {
        this.readBeginTimestamp = readBeginTimestamp;
    }

    public void setSender(ZKParticipant sender) {
        this.sender = sender;
    }

    public void setSenderType(ZKMessageSenderType senderType) {
        this.senderType = senderType;
    }

    public void setState(ZKMessageState state) {
        this.state = state;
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
     * Returns the original file absolute path to resend
     *
     * @return original file path
     */
    public String getOriginalFileToResent() {
        // With no stored chat it returns null; for voice mail the result is null when the name
        // escapes the folder.
        ZKChatImpl chat = IMChatDAO.getInstance().getChatById(chatId);
        if (chat == null) {
            return null;
        }
        String path;
        if (chat.getChatType() == ZKChat.ZKChatType.VoiceMail) {
            String folderPath = ZKProfileManagerImpl.getInstance().getVoiceMailFolder();
            path = getVoiceMailPath(folderPath, getAttachmentName());
        } else {
            ZKAttachmentType type = getAttachmentType();
            String extension = FileUtils.getFileExtension(attachmentName);
            if (TextUtils.isEmpty(extension)) {
                extension = ZKFileUtil.getFileExtension(type);
            } else {
                extension = "." + extension;
            }
            String fileName = msgId + extension;
            // An encrypted message returns its encrypted-folder path without decrypting; an
            // unencrypted one first has decryptImage run on it and then points to the
            // temporary-folder copy.
            if (needEncryption()) {
                path = ZKFileUtil.getEncFilePath(type) + msgId + extension;
            } else {
                AttachmentMediaHandler.getInstance().decryptImage(fileName, type, msgId);
                path = ZKFileUtil.getEncTempFilePath(type) + fileName;
            }
        }
        return path;
    }

    public ZKMessageImpl(String serverChatId, boolean isGroupChat, String messageId,
            String archiveId, String body, String customFieldVal1, int state, int senderType,
            String sender, double createdTime, double expiryTime, double validityTime, double lat,
            double lon, String attachmentUrl, String attachmentType, boolean isDelivered,
            boolean isIncrUnreadBadge, int validFor, double deliveryTime,
            String attachmentThumbnail, String encAlgoName, String recipients) {
        // Creation time comes in as seconds and is stored as milliseconds, so 1.5 becomes 1500;
        // zero or negative gives 0. The expiry, validity and delivery times are only truncated to
        // long and are not scaled.
        long time = 0;
        if (createdTime > 0) {
            time = (long) (Double.parseDouble(String.valueOf(createdTime)) * 1000);
        }

        this.serverChatId = serverChatId;
        this.isGroupChat = isGroupChat;
        // Message id, body, custom field, location, attachment name, validity and encryption name
        // go through the public setters; the raw state, sender and attachment type are stored in
        // fields directly.
        this.setMsgId(messageId);
        this.archiveId = archiveId;
        this.setBody(body);
        this.setCustomField1(customFieldVal1);
        this.stateInt = state;
        this.senderTypeInt = senderType;
        this.senderStr = sender;
        this.setCreationTimestamp(time);
        this.setExpiryTimestamp((long) expiryTime);
        this.setValidityTimestamp((long) validityTime);
        this.setLatitude(lat);
        this.setLongitude(lon);
        this.setAttachmentName(attachmentUrl);
        this.attachType = attachmentType;
        this.incrementUnreadBadge = isIncrUnreadBadge;
        this.setValidFor(validFor);
        this.setDeliveryTimestamp((long) deliveryTime);
        this.attachThumbnail = attachmentThumbnail;
        this.setEncryptionAlgorithmName(encAlgoName);
        this.recipients = recipients;
    }
}
