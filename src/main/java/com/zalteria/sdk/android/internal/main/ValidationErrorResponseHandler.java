/*
 * Passes the result of the validation call made without a security token to the caller's Integer
 * callback.
 */
package com.zalteria.sdk.android.internal.main;

import com.zalteria.sdk.android.ZKReturnCode;

class ValidationErrorResponseHandler implements ZKAccountManagerImpl.ResponseHandler {
    final ValidationErrorRunnable errorRunnable;

    ValidationErrorResponseHandler(ValidationErrorRunnable errorRunnable) { this.errorRunnable = errorRunnable; }

    @Override
    public void onFailure(int code, String errorDesc) {
        // A 403 that carries a message forwards the server's own text. Any other failure,
        // including a 403 with null text, gets the standard ZKReturnCode text for its code.
        if (code == 403 && errorDesc != null) {
            this.errorRunnable.securityCallback.validationTask.callback.onError(code, errorDesc);
        } else {
            this.errorRunnable.securityCallback.validationTask.callback.onError(code, ZKReturnCode.getCodeText(code));
        }
    }

    @Override
    public void onSuccess(int code) {
        this.errorRunnable.securityCallback.validationTask.callback.onSuccess(code);
    }
}
