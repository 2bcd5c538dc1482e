/*
 * Turns a Throwable into a URL-encoded form body carrying the stack trace, the error time, app
 * identity, a signature, and device and user details. The body is stored as a row in
 * ErrorDatabaseHelper. When startQueue is true, SDK568PlayService is also started with the
 * start-error-report extra. The body is written to Logcat only when META-INF/sdk_debug.txt is on
 * the class path. Any exception while building or storing the report is caught and discarded, so
 * logException never throws to its callers.
 */
package com568e.portal568play.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

class ErrorUtils {
    private final static String SINGLE_LINE_SEP = "\n";
    private final static String LOG_TAG = "SDK568Play Error";

    private static ErrorUtils instance = null;

    /**
     * Lazy singleton that keeps the first Context it receives.
     */
    public static ErrorUtils getInstance(Context context) {
        if (instance == null) {
            instance = new ErrorUtils(context);
        }
        return instance;
    }

    private Context context;
    /**
     * Defaults to false and is set by the constructor. The field is public, so other code can also
     * switch console logging on or off.
     */
    public boolean consoleLogEnabled;

    private ErrorUtils(Context context) {
        this.context = context;

        try {
            // Only the presence of this resource matters. Its contents are never read, and the
            // stream is closed at once.
            InputStream is = getClass().getClassLoader().getResourceAsStream("META-INF/sdk_debug.txt");
            if (is != null) {
                consoleLogEnabled = true;
                is.close();
            }
        } catch (Exception e) {}
    }

    public void logException(Throwable e) {
        logException(e, true);
    }

    /**
     * ErrorReportCallback passes false, so a failed upload is stored without triggering another
     * send.
     */
    public void logException(Throwable e, boolean startQueue) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the manifest declares no meta-data, this Bundle is null. The next line then
            // throws, and the catch below drops the report.
            Bundle bundle = ai.metaData;

            String appId = bundle.getString(Constants.META_APP_ID);
            String appKey = bundle.getString(Constants.META_APP_KEY);

            JSONObject moreParam = new JSONObject();

            // device_id is added only with READ_PHONE_STATE. android_id is always added.
            if (Utils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                moreParam.put("device_id", tm.getDeviceId());
            }

            moreParam.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            moreParam.put("device_info", getDeviceDetail());
            moreParam.put("sdk_version", Constants.SDK_VERSION);

            SharedPreferences pref = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);

            // The user id and user name are omitted when missing or empty, for example before any
            // login.
            String userId = pref.getString(Constants.PREF_USER_ID, null);
            if (!TextUtils.isEmpty(userId)) {
                moreParam.put("user_id", userId);
            }

            String userName = pref.getString(Constants.PREF_USER_NAME, null);
            if (!TextUtils.isEmpty(userName)) {
                moreParam.put("user_name", userName);
            }

            // The same time string is fed into the signature and sent as error_time, so the signed
            // value and the sent value match.
            String errorTime = Utils.getCurrentTimeString();

            // The signature input is appId, package name, time and appKey joined without
            // separators. For example, "12" + "a.b" + "T" + "k" gives "12a.bTk", which is then
            // hashed with md5. A null appId makes this constructor throw, and the report is
            // dropped.
            StringBuilder sb = new StringBuilder(appId);
            sb.append(context.getPackageName());
            sb.append(errorTime);
            sb.append(appKey);

            String signature = StringUtils.md5(context, sb.toString());

            // The same buffer is reused for the request body, a form with each value URL-encoded.
            sb.setLength(0);

            // Each value is URL-encoded as UTF-8, so an "&" or "=" inside a stack trace becomes
            // %26 or %3D and cannot split the form fields.
            sb.append("error_content=").append(URLEncoder.encode(getExceptionDetail(e), "UTF-8"));
            sb.append("&error_time=").append(URLEncoder.encode(errorTime, "UTF-8"));
            sb.append("&app_package_name=").append(URLEncoder.encode(context.getPackageName(), "UTF-8"));
            // String.valueOf turns a null versionName into the text "null" instead of failing.
            sb.append("&app_version=").append(URLEncoder.encode(String.valueOf(pi.versionName), "UTF-8"));
            sb.append("&app_id=").append(URLEncoder.encode(appId, "UTF-8"));
            sb.append("&ssg_sign=").append(URLEncoder.encode(String.valueOf(signature), "UTF-8"));
            sb.append("&more_param=").append(URLEncoder.encode(moreParam.toString(), "UTF-8"));

            // The stored row is the complete request body, ready to send as it is.
            ErrorDatabaseHelper helper = new ErrorDatabaseHelper(context);
            helper.addError(sb.toString());

            if (startQueue) {
                Intent intent = new Intent(context, SDK568PlayService.class);
                intent.putExtra(Constants.BUNDLE_KEY_START_ERROR_REPORT, true);
                context.startService(intent);
            }

            if (consoleLogEnabled) {
                Log.e(LOG_TAG, sb.toString());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Output format: the throwable's toString line, then each stack frame on its own line indented
     * by three spaces, then the cause chain from getCauseDetail.
     */
    private String getExceptionDetail(Throwable e) {
        StringBuilder sb = new StringBuilder(e.toString()).append(SINGLE_LINE_SEP);
        StackTraceElement[] elements = e.getStackTrace();

        for (int i = 0; i < elements.length; i++) {
            sb.append("   ").append(elements[i].toString()).append(SINGLE_LINE_SEP);
        }

        sb.append(getCauseDetail(e));
        return sb.toString();
    }

    /**
     * Recurses through getCause and adds a "Caused by:" block with indented frames for each level.
     * It stops at the first null cause and returns an empty string when there is none.
     */
    private String getCauseDetail(Throwable ex) {
        StringBuilder sb = new StringBuilder();
        Throwable cause = ex.getCause();

        if (cause != null) {
            sb.append("Caused by: ").append(cause.toString()).append(SINGLE_LINE_SEP);
            StackTraceElement[] elements = cause.getStackTrace();

            for (int i = 0; i < elements.length; i++) {
                sb.append("   ").append(elements[i].toString()).append(SINGLE_LINE_SEP);
            }

            sb.append(getCauseDetail(cause));
        }

        return sb.toString();
    }

    /**
     * Returns the JSON as a string. logException stores it under device_info as a string value, so
     * the receiver sees nested JSON text inside more_param. A failing put is ignored, and whatever
     * was already added is still returned.
     */
    private String getDeviceDetail() {
        JSONObject info = new JSONObject();

        try {
            info.put("brand", Build.BRAND);
            info.put("device", Build.DEVICE);
            info.put("model", Build.MODEL);
            info.put("board", Build.BOARD);
            info.put("id", Build.ID);
            info.put("product", Build.PRODUCT);
            info.put("os_name", System.getProperty("os.name"));
            info.put("os_version", System.getProperty("os.version"));
            info.put("display", Build.DISPLAY);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("sdk", Build.VERSION.SDK);
            info.put("cpu_abi", Build.CPU_ABI);
            info.put("cpu_abi2", Build.CPU_ABI2);
            info.put("release", Build.VERSION.RELEASE);
            info.put("incremental", Build.VERSION.INCREMENTAL);
        } catch (Exception ignored) {}

        return info.toString();
    }
}
