/*
 * Shows and hides one shared, non-cancelable progress dialog as a system-alert window. When the
 * app cannot draw overlays it broadcasts SHOW_LOADING or HIDE_LOADING instead, for a receiver to
 * handle. On the dialog path both methods post to the main thread, so show and hide run in the
 * order they were called.
 */
package com568e.portal568play.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

class SDKLoading {
    /**
     * Created lazily in show and cleared by hide, so a later show builds a new dialog for the
     * context passed at that time.
     */
    private static ProgressDialog loading;

    public static void show(final Context context) {
        if (!Utils.canDrawOverlays(context)) {
            context.sendBroadcast(new Intent("com568e.portal568play.sdk.SHOW_LOADING"));
            return;
        }

        new SDKHandler().post(new SDKRunnable(context) {
            @Override
            public void run() {
                if (loading == null) {
                    loading = new ProgressDialog(getContext());
                    loading.setTitle("");
                    loading.setMessage(getContext().getString(R.string.sdk568_loading));
                    loading.setCancelable(false);
                    // A system-alert window type needs overlay permission, which is why show
                    // checks canDrawOverlays before it gets here.
                    loading.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }

                // Repeated show calls reuse the visible dialog instead of stacking another one.
                if (!loading.isShowing()) {
                    loading.show();
                }
            }
        });
    }

    public static void hide(Context context) {
        if (!Utils.canDrawOverlays(context)) {
            context.sendBroadcast(new Intent("com568e.portal568play.sdk.HIDE_LOADING"));
            return;
        }

        // Posted after any show still waiting on the main thread, so an early answer still hides it.
        new SDKHandler().post(new Runnable() {
            @Override
            public void run() {
                if (loading != null) {
                    loading.dismiss();
                }
                loading = null;
            }
        });
    }
}
