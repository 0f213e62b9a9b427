package com.belbelio.android.util.iab;

/**
 * Outcome of an in-app billing operation: a billing response code and a message. Response 0
 * (BILLING_RESPONSE_RESULT_OK) is success, every other code is a failure.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
