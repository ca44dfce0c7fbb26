package ru.alvelia.android;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.TimeZone;

import org.droidparts.AbstractApplication;

/**
 * Sets up DroidParts injection (the DependencyProvider named in the manifest), the crash report
 * hook and the notification channel that Prefs.isNotificationsEnabled reads.
 */
public class AlveliaApplication extends AbstractApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.registerExceptionHandler(this);
        PendingMedicationNotification.createNotificationChannel(this);
        // The zone the stored dates were made in, so that the first change of zone shifts them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.contains("PREF_TIMEZONE")) {
            prefs.edit().putString("PREF_TIMEZONE", TimeZone.getDefault().getID()).apply();
        }
    }
}
