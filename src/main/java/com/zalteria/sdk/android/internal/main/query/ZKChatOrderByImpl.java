package com.zalteria.sdk.android.internal.main.query;

import com.zalteria.sdk.android.chat.ZKChatOrderBy;

import java.util.ArrayList;

/**
 * Sort order for a chat query, as column names of the Chat table in the order they were added.
 * IMChatDAO.getChats writes the ascending columns first, then the descending ones.
 */
public class ZKChatOrderByImpl implements ZKChatOrderBy {

    private final ArrayList<String> ascendingColumns = new ArrayList<String>();
    private final ArrayList<String> descendingColumns = new ArrayList<String>();

    @Override
    public ZKChatOrderBy lastMessageTime(boolean order) {
        return add("lastMsgTS", order);
    }

    @Override
    public ZKChatOrderBy activatedTime(boolean order) {
        return add("activated_time", order);
    }

    /**
     * Orders by the chat's primary key, which follows the order the chats were created in.
     */
    @Override
    public ZKChatOrderBy index(boolean order) {
        return add("_id", order);
    }

    @Override
    public ZKChatOrderBy badgeCount(boolean order) {
        return add("badge", order);
    }

    public ArrayList<String> getAscendingColumns() {
        return ascendingColumns;
    }

    public ArrayList<String> getDescendingColumns() {
        return descendingColumns;
    }

    private ZKChatOrderBy add(String column, boolean ascending) {
        if (ascending) {
            ascendingColumns.add(column);
        } else {
            descendingColumns.add(column);
        }
        return this;
    }
}
