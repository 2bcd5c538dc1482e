/*
 * Drives the SDK's payment flow end to end against the portal that SdkTest starts. Each test calls
 * SDK568Play.payment, then plays the user's part: it presses dialog buttons, creates the
 * activities the SDK asked Android to start through next(extra), and fills forms. Results reach
 * the tests through the shared answers list that SdkTest's callbacks append to, and answer() takes
 * them one at a time in arrival order. The tests cover paying from gold, the top-up question with
 * and without the overlay permission, logging in for a payment, card top-ups and in-app purchases.
 * They check the portal's recorded gold, the signed request fields and the analytics events.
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
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.valuepotion.sdk.ValuePotion;

import com568e.portal568play.server.BillingStandIn;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

public class PaymentTest extends SdkTest {
    /**
     * portal is static and shared by every test in the class, so a test that turns
     * showConfirmBuyItem on must have it turned off here, or later tests would meet the
     * buy-confirmation dialog.
     */
    @After
    public void portalDefaults() {
        portal.showConfirmBuyItem = false;
    }

    @Test
    public void confirmedPaymentWithEnoughGoldIsExchanged() {
        // Set before login because startGame loads the config, which carries
        // show_confirm_buy_item, from the portal.
        portal.showConfirmBuyItem = true;
        Activity game = login("rich_player");
        // Exactly the price of 120, so the exchange leaves the balance at 0, as checked below.
        portal.creditGold("rich_player", 120);
        // The analytics libraries' event lists are static, so earlier tests' events are cleared
        // and the contains checks below refer only to this payment.
        AppsFlyerLib.events.clear();
        AppEventsLogger.events.clear();
        ValuePotion.events.clear();
        SDK568Play.payment(game, "s1", "c1", 120, "sword", paymentCallback());
        AlertDialog confirmBuy = awaitDialog(R.string.sdk568_payment_confirm_buy_item_message);
        // The buy button is the dialog's negative one.
        confirmBuy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        String paid = answer();
        // An order id from a gold exchange starts with EX; the whole answer is the assertion
        // message, so a failure shows what came instead.
        assertTrue(paid, paid.startsWith("paid 120 EX"));
        assertEquals(0, portal.gold("rich_player"));
        // The payment signed in again with the session's token before it checked the balance.
        assertEquals(User.getInstance().getUserToken(), portal.lastSigned("device_authenticate").get(0));
        // The exchange request is signed over the token, the amount as text, the server id, the
        // character id and the item, in that order.
        assertEquals(List.of(User.getInstance().getUserToken(), "120", "s1", "c1", "sword"), portal.lastSigned("exchange"));
        assertTrue(AppsFlyerLib.events.contains("payment:120"));
        // AppsFlyer records the amount as an integer, while Facebook and ValuePotion get it as a
        // decimal, hence 120 against 120.0.
        assertTrue(AppEventsLogger.events.contains("payment:120.0"));
        assertTrue(ValuePotion.events.contains("payment:120.0"));
    }

    @Test
    public void paymentWithoutEnoughGoldAsksToTopUp() {
        Activity game = login("poor_player");
        // 4900 is 100 short of the 5000 price, which sends the payment to the top-up question
        // instead of an exchange.
        portal.creditGold("poor_player", 4900);
        // Without the overlay permission the SDK's activity asks; declining is a payment error and closes it.
        SDK568Play.payment(game, "s1", "c1", 5000, "shield", paymentCallback());
        // The question is hosted by an SDK activity flagged show_payment_confirm; ask keeps it so
        // that its finishing can be checked.
        SDK568PlayActivity ask = next("show_payment_confirm");
        awaitDialog(R.string.sdk568_payment_confirm_message).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("payment error " + app.getString(R.string.sdk568_payment_user_cancel), answer());
        assertTrue(ask.isFinishing());
        // Accepting opens the payment screen in that activity; back closes it.
        SDK568PlayActivity screen = paymentScreen(game, 5000);
        // The balance is shown with a dot grouping thousands, so 4900 reads 4.900.
        awaitBalance(screen, "4.900");
        screen.onBackPressed();
        assertEquals("close payment", answer());
        // With it, a dialog over the game asks; accepting opens the payment screen, back closes it.
        ShadowSettings.setCanDrawOverlays(true);
        SDK568Play.payment(game, "s1", "c1", 5000, "shield", paymentCallback());
        awaitDialog(R.string.sdk568_payment_confirm_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen = next("show_payment");
        awaitBalance(screen, "4.900");
        screen.onBackPressed();
        assertEquals("close payment", answer());
        // Neither closing spent gold: the balance is still the 4900 credited above.
        assertEquals(4900, portal.gold("poor_player"));
    }

    @Test
    public void paymentWithoutASessionLogsInForThatPaymentOnly() {
        Activity game = login("returning_player");
        // Keeps the token of the session that the logout ends, to check that the portal no longer
        // treats it as active.
        String ended = User.getInstance().getUserToken();
        logout(game);
        assertFalse(portal.tokenActive(ended));
        // Closing the login form that the payment opened leaves the next login to the game.
        SDK568Play.payment(game, "s2", "c2", 30, "potion", paymentCallback());
        next("show_login").onBackPressed();
        assertEquals("close login", answer());
        // The game's own login still gets the form and a login answer, not a payment result.
        SDK568Play.login(game, loginCallback());
        formLogin(next("show_login"), "returning_player");
        assertTrue(answer().startsWith("login "));
        logout(game);
        // Logging in there goes on with the payment, to its top-up question; declined, the payment is over.
        SDK568Play.payment(game, "s2", "c2", 30, "potion", paymentCallback());
        formLogin(next("show_login"), "returning_player");
        // returning_player was never credited gold, so after the login the payment reaches the
        // top-up question in its own activity.
        next("show_payment_confirm");
        awaitDialog(R.string.sdk568_payment_confirm_message).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("payment error " + app.getString(R.string.sdk568_payment_user_cancel), answer());
        logout(game);
        // A fresh login answers with a login only, showing that the finished payment no longer
        // waits on a login.
        SDK568Play.login(game, loginCallback());
        formLogin(next("show_login"), "returning_player");
        assertTrue(answer().startsWith("login "));
    }

    @Test
    public void quickPlayFromThePaymentLoginFormUpdatesTheAccountBeforePaying() {
        Activity game = login("departing_player");
        // Logging out leaves no session, so the payment below opens the login form.
        logout(game);
        SDK568Play.payment(game, "s3", "c3", 25, "ring", paymentCallback());
        SDK568PlayActivity form = next("show_login");
        // Quick play logs in with a temporary account; the repeat-password field appearing shows
        // that the form has switched to the account update.
        form.quickPlay(null);
        await(() -> form.findViewById(R.id.sdk568_txt_repassword) != null);
        // Gold is credited under the quick-play account's name, 25 to match the price; after the
        // update under a new name it still pays the whole price.
        portal.creditGold(User.getInstance().getUserName(), 25);
        type(form, R.id.sdk568_txt_username, "settled_player");
        type(form, R.id.sdk568_txt_password, "pass123");
        type(form, R.id.sdk568_txt_repassword, "pass123");
        // Submitting the update resumes the payment, so the first answer is the payment rather
        // than a login.
        form.updateProfile(null);
        String paid = answer();
        assertTrue(paid, paid.startsWith("paid 25 EX"));
        assertFalse(portal.account("settled_player").temp);
    }

    @Test
    public void cardTopUpOnThePaymentScreen() {
        // card_player was never credited gold, so the balance reads 0.
        SDK568PlayActivity screen = paymentScreen("card_player", 200);
        awaitBalance(screen, "0");
        // With no billing service the in-app button stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.sdk568_btn_payment_inapp).getVisibility());
        // The card button switches to the card form; showCardList then opens the card types as a
        // list dialog.
        screen.findViewById(R.id.sdk568_btn_payment_card).performClick();
        screen.showCardList(null);
        ShadowAlertDialog cards = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, cards.getAdapter().getCount());
        // Of the three types, index 1 is the one shown as Silver card and sent as silver_card.
        cards.clickOnItem(1);
        assertEquals("Silver card", ((TextView) screen.findViewById(R.id.sdk568_card_type)).getText().toString());
        type(screen, R.id.sdk568_card_code, "123456789");
        type(screen, R.id.sdk568_card_serial, "SER-1");
        // The portal does not accept this code and serial yet, so the charge fails with the
        // sdk568_payment_error_6 message.
        screen.paymentCard(null);
        assertEquals(app.getString(R.string.sdk568_payment_error_6), awaitToast());
        // Registering the card at 200, the price, makes the same submission succeed.
        portal.acceptCard("123456789", "SER-1", 200);
        screen.paymentCard(null);
        assertEquals(app.getString(R.string.sdk568_payment_success_12), awaitToast());
        String paid = answer();
        assertTrue(paid, paid.startsWith("paid 200 CARD"));
        // Index 3 of the signed card_charging request is the card type chosen from the list.
        assertEquals("silver_card", portal.lastSigned("card_charging").get(3));
    }

    @Test
    public void googleInAppPurchaseIsChargedAtThePortal() throws Exception {
        // Registered before the payment screen opens, so the screen finds a billing service and
        // shows its in-app button.
        BillingStandIn billing = BillingStandIn.register(app);
        SDK568PlayActivity screen = paymentScreen("inapp_player", 100);
        awaitBalance(screen, "0");
        View inApp = screen.findViewById(R.id.sdk568_btn_payment_inapp);
        // The button turns visible some time after the balance is shown, so the test waits for it
        // rather than checking at once.
        await(() -> inApp.getVisibility() == View.VISIBLE);
        inApp.performClick();
        ListView list = screen.findViewById(R.id.sdk568_inapp_list);
        assertEquals(3, list.getAdapter().getCount());
        // A ListView creates its rows only on layout; measuring and laying it out gives
        // getChildAt(0) a row to read and click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("20.000 VND", ((TextView) list.getChildAt(0).findViewById(R.id.sdk568_inapp_item_exu)).getText().toString());
        // The stand-in answers unpaid: the purchase fails.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(app.getString(R.string.sdk568_payment_error), awaitToast());
        // Paid, the stand-in's purchase carries no signature of Google's: the purchase check refuses it.
        billing.setPaid(true);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The purchase goes out as an IntentSender request; sending it starts an activity whose
        // intent is handed back as the result data, as Android does after a purchase.
        ShadowActivity.IntentSenderRequest buy = shadowOf(screen).getLastIntentSenderRequest();
        buy.send();
        screen.onActivityResult(buy.requestCode, Activity.RESULT_OK, shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.sdk568_payment_error), awaitToast());
        // The refused purchase never reached the portal's google charge.
        assertNull(portal.lastSigned("google"));
        // Behind the check: the activity is handed a purchase of its own payload, and the portal charges it.
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"gold_100\",\"purchaseToken\":\"t1\",\"developerPayload\":\""
                + ReflectionHelpers.getField(screen, "inAppPayload") + "\"}";
        // Calling the listener directly passes over the purchase check that refused the earlier
        // purchase.
        screen.onIabPurchaseFinished(new SDKIabResult(0, null), new SDKPurchase(json, "signature"));
        assertEquals(app.getString(R.string.sdk568_payment_success_12), awaitToast());
        // The reported order id is the purchase's orderId, and the amount is the payment's 100.
        assertEquals("paid 100 GPA.1", answer());
        // subList(1, 7) skips the first signed field and compares the next six: the purchase JSON,
        // its signature, the amount, and the payment's server, character and item.
        assertEquals(List.of(json, "signature", "100", "s1", "c1", "gems"), portal.lastSigned("google").subList(1, 7));
    }

    /** A logged-in player without gold who accepted the top-up: the payment screen. */
    private SDK568PlayActivity paymentScreen(String name, int amount) {
        return paymentScreen(login(name), amount);
    }

    /**
     * Expects a player without enough gold for the amount, so that the SDK starts its
     * show_payment_confirm activity; pressing positive there opens the payment screen in that same
     * activity.
     */
    private SDK568PlayActivity paymentScreen(Activity game, int amount) {
        SDK568Play.payment(game, "s1", "c1", amount, "gems", paymentCallback());
        SDK568PlayActivity screen = next("show_payment_confirm");
        awaitDialog(R.string.sdk568_payment_confirm_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return screen;
    }

    /**
     * Waits until the balance text is the sdk568_payment_current_money prefix followed by gold as
     * the screen formats it, for example 4.900.
     */
    private void awaitBalance(SDK568PlayActivity screen, String gold) {
        await(() -> screen.findViewById(R.id.sdk568_txt_money) != null && ((TextView) screen.findViewById(R.id.sdk568_txt_money))
                .getText().toString().equals(app.getString(R.string.sdk568_payment_current_money) + gold));
        // The icon's loader hands over its results after a short delay.
        await(() -> {
            // idleFor advances the main looper's clock by 100 ms each round, which runs delayed
            // tasks that the plain idle() in await leaves waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((ImageView) screen.findViewById(R.id.sdk568_icon_money)).getDrawable() != null;
        });
    }

    private void logout(Activity game) {
        SDK568Play.logout(game, logoutCallback());
        assertEquals("logout", answer());
    }

    /** The game's next callback answer. */
    private String answer() {
        // Answers are taken from the front, so each call returns the oldest unread answer and
        // waits while there is none.
        await(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    private AlertDialog awaitDialog(int message) {
        // The latest dialog must be showing and carry exactly this message; an older or different
        // dialog does not end the wait.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && app.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
