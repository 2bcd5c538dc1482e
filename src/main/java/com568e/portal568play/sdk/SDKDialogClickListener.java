/*
 * Base for dialog click handlers that need a Context: subclasses implement onClick and read the
 * context given at construction through getContext.
 */
package com568e.portal568play.sdk;

import android.content.Context;
import android.content.DialogInterface;

abstract class SDKDialogClickListener implements DialogInterface.OnClickListener {
    private Context context;

    public SDKDialogClickListener(Context context) {
        super();
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
