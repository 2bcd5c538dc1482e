/*
 * Fetches a GCM push token on the IntentService worker thread, using the project id stored under
 * google_console_project_id. It saves the token as device_token in the sdk568play preferences,
 * where ROIUtils reads it for login and notification reports. When no project id is stored it
 * returns without saving, and logNotification then stays inactive.
 */
package com568e.portal568play.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;

public class RegistrationService extends IntentService {
    public RegistrationService() {
        super("SDK568Play");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            SharedPreferences pref = getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
            String projectId = pref.getString("google_console_project_id", null);
            if (TextUtils.isEmpty(projectId))
                return;

            InstanceID instanceID = InstanceID.getInstance(this);
            String deviceToken = instanceID.getToken(projectId, "GCM", null);
            LogUtil.getInstance().log("[RegistrationService] deviceToken: " + deviceToken);

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("device_token", deviceToken);
            editor.commit();
        } catch (Exception e) {
            ErrorUtils.getInstance(this).logException(e);
        }
    }
}
