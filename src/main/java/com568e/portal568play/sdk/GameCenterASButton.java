/*
 * Click handler for a game-center button. If the package named in its GameCenterButtonInfo is
 * installed, that app's launch intent is started. Otherwise the button URL is opened with
 * ACTION_VIEW.
 */
package com568e.portal568play.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class GameCenterASButton extends ASButton {

    public GameCenterASButton(Context context, GameCenterButtonInfo btnInfo) {
        super(context, btnInfo);
    }

    @Override
    public void onClick(View v) {
        LogUtil.getInstance().log("[ABASButton] onClick gc button");

        // The cast always succeeds because the only constructor accepts a GameCenterButtonInfo.
        GameCenterButtonInfo btn = (GameCenterButtonInfo) btnInfo;

        if (btn.isPackageInstalled()) {
            getContext().startActivity(btn.getLaunchIntent());
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(btn.getBtnUrl()));
            // Needed because starting an activity from a Context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }
}
