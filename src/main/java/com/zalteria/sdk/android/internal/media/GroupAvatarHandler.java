/*
 * Keeps chat avatars on local storage and syncs them with remote storage. Folders are built from a
 * base folder, then the avatar folder name, then "images" or "thumbnail". The TEMP tree holds
 * decrypted copies and the ENC tree holds encrypted ones, both named by the chat's server avatar
 * URL plus the image extension and keyed with CONTACT_IMAGE_KEY. A read tries the decrypted copy,
 * then decrypts the encrypted copy, then downloads into the TEMP path on a background thread,
 * handing results to a callback or to AvatarSyncListener. An upload compresses the original and
 * then a thumbnail, stores both encrypted, queues them and starts the upload.
 */
package com.zalteria.sdk.android.internal.media;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKFileTransferListener;
import com.zalteria.sdk.android.ZKFileTransferOperation;
import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.common.ConstantUtil;
import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.im.AvatarImageCache;
import com.zalteria.sdk.android.internal.im.AvatarSyncListener;
import com.zalteria.sdk.android.internal.main.ZKAmazonS3Manager;
import com.zalteria.sdk.android.internal.main.ZKFileTransferManager;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.profile.ProfileImageCropper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * {@link GroupAvatarHandler} handles the avatars of chats
 *
 */
public class GroupAvatarHandler extends BaseMediaHandler {
    private static final boolean DBG = false;
    private static final String TAG = GroupAvatarHandler.class.getSimpleName();

    private static GroupAvatarHandler mInstance;

     /**
      * Lazily created shared instance.
      */
     public static GroupAvatarHandler getInstance() {
        if (mInstance == null)
            mInstance = new GroupAvatarHandler();
        return mInstance;
    }
    private GroupAvatarHandler() {
    }

    /**
     * Each value is the subfolder name used under the avatar base folder.
     */
    private enum FileType {
        IMAGE("images"), THUMB("thumbnail");
        private String value;

        private FileType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Opens the decrypted TEMP copy for the chat's server avatar URL. It returns null for an empty
     * chat id or a missing file. The caller owns the returned stream and has to close it.
     */
    private InputStream checkForZalteriaProfileImageAsStream(String chatId, boolean isThumb) {

        if (TextUtils.isEmpty(chatId)) return null;
        String serverUrl = IMChatDAO.getInstance().getServerAvatarUrl(chatId);

        String path = null;
        if (isThumb)
            path = getEncTempAvatarThumbFolder() + serverUrl + getImageExtension();
        else
            path = getEncTempAvatarImageFolder() + serverUrl + getImageExtension();
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(new File(path));
        } catch (FileNotFoundException e) {
            if (DBG) e.printStackTrace();
            return null;
        }
        return inputStream;
    }

    private String getAvatarFolderName() {
        return mCustomizedAvatarFolderName != null ? mCustomizedAvatarFolderName : "avatar";
    }

    /**
     * Every call passes the directory to createDir with the nomedia flag set. With the default
     * name and TEMP, the result is the temp folder followed by "/avatar/".
     */
    public String getAvatarBaseFolder(Storage storage) {
        String basePath = getFolder(storage)
                + File.separator + getAvatarFolderName() + File.separator;
        createDir(basePath, true);
        return basePath;
    }

    /**
     * For example, TEMP and THUMB give the temp folder plus "/avatar/thumbnail/". The trailing
     * separator lets callers append a file name directly.
     */
    public String getAvatarFolder(Storage storage, FileType type) {
        String fullFolderPath = getAvatarBaseFolder(storage) + type.getValue()
                + File.separator;
        createDir(fullFolderPath, true);
        return fullFolderPath;
    }


    public String getAvatarImageFolder() {
        return getAvatarFolder(Storage.NORMAL, FileType.IMAGE);
    }

    public String getAvatarThumbFolder() {
        return getAvatarFolder(Storage.NORMAL, FileType.THUMB);
    }

    /**
     * Returns the protected folder for avatar images
     */
    public String getEncTempAvatarImageFolder() {
        return getAvatarFolder(Storage.TEMP, FileType.IMAGE);
    }

    /**
     * Returns the protected folder for avatar thumbnails
     */
    public String getEncTempAvatarThumbFolder() {
        return getAvatarFolder(Storage.TEMP, FileType.THUMB);
    }

