/*
 * Passes the result of the token-carrying validation call to the caller's Integer callback.
 */
package com.zalteria.sdk.android.internal.main;

import com.zalteria.sdk.android.ZKReturnCode;

class ValidationSuccessResponseHandler implements ZKAccountManagerImpl.ResponseHandler {
    final ValidationSuccessRunnable successRunnable;

    ValidationSuccessResponseHandler(ValidationSuccessRunnable successRunnable) {
        this.successRunnable = successRunnable;
    }

    @Override
    public void onFailure(int code, String errorDesc) {
        // Only a 403 with non-null text forwards the server message. Every other failure, such as
        // a 403 with null text, gets the standard text for its code.
        if (code == 403 && errorDesc != null) {
            this.successRunnable.securityCallback.validationTask.callback.onError(code, errorDesc);
        } else {
            this.successRunnable.securityCallback.validationTask.callback.onError(code, ZKReturnCode.getCodeText(code));
        }
    }

    @Override
    public void onSuccess(int code) {
        this.successRunnable.securityCallback.validationTask.callback.onSuccess(code);
    }
}
