/*
 * Keeps a user's profile media and contacts' avatars on disk. Files sit in a "profile" folder tree
 * with image, thumbnail and voice-mail subfolders, under normal, encrypted and temp storage roots.
 * Plain copies in the temp folders are paired with encrypted copies in the encrypted folders, all
 * sealed with one contact-image key. A profile image is cropped twice, once for the full image and
 * once for the thumbnail, then encrypted, recorded in the DAOs, queued and uploaded. A contact
 * avatar is looked up by name in the connection DAO, served from the decrypted temp copy,
 * decrypted from the encrypted copy, or downloaded in the background.
 */
package com.zalteria.sdk.android.internal.media;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKCallbacks.ZKCallBack;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKIMManager.OnZKImageCompressListener;
import com.zalteria.sdk.android.ZKMessage.ZKAttachmentType;
import com.zalteria.sdk.android.internal.common.ConstantUtil;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.main.ZKAmazonS3Manager;
import com.zalteria.sdk.android.internal.main.ZKContactsManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKFileTransferManager;
import com.zalteria.sdk.android.internal.main.ZKFileTransferManager.Category;
import com.zalteria.sdk.android.internal.main.contacts.ContactImageCache;
import com.zalteria.sdk.android.internal.main.contacts.ContactImageUtils;
import com.zalteria.sdk.android.internal.main.contacts.ContactsZalteriaInfoCacher;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.main.legacy.contacts.model.FreephooConnection;
import com.zalteria.sdk.android.internal.profile.ContactAvatarSyncListener;
import com.zalteria.sdk.android.internal.profile.ProfileImageCropper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

public class ProfileImageHandler extends BaseMediaHandler {

    private static final String TAG = ProfileImageHandler.class.getSimpleName();
    private static final boolean DBG = false;
    /**
     * Created lazily by getInstance with no locking, then shared by every caller.
     */
    private static ProfileImageHandler mInstance = null;

    /**
     * Static override for the profile folder name. While it is null, getProfileFolderName uses
     * "profile". Changing it moves every folder this class resolves afterwards.
     */
    public static String mCustomizedProfileFolderName = null;

    /**
     * supported file types in profile folders
     */
    private enum FileType {

        /**
         * Each value is the subfolder name appended under the profile base folder.
         */
        IMAGE("images"), THUMB("thumbnail"), VOICE_MAIL("voice_mal");

        private String value;

        FileType(String value) {
            this.value = value;
        }

        /**
         * @return the value
         */
        public String getValue() {
            return value;
        }

    }

    /**
     * Creates the instance on the first call and returns the same one on every later call.
     */
    public static ProfileImageHandler getInstance() {

        if (mInstance == null) {
            mInstance = new ProfileImageHandler();
        }
        return mInstance;

    }

    private ProfileImageHandler() {

    }

    private String getProfileFolderName() {
        return mCustomizedProfileFolderName == null ? "profile" : mCustomizedProfileFolderName;
    }

    public static void setCustomizedProfileFolderName(String mCustomizedProfileFolderName) {
        ProfileImageHandler.mCustomizedProfileFolderName = mCustomizedProfileFolderName;
    }

    /**
     * @return the filePath
     */
    public String getProfileBaseFolder(BaseMediaHandler.Storage type) {

        // The storage type chooses the root folder. For example, if getFolder returns "/r", the
        // result is "/r/profile/" with the default name.
        String shareFolder = getFolder(type);

        String folderPath = shareFolder + File.separator + getProfileFolderName() + File.separator;

        // Called on every lookup, so each path handed out exists on disk.
        createDir(folderPath, true);

        return folderPath;
    }


    public String getEncProfileVoiceMailFolder() {

        return getProfileFolder(BaseMediaHandler.Storage.ENC, FileType.VOICE_MAIL);

    }
    
    public String getEncProfileImageFolder() {

        return getProfileFolder(BaseMediaHandler.Storage.ENC, FileType.IMAGE);
    
    }
    
    public String getEncProfileThumbFolder() {
        return getProfileFolder(BaseMediaHandler.Storage.ENC, FileType.THUMB);
    
    }
    
    public String getEncTempProfileImageFolder() {
        return getProfileFolder(BaseMediaHandler.Storage.TEMP, FileType.IMAGE);
    
    }
    
