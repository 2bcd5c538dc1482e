// Stand-in for Facebook's SDK entry point: keeps the app id from the host manifest.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    private static String applicationId;

    private FacebookSdk() {
    }

    /**
     * Reads the meta-data com.facebook.sdk.ApplicationId of the given context's package.
     */
    public static void sdkInitialize(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = ai.metaData == null ? null : ai.metaData.get("com.facebook.sdk.ApplicationId");
            applicationId = value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
