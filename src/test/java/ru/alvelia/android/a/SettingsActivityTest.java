/*
 * Checks the settings screen and how its values change behaviour: take times spreading a new
 * drug's doses, snooze length moving the next check alarm, late weekend days moving a Saturday
 * check, ringtone and vibration on the notification, the plain date display, the system settings
 * it opens, and TimePreference storage in a zone ahead of UTC. Tests open SettingsActivity with
 * open and change values as a user does through click, dialog and setTime, then read alarms,
 * notifications, shared preferences or models created afterwards. restore puts back the default
 * time zone and SDK_INT, which some tests change, and destroys MainActivity when a test started
 * one.
 */
package ru.alvelia.android.a;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import ru.alvelia.android.AppTestBase;
import ru.alvelia.android.PendingMedicationNotification;
import ru.alvelia.android.R;
import ru.alvelia.android.SimpleAlarmReceiver;
import ru.alvelia.android.db.ScheduleManager;
import ru.alvelia.android.f.GeneralPreferenceFragment;
import ru.alvelia.android.model.PrescriptionDrug;
import ru.alvelia.android.model.Schedule;
import ru.alvelia.android.v.TimePreference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTestBase {

	/**
	 * Every preference that must be visible with a non-empty title.
	 */
	private static final String[] KEYS = {"notifications_enabled", "notifications_open_settings",
			"notifications_vibrate", "notifications_ringtone", "notifications_snooze_length",
			"notifications_late_weekends_days", "notifications_late_weekends_time", "notifications_fix",
			"notifications_open_battery_optimizations", "general_first_take_time", "general_last_take_time",
			"general_use_today", "backup_to_google_drive", "database_import", "database_export"};

	private SettingsActivity activity;
	private GeneralPreferenceFragment fragment;
	private ActivityController<MainActivity> main;
	/**
	 * Captured when the test instance is built, before any test changes them.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private final int sdk = Build.VERSION.SDK_INT;

	@After
	public void restore() {
		TimeZone.setDefault(zone);
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		if (main != null) main.destroy(); // unregisters it from the app's EventBus
	}

	private MainActivity startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return main.get();
	}

	private void open(Intent intent) {
		activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		fragment = (GeneralPreferenceFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(GeneralPreferenceFragment.FRAGMENT_TAG);
	}

	private Preference click(String key) {
		Preference preference = fragment.findPreference(key);
		preference.performClick();
		ShadowLooper.idleMainLooper();
		return preference;
	}

	/**
	 * Preference dialogs live in a DialogFragment under the support library's fixed tag.
	 */
	private AlertDialog dialog() {
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG")).getDialog();
	}

	/** Sets a time as the user does: the preference's dialog, its TimePicker, OK. */
	private void setTime(String key, int hour, int minute) {
		click(key);
		TimePicker picker = find(dialog().getWindow().getDecorView(), TimePicker.class);
		picker.setHour(hour);
		picker.setMinute(minute);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth first; returns the first view of the type, or null when none is found.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	/**
	 * Finds the schedule-check alarm by PendingIntent equality and returns its trigger time, or -1
	 * when it is not scheduled.
	 */
	private long checkAlarmTime() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			if (alarm.operation.equals(SimpleAlarmReceiver.getPendingIntent(app, "ru.alvelia.android.ACTION_SCHEDULE_CHECK")))
				return alarm.triggerAtTime;
		return -1;
	}

	@Test
	public void drawerOpensSettingsWithEveryPreferenceAndValue() {
		MainActivity main = startMain();
		main.<android.support.design.widget.NavigationView>findViewById(R.id.navigation).getMenu()
				.performIdentifierAction(R.id.drawer_action_settings, 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		open(started);

		for (String key : KEYS) {
			Preference preference = fragment.findPreference(key);
			assertTrue(key, preference.isVisible());
			assertTrue(key, preference.getTitle().length() > 0);
		}
		// The list holds three items beyond these preferences.
		assertEquals(KEYS.length + 3, fragment.getListView().getAdapter().getItemCount());
		TimePreference first = (TimePreference) fragment.findPreference("general_first_take_time");
		assertEquals(DateFormat.getTimeFormat(activity).format(new Date(first.getTime())), first.getSummary());
		// Snooze length shows as hours:minutes.
		assertEquals("00:30", fragment.findPreference("notifications_snooze_length").getSummary().toString());
		assertEquals(activity.getString(R.string.pref_ringtone_silent), fragment.findPreference("notifications_ringtone").getSummary());
	}

	@Test
	public void firstAndLastTakeTimesSpreadNewDrug() {
		open(null);
		setTime("general_first_take_time", 7, 0);
		setTime("general_last_take_time", 21, 0);

		PrescriptionDrug drug = drug(prescription("Dr", ""), "Aspirin");
		// With first take 7:00 and last 21:00, a new drug's three takes are 420, 840 and 1260
		// minutes after midnight, evenly spaced.
		assertEquals(Arrays.asList(7 * 60, 14 * 60, 21 * 60), drug.take_times);
	}

	@Test
	public void snoozeLengthDelaysNextCheck() throws Exception {
		dependency(ScheduleManager.class).create(new Schedule(drug(prescription("Dr", ""), "Aspirin"),
				new Date(System.currentTimeMillis() - 60000))); // due, so the open schedule's refresh would check sooner
		startMain();
		open(null);
		setTime("notifications_snooze_length", 0, 45);
		assertEquals("00:45", fragment.findPreference("notifications_snooze_length").getSummary().toString());
		// Posts the pending-medication notification with tag PendingMedication and id 0.
		PendingMedicationNotification.notify(app, new ArrayList<>());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification("PendingMedication", 0);

		long before = System.currentTimeMillis();
		// The third action snoozes; the check alarm is taken back 45 minutes and must fall between
		// the tap and now.
		notification.actions[2].actionIntent.send();
		ShadowLooper.idleMainLooper();
		long due = checkAlarmTime() - 45 * 60000;
		assertTrue(due >= before && due <= System.currentTimeMillis());
	}

	@Test
	public void lateDaysMoveSaturdayCheckToLateTime() {
		open(null);
		click("notifications_late_weekends_days");
		ListView days = dialog().getListView();
		// The day at position 6 is checked; the rest of the test expects that to be Saturday.
		days.performItemClick(days.getAdapter().getView(6, null, days), 6, 6);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		setTime("notifications_late_weekends_time", 11, 30);

		// The next Saturday after today, at 9:00 local time.
		Calendar saturday = Calendar.getInstance();
		saturday.add(Calendar.DAY_OF_MONTH, 1);
		while (saturday.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY)
			saturday.add(Calendar.DAY_OF_MONTH, 1);
		saturday.set(Calendar.HOUR_OF_DAY, 9);
		saturday.set(Calendar.MINUTE, 0);
		saturday.set(Calendar.SECOND, 0);
		saturday.set(Calendar.MILLISECOND, 0);
		long nine = saturday.getTimeInMillis();
		PendingMedicationNotification.registerNotificationsAlarm(app, true, nine);
		// A 9:00 check on a late day moves to the 11:30 late time, 150 minutes on.
		assertEquals(nine + 150 * 60000, checkAlarmTime());
		// A later check on that day and a check on another day stay as they are.
		PendingMedicationNotification.registerNotificationsAlarm(app, true, nine + 180 * 60000);
		assertEquals(nine + 180 * 60000, checkAlarmTime());
		PendingMedicationNotification.registerNotificationsAlarm(app, true, nine - 24 * 3600000);
		assertEquals(nine - 24 * 3600000, checkAlarmTime());
	}

	@Test
	public void pickedRingtoneAndVibrationGoToNextNotification() {
		open(null);
		click("notifications_ringtone");
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		// The picked Uri is saved as a string in the default shared preferences.
		assertEquals(sound.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("notifications_ringtone", null));
		// Turns vibration on, which the notification below must carry.
		click("notifications_vibrate");

		// From API 26 the channel decides sound and vibration; they are the app's below it.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		PendingMedicationNotification.notify(app, new ArrayList<>());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification("PendingMedication", 0);
		assertEquals(sound, notification.sound);
		// A 0 ms delay then 500 ms of vibration.
		assertArrayEquals(new long[]{0, 500}, notification.vibrate);
	}

	@Test
	public void useTodayOffShowsPlainDate() {
		open(null);
		// Turns "use today" off, so the main screen shows a date instead of a relative word.
		click("general_use_today");
		prescription("Dr", "");

		SimpleDateFormat plain = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
		plain.setTimeZone(TimeZone.getTimeZone("UTC"));
		String today = plain.format(new Date());
		String shown = startMain().<TextView>findViewById(R.id.textViewDate).getText().toString();
		assertTrue(shown, shown.equals(today) || shown.equals(plain.format(new Date()))); // either side of midnight
	}

	@Test
	public void systemNotificationAndBatterySettingsAreAskedFor() {
		open(null);
		click("notifications_open_settings");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Notification settings open the app's channel, whose id is "channel".
		assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
		assertEquals("channel", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
		click("notifications_open_battery_optimizations");
		assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	/** Its readers take the stored time as a local clock time and 0 or less as unset. */
	@Test
	public void timePreferenceValueIsReadAsLocalClockTime() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // where 00:15 of 1 January 1970 is below 0
		open(null);
		setTime("general_first_take_time", 0, 15);
		// The stored value is above 0 though 00:15 in Tokyo is before the epoch, so readers do not
		// take it as unset.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("general_first_take_time", 0) > 0);
		// The spread comes out as 0, 11:00 and 22:00 in minutes after midnight.
		assertEquals(Arrays.asList(0, 11 * 60, 22 * 60), drug(prescription("Dr", ""), "A").take_times);
	}
}
