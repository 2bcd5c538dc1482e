// Stand-in for Facebook's deferred app links: hands the link a test set, else null.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    private static volatile Uri deferredLink;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    /** Test hook: the link the next fetches hand out (null for none). */
    public static void setDeferredLink(Uri uri) {
        deferredLink = uri;
    }

    /**
     * Answers at once on the caller's thread (the real one answers from a background thread).
     */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        Uri uri = deferredLink;
        completionHandler.onDeferredAppLinkDataFetched(uri == null ? null : new AppLinkData(uri));
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
