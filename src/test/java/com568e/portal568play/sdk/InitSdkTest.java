/*
 * Tests SDK start-up against the portal. With a good config, initSdk stores addresses, keys and
 * switches, starts the registration service, downloads overlay icons and sends a run event. The
 * run event carries install data, the referrer and the deferred deep link. With a failed config,
 * defaults stand in for addresses and the secret comes from the manifest. Version strings compare
 * part by part, and a newer portal version prompts an optional or forced update after a delay. The
 * After method restores every portal switch these tests change.
 */
package com568e.portal568play.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class InitSdkTest extends SdkTest {
    /**
     * Deferred deep link handed to the SDK; both the stored preference and the run event must
     * carry it unchanged.
     */
    private static final String LINK = "game568://promo/spring";

    /**
     * The portal object outlives one test, so every switch a test flips is put back here.
     */
    @After
    public void resetPortal() {
        portal.failConfig = false;
        portal.newVersion = null;
        portal.forceUpdate = false;
        portal.showFullRegisterForm = false;
        AppLinkData.setDeferredLink(null);
    }

    @Test
    public void initSdkAppliesThePortalConfigAndSendsTheRunEvent() throws Exception {
        portal.showFullRegisterForm = true;
        AppLinkData.setDeferredLink(Uri.parse(LINK));
        // The event lists are cleared so the contains checks below see only events from this
        // start.
        AppsFlyerLib.events.clear();
        Tracker.events.clear();
        // The install referrer arrives URL-encoded before the game starts
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Dpush"));
        // Idling runs the referrer broadcast's receiver before the game starts, so the run event
        // can include it.
        shadowOf(Looper.getMainLooper()).idle();
        startGame();

        assertEquals(portal.url("/api/login"), ConfigUtils.getInstance(app).getApiLogin());
        assertEquals(RegistrationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("568000000001", prefs().getString("google_console_project_id", null));
        assertEquals("example-appsflyer-key", prefs().getString("appsflyer_developer_key", null));
        assertEquals("UA-568-1", prefs().getString("google_analytics_tracking_id", null));
        assertTrue(Utils.quickPlayStatusButton && Utils.quickPlayStatusForm);
        assertEquals(5, Utils.quickPlayLevel);
        // The overlay's setup is loaded from the config, with two buttons in it.
        assertTrue(AssistiveTouch.asLoaded);
        assertEquals(2, AssistiveTouch.asButtonInfo.size());
        for (String icon : new String[] {"floating", "news", "news_web", "news_selected", "support",
                "support_web", "support_selected", "game_center", "game_center_web"}) {
            // Every icon named here must exist as a non-empty file under images/ in the app's
            // files directory.
            assertTrue(icon, new File(app.getFilesDir(), "images/" + icon + ".png").length() > 0);
        }
        assertTrue(prefs().getBoolean("show_register_full_passport", false));
        // The portal answers false here; the key is also what other tests wait on as the
        // config-arrived signal.
        assertFalse(prefs().getBoolean("show_confirm_buy_item", true));
        assertEquals(LINK, prefs().getString("deep_link_data", null));

        // The run event waits for the tracker's organic install answer
        await(() -> runEvent() != null);
        Map<String, String> run = runEvent();
        // The run event's appsflyer_data holds the tracker's install answer as JSON, here an
        // organic install.
        assertEquals("Organic", new JSONObject(run.get("appsflyer_data")).getString("af_status"));
        // %3D and %26 decode to = and &, so the referrer's two parameters come out as JSON keys
        // utm_source and utm_medium.
        JSONObject referrer = new JSONObject(run.get("referrer_data"));
        assertEquals("news", referrer.getString("utm_source"));
        assertEquals("push", referrer.getString("utm_medium"));
        assertTrue(AppsFlyerLib.events.contains("launch"));
        assertTrue(Tracker.events.contains("screenview"));
        // tracking_id is written after the run event, so it needs its own wait.
        await(() -> prefs().contains("tracking_id"));
    }

    /**
     * Returns the first event of ssg_type "1" whose deep_link_data is LINK, or null while none has
     * arrived. The lock keeps the scan from interleaving with other code that locks the list.
     */
    private Map<String, String> runEvent() {
        synchronized (portal.events) {
            for (Map<String, String> event : portal.events) {
                if ("1".equals(event.get("ssg_type")) && LINK.equals(event.get("deep_link_data"))) {
                    return event;
                }
            }
        }
        return null;
    }

    @Test
    public void failedConfigFallsBackToDefaultAddressesAndManifestSecret() {
        portal.failConfig = true;
        SDK568Play.initSdk(Robolectric.buildActivity(Activity.class).setup().get());
        // The failure answer is handled when the default event and error-report addresses are stored
        await(() -> prefs().contains("api_error_report"));
        // With no config from the portal, the error-report, event and login addresses fall back to
        // defaults.
        assertEquals("https://m-log.gameportal.example", ConfigUtils.getInstance(app).getApiErrorReport());
        assertEquals("https://analytics.gameportal.example", prefs().getString("api_ssg_roi", null));
        assertEquals("https://p3m.gameportal.example/api/v1/login", ConfigUtils.getInstance(app).getApiLogin());
        // The secret falls back to the value read from the manifest.
        assertEquals("example-secret", StringUtils.appSecret);
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts compare as numbers, so 1.10 beats 1.9 even though "1.10" sorts before "1.9" as
        // text.
        assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
        // A missing part counts as 0, so 1.2 equals 1.2.0.
        assertEquals(0, new Version("1.2").compareTo(new Version("1.2.0")));
        assertTrue(new Version("1.0").compareTo(new Version("1.1")) < 0);
    }

    /** The app is version 1.0; a newer portal version prompts an update, optional or forced. */
    @Test
    public void newerVersionPromptsAnOptionalOrForcedUpdate() {
        // 1.0.1 is newer than the app's 1.0, so the update prompt is due.
        portal.newVersion = "1.0.1";
        Activity game = startGame();
        SDK568Play.onResume(game);
        // The prompt is delayed: nothing shows 900 ms after resume, and updateDialog then idles a
        // further 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog dialog = updateDialog();
        // An optional update keeps the negative button so the player can skip it.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(portal.url("/pages/update"), shadowOf(app).getNextStartedActivity().getDataString());

        portal.forceUpdate = true;
        // Removing the config marker makes the wait below hold until the forced-update config has
        // been stored.
        prefs().edit().remove("show_confirm_buy_item").commit();
        SDK568Play.initSdk(game);
        await(() -> prefs().contains("show_confirm_buy_item"));
        SDK568Play.onResume(game);
        dialog = updateDialog();
        // A forced update cannot be cancelled, and its only button is the neutral one.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button opens the update page with ACTION_VIEW.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(portal.url("/pages/update"), open.getDataString());
    }

    private AlertDialog updateDialog() {
        // Idles 1000 ms of main-looper time, enough to pass the prompt's delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
