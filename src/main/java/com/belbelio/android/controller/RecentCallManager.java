/*
 * Lazily creates one shared RecentCallManager under a class-wide lock, so concurrent first calls
 * get the same instance; it holds an initially empty call-log list.
 */
package com.belbelio.android.controller;

import com.belbelio.android.model.ZalteriaCallLogModel;

import java.util.ArrayList;

public class RecentCallManager {

	private ArrayList<ZalteriaCallLogModel> mZalteriaCallLogList = new ArrayList<ZalteriaCallLogModel>();
	private static RecentCallManager mInstance = null;

	public static RecentCallManager getInstance() {
		synchronized (RecentCallManager.class) {
			if (mInstance == null) {
				mInstance = new RecentCallManager();
			}
		}

		return mInstance;
	}
}
