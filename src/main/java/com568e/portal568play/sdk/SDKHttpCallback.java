/*
 * Base OkHttp callback that keeps a Context for subclasses and logs every network failure through
 * ErrorUtils; subclasses supply onResponse.
 */
package com568e.portal568play.sdk;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;

abstract class SDKHttpCallback implements Callback {
    private Context context;

    public SDKHttpCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        ErrorUtils.getInstance(context).logException(e);
    }

    public Context getContext() {
        return context;
    }
}
