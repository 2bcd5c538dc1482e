/*
 * Loads the SDK's remote configuration from the portal and spreads it over the SDK. Endpoint URLs
 * go into this singleton's fields; keys and flags go into the "sdk568play" preferences; other
 * state goes into static fields on Utils, AssistiveTouch and StringUtils. getInstance builds the
 * single instance, and its constructor seeds default endpoints. getConfigFromServer then posts app
 * and device details and, when a reply arrives, applies its sections in a fixed order. If the
 * request fails or the reply will not parse, default endpoints come back and the app secret is
 * taken from AppInfo.
 */
package com568e.portal568play.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

class ConfigUtils {
    /**
     * Created on the first getInstance call. Every later call returns the same object whatever
     * Context it passes, so the Context kept is the first caller's.
     */
    private static ConfigUtils instance = null;

    private Context context;
    /**
     * The "sdk568play" preference file. parseSDKButtonConfig opens the same file on its own to
     * read the stored user token and id.
     */
    private SharedPreferences pref;

    /**
     * Endpoint URLs. Each starts at the constructor's default and is overwritten by parseAPIConfig
     * when a config arrives.
     */
    private String apiLogin;
    private String apiLogout;
    private String apiRegister;
    private String apiGetCityAndSex;
    private String apiRegisterFullPassport;
    private String apiDeviceAuthenticate;
    private String apiSocialLogin;
    /**
     * Not seeded by useDefaultRequestAPI, so it stays null until a config or useDefaultAPI sets it
     * or its getter resolves a fallback.
     */
    private String apiSsgRoi;
    private String apiExchange;
    private String apiGetBalance;
    private String apiChargeGoogle;
    private String apiCardCharging;
    /**
     * Not seeded by useDefaultRequestAPI either, and resolved lazily by getApiErrorReport in the
     * same way as apiSsgRoi.
     */
    private String apiErrorReport;
    private String apiGetCardList;
    private String apiQuickPlay;
    private String apiUpdateInfo;
    private String urlForgotPassword;

    /**
     * Set only after parseAPIConfig has read all seventeen URLs. The parse-failure path checks it,
     * so endpoints that parsed are kept and not swapped back to defaults.
     */
    private boolean hasAPIConfig;
    /**
     * Number of floating-menu icons: one per configured button plus one for the main icon. For
     * example, 4 buttons give 5.
     */
    public static int iconsButtonGame;

