package com568e.portal568play.sdk;

/**
 * Logout callback class
 */
public interface LogoutCallback {

	/**
	 * Invoked through posted runnables, only while logoutCb is set.
	 */
	void onLogoutSuccess();
	void onLogoutError();
}
