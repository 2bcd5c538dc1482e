/*
 * Binds to Play's billing service, then buys, lists and consumes in-app items through it.
 * startSetup must first report success, because launchPurchaseFlow, queryInventory and consume all
 * call through mService, which only onServiceConnected assigns. A purchase is split in two:
 * launchPurchaseFlow records the request code and listener, and handleActivityResult, fed from the
 * host activity's onActivityResult, consumes that pair and reports. The inventory query and the
 * consume each run on a new thread and post their results to the main looper. Once dispose sets
 * mDisposed, a late connection and any pending posted results are dropped.
 */
package com568e.portal568play.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (API version 3, managed "inapp" items) through the Play billing
 * service. Every purchase must carry a valid SHA1withRSA signature under the app's public key.
 * Async calls work on a background thread and report on the main looper.
 */
class SDKIabHelper {
    // Billing response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's codes are all -1001 or below, so they never clash with the service's
     * non-negative codes; getResponseDesc's default branch relies on this split.
     */
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_TOKEN = -1007;
    static final int IABHELPER_UNKNOWN_ERROR = -1008;

    // Keys of the service's bundles and of the purchase screen's result
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Present when getPurchases has more pages; queryInventory keeps asking while this is
     * non-empty.
     */
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Passed as the version argument on every service call, and checked once by isBillingSupported
     * during setup.
     */
    private static final int API_VERSION = 3;
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * setPackage pins the bind intent to this package, so only Play's own billing service can
     * answer it.
     */
    private static final String VENDING_PACKAGE = "com.android.vending";

