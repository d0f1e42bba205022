/*
 * Registers the call_notification plugin and one VoiceCallHandler on the engine when the activity
 * configures it. That handler serves both voice channels. The handler is disposed when the
 * activity is destroyed.
 */
package de.valrevan.app;

import androidx.annotation.NonNull;

import de.valrevan.call_notification.CallNotificationPlugin;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * The app's start: joins the call_notification plugin and the voice call handler to the engine.
 */
public class MainActivity extends FlutterActivity {
    /**
     * Set in configureFlutterEngine and released in onDestroy, so onDestroy relies on
     * configuration having run first.
     */
    private VoiceCallHandler voiceCallHandler;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new CallNotificationPlugin());

        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        voiceCallHandler = new VoiceCallHandler(this);
        // The same handler object answers method calls here and feeds the event stream below, so
        // both channels share its state.
        new MethodChannel(messenger, "voice_call").setMethodCallHandler(voiceCallHandler);
        new EventChannel(messenger, "voice_call_events").setStreamHandler(voiceCallHandler);
    }

    @Override
    protected void onDestroy() {
        // The handler is released before the superclass runs its own teardown.
        voiceCallHandler.dispose();
        super.onDestroy();
    }
}
