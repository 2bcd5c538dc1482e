/*
 * Handler bound to the main looper, so anything posted to it runs on the UI thread whichever
 * thread posts it.
 */
package com568e.portal568play.sdk;

import android.os.Handler;
import android.os.Looper;

class SDKHandler extends Handler {
    public SDKHandler() {
        super(Looper.getMainLooper());
    }
}
