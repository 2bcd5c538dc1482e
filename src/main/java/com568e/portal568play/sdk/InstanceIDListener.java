/*
 * When the GCM instance ID token is refreshed, starts RegistrationService with an intent that has
 * no extras.
 */
package com568e.portal568play.sdk;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIDListener extends InstanceIDListenerService {
	@Override
	public void onTokenRefresh() {
		Intent intent = new Intent(this, RegistrationService.class);
        startService(intent);
	}
}
