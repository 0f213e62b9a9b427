/*
 * Sends the validation request on its own thread after the security check failed with code 1202.
 * The result goes through a ValidationErrorResponseHandler to the caller's callback.
 */
package com.zalteria.sdk.android.internal.main;

class ValidationErrorRunnable implements Runnable {
    final ValidationSecurityCallback securityCallback;
    final String errorDesc;

    ValidationErrorRunnable(ValidationSecurityCallback securityCallback, String errorDesc) {
        this.securityCallback = securityCallback;
        this.errorDesc = errorDesc;
    }

    @Override
    public void run() {
        // MakeCallTask is an inner class of ZKAccountManagerImpl, so it must be created through
        // the account manager instance.
        ZKAccountManagerImpl.MakeCallTask task = this.securityCallback.validationTask.accountManager.new MakeCallTask(new ValidationErrorResponseHandler(this));
        // Arguments are username, language, token, error text, digits as a string and validation
        // type. Here the token is empty and the check's message fills the error slot.
        task.execute(
                this.securityCallback.validationTask.username,
                this.securityCallback.validationTask.languageCode,
                "",
                this.errorDesc,
                String.valueOf(this.securityCallback.validationTask.digits),
                this.securityCallback.validationTask.validationType
        );
    }
}
