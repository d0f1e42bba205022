/*
 * Runs without a UI when the notification's decline action fires. It reads the uuid extra, cancels
 * the notification ID the plugin derived from it, stops vibration and finishes. getDismissIntent
 * builds the PendingIntent that the plugin attaches to that action.
 */
package de.valrevan.call_notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationCancelActivity extends Activity {
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        System.out.println("uuid: " + getIntent().getStringExtra(NOTIFICATION_ID));

        // Uses the same uuid.hashCode() the plugin passed to notify; a missing extra would fail
        // here.
        notificationManager.cancel(getIntent().getStringExtra(NOTIFICATION_ID).hashCode());

        // also stop vibration
        VibrationHelper.stopVibration(getApplicationContext());

        // Finishing at once keeps this activity from ever showing a screen.
        finish();
    }

    public static PendingIntent getDismissIntent(String uuid, Context context) {
        Intent intent = new Intent(context, NotificationCancelActivity.class);
        // The activity starts in a fresh task and clears any existing task it would join.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(NOTIFICATION_ID, uuid);

        // Extras are not part of intent matching, so every uuid shares this PendingIntent;
        // FLAG_CANCEL_CURRENT replaces it so the extra holds the latest uuid.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
