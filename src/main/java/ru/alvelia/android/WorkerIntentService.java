/*
 * Runs the app's background work on a JobIntentService queue. Static entry points wrap an action
 * and its extras in an Intent and enqueue it under JOB_ID, and onHandleWork dispatches on the
 * action off the main thread. Handlers change medication data through managers taken from
 * Injector, re-register the check and prolongation alarms through PendingMedicationNotification,
 * and post the schedule-update event for listeners. Boot, time and time zone broadcasts arrive
 * through handleBroadcast, and the last known zone is stored in default preferences under
 * PREF_TIMEZONE.
 */
package ru.alvelia.android;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.droidparts.util.L;

import ru.alvelia.android.a.MainActivity;
import ru.alvelia.android.db.PrescriptionDrugManager;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.db.ScheduleManager;
import ru.alvelia.android.model.PrescriptionDrug;
import ru.alvelia.android.model.Schedule;

/**
 * A {@link JobIntentService} subclass for handling asynchronous task requests
 * on a background thread.
 */
public class WorkerIntentService extends JobIntentService {
    /**
     * Action names used to route queued work. The two public ones can be built outside this class,
     * and handleBroadcast forwards system actions under their own names.
     */
    private static final String ACTION_TAKE_ALL = "ru.alvelia.android.action.TAKE_ALL";
    private static final String ACTION_POPULATE_SCHEDULES = "ru.alvelia.android.action.POPULATE_SCHEDULES";
    public static final String ACTION_SCHEDULE_CHECK = "ru.alvelia.android.ACTION_SCHEDULE_CHECK";
    public static final String ACTION_PROLONG = "ru.alvelia.android.ACTION_PROLONG";

    private static final String EXTRA_DRUG_ID = "drugId";
    private static final String EXTRA_MARK_PAST = "MARK_PAST";
    private static final String EXTRA_FROM_TODAY = "FROM_TODAY";
    private static final String EXTRA_ACTION = "action";

    /**
     * Created along with the service object on the main thread, so runnables posted from
     * onHandleWork run on the main looper.
     */
    private Handler handler = new Handler();

    /**
     * Queues a rebuild of the schedule for one prescription drug; mark_past and from_today are
     * passed unchanged to ScheduleManager.populateSchedules.
     */
    public static void populateSchedules(Context context, long drugId, boolean mark_past, boolean from_today) {
        Intent intent = new Intent(context, WorkerIntentService.class);
        intent.setAction(ACTION_POPULATE_SCHEDULES);
        intent.putExtra(EXTRA_DRUG_ID, drugId);
        intent.putExtra(EXTRA_MARK_PAST, mark_past);
        intent.putExtra(EXTRA_FROM_TODAY, from_today);
        enqueueWork(context, WorkerIntentService.class, JOB_ID, intent);
    }

    /**
     * Forwards a received broadcast by its action alone and drops its extras; an empty or missing
     * action is ignored.
     */
    public static void handleBroadcast(Context context, Intent intent) {
        Intent i = new Intent(context, WorkerIntentService.class);
        String action = intent.getAction();
        if (TextUtils.isEmpty(action))
            return;
        i.setAction(action);
        enqueueWork(context, WorkerIntentService.class, JOB_ID, i);
    }

    public static void startActionProlong(Context context) {
        Intent intent = new Intent(context, WorkerIntentService.class);
        intent.setAction(ACTION_PROLONG);
        enqueueWork(context, WorkerIntentService.class, JOB_ID, intent);
    }

    public static void startActionScheduleCheck(Context context) {
        Intent intent = new Intent(context, WorkerIntentService.class);
        intent.setAction(ACTION_SCHEDULE_CHECK);
        enqueueWork(context, WorkerIntentService.class, JOB_ID, intent);
    }

