/*
 * Builds and posts the single pending-medication notification, and keeps the one-shot alarms that
 * drive schedule checks and daily prolongation. notify turns a list of due schedules into an
 * inbox-style notification: tapping it opens the not-taken list, and its three buttons broadcast
 * to TakeAllReceiver. Sound, vibration and lights come from the default shared preferences.
 * scheduleNotificationsAlarm asks ScheduleManager for the earliest not-taken schedule and passes a
 * trigger time to registerNotificationsAlarm. That method may push the time later on chosen days
 * before schedule picks an AlarmManager call by API level. On Android O and later,
 * createNotificationChannel must have run for notifications on the shared channel to appear.
 */
package ru.alvelia.android;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.FileProvider;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import org.droidparts.Injector;
import org.droidparts.persist.sql.stmt.Select;

import ru.alvelia.android.a.MainActivity;
import ru.alvelia.android.a.ShowNotTakenActivity;
import ru.alvelia.android.db.ScheduleManager;
import ru.alvelia.android.model.Schedule;

public class PendingMedicationNotification {

    /**
     * The tag together with id 0 identifies one notification, so each notify replaces the previous
     * one and cancel removes it.
     */
    private final static String NOTIFICATION_TAG = "PendingMedication";
    private final static int NOTIFICATION_LIGHT_COLOR = Color.YELLOW;
    /**
     * Shared by the builder, the channel created below and Prefs, which reads this channel's
     * importance to decide whether notifications are on.
     */
    static final String CHANNEL_ID = "channel";
    /**
     * Broadcast actions of the three notification buttons. Each has its own action, so the three
     * PendingIntents stay distinct despite sharing request code 0; TakeAllReceiver hands the
     * received action to WorkerIntentService.
     */
    public final static String REQUEST_TAKE_ALL = "take_all";
    public final static String REQUEST_SKIP_ALL = "skip_all";
    public final static String REQUEST_SNOOZE_ALL = "snooze_all";
    /**
     * Step in minutes between re-checks while a schedule is still not taken; the next alarm is
     * rounded up to a multiple of this within the hour.
     */
    public final static int PENDING_CHECK_INTERVAL_MIN = 10;
    public static final long CHECK_INTERVAL_WINDOW = 300000L;  // 5 minutes
    public static final long PROLONG_INTERVAL_WINDOW = 300000L;  // 5 minutes in ms

