/*
 * Reports SDK events to the address from ConfigUtils.getApiSsgRoi as form-encoded OkHttp POSTs
 * that are enqueued, so each method returns before the network answers. The write_log events start
 * from getBuilder's app and device fields and then add their own fields. They are signed with the
 * MD5 of app id, client id, event type, tracking id and time, joined in that order, and the same
 * time string is also sent as the time field. Values come from the sdk568play SharedPreferences
 * and from the AppInfo, User, CharacterInfo and DeviceInfo singletons. Exceptions thrown while a
 * request is built or enqueued are handed to ErrorUtils and never reach the caller.
 */
package com568e.portal568play.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holds only static members, so the level-up throttle keeps its state in SharedPreferences rather
 * than in fields.
 */
class ROIUtils {
    // ROI
    private static final String ROI_OPEN_APP                 = "1";
    /**
     * These codes are sent as ssg_type and are also mixed into ssg_sign, so changing one changes
     * both the field and the signature.
     */
    private static final String ROI_LOGIN                    = "2";
    private static final String ROI_PLAY_GAME                = "3";
    private static final String ROI_LEVEL_ARCHIVED           = "4";
    /**
     * Unlike the other codes this one is public, and it fits the three-argument logLogin, which
     * takes the event type as a string.
     */
    public static final String ROI_UPDATE_PROFILE            = "6";

    /**
     * Sent as ssg_action; every event method except logNotification uses write_log.
     */
    private static final String ACTION_WRITE_LOG = "write_log";
    private static final String ACTION_LOG_NOTIFICATION = "write_log_notification";

    /**
     * Reports the app-open event, type 1. Besides the common fields it can attach three payloads:
     * the attribution map as appsflyer_data JSON, the stored install referrer as referrer_data
     * JSON, and the stored deep link string. It reads no user or character data, so nothing has to
     * be logged in first.
     */
    public static void logRunApp(Context context, Map<String, String> conversionData) {
        try {
            FormBody.Builder builder = getBuilder(context);

            LogUtil.getInstance().log("[ROIUtils][logRunApp] conversionData: " + conversionData);
            // A null map leaves out appsflyer_data entirely, while an empty map sends the empty
            // JSON object {}.
            if (conversionData != null) {
                JSONObject json = new JSONObject();
                for (Map.Entry<String, String> entry : conversionData.entrySet()) {
                    String key = entry.getKey();
                    // Keys get an af_ prefix unless they already have one: media_source becomes
                    // af_media_source and af_status stays as it is. If the map holds both x and
                    // af_x, both land on af_x and the entry iterated last wins. A null key throws
                    // here, and the catch below drops the whole event.
                    if (!key.startsWith("af_")) {
                        key = "af_" + key;
                    }
                    // A null value removes the key from the JSON object instead of storing null,
                    // so that entry is left out.
                    json.put(key, entry.getValue());
                    LogUtil.getInstance().log("[ROIUtils][logRunApp] key: " + key);
                }
                builder.add("appsflyer_data", json.toString());
            }

            // SDK568PlayReceiver stores this string when the install-referrer broadcast arrives.
            // If it is absent or empty, no referrer_data field is sent.
            SharedPreferences pref = context.getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
            String referrer = pref.getString("referrer", null);
            if (!TextUtils.isEmpty(referrer)) {
                JSONObject json = new JSONObject();
                // Parses a query-style string: a=1&b=2 gives {"a":"1","b":"2"}. A piece that does
                // not split into exactly two parts, such as flag or x=y=z, is skipped. Each value
                // that is kept passes through StringUtils.decodeURL.
                for (String param : referrer.split("&")) {
                    String[] parts = param.split("=");
                    if (parts.length == 2) {
                        json.put(parts[0], StringUtils.decodeURL(context, parts[1]));
                    }
                }
                builder.add("referrer_data", json.toString());
            }

            // Defaults to the empty string, so deep_link_data is always sent even when the
            // deferred app-link fetch in SDK568Play never stored anything.
            String deepLinkData = pref.getString("deep_link_data", "");
            builder.add("deep_link_data", deepLinkData);
            LogUtil.getInstance().log("[ROIUtils][logRunApp] deepLinkData: " + deepLinkData);

            // A missing tracking id becomes the empty string and is still both signed and sent.
            String trackingId = pref.getString("tracking_id", "");
            // One time string feeds both the signature and the time field, so the signature covers
            // exactly the value submitted.
            String time = Utils.getCurrentTimeString();
            String ssgSign = StringUtils.md5(context, new StringBuilder(AppInfo.getInstance(context).getAppId())
                    .append(AppInfo.getInstance(context).getClientId())
                    .append(ROI_OPEN_APP)
                    .append(trackingId)
                    .append(time)
                    .toString());
            LogUtil.getInstance().log("[ROIUtils][logRunApp] ssgSign: " + ssgSign);

            builder.add("m", "1");
            builder.add("ssg_type", ROI_OPEN_APP);
            builder.add("ssg_action", ACTION_WRITE_LOG);
            builder.add("app_id", AppInfo.getInstance(context).getAppId());
            builder.add("channel_id", AppInfo.getInstance(context).getClientId());
            builder.add("ssg_tracking_id", trackingId);
            builder.add("ssg_sign", ssgSign);
            builder.add("time", time);

            RequestBody body = builder.build();
            LogUtil.getInstance().log("[ROIUtils][logRunApp] request body: " + Utils.getRequestBody(body));

            Request.Builder rb = new Request.Builder();
            rb.url(ConfigUtils.getInstance(context).getApiSsgRoi());
            rb.post(body);
            LogUtil.getInstance().log("[ROIUtils][logRunApp] url: " + ConfigUtils.getInstance(context).getApiSsgRoi() + "?" +Utils.getRequestBody(body));
            // A new OkHttpClient is made for each event. The call runs on OkHttp's background
            // threads and ROICallback receives the outcome, so network failures never reach the
            // catch block below.
            new OkHttpClient().newCall(rb.build()).enqueue(new ROICallback(context));
        } catch (Exception e) {
            // Only errors raised while the request is built or enqueued arrive here; they are
            // reported and the event is dropped without a retry.
            ErrorUtils.getInstance(context).logException(e);
        }
    }