    /**
     * Returns the encrypted folder for avatar images
     */
    public String getEncAvatarImageFolder() {
        return getAvatarFolder(Storage.ENC, FileType.IMAGE);
    }

    /**
     * Returns the encrypted folder for avatar thumbnails
     */
    public String getEncAvatarThumbFolder() {
        return getAvatarFolder(Storage.ENC, FileType.THUMB);
    }

    /**
     * Only GroupChatThumbnail maps to the thumbnail folder; every other category, including
     * GroupChatAvatar, gets the image folder. The directory is created if it is missing.
     */
    public File getTempDir(ZKFileTransferManager.Category category) {
        File file = null;
        if (category == ZKFileTransferManager.Category.GroupChatAvatar) {
            file = new File(getEncTempAvatarImageFolder());
        }
        else if (category == ZKFileTransferManager.Category.GroupChatThumbnail) {
            file = new File(getEncTempAvatarThumbFolder());
        } else {
            file = new File(getEncTempAvatarImageFolder());
        }

        if(file != null && !file.exists()) file.mkdirs();
        return file;
    }

    /**
     * Uses the same category mapping as getTempDir, but in the encrypted tree.
     */
    public File getEncDir(ZKFileTransferManager.Category category) {
        File file = null;
        if (category == ZKFileTransferManager.Category.GroupChatAvatar) {
            file = new File(getEncAvatarImageFolder());
        }
        else if (category == ZKFileTransferManager.Category.GroupChatThumbnail) {
            file = new File(getEncAvatarThumbFolder());
        } else {
            file = new File(getEncAvatarImageFolder());
        }

        if(file != null && !file.exists()) file.mkdirs();
        return file;
    }

    /**
     * The URL is appended as is. For URL "u1" and extension ".jpg", the thumbnail path is the TEMP
     * thumbnail folder followed by "u1.jpg".
     */
    public File getEncryptedTempFile(String serverAvatarUrl, boolean isThumb){
        String filePath;
        if (isThumb) {
            filePath = getEncTempAvatarThumbFolder() + serverAvatarUrl + getImageExtension();
        }
        else {
            filePath = getEncTempAvatarImageFolder() + serverAvatarUrl + getImageExtension();
        }
        return new File(filePath);
    }

    public File getEncryptedFile(String serverAvatarUrl, boolean isThumb){
        String filePath;
        if (isThumb)
            filePath = getEncAvatarThumbFolder() + serverAvatarUrl + getImageExtension();
        else
            filePath = getEncAvatarImageFolder() + serverAvatarUrl + getImageExtension();
        return new File(filePath);
    }

    /**
     * The hash argument becomes the file name in both the temp and the encrypted folder. The
     * returned value is the plaintext temp path.
     */
    private String storeOriginalFileInExDir(Uri orginalFileUri, String hash, ZKFileTransferManager.Category category) {
        return copyFromOriginalAndEncrypt(new File(orginalFileUri.getPath()), getTempDir(category), getEncDir(category), hash, ConstantUtil.CONTACT_IMAGE_KEY);
    }

    /**
     * Encrypts the temp copy named fileHash into the category's encrypted folder under the same
     * name.
     */
    public void encryptFromTemp(String fileHash, ZKFileTransferManager.Category category) {
        File temp = getTempDir(category);
        File encDir = getEncDir(category);
        encryptFromTemp(temp, encDir, fileHash, ConstantUtil.CONTACT_IMAGE_KEY);
    }

    /**
     * Handles the avatar update of the chat
     * @param orginalFileUri
     * @param hash
     * @param isThumb
     */
    public void updateAvatar(final String orginalFileUri, final String hash, final boolean isThumb,
                             final String chatId) {
        // Starts with the full-size pass; the thumbnail pass follows from inside the compress
        // callback.
        compressAndUploadImage(orginalFileUri, hash, isThumb, chatId);
    }

    /**
     * Returns the path of the decrypted chat avatar if it is available,
     * otherwise starts loading it in the background and returns null
     */
    public String getChatAvatar(String chatId, boolean isThumb) {
        String serverAvatarUrl = IMChatDAO.getInstance().getServerAvatarUrl(chatId);
        if (TextUtils.isEmpty(serverAvatarUrl))
            return null;
        File encTemp = getEncryptedTempFile(serverAvatarUrl, isThumb);
        if (encTemp.exists())
            return encTemp.getAbsolutePath();
        if (getEncryptedFile(serverAvatarUrl, isThumb).exists()) {
            if (encTemp.exists())
                return encTemp.getAbsolutePath();
            // With a null callback the background load reports through AvatarSyncListener. This
            // call therefore returns null now, and the path arrives there later.
            getChatAvatar(null, chatId, isThumb);
        } else {
            getChatAvatar(null, chatId, isThumb);
        }
        return null;
    }

