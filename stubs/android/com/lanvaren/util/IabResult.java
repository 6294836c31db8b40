// Stand-in for the in-app billing helper's result (com.lanvaren.util.IabResult); the helper itself is a
// stand-in for a store's billing service, which is not here. A response code of 0 is a success.
package com.lanvaren.util;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
