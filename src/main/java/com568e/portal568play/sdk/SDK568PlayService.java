/*
 * Drains stored error reports to the server on the service's worker thread. Each ErrorRecord read
 * through ErrorDatabaseHelper is posted as a form-encoded body to the error-report URL from
 * ConfigUtils, and each result arrives later in ErrorReportCallback.
 */
package com568e.portal568play.sdk;

import android.app.IntentService;
import android.content.Intent;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class SDK568PlayService extends IntentService {
    /**
     * Content type for every report body; each record's content is sent unchanged under this type.
     */
    private final MediaType FORM_URL_ENCODED = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    public SDK568PlayService() {
        super("SDK568PlayService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ErrorDatabaseHelper helper = new ErrorDatabaseHelper(this);
            List<ErrorRecord> errors = helper.getAllErrors();
            for (ErrorRecord record : errors) {
                RequestBody body = RequestBody.create(FORM_URL_ENCODED, record.getContent());
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(ConfigUtils.getInstance(this).getApiErrorReport());
                requestBuilder.post(body);
                // enqueue returns at once, so the loop moves on and deletes the record below
                // without waiting for the server's answer.
                new OkHttpClient().newCall(requestBuilder.build()).enqueue(new ErrorReportCallback(this));
                helper.deleteError(record.getId());
            }
        } catch (Exception e) {
            // A failure while reading, building or queueing ends the loop; records not yet reached
            // stay stored, and the exception is logged through ErrorUtils instead of being
            // rethrown.
            ErrorUtils.getInstance(this).logException(e, false);
        }
    }
}
