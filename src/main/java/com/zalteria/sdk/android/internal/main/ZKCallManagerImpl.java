/*
 * Holds one process-wide call manager, created lazily and reached through a static accessor, with
 * fields for the current call, its timing, its connected and local or remote hold state, and a
 * list of call status listeners.
 */
package com.zalteria.sdk.android.internal.main;

import com.zalteria.sdk.android.ZKCallManager;
import com.zalteria.sdk.android.model.ZKCall;

import java.util.ArrayList;

public class ZKCallManagerImpl implements ZKCallManager {

    private static final String TAG = "ZKCallManagerImpl";

    private static final boolean DBG = false;

    private final ArrayList<ZKCallStatusListener> callStatusListeners = new ArrayList<>();

    private ZKCall mCurrentCall;

    private int inCallTime = -1;

    private String mDuration;

    private long mStartTime = -1;

    private long mLastReportedTime;

    private boolean isCallConnected;

    private static ZKCallManagerImpl instance;

    private boolean isLocalCallHold = false;
    private boolean isRemoteCallHold = false;

    /**
     * Creates the instance on the first call only, and every later call returns that same object.
     */
    public static ZKCallManagerImpl getInstance() {
        if (instance == null) {
            instance = new ZKCallManagerImpl();
        }
        return instance;
    }
}
