/*
 * Forwards the action of a pressed notification button, take, skip or snooze all, to
 * WorkerIntentService.
 */
package ru.alvelia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TakeAllReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WorkerIntentService.startActionTakeAll(context, intent.getAction());
    }
}
