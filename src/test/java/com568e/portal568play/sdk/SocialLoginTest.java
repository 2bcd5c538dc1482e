/*
 * Tests that the login form's Facebook and Google buttons sign in through the portal only when the
 * stub SDKs hold an account. Each test first cancels a login and checks that the portal's last
 * signed "social" request and the answers list stay unchanged. It then sets an account, waits for
 * an answer and lets assertLoggedIn check the answer, the signed request, the AppsFlyer event and
 * that the form closes.
 */
package com568e.portal568play.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SocialLoginTest extends SdkTest {
    @Before
    public void noSocialAccounts() {
        // Static stub state outlives each test, so accounts, the current token and recorded events
        // are reset to keep one test's login from leaking into the next.
        LoginManager.getInstance().setTestAccount(null, null);
        AccessToken.setCurrentAccessToken(null);
        GoogleApiClient.setTestAccount(null);
        AppsFlyerLib.events.clear();
    }

    @Test
    public void facebookLogsInOnlyWithAnAccount() {
        SDK568PlayActivity form = openForm();
        List<String> before = portal.lastSigned("social");
        form.facebookLogin(null);
        // The stub posts onCancel to the main looper, so idling runs it first; otherwise the
        // unchanged-state checks below would pass before anything happened.
        shadowOf(Looper.getMainLooper()).idle();
        // The user cancelled: nothing reached the portal and the form stays.
        assertEquals(before, portal.lastSigned("social"));
        assertTrue(answers.isEmpty());
        assertFalse(form.isFinishing());

        LoginManager.getInstance().setTestAccount("fb-77", "fb-token-77");
        form.facebookLogin(null);
        await(() -> !answers.isEmpty());
        assertLoggedIn(form, "facebook", "fb-77");
    }

    @Test
    public void googleLogsInOnlyWithAnAccount() {
        SDK568PlayActivity form = openForm();
        // The stub client posts its connect, so idling delivers the first sign-in-required failure
        // before the button is pressed.
        shadowOf(Looper.getMainLooper()).idle(); // the client's first connect finds no account
        List<String> before = portal.lastSigned("social");
        form.googleLogin(null);
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, portal.lastSigned("social"));
        assertTrue(answers.isEmpty());

        form.googleLogin(null);
        picker = shadowOf(form).getNextStartedActivityForResult();
        // Set before the result arrives, because the stub client reads the picked account only
        // when a posted connect runs.
        GoogleApiClient.setTestAccount("g-55"); // the user picks an account
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        await(() -> !answers.isEmpty());
        assertLoggedIn(form, "google", "g-55");
    }

    private void assertLoggedIn(SDK568PlayActivity form, String client, String userId) {
        // For "google" and "g-55" this gives "google_g-55", the portal account name and the tail
        // of the expected answer.
        String name = client + "_" + userId;
        assertEquals("login " + portal.account(name).id + "@568e " + name, answers.get(0));
        assertEquals(Arrays.asList(client, userId, DEVICE, AppInfo.getInstance(app).getClientId()),
                portal.lastSigned("social"));
        assertTrue(AppsFlyerLib.events.contains("social_login"));
        assertTrue(form.isFinishing());
    }

    private SDK568PlayActivity openForm() {
        // login starts the form activity and next() returns it, so every test begins from a fresh
        // form.
        SDK568Play.login(startGame(), loginCallback());
        return next();
    }
}
