/*
 * Tests the long registration form that replaces the short one when the portal's
 * showFullRegisterForm is on. openFullForm reaches the form through the login form and fills every
 * field with input the form accepts. One test submits it. Another breaks one rule at a time and
 * restores it before the next. A third restarts the activity to trigger the Google connect. The
 * signed list fixes the order of the register_full request's parameters.
 */
package com568e.portal568play.sdk;

import static com568e.portal568play.sdk.LoginTest.assertToast;
import static com568e.portal568play.sdk.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.DatePicker;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FullRegisterTest extends SdkTest {
    /**
     * No Google test account is set, so the form's start does not log anyone in unless a test sets
     * one.
     */
    @Before
    public void fullFormOn() {
        portal.showFullRegisterForm = true;
        GoogleApiClient.setTestAccount(null);
    }

    @Test
    public void fullFormRegistersAndLogsIn() {
        SDK568PlayActivity form = openFullForm("fiona");
        form.findViewById(R.id.sdk568_btn_register_full_register_passport).performClick();
        await(() -> !answers.isEmpty());
        assertEquals("login " + portal.account("fiona").id + "@568e fiona", answers.get(0));
        // DatePicker months count from zero, so month 2 is signed as 03 and month 4 as 05. The sex
        // and city picked at list positions 1 and 2 are signed as "2" and "3".
        assertEquals(Arrays.asList("fiona", "pass1", DEVICE, "SAMPLEGROUP", "fiona@example.com",
                "123456789", "2010-03-02", "Ha Noi police", "Fiona Tran", "1990-05-17", "2", "1 Main street",
                "3", AppInfo.getInstance(app).getClientId()), portal.lastSigned("register_full"));
        // The form finishes itself once the login answer has gone to the game.
        assertTrue(form.isFinishing());
    }

    @Test
    public void fullFormRulesStopTheRequest() {
        SDK568PlayActivity form = openFullForm("gina");
        // Snapshot of the last register_full request; it must still equal this at the end, proving
        // no failing submit reached the portal.
        List<String> before = portal.lastSigned("register_full");

        // An email with no dot after the @ is refused with the empty-email message.
        type(form, R.id.sdk568_txt_email_full_register_passport, "gina@example");
        submit(form, R.string.sdk568_email_full_register_passport_empty);
        type(form, R.id.sdk568_txt_email_full_register_passport, "gina@example.com");

        // A 10-digit identity number is refused; the 9 digits from openFullForm and 12 digits are
        // accepted.
        type(form, R.id.sdk568_txt_identity_number_full_register_passport, "1234567890");
        submit(form, R.string.sdk568_identity_number_full_register_passport_error);
        type(form, R.id.sdk568_txt_identity_number_full_register_passport, "123456789012");

        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // A birth date 17 years back, on 1 January, is refused.
        date(form, R.id.sdk568_dpr_dayofbirth_full_register_passport, thisYear - 17, 0, 1);
        submit(form, R.string.sdk568_date_of_birth_error);
        date(form, R.id.sdk568_dpr_dayofbirth_full_register_passport, 1990, 4, 17);

        // With birth in 1990, an identity date in 2006 is refused.
        date(form, R.id.sdk568_dpr_dayofidentity_full_register_passport, 2006, 0, 1);
        submit(form, R.string.sdk568_identity_date_error);

        assertEquals(before, portal.lastSigned("register_full"));
        assertTrue(answers.isEmpty());
        // Back from the form reports a closed login form to the game and finishes the activity.
        form.onBackPressed();
        await(() -> !answers.isEmpty());
        assertEquals(Arrays.asList("close login"), answers);
        assertTrue(form.isFinishing());
    }

    /** Back in front, the full form connects the Google client as the other forms do: a picked account logs in. */
    @Test
    public void fullFormConnectsGoogleWhenStartedAgain() {
        SDK568PlayActivity form = openFullForm("hana");
        GoogleApiClient.setTestAccount("g-21");
        // Stopping and starting the form replays onStart, which connects the Google client; the
        // account set just before makes that connect log in.
        form.onStop();
        form.onStart();
        await(() -> !answers.isEmpty());
        // A Google login appears on the portal as an account named google_ followed by the Google
        // account id.
        assertEquals("login " + portal.account("google_g-21").id + "@568e google_g-21", answers.get(0));
    }

    /** The full form, opened from the login form, with good input and sex and city picked. */
    private SDK568PlayActivity openFullForm(String user) {
        SDK568Play.login(startGame(), loginCallback());
        SDK568PlayActivity form = next();
        form.findViewById(R.id.sdk568_txt_title_register).performClick();
        type(form, R.id.sdk568_txt_fullname_full_register_passport, "Fiona Tran");
        type(form, R.id.sdk568_txt_email_full_register_passport, user + "@example.com");
        type(form, R.id.sdk568_txt_username_full_register_passport, user);
        type(form, R.id.sdk568_txt_password_full_register_passport, "pass1");
        type(form, R.id.sdk568_txt_repassword_full_register_passport, "pass1");
        type(form, R.id.sdk568_txt_address_full_register_passport, "1 Main street");
        type(form, R.id.sdk568_txt_identity_number_full_register_passport, "123456789");
        type(form, R.id.sdk568_txt_identity_address_full_register_passport, "Ha Noi police");
        date(form, R.id.sdk568_dpr_dayofbirth_full_register_passport, 1990, 4, 17);
        date(form, R.id.sdk568_dpr_dayofidentity_full_register_passport, 2010, 2, 2);
        pick(() -> form.showSexList(null), 2, 1);
        assertEquals("Female", text(form, R.id.sdk568_sex_list));
        pick(() -> form.showCityList(null), 3, 2);
        assertEquals("Da Nang", text(form, R.id.sdk568_city_list));
        return form;
    }

    /** Opens a list dialog until it holds the portal's count of items, then clicks one. */
    private static void pick(Runnable open, int count, int position) {
        // The list may still be empty or partly filled from the portal when it first opens. Each
        // attempt reopens it, and a dialog with the wrong count is dismissed, so the newest dialog
        // is always the current one. Sex needs 2 items, city 3.
        await(() -> {
            open.run();
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            boolean filled = list.getListView().getAdapter().getCount() == count;
            if (!filled) {
                list.dismiss();
            }
            return filled;
        });
        // After the loop, the latest dialog is the one whose count matched, so the click lands in
        // a filled list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(position);
    }

    /**
     * updateDate takes a zero-based month: 0 is January.
     */
    private static void date(SDK568PlayActivity form, int id, int year, int month, int day) {
        ((DatePicker) form.findViewById(id)).updateDate(year, month, day);
    }

    /**
     * assertToast idles the main looper first, so a toast posted by the click is shown before its
     * text is compared.
     */
    private static void submit(SDK568PlayActivity form, int toast) {
        form.findViewById(R.id.sdk568_btn_register_full_register_passport).performClick();
        assertToast(form, toast);
    }
}
