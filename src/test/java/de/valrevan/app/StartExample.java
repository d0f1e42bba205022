/*
 * Runs the whole app under Robolectric as a printed walkthrough, with no assertions. It installs
 * Device's microphone and player and grants RECORD_AUDIO before building MainActivity, then
 * listens on voice_call_events. It drives call_notification through show, vibrate, unvibrate and
 * cancel, and then drives voice_call through permission, record, stop, play and an unknown method.
 * Each answer and each side effect is printed from the shadows. The order matters: recording must
 * run before playRecording, and the main looper is idled so events posted to it reach the
 * collected list.
 */
package de.valrevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * The app's start under Robolectric, with this class playing the Dart side: it starts MainActivity,
 * calls the channels' methods and prints what comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private DartExecutor dart;

    /**
     * The stub executor calls the handler directly, so an Answer the handler fills at once is
     * already set when it is printed.
     */
    private void call(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        dart.invokeMethod(channel, method, arguments, answer);
        System.out.println(channel + " " + method + " -> " + answer);
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
        // Installed before the activity is built, so every AudioRecord and MediaPlayer the app
        // creates takes Device's timed samples and fixed playback length.
        Device.install();
        // Without this grant, startRecording answers permission_denied, as the handler test shows.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // setup() runs create through resume; create makes the stub engine and calls
        // MainActivity.configureFlutterEngine, which registers both channels.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        dart = app.get().getFlutterEngine().getDartExecutor();
        List<Object> events = new ArrayList<>();
        // Listening before any call collects every event: audio chunks as byte arrays and status
        // strings.
        dart.listen("voice_call_events", null, events::add);

        // A real PNG on disk, so the plugin has a picture it can decode into the large icon.
        File picture = new File(application.getCacheDir(), "tutor.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, Object> lesson = new HashMap<>();
        lesson.put("uuid", "lesson-42");
        lesson.put("tutorUserName", "Anna");
        lesson.put("tutorUserProfilePicture", picture.getPath());
        call("call_notification", "show_call_notification", lesson);
        // The plugin posts the notification under the uuid's hashCode, so that id finds it.
        Notification notification = shadowOf(notifications).getNotification("lesson-42".hashCode());
        // actions[0] is accept and actions[1] is decline; the full-screen intent carries the
        // lesson's call address as its data.
        System.out.println("  notification on " + notification.getChannelId() + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", actions "
                + notification.actions[0].title + " and " + notification.actions[1].title
                + ", opens " + shadowOf(notification.fullScreenIntent).getSavedIntent().getDataString());

        call("call_notification", "start_vibration", null);
        System.out.println("  vibrating: " + shadowOf(vibrator).isVibrating());
        call("call_notification", "stop_vibration", null);
        System.out.println("  vibrating: " + shadowOf(vibrator).isVibrating());
        call("call_notification", "cancel_call_notification", lesson);
        System.out.println("  notifications shown: " + shadowOf(notifications).size());

        call("voice_call", "checkPermission", null);
        call("voice_call", "startRecording", null);
        // About half a second: 25 waits of 20 ms. At Device's 32000 bytes per second, that is
        // roughly 16000 bytes. The main looper is idled each round so chunks handed to it reach
        // events.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        call("voice_call", "stopRecording", null);
        // One more idle delivers chunks still queued on the main looper when the stop answered.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  audio chunks streamed: " + events.size());
        call("voice_call", "playRecording", null);
        // Moves the main looper's clock by the length Device gives every file, so the player
        // completes and its completion event becomes the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Device.PLAYBACK_MILLIS));
        System.out.println("  last event: " + events.get(events.size() - 1));
        // hangUp is not a voice_call method, so this prints notImplemented.
        call("voice_call", "hangUp", null);

        // Ending the activity disposes the voice handler, and the stub activity then destroys the
        // engine, detaching the plugin.
        app.pause().stop().destroy();
    }
}
