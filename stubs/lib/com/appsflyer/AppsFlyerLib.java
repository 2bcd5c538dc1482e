// Stand-in for AppsFlyer's static API: records events in a list that tests read; every install is organic.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppsFlyerLib {
    /** Tracked events: "launch" for sendTracking, otherwise the name, or "name:value" when a value is given. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private static volatile String devKey;
    private static int launches;

    private AppsFlyerLib() {
    }

    public static void setAppsFlyerKey(String key) {
        devKey = key;
    }

    public static void sendTracking(Context context) {
        synchronized (AppsFlyerLib.class) {
            launches++;
        }
        events.add("launch");
    }

    /**
     * Conversion data for an organic install is posted to the main looper.
     */
    public static void registerConversionListener(Context context, final AppsFlyerConversionListener listener) {
        final Map<String, String> data = new HashMap<String, String>();
        data.put("af_status", "Organic");
        data.put("af_message", "organic install");
        synchronized (AppsFlyerLib.class) {
            data.put("is_first_launch", String.valueOf(launches <= 1));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInstallConversionDataLoaded(data);
            }
        });
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        events.add(eventValue == null || eventValue.isEmpty() ? eventName : eventName + ":" + eventValue);
    }
}