    /**
     * Reports a login-type event whose ssg_type is chosen by the caller; that type goes into both
     * the field and the signature. It adds the register flag, the current User's name and id, and
     * the stored push device token. The token is the empty string until RegistrationService has
     * saved one.
     */
    public static void logLogin(Context context, String isRegister, String ssgtype) {
        try {
            SharedPreferences pref = context.getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
            String deviceToken = pref.getString("device_token", "");
            String trackingId = pref.getString("tracking_id", "");
            String time = Utils.getCurrentTimeString();
            String ssgSign = StringUtils.md5(context, new StringBuilder(AppInfo.getInstance(context).getAppId())
                    .append(AppInfo.getInstance(context).getClientId())
                    .append(ssgtype)
                    .append(trackingId)
                    .append(time)
                    .toString());
            LogUtil.getInstance().log("[ROIUtils][logLogin] ssgSign: " + ssgSign);

            FormBody.Builder builder = getBuilder(context);
            builder.add("m", "1");
            builder.add("ssg_type", ssgtype);
            builder.add("ssg_action", ACTION_WRITE_LOG);
            builder.add("app_id", AppInfo.getInstance(context).getAppId());
            builder.add("channel_id", AppInfo.getInstance(context).getClientId());
            builder.add("ssg_tracking_id", trackingId);
            builder.add("ssg_sign", ssgSign);
            builder.add("is_register", isRegister);
            builder.add("user_name", User.getInstance().getUserName());
            builder.add("user_id", User.getInstance().getUserId());
            builder.add("device_token", deviceToken);
            builder.add("time", time);

            RequestBody body = builder.build();
            LogUtil.getInstance().log("[ROIUtils][logLogin] request body: " + Utils.getRequestBody(body));

            Request.Builder rb = new Request.Builder();
            rb.url(ConfigUtils.getInstance(context).getApiSsgRoi());
            rb.post(body);
            LogUtil.getInstance().log("[ROIUtils][logLogin] url: " + ConfigUtils.getInstance(context).getApiSsgRoi() + "?" +Utils.getRequestBody(body));
            new OkHttpClient().newCall(rb.build()).enqueue(new ROICallback(context));
        } catch (Exception e) {
            ErrorUtils.getInstance(context).logException(e);
        }
    }

    /**
     * Shorthand for the ordinary login event, type 2.
     */
    public static void logLogin(Context context, String isRegister) {
        logLogin(context, isRegister, ROI_LOGIN);
    }

