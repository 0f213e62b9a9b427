/*
 * Moves files between the device and a single S3 bucket: message attachments, voicemails, profile
 * images, contact images and group-chat avatars, each with an optional thumbnail. Each public
 * entry method fills a ZKFileTransferOperationImpl, wraps it in an S3UploaderTask or
 * S3DownloaderTask, registers the task in mTaskMap under a string key, and hands it to the shared
 * S3 thread pool. On the worker thread, AWS progress events go through
 * checkForCancellationAndSendStatus and then, by category and direction, to updateOnSuccess or
 * sendFailureStatus. Those two methods update the DAOs and notify the sync-listener singletons.
 * mTaskMap is shared by caller and worker threads, and cancelTransfer, isOnProgress and the tasks'
 * cleanup all look entries up by the same keys the entry methods used. encrypt and decrypt build
 * their ciphers the same way, from getKey and the shared IV.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKFileTransferListener;
import com.zalteria.sdk.android.ZKFileTransferOperation;
import com.zalteria.sdk.android.ZKFileTransferOperation.TransferState;
import com.zalteria.sdk.android.ZKFileTransferOperation.TransferType;
import com.zalteria.sdk.android.ZKMessage.ZKAttachmentType;
import com.zalteria.sdk.android.ZKMessage.ZKMessageState;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.common.util.ImageUtil;
import com.zalteria.sdk.android.internal.common.util.ObservableTask;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.common.util.ZalteriaS3ThreadPool;
import com.zalteria.sdk.android.internal.im.AttachmentSyncListener;
import com.zalteria.sdk.android.internal.im.AvatarImageCache;
import com.zalteria.sdk.android.internal.im.AvatarSyncListener;
import com.zalteria.sdk.android.internal.im.ZKMessageImpl;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.media.AttachmentMediaHandler;
import com.zalteria.sdk.android.internal.media.BaseMediaHandler;
import com.zalteria.sdk.android.internal.media.GroupAvatarHandler;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;
import com.zalteria.sdk.android.internal.profile.ContactAvatarSyncListener;
import com.zalteria.sdk.android.internal.profile.ProfileSyncListener;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Singleton that holds one configured AmazonS3Client and the task registry. Obtain it through
 * getInstance. Uploads and downloads run on pool threads, so every callback below runs off the
 * caller's thread.
 */
public class ZKAmazonS3Manager implements ZKFileTransferManager {

    private static final String TAG = "[SDK] -"
            + ZKAmazonS3Manager.class.getSimpleName();

    private static final boolean DBG = false;

    /** encrypt algorithem used by AES. */
    public final static String ENCRYPT_ALGO = "AES/CBC/PKCS7Padding";
    /** encrypt key name used by AES */
    public final static String ENCRYPT_KEY_NAME = "AES";
    /** initialization vector used for encryption */
    public final static byte[] IV = new byte[]{(byte) 0x8E, 0x12, 0x39, (byte) 0x9C,
            0x07, 0x72, 0x6F, 0x5A, (byte) 0x8E, 0x12, 0x39, (byte) 0x9C, 0x07,
            0x72, 0x6F, 0x5A};
    /**
     * volatile is needed by the double-checked locking in getInstance, so a thread that sees a
     * non-null reference also sees the fully built client and map.
     */
    private static volatile ZKAmazonS3Manager instance = null;
    /**
     * Holds mapping between transfer keys and ObservableTasks for file transfers.
     */
    private Map<String, ObservableTask> mTaskMap;
    private static String mCustomizedBucket;
    /**
     * Built once in the constructor and shared by every task through getS3Client. Credentials and
     * endpoint are therefore fixed for the life of the process.
     */
    private AmazonS3Client mAmazonS3Client;

    /**
     * Maps the content Uri of a full-size profile or group avatar upload to the Uri of its
     * thumbnail. Entries are written by the two-Uri upload methods and read in updateOnSuccess
     * when the full image finishes, to start the thumbnail upload.
     */
    private HashMap<Uri, Uri> mProfileImageThumbnailMap = new HashMap<Uri, Uri>();

    /**
     * Private constructor for singleton class {@link ZKAmazonS3Manager}.
     */
    private ZKAmazonS3Manager() {
        // At most 3 retries per request, with 50000 ms for both connection setup and socket reads,
        // before the AWS client gives up and the task reports a failure.
        ClientConfiguration clientConfig = new ClientConfiguration();

        clientConfig.setMaxErrorRetry(3);
        clientConfig.setConnectionTimeout(50000);
        clientConfig.setSocketTimeout(50000);

        // Credentials come from the config helper the first time getInstance runs. Config values
        // set later are not seen by this client.
        String accessKey = ZKConfigHelper.getInstance().getS3AccessKey();

        String awsSecretKey = ZKConfigHelper.getInstance().getS3SecretKey();

        mAmazonS3Client = new AmazonS3Client(new BasicAWSCredentials(accessKey,
                awsSecretKey), clientConfig);
        String endpoint = ZKConfigHelper.getInstance().getS3Endpoint();
        // A configured endpoint replaces the default S3 host. Path-style access makes requests
        // name the bucket in the URL path instead of in the host name.
        if (!TextUtils.isEmpty(endpoint)) {
            mAmazonS3Client.setEndpoint(endpoint);
            mAmazonS3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }

        // Synchronized because entries are put by caller threads and removed by worker threads.
        // Compound check-then-put sequences are still separate calls.
        mTaskMap = Collections.synchronizedMap(new HashMap<String, ObservableTask>());

    }

    /**
     * Called before and during every transfer. If the task is in STATE_STOP, it throws
     * InterruptedException so the caller unwinds and reports USER_CANCELED. Otherwise it reports
     * progress to the listener for the category: profile image or thumbnail to
     * ProfileSyncListener, group avatar or thumbnail to AvatarSyncListener, and every other
     * category to AttachmentSyncListener.
     */
    private void checkForCancellationAndSendStatus(final int state,
            final ZKFileTransferOperationImpl operation)
            throws InterruptedException {

        // state 3 means the task was stopped
        if (state == ObservableTask.STATE_STOP) {
            throw new InterruptedException();
        } else {
            ZKFileTransferManager.Category category = operation.category;
            if (category == Category.ProfileImage
                    || category == Category.ProfileImageThumbnail) {
                ProfileSyncListener.getInstance().onProgressChanged(operation);
            } else if (category == Category.GroupChatAvatar
                    || category == Category.GroupChatThumbnail) {
                AvatarSyncListener.getInstance().onProgressChanged(operation);
            } else {
                AttachmentSyncListener.getInstance().onProgressChanged(operation);
            }
        }
    }

