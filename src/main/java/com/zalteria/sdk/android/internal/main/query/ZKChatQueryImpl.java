package com.zalteria.sdk.android.internal.main.query;

import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.chat.ZKChatCriteria;
import com.zalteria.sdk.android.chat.ZKChatOrderBy;
import com.zalteria.sdk.android.chat.ZKChatQuery;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;

import java.util.ArrayList;

/**
 * Collects the parts of a chat query (where, add, or, order by, offset and limit) and runs it
 * through IMChatDAO.getChats. The builder methods return this query, so calls can be chained.
 */
public class ZKChatQueryImpl implements ZKChatQuery {

    private ZKChatCriteria where;
    private final ArrayList<ZKChatCriteria> and = new ArrayList<ZKChatCriteria>();
    private final ArrayList<ZKChatCriteria> or = new ArrayList<ZKChatCriteria>();
    private ZKChatOrderBy orderBy;
    private int offset;
    private int limit;

    @Override
    public ZKChatQuery where(ZKChatCriteria criteria) {
        this.where = criteria;
        return this;
    }

    @Override
    public ZKChatQuery or(ZKChatCriteria value) {
        or.add(value);
        return this;
    }

    @Override
    public ZKChatQuery add(ZKChatCriteria value) {
        and.add(value);
        return this;
    }

    @Override
    public ZKChatQuery orderBy(ZKChatOrderBy orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /**
     * @return the first matching chat, or null when none matches
     */
    @Override
    public ZKChat get() {
        ArrayList<ZKChat> chats = getList(1);
        return chats.isEmpty() ? null : chats.get(0);
    }

    /**
     * @return every matching chat; an empty list, never null, when none matches
     */
    @Override
    public ArrayList<ZKChat> getList() {
        return getList(0, 0);
    }

    @Override
    public ArrayList<ZKChat> getList(int limit) {
        return getList(0, limit);
    }

    /**
     * A limit of 0 or less means no limit, and then the offset is not applied either.
     */
    @Override
    public ArrayList<ZKChat> getList(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
        return IMChatDAO.getInstance().getChats(this);
    }

    public ZKChatCriteria getWhere() {
        return where;
    }

    public ArrayList<ZKChatCriteria> getAnd() {
        return and;
    }

    public ArrayList<ZKChatCriteria> getOr() {
        return or;
    }

    public ZKChatOrderBy getOrderBy() {
        return orderBy;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }
}
