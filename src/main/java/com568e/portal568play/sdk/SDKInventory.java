package com568e.portal568play.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the billing service holds for this app, by SKU.
 */
class SDKInventory {
    private Map<String, SDKPurchase> mPurchaseMap = new HashMap<String, SDKPurchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /** The purchase of that SKU, or null when there is none. */
    public SDKPurchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(SDKPurchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
