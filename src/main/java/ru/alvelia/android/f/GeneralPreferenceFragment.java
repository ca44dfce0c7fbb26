/*
 * Builds the general settings screen from an XML preference resource and wires click handlers for
 * the ringtone picker, the notification-channel and battery-optimization screens, database import
 * and export, and a Google Drive backup switch. The hosting activity must implement Callbacks. It
 * receives import, export and backup-enable requests and supplies the Drive client used to read
 * the backup file's metadata for the switch summary. Pro-only items are enabled or labelled from
 * CheckProVersion.isPro when the screen is built. A flag set in onSaveInstanceState and cleared in
 * onResume blocks preference dialogs in between.
 */
package ru.alvelia.android.f;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.MultiSelectListPreferenceDialogFragmentCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.format.DateFormat;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import ru.alvelia.android.PendingMedicationNotification;
import ru.alvelia.android.R;
import ru.alvelia.android.Utils;
import ru.alvelia.android.task.CheckProVersion;
import ru.alvelia.android.v.RingtonePreference;
import ru.alvelia.android.v.TimePreference;
import ru.alvelia.android.v.TimePreferenceDialogFragmentCompat;

public class GeneralPreferenceFragment extends PreferenceFragmentCompat {
    public static final String FRAGMENT_TAG = "GeneralPreferenceFragment";
    /**
     * True from onSaveInstanceState until the next onResume. While it is set,
     * onDisplayPreferenceDialog shows nothing, because showing a DialogFragment commits a
     * transaction, and committing after state is saved throws IllegalStateException.
     */
    private boolean onSaveInstanceStateCalled = false;

    /**
     * Returns the preference found in onCreatePreferences, so it is null before that runs or if
     * the XML has no "notifications_ringtone" key.
     */
    public RingtonePreference getRingtonePreference() {
        return ringtonePreference;
    }

    private RingtonePreference ringtonePreference;
    private SwitchPreferenceCompat backupToGoogleDrivePreference;
    /**
     * Starts as the no-op implementation so early calls do nothing, and is replaced by the host
     * activity in onAttach.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    // Request code for launching the Intent to set the ringtone
    private static final int REQUEST_CODE_ALERT_RINGTONE = 6;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a successful result for the ringtone request is forwarded. A cancelled picker or
        // any other request code leaves the stored ringtone unchanged.
        if (requestCode == REQUEST_CODE_ALERT_RINGTONE && resultCode == Activity.RESULT_OK) {
            if (ringtonePreference != null) ringtonePreference.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come first, since every findPreference below looks up keys declared in this
        // resource.
        setPreferencesFromResource(R.xml.pref_general, rootKey);

        //Hide the notifications fix preference for Android versions less 5.0 (API < 21)
        if (Build.VERSION.SDK_INT < 21) {
            Preference p = findPreference("notifications_fix");
            if (p != null) {
                p.setVisible(false);
            }
        }

        ringtonePreference = (RingtonePreference) findPreference("notifications_ringtone");
        if (ringtonePreference != null) {
            // The same request code is used when the picker is launched and checked in
            // onActivityResult, which is how the result finds its way back to this preference.
            ringtonePreference.setRequestCode(REQUEST_CODE_ALERT_RINGTONE);
            ringtonePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Started from the fragment rather than the preference, so the result is
                    // delivered to this fragment's onActivityResult.
                    startActivityForResult(ringtonePreference.getRingtonePickerIntent(), REQUEST_CODE_ALERT_RINGTONE);
                    return true;
                }
            });
        }

        Preference preference = findPreference("notifications_open_settings");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    PendingMedicationNotification.openNotificationChannelSettings(getContext());
                    return true;
                }
            });
        }

        Preference batteryPref = findPreference("notifications_open_battery_optimizations");
        if (batteryPref != null) {
            batteryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Utils.openBatteryOptimizationSettings(getContext());
                    return true;
                }
            });
        }

        // The cast expects the XML to declare this key as a switch. If the key is absent, all
        // Drive, import and export setup is skipped.
        backupToGoogleDrivePreference = (SwitchPreferenceCompat)findPreference("backup_to_google_drive");
        if(backupToGoogleDrivePreference!=null)
            setupGoogleDrivePreference();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so the summary shows the current backup file name and time.
        // Non-pro users keep the "pro only" summary set during setup.
        if(backupToGoogleDrivePreference!=null && CheckProVersion.isPro)
            updateGoogleDrivePreferenceSummary();

        onSaveInstanceStateCalled = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveInstanceStateCalled = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if(onSaveInstanceStateCalled) return; // no dialogs after the state has been saved

        // Try if the preference is one of our custom Preferences
        DialogFragment dialogFragment = null;
        // The snooze length always gets a 24-hour picker. Other time preferences follow the device
        // setting. For example, with a 12-hour locale, "notifications_snooze_length" passes true
        // while another key passes false.
        if (preference instanceof TimePreference) {
            // Create a new instance of TimePreferenceDialogFragment with the key of the related
            // Preference
            dialogFragment = TimePreferenceDialogFragmentCompat
                    .newInstance(preference, preference.getKey().equals("notifications_snooze_length") ||  DateFormat.is24HourFormat(getContext()));//true => 24 hours
        } else if(preference instanceof MultiSelectListPreference){
            // Any MultiSelectListPreference opens a dialog bound to the fixed key
            // "notifications_late_weekends_days", whatever the clicked preference's key is.
            dialogFragment = MultiSelectListPreferenceDialogFragmentCompat.newInstance("notifications_late_weekends_days");
        }
        // If it was one of our cutom Preferences, show its dialog
        if (dialogFragment != null) {
            // The dialog finds its preference through its target fragment, so the target has to be
            // this fragment.
            dialogFragment.setTargetFragment(this, 0);
            // Uses the same tag as the support library's own preference dialogs.
            dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        }
        // Could not be handled here. Try with the super method.
        else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Called by the host once Drive backup is set up. Unchecking and rechecking makes the second
     * setChecked a real change, so the value is persisted and the view redrawn even if the switch
     * already showed as checked. After that, the summary is fetched.
     */
    public void onBackupToGoogleDriveEnabled() {
        //Toggle the switch off and on again
        backupToGoogleDrivePreference.setChecked(false);
        backupToGoogleDrivePreference.setChecked(true);
        updateGoogleDrivePreferenceSummary();
    }

