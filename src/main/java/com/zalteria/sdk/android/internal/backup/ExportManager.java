/*
 * Exports the active user's chats into one zip file and reports the zip's path, or an error
 * status, through the callback. It reads every chat through IMChatDAO, loads each chat's messages
 * in the requested time range and each message's statuses, and turns them into one JSON document.
 * Attachment files are handed to AttachmentMediaHandler and placed in "original" and "thumbnail"
 * subfolders of a working folder, according to the option set. It then writes the JSON file into
 * that folder, zips the folder (with AES if a password is given) and deletes the folder. All
 * validation and error returns that need no files run before any export folder is created.
 */
package com.zalteria.sdk.android.internal.backup;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.im.ZKMessageImpl;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.main.dao.UserDao;
import com.zalteria.sdk.android.internal.main.helper.LatestArchiveIdHelper;
import com.zalteria.sdk.android.internal.media.AttachmentMediaHandler;
import com.zalteria.sdk.android.internal.media.BaseMediaHandler;
import com.zalteria.sdk.android.model.ZKMessageStatusImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.TimeZone;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton; each caller gets the one shared instance through getInstance, and the
 * private constructor blocks other instances.
 */
public class ExportManager extends BackupBase {

    private static final String TAG = "ExportManager";
    private static final boolean DBG = false;

    /**
     * Holds the shared instance; it stays null until the first getInstance call.
     */
    private static ExportManager mInstance = null;

    public static ExportManager getInstance() {
        if (mInstance == null) {
            mInstance = new ExportManager();
        }
        return mInstance;
    }

    private ExportManager() {
    }

