/*
 * Answers chat and message queries by delegating to the chat and message DAO singletons. It also
 * caches a legacy chat count in a static volatile field that starts at -1. queryAllChatsEx treats
 * any nonzero count as a reason to also query inactive chats, and it refreshes the count from that
 * query. updateLegacyChatsCount sets the count directly.
 */
package com.zalteria.sdk.android.internal.main;

import android.database.Cursor;
import android.database.MergeCursor;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAIMManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;

/**
 * Implemetation of {@link IAIMManager}.
 *
 */

public class IAIMManagerImpl implements IAIMManager {

    private static final boolean DBG = false;

    private static final String TAG = "IAIMManagerImpl";

    private static IAIMManagerImpl mInstance;

    private static volatile int mLegacyChatsCount = -1;

    public static IAIMManagerImpl getInstance() {
        if (mInstance == null) {
            mInstance = new IAIMManagerImpl();
        }

        return mInstance;
    }

    private IAIMManagerImpl() {
        // do nothing
    }

    /**
     * @see IAIMManager#getLegacyChatsCount()
     */
    @Override
    public int getLegacyChatsCount() {
        // The volatile field is read once so that the check and the return use the same value. For
        // example, -1 (never counted) is reported as 0.
        int legacy = mLegacyChatsCount;
        return legacy < 0 ? 0 : legacy;
    }

    /**
     * @see IAIMManager#queryAllChatsEx()
     */
    @Override
    public Cursor queryAllChatsEx() {
        int legacy = mLegacyChatsCount;
        Cursor chats;
        Cursor inactivechats = null;
        // Trace: with -1, both queries run. If 3 inactive chats come back, the count becomes 3. If
        // a later run finds 0, the count becomes 0 and the next calls take the else branch, which
        // returns only the active chats.
        if (legacy != 0) {
            chats = ZalteriaSDK.getIMManager().queryChats();
            inactivechats = InnerAPI.getIMManager().queryInActiveChats();
            int count = 0;
            // A null inactive cursor counts as 0 inactive chats.
            if (inactivechats != null)
                count = inactivechats.getCount();
            if (legacy != count) {
                mLegacyChatsCount = count;
            }
        } else {
            return ZalteriaSDK.getIMManager().queryChats();
        }
        Cursor[] cursorarray = {chats, inactivechats};
        // The merged cursor yields the rows of the active-chat cursor first, followed by the
        // inactive-chat rows.
        return new MergeCursor(cursorarray);
    }

    /**
     * @see IAIMManager#queryChats(int)
     */
    @Override
    public Cursor queryChats(int chatListOrder) {
        return IMChatDAO.getInstance().getLimitedChats(chatListOrder);
    }

    /**
     * @see IAIMManager#queryInActiveChats()
     */
    @Override
    public Cursor queryInActiveChats() {
        return IMChatDAO.getInstance().getAllChats(false);
    }

    /**
     * @see IAIMManager#queryMessageById(long)
     */
    @Override
    public ZKMessage queryMessageById(long msgID) {
        return IMMessageDAO.getInstance().getMessageByPkId(msgID);
    }

    /**
     * @see IAIMManager#queryMessagesByAttachmentType(int,
     * ZKMessage.ZKAttachmentType)
     */
    @Override
    public Cursor queryMessagesByAttachmentType(int chatId, ZKMessage.ZKAttachmentType type) {
        // The single type is wrapped in a one-element array so that both overloads share one DAO
        // query.
        return queryMessagesByAttachmentTypes(chatId, new ZKMessage.ZKAttachmentType[]{type});
    }

    /**
     * @see IAIMManager#queryMessagesByAttachmentTypes(int,
     * ZKMessage.ZKAttachmentType[])
     */
    @Override
    public Cursor queryMessagesByAttachmentTypes(final int chatId,
                                                 final ZKMessage.ZKAttachmentType[] type) {
        return IMMessageDAO.getInstance().getMessageByChatIdAndAttatchmentType(chatId, type);
    }

    public void updateLegacyChatsCount(int count) {
        // Setting 0 here makes queryAllChatsEx skip the inactive-chat query. Any nonzero value
        // makes it run that query again.
        mLegacyChatsCount = count;
    }
}
