package com568e.portal568play.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com568e.portal568play.server.PortalStandIn;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host game's and Android's part for the tests and the example: the portal stand-in at the
 * manifest's apiurl, fresh SDK singletons for each test, and the activities that the SDK starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    static final String DEVICE = "device-568";
    static PortalStandIn portal;

    Application app;
    final List<String> answers = new ArrayList<>();

    @AfterClass
    public static void stopPortal() {
        portal.stop();
        portal = null;
    }

    /** The SDK keeps singletons for the process; each test here needs fresh ones on its new app. */
    @Before
    public void freshSdk() throws Exception {
        for (Class<?> c : new Class<?>[] {AppInfo.class, ConfigUtils.class, DeviceInfo.class, ErrorUtils.class,
                LanguageUtils.class, CharacterInfo.class, TrackingTool.class, User.class, PaymentData.class}) {
            set(c, "instance", null);
        }
        User.isLoggedIn = false;
        StringUtils.appSecret = null;
        Utils.willShowUpdate = false;
        set(AssistiveTouch.class, "asAdded", false);
        set(SDKLoading.class, "loading", null);
        app = RuntimeEnvironment.getApplication();
        // A device always has an Android id; Robolectric's starts without one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        if (portal == null) {
            Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), 128).metaData;
            Uri api = Uri.parse(meta.getString("com568e.portal568play.sdk.apiurl"));
            portal = PortalStandIn.start(api.getPort(), meta.getString("com568e.portal568play.sdk.appid"),
                    meta.getString("com568e.portal568play.sdk.appkey"), meta.getString("com568e.portal568play.sdk.appsecret"));
        }
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs what the SDK posted to the main thread until the condition holds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the game activity with the SDK's config loaded from the portal. */
    Activity startGame() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SDK568Play.initSdk(game);
        // The config's last setting is stored when all of it has been read.
        await(() -> prefs().contains("show_confirm_buy_item"));
        return game;
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("sdk568play", 0);
    }

    /** Creates the activity that the SDK asked Android to start last. */
    SDK568PlayActivity next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(SDK568PlayActivity.class, intent).setup().get();
    }

    /** Waits for the SDK to start its activity with this extra, passing over the loading screens. */
    SDK568PlayActivity next(String extra) {
        Intent[] started = new Intent[1];
        await(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getBooleanExtra(extra, false)) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(SDK568PlayActivity.class, started[0]).setup().get();
    }

    /** Logs in through the SDK's login form: with the name and password "secret1", or by quick play when name is null. */
    Activity login(String name) {
        Activity game = startGame();
        SDK568Play.login(game, loginCallback());
        SDK568PlayActivity form = next();
        if (name == null) {
            form.quickPlay(null);
        } else {
            portal.addAccount(name, "secret1");
            formLogin(form, name);
        }
        await(() -> !answers.isEmpty());
        assertTrue(answers.get(0), answers.get(0).startsWith("login "));
        answers.clear();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Android has shown the loading screens that the login asked for.
        }
        return game;
    }

    /** Ends the session's token on the portal first, as a logout from elsewhere would. */
    void endSession() throws Exception {
        String signature = StringUtils.encrypt(User.getInstance().getUserToken() + "|" + DEVICE);
        new OkHttpClient().newCall(new Request.Builder().url(portal.url("/api/logout"))
                .post(Utils.buildFormBody(app, signature)).build()).execute().close();
    }

    /** The next toast the SDK shows. */
    static String awaitToast() {
        ShadowToast.reset();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in on the SDK's login form with the name and the password "secret1". */
    static void formLogin(SDK568PlayActivity form, String name) {
        type(form, R.id.sdk568_txt_username, name);
        type(form, R.id.sdk568_txt_password, "secret1");
        form.game3Login(null);
    }

    static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Lowercase hex MD5, as the SDK and the portal sign with it. */
    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }

    LoginCallback loginCallback() {
        return new LoginCallback() {
            public void onLoginSuccess(User user) {
                answers.add("login " + user.getUserId() + " " + user.getUserName());
            }

            public void onCloseLoginView() {
                answers.add("close login");
            }
        };
    }

    PaymentCallback paymentCallback() {
        return new PaymentCallback() {
            public void onPaymentSuccess(PaymentResult result) {
                answers.add("paid " + result.getAmount() + " " + result.getOrderId());
            }

            public void onPaymentError(String message) {
                answers.add("payment error " + message);
            }

            public void onClosePaymentView() {
                answers.add("close payment");
            }
        };
    }

    LogoutCallback logoutCallback() {
        return new LogoutCallback() {
            public void onLogoutSuccess() {
                answers.add("logout");
            }

            public void onLogoutError() {
                answers.add("logout error");
            }
        };
    }
}
