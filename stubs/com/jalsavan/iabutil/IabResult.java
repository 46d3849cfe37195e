/*
 * Stand-in for the Google Play billing helper class com.jalsavan.iabutil.IabResult (the app's
 * copy of the "IabHelper" sample of In-app Billing v3, which talks to the Play store; no Play
 * store here). The result of one billing operation: a response code (0 = success) and a message.
 * Written from the app's calls: isSuccess(), isFailure(), getMessage(), toString().
 */
package com.jalsavan.iabutil;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        String desc = IabHelper.getResponseDesc(response);
        if (message == null || message.trim().length() == 0) {
            this.message = desc;
        } else {
            this.message = message + " (response: " + desc + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
