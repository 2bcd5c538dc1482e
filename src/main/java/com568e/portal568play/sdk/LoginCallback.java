/*
 * Receives the logged-in user, or word that the login view closed.
 */
package com568e.portal568play.sdk;

public interface LoginCallback {
	void onLoginSuccess(User user);
	void onCloseLoginView();
}
