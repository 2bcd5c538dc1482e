/*
 * Runs the SDK's account and payment network flows. Each flow joins values with "|", passes the
 * result through StringUtils.encrypt as a signature, puts it in a form body with the app identity
 * from buildFormBody, and posts it with OkHttp. The callbacks read the JSON "code" field and
 * branch on it. Login state is shared through the User singleton and the "sdk568play"
 * SharedPreferences: authenticateDevice reads the stored token, onLoginSuccess writes it back, and
 * logout removes it. Payment runs in order: paymentCheckLogin re-authenticates, payment checks the
 * gold balance against the PaymentData amount, and exchange spends it; if authentication fails,
 * the login form opens with continuePayment set. Screens open either by starting
 * SDK568PlayActivity with a boolean extra or by posting an AlertDialog builder through SDKHandler.
 */
package com568e.portal568play.sdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.facebook.login.LoginManager;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONObject;

@SuppressLint("NewApi")
class Utils {
    /**
     * When false, showUpdateDialog returns at once. It is set back to false as soon as a dialog
     * has been scheduled, so each time it is set the prompt is queued only once.
     */
    static boolean willShowUpdate;
    /**
     * Picks the update dialog's shape. True gives a single neutral button that cannot be cancelled
     * and can only open apkUrl. False gives cancel and OK buttons.
     */
    static boolean forceUpdate;
    /**
     * Parsed with Uri.parse and opened with ACTION_VIEW by either update button.
     */
    static String apkUrl;
    /**
     * Only when both are true does paymentCheckLogin send a temporary quick-play user to the
     * update-info screen instead of straight to payment.
     */
    static boolean quickPlayStatusButton, quickPlayStatusForm;
    static int quickPlayLevel;

