/*
 * Defines the string keys and endpoints that the SDK's classes share. These are preference keys
 * for the private SharedPreferences file, HTTPS endpoints, push payload keys, intent extra keys,
 * manifest meta-data names, form field names and broadcast actions. Every value is a static final
 * String literal, so Java inlines it into the classes that use it, and the class has no state or
 * methods. Changing a key string changes where data is stored or looked up, and values saved under
 * the old key are no longer found.
 */
package com568e.portal568play.sdk;

class Constants {
    /**
     * Sent as "sdk_version" inside the more_param JSON of every error report that ErrorUtils
     * builds.
     */
    static final String SDK_VERSION = "1.2";

    // Preferences constants
    static final String PREF_NAME = "sdk568play";

    static final String PREF_TRACKING_ID = "tracking_id";
    static final String PREF_DEVICE_TOKEN = "device_token";
    static final String PREF_GUI_LANGUAGE = "gui_lang";
    static final String PREF_GUI_COUNTRY = "gui_country";
    /**
     * These four keys use the same strings as the matching PUSH_KEY_ values below. GcmListener
     * overwrites all four on every push it receives, so they always describe the latest message.
     */
    static final String PREF_MESSAGE_ID = "ssg_message_id";
    static final String PREF_MESSAGE_TYPE = "ssg_message_type";
    static final String PREF_MESSAGE_LINK = "ssg_message_link";
    static final String PREF_MESSAGE_IMAGE = "ssg_message_image";
    static final String PREF_INSTALL_REFERRER = "referrer";
    static final String PREF_API_ERROR_REPORT = "api_error_report";
    static final String PREF_API_SSG_ROI = "api_ssg_roi";
    /**
     * ErrorUtils adds the user id and user name to error reports only when the stored value is
     * non-empty.
     */
    static final String PREF_USER_ID = "user_id";
    static final String PREF_USER_TOKEN = "user_token";
    static final String PREF_ASBUTTON_AUTO_LOGIN = "auto_login";
    static final String PREF_USER_NAME = "user_name";
    static final String PREF_CHARACTER_INFO = "character_info";
    static final String PREF_AF_KEY = "appsflyer_developer_key";
    static final String PREF_GA_ID = "google_analytics_tracking_id";
    static final String PREF_VP_CLIENT_ID = "valuepotion_client_id";
    static final String PREF_VP_CLIENT_KEY = "valuepotion_client_key";
    static final String PREF_VP_PLACEMENT = "valuepotion_placement";
    static final String PREF_VP_ENABLED = "valuepotion_enabled";
    static final String PREF_GOOGLE_CONSOLE_ID = "google_console_project_id";

    static final String PREF_LEVEL_UP_COUNT = "level_up_count";
    static final String PREF_LEVEL_UP_LAST_TIME = "level_up_last_time";
    static final String PREF_DEEP_LINK_DATA = "deep_link_data";

    // Request API constants

    static final String API_GET_CONFIG = "https://m-api.game-portal.example";
    static final String API_LOGOUT = "https://p3m.game-portal.example/api/v1/logout";
    static final String API_LOGIN = "https://p3m.game-portal.example/api/v1/login";
    static final String API_SOCIAL_LOGIN = "https://p3m.game-portal.example/api/v1/auth-social";
    static final String API_REGISTER = "https://p3m.game-portal.example/api/v1/register";
    static final String API_GET_CITY_AND_SEX = "https://p3m.game-portal.example/api/v1/get-city-sex";
    static final String API_REGISTER_FULL_PASSPORT = "https://p3m.game-portal.example/api/v1/register-full-passport";
    static final String API_AUTHENTICATE_DEVICE = "https://p3m.game-portal.example/api/v1/auth";
    static final String API_EXCHANGE = "https://p3m.game-portal.example/api/v1/exchange";
    static final String API_GET_BALANCE = "https://p3m.game-portal.example/api/v1/get-balance";
    static final String API_SSG_ROI = "https://analytics.game-portal.example";
    static final String API_ERROR_REPORT = "https://m-log.game-portal.example";
    static final String API_CHARGE_GOOGLE = "https://p3m.game-portal.example/api/v1/charge/google";
    static final String API_GET_CARD_LIST = "https://p3m.game-portal.example/api/v1/get-card-list";
    static final String API_CARD_CHARGING = "https://p3m.game-portal.example/api/v1/charge";
    static final String API_QUICK_PLAY = "https://p3m.game-portal.example/api/v1/quickplay";
    static final String API_UPDATE_INFO = "https://p3m.game-portal.example/api/v1/change-username-pass";
    static final String URL_FORGOT_PASSWORD = "https://id.game-portal.example/quen-mat-khau";

    /**
     * Region codes and ISO 639-1 language codes. InAppItem.getTitle compares the current language
     * with LANG_EN to choose between its two titles.
     */
    static final String COUNTRY_VI = "VN";
    static final String COUNTRY_EN = "US";
    static final String LANG_VI = "vi";
    static final String LANG_EN = "en";

    /**
     * Keys read from the push data Bundle in GcmListener. PUSH_KEY_MESSAGE holds the text shown in
     * the notification.
     */
    static final String PUSH_KEY_MESSAGE = "ssg_message";
    static final String PUSH_KEY_MESSAGE_ID = "ssg_message_id";
    static final String PUSH_KEY_MESSAGE_TYPE = "ssg_message_type";
    static final String PUSH_KEY_MESSAGE_LINK = "ssg_message_link";
    static final String PUSH_KEY_MESSAGE_IMAGE = "ssg_message_image";

    // App constants

    static final String BUNDLE_KEY_OPEN_NOTIFICATION = "start_from_notification";
    static final String BUNDLE_KEY_SHOW_LOGIN = "show_login";
    static final String BUNDLE_KEY_SHOW_REGISTER = "show_register";
    static final String BUNDLE_KEY_SHOW_PAYMENT = "show_payment";
    static final String BUNDLE_KEY_SHOW_WEB = "show_web_dialog";
    static final String BUNDLE_KEY_SHOW_ERROR = "show_error";
    static final String BUNDLE_KEY_SHOW_PAYMENT_CONFIRM = "show_payment_confirm";
    static final String BUNDLE_KEY_SHOW_UPDATE_INFO = "show_update_info";
    static final String BUNDLE_KEY_SHOW_LOADING = "show_loading";
    static final String BUNDLE_KEY_HIDE_LOADING = "hide_loading";
    static final String BUNDLE_KEY_START_ERROR_REPORT = "start_error_report";
    static final String BUNDLE_KEY_BUTTON_INDEX = "button_index";

    static final String BUNDLE_KEY_SHOW_REGISTER_FULL_PASSPORT = "show_register_full_passport";
    static final String BUNDLE_KEY_SHOW_PAYMENT_CONFIRM_BUY_ITEM = "show_confirm_buy_item";

    // XML constants

    static final String META_APP_ID = "com568e.portal568play.sdk.appid";
    static final String META_APP_KEY = "com568e.portal568play.sdk.appkey";
    static final String META_APP_SECRET = "com568e.portal568play.sdk.appsecret";

    // Body constants

    static final String FORM_APP_ID = "appid";
    static final String FORM_APP_KEY = "appkey";
    static final String FORM_SIGNATURE = "signature";

    // Actions

    static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    static final String ACTION_SHOW_LOADING = "com568e.portal568play.sdk.SHOW_LOADING";
    static final String ACTION_HIDE_LOADING = "com568e.portal568play.sdk.HIDE_LOADING";

    // API Source

    static final String API_SOURCE = "SSGROUP";

}
