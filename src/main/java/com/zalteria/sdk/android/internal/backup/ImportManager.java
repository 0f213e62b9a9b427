/*
 * Restores chats from a zip archive into the local database and the encrypted media folders.
 * importChats extracts the zip into a scratch "import" folder, then importJsonFile hands the first
 * JSON file to importData. importData checks that the archive belongs to this vendor and user
 * before importChats(JSONArray, boolean) creates missing chats and addMessagesForChat bulk-inserts
 * messages and their status entries. While messages are read, two static maps record each
 * message's attachment type and the MD5 of its ID, and importMedia then uses them to match
 * thumbnail and original files, named by that MD5, to their messages. The outcome is reported
 * through the listener as one ZKImportStatus, and the scratch folder is cleared before extraction
 * and after a successful run.
 */
package com.zalteria.sdk.android.internal.backup;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.im.ZKArchiveMessage;
import com.zalteria.sdk.android.internal.im.ZKIMProcessHandler;
import com.zalteria.sdk.android.internal.im.ZKMessageStatusHandler;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.main.helper.LatestArchiveIdHelper;
import com.zalteria.sdk.android.internal.media.AttachmentMediaHandler;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportManager extends BackupBase {
    private static final String TAG = ImportManager.class.getSimpleName();
    private static final boolean DBG = false;
    private static ImportManager mInstance = null;
    /**
     * Maps message ID to attachment type. addMessagesForChat fills it for every parsed message,
     * new or already stored, and the media import reads it to avoid a database lookup. The map is
     * static, so its entries remain from one import call to the next.
     */
    private static HashMap<String, ZKMessage.ZKAttachmentType> messageAttachmentTypeCache = new HashMap<>();
    /**
     * Maps the MD5 of a message ID back to that ID. Media files in the archive are named by this
     * hash, so a file with no entry here cannot be tied to its message.
     */
    private static HashMap<String, String> messageMessageMd5Cache = new HashMap<>();

    private ImportManager() {
    }

    /**
     * Lazily creates the single shared instance on the first call.
     */
    public static ImportManager getInstance() {
        if (mInstance == null) {
            mInstance = new ImportManager();
        }
        return mInstance;
    }

    /**
     * Returns the scratch folder under the user's external base folder and creates it on each
     * call. This lets importChats delete the folder and then call this again to get a fresh, empty
     * folder for extraction.
     */
    private String getStorageFolder() {
        String zipStorageFolder = ZKFileStorage.getUserExternalBaseFolder() + File.separator + "import";
        ZKFileStorage.createDir(zipStorageFolder, false);
        return zipStorageFolder;
    }

    /**
     * Checks only that the path is non-empty and ends in lowercase ".zip". A name such as
     * backup.ZIP is rejected as NotValidFile before the zip is opened.
     */
    public void importChats(String file, String encPassword, ZKCallbacks.ZKCallBack<ZKIMManager.ZKImportStatus> listener) {
        if (TextUtils.isEmpty(file) || !file.endsWith(".zip")) {
            if (listener != null) listener.onResult(ZKIMManager.ZKImportStatus.NotValidFile);
            return;
        }
        // Clears the results of any earlier import so that the first entry listed after extraction
        // comes from this archive.
        FileUtils.deleteFile(getStorageFolder());
        try {
            ZipFile zipFile = new ZipFile(file);
            // if it is encrypted file and encPassword has some value then we can extract in zip.extractAll(zipDestination) this format.
            if (zipFile.isEncrypted() && !TextUtils.isEmpty(encPassword)) {
                zipFile.setPassword(encPassword.toCharArray());
            }
            // If the zip is encrypted and the password is empty, no password is set, so extraction
            // throws ZipException and the caller gets NotValidFile.
            zipFile.extractAll(getStorageFolder());
            File extractedFileDir = new File(getStorageFolder());
            File[] dirList = extractedFileDir.listFiles();
            if (dirList != null && dirList.length > 0) {
                // The zip is expected to hold one top-level folder whose children are the JSON
                // file and the thumbnail and original media folders. If extraction yields nothing,
                // no data is imported, yet the run still ends in ImportSuccess.
                File contents = dirList[0];
                File[] list = contents.listFiles();
                if (list != null && list.length > 0) {
                    // JSON runs before media because it fills the two static maps that importMedia
                    // needs to match files to messages. On false, the listener has already been
                    // told why.
                    if (!importJsonFile(list, listener)) {
                        return;
                    }
                    importMedia(list);
                }
            }
        } catch (ZipException e) {
            e.printStackTrace();
            if (listener != null) listener.onResult(ZKIMManager.ZKImportStatus.NotValidFile);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) listener.onResult(ZKIMManager.ZKImportStatus.ImportFailed);
            return;
        }
        FileUtils.deleteFile(getStorageFolder());
        if (listener != null) listener.onResult(ZKIMManager.ZKImportStatus.ImportSuccess);
    }

    /**
     * @return true if need to proceed else false.
     */
    private boolean importJsonFile(File[] files, ZKCallbacks.ZKCallBack<ZKIMManager.ZKImportStatus> listener) {
        boolean successful = false;
        boolean isJsonFileExists = false;
        for (int i = 0; i < files.length; i++) {
            final File file = files[i];
            if (file == null || TextUtils.isEmpty(file.getName()) || !file.getName().contains(".json")) {
                continue;
            }
            isJsonFileExists = true;
            successful = importData(file, listener);
            break;
        }
        if (!successful && !isJsonFileExists) {
            if (listener != null) listener.onResult(ZKIMManager.ZKImportStatus.ImportFailed);
        }
        return successful;
    }

    /**
     * Only entries named thumbnail or original, in any letter case, are processed. The JSON file
     * and anything else are ignored.
     */
    private void importMedia(File[] list) {
        for (int i = 0; i < list.length; i++) {
            File folder = list[i];
            if (folder == null || TextUtils.isEmpty(folder.getName())) {
                continue;
            }

            if (folder.getName().equalsIgnoreCase("thumbnail")) {
                importThumbnail(folder);
            } else if (folder.getName().equalsIgnoreCase("original")) {
                importOriginal(folder);
            }
        }
    }

    /**
     * Each file name is taken as the MD5 of a message ID, and files with no matching message in
     * the map are skipped. Only image and video thumbnails are moved, with the last argument true,
     * where importOriginal passes false. A file whose message has any other type stays behind and
     * is deleted with the scratch folder.
     */
    private void importThumbnail(File folder) {
        if (!hasFilesInside(folder)) {
            return;
        }

        File[] images = folder.listFiles();
        for (int j = 0; j < images.length; j++) {
            File md5Image = images[j];
            if (md5Image != null) {
                String md5Str = md5Image.getName();
                String messageId = messageMessageMd5Cache.get(md5Str);
                if (!TextUtils.isEmpty(messageId)) {
                    ZKMessage.ZKAttachmentType type = messageAttachmentTypeCache.get(messageId);
                    // Falls back to the attachment type stored with the message in the database
                    // when the map holds none.
                    if (type == null) {
                        type = IMMessageDAO.getInstance().getAttachmentTypeByMessageId(messageId);
                    }
                    if (type != null) {
                        if (type == ZKMessage.ZKAttachmentType.IMAGE ||
                                type == ZKMessage.ZKAttachmentType.VIDEO) {
                            // create folder in enc folder / copy from zip to enc folder.
                            AttachmentMediaHandler.getInstance().moveFileToEncFolders(messageId, md5Image, type, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves each original file whose message has a real attachment, meaning any type other than
     * NONE or LOCATION. The file is matched to its message the same way importThumbnail matches
     * thumbnails, through the MD5 map.
     */
    private void importOriginal(File folder) {
        if (!hasFilesInside(folder)) {
            return;
        }

        File[] images = folder.listFiles();
        for (int j = 0; j < images.length; j++) {
            File md5Image = images[j];
            if (md5Image != null) {
                String md5Str = md5Image.getName();
                String messageId = messageMessageMd5Cache.get(md5Str);
                ZKMessage.ZKAttachmentType type = messageAttachmentTypeCache.get(messageId);
                if (type == null) {
                    type = IMMessageDAO.getInstance().getAttachmentTypeByMessageId(messageId);
                }
                if (type != null && type != ZKMessage.ZKAttachmentType.NONE && type != ZKMessage.ZKAttachmentType.LOCATION) {
                    AttachmentMediaHandler.getInstance().moveFileToEncFolders(messageId, md5Image, type, false);
                }
            }
        }
    }

    /**
     * Returns false for null, a plain file, a directory that cannot be listed (listFiles returns
     * null) or an empty directory. Both media methods rely on this before iterating listFiles.
     */
    private boolean hasFilesInside(File folder) {
        if (folder == null) {
            return false;
        }

        if (!folder.isDirectory()) {
            return false;
        }

        File[] images = folder.listFiles();

        if (images == null || images.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * Validates the archive header and then imports its chats. It returns true only after the
     * chats array was processed, and it reports a status through the listener before each false
     * return.
     */
    private boolean importData(File file, ZKCallbacks.ZKCallBack<ZKIMManager.ZKImportStatus> listener) {
        StringBuilder data = FileUtils.readFile(file.getAbsolutePath(), "UTF-8");
        // The owner field holds the phone number with a leading plus, so it is compared against
        // the registered number with "+" prepended, ignoring case.
        final String phone = "+" + ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
        final String vendor = WebApiClientV2.getDomainName();
        try {
            JSONObject obj = new JSONObject(data.toString());
            JSONObject rootObj = obj.optJSONObject("archive");
            if (rootObj != null) {
                String owner = rootObj.optString("owner");
                String vendor_name = rootObj.optString("vendor");
                String userId = rootObj.optString("userId");
                // The vendor check runs first. An archive from another vendor, or one where either
                // vendor name is blank, is NotValidFile rather than NotRelatedToPresentUser.
                if (TextUtils.isEmpty(vendor_name)
                        || TextUtils.isEmpty(vendor)
                        || !vendor.equalsIgnoreCase(vendor_name)) {
                    if (listener != null)
                        listener.onResult(ZKIMManager.ZKImportStatus.NotValidFile);
                    return false;
                }
                // Both the owner phone and the userId must match the signed-in account, with
                // userId compared against the stored customer ID. A mismatch in either field
                // yields NotRelatedToPresentUser.
                if (TextUtils.isEmpty(owner)
                        || !phone.equalsIgnoreCase(owner)
                        || TextUtils.isEmpty(userId)
                        || !userId.equalsIgnoreCase(SettingsManager.getInstance().getCustomerId())) {
                    if (listener != null)
                        listener.onResult(ZKIMManager.ZKImportStatus.NotRelatedToPresentUser);
                    return false;
                }
            } else {
                if (listener != null) listener.onResult(ZKIMManager.ZKImportStatus.NotValidFile);
                return false;
            }
            JSONArray chats = rootObj.optJSONArray("chats");
            if (chats != null) {
                String archiveId = rootObj.optString("archiveID");
                // isLatest is computed before updateArchiveIdIfNeeded runs, so it reflects the
                // previously stored archive ID. A blank archiveID is still passed to the check but
                // is never stored.
                boolean isLatest = LatestArchiveIdHelper.isArchiveLatest(archiveId);
                importChats(chats, isLatest);
                if (!TextUtils.isEmpty(archiveId)) {
                    LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveId);
                }
            } else {
                // A header without a chats array is NoChatsToImport. An empty array is processed
                // as a normal import and returns true.
                if (listener != null) listener.onResult(ZKIMManager.ZKImportStatus.NoChatsToImport);
                return false;
            }
        } catch (JSONException e) {
            if (listener != null) listener.onResult(ZKIMManager.ZKImportStatus.NotValidFile);
            return false;
        }
        return true;
    }

    /**
     * For each chat with at least one message, finds its local row by chat ID, profile and type,
     * creates the chat when none exists, then adds the chat's messages. Chats without messages are
     * skipped entirely, so they are neither created nor updated.
     */
    private void importChats(JSONArray chats, boolean isLatest) {
        for (int i = 0; i < chats.length(); i++) {
            JSONObject json = chats.optJSONObject(i);
            if (json == null)
                continue;
            String chatId = json.optString("chatID");
            JSONArray messages = json.optJSONArray("messages");
            if (messages == null || messages.length() == 0) {
                continue;
            }

            int chatType = json.optInt("chatType");
            String profileId = json.optString("profileId");
            int isGroupChat = json.optInt("isGroupChat");
            int chatState = json.optInt("chatState");
            // chatType is used as an index into ZKChatType.values(), so it must be a valid
            // ordinal. An out-of-range value throws, and importChats reports the whole import as
            // ImportFailed.
            long row_id = IMChatDAO.getInstance().getChatId(chatId, profileId, ZKChat.ZKChatType.values()[chatType]);
            if (row_id < 0) {
                // A new group chat needs a participants array, and without one the chat is
                // skipped. The group is created with an empty participant string, and each member
                // is then added with its id and role.
                if (isGroupChat == 1) {
                        JSONArray participants = json.optJSONArray("participants");
                        if (participants == null) {
                            continue;
                        }

                        row_id = IMChatDAO.getInstance().createChat("", chatId, "",
                                true, chatState, chatType, profileId, ZKChat.ZKChatFetchingState.Ready.ordinal(), 0);

                        for (int j = 0; j < participants.length(); j++) {
                            JSONObject obj = participants.optJSONObject(j);
                            String participantId = obj.optString("id");
                            int role = obj.optInt("role");
                            IMChatDAO.getInstance().addParticipant(chatId, participantId, role);
                        }

                } else {
                    // For a one-to-one chat, participants is a plain string stored on the chat row
                    // itself.
                    String participants = json.optString("participants");
                    row_id =  IMChatDAO.getInstance().createChat(participants, chatId, "",
                            false, chatState, chatType, profileId, ZKChat.ZKChatFetchingState.Ready.ordinal(), 0);
                }

            }

            // Creation can still fail, in which case the chat and all its messages are skipped.
            if (row_id < 0) {
                continue;
            }

            // Group name, description and avatar are applied only from the newest archive, so
            // restoring an older backup does not replace them. Blank values leave the existing
            // ones unchanged.
            if (isGroupChat == 1 && isLatest) {
                JSONObject groupInfo = json.optJSONObject("groupInfo");
                if (groupInfo != null) {
                    String name = groupInfo.optString("name");
                    String description = groupInfo.optString("description");
                    String avatarUrl = groupInfo.optString("avatar");
                    if (!TextUtils.isEmpty(name)) {
                        IMChatDAO.getInstance().updateChatNameLocally(row_id, name);
                    }
                    if (!TextUtils.isEmpty(description)) {
                        IMChatDAO.getInstance().updateChatDescription(chatId, description);
                    }
                    if (!TextUtils.isEmpty(avatarUrl)) {
                        IMChatDAO.getInstance().updateAvatarUrl(chatId, avatarUrl, avatarUrl);
                    }
                }
            }
            addMessagesForChat(row_id, messages, isGroupChat, isLatest);
        }

        // When no chat still awaits reinstallation and IM initialization is flagged as in
        // progress, the flag is reset to not started.
        ZKChat chat = IMChatDAO.getInstance().getChatWhichHasNotCompletedReInstallation();
        if (chat == null && ZKIMProcessHandler.getInstance().isIMInitializationInProgress()) {
            ZKIMProcessHandler.getInstance().markIMInitializationAsStarted(false);
        }
    }

    /**
     * Splits the archive's messages into three batches. New messages and their statuses are
     * inserted. For messages already stored, matched by msgID or by archiveId, the state is
     * updated and only missing statuses are collected, and only when the archive is the latest.
     * For example, with isLatest false a re-imported message changes nothing in the database.
     */
    private void addMessagesForChat(long chatRowId, JSONArray messages, int isGroupChat, boolean isLatest) {
        ArrayList<ZKArchiveMessage> archiveMessages = new ArrayList<>();
        ArrayList<ZKMessageStatusHandler> statusHandlers = new ArrayList<>();
        ArrayList<ZKMessageStatusHandler> updateStatusHandlers = new ArrayList<>();
        if (messages != null && messages.length() > 0) {
            for (int k = 0; k < messages.length(); k++) {
                JSONObject msg = messages.optJSONObject(k);
                if (msg == null) {
                    continue;
                }

                try {
                    final String msgId = msg.optString("msgID");
                    final ZKMessage.ZKAttachmentType attachmentType = getImportAttachmentType(msg.optInt("messageType"));
                    final int state = msg.optInt("state");
                    // Both maps are filled before the duplicate checks, so media files of messages
                    // already stored are still matched in importMedia.
                    messageAttachmentTypeCache.put(msgId, attachmentType);
                    messageMessageMd5Cache.put(SimpleCrypto.md5(msgId), msgId);
                    long createdAtUTC = getUTCTime(msg.optString("createdAt"));

                    if (IMMessageDAO.getInstance().isAlreadyExists(msgId)) {
                        if (isLatest) {
                            // From the latest archive, the stored state is overwritten. A status
                            // entry is queued only if no row already has the same message, sender
                            // and state, so repeating an import adds no duplicate statuses.
                            IMMessageDAO.getInstance().updateMessage(msgId, state);
                            JSONArray statusHandlersArray = msg.optJSONArray("msgStatus");
                            if (statusHandlersArray != null) {
                                for (int i = 0; i < statusHandlersArray.length(); i++) {
                                    JSONObject statusHandler = statusHandlersArray.optJSONObject(i);
                                    if (statusHandler != null) {
                                        String archiveId = statusHandler.optString("archiveId");
                                        int statusState = statusHandler.optInt("state");
                                        String sender = statusHandler.optString("sender");
                                        String stateTs = statusHandler.optString("stateTS");
                                        if (!IMMessageStatusDAO.getInstance().isStateAlreadyExists(msgId, sender, statusState)) {
                                            stateTs = String.valueOf(getUTCTime(stateTs));
                                            updateStatusHandlers.add(new ZKMessageStatusHandler(msgId, archiveId, sender, statusState, stateTs));
                                        }
                                    }
                                }
                            }
                        }
                        continue;
                    }

                    String archiveId = msg.optString("archiveId");
                    // A message that is stored under the same server archiveId, though not found
                    // by msgID, is treated as already present and handled like the branch above.
                    if (!TextUtils.isEmpty(archiveId) && IMMessageDAO.getInstance().getPKIdUsingArchiveId(archiveId) >= 0) {
                        if (isLatest) {
                            IMMessageDAO.getInstance().updateMessage(msgId, state);
                            JSONArray statusHandlersArray = msg.optJSONArray("msgStatus");
                            if (statusHandlersArray != null) {
                                for (int i = 0; i < statusHandlersArray.length(); i++) {
                                    JSONObject statusHandler = statusHandlersArray.optJSONObject(i);
                                    if (statusHandler != null) {
                                        String statusArchiveId = statusHandler.optString("archiveId");
                                        int statusState = statusHandler.optInt("state");
                                        String sender = statusHandler.optString("sender");
                                        String stateTs = statusHandler.optString("stateTS");
                                        if (!IMMessageStatusDAO.getInstance().isStateAlreadyExists(msgId, sender, statusState)) {
                                            stateTs = String.valueOf(getUTCTime(stateTs));
                                            updateStatusHandlers.add(new ZKMessageStatusHandler(msgId, statusArchiveId, sender, statusState, stateTs));
                                        }
                                    }
                                }
                            }
                        }
                        continue;
                    }

                    double latitude = 0d;
                    double longitude = 0d;
                    double altitude = 0d;
                    double accuracyH = 0d;
                    double accuracyV = 0d;
                    // Without a location object, all five values stay 0. With one, any missing
                    // field becomes NaN, which is what org.json's optDouble returns for absent
                    // keys.
                    JSONObject lastLocation = msg.optJSONObject("location");
                    if (lastLocation != null) {
                        latitude = lastLocation.optDouble("latitude");
                        longitude = lastLocation.optDouble("longitude");
                        altitude = lastLocation.optDouble("altitude");
                        accuracyH = lastLocation.optDouble("accuracyH");
                        accuracyV = lastLocation.optDouble("accuracyV");
                    }

                    final String sender = msg.optString("sender");
                    String expireTS = msg.optString("expireTS");
                    // Empty expiry or validity text means 0 without a parse attempt. Non-empty but
                    // malformed text also ends as 0 through getUTCTime.
                    long expireAt = TextUtils.isEmpty(expireTS) ? 0 : getUTCTime(expireTS);

                    String validTS = msg.optString("validTS");
                    long validAt = TextUtils.isEmpty(validTS) ? 0 : getUTCTime(validTS);

                    String encryption = msg.optString("encryption");
                    String attachmentName = msg.optString("attachmentName");
                    String fileNameFromAttachmentServer = msg.optString("customField");

                    String body = msg.optString("body");
                    int senderType = msg.optInt("senderType");

                    // A missing validFor becomes -1, which keeps it distinct from an explicit 0.
                    int validForSeconds = msg.optInt("validFor", -1);
                    String deliveredAt = msg.optString("deliveredAt");
                    long deliveredAtUTC = 0;
                    if (!TextUtils.isEmpty(deliveredAt)) {
                        deliveredAtUTC = getUTCTime(deliveredAt);
                    }

                    String readAt = msg.optString("readAt");
                    String readAtUTC = "";
                    if (!TextUtils.isEmpty(readAt)) {
                        readAtUTC = String.valueOf(getUTCTime(readAt));
                    }

                    int editState = msg.optInt("editState", 0);
                    ZKArchiveMessage archiveMessage = new ZKArchiveMessage(chatRowId, isGroupChat == 1, msgId, archiveId, body, fileNameFromAttachmentServer, state, senderType,
                            sender, createdAtUTC, expireAt, validAt, latitude, longitude, attachmentName,
                            attachmentType.getValue(), validForSeconds, deliveredAtUTC, "", encryption, "", accuracyH, altitude, accuracyV, editState);
                    archiveMessages.add(archiveMessage);

                    JSONArray statusHandlersArray = msg.optJSONArray("msgStatus");
                    if (statusHandlersArray != null) {
                        for (int i = 0; i < statusHandlersArray.length(); i++) {
                            JSONObject statusHandler = statusHandlersArray.optJSONObject(i);
                            if (statusHandler != null) {
                                String statusArchiveId = statusHandler.optString("archiveId");
                                // Unlike the duplicate branches, statuses of a new message are
                                // queued without checking for existing rows. An empty or malformed
                                // stateTS becomes "0".
                                statusHandlers.add(new ZKMessageStatusHandler(msgId, statusArchiveId,
                                        statusHandler.optString("sender"),
                                        statusHandler.optInt("state"), String.valueOf(getUTCTime(statusHandler.optString("stateTS")))));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Writes happen once per chat after the loop, messages before statuses. The update
            // batch is written only when it is non-empty, and the chat's last message is then
            // recomputed from the stored rows.
            IMMessageDAO.getInstance().insertBulkMessage(archiveMessages);
            IMMessageStatusDAO.getInstance().bulkInsertStatusHandlerWhileImport(statusHandlers, isGroupChat == 1, chatRowId);
            if (updateStatusHandlers.size() > 0) {
                IMMessageStatusDAO.getInstance().bulkupdateStatusHandlerWhileImport(updateStatusHandlers, isGroupChat == 1, chatRowId);
            }
            IMChatDAO.getInstance().updateLastMessageInChat(chatRowId, false, false);
        } else {
            ZKLog.d(TAG, "No message found");
        }
        ZKLog.d(TAG, "message Imported");
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC and returns epoch milliseconds. Text that does not
     * parse, including an empty string, yields 0 after its stack trace is printed. parse ignores
     * trailing text after the seconds, such as a fraction, so sub-second precision is dropped.
     */
    private long getUTCTime(String date) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone utc = TimeZone.getTimeZone("UTC");
        fmt.setTimeZone(utc);
        long utcDate = 0;
        try {
            Date jDate = fmt.parse(date);
            utcDate = jDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return utcDate;
    }
}
