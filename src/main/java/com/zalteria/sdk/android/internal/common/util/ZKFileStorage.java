/*
 * Builds and caches the on-disk folder layout for attachments, encrypted copies, temporary files
 * and logs, all held as static state shared across the process. setExternalStorageFolder seeds the
 * base path. getUserExternalBaseFolder and getEncStorageFolder derive and cache the plain
 * "default" and "enc" roots from that base. Each per-type getter appends a subfolder, creates it
 * on first use and usually drops a .nomedia file so the media scanner skips it, while the
 * temporary and enc_temp roots sit under the application cache directory instead.
 * encryptAllLegacyFiles walks the plain attachment, profile and group-avatar folders on a
 * background thread, writes an encrypted copy into the matching encrypted folder and deletes each
 * original once it is copied.
 */
package com.zalteria.sdk.android.internal.common.util;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ConstantUtil;
import com.zalteria.sdk.android.internal.media.GroupAvatarHandler;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.crypto.NoSuchPaddingException;

public class ZKFileStorage {
    private static final boolean DBG = false;
    public static final boolean DBG_LOG = false;
    private static final String TAG = "[SDK] -" + ZKFileStorage.class.getSimpleName();
    /**
     * Root for everything except logs and cache folders. It is set at most once by
     * setExternalStorageFolder, and the default and enc roots are derived from it.
     */
    public static String mExternalStorageBaseFolder = null;
    /**
     * When null, getLoggingFolderOfThisApp falls back to
     * ConstantUtil.ZALTERIA_LOGGING_ROOT_FOLDER. Like the external root, it can be set only once.
     */
    public static String mLogStorageBaseFolder = null;
    /**
     * Lazily cached as base + /default, with no trailing separator. It stays null until the
     * external base is known and is not recomputed after that.
     */
    public static String mUserExternalBaseFolder = null;
    /**
     * Lazily cached as base + /enc, with no trailing separator, by getEncStorageFolder.
     */
    public static String mEncStorageFolder = null;
    /**
     * Cached under the app cache directory. The enc_temp path has no trailing separator, while
     * mTemporaryStorageFolder below has one.
     */
    public static String mEncTempStorageFolder = null;
    public static String mTemporaryStorageFolder = null;
    public static boolean mNeedPackageNameForLog = true;
    /**
     * A null value keeps the default folder name ("images", "videos", "voice_mail") in the getters
     * that read these fields.
     */
    public static String mCustomizedImageFolderName = null;
    public static String mCustomizedVideoFolderName = null;
    public static String mCustomizedProfileImageFolderName = null;
    public static String mCustomizedProfileThumbnailFolderName = null;
    public static String mCustomizedProfileVoiceMailFolderName = null;
    /**
     * When true, the image or video folder is created without a .nomedia file so gallery apps can
     * index it. The flag is only consulted when the folder is first created.
     */
    public static boolean mIsExposeImageFolderToGallery = false;
    public static boolean mIsExposeVideoFolderToGallery = false;

    static void encryptFolderContents(String folderPath, String newFolderPath, String key) {
        encryptAndMoveFolder(folderPath, newFolderPath, key);
    }

    private static String attachmentRootFolder() {
        return getUserExternalBaseFolder();
    }

    /**
     * The .nomedia file is written only when this call creates the folder, so an existing folder
     * that lacks one is left as it is. A failed mkdirs is not reported; the .nomedia attempt then
     * throws inside createNewFile and simply returns false.
     */
    public static void createDir(String folderPath, boolean createDotNoMediaFile) {
        File file = new File(folderPath);
        if (!file.exists()) {
            file.mkdirs();
            if (createDotNoMediaFile) {
                createNoMediaFileForDir(file);
            }
        }
    }

    /**
     * Returns true only when it created the marker. It returns false when the marker already
     * existed or when createNewFile threw, for example because the folder could not be made.
     */
    private static boolean createNoMediaFileForDir(File folder) {
        File dotNoMediaFile = new File(folder, ".nomedia");
        if (!dotNoMediaFile.exists()) {
            try {
                dotNoMediaFile.createNewFile();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes the default subtree on a new thread and returns at once, so files may still exist
     * when the caller continues. Does nothing when the base is null or empty.
     */
    public static void deleteAllDefaultFiles() {
        if (!TextUtils.isEmpty(mExternalStorageBaseFolder)) {
            // Built directly rather than through getUserExternalBaseFolder, but it yields the same
            // base + /default path.
            final String defaultFileFolderPath = mExternalStorageBaseFolder + File.separator + "default";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File defaultFileFolder = new File(defaultFileFolderPath);
                    FileUtils.deleteRecursive(defaultFileFolder, true);
                }
            }).start();
        }
    }

