/*
 * Routes IM change events to three sets of listeners: one global list of chat-list listeners, plus
 * per-chat-id lists of chat-change listeners and participant-update listeners. Every notify method
 * first copies the relevant list under the read lock, then calls the listeners with the lock
 * released, so callbacks can register or unregister without blocking on this object's lock.
 * Per-chat notifications do nothing when no list is registered for the chat id, and null entries
 * in a list are skipped. Two notify methods load the message by id from IMMessageDAO before
 * delivery and drop the event if it cannot be found.
 */
package com.zalteria.sdk.android.internal.im;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IMChangesNotifier
{
    private static final String TAG = "IMChangesNotifier";
    private static final boolean DBG = false;

    /**
     * volatile lets getInstance's double-checked creation publish a fully built notifier to other
     * threads.
     */
    private static volatile IMChangesNotifier mInstance;
    private List<ZKIMManager.OnChatsListChangedListener> mListChatListChangeListener;
    private Map<Long, List<ZKIMManager.OnChatChangedListener>> mChatChangeListenerMap;
    private Map<Long, List<ZKIMManager.OnChatParticipantUpdateListener>> chatParticipantUpdateListenerMap;
    /**
     * Guards all three listener collections: notify methods share the read lock, while
     * registration takes the write lock exclusively.
     */
    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();

    private IMChangesNotifier()
    {
        mListChatListChangeListener = new ArrayList<>();
        mChatChangeListenerMap = new HashMap<>();
        chatParticipantUpdateListenerMap = new HashMap<>();
    }

    public static IMChangesNotifier getInstance()
    {
        if(mInstance == null)
        {
            synchronized (IMChangesNotifier.class)
            {
                if(mInstance == null)
                {
                    mInstance = new IMChangesNotifier();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns null when the chat id has no list, which callers read as nothing to notify.
     * Otherwise it returns a copy, so the caller iterates without the lock and is unaffected by
     * later changes.
     */
    private <T> List<T> snapshotListeners(Map<Long, List<T>> listenerMap, long chatId)
    {
        Lock readLock = mReadWriteLock.readLock();
        readLock.lock();
        try
        {
            List<T> listeners = listenerMap.get(chatId);
            return listeners == null ? null : new ArrayList<>(listeners);
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Only this chat's chat-change listeners hear about the avatar update; participant listeners
     * are not called.
     */
    public void notifyChatAvatarUpdatedObservers(final long chatId)
    {
        List<ZKIMManager.OnChatChangedListener> listeners = snapshotListeners(mChatChangeListenerMap, chatId);

        if(listeners == null)
        {
            return;
        }

        // Null entries are skipped here because registration accepts null listeners.
        for (ZKIMManager.OnChatChangedListener chatListener : listeners)
        {
            if (chatListener != null)
            {
                chatListener.onChatAvatarUpdated();
            }
        }
    }

    public void notifyChatDataObservers( final ZKMessage message )
    {
        // A null message is ignored, since its chat id is needed to find the listeners.
        if(message == null)
        {
            return;
        }

        long cid = message.getChatId();

        List<ZKIMManager.OnChatChangedListener> listeners = snapshotListeners(mChatChangeListenerMap, cid);

        if(listeners == null)
        {
            return;
        }

        for (ZKIMManager.OnChatChangedListener chatListener : listeners)
        {

            if (chatListener != null)
            {
                // Each listener receives onChatDataChanged and then onMessageDataChanged before
                // the next listener is called.
                chatListener.onChatDataChanged();
                chatListener.onMessageDataChanged(message);
            }
        }
    }

    public void notifyChatDescriptionChangeObservers(final long chatId, final String description)
    {
        List<ZKIMManager.OnChatChangedListener> listeners = snapshotListeners(mChatChangeListenerMap, chatId);

        if(listeners == null)
        {
            return;
        }

        for (ZKIMManager.OnChatChangedListener chatListener : listeners)
        {
            if (chatListener != null)
            {
                chatListener.onChatDescriptionChanged(description);
            }
        }
    }

    public void notifyChatListObservers()
    {
        List<ZKIMManager.OnChatsListChangedListener> listeners;
        // Same copy-then-call pattern as snapshotListeners, applied to the global list. That list
        // is never null, so an empty list simply makes no calls.
        Lock readLock = mReadWriteLock.readLock();
        readLock.lock();
        try
        {
            listeners = new ArrayList<>(mListChatListChangeListener);
        }
        finally {
            readLock.unlock();
        }

        for (ZKIMManager.OnChatsListChangedListener chatListener : listeners)
        {
            if (chatListener != null)
            {
                chatListener.onChatsListChanged();
            }
        }
    }

    public void notifyChatNameChangeObservers(final long chatId, final String chatName)
    {
        List<ZKIMManager.OnChatChangedListener> listeners = snapshotListeners(mChatChangeListenerMap, chatId);

        if(listeners == null)
        {
            return;
        }

        for (ZKIMManager.OnChatChangedListener chatListener : listeners)
        {
            if (chatListener != null)
            {
                // Each listener gets the general data-changed callback before the specific rename
                // callback.
                chatListener.onChatDataChanged();
                chatListener.onChatNameUpdated(chatId, chatName);
            }
        }
    }

    public void notifyChatNewParticipantAddedObservers(final long chatId, final ZKParticipant participant)
    {
        List<ZKIMManager.OnChatChangedListener> listeners = snapshotListeners(mChatChangeListenerMap, chatId);

        // Participant listeners are reached only past these checks, so a chat with no chat-change
        // list, or a null participant, notifies no one at all.
        if(listeners == null)
        {
            return;
        }
        else if(participant == null)
        {
            return;
        }

        for (ZKIMManager.OnChatChangedListener chatListener : listeners)
        {
            if (chatListener != null)
            {
                chatListener.onNewParticipantAdded(participant);
            }
        }

        // Participant listeners are notified only after every chat-change listener has returned.
        List<ZKIMManager.OnChatParticipantUpdateListener> participantListeners = snapshotListeners(chatParticipantUpdateListenerMap, chatId);
        if(participantListeners == null)
        {
            return;
        }

        for (ZKIMManager.OnChatParticipantUpdateListener chatListener : participantListeners)
        {
            if (chatListener != null)
            {
                chatListener.onParticipantJoined(participant);
            }
        }

    }

    public void notifyChatParticipantLeftObservers(final long chatId, final ZKParticipant participant)
    {
        // Only participant-update listeners hear about departures; chat-change listeners are not
        // called.
        List<ZKIMManager.OnChatParticipantUpdateListener> listeners = snapshotListeners(chatParticipantUpdateListenerMap, chatId);

        if(listeners == null)
        {
            return;
        }

        for (ZKIMManager.OnChatParticipantUpdateListener chatListener : listeners)
        {
            if (chatListener != null)
            {
                chatListener.onParticipantLeft(participant);
            }
        }
    }

    public void notifyComposingStateDataObservers(final String participantId, final boolean isComposing, final long chatId)
    {
        List<ZKIMManager.OnChatChangedListener> listeners = snapshotListeners(mChatChangeListenerMap, chatId);

        if(listeners == null)
        {
            return;
        }

        for (ZKIMManager.OnChatChangedListener chatListener : listeners)
        {
            if (chatListener != null)
            {
                // The composing flag and participant id are passed through as given; no state is
                // kept here.
                chatListener.onComposingStateChanged(participantId, isComposing);
            }
        }
    }

    public void notifyDeleteMessageObservers(long messageId, long chatId)
    {
        List<ZKIMManager.OnChatChangedListener> listeners = snapshotListeners(mChatChangeListenerMap, chatId);

        if(listeners == null)
        {
            return;
        }

        for (ZKIMManager.OnChatChangedListener chatListener : listeners)
        {
            if (chatListener != null)
            {
                chatListener.onChatDataChanged();
                chatListener.onMessageDeleted(messageId);
            }
        }
    }

    public void notifyLastActiveStatus(String userId, String status, long chatId)
    {
        List<ZKIMManager.OnChatChangedListener> listeners = snapshotListeners(mChatChangeListenerMap, chatId);

        if(listeners == null)
        {
            return;
        }

        for (ZKIMManager.OnChatChangedListener chatListener : listeners)
        {
            if (chatListener != null)
            {
                chatListener.onReceivedLastActiveStatus(userId, status);
            }
        }
    }

    public void notifyNewMessageAdded(long cid, String mid, boolean isIncoming)
    {
        if(TextUtils.isEmpty(mid))
        {
            return;
        }

        // Listeners are checked before the DAO lookup, so no database read happens for a chat
        // nobody is watching.
        List<ZKIMManager.OnChatChangedListener> listeners = snapshotListeners(mChatChangeListenerMap, cid);

        if(listeners == null)
        {
            return;
        }

        // The stored message is delivered rather than one built from the arguments; if it is not
        // found, nothing is sent.
        ZKMessageImpl message = IMMessageDAO.getInstance().getMessageById(mid);

        if(message == null)
        {
            return;
        }

        for (ZKIMManager.OnChatChangedListener chatListener : listeners)
        {

            if (chatListener != null)
            {
                chatListener.onChatDataChanged();
                chatListener.onNewMessageAdded(message, isIncoming);
            }
        }
    }

    /**
     * Unlike the overload taking a ZKMessage, this one reloads the message by id, so listeners see
     * its stored state.
     */
    public void notifyChatDataObservers(String messageId,long chatId)
    {
        if(TextUtils.isEmpty(messageId))
        {
            return;
        }

        List<ZKIMManager.OnChatChangedListener> listeners = snapshotListeners(mChatChangeListenerMap, chatId);

        if(listeners == null)
        {
            return;
        }

        ZKMessageImpl message = IMMessageDAO.getInstance().getMessageById(messageId);

        if(message == null)
        {
            return;
        }
        for (ZKIMManager.OnChatChangedListener chatListener : listeners)
        {

            if (chatListener != null)
            {
                chatListener.onChatDataChanged();
                chatListener.onMessageDataChanged(message);
            }
        }

    }

    /**
     * No null or duplicate check, so a listener added twice is called twice per notification.
     */
    public void registerChatListListener(ZKIMManager.OnChatsListChangedListener listener)
    {
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try
        {
            mListChatListChangeListener.add(listener);
        }
        finally {
            writeLock.unlock();
        }
    }

    public void registerChatListener(long cid, ZKIMManager.OnChatChangedListener listener)
    {
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try
        {
            // A missing list is created on the first registration for the chat id.
            List<ZKIMManager.OnChatChangedListener> listeners = mChatChangeListenerMap.get(cid);

            if(listeners == null)
            {
                listeners = new ArrayList<>();
            }

            listeners.add(listener);
            // Stores a newly created list; for an existing list it re-stores the same reference.
            mChatChangeListenerMap.put(cid, listeners);
        }
        finally {
            writeLock.unlock();
        }
    }

    public void registerChatParticipantListener(long cid, ZKIMManager.OnChatParticipantUpdateListener listener)
    {
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try
        {
            List<ZKIMManager.OnChatParticipantUpdateListener> listeners = chatParticipantUpdateListenerMap.get(cid);

            if(listeners == null)
            {
                listeners = new ArrayList<>();
            }

            listeners.add(listener);
            chatParticipantUpdateListenerMap.put(cid, listeners);
        }
        finally {
            writeLock.unlock();
        }
    }

    public void unregisterChatListListener(ZKIMManager.OnChatsListChangedListener listener)
    {
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try
        {
            mListChatListChangeListener.remove(listener);
        }
        finally {
            writeLock.unlock();
        }
    }

    /**
     * Drops every chat-change listener registered for the chat id at once, leaving no list, so
     * later notifications for it return early.
     */
    public void unregisterChatListener(long cid)
    {
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try
        {
            mChatChangeListenerMap.remove(cid);
        }
        finally {
            writeLock.unlock();
        }
    }

    public void unregisterChatParticipantListener(long cid)
    {
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try
        {
            // Drops every participant listener registered for the chat id at once.
            chatParticipantUpdateListenerMap.remove(cid);
        }
        finally {
            writeLock.unlock();
        }
    }

    public void unregisterChatListener(long cid, ZKIMManager.OnChatChangedListener listener)
    {
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try
        {
            List<ZKIMManager.OnChatChangedListener> listeners = mChatChangeListenerMap.get(cid);

            if(listeners != null)
            {
                // Matches by identity rather than equals, and only the first match is removed.
                for (ZKIMManager.OnChatChangedListener chatListener : listeners)
                {
                    if (chatListener != null)
                    {
                        if(listener == chatListener)
                        {
                            listeners.remove(chatListener);
                            // The loop must stop right after remove, because continuing a for-each
                            // over an ArrayList after a structural change throws
                            // ConcurrentModificationException. An emptied list stays in the map,
                            // and notify methods treat it as having no listeners.
                            break;
                        }
                    }
                }
            }
        }
        finally {
            writeLock.unlock();
        }
    }

    /**
     * Same identity match and single removal as unregisterChatListener, applied to the participant
     * map.
     */
    public void unregisterChatParticipantListener(long chatId, ZKIMManager.OnChatParticipantUpdateListener listener)
    {
        Lock writeLock = mReadWriteLock.writeLock();
        writeLock.lock();
        try
        {
            List<ZKIMManager.OnChatParticipantUpdateListener> listeners = chatParticipantUpdateListenerMap.get(chatId);

            if(listeners != null)
            {
                for (ZKIMManager.OnChatParticipantUpdateListener chatListener : listeners)
                {
                    if (chatListener != null)
                    {
                        if(listener == chatListener)
                        {
                            listeners.remove(chatListener);
                            break;
                        }
                    }
                }
            }
        }
        finally {
            writeLock.unlock();
        }
    }
}
