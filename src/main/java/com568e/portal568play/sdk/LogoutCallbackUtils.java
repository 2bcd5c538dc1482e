/*
 * Relays logout success or failure to SDK568Play.logoutCb through a Runnable posted on a new
 * SDKHandler. Neither event carries data. When no callback is registered, the event is logged and
 * dropped, so a game that never sets logoutCb gets no notice.
 */
package com568e.portal568play.sdk;

class LogoutCallbackUtils {
	public static void onLogoutSuccess() {
		if(SDK568Play.logoutCb != null) {
			LogUtil.getInstance().log("[LogoutCallbackUtils] onLogoutSuccess: logoutCb not null");
			new SDKHandler().post(new Runnable() {
				@Override
				public void run() {
					SDK568Play.logoutCb.onLogoutSuccess();
				}
			});
		} else {
			LogUtil.getInstance().log("[LogoutCallbackUtils] onLogoutSuccess: logoutCb null");
		}
	}
	
	public static void onLogoutError() {
		if(SDK568Play.logoutCb != null) {
			LogUtil.getInstance().log("[LogoutCallbackUtils] onLogoutError: logoutCb not null");
			new SDKHandler().post(new Runnable() {
				@Override
				public void run() {
					SDK568Play.logoutCb.onLogoutError();
				}
			});
		} else {
			LogUtil.getInstance().log("[LogoutCallbackUtils] onLogoutError: logoutCb null");
		}
	}
}