    /**
     * Reports entering the game, type 3, with the user and character that the singletons hold at
     * the time of the call. SDK568Play.playGame saves the character first, so the report carries
     * the values just passed to it.
     */
    public static void logPlayGame(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
            String trackingId = pref.getString("tracking_id", "");
            String time = Utils.getCurrentTimeString();
            String ssgSign = StringUtils.md5(context, new StringBuilder(AppInfo.getInstance(context).getAppId())
                    .append(AppInfo.getInstance(context).getClientId())
                    .append(ROI_PLAY_GAME)
                    .append(trackingId)
                    .append(time)
                    .toString());
            LogUtil.getInstance().log("[ROIUtils][logPlayGame] ssgSign: " + ssgSign);

            FormBody.Builder builder = getBuilder(context);
            builder.add("m", "1");
            builder.add("ssg_type", ROI_PLAY_GAME);
            builder.add("ssg_action", ACTION_WRITE_LOG);
            builder.add("app_id", AppInfo.getInstance(context).getAppId());
            builder.add("channel_id", AppInfo.getInstance(context).getClientId());
            builder.add("ssg_tracking_id", trackingId);
            builder.add("ssg_sign", ssgSign);
            builder.add("user_name", User.getInstance().getUserName());
            builder.add("user_id", User.getInstance().getUserId());
            builder.add("character_id", CharacterInfo.getInstance(context).getId());
            builder.add("character_name", CharacterInfo.getInstance(context).getName());
            builder.add("character_level", CharacterInfo.getInstance(context).getLevelString());
            builder.add("server_id", CharacterInfo.getInstance(context).getServerId());
            builder.add("time", time);

            RequestBody body = builder.build();
            LogUtil.getInstance().log("[ROIUtils][logPlayGame] request body: " + Utils.getRequestBody(body));

            Request.Builder rb = new Request.Builder();
            rb.url(ConfigUtils.getInstance(context).getApiSsgRoi());
            rb.post(body);
            LogUtil.getInstance().log("[ROIUtils][logPlayGame] url: " + ConfigUtils.getInstance(context).getApiSsgRoi() + "?" +Utils.getRequestBody(body));
            new OkHttpClient().newCall(rb.build()).enqueue(new ROICallback(context));
        } catch (Exception e) {
            ErrorUtils.getInstance(context).logException(e);
        }
    }

    /**
     * Reports a level-up, type 4, but throttles bursts with two stored values. level_up_last_time
     * is when the last report was enqueued, and level_up_count is how many calls since then were
     * skipped.
     */
    public static void logLevelUp(Context context) {
        final SharedPreferences pref = context.getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
        int count = pref.getInt("level_up_count", 0);
        // A call is skipped only when fewer than five calls have been skipped and the last report
        // is under 60 seconds old. Trace: after a report the count is 0, and five quick calls
        // raise it to 5 without sending anything. The sixth quick call fails count < 5, so it is
        // sent and the counters are reset. With no earlier report, lastTime is -1 and the call is
        // sent.
        if (count < 5) {
            long lastTime = pref.getLong("level_up_last_time", -1);
            if (lastTime > 0 && System.currentTimeMillis() - lastTime < (60 * 1000)) {
                SharedPreferences.Editor editor = pref.edit();
                count++;
                editor.putInt("level_up_count", count);
                editor.commit();
                return;
            }
        }

        try {
            String trackingId = pref.getString("tracking_id", "");
            String time = Utils.getCurrentTimeString();
            String ssgSign = StringUtils.md5(context, new StringBuilder(AppInfo.getInstance(context).getAppId())
                    .append(AppInfo.getInstance(context).getClientId())
                    .append(ROI_LEVEL_ARCHIVED)
                    .append(trackingId)
                    .append(time)
                    .toString());
            LogUtil.getInstance().log("[ROIUtils][logLevelUp] ssgSign: " + ssgSign);

            FormBody.Builder builder = getBuilder(context);
            builder.add("m", "1");
            builder.add("ssg_type", ROI_LEVEL_ARCHIVED);
            builder.add("ssg_action", ACTION_WRITE_LOG);
            builder.add("app_id", AppInfo.getInstance(context).getAppId());
            builder.add("channel_id", AppInfo.getInstance(context).getClientId());
            builder.add("ssg_tracking_id", trackingId);
            builder.add("ssg_sign", ssgSign);
            builder.add("user_name", User.getInstance().getUserName());
            builder.add("user_id", User.getInstance().getUserId());
            builder.add("character_id", CharacterInfo.getInstance(context).getId());
            builder.add("character_name", CharacterInfo.getInstance(context).getName());
            builder.add("character_level", CharacterInfo.getInstance(context).getLevelString());
            builder.add("server_id", CharacterInfo.getInstance(context).getServerId());
            builder.add("time", time);

            RequestBody body = builder.build();
            LogUtil.getInstance().log("[ROIUtils][logLevelUp] request body: " + Utils.getRequestBody(body));

            Request.Builder rb = new Request.Builder();
            rb.url(ConfigUtils.getInstance(context).getApiSsgRoi());
            rb.post(body);
            LogUtil.getInstance().log("[ROIUtils][logLevelUp] url: " + ConfigUtils.getInstance(context).getApiSsgRoi() + "?" +Utils.getRequestBody(body));
            new OkHttpClient().newCall(rb.build()).enqueue(new ROICallback(context));

            // The counters are reset right after enqueueing, before the request finishes, so a
            // report that later fails on the network still starts a new 60-second window. If
            // building the request throws, this step is not reached and the old counters stay.
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("level_up_count", 0);
            editor.putLong("level_up_last_time", System.currentTimeMillis());
            editor.commit();
        } catch (Exception e) {
            ErrorUtils.getInstance(context).logException(e);
        }
    }

    /**
     * Reports a push-notification event for messageId, passing logType through as given. It sends
     * nothing unless both a tracking id and a device token are stored, because both are fields of
     * this request.
     */
    public static void logNotification(Context context, String logType, String messageId) {
        try {
            SharedPreferences pref = context.getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
            String trackingId = pref.getString("tracking_id", null);
            String deviceToken = pref.getString("device_token", null);
            if (TextUtils.isEmpty(trackingId) || TextUtils.isEmpty(deviceToken))
                return;

            // This signature covers only the app id and the tracking id. Unlike the write_log
            // events, it uses no time, channel or event type.
            String ssgSign = StringUtils.md5(context, new StringBuilder(AppInfo.getInstance(context).getAppId())
                    .append(trackingId)
                    .toString());
            LogUtil.getInstance().log("[ROIUtils][logNotification] ssgSign: " + ssgSign);

            // Starts from a bare builder instead of getBuilder, so device_os is the only device
            // field sent.
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("m", "1");
            builder.add("ssg_action", ACTION_LOG_NOTIFICATION);
            builder.add("app_id", AppInfo.getInstance(context).getAppId());
            builder.add("ssg_tracking_id", trackingId);
            builder.add("ssg_sign", ssgSign);
            builder.add("device_token", deviceToken);
            builder.add("message_id", messageId);
            builder.add("device_os", DeviceInfo.getInstance(context).getOS());
            builder.add("log_type", logType);

            RequestBody body = builder.build();
            LogUtil.getInstance().log("[ROIUtils][logNotification] request body: " + Utils.getRequestBody(body));

            Request.Builder rb = new Request.Builder();
            rb.url(ConfigUtils.getInstance(context).getApiSsgRoi());
            rb.post(body);
            LogUtil.getInstance().log("[ROIUtils][logNotification] url: " + ConfigUtils.getInstance(context).getApiSsgRoi() + "?" +Utils.getRequestBody(body));
            // An inline callback takes the place of ROICallback. It reads the body and parses it
            // as JSON only to catch a malformed reply, throws the parsed object away, and hands
            // any read or parse error to ErrorUtils.
            new OkHttpClient().newCall(rb.build()).enqueue(new SDKHttpCallback(context) {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String res = response.body().string();
                        response.body().close();

                        new JSONObject(res);
                    } catch (Exception e) {
                        ErrorUtils.getInstance(getContext()).logException(e);
                    }
                }
            });

        } catch (Exception e) {
            ErrorUtils.getInstance(context).logException(e);
        }
    }

    /**
     * Every write_log request starts with the SDK version, the package name, the app version and
     * the DeviceInfo fields. Each value is read from the singletons on every call, so it reflects
     * their current state.
     */
    private static FormBody.Builder getBuilder(Context context) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("sdk_version", Constants.SDK_VERSION);
        builder.add("app_identifier", AppInfo.getInstance(context).getPackageName());
        builder.add("app_version", AppInfo.getInstance(context).getVersion());
        builder.add("device_os", DeviceInfo.getInstance(context).getOS());
        builder.add("device_model", DeviceInfo.getInstance(context).getModel());
        builder.add("device_os_version", DeviceInfo.getInstance(context).getOSVersion());
        builder.add("device_brand", DeviceInfo.getInstance(context).getBrand());
        builder.add("device_design_name",DeviceInfo.getInstance(context).getDesignName());
        builder.add("device_manufacturer", DeviceInfo.getInstance(context).getManufacturer());
        builder.add("android_id", DeviceInfo.getInstance(context).getAndroidId());
        builder.add("device_id", DeviceInfo.getInstance(context).getDeviceId());
        return builder;
    }
}
