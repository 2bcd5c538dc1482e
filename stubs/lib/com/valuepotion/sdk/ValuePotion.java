// Stand-in for the ValuePotion SDK: records tracked events in a list that tests read.
package com.valuepotion.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValuePotion {
    /** Tracked events: the name, or "name:amount". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private static ValuePotion instance;

    private String clientId;
    private String secretKey;
    private String interstitialPlacement;

    private ValuePotion() {
    }

    public static synchronized void init(Activity activity, String clientId, String secretKey) {
        getInstance().clientId = clientId;
        getInstance().secretKey = secretKey;
    }

    public static synchronized ValuePotion getInstance() {
        if (instance == null) {
            instance = new ValuePotion();
        }
        return instance;
    }

    public void setInterstitialPlacement(Activity activity, String placement) {
        interstitialPlacement = placement;
    }

    public void trackEvent(String eventName) {
        events.add(eventName);
    }

    public void trackEvent(String eventName, double amount) {
        events.add(eventName + ":" + amount);
    }
}
