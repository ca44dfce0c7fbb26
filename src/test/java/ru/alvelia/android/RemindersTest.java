/*
 * Exercises the medication reminder flow under Robolectric. Due schedule items are written
 * straight to the database, the schedule-check broadcast is delivered by hand, and the resulting
 * notification, its actions and the alarms left in the shadow AlarmManager are inspected. The
 * device clock is never moved. Instead, clockAt picks a default time zone in which local time
 * reads the wanted hour, and restoreZone puts the original zone back after every test. Receivers
 * are called through onReceive and the main looper is then drained, so posted work runs before the
 * assertions. Boot, zone change, nightly prolongation with backup, the not-taken list and
 * MainActivity's debug menu are covered too.
 */
package ru.alvelia.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.eowise.recyclerview.stickyheaders.HeaderStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.alvelia.android.a.MainActivity;
import ru.alvelia.android.a.ShowNotTakenActivity;
import ru.alvelia.android.db.PrescriptionDrugManager;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.db.ScheduleManager;
import ru.alvelia.android.model.Prescription;
import ru.alvelia.android.model.PrescriptionDrug;
import ru.alvelia.android.model.Schedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RemindersTest extends AppTestBase {

	/**
	 * Lengths of a minute and an hour in milliseconds, used to place items relative to now.
	 */
	static final long MIN = 60000L, HOUR = 60 * MIN;
	/**
	 * Action of the schedule-check alarm, used to pick that alarm out from the others.
	 */
	static final String CHECK = WorkerIntentService.ACTION_SCHEDULE_CHECK;
	/**
	 * The default zone as it was when this test instance was built; tests change it through
	 * clockAt or setDefault.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	/**
	 * Runs after every test so that a zone chosen by one test never leaks into the next.
	 */
	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Makes the local clock read hour:minute now, by choosing the default zone. */
	static void clockAt(int hour, int minute) {
		// Works in minutes: day is 1440, and utc is the current minute of the UTC day.
		long day = 24 * 60, utc = System.currentTimeMillis() / MIN % day;
		// The wanted local minute minus the UTC minute, folded into 0..1439 even when the
		// difference is negative. Example: for 10:05 (605) at 23:00 UTC (1380), 605 - 1380 = -775,
		// and (-775 % 1440 + 1440) % 1440 = 665.
		long off = ((hour * 60 + minute - utc) % day + day) % day;
		// Moves the offset into -720..719 so the zone stays within twelve hours of UTC. The 665
		// above is kept and gives GMT+11:05, so 23:00 UTC reads 10:05 on the next day.
		if (off >= day / 2) off -= day;
		// Builds a GMT±HH:MM id from the signed offset. The wall clock matches only until the
		// minute rolls over, which is why some checks below accept a one-minute spread.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
				off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60)));
	}

	/**
	 * A Calendar in the current default zone, so its hour and minute fields read as local time
	 * after clockAt.
	 */
	static Calendar local(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent carries the given action, or null when
	 * none does; tests use null to show an alarm was cancelled.
	 */
	static ScheduledAlarm alarm(Context context, String action) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	/**
	 * Creates and stores one schedule item for the drug at the given instant, through the
	 * ScheduleManager from the injector.
	 */
	static Schedule item(Context context, PrescriptionDrug drug, long time) {
		Schedule s = new Schedule(drug, new Date(time));
		org.droidparts.Injector.getDependency(context, ScheduleManager.class).create(s);
		return s;
	}

	private Schedule item(PrescriptionDrug drug, long time) {
		return item(app, drug, time);
	}

	/**
	 * Reads the item back from the database, because receivers change the stored row and not the
	 * Schedule object the test holds.
	 */
	private int status(Schedule s) {
		return dependency(ScheduleManager.class).read(s.id).status;
	}

	/**
	 * Calls the receiver synchronously, then runs whatever it posted to the main looper so its
	 * effects are visible to the next assertion.
	 */
	private void deliver(android.content.BroadcastReceiver receiver, Intent intent) {
		receiver.onReceive(app, intent);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Simulates the schedule-check alarm firing.
	 */
	private void check() {
		deliver(new SimpleAlarmReceiver(), SimpleAlarmReceiver.getIntent(app, CHECK));
	}

	/**
	 * Fires a notification action or content intent as the system would, then drains the main
	 * looper.
	 */
	private void send(PendingIntent pi) throws Exception {
		pi.send();
		ShadowLooper.idleMainLooper();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Each call adds a new prescription with one Aspirin drug.
	 */
	private PrescriptionDrug aspirin() {
		return drug(prescription("Dr", ""), "Aspirin");
	}

	/** The check lists the due items in one notification and checks again at 10:10. */
	@Test
	public void checkPostsOneNotificationAndSetsNextCheck() {
		// Local time is 10:05, so the items below fall at 08:00 and 09:00 today and both are due.
		clockAt(10, 5);
		long now = System.currentTimeMillis();
		PrescriptionDrug a = aspirin(), b = drug(prescription("Dr", ""), "Iron");
		// The note is saved on Iron; the expected text line shows it appended after the dose.
		b.note = "after meal";
		dependency(PrescriptionDrugManager.class).update(b);
		item(a, now - 2 * HOUR - 5 * MIN);
		item(b, now - HOUR - 5 * MIN);
		check();
		assertEquals(1, notifications().size());
		Notification n = notifications().get(0);
		assertEquals("[Aspirin - 1 tablet, Iron - 1 tablet - after meal]", Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
		assertEquals("Take all", n.actions[0].title.toString());
		assertEquals("Skip all", n.actions[1].title.toString());
		assertEquals("Snooze", n.actions[2].title.toString());
		Calendar next = local(alarm(app, CHECK).triggerAtTime);
		assertEquals(10, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(10, next.get(Calendar.MINUTE));
		// The expected 10:10 is the one later today, less than ten minutes away, not 10:10 of
		// another day.
		assertTrue(next.getTimeInMillis() - now < 10 * MIN);
	}

	/**
	 * With the schedule open, the notification's Take all and Skip all refresh it, and
	 * Snooze keeps its delay; a late day moves the snooze later.
	 */
	@Test
	public void actionsTakeSkipAndSnooze() throws Exception {
		clockAt(10, 5);
		long now = System.currentTimeMillis();
		PrescriptionDrug a = aspirin();
		// Two due items, plus one at 12:05 that is not yet due and should set the next check.
		Schedule first = item(a, now - 2 * HOUR), second = item(a, now - HOUR);
		long later = item(a, now + 2 * HOUR).date.getTime();
		// An open schedule screen, so the notification actions have something to refresh.
		Robolectric.buildActivity(MainActivity.class).setup();
		check();
		Notification.Action[] actions = notifications().get(0).actions;
		// The action intents captured from the first notification are reused throughout; they
		// still act after the notification is gone.
		send(actions[0].actionIntent);
		assertEquals(Schedule.STATUS_TAKEN, status(first));
		assertEquals(Schedule.STATUS_TAKEN, status(second));
		assertTrue(notifications().isEmpty());
		assertEquals(later, alarm(app, CHECK).triggerAtTime); // set by the refreshed schedule
		Schedule third = item(a, now - MIN);
		// Skip all still acts on the item that has just become due, although the notification was
		// already cleared.
		send(actions[1].actionIntent);
		assertEquals(Schedule.STATUS_SKIPPED, status(third));

		item(a, now - MIN); // due, so a refresh would move the check to 10:10
		// Loads the general preference defaults into shared preferences before the snooze actions
		// run.
		android.support.v7.preference.PreferenceManager.setDefaultValues(app, R.xml.pref_general, true);
		send(actions[2].actionIntent);
		Calendar next = local(alarm(app, CHECK).triggerAtTime);
		assertEquals(10, next.get(Calendar.HOUR_OF_DAY));
		// The minute may be 35 or 36 because the clock can tick past 10:05 while the test runs; a
		// refresh would give 10:10 instead.
		assertTrue(next.get(Calendar.MINUTE) >= 35 && next.get(Calendar.MINUTE) <= 36);
		TimeZone home = TimeZone.getDefault();
		clockAt(14, 5); // in another time zone the snooze length stays half an hour
		send(actions[2].actionIntent);
		next = local(alarm(app, CHECK).triggerAtTime);
		assertEquals(14, next.get(Calendar.HOUR_OF_DAY));
		assertTrue(next.get(Calendar.MINUTE) >= 35 && next.get(Calendar.MINUTE) <= 36);
		// Goes back to the 10:05 zone, so the day of week written next is the local day for now.
		TimeZone.setDefault(home);
		// Marks today as a late day. The set holds Calendar DAY_OF_WEEK numbers as strings, and
		// the snooze then lands at 11:00 instead of 10:35.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("notifications_late_weekends_days",
				Collections.singleton(String.valueOf(local(now).get(Calendar.DAY_OF_WEEK)))).apply();
		send(actions[2].actionIntent);
		next = local(alarm(app, CHECK).triggerAtTime);
		assertEquals(11, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, next.get(Calendar.MINUTE));
	}

	/** With nothing due the check waits for the next item; a silenced channel cancels it. */
	@Test
	public void checkWaitsForNextItemAndStopsWhenChannelIsOff() {
		// Uses the default zone. The only item is two hours ahead, so nothing is due.
		long later = System.currentTimeMillis() + 2 * HOUR;
		item(aspirin(), later);
		check();
		assertTrue(notifications().isEmpty());
		// With nothing due, the next check is set to the item's own time, to the millisecond.
		assertEquals(later, alarm(app, CHECK).triggerAtTime);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Replaces the reminder channel with one of importance none; the next check then leaves no
		// check alarm at all.
		nm.deleteNotificationChannel(PendingMedicationNotification.CHANNEL_ID);
		nm.createNotificationChannel(new NotificationChannel(PendingMedicationNotification.CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_NONE));
		check();
		assertNull(alarm(app, CHECK));
	}

	/** The notification opens the not-taken list above MainActivity. */
	@Test
	public void tappingNotificationOpensNotTakenList() throws Exception {
		clockAt(10, 5);
		long now = System.currentTimeMillis();
		// At 10:05 these fall at 08:00 two days ago and 09:00 yesterday, and both are still not
		// taken.
		item(aspirin(), now - 50 * HOUR - 5 * MIN);
		item(drug(prescription("Dr", ""), "Iron"), now - 25 * HOUR - 5 * MIN);
		check();
		// The content intent starts two activities; the first read back is the not-taken list and
		// the next is MainActivity.
		send(notifications().get(0).contentIntent);
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowNotTakenActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Starts the list activity with the exact intent the notification delivered.
		ShowNotTakenActivity activity = Robolectric.buildActivity(ShowNotTakenActivity.class, shown).setup().get();
		RecyclerView list = activity.findViewById(android.R.id.list);
		settle(list, 2);
		// The sticky-header decoration keeps its header views in a private field; reflection
		// reaches it so each row's header text can be read.
		Field f = list.getItemDecorationAt(0).getClass().getDeclaredField("headerStore");
		f.setAccessible(true);
		HeaderStore headers = (HeaderStore) f.get(list.getItemDecorationAt(0));
		String[] names = {"Aspirin", "Iron"}, times = {"8:00", "9:00"};
		for (int i = 0; i < 2; i++) {
			View row = list.getChildAt(i);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.drug_name)).getText().toString());
			String header = ((TextView) headers.getHeaderViewByItem(list.getChildViewHolder(row))
					.findViewById(android.R.id.text1)).getText().toString();
			// Row 0 belongs to two days ago and row 1 to yesterday. Each header must show the
			// time, the day of month and the weekday name.
			Calendar day = local(now - (2 - i) * 24 * HOUR);
			assertTrue(header, header.contains(times[i]) && header.contains(" " + day.get(Calendar.DAY_OF_MONTH))
					&& header.contains(day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())));
		}
		// Marking everything taken in the database must empty the open list with no further
		// action.
		dependency(ScheduleManager.class).takeAllNotTaken();
		settle(list, 0);
	}

	/**
	 * Waits up to 500 rounds of 10 ms for the list to hold the given number of rows. Each round
	 * drains the main looper and forces a measure and layout so the RecyclerView binds its
	 * children. If the list never settles, the final assertion fails and reports the count seen.
	 */
	private void settle(RecyclerView list, int rows) throws InterruptedException {
		for (int i = 0; i < 500 && list.getChildCount() != rows; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
			list.measure(0, 0);
			list.layout(0, 0, 1000, 2000);
		}
		assertEquals(rows, list.getChildCount());
	}

	/** Boot sets both alarms; the first change of zone keeps 09:00 local. */
	@Test
	public void bootSetsAlarmsAndZoneChangeKeepsLocalTimes() {
		// Today at 09:00 local time. Seconds and milliseconds are left as they are, so only hour
		// and minute are compared later.
		Calendar nine = Calendar.getInstance();
		nine.set(Calendar.HOUR_OF_DAY, 9);
		nine.set(Calendar.MINUTE, 0);
		Prescription p = prescription("Dr", "");
		p.date = nine.getTime();
		dependency(PrescriptionManager.class).update(p);
		PrescriptionDrug d = drug(p, "Aspirin");
		d.start_date = nine.getTime();
		dependency(PrescriptionDrugManager.class).update(d);
		Schedule s = item(d, nine.getTimeInMillis());
		// A boot broadcast must set both the check alarm and the prolongation alarm.
		deliver(new SimpleBootReceiver(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNotNull(alarm(app, CHECK));
		assertNotNull(alarm(app, WorkerIntentService.ACTION_PROLONG));

		// Picks GMT+05:00, or GMT+03:00 when the starting zone already has a +05:00 raw offset, so
		// the zone really changes.
		TimeZone.setDefault(TimeZone.getTimeZone(zone.getRawOffset() == 5 * HOUR ? "GMT+03:00" : "GMT+05:00"));
		deliver(new SimpleBootReceiver(), new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		// The prescription date, the drug start date and the item date must all be rewritten so
		// that each still reads 09:00 in the new zone.
		for (Date date : new Date[]{dependency(PrescriptionManager.class).read(p.id).date,
				dependency(PrescriptionDrugManager.class).read(d.id).start_date,
				dependency(ScheduleManager.class).read(s.id).date}) {
			assertEquals(9, local(date.getTime()).get(Calendar.HOUR_OF_DAY));
			assertEquals(0, local(date.getTime()).get(Calendar.MINUTE));
		}
	}

	/** Prolongation re-arms for 00:05 tomorrow and backs the database up to Drive. */
	@Test
	public void prolongationSetsNextAndBacksUpToDrive() throws Exception {
		// Creates the backup file and stores a drive id, so the prolongation has a backup target.
		// Afterwards the file must hold a byte-for-byte copy of the app database.
		File backup = new File(app.getFilesDir(), "drive/backup");
		backup.getParentFile().mkdirs();
		backup.createNewFile();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("backup_to_google_drive_driveid", "DriveId:backup").apply();
		// Puts a prescription and a drug into the database before the prolongation runs.
		aspirin();
		deliver(new SimpleAlarmReceiver(), SimpleAlarmReceiver.getIntent(app, WorkerIntentService.ACTION_PROLONG));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Full timestamps are compared, so the alarm must fall exactly at 00:05:00.000 on
		// tomorrow's local date.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		assertEquals(f.format(tomorrow.getTime()).substring(0, 10) + " 00:05:00.000",
				f.format(new Date(alarm(app, WorkerIntentService.ACTION_PROLONG).triggerAtTime)));
		assertArrayEquals(Files.readAllBytes(app.getDatabasePath("alvelia.sqlite").toPath()), Files.readAllBytes(backup.toPath()));
	}

	/** MainActivity's debug menu. */
	@Test
	public void debugMenuProlongsShowsListAndNotifies() {
		// One item an hour ago is due, so the debug notification has something to show.
		item(aspirin(), System.currentTimeMillis() - HOUR);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Menu menu = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(R.id.action_debug_prolong, 0);
		ShadowLooper.idleMainLooper();
		assertNotNull(alarm(app, WorkerIntentService.ACTION_PROLONG));
		menu.performIdentifierAction(R.id.action_debug_nottaken, 0);
		assertEquals(ShowNotTakenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Opening the not-taken list posts no notification; only the notification entry does.
		assertTrue(notifications().isEmpty());
		menu.performIdentifierAction(R.id.action_debug_notification, 0);
		assertEquals(1, notifications().size());
		controller.destroy();
	}
}
