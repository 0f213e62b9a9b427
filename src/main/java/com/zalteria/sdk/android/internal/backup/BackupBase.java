/*
 * Defines the JSON key names, folder names and file-name pieces that chat backup archives are
 * written and read with, and translates attachment types to and from the integer codes stored in
 * those archives. The two methods are inverses over the codes 0 to 6, so a message exported with
 * an attachment type comes back with the same type on import.
 */
package com.zalteria.sdk.android.internal.backup;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessage.ZKAttachmentType;

/**
 * Holds no instance state, so extending classes share only these constants and the two
 * attachment-type mappings.
 */
public abstract class BackupBase {
    protected static final String PASSWORD = "<BACKUP_PASSWORD>";

    /**
     * Keys for the top-level sections and metadata of an archive; nested objects use the prefixed
     * groups below.
     */
    protected static final String ARCHIVE = "archive";
    protected static final String OWNER = "owner";
    protected static final String VENDOR = "vendor";
    protected static final String ARCHIVED_AT = "archivedAt";
    protected static final String CHATS = "chats";
    protected static final String MESSAGES = "messages";
    protected static final String PARTICIPANTS = "participants";
    protected static final String LOCATION = "location";

    /**
     * Names that tell an attachment's full file apart from its thumbnail.
     */
    protected static final String ATTACHMENT_ORIGINAL_FILE = "original";
    protected static final String ATTACHMENT_THUMB_FILE = "thumbnail";

    protected static final String USER_ID = "userId";

    protected static final String MESSAGE_ARCHIVE_ID = "archiveId";
    protected static final String MESSAGE_ID = "msgID";
    protected static final String MESSAGE_TYPE = "messageType";
    protected static final String MESSAGE_BODY = "body";
    protected static final String MESSAGE_CUSTOM_FIELD = "customField";
    protected static final String MESSAGE_STATE = "state";
    protected static final String MESSAGE_EDIT_STATE = "editState";
    protected static final String MESSAGE_CREATED_AT = "createdAt";
    protected static final String MESSAGE_DELIVERED_AT = "deliveredAt";
    protected static final String MESSAGE_READ_AT = "readAt";
    protected static final String MESSAGE_EXPIRE_TS = "expireTS";
    protected static final String MESSAGE_ATTACHMENT_NAME = "attachmentName";
    protected static final String MESSAGE_SENDER_TYPE = "senderType";
    protected static final String MESSAGE_SENDER = "sender";
    protected static final String MESSAGE_ENCRYPTION = "encryption";
    protected static final String MESSAGE_VALID_FOR = "validFor";
    protected static final String MESSAGE_VALID_TS = "validTS";

    protected static final String MESSAGE_STATUS = "msgStatus";
    /**
     * MESSAGE_STATUS_SENDER and MESSAGE_STATUS_ARCHIVE_ID hold the same strings as MESSAGE_SENDER
     * and MESSAGE_ARCHIVE_ID, so changing one constant of a pair changes only the objects that use
     * that constant.
     */
    protected static final String MESSAGE_STATUS_SENDER = "sender";
    protected static final String MESSAGE_STATUS_ARCHIVE_ID = "archiveId";
    protected static final String MESSAGE_STATUS_STATE = "state";
    protected static final String MESSAGE_STATUS_STATE_TS = "stateTS";

    protected static final String PARTICIPANT_ID = "id";
    protected static final String PARTICIPANT_ROLE = "role";

    protected static final String LOCATION_LATITUDE = "latitude";
    protected static final String LOCATION_LONGITUDE = "longitude";
    protected static final String LOCATION_ALTITUDE = "altitude";
    protected static final String LOCATION_ACCURACY_H = "accuracyH";
    protected static final String LOCATION_ACCURACY_V = "accuracyV";

    protected static final String CHAT_ID = "chatID";
    protected static final String CHAT_TYPE = "chatType";
    protected static final String CHAT_STATE = "chatState";
    protected static final String CHAT_CONFIG_TS = "configTS";
    protected static final String CHAT_LAST_MESSAGE = "lastMessageTime";
    protected static final String CHAT_LAST_MESSAGE_TS = "lastMsgTS";
    protected static final String CHAT_LAST_MESSAGE_SENDER = "lastMsgSender";
    protected static final String CHAT_IS_GROUP_CHAT = "isGroupChat";
    protected static final String CHAT_PROFILE_ID = "profileId";
    protected static final String CHAT_NAME = "name";
    protected static final String CHAT_DESCRIPTION = "description";
    protected static final String CHAT_THUMBNAIL = "thumbnail";
    protected static final String CHAT_GROUP_INFO = "groupInfo";
    protected static final String CHAT_AVATAR = "avatar";

    /**
     * Differs from "archiveId" only in the case of the last letter, and JSON keys are
     * case-sensitive, so the two are not interchangeable.
     */
    protected static final String ROOT_ARCHIVE_ID = "archiveID";


    protected static final String EXPORT_BASE_FOLDER = "export";
    protected static final String IMPORT_BASE_FOLDER = "import";

    /**
     * Pieces for composing export and import file names.
     */
    protected static final String PLUS = "+";
    protected static final String UNDER_SCORE = "_";
    protected static final String ZIP_FILE_EXTENSION = ".zip";
    protected static final String JSON_FILE_EXTENSION = ".json";


    /**
     * Uses fixed codes instead of ordinal(), so stored values do not shift if the enum is
     * reordered; for example IMAGE is written as 4 and AUDIO as 1. Any change here needs the
     * matching change in getImportAttachmentType. A null type throws NullPointerException at the
     * switch.
     */
    protected int getExportAttachmentType(ZKMessage.ZKAttachmentType type) {
        switch (type) {
            case NONE:
                return 0;
            case IMAGE:
                return 4;
            case AUDIO:
                return 1;
            case VIDEO:
                return 2;
            case CONTACT:
                return 3;
            case FILE:
                return 5;
            case LOCATION:
                return 6;
        }
        // Reached only for a constant without a case; it returns NONE's ordinal, which equals the
        // NONE code 0 only if NONE is declared first.
        return ZKAttachmentType.NONE.ordinal();
    }

    protected ZKAttachmentType getImportAttachmentType(int type) {
        switch (type) {
            case 0:
                return ZKAttachmentType.NONE;
            case 1:
                return ZKAttachmentType.AUDIO;
            case 2:
                return ZKAttachmentType.VIDEO;
            case 4:
                return ZKAttachmentType.IMAGE;
            case 5:
                return ZKAttachmentType.FILE;
            case 3:
                return ZKAttachmentType.CONTACT;
            case 6:
                return ZKAttachmentType.LOCATION;
        }
        // Any code outside 0 to 6, such as 7 or -1, imports as NONE instead of failing.
        return ZKAttachmentType.NONE;
    }
}
