/*
 * Runnable that carries a Context for its run body; SDKLoading's posted task reads it through
 * getContext.
 */
package com568e.portal568play.sdk;

import android.content.Context;

abstract class SDKRunnable implements Runnable {
    private Context context;

    public SDKRunnable(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
