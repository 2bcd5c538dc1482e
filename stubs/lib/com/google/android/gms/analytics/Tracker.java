// Stand-in for a Google Analytics tracker: records each hit sent in a list that tests read.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Hits go to a static list instead of the network, and the enable flags are stored but never read.
 */
public class Tracker {
    /** Sent hits: "screenview", or "event:category/action". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final String trackingId;
    private boolean autoActivityTracking;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params) {
        String type = params.get("&t");
        if ("event".equals(type)) {
            events.add(type + ":" + params.get("&ec") + "/" + params.get("&ea"));
        } else {
            events.add(type);
        }
    }
}
