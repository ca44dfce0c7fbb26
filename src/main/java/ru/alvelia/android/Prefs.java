package ru.alvelia.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Notification-related flags, mostly read from the default shared preferences.
 */
public final class Prefs {

    /**
     * On API 26+ the channel's importance decides and "notifications_enabled" is ignored. The
     * channel is read directly, so createNotificationChannel must have run first. Below API 26 the
     * stored flag defaults to true.
     */
    static boolean isNotificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = mNotificationManager.getNotificationChannel(PendingMedicationNotification.CHANNEL_ID);
            return channel.getImportance() !=  NotificationManager.IMPORTANCE_NONE;

        }
        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("notifications_enabled", true);
    }

    /**
     * Opt-in and false by default. It selects the setAlarmClock path when alarms are scheduled on
     * API 21+.
     */
    static boolean isNotificationsFixEnabled(Context context) {
        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("notifications_fix", false);
    }

    /**
     * Whether the alarm warning message was already shown
     * @param context an application context
     * @return whether the alarm warning was shown
     */
    public static boolean isAlarmWarningShown(Context context) {
        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("isAlarmWarningShown", false);
    }

    /**
     * Flag that alarm warning message was shown and we shouldn't show it again
     * @param context an application context
     */
    public static void setAlarmWarningShown(Context context) {
        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes to disk asynchronously, but reads see the new value at once.
        sharedPref.edit().putBoolean("isAlarmWarningShown", true).apply();
    }
}