    /**
     * Also reached from the switch's click handler. Removing the stored Drive id matters: the
     * click handler treats a missing id as the signal to start a fresh setup on the next enable.
     */
    public void onBackupToGoogleDriveDisabled() {
        backupToGoogleDrivePreference.setChecked(false);
        backupToGoogleDrivePreference.setSummary(null);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = sp.edit();
        edit.remove("backup_to_google_drive_driveid");
        // apply writes to disk asynchronously. The in-memory preferences change at once.
        edit.apply();
    }

    private void setupGoogleDrivePreference(){
        // A switch toggles and persists its new value before this listener runs, so the shared
        // preference read here already holds the state after the click.
        backupToGoogleDrivePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DriveId id = Utils.getDBDriveId(getActivity());
                // The enable path is taken only when the switch is now on and no Drive file id is
                // stored. Any other click, including turning it on while an id already exists,
                // goes through onBackupToGoogleDriveDisabled, which unchecks the switch and
                // forgets the id.
                if(preference.getSharedPreferences().getBoolean(preference.getKey(), false) && id ==null){
                    if(CheckProVersion.isPro){
                        mCallbacks.onBackupToGoogleDriveEnabled();
                    }
                } else {
                    onBackupToGoogleDriveDisabled();
                }

                return true;
            }
        });

        // Both keys must exist in the XML, because they are dereferenced below without null
        // checks.
        Preference importDB = findPreference("database_import");
        Preference exportDB = findPreference("database_export");

        // Pro status is read once, when the preferences are created. A change later is only seen
        // after the screen is rebuilt.
        if(CheckProVersion.isPro){
            backupToGoogleDrivePreference.setEnabled(true);
            importDB.setSummary(null);
            exportDB.setSummary(null);
            backupToGoogleDrivePreference.setSummary(null);

            importDB.setEnabled(true);
            importDB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The import runs only after the user confirms. The null cancel listener
                    // simply dismisses the dialog.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.import_database)
                            .setMessage(R.string.import_database_confirm)
                            .setPositiveButton(R.string.import_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mCallbacks.onDatabaseImportClicked();
                                }
                            })
                            .setNegativeButton(R.string.import_cancel, null)
                            .show();
                    return true;
                }
            });
            exportDB.setEnabled(true);
            exportDB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The export goes straight to the host, with no confirmation.
                    mCallbacks.onDatabaseExportClicked();
                    return true;
                }
            });
        } else {
            // For non-pro users only the summaries change. No listeners are attached, and the
            // enabled state stays whatever the XML declares.
            importDB.setSummary(R.string.pro_only_available);
            exportDB.setSummary(R.string.pro_only_available);
            backupToGoogleDrivePreference.setSummary(R.string.pro_only_available);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView is null when no view was created, so the background is set only when a view
        // exists.
        if (getView() != null)
            getView().setBackgroundResource(R.color.alvelia_background_color);
    }

    public interface Callbacks{
        void onDatabaseImportClicked();
        void onDatabaseExportClicked();
        void onBackupToGoogleDriveEnabled();
        /**
         * May return null. updateGoogleDrivePreferenceSummary treats that the same as having no
         * backup.
         */
        DriveResourceClient getDriveResourceClient();
    }

    private static final Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onDatabaseImportClicked() {}

        @Override
        public void onDatabaseExportClicked() {}

        @Override
        public void onBackupToGoogleDriveEnabled() {}

        @Override
        public DriveResourceClient getDriveResourceClient() { return null; }
    };

    /**
     * Makes the preference framework look for its callback interfaces on this fragment itself.
     */
    @Override
    public Fragment getCallbackFragment(){return this;}

    /**
     * On success the summary becomes "title (time)", using the file's modified time formatted by
     * Utils.formatSameDayTime against now, for example "backup.db (10:42)". The listeners are
     * registered with the activity, so the Tasks API removes them when the activity stops. Because
     * of that, a late result is not applied to a stopped screen.
     */
    private void updateGoogleDrivePreferenceSummary(){
        final Activity activity = getActivity();
        // Returns when the fragment is detached. No context means nothing can be read or shown.
        if(activity == null) return;
        DriveId id = Utils.getDBDriveId(activity);
        DriveResourceClient driveResourceClient = mCallbacks.getDriveResourceClient();
        if(CheckProVersion.isPro && id !=null && driveResourceClient!=null){
            driveResourceClient
                    .getMetadata(id.asDriveFile())
                    .addOnSuccessListener(activity,
                            new OnSuccessListener<Metadata>() {
                                @Override
                                public void onSuccess(Metadata metadata) {
                                    String summary = String.format("%s (%s)", metadata.getTitle(), Utils.formatSameDayTime(activity, metadata.getModifiedDate().getTime(), System.currentTimeMillis()));
                                    backupToGoogleDrivePreference.setSummary(summary);
                                }
                            })
                    .addOnFailureListener(activity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            //failed to read metadata
                            backupToGoogleDrivePreference.setSummary(null);
                        }
                    });
        } else {
            // A non-pro user, a missing stored id or a null Drive client all clear the summary.
            backupToGoogleDrivePreference.setSummary(null);
        }
    }
}