    public String getEncTempProfileVoiceMailFolder() {
        return getProfileFolder(BaseMediaHandler.Storage.TEMP, FileType.VOICE_MAIL);

    }
    
    public String getEncTempProfileThumbFolder() {
        return getProfileFolder(BaseMediaHandler.Storage.TEMP, FileType.THUMB);
    
    }
    
    public String getProfileImageFolder() {

        return getProfileFolder(BaseMediaHandler.Storage.NORMAL, FileType.IMAGE);

    }

    public String getProfileThumbFolder() {

        return getProfileFolder(BaseMediaHandler.Storage.NORMAL, FileType.THUMB);

    }

    public String getProfileVoiceMailFolder() {

        return getProfileFolder(BaseMediaHandler.Storage.NORMAL, FileType.VOICE_MAIL);

    }

    /**
     * Builds on getProfileBaseFolder. For example, Storage.ENC with IMAGE gives "<enc
     * root>/profile/images/", with a trailing separator, and creates it if it is absent.
     */
    public String getProfileFolder(BaseMediaHandler.Storage type, FileType fileType) {

        String profileBaseFolder = getProfileBaseFolder(type);

        String folderPath = profileBaseFolder + fileType.getValue() + File.separator;

        createDir(folderPath, true);

        return folderPath;
    }


