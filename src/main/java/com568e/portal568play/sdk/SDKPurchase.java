package com568e.portal568play.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the billing service reports it: its purchase JSON and the signature
 * of that JSON.
 */
class SDKPurchase {
    private String mSku;
    private String mDeveloperPayload;
    private String mToken;
    private String mOriginalJson;
    private String mSignature;

    /**
     * Reads productId, developerPayload and purchaseToken from the JSON; a missing payload or
     * token reads as "".
     */
    public SDKPurchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getSku() { return mSku; }

    public String getDeveloperPayload() { return mDeveloperPayload; }

    /** The token that consumes this purchase. */
    public String getToken() { return mToken; }

    public String getOriginalJson() { return mOriginalJson; }

    public String getSignature() { return mSignature; }
}