    /**
     * Returns the shared instance and builds it on first use; the Context only matters on that
     * first call.
     */
    public static ConfigUtils getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigUtils(context);
        }
        return instance;
    }

    private ConfigUtils(Context context) {
        this.context = context;
        pref = context.getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
        // Calls made before the portal's config arrives use the defaults; the config replaces them.
        // The event and error-report addresses are left to their getters, which fall back to what the last config stored.
        useDefaultRequestAPI();
        // Gives StringUtils a secret before any config reply exists. parseGameConfig may replace
        // it later.
        StringUtils.appSecret = AppInfo.getInstance(context).getAppSecret();
    }

    /**
     * Posts the SDK version, app id, OS, package name, app version and client id to AppInfo's API
     * URL. It returns at once and handles the reply on OkHttp's callback thread, so endpoints and
     * flags are not yet updated when it returns.
     */
    public void getConfigFromServer() {
        // Request params
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("sdk_version", Constants.SDK_VERSION);
        builder.add("app_id", AppInfo.getInstance(context).getAppId());
        builder.add("app_os", DeviceInfo.getInstance(context).getOS());
        builder.add("app_identifier", AppInfo.getInstance(context).getPackageName());
        builder.add("app_version", AppInfo.getInstance(context).getVersion());
        builder.add("client_id", AppInfo.getInstance(context).getClientId());
        RequestBody body = builder.build();

        LogUtil.getInstance().log("[ConfigUtils][getConfigFromServer] request body: ".concat(Utils.getRequestBody(body)));
        LogUtil.getInstance().log("[ConfigUtils][getConfigFromServer] URL: ".concat(AppInfo.getInstance(context).getApiUrl()));
        Request request = new Request.Builder()
                .url(AppInfo.getInstance(context).getApiUrl())
                .post(body)
                .build();
        // A new client for each call. enqueue runs the request away from the calling thread.
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new SDKHttpCallback(context) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing key or bad JSON throws out of this block, so every step after the
                // failing one is skipped while earlier steps keep their effect. For example, if
                // game_config is missing, the sdk_api endpoints are already set and hasAPIConfig
                // is true, so the catch keeps them.
                try {
                    String body = response.body().string();
                    // The config carries secrets, so only its size is logged
                    LogUtil.getInstance().log("[ConfigUtils][getConfigFromServer] response body length: ".concat(String.valueOf(body.length())));
                    // The body text is already read into the local string, so closing here does
                    // not affect the parse below.
                    response.body().close();
                    JSONObject config = new JSONObject(body);
                    // Endpoints are applied first, so hasAPIConfig tells the catch block whether
                    // they were applied before a later step failed.
                    parseAPIConfig(config.getJSONObject("sdk_api"));
                    parseGameConfig(getContext(), config.getJSONObject("game_config"));
                    // getBoolean throws when the key is absent, so the flag must be sent even when
                    // it is false.
                    boolean vpEnabled = config.getBoolean("value_potion_enabled");
                    if (vpEnabled) {
                        parseValuePotion(config.getJSONObject("value_potion_info"));
                    }
                    // Runs only after the game keys, and the vp keys when enabled, have been
                    // written to preferences by the calls above.
                    TrackingTool.getInstance(getContext()).runApp();
                    // quick_play and its three fields are required. A missing one aborts
                    // everything that follows, including the update and floating-button steps.
                    JSONObject quickPlay = config.getJSONObject("quick_play");
                    Utils.quickPlayStatusButton = quickPlay.getBoolean("status_button");
                    Utils.quickPlayStatusForm = quickPlay.getBoolean("status_form");
                    Utils.quickPlayLevel = quickPlay.getInt("level");
                    // Update details are read only when this flag is set. parseGameUpdateInfo
                    // still decides on its own whether the installed version is older.
                    boolean showUpdateDialog = config.getBoolean("show_update_dialog");
                    if (showUpdateDialog) {
                        parseGameUpdateInfo(config.getJSONObject("game_update_info"));
                    }
                    // The flag is stored before the icons are checked, and the button setup runs
                    // right here on the callback thread, downloading any icons that are missing.
                    AssistiveTouch.asEnabled = config.getBoolean("floating_button_enabled");
                    if (AssistiveTouch.asEnabled) {
                        parseSDKButtonConfig(getContext(), config);
                    }
                    // These two flags are parsed last, so any earlier failure leaves their
                    // previously stored preference values in place.
                    parseShowFormRegisFullPassport(config.getBoolean("show_full_register_form"));
                    parseShowPaymentConfirmBuyItem(config.getBoolean("show_confirm_buy_item"));
                } catch (Exception e) {
                    ErrorUtils.getInstance(getContext()).logException(e);
                    if (!hasAPIConfig) {
                        useDefaultAPI();
                    }
                    if (TextUtils.isEmpty(StringUtils.appSecret)) {
                        StringUtils.appSecret = AppInfo.getInstance(getContext()).getAppSecret();
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                useDefaultAPI();
                StringUtils.appSecret = AppInfo.getInstance(getContext()).getAppSecret();
            }
        });
    }

    /**
     * Logs, then returns. The fields for login, logout, register and the other endpoints reset by
     * useDefaultRequestAPI are set in the constructor and only replaced by getString results, so
     * the concat in each log line has a non-null value.
     */
    public String getApiLogin() {
        LogUtil.getInstance().log("[ConfigUtils] getApiLogin: ".concat(apiLogin));
        return apiLogin;
    }

    public String getApiLogout() {
        LogUtil.getInstance().log("[ConfigUtils] getApiLogout: ".concat(apiLogout));
        return apiLogout;
    }

    public String getApiRegister() {
        LogUtil.getInstance().log("[ConfigUtils] getApiRegister: ".concat(apiRegister));
        return apiRegister;
    }

    public String getApiCityAndSex() {
        LogUtil.getInstance().log("[ConfigUtils] getApiCityAndSex: ".concat(apiGetCityAndSex));
        return apiGetCityAndSex;
    }

    public String getApiRegisterFullPassport() {
        LogUtil.getInstance().log("[ConfigUtils] getApiFullRegisterPassport: ".concat(apiRegisterFullPassport));
        return apiRegisterFullPassport;
    }

    public String getApiDeviceAuthenticate() {
        LogUtil.getInstance().log("[ConfigUtils] getApiDeviceAuthenticate: ".concat(apiDeviceAuthenticate));
        return apiDeviceAuthenticate;
    }

    public String getApiSocialLogin() {
        LogUtil.getInstance().log("[ConfigUtils] getApiSocialLogin: ".concat(apiSocialLogin));
        return apiSocialLogin;
    }

    /**
     * Resolves in three steps: the in-memory value from the config; else the copy stored by the
     * last parseAPIConfig or useDefaultAPI; else the built-in address. The result is cached in the
     * field, so later calls skip the lookup.
     */
    public String getApiSsgRoi() {
        if (TextUtils.isEmpty(apiSsgRoi)) {
            apiSsgRoi = pref.getString("api_ssg_roi", null);
            if (TextUtils.isEmpty(apiSsgRoi)) {
                apiSsgRoi = "https://analytics.gameportal.example";
            }
        }
        LogUtil.getInstance().log("[ConfigUtils] getApiSsgRoi: ".concat(apiSsgRoi));
        return apiSsgRoi;
    }

    /**
     * Same three-step fallback as getApiSsgRoi, using the api_error_report preference key.
     */
    public String getApiErrorReport() {
        if (TextUtils.isEmpty(apiErrorReport)) {
            apiErrorReport = pref.getString("api_error_report", null);
            if (TextUtils.isEmpty(apiErrorReport)) {
                apiErrorReport = "https://m-log.gameportal.example";
            }
        }
        LogUtil.getInstance().log("[ConfigUtils] getApiErrorReport: ".concat(apiErrorReport));
        return apiErrorReport;
    }

    public String getApiExchange() {
        LogUtil.getInstance().log("[ConfigUtils] getApiExchange: ".concat(apiExchange));
        return apiExchange;
    }

    public String getApiGetBalance() {
        LogUtil.getInstance().log("[ConfigUtils] getApiGetBalance: ".concat(apiGetBalance));
        return apiGetBalance;
    }

    public String getApiChargeGoogle() {
        LogUtil.getInstance().log("[ConfigUtils] getApiChargeGoogle: ".concat(apiChargeGoogle));
        return apiChargeGoogle;
    }

    public String getApiGetCardList() {
        LogUtil.getInstance().log("[ConfigUtils] getApiGetCardList: ".concat(apiGetCardList));
        return apiGetCardList;
    }

    public String getApiCardCharging() {
        LogUtil.getInstance().log("[ConfigUtils] getApiCardCharging: ".concat(apiCardCharging));
        return apiCardCharging;
    }

    public String getUrlForgotPassword() {
        LogUtil.getInstance().log("[ConfigUtils] getUrlForgotPassword: ".concat(urlForgotPassword));
        return urlForgotPassword;
    }

    public String getApiQuickPlay() {
        LogUtil.getInstance().log("[ConfigUtils] getApiQuickPlay: ".concat(apiQuickPlay));
        return apiQuickPlay;
    }

    public String getApiUpdateInfo() {
        LogUtil.getInstance().log("[ConfigUtils] getApiUpdateInfo: ".concat(apiUpdateInfo));
        return apiUpdateInfo;
    }

    /**
     * Builds AssistiveTouch's button table and makes sure every icon file exists under
     * files/images, counting each icon that is already present or downloads successfully. The menu
     * is marked loaded, and shown if asked for, only when every expected icon is available.
     * Static, so it needs only a Context and the full config object.
     */
    public static void parseSDKButtonConfig(Context context, JSONObject config) throws Exception {
        // Goes up once per icon that exists or downloads. A failed download leaves it short of
        // totalIcon.
        int count = 0;

        // mkdir creates only the images folder, under the app's files directory that getFilesDir
        // returns.
        String rootDir = context.getFilesDir().getAbsolutePath().concat("/images");
        if (!ResourcesUtils.fileExists(rootDir)) {
            File fileRoot = new File(rootDir);
            fileRoot.mkdir();
        }
        String iconUrl = config.getString("floating_button_icon");
        // The local name is the file name from the URL, so an icon already on disk is not fetched
        // again; an icon whose file name is unchanged keeps the stored copy.
        String iconLocalFilePath = rootDir.concat("/").concat(ResourcesUtils.getFileNameFromUrl(iconUrl));
        if (!ResourcesUtils.fileExists(iconLocalFilePath)) {
            if (ResourcesUtils.downloadFile(context, iconUrl, iconLocalFilePath)) {
                count++;
            }
        } else {
            count++;
        }
        AssistiveTouch.mainIconPath = iconLocalFilePath;

        // A new table on each run, so buttons from an earlier config are dropped.
        AssistiveTouch.asButtonInfo = new SparseArray<>();
        JSONArray buttons = config.getJSONArray("buttons");
        iconsButtonGame = buttons.length()+1; //1 là main
        // Three icons per button (icon, icon_web, icon_selected) plus the main icon. For example,
        // 4 buttons give 13, and 15 once the game center adds its two.
        int totalIcon = buttons.length() * 3 + 1; // +1 cho main icon
        SharedPreferences pref = context.getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
        // If no user is stored these are null, and StringBuilder then appends the text "null" for
        // them.
        String token = pref.getString("user_token", null);
        String userId = pref.getString("user_id", null);
        for (int i = 0; i < buttons.length(); i++) {
            JSONObject btn = buttons.getJSONObject(i);

            ASButtonInfo btnInfo = new ASButtonInfo(context);
            // The button id is the array position, which is also the key in asButtonInfo.
            btnInfo.setButtonId(i);

            String url = btn.getString("url");
            boolean autoLogin = false;
            // auto_login is optional: absent or JSON null both count as false.
            if (!btn.isNull("auto_login")) {
                autoLogin = btn.getBoolean("auto_login");
            }
            if (autoLogin) {
                // Append key to the end of URL
                if (!url.contains("?")) {
                    url = url.concat("?");
                }

                StringBuilder sb = new StringBuilder(url);
                sb.append("&userId=")
                        .append(userId)
                        .append("&token=")
                        .append(token)
                        .append("&appId=")
                        .append(AppInfo.getInstance(context).getAppId())
                        .append("&clientId=")
                        .append(AppInfo.getInstance(context).getClientId())
                        .append("&imei=")
                        .append(DeviceInfo.getInstance(context).getAndroidId());

                String newUrl = sb.toString();
                btnInfo.setBtnUrl(newUrl);
                // The full URL carries the user token, so only the base URL is logged
                LogUtil.getInstance().log("[ConfigUtils][parseSDKButtonConfig] newUrl 1: ".concat(url));
            } else {
                btnInfo.setBtnUrl(url);
                LogUtil.getInstance().log("[ConfigUtils][parseSDKButtonConfig] url: ".concat(url));
            }

            // Both title keys are required. A missing one aborts this method and the rest of the
            // config handling.
            btnInfo.setBtnTitle(btn.getString("title_en"), btn.getString("title_vi"));

            iconUrl = btn.getString("icon");
            iconLocalFilePath = rootDir.concat("/").concat(ResourcesUtils.getFileNameFromUrl(iconUrl));
            // The path is set before the download is tried, so the button points at the file
            // whether or not the download succeeds.
            btnInfo.setIconPath(iconLocalFilePath);
            LogUtil.getInstance().log("[ConfigUtils][parseSDKButtonConfig] iconLocalFilePath: ".concat(iconLocalFilePath));
            if (!ResourcesUtils.fileExists(iconLocalFilePath)) {
                if (ResourcesUtils.downloadFile(context, iconUrl, iconLocalFilePath)) {
                    count++;
                }
            } else {
                count++;
            }
            iconUrl = btn.getString("icon_web");
            iconLocalFilePath = rootDir.concat("/").concat(ResourcesUtils.getFileNameFromUrl(iconUrl));
            // The web icon follows the same pattern: the path is assigned first, and the count
            // rises only if the file exists or downloads.
            btnInfo.setIconWebPath(iconLocalFilePath);

            if (!ResourcesUtils.fileExists(iconLocalFilePath)) {
                if (ResourcesUtils.downloadFile(context, iconUrl, iconLocalFilePath)) {
                    count++;
                }
            } else {
                count++;
            }
            iconUrl = btn.getString("icon_selected");
            iconLocalFilePath = rootDir.concat("/").concat(ResourcesUtils.getFileNameFromUrl(iconUrl));
            // The selected icon is the third icon per button, which is why totalIcon uses three
            // per button.
            btnInfo.setIconWebSelectedPath(iconLocalFilePath);

            if (!ResourcesUtils.fileExists(iconLocalFilePath)) {
                if (ResourcesUtils.downloadFile(context, iconUrl, iconLocalFilePath)) {
                    count++;
                }
            } else {
                count++;
            }
            // The button is stored only after all three of its icons have been handled. An
            // exception in between leaves the table holding only the earlier buttons.
            AssistiveTouch.asButtonInfo.put(i, btnInfo);
        }

        // phần setup game center
        JSONObject gcJson = config.getJSONObject("game_center");
        // game_center is required even when it is disabled. When enabled it adds two icons, icon
        // and icon_web, to the expected total.
        AssistiveTouch.gcEnabled = gcJson.getBoolean("enabled");
        if (AssistiveTouch.gcEnabled) {
            totalIcon += 2;
            AssistiveTouch.gcInfo = new GameCenterButtonInfo(context);
            AssistiveTouch.gcInfo.setBtnTitle(gcJson.getString("title_en"), gcJson.getString("title_vi"));
            AssistiveTouch.gcInfo.setBtnUrl(gcJson.getString("app_url"));
            // The package name is stored next to the app URL. Both are required keys when the game
            // center is enabled.
            AssistiveTouch.gcInfo.setPackageName(gcJson.getString("app_package_name"));
            iconUrl = gcJson.getString("icon");
            LogUtil.getInstance().log("[ConfigUtils] [parseSDKButtonConfig] iconUrl 1: ".concat(iconUrl));
            iconLocalFilePath = rootDir.concat("/").concat(ResourcesUtils.getFileNameFromUrl(iconUrl));
            LogUtil.getInstance().log("[ConfigUtils] [parseSDKButtonConfig] iconLocalFilePath 1: ".concat(iconLocalFilePath));
            AssistiveTouch.gcInfo.setIconPath(iconLocalFilePath);
            if (!ResourcesUtils.fileExists(iconLocalFilePath)) {
                if (ResourcesUtils.downloadFile(context, iconUrl, iconLocalFilePath)) {
                    count++;
                }
            } else {
                count++;
            }
            iconUrl = gcJson.getString("icon_web");
            LogUtil.getInstance().log("[ConfigUtils] [parseSDKButtonConfig] iconUrl 2: ".concat(iconUrl));
            iconLocalFilePath = rootDir.concat("/").concat(ResourcesUtils.getFileNameFromUrl(iconUrl));
            LogUtil.getInstance().log("[ConfigUtils] [parseSDKButtonConfig] iconLocalFilePath 2: ".concat(iconLocalFilePath));
            AssistiveTouch.gcInfo.setIconWebPath(iconLocalFilePath);
            if (!ResourcesUtils.fileExists(iconLocalFilePath)) {
                if (ResourcesUtils.downloadFile(context, iconUrl, iconLocalFilePath)) {
                    count++;
                }
            } else {
                count++;
            }
        }

        // Needs an exact match. For example, 2 buttons without a game center need a count of 7;
        // one failed download gives 6, asLoaded is left as it was, and nothing is shown on this
        // run.
        if (count == totalIcon) {
            AssistiveTouch.asLoaded = true;
            // Shows the menu only if something asked for it before loading finished. The show is
            // posted through SDKHandler and not called on this callback thread.
            if (AssistiveTouch.asWillShow) {
                new SDKHandler().post(new SDKRunnable(context) {
                    @Override
                    public void run() {
                        AssistiveTouch.showInGameIcon(getContext());
                    }
                });
            }
        }
    }

    /**
     * Stores three tracking keys, then picks the app secret: the config's app_secret if non-empty,
     * else AppInfo's. optString with a null fallback means a missing secret does not abort the
     * parse, unlike the three getString keys above.
     */
    private void parseGameConfig(Context context, JSONObject config) throws Exception {
        SharedPreferences.Editor editor = pref.edit();

        String projectId = config.getString("google_console_project_id");
        editor.putString("google_console_project_id", projectId);

        String appsFlyerDevKey = config.getString("appsflyer_key");
        editor.putString("appsflyer_developer_key", appsFlyerDevKey);

        String gaTrackingId = config.getString("google_analytics_tracking_id");
        editor.putString("google_analytics_tracking_id", gaTrackingId);

        // commit writes to disk before returning. It runs here on OkHttp's callback thread.
        editor.commit();

        StringUtils.appSecret = config.optString("app_secret", null);
        if (TextUtils.isEmpty(StringUtils.appSecret)) {
            StringUtils.appSecret = AppInfo.getInstance(context).getAppSecret();
        }

        // Register application to receive push notifications
        if (!TextUtils.isEmpty(projectId)) {
            // The registration service starts only when a project id is present. An empty id is
            // still stored but starts nothing.
            Intent intent = new Intent(context, RegistrationService.class);
            context.startService(intent);
        }

    }

    /**
     * Called only when value_potion_enabled is true, so it writes enabled=true and never false. A
     * later config with it off leaves the stored flag unchanged.
     */
    private void parseValuePotion(JSONObject config) throws Exception {
        // Save to preference
        SharedPreferences.Editor editor = pref.edit();
        // The client id, secret and placement that follow are required; a missing one throws
        // before commit, so none of this block's values are saved.
        editor.putBoolean("valuepotion_enabled", true);
        String vpClientId = config.getString("value_potion_client_id");
        editor.putString("valuepotion_client_id", vpClientId);
        String vpKey = config.getString("value_potion_secret");
        editor.putString("valuepotion_client_key", vpKey);
        String placement = config.getString("placement");
        editor.putString("valuepotion_placement", placement); // vitri popup quang cao
        editor.commit();
    }

    /**
     * Persists the full-register-form flag so screens can read it from preferences without the
     * config object.
     */
    private void parseShowFormRegisFullPassport(boolean showFullRegisterForm) throws Exception {
        // Save to preference
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("show_register_full_passport", showFullRegisterForm);
        editor.commit();
    }

    /**
     * Persists the purchase-confirmation flag the same way. It is the last step of a successful
     * parse.
     */
    private void parseShowPaymentConfirmBuyItem(boolean showPaymentConfirmBuyItem) throws Exception {
        // Save to preference
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("show_confirm_buy_item", showPaymentConfirmBuyItem);
        editor.commit();
    }

    /**
     * All seventeen keys are required. One missing key throws before hasAPIConfig is set, though
     * fields assigned before it keep their new values. Only the error-report and ssg_roi addresses
     * are saved, for their getters' fallback.
     */
    private void parseAPIConfig(JSONObject config) throws Exception {
        apiLogin = config.getString("login");
        apiLogout = config.getString("logout");
        apiDeviceAuthenticate = config.getString("device_authenticate");
        apiRegister = config.getString("register");
        apiGetCityAndSex = config.getString("get_city_sex");
        apiRegisterFullPassport = config.getString("register_full");
        apiSocialLogin = config.getString("social");
        apiSsgRoi = config.getString("ssg_roi");
        apiExchange = config.getString("exchange");
        apiGetBalance = config.getString("balance");
        apiChargeGoogle = config.getString("google");
        apiErrorReport = config.getString("error_report");
        apiGetCardList = config.getString("get_card_list");
        apiCardCharging = config.getString("card_charging");
        apiQuickPlay = config.getString("quick_play");
        apiUpdateInfo = config.getString("update_information");
        urlForgotPassword = config.getString("forgot_password");

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("api_error_report", apiErrorReport);
        editor.putString("api_ssg_roi", apiSsgRoi);
        editor.commit();

        hasAPIConfig = true;
    }

    /**
     * Marks an update only when compareTo ranks the installed version below new_version. Otherwise
     * Utils is left untouched and force_update and apk_url are not read.
     */
    private void parseGameUpdateInfo(JSONObject config) throws Exception {
        Version currentVersion = new Version(AppInfo.getInstance(context).getVersion());
        String strNewVersion = config.getString("new_version");
        LogUtil.getInstance().log("[ConfigUtils][parseGameUpdateInfo] newVersion: ".concat(strNewVersion));
        Version newVersion = new Version(strNewVersion);
        if (currentVersion.compareTo(newVersion) < 0) {
            Utils.willShowUpdate = true;
            Utils.forceUpdate = config.getBoolean("force_update");
            Utils.apkUrl = config.getString("apk_url");
        }
    }

    /**
     * Resets the fifteen request endpoints but not apiSsgRoi or apiErrorReport. useDefaultAPI
     * handles those two together with their stored copies.
     */
    private void useDefaultRequestAPI() {
        apiLogin = "https://p3m.gameportal.example/api/v1/login";
        apiLogout = "https://p3m.gameportal.example/api/v1/logout";
        apiDeviceAuthenticate = "https://p3m.gameportal.example/api/v1/auth";
        apiRegister = "https://p3m.gameportal.example/api/v1/register";
        apiGetCityAndSex = "https://p3m.gameportal.example/api/v1/get-city-sex";
        apiRegisterFullPassport = "https://p3m.gameportal.example/api/v1/register-full-passport";
        apiSocialLogin = "https://p3m.gameportal.example/api/v1/auth-social";
        apiExchange = "https://p3m.gameportal.example/api/v1/exchange";
        apiGetBalance = "https://p3m.gameportal.example/api/v1/get-balance";
        apiChargeGoogle = "https://p3m.gameportal.example/api/v1/charge/google";
        apiGetCardList = "https://p3m.gameportal.example/api/v1/get-card-list";
        apiCardCharging = "https://p3m.gameportal.example/api/v1/charge";
        apiQuickPlay = "https://p3m.gameportal.example/api/v1/quickplay";
        apiUpdateInfo = "https://p3m.gameportal.example/api/v1/change-username-pass";
        urlForgotPassword = "https://id.gameportal.example/quen-mat-khau";
    }

    /**
     * Full reset of the request endpoints and the two addresses. The addresses are also written to
     * preferences, so the getters' fallback later returns these defaults. hasAPIConfig is left
     * unchanged.
     */
    private void useDefaultAPI() {
        useDefaultRequestAPI();
        apiSsgRoi = "https://analytics.gameportal.example";
        apiErrorReport = "https://m-log.gameportal.example";

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("api_error_report", apiErrorReport);
        editor.putString("api_ssg_roi", apiSsgRoi);
        editor.commit();
    }
}
