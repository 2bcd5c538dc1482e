/*
 * Pairs a billing response code with a readable message built from SDKIabHelper.getResponseDesc;
 * success means the code equals BILLING_RESPONSE_RESULT_OK.
 */
package com568e.portal568play.sdk;

class SDKIabResult {
    private int mResponse;
    private String mMessage;

    public SDKIabResult(int response, String message) {
        mResponse = response;
        // A null, empty or whitespace-only message gives the description alone; otherwise message
        // "timeout" with code r becomes "timeout (response: " + desc(r) + ")".
        if (message == null || message.trim().length() == 0) {
            mMessage = SDKIabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + SDKIabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() { return mResponse; }

    public String getMessage() { return mMessage; }

    public boolean isSuccess() {
        return mResponse == SDKIabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
