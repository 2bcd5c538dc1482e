package com568e.portal568play.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ErrorReportTest extends SdkTest {
    @Test
    public void errorIsStoredThenUploadedAndRemoved() throws Exception {
        startGame();
        shadowOf(app).clearStartedServices();
        ErrorUtils.getInstance(app).logException(new IllegalStateException("broken state & a=b+c"));
        assertTrue(new ErrorDatabaseHelper(app).getAllErrors().stream().anyMatch(e -> e.getContent().contains("broken")));
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(SDK568PlayService.class.getName(), upload.getComponent().getClassName());

        // It is sent from a new process, whose SDK has not loaded the config: to the address the config stored
        freshSdk();
        Robolectric.buildService(SDK568PlayService.class, upload).create().startCommand(0, 1);
        // The service removes the row on its own thread once the call is on its way
        await(() -> report() != null && new ErrorDatabaseHelper(app).getAllErrors().isEmpty());
        // Signed with md5(app id, package, time, app key)
        Uri form = Uri.parse("http://portal/?" + report());
        // Each field arrives whole, whatever characters the message holds
        assertTrue(form.getQueryParameter("error_content").startsWith("java.lang.IllegalStateException: broken state & a=b+c\n"));
        String signed = "example-app" + app.getPackageName() + form.getQueryParameter("error_time") + "example-key";
        assertEquals(md5(signed), form.getQueryParameter("ssg_sign"));
    }

    private String report() {
        synchronized (portal.errorReports) {
            for (String report : portal.errorReports) {
                if (report.contains("broken")) {
                    return report;
                }
            }
        }
        return null;
    }

    /** After a crash the SDK's error dialog names the game, and "Send report" sends the stored reports. */
    @Test
    public void crashDialogSendsTheReport() {
        Intent crash = new Intent(app, SDK568PlayActivity.class).putExtra("show_error", true);
        SDK568PlayActivity screen = Robolectric.buildActivity(SDK568PlayActivity.class, crash).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("SDK568Play Example"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SDK568PlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
