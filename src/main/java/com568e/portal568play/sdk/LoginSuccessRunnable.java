/*
 * Runs after a successful login. It shows the in-game assistive icon, marks it to be shown, then
 * passes the User from User.userForGame to the game's login callback.
 */
package com568e.portal568play.sdk;

import android.content.Context;

import java.util.Locale;

class LoginSuccessRunnable extends SDKRunnable {

	public LoginSuccessRunnable(Context context) {
		super(context);
	}

	@Override
	public void run() {
		AssistiveTouch.showInGameIcon(getContext());
		AssistiveTouch.asWillShow = true;
		
		User user = User.userForGame();
		String log = "[LoginSuccessRunnable] userId=%s; userName=%s";
		log = String.format(Locale.getDefault(), log, user.getUserId(), user.getUserName());
		LogUtil.getInstance().log(log);
		SDK568Play.loginCb.onLoginSuccess(user);
	}
}
