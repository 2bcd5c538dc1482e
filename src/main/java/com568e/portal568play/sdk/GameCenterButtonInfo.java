/*
 * Button data that points at another app by package name. getLaunchIntent asks PackageManager for
 * that app's launcher intent. isPackageInstalled treats the app as present only when that intent
 * exists and also resolves to at least one activity. setPackageName must be called before either
 * method is used.
 */
package com568e.portal568play.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

class GameCenterButtonInfo extends ASButtonInfo {
    public GameCenterButtonInfo(Context context) {
        super(context);
    }

    private String packageName;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns null when the package is not installed or has no launcher activity.
     */
    public Intent getLaunchIntent() {
        PackageManager pm = context.getPackageManager();
        return pm.getLaunchIntentForPackage(packageName);
    }

    public boolean isPackageInstalled() {
        Intent intent = getLaunchIntent();
        if (intent == null) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        // A second check after the null test. The intent must match at least one activity under
        // MATCH_DEFAULT_ONLY, otherwise the button falls back to its URL.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
