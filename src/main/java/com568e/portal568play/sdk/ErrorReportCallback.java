/*
 * Handles the HTTP result of an error-report upload. On a response the body is only closed, which
 * releases the connection. A network failure is logged through ErrorUtils with startQueue false,
 * so it is queued without starting the report service again from inside the failed send.
 */
package com568e.portal568play.sdk;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

class ErrorReportCallback extends SDKHttpCallback {
    public ErrorReportCallback(Context context) {
        super(context);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        response.body().close();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        ErrorUtils.getInstance(getContext()).logException(e, false);
    }
}
