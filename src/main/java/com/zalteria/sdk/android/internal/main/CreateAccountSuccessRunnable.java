/*
 * Runs account creation on a new thread once the security check has produced a token, using the
 * request values kept in the original CreateAccountRunnable.
 */
package com.zalteria.sdk.android.internal.main;

class CreateAccountSuccessRunnable implements Runnable {
    final CreateAccountSecurityCallback securityCallback;
    final String token;

    CreateAccountSuccessRunnable(CreateAccountSecurityCallback securityCallback, String token) {
        this.securityCallback = securityCallback;
        this.token = token;
    }

    @Override
    public void run() {
        // The token is passed with a null error text, the reverse of the 1202 path, which passes
        // an empty token and the error message.
        ZKAccountManagerImpl.startCreateAccount(
                this.securityCallback.createTask.accountManager,
                this.securityCallback.createTask.barePhoneNumber,
                this.securityCallback.createTask.regionCode,
                this.securityCallback.createTask.customerId,
                this.securityCallback.createTask.digits,
                this.token,
                null,
                this.securityCallback.createTask.callback
        );
    }
}
