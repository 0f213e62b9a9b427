/*
 * Runs account creation on a fresh thread after the security check failed with code 1202, reading
 * every request value back from the CreateAccountRunnable held by the security callback.
 */
package com.zalteria.sdk.android.internal.main;

class CreateAccountErrorRunnable implements Runnable {
    final CreateAccountSecurityCallback securityCallback;
    final String errorDesc;

    CreateAccountErrorRunnable(CreateAccountSecurityCallback securityCallback, String errorDesc) {
        this.securityCallback = securityCallback;
        this.errorDesc = errorDesc;
    }

    @Override
    public void run() {
        // An empty token and the check's error text are passed where the success path passes the
        // token and null, so the server call can tell it was made without a security token.
        ZKAccountManagerImpl.startCreateAccount(
                this.securityCallback.createTask.accountManager,
                this.securityCallback.createTask.barePhoneNumber,
                this.securityCallback.createTask.regionCode,
                this.securityCallback.createTask.customerId,
                this.securityCallback.createTask.digits,
                "",
                this.errorDesc,
                this.securityCallback.createTask.callback
        );
    }
}