    /**
     * Reads every chat by moving the cursor to each position from 0 to getCount()-1 and converting
     * that row, then closes the cursor. A null cursor gives an empty list, which exportChats
     * reports as NoChatsToExport.
     */
    private ArrayList<ZKChatImpl> getChats() {
        Cursor cursor = IMChatDAO.getInstance().getAllChats();
        ArrayList<ZKChatImpl> chatList = new ArrayList<>();
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                ZKChatImpl chat = IMChatDAO.getInstance().readChatFromCursor(cursor);
                chatList.add(chat);
            }
            cursor.close();
        }
        return chatList;
    }

    /**
     * Builds "<user external base folder>/export" and asks ZKFileStorage to create it. exportChats
     * calls this twice, so the working folder and the zip both end up in this same folder.
     */
    private String getStorageFolder() {
        String storageFolder = ZKFileStorage.getUserExternalBaseFolder() + File.separator + "export";
        ZKFileStorage.createDir(storageFolder, true);
        return storageFolder;
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in UTC, e.g. 0 gives "1970-01-01
     * 00:00:00" on any device time zone. A new formatter is built on each call, so no formatter
     * state is shared between calls.
     */
    private String getUTCTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(time);
    }

    /**
     * An empty or null password gives an unencrypted zip, and a null option set means IncludeAll.
     * The range check runs only when toTime is positive, so from=5000,to=0 passes, while
     * from=5000,to=1000 fails with InvalidDateRange. Every error path that returns a status checks
     * for a null callback first.
     */
    public void exportChats(String password,EnumSet<ZKIMManager.ExportAttachmentOption> enumSet, long fromTime, long toTime, ZKCallbacks.ZKGenericStatusCallback<String, ZKIMManager.ZKExportStatus> callback) {
        if (toTime < fromTime && toTime > 0) {
            if (callback != null) {
                callback.onError(ZKIMManager.ZKExportStatus.InvalidDateRange, "From time should less than to time");
            }
            return;
        }

        // The DAO returns -1 when there is no active user; the export stops here before any folder
        // is created.
        long activeUserId = UserDao.getInstance().getActiveUserId();
        if (activeUserId == -1) {
            if (callback != null) {
                callback.onError(ZKIMManager.ZKExportStatus.ExportFailed, "Not able to get the active user");
            }
            return;
        }

        // An empty set is not replaced here; with it, no attachment branch below matches, so no
        // attachment files are exported.
        if (enumSet == null) {
            enumSet = EnumSet.of(ZKIMManager.ExportAttachmentOption.IncludeAll);
        }

        // Chats are loaded before any folders exist, so an empty list ends the export without
        // leaving files behind.
        ArrayList<ZKChatImpl> chats = getChats();
        if (chats.size() == 0) {
            if (callback != null) {
                callback.onError(ZKIMManager.ZKExportStatus.NoChatsToExport, "No chats to export");
            }
            return;
        }
        String phoneNumber = ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
        // The working folder is "+<phone>_<current millis>", so repeated exports do not share a
        // folder, while the JSON file inside is always "+<phone>.json". The zip gets the same base
        // name plus ".zip", next to the folder.
        String foldername = "+" + phoneNumber + "_" + System.currentTimeMillis();
        String jsonFileName = "+" + phoneNumber + ".json";
        File path = new File(getStorageFolder(), foldername);
        File out = new File(getStorageFolder(), foldername + ".zip");
        ZKFileStorage.createDir(path.getAbsolutePath(), false);


        // Layout of the working folder: the JSON file, "original" for full attachment files and
        // "thumbnail" for image and video thumbnails.
        File jsonFile = new File(path, jsonFileName);
        File originalFolder = new File(path, "original");
        File thumbnailFolder = new File(path, "thumbnail");
        ZKFileStorage.createDir(originalFolder.getAbsolutePath(), false);
        ZKFileStorage.createDir(thumbnailFolder.getAbsolutePath(), false);

        JSONArray array = new JSONArray();

        File finalOut = out;
        long finalActiveUserId = activeUserId;
        String finalPhoneNumber = phoneNumber;
        File finalPath = path;
        EnumSet<ZKIMManager.ExportAttachmentOption> exportOptions = enumSet;
        long finalFromTime = fromTime;
        long finalToTime = toTime;
        try {


            // Each non-null chat becomes one JSON object in the "chats" array; null entries are
            // skipped.
            for(int i = 0; i< chats.size(); i++){
                ZKChatImpl chat = chats.get(i);
                if(chat != null){
                    JSONObject object = new JSONObject();
                    JSONArray participantArray = new JSONArray();
                    // Each participant is recorded as its mobile number plus its affiliation
                    // ordinal. The array is used only for group chats further down.
                    if(chat.getParticipants()!= null){
                        for(int j = 0; j < chat.getParticipants().size(); j++){
                            ZKParticipant zkParticipant = chat.getParticipants().get(j);
                            JSONObject participantObj = new JSONObject();
                            participantObj.put("id",zkParticipant.getMobileNumber());
                            participantObj.put("role",zkParticipant.getAffiliation().ordinal());
                            participantArray.put(participantObj);
                        }
                    }

                    // Messages are fetched per chat, limited by the time range and the active
                    // user.
                    List<ZKMessageImpl> messages = IMMessageDAO.getInstance().getAllMessageInListByChatId(chat.getId(),finalFromTime,finalToTime, finalActiveUserId);
                    JSONArray messagesArray = new JSONArray();
                    JSONArray msgStatusArray;
                    if (messages != null && messages.size() > 0) {
                        for (int j = 0; j < messages.size(); j++) {
                            ZKMessageImpl message = messages.get(j);
                            // Each message's status entries become its "msgStatus" array. A null
                            // status list leaves an empty array, so the key is still written.
                            ArrayList<ZKMessageStatusImpl> messageStatusImpls = IMMessageStatusDAO.getInstance().getStatusForMessageId(message.getMessageId(), finalActiveUserId);
                            msgStatusArray = new JSONArray();
                            if (messageStatusImpls != null) {
                                for (int k = 0; k < messageStatusImpls.size(); k++) {
                                    ZKMessageStatusImpl msgStatus = messageStatusImpls.get(k);
                                    JSONObject msgStatusObj = new JSONObject();
                                    msgStatusObj.put("archiveId", msgStatus.getArchiveId());
                                    // Enum values are written as ordinals here and below, so
                                    // reordering those enums changes the numbers in new exports.
                                    msgStatusObj.put("state", msgStatus.getMessageState().ordinal());
                                    if(msgStatus.getSender()!=null){
                                        // Sender is written only when present, so status entries
                                        // may lack this key.
                                        msgStatusObj.put("sender", msgStatus.getSender().getMobileNumber());
                                    }
                                    msgStatusObj.put("stateTS",getUTCTime(msgStatus.getTimestamp()));
                                    msgStatusArray.put(msgStatusObj);
                                }
                            }
                            JSONObject messagejsonObj = new JSONObject();
                            if(message.getSender()!=null){
                                messagejsonObj.put("sender",message.getSender().getMobileNumber());
                            }
                            // Timestamps are written as UTC strings from getUTCTime, not as raw
                            // milliseconds.
                            messagejsonObj.put("createdAt", getUTCTime(message.getCreationTimestamp()));
                            messagejsonObj.put("messageType", getExportAttachmentType(message.getAttachmentType()));
                            messagejsonObj.put("msgID", message.getMessageId());
                            messagejsonObj.put("archiveId", message.getArchiveId());
                            messagejsonObj.put("body", message.getBody());
                            messagejsonObj.put("senderType", message.getSenderType().ordinal());
                            messagejsonObj.put("state", message.getState().ordinal());
                            messagejsonObj.put("msgStatus", msgStatusArray);
                            messagejsonObj.put("editState", message.getMessageContentState().ordinal());

                            // These optional fields are written only when their value is positive;
                            // a zero or negative value leaves the key out entirely.
                            if (message.getValidityTimestamp() > 0) {
                                messagejsonObj.put("validTS", getUTCTime(message.getValidityTimestamp()));
                            }
                            if (message.getValidFor() > 0) {
                                messagejsonObj.put("validFor", message.getValidFor());
                            }
                            if (message.getExpiryTimestamp() > 0) {
                                messagejsonObj.put("expireTS", getUTCTime(message.getExpiryTimestamp()));
                            }
                            if(message.getReadBeginTimestamp() > 0){
                                messagejsonObj.put("readAt", getUTCTime(message.getReadBeginTimestamp()));
                            }
                            if(message.getDeliveryTimestamp() > 0) {
                                messagejsonObj.put("deliveredAt", getUTCTime(message.getDeliveryTimestamp()));
                            }
                            messagejsonObj.put("customField", message.getCustomField1());

                            // Attachments

                            if (message.getAttachmentType() != ZKMessage.ZKAttachmentType.NONE && message.getAttachmentType() != ZKMessage.ZKAttachmentType.LOCATION) {
                                messagejsonObj.put("encryption", message.getEncryptionAlgorithmName());
                                messagejsonObj.put("attachmentName", message.getAttachmentName());
                                // IncludeNothing takes precedence: if it is in the set, no file is
                                // exported, even when other options are also present.
                                if (exportOptions.contains(ZKIMManager.ExportAttachmentOption.IncludeNothing)) {
                                    // Do nothing

                                } else {
                                    // IncludeAll exports the original file for every attachment
                                    // type and also the thumbnail for IMAGE and VIDEO; the other
                                    // type options are then not checked.
                                    if (exportOptions.contains(ZKIMManager.ExportAttachmentOption.IncludeAll)) {
                                        AttachmentMediaHandler.getInstance().moveEncFileToPath(message.getMessageId(), originalFolder.getPath(), message.getAttachmentType(), false);
                                        if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.IMAGE || message.getAttachmentType() == ZKMessage.ZKAttachmentType.VIDEO) {
                                            AttachmentMediaHandler.getInstance().moveEncFileToPath(message.getMessageId(), thumbnailFolder.getPath(), message.getAttachmentType(), true);
                                        }
                                    } else if ((exportOptions.contains(ZKIMManager.ExportAttachmentOption.IncludeImages) && message.getAttachmentType() == ZKMessage.ZKAttachmentType.IMAGE) ||
                                            (exportOptions.contains(ZKIMManager.ExportAttachmentOption.IncludeAudios) && message.getAttachmentType() == ZKMessage.ZKAttachmentType.AUDIO) ||
                                            (exportOptions.contains(ZKIMManager.ExportAttachmentOption.IncludeVideos) && message.getAttachmentType() == ZKMessage.ZKAttachmentType.VIDEO) ||
                                            (exportOptions.contains(ZKIMManager.ExportAttachmentOption.IncludeContacts) && message.getAttachmentType() == ZKMessage.ZKAttachmentType.CONTACT) ||
                                            (exportOptions.contains(ZKIMManager.ExportAttachmentOption.IncludeFiles) && message.getAttachmentType() == ZKMessage.ZKAttachmentType.FILE)) {
                                        // Here the original file is exported only when its type
                                        // matches one of the chosen type options, e.g.
                                        // {IncludeImages} exports an IMAGE original but skips an
                                        // AUDIO one.
                                        AttachmentMediaHandler.getInstance().moveEncFileToPath(message.getMessageId(), originalFolder.getPath(), message.getAttachmentType(), false);
                                    }
                                    // Thumbnails are decided separately from originals, so
                                    // {IncludeThumbnails} alone with a VIDEO message exports only
                                    // the thumbnail, and {IncludeImages, IncludeThumbnails} with
                                    // an IMAGE message exports both files.
                                    if ((exportOptions.contains(ZKIMManager.ExportAttachmentOption.IncludeThumbnails) && message.getAttachmentType() == ZKMessage.ZKAttachmentType.IMAGE) || (exportOptions.contains(ZKIMManager.ExportAttachmentOption.IncludeThumbnails) && message.getAttachmentType() == ZKMessage.ZKAttachmentType.VIDEO)) {
                                        AttachmentMediaHandler.getInstance().moveEncFileToPath(message.getMessageId(), thumbnailFolder.getPath(), message.getAttachmentType(), true);
                                    }
                                }


                            } else {
                                // A location message has no file; its coordinates and accuracies
                                // go into a nested "location" object instead.
                                if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.LOCATION) {
                                    JSONObject locationObj = new JSONObject();
                                    locationObj.put("latitude", message.getLatitude());
                                    locationObj.put("longitude", message.getLongitude());
                                    locationObj.put("altitude", message.getAltitude());
                                    locationObj.put("accuracyH", message.getAccuracy());
                                    locationObj.put("accuracyV", message.getVerticalAccuracy());
                                    messagejsonObj.put("location", locationObj);
                                }
                            }
                            messagesArray.put(messagejsonObj);
                        }
                    }

                    // Chat-level fields are added after the messages array is built; isGroupChat
                    // is written as 1 or 0 rather than a boolean.
                    object.put("chatID",chat.getChatId());
                    object.put("chatType",chat.getChatType().ordinal());
                    object.put("isGroupChat",chat.isGroupChat()? 1: 0);
                    object.put("messages",messagesArray);
                    object.put("chatState",chat.getChatState().ordinal());
                    // lastMsgTS is left out when the chat has no positive last-message time.
                    if (chat.getLastMsgTS() > 0) {
                        object.put("lastMsgTS", getUTCTime(chat.getLastMsgTS()));
                    }
                    object.put("lastMsgSender",chat.getLastMsgSender());
                    object.put("lastMessageTime",chat.getLastMsgBody());
                    object.put("profileId", chat.getProfileId());

                    // Only group chats get "groupInfo". Avatar and thumbnail are added only when
                    // the server avatar URL is non-empty; the thumbnail is that URL prefixed with
                    // the chat-avatar thumbnail path.
                    if (chat.isGroupChat()) {
                        JSONObject groupInfo = new JSONObject();
                        groupInfo.put("description", chat.getGroupChatDescription());
                        groupInfo.put("name", chat.chatName());
                        String chatAvatarPath = IMChatDAO.getInstance().getServerAvatarUrl(chat.getChatID());
                        if (!TextUtils.isEmpty(chatAvatarPath)) {
                            groupInfo.put("avatar", chatAvatarPath);
                            groupInfo.put("thumbnail", BaseMediaHandler.getThumbnailChatAvatarPath() + chatAvatarPath);
                        }
                        object.put("groupInfo", groupInfo);
                    }

                    // The "participants" key differs by chat type: for group chats it is the array
                    // of number and role objects, and for other chats it is the first
                    // participant's number as a plain string. It is left out when there are no
                    // participants.
                    if(chat.isGroupChat()){
                        object.put("participants",participantArray);
                    }else{
                        if(chat.getParticipants()!=null && chat.getParticipants().size() >0){
                            object.put("participants",chat.getParticipants().get(0).getMobileNumber());
                        }
                    }

                    array.put(object);
                }
            }

            // The document root is {"archive": {...}}. A JSONException while filling it is only
            // printed, and the export goes on with whatever was added.
            JSONObject rootObject = new JSONObject();
            try {
                JSONObject Archive = new JSONObject();
                Archive.put("owner", "+" + finalPhoneNumber);
                Archive.put("archivedAt", getUTCTime(System.currentTimeMillis()));
                Archive.put("chats",array);
                Archive.put("vendor", WebApiClientV2.getDomainName());
                Archive.put("userId",SettingsManager.getInstance().getUserContainer().getCustomerId());
                Archive.put("archiveID", LatestArchiveIdHelper.readLatestArchiveId());
                rootObject.put("archive", Archive);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The finally block flushes and closes the writer whether or not the write succeeded,
            // so the file handle is released before zipping.
            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(jsonFile);
                fileWriter.write(rootObject.toString());
            } catch (IOException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(ZKIMManager.ZKExportStatus.ExportFailed, "Export failed");
                    return;
                }
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.flush();
                        fileWriter.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Deflate at normal level is always used; encryption settings are added only when a
            // password is given.
            final ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
            zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
            ZipFile zipFile = new ZipFile(finalOut);
            if (!TextUtils.isEmpty(password)) {
                // Encrypt the archive with AES-256 when a password is given
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(EncryptionMethod.AES);
                zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                zipFile.setPassword(password.toCharArray());
            }
            // The working folder is normally a directory, so addFolder runs; the isFile branch
            // covers a plain file at that path.
            File file = new File(finalPath.getAbsolutePath());
            if (file.isFile()) {
                zipFile.addFile(file, zipParameters);
            } else if (file.isDirectory()) {
                zipFile.addFolder(file, zipParameters);
            }
            // The working folder is deleted after zipping, so only the zip stays in the export
            // folder. On success the callback gets the zip's absolute path, and the return skips
            // the error report below.
            FileUtils.deleteFile(finalPath.getAbsolutePath());
            if (callback != null) {
                callback.onSuccess(finalOut.getAbsolutePath());
            }
            return;
        }catch (JSONException e){
            e.printStackTrace();
        }catch (ZipException e){
            e.printStackTrace();
        }

        // Reached only after one of the caught exceptions above, since the success path has
        // already returned.
        if (callback != null) {
            callback.onError(ZKIMManager.ZKExportStatus.ExportFailed, "Export failed");
        }
    }
}
