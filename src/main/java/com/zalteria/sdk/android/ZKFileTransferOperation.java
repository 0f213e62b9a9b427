package com.zalteria.sdk.android;

/**
 * The state of a file transfer operation. Zalteria file transfers include all large file transfers
 * like attachments and avatars.
 * 
 */
public interface ZKFileTransferOperation {
    /**
     * The different operation states of a file transfer operation.
     * 
     */
    public enum TransferState {
        /**
         * Progress is getTransferedBytes() divided by getFileSizeInBytes(); for example 262144 of
         * 1048576 bytes is 25 percent. Check for a zero file size before dividing.
         */
        INITIATED, STARTED, PAUSED, COMPLETED, CANCELLED, FAILED
    }

    /**
     * The different file transfer operation types.
     * 
     */
    public enum TransferType {
        /**
         * Tells listeners whether getDownloadedFilePath() applies, since only downloads produce a
         * downloaded file.
         */
        UPLOAD, DOWNLOAD
    }

    /**
     * The file transfer operation state.
     * 
     * @return the file transfer operation state.
     */
    public TransferState getState();

    /**
     * The downloaded file path.
     * 
     * @return download file path.
     */
    public String getDownloadedFilePath();

    /**
     * The transferred bytes so far in the file transfer operation.
     * 
     * @return the transferred bytes so far.
     */
    public long getTransferedBytes();

    /**
     * Unique attachment identifier.
     * 
     * @return unique attachment identifier.
     */
    public String getUniqueId();

    /**
     * The attachment URL.
     * 
     * @return the attachment url.
     */
    public String getUrl();

    /**
     * Unique message identifier.
     * 
     * @return the message identifier.
     */
    public long getMsgId();

    /**
     * The file transfer operation type.
     * 
     * @return the file transfer operation type.
     */
    public TransferType getTransferType();

    /**
     * The file size in bytes.
     * 
     * @return the file size in bytes.
     */
    public long getFileSizeInBytes();
}
