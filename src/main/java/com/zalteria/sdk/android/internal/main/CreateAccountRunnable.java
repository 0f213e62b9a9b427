/*
 * Starts account creation by storing the client-supplied push registration id in SettingsManager,
 * then starting a security check for the project. The check reports to a
 * CreateAccountSecurityCallback that keeps this object. The success or error runnable it spawns
 * reads the phone, region, customer and digit fields back through createTask to call
 * startCreateAccount.
 */
package com.zalteria.sdk.android.internal.main;

import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.internal.common.SettingsManager;

class CreateAccountRunnable implements Runnable {
    final ZKAccountManagerImpl accountManager;
    final String gcmId;
    final long projectId;
    final String barePhoneNumber;
    final String regionCode;
    final String customerId;
    final int digits;
    /**
     * Receives the final outcome of the whole chain: the security check's own failure, or whatever
     * startCreateAccount reports.
     */
    final ZKCallbacks.ZKGenericCallback<Integer> callback;


    CreateAccountRunnable(ZKAccountManagerImpl accountManager, String gcmId, long projectId, String barePhoneNumber, String regionCode, String customerId, int digits, ZKCallbacks.ZKGenericCallback<Integer> callback) {
        this.accountManager = accountManager;
        this.gcmId = gcmId;
        this.projectId = projectId;
        this.barePhoneNumber = barePhoneNumber;
        this.regionCode = regionCode;
        this.customerId = customerId;
        this.digits = digits;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Stored before initSecurityCheck is called, so the id is in settings before any later
        // step of the chain runs.
        SettingsManager.getInstance().setFCMRegIdByClient(gcmId);
        accountManager.initSecurityCheck(projectId, new CreateAccountSecurityCallback(this));
    }
}