    /**
     * Accepts only ids made of 2 or 3 underscore-separated parts. Only the first part (the user
     * id) is used as a file-name prefix filter. For example, the voice-mail id "42_vm_1700.wav"
     * splits into three parts, with userId "42".
     */
    public boolean isProfileItemExists(String id, Category c) {

        if (TextUtils.isEmpty(id)) {
            return false;
        }
        String[] split = id.split("_");
        if (split == null || (split.length != 2 && split.length != 3)) {

            return false;
        }

        String userId = split[0];

        File profileFolder;
        if (c == Category.ProfileImage) {
            profileFolder = new File(getEncProfileImageFolder());


        } else if (c == ZKFileTransferManager.Category.ProfileVoiceMail) {
            profileFolder = new File(getEncProfileVoiceMailFolder());

        } else {

            // Categories other than the profile image and voice mail always report false.
            return false;
        }
        boolean isExists = false;
        File[] listFiles = profileFolder.listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {

                // The ".nomedia" marker file sits in these folders and is never a profile item.
                if (file.getName().equalsIgnoreCase(".nomedia")) {
                    continue;
                }

                if (file.getName().startsWith(userId)) {

                    String fileKey = file.getName();
                    if (c == ZKFileTransferManager.Category.ProfileVoiceMail) {
                        // Voice-mail ids already carry their ".wav" extension, so the whole file
                        // name is compared without case.
                        if (fileKey.equalsIgnoreCase(id)) {
                            isExists = true;

                        }

                    } else {

                        // For images the extension is stripped first. "42_abc.jpg" becomes
                        // "42_abc" and then matches the id "42_abc". A dot at index 0 is not
                        // treated as an extension.
                        int lastIndexOf = fileKey.lastIndexOf(".");
                        if (lastIndexOf > 0) {
                            fileKey = fileKey.substring(0, lastIndexOf);
                        }

                        if (fileKey.equalsIgnoreCase(id)) {
                            isExists = true;

                        }
                    }

                }
            }
        }
        return isExists;
    }


    /**
     * Uses the same id format and matching as isProfileItemExists. Invalid ids are ignored. Unlike
     * that method, any category other than voice mail falls back to the image folder.
     */
    public void updateProfileFolder(String id, Category c) {

        if (TextUtils.isEmpty(id)) {
            return;
        }
        String[] split = id.split("_");
        if (split == null || (split.length != 2 && split.length != 3)) {

            return;
        }

        String userId = split[0];

        File profileFolder;
        if (c == Category.ProfileImage) {
            profileFolder = new File(getEncProfileImageFolder());

        } else if (c == ZKFileTransferManager.Category.ProfileVoiceMail) {
            profileFolder = new File(getEncProfileVoiceMailFolder());

        } else {

            profileFolder = new File(getEncProfileImageFolder());

        }


        // Delete every other file of this user, keeping only the current item
        File[] listFiles = profileFolder.listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {

                if (file.getName().equalsIgnoreCase(".nomedia")) {
                    continue;
                }

                // The prefix test uses only the first id segment. Any file whose name starts with
                // it is a candidate for deletion, unless it matches the full id as below.
                if (file.getName().startsWith(userId)) {

                    String fileKey = file.getName();

                    if (c == ZKFileTransferManager.Category.ProfileVoiceMail) {
                        if (fileKey.equalsIgnoreCase(id)) {
                            continue;
                        }
                    } else {

                        int lastIndexOf = fileKey.lastIndexOf(".");
                        if (lastIndexOf > 0) {
                            fileKey = fileKey.substring(0, lastIndexOf);
                        }

                        if (fileKey.equalsIgnoreCase(id)) {
                            continue;
                        }
                    }
                    file.delete();
                }
            }
        }

    }

    /**
     * Voice-mail names have the form userId + "_vm_" + millis, which gives the three-part id that
     * the folder helpers accept. Other categories get a name-based UUID built from the current
     * millisecond string, so two calls in the same millisecond get the same name.
     */
    public String uploadFile(Uri uri, ZKFileTransferManager.Category category, String userId,
                               long pkId) {
        String fileName;
        
        if(category == ZKFileTransferManager.Category.ProfileVoiceMail){
            fileName = userId + "_vm_"  + System.currentTimeMillis();
        }else{
            fileName = UUID
                    .nameUUIDFromBytes(String.valueOf(System.currentTimeMillis()).trim().getBytes())
                    .toString()
                    .trim();
        }
        
        String retPath = null;
        switch (category) {
            
            case ProfileImage: {
                // The image work goes through cropProfileImage and its callbacks, so retPath stays
                // null for this category.
                cropProfileImage(uri.getPath(), fileName, false, userId, pkId);
            }
            
                break;
                
            case ProfileVoiceMail: {
                
                // The ".wav" suffix becomes part of the stored id, the DAO value and the upload
                // key.
                final String id = fileName + ".wav";
                // Source is the file path string and destination is the file used for encryption

                retPath = storeOriginalFileInEncExDir(uri, id, category, pkId);
                // The plain source file is deleted once the encrypted copy exists. The upload then
                // reads the encrypted file instead.
                File file = new File(uri.getPath());
                file.delete();
                uri = Uri.fromFile(new File(retPath));
                ZKAmazonS3Manager.getInstance().uploadFile(uri, id, category);
            }

                break;
        }
        
        
        return retPath;
        
    }

    /**
     * Writes the id into the profile row before copying, for the image and voice-mail categories
     * only. Thumbnail categories update no DAO row. Returns whatever copyFromOriginalAndEncrypt
     * returns for the copy into the category's encrypted folder.
     */
    private String storeOriginalFileInEncExDir(Uri photoStorageUri, String id, Category category, long pkId){
        File sourceFile = new File(photoStorageUri.getPath());
        File temDir = getTempDir(category);
        File encDir = getEncDir(category);
        switch(category){
            case ProfileImage:
                 ProfileDAO.getInstance().updateProfileImage(pkId, id);
                 break;
                 
             case ProfileVoiceMail:
                 ProfileDAO.getInstance().updateProfileVoiceMail(pkId, id);
                 break;
        }
        
        // Source is the file path string and destination is the file used for encryption
        return copyFromOriginalAndEncrypt(sourceFile, temDir, 
                encDir, id, ConstantUtil.CONTACT_IMAGE_KEY);
    }
    /**
     * Runs in two stages. The first call (isThumb false) crops the given path. Its callback calls
     * this method again with the cropped file and isThumb true. In that second stage, path holds
     * the first crop (the full image) and croppedImagePath holds the thumbnail.
     */
    private void cropProfileImage(final String path, final String fileName, final boolean isThumb, final String userId, final long pkId)
    {
        new ProfileImageCropper(new OnZKImageCompressListener() {

            @Override
            public void onCompressCompleted(int statusCode, String croppedImagePath){

                if(!isThumb)
                {
                    // Crop again to create the thumbnail
                    cropProfileImage(croppedImagePath, fileName, true, userId, pkId);
                    return;
                }
                
                String imagePath = path;
                String thumbnailImagePath = croppedImagePath;
                // Nothing is stored or uploaded unless the full image path, the file name and the
                // thumbnail path are all non-empty.
                if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(fileName)
                        && !TextUtils.isEmpty(thumbnailImagePath)) {
                    
                    final String id = fileName + ZKFileUtil
                            .getFileExtension(ZKAttachmentType.IMAGE);


                    // Source is the file path string and destination is the file used for
                    // encryption
                    
                    String retPath = storeOriginalFileInEncExDir(Uri.fromFile(new File(imagePath)),
                            id, Category.ProfileImage, pkId);

                    // The full image and the thumbnail are stored under the same id, which keeps
                    // them apart only because getEncDir maps the two categories to different
                    // folders.
                    String encryptedThumbnailPath = storeOriginalFileInEncExDir(Uri.fromFile(new File(thumbnailImagePath)),
                            id, Category.ProfileImageThumbnail, pkId);
                    
                    // Only the encrypted copies are kept. The plain crops are deleted after both
                    // have been stored.
                    new File(imagePath).delete();
                    new File(thumbnailImagePath).delete();
                    
                    long currentTime =  System.currentTimeMillis();
                    ContactImageQueueDAO.getInstance().insertOrUpdate(userId, retPath, currentTime, 1, 1);

                    // Uploads both encrypted files together, keyed by the bare file name without
                    // its extension.
                    ZKAmazonS3Manager.getInstance().uploadProfile(
                            Uri.fromFile(new File(retPath)),
                                    Uri.fromFile(new File(encryptedThumbnailPath)), fileName, userId);

                }
            }

            @Override
            public void onCompressFailed(int zalteriaErrorCode, int httpMimeTypeCode,
                    String displayString) {
            
            }
        }, path, isThumb, 0).cropImage();
    }
    

    /**
     * Accepts a bare file name or a path. For "a/b/x.jpg" only "x.jpg" is kept and written to the
     * profile row; a bare name is not written. Returns the decryptImage result, or the input
     * unchanged when it is null or empty.
     */
    public String setProfileImageUri(String imageName, long profilePkId) {
        
        String decryptedImageUri = imageName;
        if(!TextUtils.isEmpty(imageName)){
            String fileName = null;
            if (imageName.contains("/")) {
                fileName = imageName.substring((imageName.lastIndexOf("/") + 1));
                ProfileDAO.getInstance().updateProfileImage(profilePkId, fileName);
            } else {
                fileName = imageName;
            }
            
            decryptedImageUri = ProfileImageHandler.getInstance().decryptImage(fileName, ZKFileTransferManager.Category.ProfileImage);
        }
        return decryptedImageUri;
   
    }
    
    /**
     * Decrypts from the category's encrypted folder into its temp folder with the contact-image
     * key. The same folder mapping serves profile and contact images.
     */
    public String decryptImage(String imageName, Category category) {
    
        File tempFolder = getTempDir(category);
        File encFolder = getEncDir(category);
        return decryptFile(encFolder, tempFolder, imageName, ConstantUtil.CONTACT_IMAGE_KEY);
    }

    /**
     * Does the reverse of decryptImage. It seals the temp copy back into the encrypted folder of
     * the same category.
     */
    public String encryptFromTemp(String imageName, Category category) {

        return encryptFromTemp(getTempDir(category), getEncDir(category), imageName,
                ConstantUtil.CONTACT_IMAGE_KEY);
    }

    /**
     * Profile and contact images share the temp images folder, and both thumbnail categories share
     * the temp thumbnail folder. Any unlisted category falls back to the image folder.
     */
    public File getTempDir(Category category) {
        File dir;

        if (category == Category.ProfileImage || category == Category.ContactImage) {
    
            dir = new File(getEncTempProfileImageFolder());
            
        } else if (category == ZKFileTransferManager.Category.ProfileVoiceMail) {
      
            dir = new File(getEncTempProfileVoiceMailFolder());
            
        } else if (category == ZKFileTransferManager.Category.ProfileImageThumbnail || category == Category.ContactImageThumbnail) {
            
            dir = new File(getEncTempProfileThumbFolder());
            
        } else {
          
            dir = new File(getEncTempProfileImageFolder());

        }

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;

    }

    /**
     * Uses the same category mapping as getTempDir, applied to the encrypted storage root.
     */
    public File getEncDir(Category category) {
        File dir;

        if (category == Category.ProfileImage || category == Category.ContactImage) {

            dir = new File(getEncProfileImageFolder());

        } else if (category == ZKFileTransferManager.Category.ProfileVoiceMail) {

            dir = new File(getEncProfileVoiceMailFolder());

        } else if (category == ZKFileTransferManager.Category.ProfileImageThumbnail || category == Category.ContactImageThumbnail) {

            dir = new File(getEncProfileThumbFolder());

        } else {

            dir = new File(getEncProfileImageFolder());

        }

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;

    }

    /**
     * This returns null for contacts that are not Zalteria users, for an empty profile image, or for
     * a missing encrypted file. A background download starts only for the full image, never for
     * the thumbnail. The caller must close the returned stream.
     */
    public InputStream checkForZalteriaProfileImageAsStream(long mContactId, boolean thumbnail) {
    
        InputStream inputStream = null;
        if(ContactsZalteriaInfoCacher.isPeopleZalteriaUser(mContactId)){
            String profileImage = ZalteriaConnectionDAO.getInstance().getProfileImage(mContactId);
            if(!TextUtils.isEmpty(profileImage)){
                // The connection row stores the image name without extension, so the image
                // extension is appended to match the stored file names.
                String fileName = profileImage + ZKFileUtil.getFileExtension(ZKAttachmentType.IMAGE);
                File tempFaceDir = ProfileImageHandler.getInstance().getTempDir(thumbnail ? ZKFileTransferManager.Category.ContactImageThumbnail : ZKFileTransferManager.Category.ContactImage);
                File decFile = new File(tempFaceDir, fileName);
                // The plain temp copy is served first. Decryption is tried only when the temp copy
                // is missing and an encrypted copy exists.
                if(!decFile.exists()){
                    File encFaceDir = ProfileImageHandler.getInstance().getEncDir(thumbnail ? ZKFileTransferManager.Category.ContactImageThumbnail : ZKFileTransferManager.Category.ContactImage);
                    File file = new File(encFaceDir, fileName);
                    if(!file.exists()){
                        if(!thumbnail){
                            //Download the original image in background
                            ContactImageUtils.getInstance().downloadContactImageForContactId(mContactId);
                        }
                        return null;
                    }
                    // The return value is ignored. The stream is then opened on decFile, which is
                    // expected to be the file this decryption writes into the temp folder.
                    ProfileImageHandler.getInstance().decryptImage(fileName, thumbnail ? ZKFileTransferManager.Category.ContactImageThumbnail : ZKFileTransferManager.Category.ContactImage);
                }
                
                try {
                    inputStream = new FileInputStream(decFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    if(!thumbnail){
                        //Download the original image in background
                        ContactImageUtils.getInstance().downloadContactImageForContactId(mContactId);
                    }
                }
                
                
            }
        }
        return inputStream;
    }

    

    /**
     * Returns a path only when the decrypted temp copy already exists. In every other case it
     * starts the background variant with a null callback and returns null at once, so the caller
     * may get the path on a later call.
     */
    public String getContactAvatar(long mContactId, boolean thumbnail) {
        String profileImage = ZalteriaConnectionDAO.getInstance().getProfileImage(mContactId);
        if(TextUtils.isEmpty(profileImage)){
            return null;
        }
        File encFaceDir = ProfileImageHandler.getInstance().getEncDir(thumbnail ? ZKFileTransferManager.Category.ContactImageThumbnail : ZKFileTransferManager.Category.ContactImage);
        String fileName = profileImage + ZKFileUtil.getFileExtension(ZKAttachmentType.IMAGE);
        File file = new File(encFaceDir, fileName);
        if(file.exists()){
            File tempFaceDir = ProfileImageHandler.getInstance().getTempDir(thumbnail ? ZKFileTransferManager.Category.ContactImageThumbnail : ZKFileTransferManager.Category.ContactImage);
            File decFile = new File(tempFaceDir, fileName);
            if(decFile.exists()){
                return decFile.getAbsolutePath();
            }else{
                //Decrypt the image in background
                getContactAvatar((ZKCallBack<Bitmap>)null, mContactId, thumbnail);
            }
        }else{
            //Download the profile avatar in background
            getContactAvatar((ZKCallBack<Bitmap>)null, mContactId, thumbnail);
        }
        return null;
    }

    /**
     * Runs on a new thread named "Getting_Avatar". With a callback, the result is a bitmap from
     * ContactImageCache, or null when the contact has no image name. Without one, a ready avatar
     * is announced through ContactAvatarSyncListener instead.
     */
    public void getContactAvatar(final ZKCallBack<Bitmap> callback, final long mContactId, final boolean thumbnail) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String profileImage = ZalteriaConnectionDAO.getInstance().getProfileImage(mContactId);
                if(TextUtils.isEmpty(profileImage)){
                    if(callback != null){
                        callback.onResult(null);
                    }
                    return;
                }
                File encFaceDir = ProfileImageHandler.getInstance().getEncDir(thumbnail ? ZKFileTransferManager.Category.ContactImageThumbnail : ZKFileTransferManager.Category.ContactImage);
                String fileName = profileImage + ZKFileUtil.getFileExtension(ZKAttachmentType.IMAGE);
                File file = new File(encFaceDir, fileName);
                if(file.exists()){
                    File tempFaceDir = ProfileImageHandler.getInstance().getTempDir(thumbnail ? ZKFileTransferManager.Category.ContactImageThumbnail : ZKFileTransferManager.Category.ContactImage);
                    File decFile = new File(tempFaceDir, fileName);
                    // Decrypts only when no plain copy exists, so a decrypted file already present
                    // is reused as it is.
                    if(!decFile.exists()){
                        //Decrypt the file
                        ProfileImageHandler.getInstance().decryptImage(fileName, thumbnail ? ZKFileTransferManager.Category.ContactImageThumbnail : ZKFileTransferManager.Category.ContactImage);
                    }
                    if(callback != null) {
                        callback.onResult(ContactImageCache.getInstance().getContactImageAsBitmap(mContactId, thumbnail));
                    } else {
                        // Only the callback-less path reads the connection row, whose number
                        // identifies the contact to the sync listener.
                        FreephooConnection freeZalteriaConnection = ZalteriaConnectionDAO.getInstance().getFreeZalteriaConnection(mContactId);
                        ContactAvatarSyncListener.getInstance().onAvatarUpdateSuccess(freeZalteriaConnection.number, mContactId, thumbnail, decFile.getAbsolutePath());
                    }
                }else{
                    //Download the profile avatar
                    ContactImageUtils.getInstance().downloadContactThumbnailForContactId(callback, mContactId, thumbnail);
                }
                
            }
        }, "Getting_Avatar").start();
       
    }


    public void downloadContactImageForNumber(String number, String s3DownloadPath,
            boolean thumbnail, long timestamp) {

        // The local file name comes from the last segment of the original path, before the
        // thumbnail rewrite. The full image and the thumbnail therefore get the same name in their
        // separate temp folders.
        String tempImageName = s3DownloadPath.substring(s3DownloadPath.lastIndexOf("/") + 1);

        Category id = thumbnail ?  Category.ContactImageThumbnail: Category.ContactImage;
        if(thumbnail){
            // Thumbnails live at the same remote path with "Original" replaced by "Thumbnail". For
            // example, "x/Original/abc" becomes "x/Thumbnail/abc".
            s3DownloadPath = s3DownloadPath.replace("Original", "Thumbnail");
        }

        File dir = getTempDir(id);

        String filePath = dir.getAbsolutePath() + File.separator + tempImageName
                + ZKFileUtil.getFileExtension(ZKAttachmentType.IMAGE);

        // Records the download in the same queue table the upload path writes to, with 2 as the
        // fourth argument where the upload passes 1.
        ContactImageQueueDAO.getInstance().insertOrUpdate(number, s3DownloadPath, timestamp,
                2, 1);
      
        ZKAmazonS3Manager.getInstance().downloadFile(number, filePath, s3DownloadPath,
                ZKAttachmentType.IMAGE, id);

        //Find the contactId corresponding to the number and remove it from the bitmap cache (if cached already)
        List<ZKContact> contactsMatchingPhoneNumber = ZKContactsManagerImpl.getInstance().getContactsMatchingPhoneNumber("+" + number);
        if(contactsMatchingPhoneNumber != null && contactsMatchingPhoneNumber.size() > 0){
            ZKContact contact = contactsMatchingPhoneNumber.get(0);
            ContactImageCache.getInstance().removeBitmapFromCache(contact.getContactId());
        }

    }
}
