/*
 * Process-wide singleton that sends user events to several analytics SDKs. The constructor reads
 * the sdk568play preferences once and decides which of AppsFlyer, Google Analytics and ValuePotion
 * are enabled. The Facebook AppEventsLogger is called from login, register, socialLogin and
 * payment with no switch. ValuePotion is initialized only in runApp, so runApp has to run before
 * the ValuePotion calls in the event methods. As the AppsFlyer conversion listener, the class also
 * forwards install attribution to ROIUtils.logRunApp.
 */
package com568e.portal568play.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valuepotion.sdk.ValuePotion;

import java.util.Map;

class TrackingTool implements AppsFlyerConversionListener {
    private static TrackingTool instance = null;
    private Context context;

    private boolean appsFlyerEnabled;
    private boolean gaEnabled;
    private Tracker gaTracker;

    private boolean vpEnabled;
    private String vpClientId;
    private String vpClientKey;
    private String vpPlacement;

    /**
     * Returns the first instance ever built; later calls ignore their context argument and reuse
     * the settings read the first time.
     */
    public static TrackingTool getInstance(Context context) {
        if (instance == null) {
            instance = new TrackingTool(context);
        }

        return instance;
    }

    private TrackingTool(Context context) {
        this.context = context;

        // All settings are read once here, so later changes to these preferences do not affect the
        // existing instance.
        SharedPreferences pref = context.getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
        String appsFlyerDevKey = pref.getString("appsflyer_developer_key", null);
        // A missing or empty key disables AppsFlyer. In that case run-app is reported to ROIUtils
        // at once with no conversion data. Otherwise it is reported later, from
        // onInstallConversionDataLoaded, or with no data from onInstallConversionFailure.
        if (!TextUtils.isEmpty(appsFlyerDevKey)) {
            appsFlyerEnabled = true;

            AppsFlyerLib.setAppsFlyerKey(appsFlyerDevKey);
            LogUtil.getInstance().log("[TrackingTool] appsFlyerDevKey: (set)");
        } else {
            ROIUtils.logRunApp(context, null);

            LogUtil.getInstance().log("[TrackingTool] appsFlyerDevKey:");
        }

        // Same rule as the AppsFlyer key: a null or empty id leaves GA disabled and gaTracker
        // null, and the gaEnabled checks keep gaTracker from being used.
        String gaTrackingId = pref.getString("google_analytics_tracking_id", null);
        if (!TextUtils.isEmpty(gaTrackingId)) {
            gaEnabled = true;

            GoogleAnalytics analytic = GoogleAnalytics.getInstance(context);
            gaTracker = analytic.newTracker(gaTrackingId);
            gaTracker.enableAutoActivityTracking(true);
            gaTracker.enableExceptionReporting(true);
            gaTracker.enableAdvertisingIdCollection(true);
        }

        // ValuePotion has its own flag rather than depending on a key. When it is on, a missing
        // client id or key becomes an empty string and a missing placement becomes "default".
        vpEnabled = pref.getBoolean("valuepotion_enabled", false);
        if (vpEnabled) {
            vpClientId = pref.getString("valuepotion_client_id", "");
            vpClientKey = pref.getString("valuepotion_client_key", "");
            vpPlacement = pref.getString("valuepotion_placement", "default");
        }
    }

    public void runApp() {
        if (appsFlyerEnabled) {
            // Registering the listener makes AppsFlyer call one of the install-conversion methods
            // below, and each of them reports run-app to ROIUtils.
            AppsFlyerLib.sendTracking(context);
            AppsFlyerLib.registerConversionListener(context, this);
        }

        if (gaEnabled) {
            gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        if (vpEnabled) {
            // Posted to the main thread. The context is cast to Activity here, so this path
            // expects the instance to have been created with an Activity.
            new SDKHandler().post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = (Activity) context;
                    ValuePotion.init(activity, vpClientId, vpClientKey);
                    ValuePotion.getInstance().setInterstitialPlacement(activity, vpPlacement);
                }
            });
        }
    }

    /**
     * login, register and socialLogin each send their own event name to every enabled tracker, and
     * GA files them under the category User.
     */
    public void login() {
        if (appsFlyerEnabled) {
            AppsFlyerLib.sendTrackingWithEvent(context, "login", "");
        }

        if (gaEnabled) {
            gaTracker.send(new HitBuilders.EventBuilder().setCategory("User").setAction("login").build());
        }

        AppEventsLogger.newLogger(context).logEvent("login");

        if (vpEnabled) {
            ValuePotion.getInstance().trackEvent("login");
        }
    }

    public void register() {
        if (appsFlyerEnabled) {
            AppsFlyerLib.sendTrackingWithEvent(context, "register", "");
        }

        if (gaEnabled) {
            gaTracker.send(new HitBuilders.EventBuilder().setCategory("User").setAction("register").build());
        }

        AppEventsLogger.newLogger(context).logEvent("register");

        if (vpEnabled) {
            ValuePotion.getInstance().trackEvent("register");
        }
    }

    public void socialLogin() {
        if (appsFlyerEnabled) {
            AppsFlyerLib.sendTrackingWithEvent(context, "social_login", "");
        }

        if (gaEnabled) {
            gaTracker.send(new HitBuilders.EventBuilder().setCategory("User").setAction("social_login").build());
        }

        AppEventsLogger.newLogger(context).logEvent("social_login");

        if (vpEnabled) {
            ValuePotion.getInstance().trackEvent("social_login");
        }
    }

    /**
     * AppsFlyer receives the amount as a decimal string, so 500 becomes "500". Facebook and
     * ValuePotion receive it as a number.
     */
    public void payment(int amount) {
        if (appsFlyerEnabled) {
            AppsFlyerLib.sendTrackingWithEvent(context, "payment", String.valueOf(amount));
        }

        // The int amount is widened to the numeric value-to-sum argument.
        AppEventsLogger.newLogger(context).logEvent("payment", amount);

        if (vpEnabled) {
            ValuePotion.getInstance().trackEvent("payment", amount);
        }
    }

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
        // Passes AppsFlyer's install attribution map unchanged as the run-app record.
        ROIUtils.logRunApp(context, conversionData);
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        // run-app is still logged on failure, with null data, the same as when AppsFlyer is
        // disabled.
        ROIUtils.logRunApp(context, null);
    }

    /**
     * The interface requires this callback and onAttributionFailure; both are left empty here.
     */
    @Override
    public void onAppOpenAttribution(Map<String, String> conversionData) {

    }

    @Override
    public void onAttributionFailure(String errorMessage) {

    }
}
