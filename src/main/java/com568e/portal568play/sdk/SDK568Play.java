/*
 * Static entry point that the game calls from its lifecycle and gameplay code. Every method that
 * takes a Context overwrites the shared sdkContext. playGame and onLevelArchived take no Context
 * and use that stored value, so initSdk or another Context-taking call must come first. Login,
 * logout and payment store their callbacks in static fields before starting flows in Utils, and
 * User.isLoggedIn decides whether a flow starts or the result is reported at once. The gameplay
 * calls save character data through CharacterInfo and then send ROI reports.
 */
package com568e.portal568play.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;

public class SDK568Play {
    /**
     * Holds the Context passed most recently, including the one from a confirmed payment. The
     * deferred deep-link callback reads it at the moment it runs.
     */
    static Context sdkContext;
    /**
     * Each callback is stored just before its flow starts; the payment callback is stored only
     * once the user has confirmed.
     */
    static LoginCallback loginCb;
    static PaymentCallback paymentCb;
    static LogoutCallback logoutCb;

    /**
     * Must run before the other calls. The exception handler is installed only on the calling
     * thread. User.isLoggedIn is reset to false, so the first login always goes through device
     * authentication.
     */
    public static void initSdk(Context context) {
        LogUtil.getInstance().log("[SDK568Play] initSdk: 1");

        // 設定 context
        sdkContext = context;

        // 設定 uncaught exception handler
        Thread.currentThread().setUncaughtExceptionHandler(new SDKExceptionHandler(context));

        LogUtil.getInstance().log("[SDK568Play] initSdk: 2");

        // 從伺服器取得最新設定
        ConfigUtils.getInstance(context).getConfigFromServer();

        LogUtil.getInstance().log("[SDK568Play] initSdk: 3");

        LanguageUtils.getInstance(context).updateLang();

        LogUtil.getInstance().log("[SDK568Play] initSdk: 4");

        // Facebook
        FacebookSdk.sdkInitialize(context);

        LogUtil.getInstance().log("[SDK568Play] initSdk: 5");

        // 預設目前狀況為登出狀態
        User.isLoggedIn = false;

        // 取得延遲深層連結資料並儲存
        AppLinkData.fetchDeferredAppLinkData(context, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                // A null result means there is no deferred link. Otherwise the target URI is
                // stored as deep_link_data, which ROIUtils.logRunApp sends, and the write goes
                // through whatever sdkContext holds when the callback fires.
                if (appLinkData != null) {
                    Uri uri = appLinkData.getTargetUri();
                    SharedPreferences pref = sdkContext.getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("deep_link_data", uri.toString());
                    editor.commit();
                }
            }
        });

        LogUtil.getInstance().log("[SDK568Play] initSdk: 6");
    }

    /**
     * Refreshes sdkContext, records app activation with Facebook, shows the floating icon, marks
     * it as meant to be shown, and lets Utils show its update dialog.
     */
    public static void onResume(Context context) {
        LogUtil.getInstance().log("[SDK568Play] onResume");
        sdkContext = context;

        // 記錄 App 啟動事件
        AppEventsLogger.activateApp(context);

        // 開始顯示 overlay icon
        AssistiveTouch.showInGameIcon(context);
        AssistiveTouch.asWillShow = true;

        Utils.showUpdateDialog(context);
    }

    /**
     * Hides the floating icon but leaves asWillShow as it was.
     */
    public static void onPause(Context context) {
        LogUtil.getInstance().log("[SDK568Play] onPause");
        sdkContext = context;

        // 隱藏 overlay icon
        AssistiveTouch.hideInGameIcon();
    }

    /**
     * The icon is shown whether or not a login is needed. If User.isLoggedIn is already true,
     * nothing is sent and success is reported at once; otherwise Utils.authenticateDevice starts
     * the flow.
     */
    public static void login(Context context, LoginCallback callback) {
        // 設定 callback
        sdkContext = context;
        loginCb = callback;

        AssistiveTouch.showInGameIcon(context);

        if (!User.isLoggedIn) {
            // 尚未登入
            LogUtil.getInstance().log("[SDK568Play] login: not login");
            Utils.authenticateDevice(context);
        } else {
            // 已登入
            LogUtil.getInstance().log("[SDK568Play] login: already login");
            LoginCallbackUtils.onLoginSuccess(context);
        }
    }

    /**
     * When no user is logged in, the call is reported as a successful logout and Utils.logout is
     * never called.
     */
    public static void logout(Context context, LogoutCallback callback) {
        // 設定 callback
        sdkContext = context;
        logoutCb = callback;

        if (User.isLoggedIn) {
            LogUtil.getInstance().log("[SDK568Play] logout");
            Utils.logout(context);
        } else {
            LogUtil.getInstance().log("[SDK568Play] logout: not login");
            LogoutCallbackUtils.onLogoutSuccess();
        }
    }

    /**
     * Uses the stored sdkContext. The character is saved before the ROI call because logPlayGame
     * reads it back from CharacterInfo.
     */
    public static void playGame(String serverId, String characterId, String characterName, int level) {
        LogUtil.getInstance().log("[SDK568Play] playGame");

        CharacterInfo.getInstance(sdkContext).setServerId(serverId);
        CharacterInfo.getInstance(sdkContext).setId(characterId);
        CharacterInfo.getInstance(sdkContext).setName(characterName);
        CharacterInfo.getInstance(sdkContext).setLevel(level);
        CharacterInfo.getInstance(sdkContext).saveCharacterInfo();

        // ROI: 遊戲中
        ROIUtils.logPlayGame(sdkContext);
    }

    /**
     * The level is saved before logLevelUp so that the report carries the new level. It stays
     * saved even when the throttle in logLevelUp skips the report.
     */
    public static void onLevelArchived(int level) {
        LogUtil.getInstance().log("[SDK568Play] onLevelArchived");

        CharacterInfo.getInstance(sdkContext).setLevel(level);
        CharacterInfo.getInstance(sdkContext).saveCharacterInfo();

        // ROI: 角色練功升級遊戲中事件
        ROIUtils.logLevelUp(sdkContext);

        // The profile form opens only for a quick-play user, only when both quick-play flags in
        // Utils are on, and only once the level reaches quickPlayLevel. With quickPlayLevel 10,
        // level 10 or higher qualifies and 9 does not. While these conditions hold, each later
        // call opens the form again.
        if (User.getInstance().isQuickPlay() && Utils.quickPlayStatusButton && Utils.quickPlayStatusForm && level >= Utils.quickPlayLevel) {
            LogUtil.getInstance().log("[SDK568Play] onLevelArchived: show update profile");

            // 顯示收集會員資料的表單
            Intent intent = new Intent(sdkContext, SDK568PlayActivity.class);
            // sdkContext may not be an Activity, and Android requires this flag to start an
            // Activity from a Context that is not one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("show_update_info", true);
            sdkContext.startActivity(intent);

        }
    }

    /**
     * Asks the user first unless show_confirm_buy_item is stored as false; an absent value counts
     * as true. The payment data and callback are stored only when the flow goes ahead, so
     * cancelling keeps the previous values and invokes no callback.
     */
    public static void payment(final Context context, final String serverId, final String characterId, final int amount, final String customData, final PaymentCallback callback) {
        SharedPreferences pref = context.getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
        boolean showPaymentConfirmBuyItem = pref.getBoolean("show_confirm_buy_item", true);
        LogUtil.getInstance().log("[SDK568Play] showPaymentConfirmBuyItem 2: " + showPaymentConfirmBuyItem);
        if (showPaymentConfirmBuyItem) {
            // 顯示 buy item 前的選項，詢問消費者是否要購買此項商品
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            ab.setMessage(context.getResources().getString(R.string.sdk568_payment_confirm_buy_item_message));
            // The positive button carries the cancel label and only dismisses the dialog; the
            // negative button carries the ok label and continues the purchase.
            ab.setPositiveButton(context.getResources().getString(R.string.sdk568_payment_confirm_buy_item_cancle), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            ab.setNegativeButton(context.getResources().getString(R.string.sdk568_payment_confirm_buy_item_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    LogUtil.getInstance().log("[SDK568Play] payment 1");
                    // Runs when the button is clicked and uses the captured final parameters, so
                    // this payment's values apply even if the dialog is answered late.
                    sdkContext = context;
                    paymentCb = callback;

                    PaymentData.getInstance().setServerId(serverId);
                    PaymentData.getInstance().setCharacterId(characterId);
                    PaymentData.getInstance().setAmount(amount);
                    PaymentData.getInstance().setCustomData(customData);

                    // 檢查是否已登入會員，並進行支付流程
                    Utils.paymentCheckLogin(context);
                }
            });
            ab.create().show();
        } else {
            LogUtil.getInstance().log("[SDK568Play] payment 2");
            sdkContext = context;
            paymentCb = callback;

            PaymentData.getInstance().setServerId(serverId);
            PaymentData.getInstance().setCharacterId(characterId);
            PaymentData.getInstance().setAmount(amount);
            PaymentData.getInstance().setCustomData(customData);

            // Takes the same steps as the confirmed branch, but runs them at once without asking.
            Utils.paymentCheckLogin(context);
        }

    }
}
