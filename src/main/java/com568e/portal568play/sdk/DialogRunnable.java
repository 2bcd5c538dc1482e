/*
 * Creates and shows an AlertDialog from the given builder when the runnable runs. When
 * Utils.canDrawOverlays allows it, the window type is set to TYPE_SYSTEM_ALERT so the dialog can
 * appear above other apps.
 */
package com568e.portal568play.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;

class DialogRunnable extends SDKRunnable {
    private AlertDialog.Builder builder;

    public DialogRunnable(Context context, AlertDialog.Builder builder) {
        super(context);
        this.builder = builder;
    }

    @Override
    public void run() {
        // create() runs on every call to run, so running the same instance twice shows two
        // separate dialogs.
        AlertDialog dialog = builder.create();
        if (Utils.canDrawOverlays(getContext())) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }
}
