/*
 * Tracks a per-chat offset in a static map keyed by chat id, using -1 to mean that no offset is
 * known yet.
 */
package com.zalteria.sdk.android.internal.im;

import android.annotation.SuppressLint;

import java.util.HashMap;

public class ChatOffset
{
    @SuppressLint("UseSparseArrays")
    private static HashMap<Long, Long> mChatOffsets = new HashMap<Long, Long>(); // cache current chat offset

    protected static void decrementOne(long chatId)
    {
        // An unknown offset goes to 0; otherwise the offset drops by one, so 5 becomes 4.
        long lastOffset = getCurrentOffSet(chatId);

        if(lastOffset == -1)
        {
            setOffset(chatId, 0);
        }
        else
        {
            setOffset(chatId, lastOffset - 1);
        }
    }

    /**
     * Returns -1 both when the chat has no entry and when its stored value is null.
     */
    protected static long getCurrentOffSet(long chatId)
    {
        if(!mChatOffsets.containsKey(chatId))
        {
            return -1;
        }

        final Long currentOffset = mChatOffsets.get(chatId);
        if(currentOffset != null)
        {
            return currentOffset;
        }
        else
        {
            return -1;
        }
    }

    protected static void incrementOne(long chatId)
    {
        // An unknown offset counts as 0, so an absent chat becomes 1 and 3 becomes 4.
        long lastOffset = getCurrentOffSet(chatId);
        if(lastOffset== -1)
        {
            lastOffset = 0;
        }
        setOffset(chatId, lastOffset + 1);
    }

    protected static void initOffset(long chatId)
    {
        // Stores -1, which getCurrentOffSet reports the same way as a missing entry.
        mChatOffsets.put(chatId, -1L);
    }

    protected static void setOffset(long chatId,long offset)
    {
        mChatOffsets.put(chatId, offset);
    }
}
