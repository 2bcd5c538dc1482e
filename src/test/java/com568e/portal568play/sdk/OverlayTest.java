/*
 * Tests the SDK's floating overlay and the screens it opens. Resume shows a fresh overlay and
 * pause removes it. The overlay opens into menu buttons, snaps to a screen side when dragged, and
 * dims after idle time. Its buttons open the web panel or the game center address. Two further
 * tests cover the loading dialog when the portal answers before the main thread runs, and the
 * loading screens around the login form when overlays are not allowed. Overlay permission is
 * granted before each test.
 */
package com568e.portal568play.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.facebook.appevents.AppEventsLogger;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

public class OverlayTest extends SdkTest {
    @Before
    public void allowOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void resumeLogsAppOpenAndShowsOverlayUntilPause() {
        AssistiveTouch.asWillShow = false; // as in a fresh process: the game hasn't resumed yet
        Activity game = startGame();
        // Kept to prove that resume creates a new overlay instead of reusing this one.
        AssistiveTouch before = AssistiveTouch.asTouch;
        AppEventsLogger.events.clear();
        SDK568Play.onResume(game);
        assertTrue(AppEventsLogger.events.contains("fb_mobile_activate_app"));
        AssistiveTouch overlay = AssistiveTouch.asTouch;
        assertNotSame(before, overlay);
        // Attaching the overlay is posted to the main thread, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay.isAttachedToWindow());
        SDK568Play.onPause(game);
        assertFalse(overlay.isAttachedToWindow());
        // Pause detaches the overlay and clears the static reference.
        assertNull(AssistiveTouch.asTouch);
    }

    @Test
    public void overlayTogglesSnapsToASideAndDims() {
        SDK568Play.onResume(startGame());
        AssistiveTouch overlay = AssistiveTouch.asTouch;
        View icon = overlay.getChildAt(0);
        // After 10 idle seconds the icon drops to half alpha.
        idleFor(10);
        assertEquals(0.5f, icon.getAlpha(), 0);

        overlay.performClick();
        assertEquals(4, overlay.getChildCount()); // the main icon, two buttons and the game center
        // The game center app isn't installed: its address opens
        button(overlay, true).performClick();
        Intent gameCenter = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gameCenter.getAction());
        // The game center app is not installed, so its web address opens in a viewer.
        assertEquals(portal.url("/pages/game_center"), gameCenter.getDataString());
        overlay.performClick();
        // A second click closes the menu, leaving only the main icon.
        assertEquals(1, overlay.getChildCount());

