/*
 * Shared base for the media handlers. It maps upload categories to remote path prefixes, picks a
 * local storage folder, and runs encryption and decryption between a plaintext temporary folder
 * and an encrypted folder, where both copies of an item carry the same file name. Subclasses
 * supply the folders and the key. The helpers here catch crypto and I/O errors and report them
 * only through a null result, or not at all.
 */
package com.zalteria.sdk.android.internal.media;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.common.util.ImageUtil;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.main.ZKFileTransferManager;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public abstract class BaseMediaHandler {
    private static final boolean DBG = false;
    private static final String TAG = BaseMediaHandler.class.getSimpleName();

    private static final String PROFILE_AVATAR_ORIGINAL_PATH = "Profile/Avatar/Original/";
    private static final String PROFILE_AVATAR_THUMBNAIL_PATH = "Profile/Avatar/Thumbnail/";

    private static final String GROUP_CHAT_AVATAR_ORIGINAL_PATH = "Chat/Avatar/Original/";
    private static final String GROUP_CHAT_AVATAR_THUMBNAIL_PATH = "Chat/Avatar/Thumbnail/";

    public static String getOriginalAvatarPath() {
        return PROFILE_AVATAR_ORIGINAL_PATH;
    }
    public static String getOriginalAvatarPathWithSlash() {
        return "/" + PROFILE_AVATAR_ORIGINAL_PATH;
    }
    public static String getThumbnailAvatarPath() {
        return PROFILE_AVATAR_THUMBNAIL_PATH;
    }
    public static String getOriginalChatAvatarPath() {
        return GROUP_CHAT_AVATAR_ORIGINAL_PATH;
    }
    public static String getThumbnailChatAvatarPath() {
        return GROUP_CHAT_AVATAR_THUMBNAIL_PATH;
    }
    /**
     * Public and static, so a change affects every handler. GroupAvatarHandler uses it in place of
     * its default avatar folder name whenever it is not null.
     */
    public static String mCustomizedAvatarFolderName = null;

    public static String getUploadMediaPrefix(ZKFileTransferManager.Category category) {
        if(category == ZKFileTransferManager.Category.ProfileImage) {
            return PROFILE_AVATAR_ORIGINAL_PATH;
        }
        else if(category == ZKFileTransferManager.Category.ProfileImageThumbnail) {
            return PROFILE_AVATAR_THUMBNAIL_PATH;
        }
        else if(category == ZKFileTransferManager.Category.GroupChatAvatar) {
            return GROUP_CHAT_AVATAR_ORIGINAL_PATH;
        }
        else if(category == ZKFileTransferManager.Category.GroupChatThumbnail) {
            return GROUP_CHAT_AVATAR_THUMBNAIL_PATH;
        }
        // Any other category, including null, has no prefix.
        return null;
    }

    /**
     * Strips the category's prefix from the given string. String.replace removes every occurrence,
     * not only a leading one. For ProfileImage, "Profile/Avatar/Original/abc" becomes "abc". Other
     * categories return the input unchanged, while a null messageId throws NullPointerException
     * for the four listed categories.
     */
    public static String replaceUrlFromMessageId(ZKFileTransferManager.Category category, String messageId) {
        if(category == ZKFileTransferManager.Category.ProfileImage) {
            messageId = messageId.replace(PROFILE_AVATAR_ORIGINAL_PATH, "");
        }
        else if(category == ZKFileTransferManager.Category.ProfileImageThumbnail) {
            messageId =  messageId.replace(PROFILE_AVATAR_THUMBNAIL_PATH, "");
        }
        else if(category == ZKFileTransferManager.Category.GroupChatAvatar) {
            messageId =  messageId.replace(GROUP_CHAT_AVATAR_ORIGINAL_PATH, "");
        }
        else if(category == ZKFileTransferManager.Category.GroupChatThumbnail) {
            messageId =  messageId.replace(GROUP_CHAT_AVATAR_THUMBNAIL_PATH, "");
        }
        return messageId;
    }

    protected String getEncStorageFolder() {
        return ZKFileStorage.getEncStorageFolder();
    }

    protected String getUserExternalBaseFolder() {
        return ZKFileStorage.getUserExternalBaseFolder();
    }

    protected String getEncTempStorageFolder() {
        return ZKFileStorage.getEncTempStorageFolder();
    }

    protected void createDir(String dirName, boolean createNomedia) {
        ZKFileStorage.createDir(dirName, createNomedia);
    }

    public String getFolder(Storage storage) {
        if (storage == Storage.ENC) {
            return getEncStorageFolder();
        } else if (storage == Storage.TEMP) {
            return getEncTempStorageFolder();
        } else {
            return getUserExternalBaseFolder();
        }
    }

    /**
     * Both files are looked up by the same name. An existing plaintext copy is returned at once,
     * without checking the encrypted file. Null is returned when neither file exists or the
     * decryption fails.
     */
    public String decryptFile(File fsrc, File fTemp, String imageHash, String keyString) {
        File fTempFile = new File(fTemp, imageHash);
        File fEncFile = new File(fsrc, imageHash);

        if (fTempFile.exists())
        {
            return fTempFile.getAbsolutePath();
        }

        if (fEncFile.exists()) {
            try {
                // If any caught exception is thrown, control falls through to the null return.
                // Stack traces are printed only when DBG is true, and here it is false.
                EncryptionUtil.decrypt(fEncFile, fTempFile, keyString);
                return fTempFile.getAbsolutePath();
            } catch (IOException e) {
                if (DBG)
                    e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                if (DBG)
                    e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                if (DBG)
                    e.printStackTrace();
            } catch (InvalidKeyException e) {
                if (DBG)
                    e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                if (DBG)
                    e.printStackTrace();
            }
        }
        return null;
    }

    protected String getImageExtension() {
        return ZKFileUtil.getFileExtension(ZKMessage.ZKAttachmentType.IMAGE);
    }

    /**
     * Encrypts fTemp/imageHash into fsrc/imageHash with keyString; note that the temp folder comes
     * first in the parameter list.
     */
    protected String encryptFromTemp(File fTemp, File fsrc, String imageHash, String keyString) {
        File fTempFile = new File(fTemp, imageHash);
        File fDestFile = new File(fsrc, imageHash);

        try {
            EncryptionUtil.encrypt(fTempFile, fDestFile, keyString);
        } catch (IOException e) {
            if (DBG)
                e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            if (DBG)
                e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            if (DBG)
                e.printStackTrace();
        } catch (InvalidKeyException e) {
            if (DBG)
                e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            if (DBG)
                e.printStackTrace();
        }

        // The destination path is returned even when encryption threw, so callers cannot tell
        // success from this value.
        return fDestFile.getAbsolutePath();
    }

    /**
     * directoryName is the source file itself. It is copied into temp under hash, and that copy is
     * then encrypted into encDir under the same name, with mData as the key. The returned path is
     * the plaintext copy in temp, not the encrypted file.
     */
    protected String copyFromOriginalAndEncrypt(File directoryName, File temp, File encDir, String hash, String mData) {
        File fTempFile = new File(temp, hash);
        ImageUtil.copyFile(directoryName, fTempFile);
        encryptFromTemp(temp, encDir, hash, mData);
        return fTempFile.getAbsolutePath();
    }

    /**
     * Selects which base folder getFolder returns.
     */
    enum Storage {
        NORMAL, ENC, TEMP
    }
}