    /**
     * Retrieves the avatar of the chat
     * @param callback
     * @param chatId
     * @param isThumb
     */
    public void getChatAvatar(final ZKCallbacks.ZKCallBack<Bitmap> callback, final String chatId, final boolean isThumb) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The URL is looked up again on the worker thread, and an empty one ends the
                // request with a null result.
                String serverAvatarUrl = IMChatDAO.getInstance().getServerAvatarUrl(chatId);
                if (TextUtils.isEmpty(serverAvatarUrl)){
                    if (callback != null)
                        callback.onResult(null);
                    return;
                }

                File encTemp = getEncryptedTempFile(serverAvatarUrl, isThumb);
                // A decrypted copy is already present. With a callback, the bitmap comes from
                // AvatarImageCache; without one, AvatarSyncListener gets the file path.
                if (encTemp.exists()) {
                    if (callback != null) {
                        callback.onResult(AvatarImageCache.getInstance().getAvatarImageAsBitmap(chatId, isThumb));
                    } else {
                        AvatarSyncListener.getInstance().onAvatarUpdateSuccess(chatId, isThumb, encTemp.getAbsolutePath());
                    }
                    return;
                }
                File src = getEncryptedFile(serverAvatarUrl, isThumb);
                if (src.exists()) {
                    boolean isSuccess = true;
                    if (!encTemp.exists()) {
                        try {
                            // Decrypts the encrypted copy into the TEMP path. Any failure sets
                            // isSuccess to false, so the callback receives null or the listener is
                            // told of the failure.
                            EncryptionUtil.decrypt(src, encTemp, ConstantUtil.CONTACT_IMAGE_KEY);
                        } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
                            isSuccess = false;
                        }
                    }
                    if (callback != null) {
                        if(isSuccess) {
                            callback.onResult(AvatarImageCache.getInstance().getAvatarImageAsBitmap(chatId, isThumb));
                        } else {
                            callback.onResult(null);
                        }
                    } else {
                        if(isSuccess) {
                            AvatarSyncListener.getInstance().onAvatarUpdateSuccess(chatId, isThumb, encTemp.getAbsolutePath());
                        } else {
                            AvatarSyncListener.getInstance().onAvatarUpdateFailed(chatId, isThumb, "Error in handling the file");
                        }
                    }
                    return;
                } else {

                    String key = "";
                    // Builds the remote key from the category prefix and the URL. For a thumbnail
                    // with URL "u1" the key is "Chat/Avatar/Thumbnail/u1"; with chat "c9", the id
                    // checked for progress and queued is "c9Chat/Avatar/Thumbnail/u1".
                    key = isThumb ? BaseMediaHandler.getThumbnailChatAvatarPath() : BaseMediaHandler.getOriginalChatAvatarPath();
                    key = key + serverAvatarUrl;
                    // The lock on this handler makes the in-progress check, listener registration,
                    // queue entry and download start a single step with respect to other threads
                    // entering this block. A request that finds the download already running gets
                    // null at once instead of waiting.
                    synchronized (GroupAvatarHandler.this) {
                        if (ZKAmazonS3Manager.getInstance().isOnProgress(chatId + key)) {
                            if (callback != null)
                                callback.onResult(null);
                            return;
                        }
                        OnAvatarLoadListener innerListener = new OnAvatarLoadListener(chatId, chatId + key, callback, isThumb);
                        AvatarSyncListener.getInstance().registerListListener(innerListener);
                        ContactImageQueueDAO.getInstance().insertOrUpdate(chatId + key, key, System.currentTimeMillis(), 3, 1);
                        // The TEMP path is passed as the download's local target, and the category
                        // follows isThumb.
                        ZKAmazonS3Manager.getInstance().downloadFile(chatId, encTemp.getAbsolutePath(), key, ZKMessage.ZKAttachmentType.IMAGE,
                                (isThumb ? ZKFileTransferManager.Category.GroupChatThumbnail : ZKFileTransferManager.Category.GroupChatAvatar));
                    }
                }
            }
        }, "Getting_Avatar");
        thread.start();
    }

    /**
     * Returns the linked chat avatar as inputstream
     * @param chatId
     * @param isThumb
     */
    public InputStream getAvatarImageAsStream(String chatId, boolean isThumb) {

        if (TextUtils.isEmpty(chatId)) return null;
        return checkForZalteriaProfileImageAsStream(chatId, isThumb);
    }

    /**
     * Delivers the result of one download to its callback. It reacts only when an operation's
     * unique id followed by its URL equals the key given at construction, so transfers with any
     * other key are ignored. Start and progress events are also ignored, and a null callback means
     * nothing is done.
     */
    class OnAvatarLoadListener implements ZKFileTransferListener {
        private String mKey;
        private ZKCallbacks.ZKCallBack<Bitmap> callback;
        private String mChatId;
        private boolean mIsThumbnail;

        public OnAvatarLoadListener(String chatId, String key, ZKCallbacks.ZKCallBack<Bitmap> callback, boolean isThumbnail) {
            this.mKey = key;
            this.callback = callback;
            mChatId = chatId;
            mIsThumbnail = isThumbnail;
        }

        @Override
        public void onFileTransferStarted(ZKFileTransferOperation operation) {

        }

        @Override
        public void onFileTransferProgress(ZKFileTransferOperation operation) {

        }

        @Override
        public void onFileTransferComplete(ZKFileTransferOperation operation) {
            if (mKey.equals(operation.getUniqueId() + operation.getUrl())) {
                if (callback != null)
                    callback.onResult(AvatarImageCache.getInstance().getAvatarImageAsBitmap(mChatId, mIsThumbnail));
            }
        }

        @Override
        public void onFileTransferFail(ZKFileTransferOperation operation, ZKFileTransferException e) {
            if (mKey.equals(operation.getUniqueId() + operation.getUrl())) {
                if (callback != null)
                    callback.onResult(null);
            }
        }
    }

    /**
     * Runs twice per avatar when started with isThumbnail false. The first pass compresses the
     * original and calls itself with the compressed file as the new original and isThumbnail true.
     * The second pass stores its input as the avatar and its own output as the thumbnail, both
     * named chatId plus the image extension. It then deletes those two files, queues the change
     * and uploads the two temp copies. A compression failure ends the flow with no report.
     */
    private void compressAndUploadImage(final String orginalFileUri, final String key, final boolean isThumbnail, final String chatId) {
        new ProfileImageCropper(new ZKIMManager.OnZKImageCompressListener() {

            @Override
            public void onCompressFailed(int status, int errorCode,
                                         String errorMessage) {
            }

            @Override
            public void onCompressCompleted(int status, String compressedFilePath) {
                String originalHash = "";
                String thumbnailHash = "";
                if (!isThumbnail) {
                    compressAndUploadImage(compressedFilePath, key, true, chatId);
                } else {
                    // An empty value ends the second pass before anything is stored or uploaded.
                    if (TextUtils.isEmpty(orginalFileUri) || TextUtils.isEmpty(key) || TextUtils.isEmpty(compressedFilePath))
                        return;
                    // Despite their names, these hold the plaintext temp paths returned by
                    // copyFromOriginalAndEncrypt. The encrypted copies go to the ENC image and
                    // thumbnail folders.
                    originalHash = storeOriginalFileInExDir(Uri.fromFile(new File(orginalFileUri)), chatId + getImageExtension(), ZKFileTransferManager.Category.GroupChatAvatar);
                    thumbnailHash = storeOriginalFileInExDir(Uri.fromFile(new File(compressedFilePath)), chatId + getImageExtension(), ZKFileTransferManager.Category.GroupChatThumbnail);

                    //Delete the compressed thumb and original file
                    new File(orginalFileUri).delete();
                    // Both inputs can be deleted here because each has already been copied into
                    // its TEMP folder.
                    new File(compressedFilePath).delete();

                    //Add to the image queue
                    ContactImageQueueDAO.getInstance().insertOrUpdate(chatId, originalHash, System.currentTimeMillis(), 4, 1);

                    // The upload is given the TEMP copies, not the encrypted ones.
                    ZKAmazonS3Manager.getInstance().uploadGroupChatAvatar(Uri.fromFile
                            (new File(originalHash)), Uri.fromFile(new File(thumbnailHash)), key, chatId);
                }
            }
        }, orginalFileUri, isThumbnail, 0).cropImage();
    }
}