    /**
     * The list must not be null, and an empty list is not special-cased: it still posts a
     * notification with no inbox lines and number 0.
     */
    public static void notify(final Context context, ArrayList<Schedule> pendingSchedules) {
        final Resources res = context.getResources();
        int count = pendingSchedules.size();
        String titleTicker = res.getString(R.string.pending_medication_notification_title_template);
        // The title and the ticker both read the same string resource.
        String title = res.getString(R.string.pending_medication_notification_title_template);
        String bigTextPlaceholder = res.getString(R.string.pending_medication_notification_placeholder_text_template);

        // Fill InboxStyle content
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);
        for (Schedule s: pendingSchedules) {
            // Each line is built on its own, so a schedule with a missing drug or a failing dose
            // form is logged to Crashlytics and skipped while the other lines still show.
            try {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(s.prescriptionDrug.name);
                builder.append(" - ").append(s.prescriptionDrug.getDoseFormString(context));
                if (!TextUtils.isEmpty(s.prescriptionDrug.note))
                    builder.append(" - ").append(s.prescriptionDrug.note);
                inboxStyle.addLine(builder);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        // Open the not taken list with main activity in the back stack
        Intent intent = new Intent(context, ShowNotTakenActivity.class);
        // The parent stacks are added before the target intent, so back navigation from the opened
        // list follows the parent activities declared for these two screens.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addParentStack(ShowNotTakenActivity.class);
        stackBuilder.addNextIntent(intent);

        // Build the notification:
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)

                // Set required fields, including the small icon, the
                // notification title, and text.
                .setSmallIcon(R.drawable.ic_stat_pill)
                .setContentTitle(title)
                .setContentText(bigTextPlaceholder)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                // Set ticker text (preview) information for this notification.
                .setTicker(titleTicker)

                // Show the number of pending schedules.
                .setNumber(count)

                // Set the pending intent to be initiated when the user touches
                // the notification.
                .setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))

                // Add an inbox style summary.
                .setStyle(inboxStyle)

                // Add some actions.
                .addAction(0, res.getString(R.string.action_take_all),
                        PendingIntent.getBroadcast(context, 0,
                                new Intent(context, TakeAllReceiver.class).setAction(REQUEST_TAKE_ALL),
                                PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0, res.getString(R.string.action_skip_all),
                        PendingIntent.getBroadcast(context, 0,
                                new Intent(context, TakeAllReceiver.class).setAction(REQUEST_SKIP_ALL),
                                PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0, res.getString(R.string.action_snooze_all),
                        PendingIntent.getBroadcast(context, 0,
                                new Intent(context, TakeAllReceiver.class).setAction(REQUEST_SNOOZE_ALL),
                                PendingIntent.FLAG_UPDATE_CURRENT))

                // Finalize automatic dismissal
                .setAutoCancel(true);


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Vibration stays off unless notifications_vibrate is set. The pattern {0, 500} starts at
        // once and vibrates for 500 ms, while {0, 0} gives the notification an explicit silent
        // pattern.
        if (sharedPref.getBoolean("notifications_vibrate", false)) {
            long[] pattern = {0, 500};
            // Below Android 4.3 the notification gets the silent pattern and the Vibrator plays
            // the pattern directly; repeat -1 means it plays once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // before Android 4.3 vibrate directly instead of through the notification
                builder.setVibrate(new long[]{0, 0});
                Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                mVibrator.vibrate(pattern, -1);
            } else {
                builder.setVibrate(pattern);
            }
        } else {
            builder.setVibrate(new long[]{0, 0});
        }

        // Below 4.3 the system default lights are used; otherwise the LED blinks yellow, 1000 ms
        // on and 2000 ms off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
        } else {
            builder.setLights(NOTIFICATION_LIGHT_COLOR, 1000, 2000);
        }

        Uri soundUri = null;
        // A missing or empty ringtone preference leaves no sound set on the builder.
        String ringtone = sharedPref.getString("notifications_ringtone", null);
        if (!TextUtils.isEmpty(ringtone)) {
            // A file: URI is turned into a content URI through the FileProvider authority so the
            // notification system can read the file; if that fails it is logged and no sound is
            // set. Other strings, such as content URIs, are parsed as they are.
            if (ringtone.startsWith("file:")) {
                try {
                    soundUri = FileProvider.getUriForFile(context, "ru.alvelia.android.fileprovider", new File(URI.create(ringtone)));
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            } else {
                soundUri = Uri.parse(ringtone);
            }
            if (soundUri != null) {
                builder.setSound(soundUri);
            }
        }
        
        // Hands off to the private overload, which posts under the fixed tag.
        notify(context, builder.build());
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void notify(final Context context, final Notification notification) {
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // From Eclair on, the tag-and-id form is used; older versions take only an int id, so the
        // tag's hash is used instead. cancel makes the same choice, so it removes the same
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            nm.notify(NOTIFICATION_TAG, 0, notification);
        } else {
            nm.notify(NOTIFICATION_TAG.hashCode(), notification);
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static void cancel(final Context context) {
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            nm.cancel(NOTIFICATION_TAG, 0);
        } else {
            nm.cancel(NOTIFICATION_TAG.hashCode());
        }
    }

    /**
     * Fires an alarm to set up next schedule check if there are not taken pills present in schedule
     * @param context Context
     */
    public static void scheduleNotificationsAlarm(Context context) {
        // When notifications are off, the check alarm is cancelled instead.
        if (Prefs.isNotificationsEnabled(context)) {
            ScheduleManager manager = Injector.getDependency(context, ScheduleManager.class);

            // see if there is not taken schedules present
            Select<Schedule> where = manager.selectFirstNotTaken();
            Schedule schedule = manager.readFirst(where);
            // A not-taken schedule already exists, so the re-check goes to the next 10-minute
            // boundary. For minute 23, (23 / 10 + 1) * 10 = 30. For minute 55, which is at least
            // 50, the minute becomes 0 and the hour advances to the top of the next hour. Seconds
            // and milliseconds are kept from the current time.
            if (schedule != null) {
                Calendar localCalendar = Calendar.getInstance();
                localCalendar.setTimeInMillis(System.currentTimeMillis());
                int min = localCalendar.get(Calendar.MINUTE);
                if (min >= (60 - PENDING_CHECK_INTERVAL_MIN)) {
                    localCalendar.set(Calendar.MINUTE, 0);
                    localCalendar.add(Calendar.HOUR_OF_DAY, 1);
                } else {
                    localCalendar.set(Calendar.MINUTE,
                            (min / PENDING_CHECK_INTERVAL_MIN + 1) * PENDING_CHECK_INTERVAL_MIN);
                }
                registerNotificationsAlarm(context, true, localCalendar.getTimeInMillis());
            } else {
                // set the alarm for the next not taken schedule
                where = manager.selectNextNotTaken();
                schedule = manager.readFirst(where);
                if (schedule != null) {
                    registerNotificationsAlarm(context, true, schedule.date.getTime());
                }
            }
        } else {
            registerNotificationsAlarm(context, false, 0);
        }
    }

    /**
     * Register one shot alarm
     * @param context an application context
     * @param enabled alarm enabled or disabled
     * @param time when the alarm would be triggered
     */
    public static void registerNotificationsAlarm(Context context, boolean enabled, long time) {
        // Built with the same action every time, so it matches every earlier schedule-check
        // intent: registering replaces the previous check alarm and cancelling removes it.
        PendingIntent pi = SimpleAlarmReceiver
                .getPendingIntent(context, WorkerIntentService.ACTION_SCHEDULE_CHECK);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (enabled) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The set must hold Calendar.DAY_OF_WEEK values as strings to match, for example "1"
            // for Sunday; a null or empty set means no shift.
            Set<String> days = sharedPref.getStringSet("notifications_late_weekends_days", null);
            if (days != null && days.size() > 0) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(time);
                if (days.contains(String.valueOf(c.get(Calendar.DAY_OF_WEEK)))) {
                    // we should shift check time
                    Calendar lateC = Calendar.getInstance();
                    // Only the hour and minute of the stored instant are used, read in the device
                    // time zone, and the time only ever moves later. On a chosen day with a stored
                    // 10:30, a check due at 08:00 becomes 10:30, while one due at 12:00 stays.
                    lateC.setTimeInMillis(sharedPref.getLong("notifications_late_weekends_time",
                                                39600000L));
                    c.set(Calendar.HOUR_OF_DAY, lateC.get(Calendar.HOUR_OF_DAY));
                    c.set(Calendar.MINUTE, lateC.get(Calendar.MINUTE));
                    if (time < c.getTimeInMillis()) {
                        time = c.getTimeInMillis();
                    }
                }
            }

            schedule(context, time, pi);
        } else {
            am.cancel(pi);
        }
    }

    public static void scheduleProlongationAlarm(Context context) {
        // Tomorrow at 00:05:00.000 local time; the day is added first and the time fields are then
        // set on that date.
        Calendar localCalendar = Calendar.getInstance();
        localCalendar.add(Calendar.DAY_OF_MONTH, 1);
        localCalendar.set(Calendar.MINUTE, 5);
        localCalendar.set(Calendar.HOUR_OF_DAY, 0);
        localCalendar.set(Calendar.SECOND, 0);
        localCalendar.set(Calendar.MILLISECOND, 0);
        // Uses the prolong action, so it is a different PendingIntent from the check alarm and
        // both can be pending at once.
        PendingIntent pi = SimpleAlarmReceiver
                .getPendingIntent(context, WorkerIntentService.ACTION_PROLONG);
        schedule(context, localCalendar.getTimeInMillis(), pi);
    }

    private static void schedule(Context context, long time, PendingIntent pi) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With the notifications_fix preference on, Lollipop and later use setAlarmClock, passing
        // the same intent as the alarm's show intent. Otherwise the code uses the exact call each
        // level offers: setExactAndAllowWhileIdle from M, setExact from KitKat, and plain set
        // before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Prefs.isNotificationsFixEnabled(context)) {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(time, pi), pi);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, time, pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, time, pi);
            }
        }
    }

    /**
     * Cancel the schedule check alarm
     * @param context an application context
     */
    public static void cancelNotificationsAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Rebuilds the same schedule-check PendingIntent so AlarmManager matches it and removes
        // the alarm.
        am.cancel(SimpleAlarmReceiver.getPendingIntent(context, WorkerIntentService.ACTION_SCHEDULE_CHECK));
    }

    static void createNotificationChannel(final Context context) {
        // Does nothing before Android O. High importance lets notifications on this channel make
        // sound and peek; creating a channel that already exists keeps the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.setLightColor(NOTIFICATION_LIGHT_COLOR);
            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void openNotificationChannelSettings(final Context context) {
        // Opens the system settings page for this app's channel; does nothing before O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID);
            context.startActivity(intent);
        }
    }
}
