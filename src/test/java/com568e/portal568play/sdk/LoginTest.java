/*
 * Tests the login paths. A token issued on this device logs in silently; one from another device
 * asks first; without a token the form opens. The form covers name and password login, quick
 * register, quick play, forgotten password and language switch, and logout covers success and
 * failure. Most tests call SDK568Play.login and then take the started form activity with next().
 * Each answer is checked as a "login <id>@568e <name>" string in answers. The static text and
 * assertToast helpers are shared with FullRegisterTest.
 */
package com568e.portal568play.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends SdkTest {
    @Test
    public void loginFormLogsInWithNameAndPassword() {
        portal.addAccount("alice", "secret1");
        Activity game = startGame();
        SDK568Play.login(game, loginCallback());
        SDK568PlayActivity form = next();
        formLogin(form, "alice");
        await(() -> !answers.isEmpty());
        assertEquals("login " + portal.account("alice").id + "@568e alice", answers.get(0));
        // After a successful form login the form finishes itself.
        assertTrue(form.isFinishing());
    }

    @Test
    public void tokenStoredOnThisDeviceLogsInWithoutAsking() {
        portal.addAccount("carol", "pw");
        Activity game = startGame();
        // The token is stored after startGame, so login finds it and skips the form.
        prefs().edit().putString("user_token", portal.issueToken("carol", DEVICE)).commit();
        SDK568Play.login(game, loginCallback());
        await(() -> !answers.isEmpty());
        assertEquals("login " + portal.account("carol").id + "@568e carol", answers.get(0));
        // No dialog at all: a token from this device is used without asking.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loginRightAfterInitUsesTheDefaultsUntilTheConfigArrives() {
        portal.addAccount("early", "secret1");
        prefs().edit().putString("user_token", portal.issueToken("early", DEVICE)).commit();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SDK568Play.initSdk(game);
        SDK568Play.login(game, loginCallback());
        // Unless the config is in first, the default address can't be reached here: the login form opens
        Intent[] form = new Intent[1];
        // Polls started activities until either the login form's intent shows up or the silent
        // login already answered; both outcomes are valid.
        await(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getBooleanExtra("show_login", false)) {
                form[0] = intent;
            }
            return form[0] != null || !answers.isEmpty();
        });
        if (form[0] != null) {
            // It works once the config is in
            await(() -> prefs().contains("show_confirm_buy_item"));
            // The captured intent is turned into a real form activity only after the config has
            // arrived, so its login reaches the portal.
            formLogin(Robolectric.buildActivity(SDK568PlayActivity.class, form[0]).setup().get(), "early");
            await(() -> !answers.isEmpty());
        }
        assertEquals("login " + portal.account("early").id + "@568e early", answers.get(0));
    }

    @Test
    public void tokenFromAnotherDeviceAsksFirst() {
        portal.addAccount("dave", "pw");
        Activity game = startGame();
        // The token names another device, so the SDK asks before using it.
        prefs().edit().putString("user_token", portal.issueToken("dave", "another-device")).commit();
        SDK568Play.login(game, loginCallback());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The question names the token's user.
        assertEquals(game.getString(R.string.sdk568_auto_login_message, "dave"), shadowOf(ask).getMessage().toString());
        // Nothing reaches the game until the player answers.
        assertTrue(answers.isEmpty());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !answers.isEmpty());
        assertEquals("login " + portal.account("dave").id + "@568e dave", answers.get(0));
    }

    @Test
    public void withoutTokenTheFormOpensAndBackClosesIt() {
        Activity game = startGame();
        SDK568Play.login(game, loginCallback());
        SDK568PlayActivity form = next();
        form.onBackPressed();
        await(() -> !answers.isEmpty());
        assertEquals("close login", answers.get(0));
        assertTrue(form.isFinishing());
    }

    @Test
    public void loginFormChecksEmptyFieldsAndShowsTheServersError() throws Exception {
        portal.addAccount("erin", "right1");
        SDK568PlayActivity form = openForm(startGame());
        // An empty username is checked first; the password check is only reached once a name is
        // typed.
        form.game3Login(null);
        assertToast(form, R.string.sdk568_username_empty);
        type(form, R.id.sdk568_txt_username, "erin");
        form.game3Login(null);
        assertToast(form, R.string.sdk568_password_empty);
        type(form, R.id.sdk568_txt_password, "wrong1");
        form.game3Login(null);
        // The portal refuses the wrong password, and its error shows as a toast after the request
        // returns, hence the await.
        await(() -> form.getString(R.string.sdk568_login_error_1).equals(ShadowToast.getTextOfLatestToast()));
        // The login signs user, md5 of the password, Android id and client id, in that order.
        assertEquals(Arrays.asList("erin", md5("wrong1"), DEVICE, AppInfo.getInstance(app).getClientId()),
                portal.lastSigned("login"));
        // The form stays open and the game gets nothing after a failed login.
        assertTrue(answers.isEmpty());
        assertFalse(form.isFinishing());
    }

    @Test
    public void quickRegisterChecksTheRepeatThenRegistersAndLogsIn() {
        AppsFlyerLib.events.clear();
        AppEventsLogger.events.clear();
        SDK568PlayActivity form = openForm(startGame());
        form.findViewById(R.id.sdk568_txt_title_register).performClick();
        type(form, R.id.sdk568_txt_username, "frank");
        type(form, R.id.sdk568_txt_password, "pass1");
        type(form, R.id.sdk568_txt_repassword, "pass2");
        // Mismatched passwords are refused with a toast.
        form.findViewById(R.id.sdk568_btn_register).performClick();
        assertToast(form, R.string.sdk568_repassword_incorrect);
        // No account exists yet, so the repeat check runs before any request.
        assertNull(portal.account("frank"));
        type(form, R.id.sdk568_txt_repassword, "pass1");
        form.findViewById(R.id.sdk568_btn_register).performClick();
        await(() -> !answers.isEmpty());
        assertEquals("login " + portal.account("frank").id + "@568e frank", answers.get(0));
        // A successful register is logged to both event trackers.
        assertTrue(AppsFlyerLib.events.contains("register"));
        assertTrue(AppEventsLogger.events.contains("register"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void quickPlayLogsInATemporaryAccount() {
        SDK568PlayActivity form = openForm(startGame());
        form.findViewById(R.id.sdk568_login_btn_quick_play).performClick();
        await(() -> !answers.isEmpty());
        // The temporary account's name comes from the portal, so it is read back from the
        // logged-in user.
        String name = User.getInstance().getUserName();
        assertTrue(portal.account(name).temp);
        assertEquals("login " + portal.account(name).id + "@568e " + name, answers.get(0));
        assertTrue(User.getInstance().isQuickPlay());
    }

    @Test
    public void forgotPasswordPanelLanguagesAndFormSwitch() {
        SDK568PlayActivity form = openForm(startGame());
        form.findViewById(R.id.sdk568_btn_forgot).performClick();
        WebView web = form.findViewById(R.id.sdk568_webpage);
        assertEquals(portal.url("/pages/forgot_password"), shadowOf(web).getLastLoadedUrl());
        ((ViewGroup) web.getParent()).getChildAt(0).performClick(); // the panel's close button
        assertNull(form.findViewById(R.id.sdk568_webpage));
        assertFalse(form.isFinishing());

        // The default language is the one the vi switch restores below.
        assertEquals("Đăng nhập", text(form, R.id.sdk568_login_btn_login));
        form.findViewById(R.id.sdk568_txt_lang_en).performClick();
        assertEquals("Log in", text(form, R.id.sdk568_login_btn_login));
        // The language choice carries over when switching to the register form.
        form.findViewById(R.id.sdk568_txt_title_register).performClick();
        assertEquals("Register", text(form, R.id.sdk568_btn_register));
        form.findViewById(R.id.sdk568_txt_lang_vi).performClick();
        assertEquals("Đăng ký", text(form, R.id.sdk568_btn_register));
        form.findViewById(R.id.sdk568_txt_title_login).performClick();
        assertEquals("Đăng nhập", text(form, R.id.sdk568_login_btn_login));
        // Back on the login form, the register-only repeat field is gone.
        assertNull(form.findViewById(R.id.sdk568_txt_repassword));
    }

    @Test
    public void logoutEndsTheTokenOnThePortal() {
        Activity game = login("gail");
        String token = prefs().getString("user_token", null);
        SDK568Play.logout(game, logoutCallback());
        await(() -> !answers.isEmpty());
        assertEquals("logout", answers.get(0));
        // The SDK's logout ends the token on the portal and clears the stored token and the
        // logged-in flag.
        assertFalse(portal.tokenActive(token));
        assertFalse(User.isLoggedIn);
        assertFalse(prefs().contains("user_token"));
    }

    @Test
    public void failedLogoutKeepsTheUserLoggedIn() throws Exception {
        Activity game = login("hank");
        String token = prefs().getString("user_token", null);
        // Ending the session first makes the portal refuse the logout call.
        endSession();
        assertFalse(portal.tokenActive(token));
        SDK568Play.logout(game, logoutCallback());
        await(() -> !answers.isEmpty());
        assertEquals("logout error", answers.get(0));
        // On a failed logout the user stays logged in and the stored token is kept.
        assertTrue(User.isLoggedIn);
        assertEquals(token, prefs().getString("user_token", null));
    }

    private SDK568PlayActivity openForm(Activity game) {
        SDK568Play.login(game, loginCallback());
        return next();
    }

    /**
     * Reads a TextView's text as a String; FullRegisterTest uses it too.
     */
    static String text(Activity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /**
     * Toasts are posted to the main looper, so it is idled before the latest toast is read.
     */
    static void assertToast(Activity form, int stringId) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(form.getString(stringId), ShadowToast.getTextOfLatestToast());
    }
}
