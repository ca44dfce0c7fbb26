package ru.alvelia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SimpleBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Hands the broadcast's action on to the worker.
        WorkerIntentService.handleBroadcast(context, intent);
    }
}
