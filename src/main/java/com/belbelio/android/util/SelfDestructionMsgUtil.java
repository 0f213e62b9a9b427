/*
 * Schedules self-destructing chat messages for deletion and tells registered listeners when they
 * change. setMsgInQueueToExpire works out how much of a message's lifetime is left and starts a
 * Timer per message. It records the id in a set so the same message is not scheduled twice. When
 * the timer fires, the message is deleted through the chat and listeners get its id. The listener
 * list is guarded by a read-write lock, and the id set by its own monitor.
 */
package com.belbelio.android.util;

import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SelfDestructionMsgUtil
{
	public interface OnSelfDestructionMsgUpdateListener
	{
		public void onDeletedOneMsg(long messageId);

		public void updateView();
	}

	private ReentrantReadWriteLock mReadWriteLock;
	private static SelfDestructionMsgUtil mInstance = null;
	private HashSet<Long> mOnDeletingId;
	private List<OnSelfDestructionMsgUpdateListener> mOnSnapChatUpdateListeners;

	private SelfDestructionMsgUtil()
	{
		mOnDeletingId = new HashSet<Long>();
		mOnSnapChatUpdateListeners = new ArrayList<OnSelfDestructionMsgUpdateListener>();
		mReadWriteLock = new ReentrantReadWriteLock();
	}

	public static SelfDestructionMsgUtil getInstance()
	{
		// The outer check skips locking once the instance exists. The inner check stops two
		// threads that both saw null from each creating one.
		if (mInstance == null)
		{
			synchronized (SelfDestructionMsgUtil.class)
			{
				if (mInstance == null)
					mInstance = new SelfDestructionMsgUtil();
			}
		}
		return mInstance;
	}

	private void notifyChatListObservers(long messageId)
	{
		List<OnSelfDestructionMsgUpdateListener> listeners;
		Lock readLock = mReadWriteLock.readLock();
		readLock.lock();
		try
		{
			// Listeners are copied under the read lock and called after it is released, so a
			// callback can register or unregister without blocking on the write lock.
			listeners = new ArrayList<OnSelfDestructionMsgUpdateListener>(mOnSnapChatUpdateListeners);
		}
		finally
		{
			readLock.unlock();
		}
		for (OnSelfDestructionMsgUpdateListener listener : listeners)
		{
			listener.onDeletedOneMsg(messageId);
		}
	}

	private void updateListObservers()
	{
		List<OnSelfDestructionMsgUpdateListener> listeners;
		Lock readLock = mReadWriteLock.readLock();
		readLock.lock();
		try
		{
			listeners = new ArrayList<OnSelfDestructionMsgUpdateListener>(mOnSnapChatUpdateListeners);
		}
		finally
		{
			readLock.unlock();
		}
		for (OnSelfDestructionMsgUpdateListener listener : listeners)
		{
			listener.updateView();
		}
	}

	public void deleteMessage(ZKMessage msg, ZKChat zkChat)
	{
		ArrayList<ZKMessage> msgs = new ArrayList<ZKMessage>();
		msgs.add(msg);
		zkChat.deleteMessages(msgs);
		// Runs on the caller's thread, which is the timer thread when the deletion was scheduled.
		notifyChatListObservers(msg.getId());
	}

	public void deleteMessage(ZKMessage msg, long chatId)
	{
		deleteMessage(msg, ZalteriaSDK.getIMManager().getChatById(chatId));
	}

	public boolean isMessageInQueue(long msgId)
	{
		synchronized (mOnDeletingId)
		{
			return mOnDeletingId.contains(msgId);
		}
	}

	private boolean addToQueue(long msgId)
	{
		synchronized (mOnDeletingId)
		{
			// HashSet.add returns false for an id already present, which lets the caller schedule
			// each id only once while it stays in the set.
			return mOnDeletingId.add(msgId);
		}
	}

	public void registerChatListListener(OnSelfDestructionMsgUpdateListener listener)
	{
		Lock writeLock = mReadWriteLock.writeLock();
		writeLock.lock();
		try
		{
			mOnSnapChatUpdateListeners.add(listener);
		}
		finally
		{
			writeLock.unlock();
		}
	}

	public void setMsgInQueueToExpire(ZKMessage msg, ZKChat chat)
	{
		if (msg == null || chat == null)
			return;

		long msgId = msg.getId();
		if (msgId == -1)
			return;

		// Own messages start expiring only once delivered; received messages are not checked for
		// state.
		if (msg.getSenderType() == ZKMessage.ZKMessageSenderType.Self)
		{
			if (msg.getState() != ZKMessage.ZKMessageState.Delivered)
				return;
		}

		// The lifetime is in seconds. For example, with validFor 30 and reading begun 12 s ago, 18
		// s are left and the task runs after 18000 ms.
		if (msg.getValidFor() > 0 && addToQueue(msgId))
		{
			boolean isOpen = msg.getReadBeginTimestamp() > 0;
			Timer timer = new Timer();
			SecureSMSDeleteClass timerTask = new SecureSMSDeleteClass(msg, chat);
			timerTask.mTimer = timer;

			if (isOpen)
			{
				long howLongHasBeenOpen = (System.currentTimeMillis() - msg.getReadBeginTimestamp()) / 1000;
				// A negative elapsed time or one beyond the lifetime falls to the 10 ms branch.
				if (howLongHasBeenOpen >= 0 && howLongHasBeenOpen <= msg.getValidFor())
				{
					long msgValidFor = msg.getValidFor();
					long leftTime = msgValidFor - howLongHasBeenOpen;
					timer.schedule(timerTask, (int)leftTime * 1000);
				}
				else
				{
					// A message already past its lifetime is deleted after 10 ms.
					timer.schedule(timerTask, 10);
				}
			}
			else
			{
				// The message is not open yet, so the whole lifetime counts from now.
				timer.schedule(timerTask, msg.getValidFor() * 1000);
			}

			msg.beginToRead();
			updateListObservers();
		}
	}

	public void unregisterChatListListener(OnSelfDestructionMsgUpdateListener listener)
	{
		Lock writeLock = mReadWriteLock.writeLock();
		writeLock.lock();
		try
		{
			mOnSnapChatUpdateListeners.remove(listener);
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * Each task holds its own Timer and cancels it after running, so that timer's thread ends.
	 */
	private class SecureSMSDeleteClass extends TimerTask
	{
		private ZKMessage zkMessage;
		private ZKChat mZkChat;
		private Timer mTimer;

		public SecureSMSDeleteClass(ZKMessage message, ZKChat zkChat)
		{
			zkMessage = message;
			mZkChat = zkChat;
		}

		@Override
		public void run()
		{
			deleteMessage(zkMessage, mZkChat);
			synchronized (mOnDeletingId)
			{
				// The id is removed only after deletion, so isMessageInQueue stays true until the
				// message is gone.
				mOnDeletingId.remove(zkMessage.getId());
			}
			if (mTimer != null)
				mTimer.cancel();
		}
	}
}
