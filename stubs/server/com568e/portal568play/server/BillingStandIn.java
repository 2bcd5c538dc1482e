// Stand-in for the Play billing service (in-app billing API version 3), for tests and the example.
// It answers unpaid: every purchase ends as "user canceled" unless a test calls setPaid(true), and
// what it sells then carries no signature of Google's, so the SDK's purchase check refuses it.
package com568e.portal568play.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingStandIn extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String VENDING_PACKAGE = "com.android.vending";

    private final Context context;
    private boolean paid;
    /** Held purchases by SKU: {purchase JSON, signature}. */
    private final Map<String, String[]> purchases = new LinkedHashMap<String, String[]>();
    private int orders;

    public BillingStandIn(Context context) {
        this.context = context;
    }

    /**
     * Makes the billing service resolvable (queryIntentServices) and bindable under Robolectric.
     * Returns the service, so a test can call setPaid on it.
     */
    public static BillingStandIn register(Application app) {
        BillingStandIn service = new BillingStandIn(app);
        ComponentName name = new ComponentName(VENDING_PACKAGE, VENDING_PACKAGE + ".billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BIND_ACTION));
        Intent bind = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service);
        return service;
    }

    /** Test hook: when true, a buy intent sells the item instead of ending as canceled. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion == 3 && "inapp".equals(type)) ? 0 : 3;
    }

    /**
     * Unpaid: RESPONSE_CODE 1 (user canceled). Paid: the item is held and BUY_INTENT carries the
     * purchase screen's answer (RESPONSE_CODE 0, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE).
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle reply = new Bundle();
        if (!paid) {
            reply.putInt("RESPONSE_CODE", 1);
            return reply;
        }
        if (purchases.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", 7); // item already owned
            return reply;
        }
        String json;
        try {
            json = new JSONObject()
                    .put("orderId", "STANDIN." + (++orders))
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String signature = "";
        purchases.put(sku, new String[] {json, signature});

        Intent answer = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        reply.putInt("RESPONSE_CODE", 0);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, answer, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> e : purchases.entrySet()) {
            skus.add(e.getKey());
            data.add(e.getValue()[0]);
            signatures.add(e.getValue()[1]);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    /** 0 when a held purchase had that token (it is gone now), else 8 (item not owned). */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> e : purchases.entrySet()) {
            try {
                if (new JSONObject(e.getValue()[0]).getString("purchaseToken").equals(purchaseToken)) {
                    purchases.remove(e.getKey());
                    return 0;
                }
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return 8;
    }
}
