package com.zalteria.sdk.android;

/**
 * Interface definition for a callback to be invoked while the file transfer operation is
 * in progress. Zalteria file transfers include all large file transfers like attachments
 * and avatars.
 * 
 */
public interface ZKFileTransferListener {
    /**
     * Called when the file transfer operation has started.
     * 
     * @param operation the file transfer operation which has started.
     */
    public void onFileTransferStarted(ZKFileTransferOperation operation);

    /**
     * Called when there is a progress update in the file transfer operation.
     * 
     * @param operation the file transfer operation in progress.
     */
    public void onFileTransferProgress(ZKFileTransferOperation operation);

    /**
     * Called when a file transfer operation is completed successfully.
     * 
     * @param operation the file transfer operation which completed successfully.
     */
    public void onFileTransferComplete(ZKFileTransferOperation operation);

    /**
     * Called when a file transfer operation has failed.
     * 
     * @param operation the file transfer operation which failed.
     * @param e the exception which occurred during the file transfer operation.
     */
    public void onFileTransferFail(ZKFileTransferOperation operation, ZKFileTransferException e);
}
