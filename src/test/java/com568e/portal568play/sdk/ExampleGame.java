/*
 * Plays a host game against the SDK from start to finish, printing what the SDK answers at each
 * step. The Game activity forwards its lifecycle to the SDK and stores callback results in player
 * and lastAnswer. The play test drives the screens and waits on those fields between steps, so
 * each step starts only after the previous answer arrived. The portal config must be in before
 * login; its show_confirm_buy_item preference marks that.
 */
package com568e.portal568play.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The example game: its activity makes the calls a host game makes and prints what the SDK answers.
 * The test method plays the player's and Android's part, against the portal stand-in.
 * Run it with: mvn -q test -Dtest=ExampleGame
 */
public class ExampleGame extends SdkTest {
    public static class Game extends Activity {
        /**
         * Written only by a successful login; the test waits for it to turn non-null after tapping
         * register, since registering also logs the player in.
         */
        User player;
        /**
         * Written by payment and logout answers, never by login, so the payment wait starts from
         * null.
         */
        String lastAnswer;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Starting the SDK in onCreate lets the config request run while the test waits on the
            // preference at the top of play().
            SDK568Play.initSdk(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            // The resume and pause hooks are what show and remove the SDK's floating overlay;
            // OverlayTest checks that pairing.
            SDK568Play.onResume(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            SDK568Play.onPause(this);
        }

        void login() {
            SDK568Play.login(this, new LoginCallback() {
                public void onLoginSuccess(User user) {
                    player = user;
                    say("login: the game got user " + user.getUserId() + " named " + user.getUserName());
                }

                public void onCloseLoginView() {
                    say("login: the player closed the login form");
                }
            });
        }

        void buy(int amount) {
            SDK568Play.payment(this, "server-1", "hero-1", amount, "order-1", new PaymentCallback() {
                public void onPaymentSuccess(PaymentResult result) {
                    answer("payment: paid " + result.getAmount() + ", order " + result.getOrderId());
                }

                public void onPaymentError(String message) {
                    answer("payment: not paid: " + message);
                }

                public void onClosePaymentView() {
                    answer("payment: the player closed the payment screen");
                }
            });
        }

        void logout() {
            SDK568Play.logout(this, new LogoutCallback() {
                public void onLogoutSuccess() {
                    answer("logout: done");
                }

                public void onLogoutError() {
                    answer("logout: failed");
                }
            });
        }

        /**
         * Stores the text before printing it, so a test polling lastAnswer never sees an answer
         * that has not been recorded.
         */
        void answer(String text) {
            lastAnswer = text;
            say(text);
        }
    }

    static void say(String text) {
        System.out.println("[example] " + text);
    }

    @Test
    public void play() {
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
        Game game = controller.get();
        // Login needs the portal's addresses, so this waits until the config has been written to
        // preferences.
        await(() -> prefs().contains("show_confirm_buy_item"));
        say("config loaded from the portal: login at " + ConfigUtils.getInstance(game).getApiLogin());

        game.login();
        SDK568PlayActivity form = next();
        say("login form shown: " + ((TextView) form.findViewById(R.id.sdk568_txt_title_login)).getText());

        // A new player opens the register form from the login form, types and taps register.
        form.findViewById(R.id.sdk568_txt_title_register).performClick();
        ((EditText) form.findViewById(R.id.sdk568_txt_username)).setText("player" + System.nanoTime() % 100000);
        ((EditText) form.findViewById(R.id.sdk568_txt_password)).setText("pass1234");
        ((EditText) form.findViewById(R.id.sdk568_txt_repassword)).setText("pass1234");
        // The username typed above is "player" plus nanoTime modulo 100000, a number from 0 to
        // 99999, so repeated runs seldom reuse a name.
        form.findViewById(R.id.sdk568_btn_register).performClick();
        await(() -> game.player != null);

        SDK568Play.playGame("server-1", "hero-1", "Hero", 1);
        // The play event is stored with ssg_type "3"; lastEvent returns null until it arrives,
        // which keeps await polling.
        await(() -> lastEvent("3") != null);
        say("play event sent for character " + lastEvent("3").get("character_name"));
        SDK568Play.onLevelArchived(2);
        // onLevelArchived stores the level in CharacterInfo, so reading it back prints 2.
        say("level 2 saved: " + CharacterInfo.getInstance(game).getLevel());

        game.buy(100);
        // The portal's gold is 0, so the SDK asks whether to top up; the player declines.
        next("show_payment_confirm");
        // The top-up question is the newest dialog at this point, so the latest one is the one to
        // answer.
        AlertDialog topUp = ShadowAlertDialog.getLatestAlertDialog();
        say("top-up asked: " + shadowOf(topUp).getMessage());
        // The negative button is the decline; one of the payment callbacks then fills lastAnswer.
        topUp.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> game.lastAnswer != null);

        game.logout();
        // lastAnswer still holds the payment text, so the wait needs the logout prefix rather than
        // a non-null check.
        await(() -> game.lastAnswer.startsWith("logout"));
        // Pausing runs the SDK's onPause hook, which removes the overlay before the test ends.
        controller.pause();
    }

    /**
     * Walks the portal's events from newest to oldest, so the latest event of the given ssg_type
     * wins. It returns null if none match. The scan holds the list's lock so it cannot interleave
     * with other code that locks the same list.
     */
    Map<String, String> lastEvent(String type) {
        synchronized (portal.events) {
            for (int i = portal.events.size() - 1; i >= 0; i--) {
                if (type.equals(portal.events.get(i).get("ssg_type"))) {
                    return portal.events.get(i);
                }
            }
        }
        return null;
    }
}
