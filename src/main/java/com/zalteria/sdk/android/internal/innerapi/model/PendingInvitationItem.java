package com.zalteria.sdk.android.internal.innerapi.model;

/**
 * 此类描述了待处理的邀请条目。
 */
public class PendingInvitationItem {
    /**
     * 邀请表条目id
     */
    public long   id;

    /**
     * 邀请数量
     */
    public int    count;

    /**
     * 待处理电话号码
     */
    public String contacts;
}
