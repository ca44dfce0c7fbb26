/*
 * Receives alarm broadcasts and starts the matching WorkerIntentService action; its helpers build
 * the intents the alarms use.
 */
package ru.alvelia.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SimpleAlarmReceiver extends BroadcastReceiver {

    public static Intent getIntent(Context context, String action) {
        Intent intent = new Intent(context, SimpleAlarmReceiver.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * Fixed request code 0 with FLAG_UPDATE_CURRENT means intents with the same action map to one
     * PendingIntent, so a new alarm replaces the old one.
     */
    public static PendingIntent getPendingIntent(Context context, String action) {
        final int req = 0;
        return PendingIntent.getBroadcast(context, req, getIntent(context, action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // prolong on the prolong action, otherwise check the schedule
        if (intent.getAction() != null && intent.getAction().contentEquals(WorkerIntentService.ACTION_PROLONG)) {
            WorkerIntentService.startActionProlong(context);
        } else {
            // A null or unrecognised action also ends up here.
            WorkerIntentService.startActionScheduleCheck(context);
        }
    }
}
