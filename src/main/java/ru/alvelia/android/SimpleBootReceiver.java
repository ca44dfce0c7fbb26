package ru.alvelia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SimpleBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Forwards every broadcast it receives unchanged.
        WorkerIntentService.handleBroadcast(context, intent);
    }
}
