/*
 * Starts validation by asking the account manager for a security check. Its
 * ValidationSecurityCallback keeps this object, so every later step reads the username, language,
 * digits, validation type and caller callback from these fields. The runnable itself makes no
 * network call; the request is sent by MakeCallTask from the success or error runnable.
 */
package com.zalteria.sdk.android.internal.main;

import com.zalteria.sdk.android.ZKCallbacks;

class ValidationRunnable implements Runnable {
    final ZKAccountManagerImpl accountManager;
    final long projectId;
    /**
     * Final receiver of the outcome: the check's 1201 failure or the validation call's result.
     */
    final ZKCallbacks.ZKGenericCallback<Integer> callback;
    final String username;
    final String languageCode;
    final int digits;
    final String validationType;


    ValidationRunnable(
            ZKAccountManagerImpl accountManager,
            long projectId,
            ZKCallbacks.ZKGenericCallback<Integer> callback,
            String username,
            String languageCode,
            int digits,
            String validationType) {
        this.accountManager = accountManager;
        this.projectId = projectId;
        this.callback = callback;
        this.username = username;
        this.languageCode = languageCode;
        this.digits = digits;
        this.validationType = validationType;
    }

    @Override
    public void run() {
        // Everything after this point is asynchronous; run returns as soon as the check has been
        // started.
        accountManager.initSecurityCheck(projectId, new ValidationSecurityCallback(this));
    }
}
