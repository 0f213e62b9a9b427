/*
 * Maps a message attachment type to its storage folder, its file extension, and its encrypted or
 * temporary-encrypted folder, delegating each folder lookup to the ZKIMManagerImpl singleton. Five
 * types are handled: IMAGE, CONTACT, AUDIO, VIDEO and FILE. Any other type, including null, yields
 * a null folder and an empty extension.
 */
package com.zalteria.sdk.android.internal.common.util;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;

import java.io.File;

public class ZKFileUtil {
    private static final boolean DBG = false;
    private static final String TAG = "ZKFileUtil";

    /**
     * The path is folder + name + extension, so fileName must be given without its extension. For
     * example, AUDIO with "abc" becomes the audio folder path followed by abc.mp4, while FILE adds
     * nothing. A missing file is ignored, and a failed delete is not reported.
     */
    public static void deleteAttachment(String fileName, ZKMessage.ZKAttachmentType attachmentType) {
        String path = getFilePath(attachmentType) + fileName + getFileExtension(attachmentType);
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Same mapping as getFilePath, but to the permanent encrypted folders (isTemp false). IMAGE
     * goes through its own encrypted-original method.
     */
    public static String getEncFilePath(ZKMessage.ZKAttachmentType type) {
        if (type == ZKMessage.ZKAttachmentType.IMAGE) {
            return ZKIMManagerImpl.getInstance().getEncryptedOriginalImageFolder();
        }
        if (type == ZKMessage.ZKAttachmentType.CONTACT) {
            return ZKIMManagerImpl.getInstance().getEncVCardFolder(false);
        }
        if (type == ZKMessage.ZKAttachmentType.AUDIO) {
            return ZKIMManagerImpl.getInstance().getEncAudioFolder(false);
        }
        if (type == ZKMessage.ZKAttachmentType.VIDEO) {
            return ZKIMManagerImpl.getInstance().getEncVideoFolder(false);
        }
        if (type == ZKMessage.ZKAttachmentType.FILE) {
            return ZKIMManagerImpl.getInstance().getEncUniversalFolder(false);
        }
        return null;
    }

    /**
     * Counterpart to getEncFilePath that uses the temporary encrypted folders (isTemp true).
     */
    public static String getEncTempFilePath(ZKMessage.ZKAttachmentType type) {
        if (type == ZKMessage.ZKAttachmentType.IMAGE) {
            return ZKIMManagerImpl.getInstance().getEncryptedTempImageFolder();
        }
        if (type == ZKMessage.ZKAttachmentType.CONTACT) {
            return ZKIMManagerImpl.getInstance().getEncVCardFolder(true);
        }
        if (type == ZKMessage.ZKAttachmentType.AUDIO) {
            return ZKIMManagerImpl.getInstance().getEncAudioFolder(true);
        }
        if (type == ZKMessage.ZKAttachmentType.VIDEO) {
            return ZKIMManagerImpl.getInstance().getEncVideoFolder(true);
        }
        if (type == ZKMessage.ZKAttachmentType.FILE) {
            return ZKIMManagerImpl.getInstance().getEncUniversalFolder(true);
        }
        return null;
    }

    /**
     * Audio and video share .mp4, so the extension alone cannot tell them apart. FILE gets an
     * empty string, so its names are used exactly as given.
     */
    public static String getFileExtension(ZKMessage.ZKAttachmentType type) {
        if (type == ZKMessage.ZKAttachmentType.IMAGE) {
            return ".jpg";
        }
        if (type == ZKMessage.ZKAttachmentType.CONTACT) {
            return ".vcf";
        }
        if (type == ZKMessage.ZKAttachmentType.AUDIO || type == ZKMessage.ZKAttachmentType.VIDEO) {
            return ".mp4";
        }
        ZKMessage.ZKAttachmentType fileType = ZKMessage.ZKAttachmentType.FILE;
        return "";
    }

    public static String getFilePath(ZKMessage.ZKAttachmentType type) {
        if (type == ZKMessage.ZKAttachmentType.IMAGE) {
            return ZKIMManagerImpl.getInstance().getOriginalImageFolder();
        }
        if (type == ZKMessage.ZKAttachmentType.CONTACT) {
            return ZKIMManagerImpl.getInstance().getVCardFolder();
        }
        if (type == ZKMessage.ZKAttachmentType.AUDIO) {
            return ZKIMManagerImpl.getInstance().getAudioFolder();
        }
        if (type == ZKMessage.ZKAttachmentType.VIDEO) {
            return ZKIMManagerImpl.getInstance().getVideoFolder();
        }
        if (type == ZKMessage.ZKAttachmentType.FILE) {
            return ZKIMManagerImpl.getInstance().getUniversalFolder();
        }
        return null;
    }
}
