/*
 * Drives CallNotificationPlugin through the call_notification channel of a started MainActivity,
 * checking results in Robolectric's NotificationManager and Vibrator shadows and in the decline
 * activity. Notifications are looked up by UUID.hashCode(), the id the plugin posts under. The
 * tests cover the full and the short text, a large icon only when the picture decodes, and
 * cancelling by uuid. They also cover vibration on, off and without hardware, the decline action,
 * unknown methods, and the handler being cleared once the engine is destroyed.
 */
package de.valrevan.call_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import de.valrevan.app.Answer;
import de.valrevan.app.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class CallNotificationPluginTest {
    /**
     * Any string works as the uuid; the tests only need the same value to show and cancel.
     */
    private static final String UUID = "3f1c2a7e-lesson";

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    private ActivityController<MainActivity> app;
    private DartExecutor dart;

    @Before
    public void startApp() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        dart = app.get().getFlutterEngine().getDartExecutor();
    }

    private Answer call(String method, Object arguments) {
        Answer answer = new Answer();
        dart.invokeMethod("call_notification", method, arguments, answer);
        return answer;
    }

    /**
     * Builds the arguments as Dart would send them; a null picture is passed through as null.
     */
    private Notification show(String tutorUserName, String picture) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("uuid", UUID);
        arguments.put("tutorUserName", tutorUserName);
        arguments.put("tutorUserProfilePicture", picture);
        call("show_call_notification", arguments);
        return shadowOf(notificationManager).getNotification(UUID.hashCode());
    }

    @Test
    public void showsTheCallNotificationWithBothActions() throws Exception {
        // An 8x8 PNG that decodes, so the notification gets a large icon.
        File picture = new File(context.getCacheDir(), "tutor.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Notification notification = show("Anna", picture.getPath());

        assertEquals("tutoring_call", notification.getChannelId());
        assertEquals("Deine Nachhilfestunde startet", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Dein Tutor Anna wartet auf dich", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        // Ongoing, so the user cannot swipe the call notification away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("ANNEHMEN", notification.actions[0].title);
        assertEquals("ABLEHNEN", notification.actions[1].title);

        // The full-screen intent is a VIEW of the lesson's call address, aimed at MainActivity.
        Intent open = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://valrevan.de/tutoring-lessons/" + UUID + "/call?referrer=call_ui", open.getDataString());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The accept action carries that same intent, so accepting behaves like opening the
        // full-screen notification.
        assertEquals(open, shadowOf(notification.actions[0].actionIntent).getSavedIntent());
    }

    @Test
    public void showsTheShortTextAndNoLargeIconWithoutNameOrReadablePicture() {
        // Makes Robolectric's BitmapFactory give null for data it cannot read, so the missing
        // picture yields no icon.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Notification notification = show("", "/no/such/picture.png");

        // An empty name drops the name from the text altogether.
        assertEquals("Dein Tutor wartet auf dich", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertNull(notification.getLargeIcon());
    }

    @Test
    public void cancelsTheNotificationOfTheUuid() {
        // No picture is needed for the cancel check.
        show("Anna", null);
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("uuid", UUID);
        call("cancel_call_notification", arguments);

        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void startsAndStopsTheVibration() {
        // start_vibration answers whether the device has a vibrator: true here, and false after
        // setHasVibrator(false) below.
        assertEquals(true, call("start_vibration", null).value);
        assertTrue(shadowOf(vibrator).isVibrating());

        call("stop_vibration", null);
        assertFalse(shadowOf(vibrator).isVibrating());

        shadowOf(vibrator).setHasVibrator(false);
        assertEquals(false, call("start_vibration", null).value);
    }

    @Test
    public void declineActionCancelsTheNotificationAndStopsTheVibration() {
        Notification notification = show("Anna", null);
        call("start_vibration", null);

        // The decline action starts NotificationCancelActivity with the saved intent.
        Intent decline = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(NotificationCancelActivity.class.getName(), decline.getComponent().getClassName());
        // Only create() runs, so cancelling, stopping the vibration and finishing all happen in
        // onCreate.
        Activity activity = Robolectric.buildActivity(NotificationCancelActivity.class, decline).create().get();

        assertEquals(0, shadowOf(notificationManager).size());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // Any method the plugin does not know answers notImplemented.
        assertTrue(call("ring_twice", null).notImplemented);
    }

    @Test
    public void detachingFromTheEngineClearsTheHandler() {
        // Destroying ends the stub engine, which detaches every plugin. The plugin drops its
        // handler, so the call falls to the executor's notImplemented.
        app.pause().stop().destroy();

        Map<String, Object> arguments = new HashMap<>();
        arguments.put("uuid", UUID);
        assertTrue(call("show_call_notification", arguments).notImplemented);
        // Nothing was posted, so the plugin did not act on the call.
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
