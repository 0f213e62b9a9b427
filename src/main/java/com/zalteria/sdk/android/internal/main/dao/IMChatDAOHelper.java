/*
 * Collects as constants the name of the Chat table, its column names, and the fixed position of
 * each column in a cursor, so code in this package or in subclasses can build queries and read
 * rows without repeating the strings. Nothing here runs; the class is abstract and has no methods.
 */
package com.zalteria.sdk.android.internal.main.dao;

public abstract class IMChatDAOHelper {

    public static final String TABLE_IM_CHAT_DAO = "Chat";

    protected static final String FIELD_IM_CHAT_PK_ID = "_id";
    protected static final String FIELD_IM_CHAT_CHATID = "chatID";
    protected static final String FIELD_IM_CHAT_PARTICIPANTS = "participants";
    protected static final String FIELD_IM_CHAT_NAME = "name";
    protected static final String FIELD_IM_CHAT_STATE = "state";
    protected static final String FIELD_IM_CHAT_ISBOOKMARKED = "isUnread"; // Note: bookmarked is replaced by unread
    protected static final String FIELD_IM_CHAT_BADGE = "badge";
    protected static final String FIELD_IM_CHAT_LASTMSG = "lastMsg";
    protected static final String FIELD_IM_CHAT_LASTSENDER = "lastSender";
    protected static final String FIELD_IM_CHAT_LASTMSGBODY = "lastMsgBody";
    protected static final String FIELD_IM_CHAT_LASTMSGTS = "lastMsgTS";
    protected static final String FIELD_IM_CHAT_ISPRIVATECHAT = "isPrivateChat";
    protected static final String FIELD_IM_CHAT_ISGROUPCHAT = "isGroupChat";
    protected static final String FIELD_IM_CHAT_ISDISABLED = "isDisabled";
    protected static final String FIELD_IM_CHAT_CHAT_TYPE = "chatType";
    protected static final String FIELD_IM_CHAT_PROFILE_ID = "profileID";
    protected static final String FIELD_IM_CHAT_CONFIG_UPDATED_TS = "chatConfigUpdatedTS";
    protected static final String FIELD_IM_CHAT_AVATAR_URL = "chatAvatarURL";
    protected static final String FIELD_IM_CHAT_THUMBNAIL_URL = "chatThumbnailURL";
    protected static final String FIELD_IM_CHAT_DESCRIPTION = "chatDescription";
    protected static final String FIELD_IM_CHAT_FETCHING_STATE = "fetchingState";
    protected static final String FIELD_IM_CHAT_COUNT_OF_MSG_FETCHED = "countOfMsgsToBeFetched";
    protected static final String FIELD_IM_MSG_LATEST_ARCHIVEID = "chatArchiveID";

    /**
     * Each index holds only for a cursor whose columns arrive in exactly this order, for example a
     * full-row query on a table whose columns were created in this order; reading with a narrower
     * projection would shift every position.
     */
    protected static final int FIELD_IM_CHAT_PK_ID_INDEX = 0;
    protected static final int FIELD_IM_CHAT_CHATID_INDEX = 1;
    protected static final int FIELD_IM_CHAT_PARTICIPANTS_INDEX = 2;
    protected static final int FIELD_IM_CHAT_NAME_INDEX = 3;
    protected static final int FIELD_IM_CHAT_STATE_INDEX = 4;
    protected static final int FIELD_IM_CHAT_ISBOOKMARKED_INDEX = 5;
    protected static final int FIELD_IM_CHAT_BADGE_INDEX = 6;
    protected static final int FIELD_IM_CHAT_LASTMSG_INDEX = 7;
    protected static final int FIELD_IM_CHAT_LASTSENDER_INDEX = 8;
    protected static final int FIELD_IM_CHAT_LASTMSGBODY_INDEX = 9;
    protected static final int FIELD_IM_CHAT_LASTMSGTS_INDEX = 10;
    /**
     * The isPrivateChat column, listed among the flags by name above, does not take the next slot
     * here: it sits at position 22, after the archive ID, so placing it in the middle would move
     * indexes 11 to 21.
     */
    protected static final int FIELD_IM_CHAT_ISGROUPCHAT_INDEX = 11;
    protected static final int FIELD_IM_CHAT_ISDISABLED_INDEX = 12;
    protected static final int FIELD_IM_CHAT_CHAT_TYPE_INDEX = 13;
    protected static final int FIELD_IM_CHAT_PROFILE_ID_INDEX = 14;
    protected static final int FIELD_IM_CHAT_CONFIG_UPDATED_TS_INDEX = 15;
    protected static final int FIELD_IM_CHAT_AVATAR_URL_INDEX = 16;
    protected static final int FIELD_IM_CHAT_THUMBNAIL_URL_INDEX = 17;
    protected static final int FIELD_IM_CHAT_DESCRIPTION_INDEX = 18;
    protected static final int FIELD_IM_CHAT_FETCHING_STATE_INDEX = 19;
    /**
     * Pairs with FIELD_IM_CHAT_COUNT_OF_MSG_FETCHED even though the two constant names are spelled
     * differently.
     */
    protected static final int FIELD_IM_CHAT_COUNT_OF_MSF_FETCHED_INDEX = 20;
    protected static final int FIELD_IM_MSG_LATEST_ARCHIVEID_INDEX = 21;
    protected static final int FIELD_IM_CHAT_ISPRIVATECHAT_INDEX = 22;

    protected static final String FIELD_CREATED_TIME = "created_time";
    protected static final String FIELD_USER_ID = "user_id";
    protected static final String FIELD_ACTIVATED_TIME = "activated_time";
    protected static final String FIELD_IM_CHAT_USER = "user";

    /**
     * These four continue after position 22, but not in declaration order: user_id is 23 and
     * created_time is 24, so match each name to its own index rather than to the order of the
     * lines.
     */
    protected static final int FIELD_CREATED_TIME_INDEX = 24;
    protected static final int FIELD_USER_ID_INDEX = 23;
    protected static final int FIELD_ACTIVATED_TIME_INDEX = 25;
    protected static final int FIELD_IM_CHAT_USER_INDEX = 26;
}
