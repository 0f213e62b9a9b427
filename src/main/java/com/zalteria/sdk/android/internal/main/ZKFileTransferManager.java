package com.zalteria.sdk.android.internal.main;

import android.net.Uri;

import com.zalteria.sdk.android.ZKFileTransferListener;
import com.zalteria.sdk.android.ZKMessage;

/**
 * Contract for pausing, resuming, cancelling and running file uploads and downloads. Each transfer
 * is keyed by a string id that serves as its call id.
 */
public interface ZKFileTransferManager {

    /**
     * Tells the implementation what kind of file a transfer carries. Profile images, contact
     * images and group chat images each have separate full-size and thumbnail values.
     */
    enum Category {
        Attachment, ProfileImage, ProfileVoiceMail, VoiceMail, ProfileImageThumbnail, ContactImage, ContactImageThumbnail, GroupChatAvatar, GroupChatThumbnail
    }

    /**
     * Pause a running transfer
     *
     * @param callId id of the transfer
     */
    public void pauseTransfer(String callId);

    /**
     * Pause all running transfers
     */
    public void pauseAllTransfers();

    /**
     * Resume a paused transfer
     *
     * @param callId id of the transfer
     */
    public void resumeTransfer(String callId);

    /**
     * Resume all running transfers
     */
    public void resumeAllTransfers();

    /**
     * Cancel a transfer
     *
     * @param callId id of the transfer
     */
    public void cancelTransfer(String callId);

    /**
     * Cancel all the running file transfers
     */
    public void cancelAllTransfers();

    /**
     * Set the file transfer listener
     *
     * @param callId               Unique file transfer id, same as that of the upload or download
     * @param fileTransferListener The object creating this should also remove itself at the time of cleanup.
     */
    public void setFileTransferListener(String callId, ZKFileTransferListener fileTransferListener);

    /**
     * Upload file to the cloud server.
     *
     * @param uri          pointing to the file to be uploaded
     * @param fileId       Equivalent of callid
     * @param fileCategory One of the category type
     */
    void uploadFile(Uri uri, String fileId, Category fileCategory);

    /**
     * Upload attachment file
     */
    void uploadAttachmentFile(Uri uri, String id, boolean isVoiceMessage);

    /**
     * Download file from the cloud server.
     *
     * @param fileId       Equivalent of callid
     * @param fileUrl      bareName of the file url
     * @param fileFullUrl  fullname of the file url
     * @param fileCategory One of the category type
     */
    public void downloadFile(String fileId, String fileUrl, String fileFullUrl, ZKMessage.ZKAttachmentType attachmentFileType, Category fileCategory);

    /**
     * Download Attachment file
     */
    public void downloadAttachmentFile(String fileId, String fileUrl, String fileFullUrl, ZKMessage.ZKAttachmentType attachmentFileType, boolean isVoiceMessage);

}
