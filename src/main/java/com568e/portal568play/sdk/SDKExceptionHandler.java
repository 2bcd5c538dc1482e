/*
 * Uncaught-exception handler that logs the throwable, relaunches SDK568PlayActivity with a request
 * to show an error, and then ends the process.
 */
package com568e.portal568play.sdk;

import android.content.Context;
import android.content.Intent;

class SDKExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Context context;

    public SDKExceptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ErrorUtils.getInstance(context).logException(ex, false);
        Intent intent = new Intent(context, SDK568PlayActivity.class);
        // The stored context may not be an Activity, and starting an activity from such a context
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("show_error", true);
        context.startActivity(intent);
        // Exit code 1 ends the process, so the log call and startActivity are placed before it.
        System.exit(1);
    }
}
