/*
 * Handles three broadcast actions and ignores any other. For the Play Store install-referrer
 * broadcast, it URL-decodes a non-empty referrer and stores it under referrer in the sdk568play
 * preferences for ROIUtils.logRunApp. SHOW_LOADING and HIDE_LOADING start SDK568PlayActivity in a
 * new task with a boolean extra that says which one to do.
 */
package com568e.portal568play.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

// 監聽 broadcast
public class SDK568PlayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            String referrer = intent.getStringExtra("referrer");
            if (TextUtils.isEmpty(referrer))
                return;

            // The whole string is decoded before it is stored; ROIUtils.logRunApp later splits the
            // stored string on & and =.
            referrer = StringUtils.decodeURL(context, referrer);

            // 儲存在 sharedPreference
            SharedPreferences pref = context.getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("referrer", referrer);
            editor.commit();

            return;
        }

        if (intent.getAction().equals("com568e.portal568play.sdk.SHOW_LOADING")) {
            Intent i = new Intent(context, SDK568PlayActivity.class);
            // A receiver's Context is not an Activity, so the new-task flag is needed to start the
            // Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("show_loading", true);
            context.startActivity(i);

            return;
        }

        if (intent.getAction().equals("com568e.portal568play.sdk.HIDE_LOADING")) {
            Intent i = new Intent(context, SDK568PlayActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("hide_loading", true);
            context.startActivity(i);

            return;
        }
    }
}
