// Stand-in for Facebook App Events: records each logged event in a list that tests read.
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {
    /** Logged events: the name, or "name:valueToSum". App activation is "fb_mobile_activate_app". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        events.add("fb_mobile_activate_app");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        events.add(eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        events.add(eventName + ":" + valueToSum);
    }
}
