package ru.alvelia.android;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the app's default shared preferences through the key/value backup service. PREFS must
 * equal the package name plus "_preferences", or nothing is backed up.
 */
public class MyFileBackupAgent extends BackupAgentHelper {

    // An arbitrary string used within the BackupAgentHelper implementation to
    // identify the SharedPreferencesBackupHelper's data.
    static final String PREFS_BACKUP_KEY = "prefs";

    // Name of the default shared preferences file
    static final String PREFS = "ru.alvelia.android_preferences";

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper;

        // Instantiate a new shared preferences helper to handle data saved by
        // the preferences manager
        helper = new SharedPreferencesBackupHelper(this, PREFS);

        // Add the helpers to the agent so that it directs data appropriately
        addHelper(PREFS_BACKUP_KEY, helper);
    }
}