    private Context mContext;
    private String mPackageName;
    /**
     * Kept as text and decoded again on each verifyPurchase call; an empty value makes every
     * verification fail.
     */
    private String mSignatureBase64;
    private boolean mDebugLog;
    /**
     * Read by onServiceConnected and by the posted result runnables, so a dispose that lands after
     * work has started still suppresses the callback.
     */
    private boolean mDisposed;
    /**
     * Null until onServiceConnected runs; the purchase, inventory and consume paths dereference it
     * without a check.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * mRequestCode and mPurchaseListener together describe the one pending purchase flow; the
     * listener is non-null only between a launched purchase screen and its handled result or
     * dispose.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper, so async results reach their listeners on the UI thread whatever
     * thread did the work.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(SDKIabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /** purchase is null unless the result is a success. */
        void onIabPurchaseFinished(SDKIabResult result, SDKPurchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(SDKIabResult result, SDKInventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(SDKPurchase purchase, SDKIabResult result);
    }

    /**
     * base64PublicKey is the app's X.509 RSA public key in Base64, as the Play console shows it.
     */
    public SDKIabHelper(Context ctx, String base64PublicKey) {
        // Keeping the application context means the binding, which outlives any one screen, holds
        // no Activity.
        mContext = ctx.getApplicationContext();
        mPackageName = ctx.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds to the Play billing service and checks that it supports API version 3 for in-app items.
     * Without a billing service the listener hears BILLING_UNAVAILABLE at once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Stored in a field so that dispose can unbind this same connection object.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // calls on a dead binder throw RemoteException, which each call reports
                logDebug("Billing service disconnected.");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored entirely: mService stays
                // unset and the listener is never called.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                SDKIabResult result;
                try {
                    // The service answers with a billing response code; any non-zero value, for
                    // example 3, becomes the result code unchanged.
                    int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                    result = new SDKIabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new SDKIabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing.");
                }
                logDebug("Setup: " + result.getMessage());
                // ServiceConnection callbacks run on the main thread, so a successful setup is
                // reported there.
                listener.onIabSetupFinished(result);
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(VENDING_PACKAGE);
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // If bindService succeeds, nothing is reported here; the result arrives later through
        // onServiceConnected.
        if (services == null || services.isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new SDKIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds from the billing service; pending async calls no longer report. */
    public void dispose() {
        // Set first, so callbacks that are already queued see the flag before the connection is
        // torn down.
        mDisposed = true;
        mPurchaseListener = null;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
    }

    /**
     * Starts Play's purchase screen for sku; its answer comes back through handleActivityResult.
     * A refused buy intent ends the flow at once with a failure result and no purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        SDKIabResult result;
        try {
            // extraData is passed as the service's developer-payload argument for this purchase.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Both are recorded before the screen starts, because its result can only be
                // matched through them.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // Play's answer comes to act's onActivityResult under requestCode; the host must
                // forward it to handleActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A refusal such as 7 (item already owned) ends here, with that service code as the
            // result.
            result = new SDKIabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            // The listener was already recorded, so it is cleared; a later result with the same
            // code then returns false instead of reporting twice.
            mPurchaseListener = null;
            result = new SDKIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new SDKIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        logDebug("Purchase: " + result.getMessage());
        // Every failure of this method is reported synchronously on the caller's thread, unlike
        // the async methods.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Takes the purchase screen's answer. Returns false when the request is not this helper's
     * pending purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Requiring a pending listener also rejects a repeat result for a flow that has already
        // completed.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so the listener can start a new purchase flow without
        // it being cleared afterwards.
        mPurchaseListener = null;

        SDKIabResult result;
        SDKPurchase purchase = null;
        // Order matters: a cancel wins even when data is null, and only a RESULT_OK with data
        // reaches the bundle checks.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new SDKIabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new SDKIabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new SDKIabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // Play's own code sits in the extras; getResponseCodeFromBundle reads a missing code
            // as OK.
            int response = getResponseCodeFromBundle(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new SDKIabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || dataSignature == null) {
                result = new SDKIabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    // Parsing comes first, so malformed JSON reports BAD_RESPONSE and the failure
                    // message can name the sku; the purchase is kept only once its signature
                    // checks out.
                    SDKPurchase p = new SDKPurchase(purchaseData, dataSignature);
                    if (verifyPurchase(purchaseData, dataSignature)) {
                        purchase = p;
                        result = new SDKIabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } else {
                        result = new SDKIabResult(IABHELPER_VERIFICATION_FAILED,
                                "Signature verification failed for sku " + p.getSku());
                    }
                } catch (JSONException e) {
                    result = new SDKIabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase: " + result.getMessage());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Lists the app's verified in-app purchases. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // Starts as success and is replaced only by a thrown exception; on failure the
                // inventory stays null.
                SDKIabResult result = new SDKIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                SDKInventory inv = null;
                try {
                    inv = queryInventory();
                } catch (SDKIabException e) {
                    result = e.getResult();
                }
                final SDKIabResult fResult = result;
                final SDKInventory fInv = inv;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        if (!mDisposed) {
                            listener.onQueryInventoryFinished(fResult, fInv);
                        }
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final SDKPurchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // The result is optimistic and only a thrown SDKIabException replaces it; the
                // listener always gets the same purchase back.
                SDKIabResult result = new SDKIabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                try {
                    consume(purchase);
                } catch (SDKIabException e) {
                    result = e.getResult();
                }
                final SDKIabResult fResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        if (!mDisposed) {
                            listener.onConsumeFinished(purchase, fResult);
                        }
                    }
                });
            }
        }).start();
    }

    private SDKInventory queryInventory() throws SDKIabException {
        SDKInventory inv = new SDKInventory();
        String continueToken = null;
        try {
            // The first call passes a null token. For example, if page one returns token "t" and
            // page two returns none, the loop runs twice and merges both pages into one inventory.
            do {
                Bundle owned = mService.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCodeFromBundle(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new SDKIabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> skus = owned.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
                ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // Purchase data and signatures are paired by index, so lists of different lengths
                // are rejected; the sku list must be present, but each sku is taken from the
                // purchase JSON.
                if (skus == null || data == null || signatures == null || data.size() != signatures.size()) {
                    throw new SDKIabException(IABHELPER_BAD_RESPONSE,
                            "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                for (int i = 0; i < data.size(); i++) {
                    // A single bad signature fails the whole query, and any purchases already
                    // collected are discarded.
                    if (!verifyPurchase(data.get(i), signatures.get(i))) {
                        throw new SDKIabException(IABHELPER_VERIFICATION_FAILED,
                                "Signature verification failed for an owned item.");
                    }
                    // Keyed by sku, so a later purchase with the same sku replaces an earlier one.
                    inv.addPurchase(new SDKPurchase(data.get(i), signatures.get(i)));
                }
                continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            throw new SDKIabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new SDKIabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inv;
    }

    private void consume(SDKPurchase purchase) throws SDKIabException {
        String token = purchase.getToken();
        // SDKPurchase reads a missing purchaseToken as "", which fails here without calling the
        // service.
        if (TextUtils.isEmpty(token)) {
            throw new SDKIabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            // consumePurchase returns the response code directly rather than inside a bundle.
            int response = mService.consumePurchase(API_VERSION, mPackageName, token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new SDKIabException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new SDKIabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku(), e);
        }
    }

    /**
     * True only when signature (Base64) is a SHA1withRSA signature of signedData under the app's
     * public key; a blank or undecodable key or signature fails.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is rebuilt from its Base64 X.509 form on every call; a malformed key raises
            // GeneralSecurityException and yields false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(decodeBase64(mSignatureBase64)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            // An undecodable signature throws SDKBase64DecoderException before verify runs, and
            // that also ends in false.
            return sig.verify(decodeBase64(signature));
        } catch (SDKBase64DecoderException e) {
            logDebug("Base64 decoding failed: " + e.getMessage());
        } catch (GeneralSecurityException e) {
            logDebug("Signature check failed: " + e);
        }
        return false;
    }

    private static byte[] decodeBase64(String s) throws SDKBase64DecoderException {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Converts Base64's unchecked IllegalArgumentException into a checked exception so
            // that verifyPurchase handles decode failures in its own branch.
            throw new SDKBase64DecoderException(e.getMessage());
        }
    }

    /** RESPONSE_CODE of a bundle (Integer or Long); a bundle without one counts as OK. */
    private static int getResponseCodeFromBundle(Bundle b) {
        // Bundle.get returns the boxed value, so an Integer and a Long both pass the Number check
        // below.
        Object o = (b == null) ? null : b.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        // A code of any other type, for example the String "0", counts as a bad response rather
        // than OK.
        return IABHELPER_BAD_RESPONSE;
    }

    /** "code:description" for billing response codes and the helper's own codes. */
    static String getResponseDesc(int code) {
        String desc;
        switch (code) {
            case 0: desc = "OK"; break;
            case 1: desc = "User canceled"; break;
            case 2: desc = "Service unavailable"; break;
            case 3: desc = "Billing unavailable"; break;
            case 4: desc = "Item unavailable"; break;
            case 5: desc = "Developer error"; break;
            case 6: desc = "Error"; break;
            case 7: desc = "Item already owned"; break;
            case 8: desc = "Item not owned"; break;
            case IABHELPER_REMOTE_EXCEPTION: desc = "Remote exception"; break;
            case IABHELPER_BAD_RESPONSE: desc = "Bad response received"; break;
            case IABHELPER_VERIFICATION_FAILED: desc = "Purchase signature verification failed"; break;
            case IABHELPER_SEND_INTENT_FAILED: desc = "Send intent failed"; break;
            case IABHELPER_USER_CANCELLED: desc = "User cancelled"; break;
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: desc = "Unknown purchase response"; break;
            case IABHELPER_MISSING_TOKEN: desc = "Missing token"; break;
            case IABHELPER_UNKNOWN_ERROR: desc = "Unknown error"; break;
            // Unlisted codes: -1009 gives "Unknown IAB helper error" (so does -1000), while 9 or
            // -5 gives "Unknown".
            default: desc = (code <= -1000) ? "Unknown IAB helper error" : "Unknown";
        }
        // For example, -1005 yields "-1005:User cancelled".
        return code + ":" + desc;
    }

    private void logDebug(String msg) {
        // Silent unless enableDebugLogging(true) was called.
        if (mDebugLog) {
            LogUtil.getInstance().log("[SDKIabHelper] " + msg);
        }
    }
}
