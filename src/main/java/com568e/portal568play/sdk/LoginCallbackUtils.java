/*
 * Relays login events to the game's SDK568Play.loginCb by posting the call through a new
 * SDKHandler. When no callback is registered, the event is only logged and dropped.
 */
package com568e.portal568play.sdk;

import android.content.Context;

class LoginCallbackUtils {
	public static void onLoginSuccess(Context context) {
		// The null check runs at post time, and the posted code reads loginCb again when it runs.
		if(SDK568Play.loginCb != null) {
			LogUtil.getInstance().log("[LoginCallbackUtils] onLoginSuccess: loginCb not null");
			new SDKHandler().post(new LoginSuccessRunnable(context));
		} else {
			LogUtil.getInstance().log("[LoginCallbackUtils] onLoginSuccess: loginCb null");
		}
	}
	
	public static void onCloseLoginView() {
		if(SDK568Play.loginCb != null) {
			LogUtil.getInstance().log("[LoginCallbackUtils] onCloseLoginView: loginCb not null");
			new SDKHandler().post(new Runnable() {
				@Override
				public void run() {
					SDK568Play.loginCb.onCloseLoginView();
				}
			});
		} else {
			LogUtil.getInstance().log("[LoginCallbackUtils] onCloseLoginView: loginCb null");
		}
	}
}
