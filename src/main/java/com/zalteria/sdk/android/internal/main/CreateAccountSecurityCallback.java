/*
 * Decides how account creation continues once the security check answers. A token, or the 1202
 * error, each start a new thread that calls startCreateAccount. Any other error ends the flow at
 * the caller's callback.
 */
package com.zalteria.sdk.android.internal.main;

import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKReturnCode;

class CreateAccountSecurityCallback implements ZKCallbacks.ZKGenericCallback<String> {
    final CreateAccountRunnable createTask;

    CreateAccountSecurityCallback(CreateAccountRunnable createTask) {
        this.createTask = createTask;
    }

    @Override
    public void onError(int code, String errorDesc) {
        // Only 1202 lets creation go ahead without a token; its error text travels on in place of
        // the token.
        if (code == 1202) {
            // Continue without a token, passing the error message along
            new Thread(new CreateAccountErrorRunnable(this, errorDesc)).start();
        } else {
            // Whatever code the check returned, the caller always gets 1201 with its standard text
            // here.
            this.createTask.callback.onError(1201, ZKReturnCode.getCodeText(1201));
        }
    }

    @Override
    public void onSuccess(String token) {
        new Thread(new CreateAccountSuccessRunnable(this, token)).start();
    }
}
