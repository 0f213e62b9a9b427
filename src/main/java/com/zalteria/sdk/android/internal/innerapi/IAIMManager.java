/*
 * Internal contract for chat and message queries: a chat count, Cursor queries over chats, one
 * message by row id, and a chat's messages filtered by one or several attachment types.
 */
package com.zalteria.sdk.android.internal.innerapi;

import android.database.Cursor;

import com.zalteria.sdk.android.ZKMessage;

public interface IAIMManager {
    int getLegacyChatsCount();
    Cursor queryChats(int chatTypeAndFlag);
    Cursor queryInActiveChats();

    Cursor queryAllChatsEx();
    ZKMessage queryMessageById(long _id);

    Cursor queryMessagesByAttachmentType(int chatId, ZKMessage.ZKAttachmentType fileType);

    Cursor queryMessagesByAttachmentTypes(int chatId, ZKMessage.ZKAttachmentType[] fileType);
}