    /**
     * Hides the in-game icon first, whatever the outcome. Local login state is cleared only after
     * the server answers with a positive code. On any other code, an unparseable body or a network
     * failure, the user stays logged in locally and onLogoutError fires.
     */
    public static void logout(final Context context) {
        LogUtil.getInstance().log("[Utils] logout: start");
        AssistiveTouch.hideInGameIcon();
        // Needs a logged-in user token, because a StringBuilder cannot be built from a null
        // String. The signature is the encrypted text "token|androidId".
        final StringBuilder sb = new StringBuilder(User.getInstance().getUserToken());
        sb.append("|");
        sb.append(DeviceInfo.getInstance(context).getAndroidId());
        final String signature = StringUtils.encrypt(sb.toString());
        LogUtil.getInstance().log("[Utils][logout] signature: " + signature);
        RequestBody body = buildFormBody(context, signature);
        LogUtil.getInstance().log("[Utils][logout] request body: " + getRequestBody(body));
        Request.Builder rb = new Request.Builder()
                .url(ConfigUtils.getInstance(context).getApiLogout())
                .post(body);
        OkHttpClient client = new OkHttpClient();
        // enqueue returns at once. onResponse or onFailure runs later on an OkHttp worker thread,
        // which is why the callback reaches the Context through getContext().
        client.newCall(rb.build()).enqueue(new SDKHttpCallback(context) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.getInstance().log("[Utils] logout: onResponse");
                try {
                    // string() reads the whole body into memory, so the body has to be read before
                    // it is closed on the next line.
                    String res = response.body().string();
                    LogUtil.getInstance().log("[Utils][logout] response body: " + res);
                    response.body().close();
                    JSONObject json = new JSONObject(res);
                    int code = json.getInt("code");
                    // Any positive code counts as success. Zero or a negative code falls through
                    // to onLogoutError at the end.
                    if (code > 0) {
                        // Clears the in-memory User first, then the Facebook login session, then
                        // the stored keys.
                        User.logOut();
                        LoginManager.getInstance().logOut();

                        SharedPreferences pref = getContext().getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        // Removes the same three keys that saveUserInfo writes. The next
                        // authenticateDevice call then finds no token and goes straight to the
                        // login form.
                        editor.remove("user_id");
                        editor.remove("user_name");
                        editor.remove("user_token");
                        editor.commit();

                        LogoutCallbackUtils.onLogoutSuccess();
                        // The return skips the error callback below; every other path through the
                        // try, including exceptions, reaches it.
                        return;
                    }
                } catch (Exception e) {
                    ErrorUtils.getInstance(getContext()).logException(e);
                }
                LogoutCallbackUtils.onLogoutError();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.getInstance().log("[Utils] logout: onFailure");
                // Runs the shared failure handling of SDKHttpCallback before reporting the logout
                // error.
                super.onFailure(call, e);
                LogoutCallbackUtils.onLogoutError();
            }
        });
    }

    /**
     * Silent login entry point. With no stored token it skips the network and opens the login
     * form. Otherwise it sends the encrypted "token|androidId|clientId". Every failing path,
     * whether from the network, a non-positive code or a parse error, ends at the login form.
     */
    public static void authenticateDevice(final Context context) {
        LogUtil.getInstance().log("[Utils] authenticateDevice: start");
        SharedPreferences pref = context.getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
        final String userToken = pref.getString("user_token", null);
        // isEmpty catches both a missing key, which arrives as null, and an empty stored string.
        if (TextUtils.isEmpty(userToken)) {
            showLoginForm(context);
            return;
        }

        // The loading indicator shown here is hidden in both callbacks, so it never outlives the
        // request.
        SDKLoading.show(context);
        final StringBuilder sb = new StringBuilder(userToken);
        sb.append("|").append(DeviceInfo.getInstance(context).getAndroidId());
        LogUtil.getInstance().log("[Utils][authenticateDevice] androidId: " + DeviceInfo.getInstance(context).getAndroidId());
        sb.append("|").append(AppInfo.getInstance(context).getClientId());
        String signature = StringUtils.encrypt(sb.toString());
        LogUtil.getInstance().log("[Utils][authenticateDevice] signature: " + signature);
        RequestBody body = buildFormBody(context, signature);
        LogUtil.getInstance().log("[Utils][authenticateDevice] request body: " + getRequestBody(body));
        Request.Builder rb = new Request.Builder()
                .url(ConfigUtils.getInstance(context).getApiDeviceAuthenticate())
                .post(body);
        OkHttpClient client = new OkHttpClient();
        client.newCall(rb.build()).enqueue(new SDKHttpCallback(context) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.getInstance().log("[Utils] authenticateDevice: onResponse");
                // Hidden before parsing, so every later branch, the dialog, the callback and the
                // login form, starts without the loading indicator.
                SDKLoading.hide(getContext());
                String res;
                try {
                    res = response.body().string();
                    LogUtil.getInstance().log("[Utils][authenticateDevice] response body: " + res);
                    response.body().close();
                    JSONObject json = new JSONObject(res);
                    int code = json.getInt("code");
                    if (code > 0) {
                        JSONObject result = json.getJSONObject("result");
                        // getInt throws if "autoLogin" is missing, which lands in the catch and
                        // opens the login form. A value of 0 logs in at once with isRegister "0";
                        // any other value asks the user first.
                        int autoLogin = result.getInt("autoLogin");
                        if (autoLogin == 0) {
                            onLoginSuccess(getContext(), result, "0");
                        } else {
                            showAutoLoginDialog(getContext(), result);
                        }
                        return;
                    }
                } catch (Exception e) {
                    ErrorUtils.getInstance(getContext()).logException(e);
                }
                // Reached when the code is zero or negative, or when any exception is thrown,
                // including one from onLoginSuccess or showAutoLoginDialog.
                showLoginForm(getContext());
            }

            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.getInstance().log("[Utils] authenticateDevice: onFailure");
                super.onFailure(call, e);
                SDKLoading.hide(getContext());
                showLoginForm(getContext());
            }
        });
    }

    /**
     * Stores the three User fields under the keys that authenticateDevice and logout use. commit
     * writes synchronously before returning.
     */
    public static void saveUserInfo(Context context) {
        LogUtil.getInstance().log("[Utils] saveUserInfo");
        SharedPreferences pref = context.getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("user_token", User.getInstance().getUserToken());
        editor.putString("user_id", User.getInstance().getUserId());
        editor.putString("user_name", User.getInstance().getUserName());
        editor.commit();
    }

    /**
     * The order matters. User is filled first, then the fields are persisted, then ROI and
     * tracking are logged, and the login callback fires last, so listeners see a complete, saved
     * user. If parseUserInfo throws, nothing after it runs and the exception reaches the caller.
     */
    public static void onLoginSuccess(Context context, JSONObject result, String isRegister) throws Exception {
        LogUtil.getInstance().log("[Utils] onLoginSuccess");
        parseUserInfo(result);
        saveUserInfo(context);
        ROIUtils.logLogin(context, isRegister);
        TrackingTool.getInstance(context).login();
        LoginCallbackUtils.onLoginSuccess(context);
    }

    public static void parseUserInfo(JSONObject result) throws Exception {
        LogUtil.getInstance().log("[Utils] parseUserInfo");
        User.isLoggedIn = true;
        // "id", "username" and "token" are required; getString throws a JSONException when any of
        // them is absent.
        User.getInstance().setUserId(result.getString("id"));
        User.getInstance().setUserName(result.getString("username"));
        User.getInstance().setUserToken(result.getString("token"));

        // "isUserTemp" is optional. If it is absent or JSON null, the user is not quick-play. A
        // value of 1 makes it quick-play; any other number does not.
        if (!result.isNull("isUserTemp")) {
            int isUserTemp = result.getInt("isUserTemp");
            if (isUserTemp == 1) {
                User.getInstance().setIsQuickPlay(true);
            } else {
                User.getInstance().setIsQuickPlay(false);
            }
        } else {
            User.getInstance().setIsQuickPlay(false);
        }
    }

    /**
     * Does nothing unless willShowUpdate is set. Builds the dialog now but shows it one second
     * later through SDKHandler.
     */
    public static void showUpdateDialog(final Context context) {
        if (!willShowUpdate) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.sdk568_update_title);
        builder.setMessage(R.string.sdk568_update_message);
        builder.setIcon(AppInfo.getInstance(context).getAppIcon());
        if (forceUpdate) {
            builder.setNeutralButton(R.string.sdk568_update_ok, new SDKDialogClickListener(context) {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
                    getContext().startActivity(intent);
                }
            });
            // Non-cancelable only in the forced case. The back button and outside taps cannot
            // close a dialog whose single button leaves the app.
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton(R.string.sdk568_update_cancel, new SDKDialogClickListener(context) {
                // An empty handler: the dialog's default dismissal closes it and nothing else
                // happens.
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setPositiveButton(R.string.sdk568_update_ok, new SDKDialogClickListener(context) {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
                    getContext().startActivity(intent);
                }
            });
        }
        // The builder is handed to DialogRunnable and shown after a delay of 1000 ms.
        new SDKHandler().postDelayed(new DialogRunnable(context, builder), 1000L);

        // Cleared right after scheduling rather than after display, so a second call during the
        // one-second delay returns at the first check.
        willShowUpdate = false;
    }

    public static String getCurrentTimeString() {
        // Whole seconds since the epoch; integer division drops the milliseconds. For example,
        // 1234567 ms becomes 1234, returned as "1234".
        long currentTime = System.currentTimeMillis() / 1000;
        return String.valueOf(currentTime);
    }

    /**
     * Payment step that runs after authentication. It sends the encrypted "token|androidId" to the
     * balance endpoint and compares "gold" with the PaymentData amount. Equal counts as enough:
     * gold 100 against amount 100 goes to exchange, while gold 99 opens the payment dialog.
     */
    public static void payment(final Context context) {
        LogUtil.getInstance().log("[Utils] payment: check balance");
        // A login or update form that waited for this payment has handed it on.
        PaymentData.getInstance().setContinuePayment(false);
        SDKLoading.show(context);
        // Needs a non-null token, for the same StringBuilder reason as in logout.
        final StringBuilder sb = new StringBuilder(User.getInstance().getUserToken());
        sb.append("|");
        sb.append(DeviceInfo.getInstance(context).getAndroidId());
        final String signature = StringUtils.encrypt(sb.toString());
        LogUtil.getInstance().log("[Utils][payment] signature: " + signature);
        RequestBody body = Utils.buildFormBody(context, signature);
        LogUtil.getInstance().log("[Utils][getBalance] request body: " + getRequestBody(body));
        Request.Builder rb = new Request.Builder()
                .url(ConfigUtils.getInstance(context).getApiGetBalance())
                .post(body);
        OkHttpClient client = new OkHttpClient();
        client.newCall(rb.build()).enqueue(new SDKHttpCallback(context) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.getInstance().log("[Utils] payment: check balance onResponse");
                SDKLoading.hide(getContext());
                try {
                    String res = response.body().string();
                    LogUtil.getInstance().log("[Utils][getBalance] response body: " + res);
                    response.body().close();
                    JSONObject json = new JSONObject(res);
                    int code = json.getInt("code");
                    // Only exactly 1 counts as success here, unlike the positive-code test used by
                    // the login calls.
                    if (code == 1) {
                        JSONObject result = json.getJSONObject("result");
                        int balance = result.getInt("gold");
                        if (balance >= PaymentData.getInstance().getAmount()) {
                            exchange(getContext());
                        } else {
                            showPaymentDialog(getContext());
                        }
                        return;
                    } else {
                        // Turns the error code into a resource name. For example, code -3 becomes
                        // 3 and looks up "sdk568_payment_error_3". getIdentifier returns 0 when no
                        // such string exists, so the generic message is used instead.
                        code = code * -1;
                        String stringName = String.format(Locale.getDefault(), "sdk568_payment_error_%d", code);
                        int stringId = getContext().getResources().getIdentifier(stringName, "string", getContext().getPackageName());
                        if (stringId == 0) {
                            stringId = R.string.sdk568_payment_error;
                        }
                        // Posted through SDKHandler rather than run directly on the OkHttp
                        // callback thread.
                        new SDKHandler().post(new PaymentErrorRunnable(getContext(), stringId));
                        return;
                    }
                } catch (Exception e) {
                    ErrorUtils.getInstance(getContext()).logException(e);
                }
                // Reached only through the catch, for example when "result" or "gold" is missing
                // or the body is not JSON.
                new SDKHandler().post(new PaymentErrorRunnable(getContext(), R.string.sdk568_payment_error));
            }

            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.getInstance().log("[Utils] payment: check balance onFailure");
                super.onFailure(call, e);
                SDKLoading.hide(getContext());
                new SDKHandler().post(new PaymentErrorRunnable(getContext(), R.string.sdk568_payment_error));
            }
        });
    }

    /**
     * Re-authenticates before paying, using the in-memory token rather than the stored one. On
     * success it refreshes User and either opens the update-info screen or saves and calls
     * payment. Any failure sets continuePayment and opens the login form.
     */
    public static void paymentCheckLogin(final Context context) {
        LogUtil.getInstance().log("[Utils] paymentCheckLogin");
        SDKLoading.show(context);
        // String.valueOf turns a null token into the text "null", so this request is still sent
        // even without a logged-in user.
        final StringBuilder sb = new StringBuilder(String.valueOf(User.getInstance().getUserToken()));
        sb.append("|").append(DeviceInfo.getInstance(context).getAndroidId());
        sb.append("|").append(AppInfo.getInstance(context).getClientId());
        String signature = StringUtils.encrypt(sb.toString());
        LogUtil.getInstance().log("[Utils][paymentCheckLogin] signature:" + signature);
        RequestBody body = buildFormBody(context, signature);
        LogUtil.getInstance().log("[Utils][paymentCheckLogin] request body: " + getRequestBody(body));
        Request.Builder rb = new Request.Builder()
                .url(ConfigUtils.getInstance(context).getApiDeviceAuthenticate())
                .post(body);
        OkHttpClient client = new OkHttpClient();
        client.newCall(rb.build()).enqueue(new SDKHttpCallback(context) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                SDKLoading.hide(getContext());
                String res;
                try {
                    res = response.body().string();
                    LogUtil.getInstance().log("[Utils][paymentCheckLogin] response body: " + res);
                    response.body().close();
                    JSONObject json = new JSONObject(res);
                    int code = json.getInt("code");
                    if (code > 0) {
                        JSONObject result = json.getJSONObject("result");
                        // Sets the same fields as parseUserInfo but neither sets the quick-play
                        // flag nor calls onLoginSuccess, so no login callback or tracking fires
                        // here.
                        User.isLoggedIn = true;
                        User.getInstance().setUserId(result.getString("id"));
                        User.getInstance().setUserName(result.getString("username"));
                        User.getInstance().setUserToken(result.getString("token"));
                        LogUtil.getInstance().log("[Utils][paymentCheckLogin] token received");

                        boolean isUserTemp = false;
                        if (!result.isNull("isUserTemp")) {
                            int isTemp = result.getInt("isUserTemp");
                            if (isTemp == 1) {
                                isUserTemp = true;
                            }
                        }

                        // A temporary quick-play user is sent to update their account info before paying
                        if (isUserTemp && quickPlayStatusButton && quickPlayStatusForm) {
                            // Set before the activity starts, so the update form can carry the
                            // payment on afterwards.
                            PaymentData.getInstance().setContinuePayment(true);
                            Intent intent = new Intent(getContext(), SDK568PlayActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("show_update_info", true);
                            getContext().startActivity(intent);
                        } else {
                            // User info is persisted only on this direct-payment branch.
                            saveUserInfo(getContext());
                            payment(getContext());
                        }
                        return;
                    }
                } catch (Exception e) {
                    ErrorUtils.getInstance(getContext()).logException(e);
                }
                // Reached on a zero or negative code or any exception. The flag lets the login
                // form resume the payment after login.
                PaymentData.getInstance().setContinuePayment(true);
                showLoginForm(getContext());
            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                SDKLoading.hide(getContext());
                PaymentData.getInstance().setContinuePayment(true);
                showLoginForm(getContext());
            }
        });
    }

    /**
     * Shared by every request here. Only the signature changes between calls; appid, appkey,
     * clientid and os come from AppInfo and DeviceInfo.
     */
    public static RequestBody buildFormBody(Context context, String signature) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appid", AppInfo.getInstance(context).getAppId());
        builder.add("appkey", AppInfo.getInstance(context).getAppKey());
        builder.add("clientid", AppInfo.getInstance(context).getClientId());
        builder.add("os", DeviceInfo.getInstance(context).getOS());
        builder.add("signature", signature);

        LogUtil.getInstance().log("[Utils][buildFormBody] signature: " + signature);

        LogUtil.getInstance().log("[Utils][login] buildFormBody: " +
                AppInfo.getInstance(context).getAppId() + " - " +
                signature);
        return builder.build();
    }

    public static boolean hasPermission(Context context, String permission) {
        // True only for PERMISSION_GRANTED; a denied permission returns false.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static boolean canDrawOverlays(Context context) {
        // Settings.canDrawOverlays exists only from API 23 (M), so older versions report true
        // without checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    /**
     * Writes the body into an okio Buffer to get its text for logging. For a FormBody this is the
     * URL-encoded "appid=...&appkey=..." string. Any exception returns null, which then logs as
     * "null".
     */
    public static String getRequestBody(RequestBody body) {
        try {
            final Buffer buffer = new Buffer();
            body.writeTo(buffer);
            return buffer.readUtf8();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Without overlay permission a system dialog is not used; the activity shows the confirmation
     * instead. Cancel reports a user-cancel error through PaymentCallbackUtils, and OK opens the
     * payment screen.
     */
    private static void showPaymentDialog(final Context context) {
        if (!canDrawOverlays(context)) {
            Intent intent = new Intent(context, SDK568PlayActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("show_payment_confirm", true);
            context.startActivity(intent);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(AppInfo.getInstance(context).getAppName());
        builder.setIcon(AppInfo.getInstance(context).getAppIcon());
        builder.setMessage(R.string.sdk568_payment_confirm_message);
        builder.setNegativeButton(R.string.sdk568_payment_confirm_cancel, new SDKDialogClickListener(context) {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PaymentCallbackUtils.onPaymentError(getContext(), R.string.sdk568_payment_user_cancel);
            }
        });
        builder.setPositiveButton(R.string.sdk568_payment_confirm_ok, new SDKDialogClickListener(context) {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), SDK568PlayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("show_payment", true);
                getContext().startActivity(intent);
            }
        });
        // Posted with no delay, unlike the update dialog.
        new SDKHandler().post(new DialogRunnable(context, builder));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context here is often not an Activity, for
     * example the one passed on from HTTP callbacks.
     */
    private static void showLoginForm(Context context) {
        Intent intent = new Intent(context, SDK568PlayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("show_login", true);
        context.startActivity(intent);
    }

    /**
     * Reads "username" before building anything, so if it is missing the exception propagates and
     * authenticateDevice's catch opens the login form. Cancel opens the login form; OK finishes
     * login with the result object kept by AutoLoginDialogListener.
     */
    private static void showAutoLoginDialog(final Context context, JSONObject result) throws Exception {
        String userName = result.getString("username");
        String message = context.getString(R.string.sdk568_auto_login_message, userName);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(AppInfo.getInstance(context).getAppName());
        builder.setMessage(message);
        builder.setIcon(AppInfo.getInstance(context).getAppIcon());
        builder.setNegativeButton(R.string.sdk568_auto_login_cancel, new SDKDialogClickListener(context) {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), SDK568PlayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("show_login", true);
                getContext().startActivity(intent);
            }
        });
        builder.setPositiveButton(R.string.sdk568_auto_login_ok, new AutoLoginDialogListener(context, result) {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    onLoginSuccess(getContext(), getResult(), "0");
                } catch (Exception e) {
                    ErrorUtils.getInstance(getContext()).logException(e);
                }
            }
        });
        new SDKHandler().post(new DialogRunnable(context, builder));
    }

    /**
     * The signature is the encrypted "token|amount|serverId|characterId|customData". For example,
     * token "t", amount 50, server "s1", character "c9" and custom "x" give "t|50|s1|c9|x". Unlike
     * payment, errors are reported straight through PaymentCallbackUtils rather than posted
     * through SDKHandler.
     */
    private static void exchange(final Context context) {
        SDKLoading.show(context);
        final StringBuilder sb = new StringBuilder(User.getInstance().getUserToken());
        sb.append("|").append(PaymentData.getInstance().getAmount());
        sb.append("|").append(PaymentData.getInstance().getServerId());
        sb.append("|").append(PaymentData.getInstance().getCharacterId());
        sb.append("|").append(PaymentData.getInstance().getCustomData());
        final String signature = StringUtils.encrypt(sb.toString());
        RequestBody body = buildFormBody(context, signature);
        LogUtil.getInstance().log("[Utils][exchange] signature: " + signature);
        LogUtil.getInstance().log("[Utils][exchange] request body: " + getRequestBody(body));
        Request.Builder rb = new Request.Builder()
                .url(ConfigUtils.getInstance(context).getApiExchange())
                .post(body);
        OkHttpClient client = new OkHttpClient();
        client.newCall(rb.build()).enqueue(new SDKHttpCallback(context) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                SDKLoading.hide(getContext());
                String res;
                try {
                    res = response.body().string();
                    LogUtil.getInstance().log("[Utils][exchange] response body: " + res);
                    response.body().close();
                    JSONObject json = new JSONObject(res);
                    int code = json.getInt("code");
                    if (code == 1) {
                        JSONObject result = json.getJSONObject("result");
                        PaymentResult paymentResult = new PaymentResult();
                        paymentResult.setAmount(result.getInt("amount"));
                        paymentResult.setOrderId(result.getString("orderId"));
                        paymentResult.setUserId(result.getString("userId"));
                        // Tracking gets the amount returned by the server, not the amount that was
                        // requested.
                        TrackingTool.getInstance(getContext()).payment(paymentResult.getAmount());
                        PaymentCallbackUtils.onPaymentSuccess(getContext(), paymentResult);
                        // Reset only after the success callback, so listeners still see the
                        // PaymentData. Error paths leave it in place.
                        PaymentData.getInstance().reset();
                        return;
                    } else {
                        code = code * -1;
                        // Uses the same negated-code resource lookup as payment; for example, code
                        // -7 tries "sdk568_payment_error_7".
                        String stringName = String.format(Locale.getDefault(), "sdk568_payment_error_%d", code);
                        int stringId = getContext().getResources().getIdentifier(stringName, "string", getContext().getPackageName());
                        if (stringId == 0) {
                            stringId = R.string.sdk568_payment_error;
                        }
                        PaymentCallbackUtils.onPaymentError(getContext(), stringId);
                        return;
                    }
                } catch (Exception e) {
                    ErrorUtils.getInstance(getContext()).logException(e);
                }
                // Reached only through the catch, for example when "amount", "orderId" or "userId"
                // is missing.
                PaymentCallbackUtils.onPaymentError(getContext(), R.string.sdk568_payment_error);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                SDKLoading.hide(getContext());
                PaymentCallbackUtils.onPaymentError(getContext(), R.string.sdk568_payment_error);
            }
        });
    }

}
