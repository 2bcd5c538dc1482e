/*
 * A white-backed sub-button whose click opens SDK568PlayActivity, asking it to show the web dialog
 * for this button's id.
 */
package com568e.portal568play.sdk;

import android.content.Context;
import android.content.Intent;
import android.view.View;

class ASButton extends ABASButton {

	public ASButton(Context context, ASButtonInfo btnInfo) {
		super(context, btnInfo, R.layout.sdk568_as_button);
		
		this.setBackgroundColor(context.getResources().getColor(R.color.sdk568_white));
		this.img.setImageDrawable(btnInfo.getIcon());
	}

	public void onClick(View v) {
		LogUtil.getInstance().log("[ABASButton] onClick button");
		Intent intent = new Intent(getContext(), SDK568PlayActivity.class);
		// NEW_TASK is required because AssistiveTouch builds these buttons with the application
		// context, not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("show_web_dialog", true);
		intent.putExtra("button_index", btnInfo.getButtonId());
		getContext().startActivity(intent);
	}
}
