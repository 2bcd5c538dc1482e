/*
 * Checks what playGame and onLevelArchived do for a logged-in player. The character is stored as
 * JSON in the SDK's preferences, and events reach the portal, where the tests find them in
 * portal.events by ssg_type and character_level. Level-up events are rate limited through the
 * level_up_last_time preference. A quick-play account that reaches portal.quickPlayLevel is sent
 * to an update form, whose submission is checked with a mismatched password, with an ended session
 * and with a payment waiting.
 */
package com568e.portal568play.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class PlayTest extends SdkTest {
    @Test
    public void playGameSavesTheCharacterAndSendsThePlayEvent() throws Exception {
        login("hero_player");
        // Each argument appears in the saved character_info under its own key: server s7,
        // character c42, name Hero and level 3.
        SDK568Play.playGame("s7", "c42", "Hero", 3);
        JSONObject saved = new JSONObject(prefs().getString("character_info", "{}"));
        assertEquals("s7 c42 Hero 3", saved.getString("character_server_id") + " " + saved.getString("character_id")
                + " " + saved.getString("character_name") + " " + saved.getInt("character_level"));
        // Playing sends an event of type 3, found here by its level, 3.
        Map<String, String> play = awaitEvent("3", "3");
        assertEquals("hero_player s7 c42 Hero", play.get("user_name") + " " + play.get("server_id") + " "
                + play.get("character_id") + " " + play.get("character_name"));
    }

    @Test
    public void levelUpIsSavedAndItsEventRateLimited() throws Exception {
        login("climber");
        SDK568Play.playGame("s1", "c1", "Climber", 10);
        // Level 11 is the first level-up after playGame and goes out at once as a type 4 event.
        SDK568Play.onLevelArchived(11);
        awaitEvent("4", "11");
        // The next five level-ups within a minute of the last event send nothing; the one after goes out.
        for (int level = 12; level <= 17; level++) {
            SDK568Play.onLevelArchived(level);
        }
        awaitEvent("4", "17");
        // levels lists only this user's events in arrival order, so this exact list shows that 12
        // to 16 were never sent.
        assertEquals(List.of("11", "17"), levels("4"));
        // A minute after the last event, the next level-up goes out.
        prefs().edit().putLong("level_up_last_time", System.currentTimeMillis() - 61000).commit();
        SDK568Play.onLevelArchived(18);
        awaitEvent("4", "18");
        // The level-up also updates the stored character level, here to 18.
        assertEquals(18, new JSONObject(prefs().getString("character_info", "{}")).getInt("character_level"));
        // A full account is never asked to update.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void quickPlayUserAtTheLevelUpdatesTheAccount() {
        // A null name logs in by quick play, giving a temporary account whose generated name is
        // kept in guest.
        login(null);
        String guest = User.getInstance().getUserName();
        // One level below quickPlayLevel starts no activity; the update form is asked for only at
        // that level.
        SDK568Play.onLevelArchived(portal.quickPlayLevel - 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        SDK568Play.onLevelArchived(portal.quickPlayLevel);
        SDK568PlayActivity form = next("show_update_info");
        // The repeated password differs, so the form refuses it with a toast.
        fill(form, "upgraded1", "pass123", "pass124");
        form.updateProfile(null);
        assertEquals(app.getString(R.string.sdk568_repassword_incorrect), awaitToast());
        fill(form, "upgraded1", "pass123", "pass123");
        form.updateProfile(null);
        assertEquals(app.getString(R.string.sdk568_login_success_1), awaitToast());
        assertFalse(portal.account("upgraded1").temp);
        // The update renames the quick-play account, so the guest name no longer exists at the
        // portal.
        assertNull(portal.account(guest));
        assertTrue(form.isFinishing());
    }

    @Test
    public void updateWithAnEndedSessionShowsTheUnknownTokenError() throws Exception {
        login(null);
        // The token is ended at the portal without going through the SDK, so the SDK still holds
        // it as its session.
        endSession();
        SDK568Play.onLevelArchived(portal.quickPlayLevel);
        SDK568PlayActivity form = next("show_update_info");
        fill(form, "late_upgrade", "pass123", "pass123");
        form.updateProfile(null);
        // The portal refuses the ended token: the sdk568_login_error_3 message is shown, no
        // account is created, and the form stays open.
        assertEquals(app.getString(R.string.sdk568_login_error_3), awaitToast());
        assertNull(portal.account("late_upgrade"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void updatingTheAccountContinuesTheWaitingPayment() {
        Activity game = login(null);
        portal.creditGold(User.getInstance().getUserName(), 40);
        // A quick-play account's payment first opens the account update form.
        SDK568Play.payment(game, "s1", "c1", 40, "gem pack", paymentCallback());
        SDK568PlayActivity form = next("show_update_info");
        fill(form, "payer_upgraded", "pass123", "pass123");
        form.updateProfile(null);
        // The answer is read without removing it; it must be the payment, and 40 spends exactly
        // the credited gold.
        await(() -> !answers.isEmpty());
        assertTrue(answers.get(0), answers.get(0).startsWith("paid 40 "));
        assertEquals(0, portal.gold("payer_upgraded"));
        assertFalse(portal.account("payer_upgraded").temp);
    }

    private static void fill(Activity form, String name, String password, String repeat) {
        type(form, R.id.sdk568_txt_username, name);
        type(form, R.id.sdk568_txt_password, password);
        type(form, R.id.sdk568_txt_repassword, repeat);
    }

    /**
     * Waits through levels, which counts only the current user's events, then returns the first
     * event of any user with this type and level.
     */
    private Map<String, String> awaitEvent(String type, String level) {
        await(() -> levels(type).contains(level));
        // The loop holds the lock on portal.events, so code that synchronizes on the same list
        // cannot add an event while it runs.
        synchronized (portal.events) {
            for (Map<String, String> event : portal.events) {
                if (type.equals(event.get("ssg_type")) && level.equals(event.get("character_level"))) {
                    return event;
                }
            }
        }
        throw new AssertionError();
    }

    /** The character levels of this user's events of this type, in arrival order. */
    private List<String> levels(String type) {
        List<String> levels = new ArrayList<>();
        synchronized (portal.events) {
            for (Map<String, String> event : portal.events) {
                // Matching on the current user's name keeps events from earlier tests on the
                // shared portal out of the list.
                if (type.equals(event.get("ssg_type")) && User.getInstance().getUserName().equals(event.get("user_name"))) {
                    levels.add(event.get("character_level"));
                }
            }
        }
        return levels;
    }
}
