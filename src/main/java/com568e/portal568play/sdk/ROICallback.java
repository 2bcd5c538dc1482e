/*
 * Handles the reply to a tracking request by reading its JSON body. When status is 1, the "data"
 * string is saved as tracking_id in the same "sdk568play" preferences that LanguageUtils uses. Any
 * other status leaves the saved id unchanged.
 */
package com568e.portal568play.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

class ROICallback extends SDKHttpCallback {

	public ROICallback(Context context) {
		super(context);
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		try {
			String content = response.body().string();
			response.body().close();
			JSONObject root = new JSONObject(content);
			
			int status = root.getInt("status");
			
			if(status == 1) {
				String trackingId = root.getString("data");
				
				SharedPreferences pref = getContext().getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("tracking_id", trackingId);
				editor.commit();
			}
		} catch (Exception e) {
			// A failed body read, bad JSON or a missing key all end up here and go to ErrorUtils
			// instead of being rethrown.
			ErrorUtils.getInstance(getContext()).logException(e);
		}
	}
}
