/*
 * Sends the validation request on a new thread after the security check produced a token. It
 * reports through a ValidationSuccessResponseHandler to the caller's callback.
 */
package com.zalteria.sdk.android.internal.main;

class ValidationSuccessRunnable implements Runnable {
    final ValidationSecurityCallback securityCallback;
    final String token;

    ValidationSuccessRunnable(ValidationSecurityCallback securityCallback, String token) {
        this.securityCallback = securityCallback;
        this.token = token;
    }

    @Override
    public void run() {
        // The handler keeps this runnable so it can reach the caller's callback through
        // securityCallback.validationTask.
        ZKAccountManagerImpl.MakeCallTask task = this.securityCallback.validationTask.accountManager.new MakeCallTask(new ValidationSuccessResponseHandler(this));
        // The token goes in the third slot with a null error text. The 1202 path passes an empty
        // token and the error message instead.
        task.execute(
                this.securityCallback.validationTask.username,
                this.securityCallback.validationTask.languageCode,
                this.token,
                null,
                String.valueOf(this.securityCallback.validationTask.digits),
                this.securityCallback.validationTask.validationType
        );
    }
}