    /**
     * Same asynchronous pattern applied to the whole external base, enc folder included. There is
     * no empty check here, so the base must be set before calling, or new File(null) throws on the
     * worker thread.
     */
    public static void deleteAllExternalFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File externalBaseFolder = new File(ZKFileStorage.mExternalStorageBaseFolder);
                FileUtils.deleteRecursive(externalBaseFolder, true);
            }
        }).start();
    }

    private static String encAttachmentRootFolder() {
        return getEncStorageFolder();
    }

    public static void encryptAllLegacyFiles() {
        encryptAllLegacyFolders();
    }

    /**
     * Every folder pair below is processed in order on a single new thread, so the call returns
     * before any file moves. An empty key means each file gets a key derived from its name, while
     * the profile and group-avatar folders all share ConstantUtil.CONTACT_IMAGE_KEY.
     */
    private static void encryptAllLegacyFolders() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Calling each getter creates its folder if it is missing. A source that never
                // existed therefore becomes an empty folder, and the loop finds nothing to move.
                ZKFileStorage.encryptFolderContents(ZKFileStorage.getAttachmentThumbnailFolder(), ZKFileStorage.getEncAttachmentThumbnailFolder(), "");
                ZKFileStorage.encryptFolderContents(ZKFileStorage.getOriginalImageFolder(), ZKFileStorage.getOriginalImageFolder(true), "");
                ZKMessage.ZKAttachmentType videoType = ZKMessage.ZKAttachmentType.VIDEO;
                ZKFileStorage.encryptFolderContents(ZKFileUtil.getFilePath(videoType), ZKFileUtil.getEncFilePath(videoType), "");
                ZKMessage.ZKAttachmentType contactType = ZKMessage.ZKAttachmentType.CONTACT;
                ZKFileStorage.encryptFolderContents(ZKFileUtil.getFilePath(contactType), ZKFileUtil.getEncFilePath(contactType), "");
                ZKMessage.ZKAttachmentType audioType = ZKMessage.ZKAttachmentType.AUDIO;
                ZKFileStorage.encryptFolderContents(ZKFileUtil.getFilePath(audioType), ZKFileUtil.getEncFilePath(audioType), "");
                ZKMessage.ZKAttachmentType fileType = ZKMessage.ZKAttachmentType.FILE;
                ZKFileStorage.encryptFolderContents(ZKFileUtil.getFilePath(fileType), ZKFileUtil.getEncFilePath(fileType), "");
                ZKFileStorage.encryptFolderContents(ProfileImageHandler.getInstance().getProfileImageFolder(), ProfileImageHandler.getInstance().getEncProfileImageFolder(), ConstantUtil.CONTACT_IMAGE_KEY);
                ZKFileStorage.encryptFolderContents(ProfileImageHandler.getInstance().getProfileThumbFolder(), ProfileImageHandler.getInstance().getEncProfileThumbFolder(), ConstantUtil.CONTACT_IMAGE_KEY);
                ZKFileStorage.encryptFolderContents(ProfileImageHandler.getInstance().getProfileVoiceMailFolder(), ProfileImageHandler.getInstance().getEncProfileVoiceMailFolder(), ConstantUtil.CONTACT_IMAGE_KEY);
                ZKFileStorage.encryptFolderContents(GroupAvatarHandler.getInstance().getAvatarImageFolder(), GroupAvatarHandler.getInstance().getEncAvatarImageFolder(), ConstantUtil.CONTACT_IMAGE_KEY);
                ZKFileStorage.encryptFolderContents(GroupAvatarHandler.getInstance().getAvatarThumbFolder(), GroupAvatarHandler.getInstance().getEncAvatarThumbFolder(), ConstantUtil.CONTACT_IMAGE_KEY);
            }
        }).start();
    }

    private static void encryptAndMoveFolder(String legacyFolderPath, String newFolderPath, String key) {
        encryptAndMoveFolder(legacyFolderPath, newFolderPath, key, null);
    }

    /**
     * The listing is reread on every pass because successful files are deleted. After a delete,
     * the next file shifts into the same index, so index stays put. Example: with a listing order
     * of a.jpg, .nomedia, b.jpg, a.jpg moves and index stays 0; .nomedia is stepped over to index
     * 1; b.jpg moves; the listing is then just .nomedia and the method returns.
     */
    private static void encryptAndMoveFolder(String legacyFolderPath, String newFolderPath, String key, ZKMessage.ZKAttachmentType type) {
        File folder = new File(legacyFolderPath);
        if (folder.isDirectory() && folder.listFiles() != null) {
            try {
                int index = 0;
                while (true) {
                    File[] listFiles = folder.listFiles();
                    // If the folder vanishes mid-loop, listFiles returns null and requireNonNull
                    // throws. The outer catch then ends this folder's migration without a report.
                    Objects.requireNonNull(listFiles);
                    if (index < listFiles.length) {
                        File[] currentFiles = folder.listFiles();
                        Objects.requireNonNull(currentFiles);
                        File file = currentFiles[index];
                        // .nomedia markers stay in the legacy folder and are never copied.
                        if (!file.getName().equalsIgnoreCase(".nomedia")) {
                            // Without a given key, each file is encrypted with its own name (minus extension)
                            String fileKey = TextUtils.isEmpty(key)
                                    ? file.getName().replace(type != null ? ZKFileUtil.getFileExtension(type) : "", "")
                                    : key;
                            // Every call from this class passes type null, so the replace target
                            // is the empty string and replace returns the name unchanged. The key
                            // is therefore the full file name, such as a.jpg.
                            try {
                                // The destination is newFolderPath plus the bare name, so
                                // newFolderPath must end with a separator. The getters in this
                                // class return one, giving for example .../enc/thumbnail/a.jpg.
                                EncryptionUtil.encrypt(file.getAbsoluteFile(), new File(newFolderPath + file.getName()), fileKey);
                                if (file.delete()) {
                                    continue;
                                }
                            } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
                            }
                        }
                        // Reached for .nomedia, for a failed encryption and for a failed delete.
                        // In each case the file stays in the listing, so stepping past it is what
                        // keeps the loop from spinning on the same entry.
                        index++;
                    } else {
                        return;
                    }
                }
            } catch (NullPointerException e2) {
            }
        }
    }

    /**
     * Paths from these attachment getters end with a separator, so callers can append a file name
     * directly. Each call also creates the folder and its .nomedia on first use.
     */
    public static String getAttachmentThumbnailFolder() {
        String folderPath = attachmentRootFolder() + File.separator + "thumbnail" + File.separator;
        createDir(folderPath, true);
        return folderPath;
    }

    public static String getAudioFolder() {
        String folderPath = attachmentRootFolder() + File.separator + "audios" + File.separator;
        createDir(folderPath, true);
        return folderPath;
    }

    public static String getCompressFolder() {
        String folderPath = attachmentRootFolder() + File.separator + "compress" + File.separator;
        createDir(folderPath, true);
        return folderPath;
    }

    public static String getEncAttachmentThumbnailFolder() {
        String folderPath = encAttachmentRootFolder() + File.separator + "thumbnail" + File.separator;
        createDir(folderPath, true);
        return folderPath;
    }

    /**
     * isTemp chooses the cache-based enc_temp root over the external enc root. The subfolder name
     * is the same in both cases.
     */
    public static String getEncAudioFolder(boolean isTemp) {
        String rootPath = isTemp ? getEncTempStorageFolder() : getEncStorageFolder();
        String folderPath = rootPath + File.separator + "audios" + File.separator;
        createDir(folderPath, true);
        return folderPath;
    }

    /**
     * If neither this cache nor the external base is set, mEncStorageFolder stays null and new
     * File(null) throws NullPointerException. mkdir creates only the last level, so the external
     * base folder must already exist.
     */
    public static String getEncStorageFolder() {
        if (mEncStorageFolder == null) {
            String baseFolder = mExternalStorageBaseFolder;
            if (baseFolder != null) {
                mEncStorageFolder = baseFolder + File.separator + "enc";
            }
        }
        File encStorageFolder = new File(mEncStorageFolder);
        if (!encStorageFolder.exists()) {
            encStorageFolder.mkdir();
            createNoMediaFileForDir(encStorageFolder);
        }
        return mEncStorageFolder;
    }

    /**
     * Honors the customized image folder name like getOriginalImageFolder, but writes no .nomedia
     * of its own; the enc_temp parent already carries one.
     */
    public static String getEncTempImageFolder() {
        String imageFolderName = mCustomizedImageFolderName;
        if (imageFolderName == null) {
            imageFolderName = "images";
        }
        String rootPath = getEncTempStorageFolder();
        String folderPath = rootPath + File.separator + imageFolderName + File.separator;
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folderPath;
    }

    /**
     * Lives under the app cache dir, so ZalteriaSDK must already have an application context. Unlike
     * getTemporaryStorageFolder(), the path has no trailing separator.
     */
    public static String getEncTempStorageFolder() {
        // The path is cached on first call, but existence is checked on every call, so the folder
        // and its .nomedia are recreated if the cache has been cleared.
        if (mEncTempStorageFolder == null) {
            mEncTempStorageFolder = ZalteriaSDK.getApplicationContext().getCacheDir() + File.separator + "enc_temp";
        }
        File encTempStorageFolder = new File(mEncTempStorageFolder);
        if (!encTempStorageFolder.exists()) {
            encTempStorageFolder.mkdir();
            createNoMediaFileForDir(encTempStorageFolder);
        }
        return mEncTempStorageFolder;
    }

    public static String getEncUniversalFolder(boolean isTemp) {
        String rootPath = isTemp ? getEncTempStorageFolder() : getEncStorageFolder();
        String folderPath = rootPath + File.separator + "universal" + File.separator;
        createDir(folderPath, true);
        return folderPath;
    }

    public static String getEncVCardFolder(boolean isTemp) {
        String rootPath = isTemp ? getEncTempStorageFolder() : getEncStorageFolder();
        String folderPath = rootPath + File.separator + "VCard" + File.separator;
        createDir(folderPath, true);
        return folderPath;
    }

    public static String getEncVideoFolder(boolean isTemp) {
        String rootPath = isTemp ? getEncTempStorageFolder() : getEncStorageFolder();
        String folderPath = rootPath + File.separator + "videos" + File.separator;
        createDir(folderPath, true);
        return folderPath;
    }

    /**
     * Builds the path only and creates nothing; the result has no trailing separator. Example:
     * base /data/logs, package com.example.app and subfolder net give
     * /data/logs/com.example.app/net. With setPackageNameForLog(false) the result is
     * /data/logs/net, and a null or empty subfolder adds nothing.
     */
    public static String getLoggingFolderOfThisApp(String subFolderPath) {
        // 130 is only the initial buffer capacity; longer paths still grow the builder.
        StringBuilder folderPathBuilder = new StringBuilder(130);
        String appPackageName = ZalteriaSDK.getApplicationContext().getPackageName();
        String logStorageBaseFolder = mLogStorageBaseFolder;
        if (logStorageBaseFolder == null) {
            logStorageBaseFolder = ConstantUtil.ZALTERIA_LOGGING_ROOT_FOLDER;
        }
        folderPathBuilder.append(logStorageBaseFolder);
        if (mNeedPackageNameForLog) {
            folderPathBuilder.append(File.separator);
            folderPathBuilder.append(appPackageName);
        }
        if (!TextUtils.isEmpty(subFolderPath)) {
            folderPathBuilder.append(File.separator);
            folderPathBuilder.append(subFolderPath);
        }
        return folderPathBuilder.toString();
    }

    public static String getOriginalImageFolder() {
        return getOriginalImageFolder(false);
    }

    /**
     * isEncryption picks the enc root over the default root. The gallery flag decides only whether
     * a .nomedia is written when the folder is first created; an existing folder keeps whatever it
     * already has.
     */
    public static String getOriginalImageFolder(boolean isEncryption) {
        String imageFolderName = mCustomizedImageFolderName;
        if (imageFolderName == null) {
            imageFolderName = "images";
        }
        String rootPath = isEncryption ? getEncStorageFolder() : attachmentRootFolder();
        String folderPath = rootPath + File.separator + imageFolderName + File.separator;
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
            if (!mIsExposeImageFolderToGallery) {
                createNoMediaFileForDir(folder);
            }
        }
        return folderPath;
    }

    /**
     * Same "thumbnail" subfolder name as the permanent variant, but placed under enc_temp in the
     * cache directory.
     */
    public static String getTempEncAttachmentThumbnailFolder() {
        String folderPath = getEncTempStorageFolder() + File.separator + "thumbnail" + File.separator;
        createDir(folderPath, true);
        return folderPath;
    }

    /**
     * Unlike the enc_temp path, this one is cached with a trailing separator, so callers append
     * names directly.
     */
    public static String getTemporaryStorageFolder() {
        if (mTemporaryStorageFolder == null) {
            mTemporaryStorageFolder = ZalteriaSDK.getApplicationContext().getCacheDir() + File.separator + "temporary" + File.separator;
        }
        File temporaryStorageFolder = new File(mTemporaryStorageFolder);
        if (!temporaryStorageFolder.exists()) {
            temporaryStorageFolder.mkdir();
            createNoMediaFileForDir(temporaryStorageFolder);
        }
        return mTemporaryStorageFolder;
    }

    /**
     * Returns the configured base as it is, without deriving or creating anything. It is null
     * until setExternalStorageFolder supplies a path.
     */
    public static String getUI_Part_ExternalStorageFolder() {
        return mExternalStorageBaseFolder;
    }

    public static String getUI_Part_LogStorageFolder() {
        return mLogStorageBaseFolder;
    }

    /**
     * The universal folder always gets a .nomedia on creation; no gallery flag applies to it.
     */
    public static String getUniversalFolder() {
        String folderPath = attachmentRootFolder() + File.separator + "universal" + File.separator;
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
            createNoMediaFileForDir(folder);
        }
        return folderPath;
    }

    /**
     * Returns null while the external base is unset, so every attachment getter relies on
     * setExternalStorageFolder having run first.
     */
    public static String getUserExternalBaseFolder() {
        if (mUserExternalBaseFolder == null) {
            String baseFolder = mExternalStorageBaseFolder;
            if (baseFolder != null) {
                mUserExternalBaseFolder = baseFolder + File.separator + "default";
            }
        }
        return mUserExternalBaseFolder;
    }

    public static String getVCardFolder() {
        String folderPath = attachmentRootFolder() + File.separator + "VCard" + File.separator;
        createDir(folderPath, true);
        return folderPath;
    }

    /**
     * Both the folder name and the .nomedia choice can be customized here, matching the image
     * folder's behavior.
     */
    public static String getVideoFolder() {
        String videoFolderName = mCustomizedVideoFolderName;
        if (videoFolderName == null) {
            videoFolderName = "videos";
        }
        String folderPath = attachmentRootFolder() + File.separator + videoFolderName + File.separator;
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
            if (!mIsExposeVideoFolderToGallery) {
                createNoMediaFileForDir(folder);
            }
        }
        return folderPath;
    }

    /**
     * Uses the customized profile voice-mail name when set, and always writes .nomedia through
     * createDir.
     */
    public static String getVoiceMailFolder() {
        String folderName = mCustomizedProfileVoiceMailFolderName;
        if (folderName == null) {
            folderName = "voice_mail";
        }
        String voiceMailFolder = attachmentRootFolder() + File.separator + folderName + File.separator;
        createDir(voiceMailFolder, true);
        return voiceMailFolder;
    }

    /**
     * These setters affect only paths built, or folders created, after the call. Existing folders
     * are not renamed or moved, and the cached roots are unaffected.
     */
    public static void setCustomizedImageFolderName(String imageFolderName) {
        mCustomizedImageFolderName = imageFolderName;
    }

    public static void setCustomizedProfileImageFolderName(String customizedProfileImageFolderName) {
        mCustomizedProfileImageFolderName = customizedProfileImageFolderName;
    }

    public static void setCustomizedProfileThumbnailFolderName(String customizedProfileThumbnailFolderName) {
        mCustomizedProfileThumbnailFolderName = customizedProfileThumbnailFolderName;
    }

    public static void setCustomizedProfileVoiceMailFolderName(String customizedProfileVoiceMailFolderName) {
        mCustomizedProfileVoiceMailFolderName = customizedProfileVoiceMailFolderName;
    }

    public static void setCustomizedVideoFolderName(String videoFolderName) {
        mCustomizedVideoFolderName = videoFolderName;
    }

    public static void setExposeImageFolderToGalleryOrNot(boolean isExposeFolderToGallery) {
        mIsExposeImageFolderToGallery = isExposeFolderToGallery;
    }

    public static void setExposeVideoFolderToGalleryOrNot(boolean isExposeFolderToGallery) {
        mIsExposeVideoFolderToGallery = isExposeFolderToGallery;
    }

    /**
     * Only the first non-null path is kept and later calls are ignored. Passing null leaves the
     * base open for a later call. The derived default and enc roots are cached from whatever is
     * set when they are first requested.
     */
    public static void setExternalStorageFolder(String folderPath) {
        if (mExternalStorageBaseFolder == null) {
            mExternalStorageBaseFolder = folderPath;
        }
    }

    /**
     * Same first-write-wins rule as the external base.
     */
    public static void setLogStorageFolder(String folderPath) {
        if (mLogStorageBaseFolder == null) {
            mLogStorageBaseFolder = folderPath;
        }
    }

    /**
     * Read on every getLoggingFolderOfThisApp call, so it can be toggled at any time.
     */
    public static void setPackageNameForLog(boolean needPackageName) {
        mNeedPackageNameForLog = needPackageName;
    }
}
