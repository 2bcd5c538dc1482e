/*
 * A dialog click listener that carries a JSON result to its subclass; the result is set at
 * construction and returned by getResult.
 */
package com568e.portal568play.sdk;

import android.content.Context;

import org.json.JSONObject;

abstract class AutoLoginDialogListener extends SDKDialogClickListener {

	private JSONObject result;

	public AutoLoginDialogListener(Context context, JSONObject result) {
		super(context);
		this.result = result;
	}

	public JSONObject getResult() {
		return this.result;
	}

}
