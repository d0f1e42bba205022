/*
 * Bridges a Flutter method channel named "call_notification" to Android call-style notifications
 * and device vibration. onAttachedToEngine must run first, because it stores the application
 * context and channel that every handler uses. "show_call_notification" builds a full-screen,
 * ongoing notification whose ID is the hash of the given uuid, and "cancel_call_notification"
 * removes that same ID. Its decline action opens NotificationCancelActivity, which cancels the
 * same ID and stops vibration through VibrationHelper, the same helper "stop_vibration" calls.
 */
package de.valrevan.call_notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class CallNotificationPlugin implements FlutterPlugin, MethodCallHandler {
    private MethodChannel channel;
    private Context applicationContext;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        applicationContext = flutterPluginBinding.getApplicationContext();
        // The channel name must match the name used on the Dart side, or calls never reach
        // onMethodCall.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "call_notification");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        if (call.method.equals("show_call_notification")) {
            // uuid must be non-null, since its hashCode becomes the notification ID below.
            final String uuid = call.argument("uuid");
            final String tutorUserProfilePicture = call.argument("tutorUserProfilePicture");
            final String tutorUserName = call.argument("tutorUserName");

            final Notification notification = createNotification(applicationContext, uuid, tutorUserProfilePicture, tutorUserName);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(applicationContext);
            // The ID is uuid.hashCode(), so cancelling later only works if the caller sends the
            // identical uuid string; a second show with the same uuid replaces the first
            // notification.
            notificationManager.notify(uuid.hashCode(), notification);
            result.success(null);
        } else if (call.method.equals("cancel_call_notification")) {
            final String uuid = call.argument("uuid");
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(applicationContext);
            notificationManager.cancel(uuid.hashCode());
            result.success(null);
        } else if (call.method.equals("start_vibration")) {
            Vibrator vibrator = (Vibrator) applicationContext.getSystemService(Context.VIBRATOR_SERVICE);

            if (vibrator.hasVibrator()) {
                // Entries alternate off and on durations in milliseconds, starting with off:
                // vibrate at once for 100 ms, pause 1000, vibrate 300, and so on. Repeat index 0
                // loops the whole pattern until Vibrator.cancel is called.
                long[] vibratePattern = new long[]{0L, 100L, 1000L, 300L, 200L, 100L, 500L, 200L, 100L};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                            .build();

                    vibrator.vibrate(VibrationEffect.createWaveform(vibratePattern, 0), audioAttributes);
                } else {
                    //deprecated in API 26
                    vibrator.vibrate(vibratePattern, 0);
                }

                // true tells the caller vibration started; false means the device has no vibrator
                // and nothing runs.
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("stop_vibration")) {
            VibrationHelper.stopVibration(applicationContext);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @NonNull
    protected Notification createNotification(final Context context, final String uuid,
                                              final String tutorUserProfilePicture,
                                              final String tutorUserName) {

        // Called on every show; re-creating an existing channel with the same ID does not reset
        // its importance.
        createNotificationChannel(context);

        final Intent intent = getLaunchIntent(context);

        // Redirects the app's launcher intent to a VIEW action whose data URI carries the uuid, so
        // tapping opens the app on that call.
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://valrevan.de/tutoring-lessons/" + uuid + "/call?referrer=call_ui"));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        final int intentFlag = 0;

        // The data URI takes part in intent matching, so each uuid gets its own PendingIntent
        // despite the shared request code 0.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, intentFlag);

        final PendingIntent pendingIntentCancel = NotificationCancelActivity.getDismissIntent(uuid, context);

        // Channel ID "tutoring_call" must equal the ID created in createNotificationChannel.
        // Ongoing keeps it from being swiped away. The notification sets no vibration itself,
        // because vibration is driven separately by start_vibration. Accept reuses the full-screen
        // intent; decline uses the dismiss intent.
        final NotificationCompat.Builder builder =
                new NotificationCompat
                        .Builder(context, "tutoring_call")
                        .setContentTitle("Deine Nachhilfestunde startet")
                        .setFullScreenIntent(pendingIntent, true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setOngoing(true)
                        .setVibrate(null)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setSmallIcon(getDrawableResourceId(context, "ic_launcher_foreground"))
                        .addAction(getDrawableResourceId(context, "ic_launcher_foreground"), "ANNEHMEN", pendingIntent)
                        .addAction(getDrawableResourceId(context, "ic_launcher_foreground"), "ABLEHNEN", pendingIntentCancel);

        // A null or empty name falls back to the generic text.
        if (tutorUserName != null && !tutorUserName.isEmpty()) {
            builder.setContentText("Dein Tutor " + tutorUserName + " wartet auf dich");
        } else {
            builder.setContentText("Dein Tutor wartet auf dich");
        }

        if (tutorUserProfilePicture != null && !tutorUserProfilePicture.isEmpty()) {
            // The argument is treated as a local file path; if it cannot be decoded, decodeFile
            // returns null and no large icon is shown.
            final Bitmap bitmap = BitmapFactory.decodeFile(tutorUserProfilePicture);
            builder.setLargeIcon(bitmap);
        }

        return builder.build();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    private static Intent getLaunchIntent(final Context context) {
        final String packageName = context.getPackageName();
        final PackageManager packageManager = context.getPackageManager();
        return packageManager.getLaunchIntentForPackage(packageName);
    }

    private void createNotificationChannel(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "tutoring_call";
            // Importance applies only on API 26+, where the channel, not the builder priority,
            // controls heads-up behaviour.
            int importance = NotificationManager.IMPORTANCE_MAX;
            // Some channel properties, such as importance, can't be changed after the channel is created
            NotificationChannel notificationChannel = new NotificationChannel(id, id, importance);
            notificationChannel.setDescription("Valrevan Nachhilfe");

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private static int getDrawableResourceId(Context context, final String drawableName) {
        // Returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }
}
