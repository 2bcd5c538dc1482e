/*
 * Checked exception that wraps an SDKIabResult. Its message is the result's message, so it already
 * includes the response description.
 */
package com568e.portal568play.sdk;

class SDKIabException extends Exception {
    SDKIabResult mResult;

    public SDKIabException(SDKIabResult r) {
        this(r, null);
    }

    /**
     * Builds the result from a code and a message, then delegates with no cause.
     */
    public SDKIabException(int response, String message) {
        this(new SDKIabResult(response, message));
    }
    public SDKIabException(SDKIabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public SDKIabException(int response, String message, Exception cause) {
        this(new SDKIabResult(response, message), cause);
    }

    /** Returns the IAB Result object */
    public SDKIabResult getResult() { return mResult; }

	private static final long serialVersionUID = -3860166191942272836L;
}