    /**
     * Wraps the ciphered stream in a decrypting stream.
     */
    private InputStream decrypt(InputStream s3InputStream, String key) throws Exception {

        // The key is the first 16 characters of getKey's output. 16 characters give at least 16
        // bytes, and SecretKeySpec takes only the first 16, so this is AES-128. The returned
        // stream decrypts lazily as it is read, and closing it also closes the S3 stream
        // underneath.
        IvParameterSpec spec = new IvParameterSpec(IV);
        Cipher cipher = Cipher.getInstance(ENCRYPT_ALGO);
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(getKey(key, 16).getBytes(), 0, 16, ENCRYPT_KEY_NAME), spec);
        return new CipherInputStream(
                s3InputStream, cipher);
    }

    /**
     * Returns a two-element array: index 0 is the CipherInputStream that encrypts while being
     * read, and index 1 is an Integer holding the ciphertext length. The caller uses that length
     * as Content-Length, so it must match what the stream yields. The key is derived exactly as in
     * decrypt, so the same name decrypts what was encrypted here.
     */
    private Object[] encrypt(InputStream inputStream, int size, String key) throws Exception {

        IvParameterSpec spec = new IvParameterSpec(IV);
        Cipher cipher = Cipher.getInstance(ENCRYPT_ALGO);
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(getKey(key, 16).getBytes(), 0, 16, ENCRYPT_KEY_NAME), spec);
        CipherInputStream cipherInputStream = new CipherInputStream(
                inputStream, cipher);
        // With PKCS7 padding and 16-byte blocks, the output is the input rounded up to the next
        // full block. For example, 1000 bytes become 1008, and 1024 bytes become 1040, because a
        // whole padding block is added.
        int encSize = cipher.getOutputSize(size);
        return new Object[] {
                cipherInputStream, encSize
        };
    }

    /**
     * Read from the config helper on every call rather than cached, unlike the credentials
     * captured in the constructor.
     */
    private String getBucket() {
        return ZKConfigHelper.getInstance().getS3BucketName();
    }

    /**
     * Returns the text before the underscore only when the path splits into exactly two parts. For
     * example, "abc_def" gives "abc", while "a_b_c" and "abc" give null. Null or empty input gives
     * null.
     */
    private String getId(String filePath) {
        if(TextUtils.isEmpty(filePath)) {
            return null;
        }

        // String.split drops trailing empty strings. So "abc_" splits to one part and yields null,
        // while "_abc" splits to ["", "abc"] and yields the empty string.
        String[] strings = filePath.split("_");
        if (strings != null && strings.length == 2) {
            return strings[0];
        }

        return null;
    }

    /**
     * Lazily creates the single instance under the class lock. The constructor reads the S3
     * configuration, so that configuration must be in place before the first call.
     */
    public static ZKAmazonS3Manager getInstance() {
        if (instance == null) {
            synchronized (ZKAmazonS3Manager.class) {
                if (instance == null) {
                    instance = new ZKAmazonS3Manager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns a key of exactly {@code length} characters, truncated or padded with '0'.
     * @param value source of the key
     * @return key of {@code length} characters
     */
    public static String getKey(String value, int length) {
        // For example, ("abc", 5) gives "abc00", ("abcdefgh", 4) gives "abcd", and a null or empty
        // value gives length zeros. length must not be negative.
        String key = null;
        if (TextUtils.isEmpty(value) || value.length() < length) {
            StringBuffer stringBuffer = new StringBuffer();
            if (!TextUtils.isEmpty(value)) {
                stringBuffer.append(value);
            }
            // Pads one '0' at a time until the buffer reaches exactly length characters. This
            // branch is only entered when the value is shorter, so the loop ends once padding
            // fills the gap.
            while (stringBuffer.length() != length) {
                stringBuffer.append("0");
            }
            key = stringBuffer.toString();
        } else {
            key = value.substring(0, length);
        }
        return key;
    }

    /**
     * Records a failed transfer for the operation's category. Categories not matched here, such as
     * ProfileImageThumbnail or ProfileVoiceMail, are only dropped. The exception may be null when
     * called from the download progress callback, and listeners then receive null.
     */
    private void sendFailureStatus(ZKFileTransferOperationImpl operation,
            ZKFileTransferException exception) {
        ZKFileTransferManager.Category category = operation.peekCategory();

        if (category == Category.Attachment || category == Category.VoiceMail) {
            // For attachments, the file name is the message id, because the attachment entry
            // methods store the url as file name. The message row is marked Failed before the
            // listener hears of it.
            IMMessageDAO.getInstance().updateMessage(operation.peekFileName(),
                    ZKMessageState.Failed.ordinal());
            operation.setState(ZKFileTransferOperation.TransferState.FAILED);
            AttachmentSyncListener.getInstance().onTransferFailed(operation,
                    exception);
        } else if (category == ZKFileTransferManager.Category.ProfileImage) {
            // Without a profile id, nothing is recorded and no listener is told of the failure.
            String profileID = operation.peekUniqueId();
            if (TextUtils.isEmpty(profileID)) {
                return;
            }

            ProfileSyncListener.getInstance().onTransferFailed(operation,
                    exception);
            // Profile image sync status is set to -1 after the listener has been notified.
            ProfileDAO.getInstance().updateProfileImageSyncStatus(profileID, -1);

            ZKFileTransferManager.Category cat = operation.peekCategory();
            if (cat == ZKFileTransferManager.Category.ProfileImage
                    || cat == ZKFileTransferManager.Category.ProfileImageThumbnail) {
                ContactImageQueueDAO
                        .getInstance()
                        .updateQueueItemState(
                                operation.peekUniqueId(),
                                ContactImageQueueDAO.TYPE_UPLOAD,
                                ContactImageQueueDAO.STATE_FAILED);
            }

        } else if (category == ZKFileTransferManager.Category.ContactImage
                || category == ZKFileTransferManager.Category.ContactImageThumbnail) {
            operation.setState(ZKFileTransferOperation.TransferState.FAILED);
            // Removes by uniqueId + fileName, which equals the url + loc key that downloadFile
            // registers for contact images, so the contact image can be requested again.
            mTaskMap.remove(operation.peekUniqueId()
                    + operation.peekFileName());
        } else if (category == ZKFileTransferManager.Category.GroupChatAvatar
                || category == ZKFileTransferManager.Category.GroupChatThumbnail) {
            AvatarSyncListener.getInstance().onTransferFailed(operation,
                    exception);
        }
    }

    /**
     * Runs on the worker thread from inside the AWS progress callback when a COMPLETED event
     * arrives. It chooses the follow-up work by category and then by transfer direction. Several
     * branches return silently when an identifier is missing, and no completion callback is sent
     * in that case.
     */
    private void updateOnSuccess(ZKFileTransferOperationImpl operation) {

        ZKFileTransferManager.Category category = operation.peekCategory();

        if (category == Category.Attachment || category == Category.VoiceMail) {

            IMMessageDAO imMessageDAO = IMMessageDAO.getInstance();
            String messageId = operation.peekFileName();
            String thumbnail = null;

            // A voicemail operation carries the attachment name. It is mapped to the owning
            // message id here, and all later DAO calls in this branch use that id.
            if (operation.peekCategory() == Category.VoiceMail) {
                thumbnail = imMessageDAO.getMsgIdUsingAttachmentName(messageId);
                messageId = thumbnail;
            }

            // Download finished: the message is marked downloaded, the local file name is built
            // from the message id plus the extension for the attachment type, and the message is
            // then marked Delivered.
            if (operation.getTransferType() == TransferType.DOWNLOAD) {
                imMessageDAO.updateDownloadState(messageId, true);

                String attachmentPath = messageId
                        + ZKFileUtil.getFileExtension(operation.getAttachmentType());

                // Only downloads not flagged needEnc are passed through the media handler's
                // encryptFromTemp step.
                if (!operation.peekNeedEnc()) {
                    AttachmentMediaHandler.getInstance().encryptFromTemp(messageId,
                            attachmentPath, operation.peekAttachmentType());
                }
                imMessageDAO.updateMessage(messageId,
                        ZKMessageState.Delivered.ordinal());
                AttachmentSyncListener.getInstance().onTransferCompleted(
                        operation);
            } else {
                // Upload finished: the task is removed under the message id, which is the key
                // uploadAttachmentFile registered for attachments.
                operation.setState(ZKFileTransferOperation.TransferState.COMPLETED);
                mTaskMap.remove(messageId);

                // The message is loaded before its state changes. Its primary-key id, not the
                // message id string, is what updateUploadstate expects.
                ZKMessageImpl msgObj = imMessageDAO.getMessageById(messageId);
                imMessageDAO.updateMessage(messageId,
                        ZKMessageState.Sending.ordinal());

                imMessageDAO.updateUploadstate(msgObj.getId(), true);

                // Adds a Sending status row with empty text fields and the current time in
                // milliseconds as a string.
                IMMessageStatusDAO.getInstance().insertMessageStatus(
                        messageId,
                        "",
                        "",
                        ZKMessageState.Sending.ordinal(),
                        ""
                                + System.currentTimeMillis());

                // The chat message is sent only after its attachment is in the bucket and the row
                // is marked uploaded and Sending.
                ZKIMManagerImpl.getInstance().sendMessage(msgObj,
                        messageId, false);
                AttachmentSyncListener.getInstance().onTransferCompleted(
                        operation);
            }
        } else if (category == ZKFileTransferManager.Category.ProfileImage) {

            String profileID = operation.peekUniqueId();
            if (TextUtils.isEmpty(profileID)) {
                return;
            }

            String filePath = operation.peekFileName();
            // loc is the text after the last "/". For example, "avatars/abc123" gives "abc123". A
            // name without "/" is kept whole, because lastIndexOf returns -1 and the substring
            // starts at 0.
            String loc = filePath.substring(filePath.lastIndexOf("/") + 1);

            // Finishing the full-size upload starts the thumbnail upload. The thumbnail Uri is
            // looked up by the full image's source Uri, and the same loc is passed on so both
            // objects share a base name. Without a registered thumbnail, the chain stops here with
            // no callback.
            if (operation.getTransferType() == TransferType.UPLOAD) {

                Uri tempUri = mProfileImageThumbnailMap.get(operation.peekFilePath());
                if (null == tempUri) {
                    return;
                }
                uploadProfile(tempUri, loc, Category.ProfileImageThumbnail,
                        operation.peekUniqueId());
            } else {

                // The name loc plus the image extension matches the file S3DownloaderTask wrote
                // for ProfileImage. The path returned by encryptFromTemp is what gets stored on
                // the profile.
                String filename = loc
                        + ZKFileUtil.getFileExtension(ZKAttachmentType.IMAGE);
                String filePathNew = ProfileImageHandler.getInstance()
                        .encryptFromTemp(filename, operation.peekCategory());
                ProfileDAO.getInstance().updateProfileImageUsingProfileId(
                      profileID, filePathNew, 1);

                ProfileSyncListener.getInstance().onTransferCompleted(operation);
            }
        } else if (category == ZKFileTransferManager.Category.ProfileImageThumbnail) {

            String profileID = operation.peekUniqueId();
            if (TextUtils.isEmpty(profileID)) {
                return;
            }

            String filePath = operation.peekFileName();
            String loc = filePath.substring(filePath.lastIndexOf("/") + 1);

            if (operation.getTransferType() == TransferType.UPLOAD) {

                // Thumbnail upload is the last step of the profile-image chain. The stored URL is
                // the original-avatar base path followed by loc, and the queue entry for this
                // profile is deleted.
                String thumbUrl = BaseMediaHandler.getOriginalAvatarPath()
                        + loc;
                ZKProfileManagerImpl.getInstance().updateProfileImage(
                        profileID, thumbUrl,
                        operation.peekFileName());

                ContactImageQueueDAO.getInstance().deleteFromImageQueue(
                        operation.peekUniqueId(), 1);
            } else {

                // A downloaded thumbnail is only passed through encryptFromTemp. No DAO row or
                // listener is updated for it.
                String filename = loc
                        + ZKFileUtil.getFileExtension(ZKAttachmentType.IMAGE);
                ProfileImageHandler.getInstance().encryptFromTemp(filename,
                        operation.peekCategory());
            }
        } else if (category == ZKFileTransferManager.Category.GroupChatAvatar) {

            String profileID = operation.peekUniqueId();
            if (TextUtils.isEmpty(profileID)) {
                return;
            }

            String filePath = operation.peekFileName();
            String loc = filePath.substring(filePath.lastIndexOf("/") + 1);
            // Same chaining as ProfileImage: completing the full-size group avatar upload starts a
            // GroupChatThumbnail upload with the same loc and group id.
            if (operation.getTransferType() == TransferType.UPLOAD) {

                Uri tempUri = mProfileImageThumbnailMap.get(operation.peekFilePath());
                if (null == tempUri) {
                    return;
                }
                uploadProfile(tempUri, loc, Category.GroupChatThumbnail,
                        operation.peekUniqueId());
            } else {
                String filename = loc
                        + ZKFileUtil.getFileExtension(ZKAttachmentType.IMAGE);
                // The queue entry key uniqueId + fileName is the same composite key
                // S3DownloaderTask used when it marked this download started.
                ContactImageQueueDAO.getInstance().deleteFromImageQueue(
                        operation.peekUniqueId() + operation.peekFileName(), 3);
                GroupAvatarHandler.getInstance().encryptFromTemp(filename,
                        operation.peekCategory());

                AvatarSyncListener.getInstance().onTransferCompleted(operation);
                // false here and true in the thumbnail branch tell the avatar listener whether the
                // full image or the thumbnail was updated.
                AvatarSyncListener.getInstance().onAvatarUpdateSuccess(
                        profileID, false,
                        operation.peekDownloadedFilePath());
            }
        } else if (category == ZKFileTransferManager.Category.GroupChatThumbnail) {

            String profileID = operation.peekUniqueId();
            if (TextUtils.isEmpty(profileID)) {
                return;
            }

            String filePath = operation.peekFileName();
            String loc = filePath.substring(filePath.lastIndexOf("/") + 1);

            if (operation.getTransferType() == TransferType.UPLOAD) {

                // Final step of a group avatar upload. The group's avatar is set to loc, and its
                // cached bitmap is evicted so the next read loads the new image.
                ZKIMManagerImpl.getInstance().updateGroupAvatarImage(profileID,
                        loc);
                AvatarImageCache.getInstance().removeBitmapFromCache(profileID);
                ContactImageQueueDAO.getInstance().deleteFromImageQueue(
                        operation.peekUniqueId(), 4);

            } else {

                String filename = loc
                        + ZKFileUtil.getFileExtension(ZKAttachmentType.IMAGE);
                GroupAvatarHandler.getInstance().encryptFromTemp(filename,
                        operation.peekCategory());
                ContactImageQueueDAO.getInstance().deleteFromImageQueue(
                        operation.peekUniqueId() + operation.peekFileName(), 3);
                AvatarSyncListener.getInstance().onTransferCompleted(operation);
                AvatarSyncListener.getInstance().onAvatarUpdateSuccess(
                        profileID, true,
                        operation.peekDownloadedFilePath());
            }
        } else if (category == ZKFileTransferManager.Category.ProfileVoiceMail) {
            // Expects a file name of the form "<profileId>_vm_<rest>". For example, "p42_vm_abc"
            // gives profile "p42". "p42_vm_a_vm_b" splits into three parts and is ignored, and
            // "_vm_abc" yields an empty id and is ignored.
            if (TextUtils.isEmpty(operation.peekFileName())) {
                return;
            }

            String split[] = operation.peekFileName().split("_vm_");
            if (split == null || split.length != 2) {
                return;
            }

            String profileId = split[0];
            if (TextUtils.isEmpty(profileId)) {
                return;
            }

            if (operation.getTransferType() == TransferType.UPLOAD) {
                // On upload, the voicemail's file name is stored in the profile under the
                // "vm_path" field. On download, the file goes through encryptFromTemp and the
                // returned path is stored.
                ZKProfileManagerImpl.getInstance().updateProfile(profileId,
                        "vm_path",
                        operation.peekFileName());
            } else {
                String filePathNew = ProfileImageHandler.getInstance()
                        .encryptFromTemp(operation.peekFileName(),
                                operation.peekCategory());
                ProfileDAO.getInstance().updateProfileVoiceMail(profileId,
                        filePathNew);
            }
        } else if (category == ZKFileTransferManager.Category.ContactImage
                || category == ZKFileTransferManager.Category.ContactImageThumbnail) {
            String filePath = operation.peekFileName();

            // Both the S3 file name and the unique id (the contact key) are needed, because the
            // key for task removal and the contact lookup are built from them.
            if (TextUtils.isEmpty(filePath)
                    || TextUtils.isEmpty(operation.peekUniqueId())) {
                return;
            }

            /* Get the file name from the url */
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            // The local name is the S3 base name, a ".", and whatever FileUtils reports as the
            // extension of the downloaded path. The connection record stores only the bare base
            // name.
            String filePathNew = ProfileImageHandler
                    .getInstance()
                    .encryptFromTemp(
                            fileName
                                    + "."
                                    + FileUtils.getFileExtension(operation
                                            .peekDownloadedFilePath()),
                            operation.peekCategory());

            ZalteriaConnectionDAO.getInstance().updateProfileImage(
                    operation.peekUniqueId(), fileName);

            ContactImageQueueDAO.getInstance().deleteFromImageQueue(
                    operation.peekUniqueId(),
                    2);

            // Same uniqueId + fileName key that downloadFile registered, so this contact image can
            // be requested again. The listener is told of completion before the contact lookup
            // below, which may end the branch early.
            mTaskMap.remove(operation.peekUniqueId()
                    + operation.peekFileName());
            ProfileSyncListener.getInstance().onTransferCompleted(operation);

            // The unique id is used as a phone number without its leading "+". For example,
            // "12345" is looked up as "+12345". A result of -1 means no address-book contact
            // matched, and no avatar update is sent.
            long contactId = ZKAddressBookAccessor
                    .getContactAccessor()
                    .getContactIdFromNumber(
                            "+" + operation.peekUniqueId());
            if (contactId == -1) {
                return;
            }

            // The boolean flags whether the thumbnail or the full contact image was updated.
            ContactAvatarSyncListener.getInstance().onAvatarUpdateSuccess(
                    operation.peekUniqueId(), contactId,
                    (operation.peekCategory() == Category.ContactImageThumbnail),
                    operation.peekDownloadedFilePath());

        }
    }

    @Override
    public void cancelAllTransfers() {

    }

    /**
     * Cancels the transfer task registered under the given key.
     */
    @Override
    public void cancelTransfer(String url) {
        // The key must be the one the task was registered under: the url for attachment downloads
        // and uploads, the prefixed url for profile uploads, or url + loc for image downloads. An
        // unknown key is ignored. Downloads notice the stop before their next 4 KB read, and
        // uploads notice it at their next progress event.
        ObservableTask task = mTaskMap.get(url);
        if (task != null) {
            task.stop();
        }
    }

    /**
     * Download Attachment
     */
    @Override
    public void downloadAttachmentFile(String url, String localFilePath,
            String ext, ZKAttachmentType attachmentType, boolean isNeedEnc) {
        // A second request for a url already registered is dropped, so each attachment url has at
        // most one active download task.
        ZKFileTransferOperationImpl zkFileTransferOperation = new ZKFileTransferOperationImpl();
        if (mTaskMap.containsKey(url)) {
            return;
        }

        // The url becomes the file name, which is also the message id. Because the category is
        // Attachment, the S3 object key is its MD5 through peekKey.
        zkFileTransferOperation.setFileName(url);
        if (!mTaskMap.containsKey(url)) {
            zkFileTransferOperation.setDownloadedFilePath(localFilePath);
            zkFileTransferOperation.setAttachmentType(attachmentType);
            zkFileTransferOperation.setTransferType(TransferType.DOWNLOAD);
            zkFileTransferOperation.assignCategory(Category.Attachment);
            zkFileTransferOperation.setNeedEnc(isNeedEnc);
            // An empty extension makes the downloader append the extension for attachmentType
            // instead.
            zkFileTransferOperation.setExtension(ext);
            S3DownloaderTask task = new S3DownloaderTask(
                    zkFileTransferOperation);
            // Registered before it is queued, so isOnProgress and cancelTransfer see the task at
            // once. The downloader's finally block removes it by file name, the same url.
            mTaskMap.put(url, task);
            ZalteriaS3ThreadPool.getInstance().execute(task);
        }
    }

    /**
     * Download File.
     */
    @Override
    public void downloadFile(String url, String localFilePath, String loc,
            ZKAttachmentType type, Category category) {

        // For image categories, the task key is url + loc, the unique id is the url, and the S3
        // name is loc. For example, url "12345" and loc "img/abc" give key "12345img/abc" and
        // object key "img/abc". Other categories use the url as key, file name and object name.
        String mUrl = url;
        ZKFileTransferOperationImpl zkFileTransferOperation = new ZKFileTransferOperationImpl();

        if (category == ZKFileTransferManager.Category.ProfileImage
                || category == ZKFileTransferManager.Category.ContactImage
                || category == ZKFileTransferManager.Category.ContactImageThumbnail
                || category == ZKFileTransferManager.Category.GroupChatAvatar
                || category == ZKFileTransferManager.Category.GroupChatThumbnail) {
            mUrl = url + loc;
            if (mTaskMap.containsKey(mUrl)) {
                return;
            }
            zkFileTransferOperation.setFileName(loc);
            zkFileTransferOperation.setUniqueId(url);
        } else {
            if (mTaskMap.containsKey(mUrl)) {
                return;
            }
            zkFileTransferOperation.setFileName(url);
        }

        if (!mTaskMap.containsKey(mUrl)) {
            zkFileTransferOperation.setDownloadedFilePath(localFilePath);
            zkFileTransferOperation.setAttachmentType(type);
            zkFileTransferOperation.setTransferType(TransferType.DOWNLOAD);
            zkFileTransferOperation.assignCategory(category);
            S3DownloaderTask task = new S3DownloaderTask(
                    zkFileTransferOperation);
            // Registered under mUrl. For image categories with a unique id, the downloader's
            // cleanup removes uniqueId + fileName, which equals this key.
            mTaskMap.put(mUrl, task);
            ZalteriaS3ThreadPool.getInstance().execute(task);
        }
    }

    /**
     * check if the operation is on progress.
     */
    public boolean isOnProgress(String url) {
        // True while a task is registered under the url. Tasks leave the map in the download
        // cleanup, on attachment upload success, or on some failure paths.
        if (mTaskMap.containsKey(url)) {
            return true;
        }

        return false;
    }

    @Override
    public void pauseAllTransfers() {

    }

    @Override
    public void pauseTransfer(String url) {

    }

    @Override
    public void resumeAllTransfers() {

    }

    @Override
    public void resumeTransfer(String url) {

    }

    @Override
    public void setFileTransferListener(String category, ZKFileTransferListener listener) {
    }

    /**
     * The Uri is opened later on the worker thread. The url is both file name and message id, and
     * the object key is its MD5 because the category is Attachment. There is no duplicate check,
     * so a second upload under the same url replaces the earlier map entry.
     */
    @Override
    public void uploadAttachmentFile(Uri inputStream, String url,
                                     boolean isNeedEnc) {
        ZKFileTransferOperationImpl zkFileTransferOperation = new ZKFileTransferOperationImpl();
        zkFileTransferOperation.setFileName(url);
        zkFileTransferOperation.setFilePath(inputStream);
        zkFileTransferOperation.setTransferType(TransferType.UPLOAD);
        zkFileTransferOperation.assignCategory(Category.Attachment);
        zkFileTransferOperation.setNeedEnc(isNeedEnc);
        S3UploaderTask task = new S3UploaderTask(zkFileTransferOperation);
        mTaskMap.put(url, task);
        ZalteriaS3ThreadPool.getInstance().execute(task);
    }

    @Override
    public void uploadFile(Uri inputStream, String url, Category category) {
        ZKFileTransferOperationImpl zkFileTransferOperation = new ZKFileTransferOperationImpl();
        zkFileTransferOperation.setFileName(url);
        zkFileTransferOperation.setFilePath(inputStream);
        zkFileTransferOperation.setTransferType(TransferType.UPLOAD);
        zkFileTransferOperation.assignCategory(category);
        S3UploaderTask task = new S3UploaderTask(zkFileTransferOperation);
        mTaskMap.put(url, task);
        ZalteriaS3ThreadPool.getInstance().execute(task);
    }

    public void uploadGroupChatAvatar(Uri inputStream, Uri thumbnailInputStream,
            String url, String profileId) {
        // The thumbnail must be registered before the upload starts, because updateOnSuccess reads
        // this map when the full image completes.
        mProfileImageThumbnailMap.put(inputStream, thumbnailInputStream);
        uploadProfile(inputStream, url, Category.GroupChatAvatar, profileId);
    }

    public void uploadProfile(Uri inputStream, Uri thumbnailInputStream,
            String url, String profileId) {
        // Same ordering as for group avatars: register the thumbnail first, then start the
        // full-size ProfileImage upload.
        mProfileImageThumbnailMap.put(inputStream, thumbnailInputStream);
        uploadProfile(inputStream, url, Category.ProfileImage, profileId);
    }

    /**
     * Prepends the category's upload prefix, when there is one, to form the S3 key and map key.
     * With a prefix ending in "/", updateOnSuccess later takes the text after it as loc. The
     * chained thumbnail upload then gets the bare name and adds its own prefix.
     */
    public void uploadProfile(Uri inputStream, String url,
            Category category, String profileId) {
        ZKFileTransferOperationImpl zkFileTransferOperation = new ZKFileTransferOperationImpl();

        String prefix = BaseMediaHandler.getUploadMediaPrefix(category);
        if (!TextUtils.isEmpty(prefix)) {
            url = prefix + url;
        }

        zkFileTransferOperation.setUniqueId(profileId);
        zkFileTransferOperation.setFileName(url);
        zkFileTransferOperation.setFilePath(inputStream);
        zkFileTransferOperation.setTransferType(TransferType.UPLOAD);
        zkFileTransferOperation.assignCategory(category);
        S3UploaderTask task = new S3UploaderTask(zkFileTransferOperation);
        mTaskMap.put(url, task);
        ZalteriaS3ThreadPool.getInstance().execute(task);
    }

    /**
     * Private implementation of {@link ZKFileTransferOperation} used for S3
     * transfers.
     */
    private class ZKFileTransferOperationImpl implements
            ZKFileTransferOperation {

        /**
         * Depending on category, this is the message id, the S3 object name or the voicemail name,
         * and it is part of the task-map key.
         */
        private String fileName;
        /**
         * Source content Uri for uploads, and also the lookup key into mProfileImageThumbnailMap.
         */
        private Uri filePath;
        private TransferType type;
        /**
         * For most download categories, this is a base path that the downloader extends with a
         * file name. For the other categories, it is the full target path.
         */
        private String downloadedFilePath;
        private ZKAttachmentType attachmentType;
        private Category category;
        /**
         * Running byte total. Each task updates it from its own counter on every progress event.
         */
        private long transferedBytes;
        private TransferState state;
        private boolean needEnc = false;
        private long fileSizeInBytes;
        /**
         * Cached database id, where -1 means not looked up yet. A negative lookup result leaves it
         * below zero, so the lookup repeats on the next call.
         */
        private long msgPKId = -1;
        private String extension;
        private String uniqueId = null;

        @Override
        public String getDownloadedFilePath() {
            return downloadedFilePath;
        }

        @Override
        public long getFileSizeInBytes() {
            return fileSizeInBytes;
        }

        String getMessageID() {
            return fileName;
        }

        @Override
        public String getUniqueId() {
            return uniqueId;
        }

        @Override
        public long getMsgId() {
            // The message id is first passed through replaceUrlFromMessageId for the category,
            // then resolved to the row's primary key.
            if (msgPKId < 0) {
                IMMessageDAO imMessageDAO = IMMessageDAO.getInstance();
                msgPKId = imMessageDAO
                        .getPKIdUsingMsgId(BaseMediaHandler.replaceUrlFromMessageId(
                                category, getMessageID()));
            }

            return msgPKId;
        }

        @Override
        public String getUrl() {
            return fileName;
        }

        @Override
        public TransferState getState() {
            return state;
        }

        @Override
        public TransferType getTransferType() {
            return type;
        }

        /**
         * True only for Attachment operations whose needEnc flag is set.
         */
        boolean isNeedEncryption() {
            if (category == Category.Attachment && needEnc) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public long getTransferedBytes() {
            return transferedBytes;
        }

        ZKAttachmentType peekAttachmentType() {
            return attachmentType;
        }

        Category peekCategory() {
            return category;
        }

        String peekDownloadedFilePath() {
            return downloadedFilePath;
        }

        String peekExtension() {
            return extension;
        }

        String peekFileName() {
            return fileName;
        }

        Uri peekFilePath() {
            return filePath;
        }

        boolean peekNeedEnc() {
            return needEnc;
        }

        String peekUniqueId() {
            return uniqueId;
        }

        String peekKey() {
            return getKey();
        }

        void setAttachmentType(ZKAttachmentType attachmentType) {
            this.attachmentType = attachmentType;
        }

        void assignCategory(Category category) {
            this.category = category;
        }

        void setDownloadedFilePath(String downloadedFilePath) {
            this.downloadedFilePath = downloadedFilePath;
        }

        void setFileName(String fileName) {
            this.fileName = fileName;
        }

        void setFilePath(Uri filePath) {
            this.filePath = filePath;
        }

        void setFileSizeInBytes(long fileSizeInBytes) {
            this.fileSizeInBytes = fileSizeInBytes;
        }

        void setState(TransferState state) {
            this.state = state;
        }

        void setTransferedBytes(long transferedBytes) {
            this.transferedBytes = transferedBytes;
        }

        void setTransferType(TransferType type) {
            this.type = type;
        }

        void setUniqueId(String id) {
            uniqueId = id;
        }

        /**
         * Attachment operations use the MD5 of the message id as the S3 key. The same url
         * therefore maps to the same object for upload and download, and other categories use the
         * file name unchanged.
         */
        private String getKey() {
            return (isNeedEncryption() || category == ZKFileTransferManager.Category.Attachment) ? SimpleCrypto
                    .md5(getMessageID()) : getMessageID();
        }

        public ZKAttachmentType getAttachmentType() {
            return attachmentType;
        }

        public Category getCategory() {
            return category;
        }

        void setExtension(String ext) {
            this.extension = ext;
        }

        void setNeedEnc(boolean enc) {
            this.needEnc = enc;
        }

        public void setCategory(Category category) {
            this.category = category;
        }
    }

    // S3UploaderTask is the Runnable that is responsible to upload specified
    // objects to the configured S3 bucket.
    private class S3UploaderTask extends ObservableTask {

        private ZKFileTransferOperationImpl operation;
        /**
         * Bytes reported so far by AWS progress events. It is reset to 0 just before the request
         * is built.
         */
        private long mTransferedSize;

        public S3UploaderTask(final ZKFileTransferOperationImpl operation) {
            this.operation = operation;
        }

        @Override
        protected void execute() {

            // state 1 means the task is active
            if (getState() != ObservableTask.STATE_RUN) {
                return;
            }

            InputStream sourceStream = null;
            try {

                // Uses the SDK's application context to open the content Uri.
                ContentResolver resolver = ZalteriaSDK.getApplicationContext()
                        .getContentResolver();
                // The size is measured before the stream opens and becomes Content-Length. A
                // mismatch with the bytes actually read makes the upload fail, and the failure is
                // reported as UNKNOWN.
                int fileSize = ImageUtil.fileSize(operation.peekFilePath());
                String contentType = ImageUtil.getMimeType(operation.peekFilePath()
                        .getPath());
                // Progress and cancellation are checked before and after the stream opens, so a
                // stop that arrives between these steps ends the upload early.
                operation.setState(TransferState.STARTED);
                checkForCancellationAndSendStatus(getState(), operation);
                final InputStream inputStream = resolver.openInputStream(operation
                        .peekFilePath());
                sourceStream = inputStream;
                operation.setTransferType(TransferType.UPLOAD);

                checkForCancellationAndSendStatus(getState(), operation);

                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentType(contentType);
                CipherInputStream cipherInputStream = null;

                // When this branch runs, the padded ciphertext size replaces the plain size. The
                // request below tests the same condition, so the stream sent always matches the
                // length declared.
                if (operation.isNeedEncryption()
                        && operation.peekCategory() != Category.Attachment) {
                    Object[] result = encrypt(inputStream, fileSize,
                            operation.peekFileName());
                    cipherInputStream = (CipherInputStream) result[0];
                    fileSize = (Integer) result[1];
                }

                // An explicit Content-Length lets the AWS client stream the body instead of
                // buffering it in memory to measure it.
                metadata.setContentLength(fileSize);
                operation.setFileSizeInBytes(fileSize);
                checkForCancellationAndSendStatus(getState(), operation);
                mTransferedSize = 0;

                PutObjectRequest putObjectRequest = null;

                if (operation.isNeedEncryption()
                        && operation.peekCategory() != Category.Attachment) {
                    putObjectRequest = new PutObjectRequest(getBucket(),
                            operation.peekKey(), cipherInputStream,
                            metadata);
                } else {
                    putObjectRequest = new PutObjectRequest(getBucket(),
                            operation.peekKey(), inputStream, metadata);
                }

                // Runs on the thread doing putObject, once per AWS event. Bytes are added first,
                // then the stop check runs, which throws before the event is handled. COMPLETED
                // triggers updateOnSuccess, STARTED marks queue entries and notifies listeners,
                // FAILED reports UNKNOWN, and every other event is reported as progress.
                putObjectRequest
                        .setGeneralProgressListener(new ProgressListener() {
                            public void progressChanged(ProgressEvent event) {

                                try {
                                    mTransferedSize += event
                                            .getBytesTransferred();
                                    operation.setTransferedBytes(mTransferedSize);

                                    checkForCancellationAndSendStatus(getState(),
                                            operation);
                                    if (event.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                                        updateOnSuccess(operation);
                                    } else if (event.getEventCode() == ProgressEvent.CANCELED_EVENT_CODE) {
                                    } else if (event.getEventCode() == ProgressEvent.STARTED_EVENT_CODE) {

                                        ZKFileTransferManager.Category category = operation
                                                .peekCategory();
                                        // Profile and group avatar uploads mark their queue
                                        // entries started under the unique id. Attachments and all
                                        // other categories only notify AttachmentSyncListener.
                                        if (category == Category.ProfileImage
                                                || category == Category.ProfileImageThumbnail) {
                                            ProfileSyncListener.getInstance()
                                                    .onTransferStarted(operation);
                                            ContactImageQueueDAO
                                                    .getInstance()
                                                    .updateQueueItemState(
                                                            operation.peekUniqueId(),
                                                            ContactImageQueueDAO.TYPE_UPLOAD,
                                                            ContactImageQueueDAO.STATE_STARTED);
                                        } else if (category == Category.GroupChatAvatar
                                                || category == Category.GroupChatThumbnail) {
                                            ContactImageQueueDAO
                                                    .getInstance()
                                                    .updateQueueItemState(
                                                            operation.peekUniqueId(),
                                                            ContactImageQueueDAO.GROUP_CHAT_AVATAR_UPLOAD,
                                                            ContactImageQueueDAO.STATE_STARTED);

                                            AvatarSyncListener.getInstance()
                                                    .onTransferStarted(operation);
                                        } else {
                                            AttachmentSyncListener.getInstance()
                                                    .onTransferStarted(operation);
                                        }
                                    } else if (event.getEventCode() == ProgressEvent.FAILED_EVENT_CODE) {
                                        ZKFileTransferException exception = new ZKFileTransferException(
                                                ZKFileTransferException.ExceptionType.UNKNOWN.toString(),
                                                ZKFileTransferException.ExceptionType.UNKNOWN);

                                        sendFailureStatus(operation, exception);
                                    } else {

                                        ZKFileTransferManager.Category category = operation
                                                .peekCategory();
                                        if (category == Category.ProfileImage
                                                || category == Category.ProfileImageThumbnail) {
                                            ProfileSyncListener.getInstance()
                                                    .onProgressChanged(operation);
                                        } else if (category == Category.GroupChatAvatar
                                                || category == Category.GroupChatThumbnail) {
                                            AvatarSyncListener.getInstance()
                                                    .onProgressChanged(operation);
                                        } else {
                                            AttachmentSyncListener.getInstance()
                                                    .onProgressChanged(operation);
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    // A stop found inside the callback cannot propagate, because
                                    // the listener interface throws no checked exceptions. The
                                    // source stream is closed instead, so the upload cannot keep
                                    // reading it.
                                    e.printStackTrace();
                                    FileUtils.closeQuietly(inputStream);
                                }
                            }
                        });

                // Blocks until the upload finishes or fails. AWS client errors are runtime
                // exceptions and reach the final catch as UNKNOWN.
                getS3Client().putObject(putObjectRequest);

            } catch (FileNotFoundException e) {
                ZKFileTransferException fileTransferException = new ZKFileTransferException(
                        e.getMessage(),
                        ZKFileTransferException.ExceptionType.FILE_NOT_VALID);
                sendFailureStatus(operation, fileTransferException);
            } catch (IOException e) {
                ZKFileTransferException fileTransferException = new ZKFileTransferException(
                        e.getMessage(),
                        ZKFileTransferException.ExceptionType.NETWORK_PROBLEM);
                sendFailureStatus(operation, fileTransferException);
            } catch (InterruptedException e) {
                ZKFileTransferException fileTransferException = new ZKFileTransferException(
                        e.getMessage(),
                        ZKFileTransferException.ExceptionType.USER_CANCELED);
                sendFailureStatus(operation, fileTransferException);
            } catch (Exception e) {
                ZKFileTransferException fileTransferException = new ZKFileTransferException(
                        e.getMessage(),
                        ZKFileTransferException.ExceptionType.UNKNOWN);
                sendFailureStatus(operation, fileTransferException);
            } finally {
                // Runs on every path, including early failure, so the content stream opened above
                // is always released.
                FileUtils.closeQuietly(sourceStream);
            }
        }
    }

    private AmazonS3Client getS3Client() {
        return mAmazonS3Client;
    }

    // S3DownloaderTask is the Runnable that is responsible to download
    // specified objects from the configured S3 bucket.
    private class S3DownloaderTask extends ObservableTask {

        private ZKFileTransferOperationImpl operation;
        private long mTransferedSize;

        S3DownloaderTask(final ZKFileTransferOperationImpl operation) {
            this.operation = operation;
        }

        @Override
        protected void execute() {

            // Fetched once because the failure branches of the callback below use it repeatedly.
            IMMessageDAO imMessageDAO = IMMessageDAO.getInstance();
            // state 1 means the task is active
            if (getState() != ObservableTask.STATE_RUN) {
                return;
            }
            InputStream s3InputStream = null;
            FileOutputStream fileOS = null;
            try {
                // The object key is the MD5 of the url for attachments, and the file name
                // otherwise (loc for image categories).
                GetObjectRequest getObjectRequest = new GetObjectRequest(
                        getBucket(), operation.peekKey());
                operation.setTransferType(TransferType.DOWNLOAD);
                // Mirrors the upload callback, with download-specific failure handling per
                // category. Each failure branch resets download state or queue entries, and
                // removes the task for contact and group images.
                getObjectRequest.setGeneralProgressListener(new ProgressListener() {
                    public void progressChanged(ProgressEvent progressEvent) {
                        try {
                            mTransferedSize += progressEvent
                                    .getBytesTransferred();
                            operation.setTransferedBytes(mTransferedSize);

                            checkForCancellationAndSendStatus(getState(),
                                    operation);
                            if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                                updateOnSuccess(operation);
                            } else if (progressEvent.getEventCode() == ProgressEvent.CANCELED_EVENT_CODE) {
                            } else if (progressEvent.getEventCode() == ProgressEvent.STARTED_EVENT_CODE) {

                                ZKFileTransferManager.Category category = operation
                                        .peekCategory();
                                if (category == Category.ContactImage
                                        || category == Category.ContactImageThumbnail) {
                                    ContactImageQueueDAO
                                            .getInstance()
                                            .updateQueueItemState(
                                                    operation.peekUniqueId(),
                                                    ContactImageQueueDAO.TYPE_DOWNLOAD,
                                                    ContactImageQueueDAO.STATE_STARTED);

                                    ProfileSyncListener.getInstance()
                                            .onTransferStarted(operation);
                                } else if (category == Category.GroupChatAvatar
                                        || category == Category.GroupChatThumbnail) {
                                    // Group avatar downloads key their queue entry by uniqueId +
                                    // fileName. updateOnSuccess deletes the entry under the same
                                    // composite key.
                                    ContactImageQueueDAO
                                            .getInstance()
                                            .updateQueueItemState(
                                                    operation.peekUniqueId()
                                                            + operation.peekFileName(),
                                                    3,
                                                    ContactImageQueueDAO.STATE_STARTED);

                                    AvatarSyncListener.getInstance()
                                            .onTransferStarted(operation);
                                } else {
                                    AttachmentSyncListener.getInstance()
                                            .onTransferStarted(operation);
                                }
                            } else if (progressEvent.getEventCode() == ProgressEvent.FAILED_EVENT_CODE) {
                                ZKFileTransferException exception = new ZKFileTransferException(
                                        ZKFileTransferException.ExceptionType.UNKNOWN.toString(),
                                        ZKFileTransferException.ExceptionType.UNKNOWN);

                                ZKFileTransferManager.Category category = operation
                                        .peekCategory();
                                if (category == Category.Attachment) {
                                    imMessageDAO.updateDownloadState(
                                        operation.peekFileName(),
                                            false);
                                    imMessageDAO
                                            .updateMessage(
                                                    operation.peekFileName(),
                                                    ZKMessageState.Failed
                                                            .ordinal());
                                    AttachmentSyncListener.getInstance()
                                            .onTransferFailed(operation,
                                                    exception);
                                } else if (category == Category.ProfileImage) {

                                    // Profile image download failures go through sendFailureStatus
                                    // with a null exception.
                                    sendFailureStatus(operation, null);

                                } else if (category == Category.VoiceMail) {
                                    // Voicemail failures are recorded against the owning message
                                    // id, looked up from the attachment name, not against the
                                    // attachment name itself.
                                    String messageId = imMessageDAO.getMsgIdUsingAttachmentName(operation.peekFileName());
                                    imMessageDAO.updateDownloadState(messageId, false);
                                    imMessageDAO.updateMessage(messageId,
                                            ZKMessageState.Failed.ordinal());
                                } else if (category == Category.ContactImage
                                        || category == Category.ContactImageThumbnail) {

                                    ContactImageQueueDAO
                                            .getInstance()
                                            .updateQueueItemState(
                                                    operation.peekUniqueId(),
                                                    ContactImageQueueDAO.TYPE_DOWNLOAD,
                                                    ContactImageQueueDAO.STATE_FAILED);

                                    mTaskMap.remove(operation.peekUniqueId()
                                            + operation.peekFileName());

                                } else if (category == Category.GroupChatAvatar
                                        || category == Category.GroupChatThumbnail) {

                                    ContactImageQueueDAO
                                            .getInstance()
                                            .updateQueueItemState(
                                                    operation.peekUniqueId()
                                                            + operation.peekFileName(),
                                                    3,
                                                    ContactImageQueueDAO.STATE_FAILED);
                                    AvatarSyncListener.getInstance()
                                            .onTransferFailed(operation,
                                                    exception);
                                    mTaskMap.remove(operation.peekUniqueId()
                                            + operation.peekFileName());
                                } else {
                                    imMessageDAO.updateDownloadState(operation.peekFileName(),
                                            false);
                                    imMessageDAO.updateMessage(operation.peekFileName(),
                                            ZKMessageState.Failed.ordinal());
                                    AttachmentSyncListener.getInstance()
                                            .onTransferFailed(operation,
                                                    exception);
                                }
                            } else {

                                ZKFileTransferManager.Category category = operation
                                        .peekCategory();
                                if (category == Category.ProfileImage
                                        || category == Category.ProfileImageThumbnail) {
                                    ProfileSyncListener.getInstance()
                                            .onProgressChanged(operation);
                                } else if (category == Category.GroupChatAvatar
                                        || category == Category.GroupChatThumbnail) {
                                    AvatarSyncListener.getInstance()
                                            .onProgressChanged(operation);
                                } else {
                                    AttachmentSyncListener.getInstance()
                                            .onProgressChanged(operation);
                                }
                            }

                        } catch (InterruptedException e) {
                        }
                    }
                });

                // Reset before the request because progress events begin arriving as soon as
                // getObject runs.
                mTransferedSize = 0;
                // Returns once the response headers arrive. The body is read afterwards from
                // getObjectContent in the copy loop.
                S3Object s3Object = getS3Client().getObject(
                        getObjectRequest);
                ObjectMetadata metadata = s3Object.getObjectMetadata();
                operation.setState(TransferState.STARTED);

                checkForCancellationAndSendStatus(getState(), operation);
                long fileSizeInbytes = metadata.getContentLength();
                operation.setFileSizeInBytes(fileSizeInbytes);
                s3InputStream = s3Object.getObjectContent();

                // When this branch runs, the S3 stream is wrapped so the copy loop writes
                // plaintext. The key is derived from the file name, as in encrypt.
                if (operation.isNeedEncryption()
                        && operation.peekCategory() != Category.Attachment) {
                    s3InputStream = decrypt(s3InputStream, operation.peekFileName());
                }

                // The target path is the base path plus a name that depends on the category. For
                // example, base "/data/att/", file "m1" and extension ".jpg" give
                // "/data/att/m1.jpg". Categories not listed below use the base path unchanged as
                // the full file path.
                String mLocalTargetFile = operation.peekDownloadedFilePath();

                ZKFileTransferManager.Category category = operation
                        .peekCategory();

                if (category == Category.Attachment) {
                    if (TextUtils.isEmpty(operation.peekExtension())) {
                        mLocalTargetFile = mLocalTargetFile
                                + operation.peekFileName()
                                + ZKFileUtil.getFileExtension(operation
                                        .getAttachmentType());
                    } else {
                        mLocalTargetFile = mLocalTargetFile
                                + operation.peekFileName()
                                + operation.peekExtension();
                    }
                } else if (category == Category.ProfileImage) {
                    String filePath = operation.peekFileName();
                    // The base name plus the image extension matches the name updateOnSuccess
                    // later hands to encryptFromTemp for ProfileImage.
                    String uuid = filePath.substring(filePath.lastIndexOf("/") + 1);
                    String filename = uuid
                            + ZKFileUtil.getFileExtension(ZKAttachmentType.IMAGE);

                    mLocalTargetFile = mLocalTargetFile + filename;
                } else if (category == Category.ProfileVoiceMail) {
                    mLocalTargetFile = mLocalTargetFile
                            + operation.peekFileName();
                } else if (category == Category.VoiceMail) {
                    mLocalTargetFile = mLocalTargetFile
                            + operation.peekFileName();

                }

                File targetFile = new File(mLocalTargetFile);
                // An existing file is kept, and the stream below truncates it. A missing parent
                // directory makes this throw, and the download is reported as an UNKNOWN failure.
                targetFile.createNewFile();
                fileOS = new FileOutputStream(targetFile);
                // The stop state is checked before every 4 KB read, so cancellation takes effect
                // within one buffer and is reported as USER_CANCELED.
                byte[] buffer = new byte[1024 * 4];

                while (true) {
                    // state 3 means the task was stopped
                    if (getState() == ObservableTask.STATE_STOP) {
                        throw new InterruptedException();
                    }
                    int len = s3InputStream.read(buffer);
                    if (len != -1) {
                        fileOS.write(buffer, 0, len);
                    } else {
                        break;
                    }
                }
                fileOS.flush();

                // Close errors after a complete copy are ignored. The finally block closes both
                // streams again quietly.
                try {
                    s3InputStream.close();
                    fileOS.close();
                } catch (IOException e) {}
            } catch (InterruptedException e) {
                e.printStackTrace();
                ZKFileTransferException fileTransferException = new ZKFileTransferException(
                        e.getMessage(),
                        ZKFileTransferException.ExceptionType.USER_CANCELED);
                sendFailureStatus(operation, fileTransferException);
            } catch (Exception e) {
                e.printStackTrace();
                ZKFileTransferException fileTransferException = new ZKFileTransferException(
                        e.getMessage(),
                        ZKFileTransferException.ExceptionType.UNKNOWN);
                sendFailureStatus(operation, fileTransferException);
            } finally {
                // Runs after success, failure or cancellation. It removes the composite uniqueId +
                // fileName key for image categories, then the plain file-name key, so whichever
                // key the entry method used is cleared and the same download can be requested
                // again.
                FileUtils.closeQuietly(s3InputStream);
                FileUtils.closeQuietly(fileOS);
                ZKFileTransferManager.Category cate = operation.peekCategory();
                if (cate == Category.ContactImage
                        || cate == Category.ContactImageThumbnail
                        || cate == Category.ProfileImage
                        || cate == Category.GroupChatAvatar
                        || cate == Category.GroupChatThumbnail) {
                    if (!TextUtils.isEmpty(operation.peekUniqueId())) {
                        mTaskMap.remove(operation.peekUniqueId()
                                + operation.peekFileName());
                    }
                }
                mTaskMap.remove(operation.peekFileName());
            }
        }
    }

}
