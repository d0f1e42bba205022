/*
 * Cancels any running vibration; the plugin's stop_vibration call and the decline activity both
 * use it.
 */
package de.valrevan.call_notification;

import android.content.Context;
import android.os.Vibrator;

class VibrationHelper {
    static void stopVibration(final Context context) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }
}