        DisplayMetrics screen = new DisplayMetrics();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(screen);
        // The overlay is dropped near the right edge; there its x becomes the screen width minus
        // half the overlay's width.
        drag(overlay, 5, screen.widthPixels - 5);
        // The icon is fully opaque after being touched.
        assertEquals(1f, icon.getAlpha(), 0);
        assertEquals(screen.widthPixels - overlay.getWidth() / 2, x(overlay));
        drag(overlay, screen.widthPixels - 5, 5);
        // Dropped near the left edge, the overlay snaps to x = 0.
        assertEquals(0, x(overlay));
        idleFor(10);
        assertEquals(0.5f, icon.getAlpha(), 0);
    }

    /**
     * Returns the first ASButton child whose game-center kind matches the flag, or null if none
     * does.
     */
    private static View button(ViewGroup overlay, boolean gameCenter) {
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View child = overlay.getChildAt(i);
            if (child instanceof ASButton && child instanceof GameCenterASButton == gameCenter) {
                return child;
            }
        }
        return null;
    }

    private static int x(View overlay) {
        return ((WindowManager.LayoutParams) overlay.getLayoutParams()).x;
    }

    /**
     * Sends down, move and up at height 40, all sharing one down time, as a single drag from one x
     * to the other.
     */
    private static void drag(View overlay, float from, float to) {
        long start = SystemClock.uptimeMillis();
        for (float[] step : new float[][] {{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, to},
                {MotionEvent.ACTION_UP, to}}) {
            // The array holds the action as a float, so it is cast back to int for obtain.
            MotionEvent event = MotionEvent.obtain(start, SystemClock.uptimeMillis(), (int) step[0], step[1], 40, 0);
            overlay.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void menuButtonOpensTheWebPanelWithItsTabs() {
        Activity game = loginByDevice("web_player");
        await(() -> !answers.isEmpty());
        SDK568Play.onResume(game);
        AssistiveTouch overlay = AssistiveTouch.asTouch;
        overlay.performClick();
        button(overlay, false).performClick(); // the first menu button: news
        SDK568PlayActivity panel = next();
        LinearLayout tabs = panel.findViewById(R.id.sdk568_as_web);
        // The panel has three tabs: news, support and game center.
        assertEquals(3, tabs.getChildCount());
        WebView page = panel.findViewById(R.id.sdk568_webpage);
        Uri shown = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertTrue(shown.toString().startsWith(portal.url("/pages/news")));
        // The page address carries the logged-in user's id and name as query parameters.
        assertEquals(portal.account("web_player").id, shown.getQueryParameter("sdk_user_id"));
        assertEquals("web_player", shown.getQueryParameter("sdk_user_name"));

        tabs.getChildAt(1).performClick();
        // The support tab loads into the same web view.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(portal.url("/pages/support")));
        tabs.getChildAt(2).performClick();
        // The game center tab opens its address as a new activity, not in the panel.
        assertEquals(portal.url("/pages/game_center"), shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Starts the game with a stored token from this device and logs in through the SDK. */
    private Activity loginByDevice(String name) {
        // The token is issued for this device, so login needs no form and no question.
        portal.addAccount(name, "secret1");
        prefs().edit().putString("user_token", portal.issueToken(name, DEVICE)).commit();
        Activity game = startGame();
        SDK568Play.login(game, loginCallback());
        return game;
    }

    @Test
    public void loadingDialogIsHiddenEvenWhenTheAnswerComesFirst() throws Exception {
        loginByDevice("loading_player");
        // The portal's answer is handled off the main thread before the main thread runs anything
        waitWithoutIdling(() -> prefs().contains("user_id"));
        await(() -> !answers.isEmpty());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        assertFalse(loading.isShowing());
    }

    private static void waitWithoutIdling(BooleanSupplier condition) throws InterruptedException {
        // Sleeps in real time, up to 1000 steps of 10 ms, without running the main looper, then
        // fails if the condition still does not hold.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void withoutOverlayPermissionTheHideClosesOnlyTheLoadingScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        // The portal refuses this token, so the SDK falls back to the login form.
        prefs().edit().putString("user_token", "ended-token").commit();
        SDK568Play.login(startGame(), loginCallback());
        // The refused token: the receiver's loading screens around the login form that the SDK opens
        Map<String, Intent> started = new HashMap<>();
        await(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                // Each started intent is stored under the key of its first extra: show_loading,
                // show_login or hide_loading.
                started.put(intent.getExtras().keySet().iterator().next(), intent);
            }
            // Three activities start: the loading screen, the login form and the hiding request.
            return started.size() == 3;
        });
        SDK568PlayActivity shown = Robolectric.buildActivity(SDK568PlayActivity.class, started.get("show_loading")).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        SDK568PlayActivity form = Robolectric.buildActivity(SDK568PlayActivity.class, started.get("show_login")).setup().get();
        SDK568PlayActivity hidden = Robolectric.buildActivity(SDK568PlayActivity.class, started.get("hide_loading")).setup().get();
        // The hiding request finishes itself and the activity that showed the loading dialog.
        assertTrue(hidden.isFinishing());
        assertTrue(shown.isFinishing());
        assertFalse(loading.isShowing());
        // The login form is left open.
        assertFalse(form.isFinishing());
    }
}
