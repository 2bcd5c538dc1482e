/*
 * Exercises push handling. push() feeds a message to GcmListener as Google Play services would,
 * then returns the intent of the newest posted notification, and open() starts SDK568PlayActivity
 * with that intent, as a tap would. In the tests, type 2 opens the link, type 1 opens the game's
 * launcher activity and type 3 shows an image panel. The last test follows a token refresh through
 * InstanceIDListener and RegistrationService to the stored device token. It then checks that a
 * push's receipt is logged at the portal with that token.
 */
package com568e.portal568play.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.iid.InstanceID;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends SdkTest {
    /**
     * Only compared with what the SDK stores and hands to Android.
     */
    private static final String LINK = "http://127.0.0.1/promo";

    /** A push as Google Play services delivers it; returns the intent its notification opens. */
    private Intent push(String type, String image) {
        // The message id is built from the type, for example msg2 for type 2.
        Intent message = new Intent().putExtra("ssg_message", "Double gold today").putExtra("ssg_message_id", "msg" + type)
                .putExtra("ssg_message_type", type).putExtra("ssg_message_link", LINK).putExtra("ssg_message_image", image);
        // startCommand(0, 1) delivers the intent once, with no flags and start id 1.
        Robolectric.buildService(GcmListener.class, message).create().startCommand(0, 1);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The newest notification is last in the list; its PendingIntent's saved intent is what a
        // tap would open.
        return shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
    }

    private SDK568PlayActivity open(Intent notification) {
        // setup() runs create, start and resume, so whatever the activity does with the intent on
        // creation has happened on return.
        return Robolectric.buildActivity(SDK568PlayActivity.class, notification).setup().get();
    }

    @Test
    public void pushIsStoredAndItsNotificationOpensTheLink() {
        Intent notification = push("2", null);
        assertEquals("msg2", prefs().getString("ssg_message_id", null));
        assertEquals("2", prefs().getString("ssg_message_type", null));
        assertEquals(LINK, prefs().getString("ssg_message_link", null));
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("SDK568Play Example", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double gold today", posted.extras.getString(Notification.EXTRA_TEXT));
        // Android shows no notification without a small icon: the app's icon from the manifest
        assertTrue(posted.getSmallIcon().getResId() != 0);

        SDK568PlayActivity screen = open(notification);
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(LINK, link.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void gamePushOpensTheGame() throws Exception {
        // The host game's launcher activity, which Robolectric doesn't know by itself
        ComponentName game = new ComponentName(app.getPackageName(), "com.example.game.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The ACTION_MAIN and CATEGORY_LAUNCHER filter makes this component the package's launcher
        // activity, which the type 1 push then starts.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);

        SDK568PlayActivity screen = open(push("1", null));
        assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void imagePushShowsThePictureWhichOpensTheLink() {
        // Type 3 carries a picture served by the portal at /push.png.
        Intent notification = push("3", portal.url("/push.png"));
        SDK568PlayActivity panel = open(notification);
        View frame = panel.findViewById(R.id.sdk568_image_notification);
        // The picture is sized at the next frame, then loaded
        await(() -> {
            // Advancing the clock 20 ms per round lets both the frame callback and the picture's
            // loading run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return frame.getVisibility() == View.VISIBLE;
        });
        panel.findViewById(R.id.sdk568_local_image).performClick();
        assertEquals(LINK, shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(panel.isFinishing());

        SDK568PlayActivity again = open(notification);
        // A second panel from the same notification is closed through the second child of the
        // picture frame's parent.
        View close = ((ViewGroup) again.findViewById(R.id.sdk568_image_notification).getParent()).getChildAt(1);
        close.performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void tokenRefreshRegistersTheDeviceAndPushesAreReported() throws Exception {
        startGame();
        // Waiting for tracking_id lets the game start finish that step before the refresh below.
        await(() -> prefs().contains("tracking_id"));
        // Services started by the game start are cleared, so the next started service is the one
        // the refresh asks for.
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(InstanceIDListener.class).create().startCommand(0, 1);
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), register.getComponent().getClassName());
        // Robolectric records started services without running them, so the registration intent is
        // run by building the service by hand.
        Robolectric.buildService(RegistrationService.class, register).create().startCommand(0, 1);
        await(() -> prefs().contains("device_token"));
        // The stored device token must equal the one InstanceID gives for this sender id and the
        // GCM scope.
        String token = InstanceID.getInstance(app).getToken("568000000001", "GCM", null);
        assertEquals(token, prefs().getString("device_token", null));

        // The portal hears of a push's receipt with this device's token, also in a new process, whose SDK has not loaded the config
        freshSdk();
        push("2", null);
        // The receipt reaches the portal some time after the push, so the test waits for it.
        await(() -> receipt() != null);
        assertEquals(token, receipt().get("device_token"));
        assertEquals("1", receipt().get("log_type"));
    }

    /**
     * Returns the first write_log_notification event, or null while none has arrived, holding the
     * lock on portal.events while it looks.
     */
    private Map<String, String> receipt() {
        synchronized (portal.events) {
            for (Map<String, String> event : portal.events) {
                if ("write_log_notification".equals(event.get("ssg_action"))) {
                    return event;
                }
            }
        }
        return null;
    }
}