    /**
     * action is one of the REQUEST_ strings from PendingMedicationNotification, which
     * handleActionTakeAll matches.
     */
    public static void startActionTakeAll(Context context, String action) {
        Intent intent = new Intent(context, WorkerIntentService.class);
        intent.setAction(ACTION_TAKE_ALL);
        intent.putExtra(EXTRA_ACTION, action);
        enqueueWork(context, WorkerIntentService.class, JOB_ID, intent);
    }

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 1000;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final String action = intent.getAction();
        if (action == null)
            return;
        // Actions not listed here fall through the switch and do nothing.
        switch (action) {
            case ACTION_TAKE_ALL: {
                handleActionTakeAll(intent.getStringExtra(EXTRA_ACTION));
                break;
            }
            case ACTION_POPULATE_SCHEDULES: {
                // Missing extras default to drug 0 and false flags; an id with no matching drug
                // ends the work in handlePopulateSchedules.
                handlePopulateSchedules(intent.getLongExtra(EXTRA_DRUG_ID, 0L), intent.getBooleanExtra(EXTRA_MARK_PAST, false), intent.getBooleanExtra(EXTRA_FROM_TODAY, false));
                break;
            }
            case Intent.ACTION_BOOT_COMPLETED: {
                handleActionBoot();
                break;
            }
            case Intent.ACTION_TIME_CHANGED: {
                handleTimeChanged();
                break;
            }
            case Intent.ACTION_TIMEZONE_CHANGED: {
                handleTimeZoneChanged();
                break;
            }
            case ACTION_PROLONG: {
                handleActionProlong();
                break;
            }
            case ACTION_SCHEDULE_CHECK: {
                handleActionScheduleCheck();
                break;
            }
        }
    }

    /**
     * Rebuilds the drug's schedule, then re-registers the notification alarm and tells
     * BackupManager that data changed so a backup is requested.
     */
    private void handlePopulateSchedules(long drugId, boolean mark_past, boolean from_today) {
        Context context = getApplicationContext();
        PrescriptionDrugManager drugManager = Injector.getDependency(context, PrescriptionDrugManager.class);
        ScheduleManager scheduleManager = Injector.getDependency(context, ScheduleManager.class);

        PrescriptionDrug drug = drugManager.read(drugId);
        if (drug == null)
            return;

        boolean have_toast = false;
        // Only courses longer than 50 days get start and end toasts: a 60-day course shows both, a
        // 30-day course shows neither.
        if (drug.getNumDays() > 50) {
            handler.post(new DisplayToastRunnable(context, "Populating schedule..."));
            have_toast = true;
        }

        scheduleManager.populateSchedules(drug, mark_past, from_today);
        PendingMedicationNotification.scheduleNotificationsAlarm(getApplicationContext());
        BackupManager.dataChanged("ru.alvelia.android");

        if (have_toast)
            handler.post(new DisplayToastRunnable(context, "Populating schedule done"));
    }

    /**
     * Acts only when the current UTC offset differs from the stored zone's offset. With no stored
     * zone, the default is the current zone, so the first run changes nothing.
     */
    private void handleTimeZoneChanged() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String previous_tz_id = prefs.getString("PREF_TIMEZONE", TimeZone.getDefault().getID());
        TimeZone previousTimezone = TimeZone.getTimeZone(previous_tz_id);
        TimeZone newTimeZone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        int previousOffset = previousTimezone.getOffset(now);
        int newOffset = newTimeZone.getOffset(now);
        // For example, with a stored offset of +3 h (10,800,000 ms) and a new offset of 0, the new
        // id is saved, the database is adjusted and the alarms are re-registered. Switching
        // between zones with equal offsets keeps the old stored id.
        if (previousOffset != newOffset) {
            prefs.edit().putString("PREF_TIMEZONE", newTimeZone.getID()).apply();
            L.d("TimeZone changed");
            fixupDatabaseForNewTimezone(previousTimezone, newTimeZone);
            updateAlarms();
        }
    }

    private void handleTimeChanged() {
        updateAlarms();
    }

    /**
     * Re-registers both alarms against the current clock, then tells listeners the schedule
     * changed.
     */
    private void updateAlarms() {
        PendingMedicationNotification.scheduleNotificationsAlarm(getApplicationContext());
        PendingMedicationNotification.scheduleProlongationAlarm(getApplicationContext());
        notifyScheduleUpdated();
    }

    /**
     * The drug, prescription and schedule managers each get the same old and new zone, in that
     * order.
     */
    private void fixupDatabaseForNewTimezone(TimeZone oldTz, TimeZone newTz) {
        Context context = getApplicationContext();
        PrescriptionDrugManager drugManager = Injector.getDependency(context, PrescriptionDrugManager.class);
        PrescriptionManager prescriptionManager = Injector.getDependency(context, PrescriptionManager.class);
        ScheduleManager scheduleManager = Injector.getDependency(context, ScheduleManager.class);

        drugManager.changeTimeZone(oldTz, newTz);
        prescriptionManager.changeTimeZone(oldTz, newTz);
        scheduleManager.changeTimeZone(oldTz, newTz);
    }

    /**
     * Re-registers the notification and prolongation alarms after boot.
     */
    private void handleActionBoot() {
        // Failures are only logged, so the boot work finishes either way.
        try {
            PendingMedicationNotification.scheduleNotificationsAlarm(getApplicationContext());
            PendingMedicationNotification.scheduleProlongationAlarm(getApplicationContext());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Re-arms the prolongation alarm first, then starts an asynchronous Drive backup with no
     * toasts. The backup does nothing if no file id is saved or no account is signed in.
     */
    private void handleActionProlong() {
        Context context = getApplicationContext();
        PendingMedicationNotification.scheduleProlongationAlarm(context);
        Utils.storeDbToGoogleDrive(context, false);
    }

    private void handleActionScheduleCheck() {
        Context context = getApplicationContext();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Pending doses are announced only while no call is ringing or in progress; the
        // notification alarm below is re-registered either way.
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            ScheduleManager manager = Injector.getDependency(context, ScheduleManager.class);
            ArrayList<Schedule> not_taken = manager.readAll(manager.selectNotTaken());
            if (not_taken.size() > 0)
                PendingMedicationNotification.notify(context, not_taken);
        }
        PendingMedicationNotification.scheduleNotificationsAlarm(context);
    }

    /**
     * Applies a notification's bulk action: take all pending doses, skip them, or snooze by the
     * preferred length. A null action does nothing, and an action matching none of these still
     * cancels the notification.
     */
    private void handleActionTakeAll(String action) {
        if (action == null)
            return;
        Context context = getApplicationContext();
        ScheduleManager manager = Injector.getDependency(context, ScheduleManager.class);
        if (action.contentEquals(PendingMedicationNotification.REQUEST_TAKE_ALL))
            manager.takeAllNotTaken();
        else if (action.contentEquals(PendingMedicationNotification.REQUEST_SKIP_ALL))
            manager.skipAllNotTaken();
        else if (action.contentEquals(PendingMedicationNotification.REQUEST_SNOOZE_ALL)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A duration: TimePreference keeps its hour and minute in UTC.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Read as a UTC time of day so that hour and minute give the duration. For example,
            // the default 1,800,000 ms gives 0 h 30 min, 5,400,000 ms gives 1 h 30 min, and
            // seconds are dropped.
            cal.setTimeInMillis(prefs.getLong("notifications_snooze_length", 30 * 60 * 1000));
            int hours = cal.get(Calendar.HOUR_OF_DAY);
            int minutes = cal.get(Calendar.MINUTE);

            // The alarm time is now plus that duration, 30 minutes ahead by default.
            PendingMedicationNotification.registerNotificationsAlarm(context,
                    true, System.currentTimeMillis() + hours * 60 * 60 * 1000 + minutes * 60 * 1000);

        }
        // Snooze changes no item, and a refresh would set the check alarm again.
        if (!action.contentEquals(PendingMedicationNotification.REQUEST_SNOOZE_ALL))
            notifyScheduleUpdated();
        // The notification is cancelled for every non-null action, snooze included.
        PendingMedicationNotification.cancel(context);
    }

    private void notifyScheduleUpdated() {
        EventBus.postEvent(MainActivity.EVENT_SCHEDULE_UPDATE);
    }

    /**
     * Holds a context and a text and shows them as a short toast when run on the handler's thread.
     */
    public static class DisplayToastRunnable implements Runnable {
        final private Context mContext;
        String mText;

        public DisplayToastRunnable(Context context, String text) {
            mContext = context;
            mText = text;
        }

        public void run() {
            Toast.makeText(mContext, mText, Toast.LENGTH_SHORT).show();
        }
    }
}
