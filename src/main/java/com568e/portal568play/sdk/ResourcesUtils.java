package com568e.portal568play.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Files for the floating button's icons: downloaded once under files/images and read back as
 * drawables.
 */
class ResourcesUtils {
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * The last path segment, without the query, e.g. "http://a/b/icon.png?v=2" gives "icon.png".
     */
    public static String getFileNameFromUrl(String url) {
        String path = url.split("\\?")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Blocking; a failed download leaves no file and returns false.
     */
    public static boolean downloadFile(Context context, String url, String path) {
        File file = new File(path);
        try {
            Request request = new Request.Builder().url(url).build();
            Response response = new OkHttpClient().newCall(request).execute();
            try {
                if (!response.isSuccessful()) {
                    return false;
                }
                InputStream is = response.body().byteStream();
                FileOutputStream os = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
                os.close();
                return true;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            file.delete();
            ErrorUtils.getInstance(context).logException(e);
            return false;
        }
    }

    /**
     * Null when there is no such file, so callers fall back to their bundled icons.
     */
    public static Drawable getDrawableFromFile(String path) {
        if (!fileExists(path)) {
            return null;
        }
        return Drawable.createFromPath(path);
    }
}
