/*
 * Tests when the pending-medication check alarm fires and how stored times keep their local clock
 * time across a time-zone change. checkTime schedules the alarm and returns the CHECK alarm's
 * trigger time. at builds a local time a number of days ahead at a whole hour. item, alarm,
 * clockAt, local and the time constants are static members of RemindersTest. Each test instance
 * saves the default zone when it is created and restores it afterwards, because one test changes
 * it.
 */
package ru.alvelia.android;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import ru.alvelia.android.db.PrescriptionDrugManager;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.db.ScheduleManager;
import ru.alvelia.android.model.Prescription;
import ru.alvelia.android.model.PrescriptionDrug;
import ru.alvelia.android.model.Schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.alvelia.android.RemindersTest.*;

public class AlarmRulesTest extends AppTestBase {

	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private long checkTime() {
		PendingMedicationNotification.scheduleNotificationsAlarm(app);
		return alarm(app, CHECK).triggerAtTime;
	}

	private static long at(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void overdueChecksStepToNextTenMinutesAndRollOverTheHour() {
		// The row is an hour in the past, which makes it the overdue case this test schedules
		// checks for.
		item(app, drug(prescription("Dr", ""), "Aspirin"), System.currentTimeMillis() - HOUR);
		clockAt(14, 40);
		// At 14:40 the next ten-minute step is 14:50.
		Calendar next = local(checkTime());
		assertEquals(14, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(50, next.get(Calendar.MINUTE));
		// At 23:55 the next step is 00:00 of the following day, five minutes ahead and so within
		// the 6-minute bound.
		clockAt(23, 55);
		long now = System.currentTimeMillis();
		next = local(checkTime());
		assertEquals(0, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, next.get(Calendar.MINUTE));
		assertTrue(next.getTimeInMillis() > now && next.getTimeInMillis() - now < 6 * MIN);
	}

	@Test
	public void lateDaysMoveChecksLaterOnlyOnListedDays() {
		// 11:00 local on 2 January 1970 is the form in which TimePreference stores a time of day.
		Calendar late = Calendar.getInstance();
		late.clear();
		late.set(1970, Calendar.JANUARY, 2, 11, 0);
		// Only tomorrow's weekday is listed as a late day.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("notifications_late_weekends_time", late.getTimeInMillis())
				.putStringSet("notifications_late_weekends_days", Collections.singleton(
						String.valueOf(local(at(1, 9)).get(Calendar.DAY_OF_WEEK)))).apply();
		// Each pair is a requested time and the expected trigger. Tomorrow at 9:00 moves to 11:00,
		// tomorrow at 12:00 is already later and stays, and 9:00 two days ahead falls on a day not
		// listed and stays.
		long[][] cases = {{at(1, 9), at(1, 11)}, {at(1, 12), at(1, 12)}, {at(2, 9), at(2, 9)}};
		for (long[] c : cases) {
			PendingMedicationNotification.registerNotificationsAlarm(app, true, c[0]);
			assertEquals(new Date(c[1]), new Date(alarm(app, CHECK).triggerAtTime));
		}
	}

	@Test
	public void zoneChangeKeepsLocalClockTimeOfEveryRow() {
		TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin"), utc = TimeZone.getTimeZone("UTC");
		TimeZone.setDefault(berlin);
		Calendar winter = Calendar.getInstance(), summer = Calendar.getInstance();
		// The seconds and milliseconds of the current time remain, but the checks look only at
		// hour and minute.
		winter.set(2020, Calendar.JANUARY, 15, 9, 0);
		summer.set(2020, Calendar.JULY, 15, 9, 0);
		Prescription p = prescription("Dr", "");
		p.date = winter.getTime();
		dependency(PrescriptionManager.class).update(p);
		PrescriptionDrug d = drug(p, "Aspirin");
		d.start_date = summer.getTime();
		dependency(PrescriptionDrugManager.class).update(d);
		Schedule taken = new Schedule(d, winter.getTime(), Schedule.STATUS_TAKEN);
		dependency(ScheduleManager.class).create(taken);
		Schedule open = item(app, d, summer.getTimeInMillis());

		// Each manager rewrites its rows from Berlin to UTC before the default zone is switched,
		// so the reads below see the stored instants in UTC.
		dependency(PrescriptionManager.class).changeTimeZone(berlin, utc);
		dependency(PrescriptionDrugManager.class).changeTimeZone(berlin, utc);
		dependency(ScheduleManager.class).changeTimeZone(berlin, utc);
		TimeZone.setDefault(utc);
		Schedule shifted = dependency(ScheduleManager.class).read(taken.id);
		long[] times = {dependency(PrescriptionManager.class).read(p.id).date.getTime(),
				dependency(PrescriptionDrugManager.class).read(d.id).start_date.getTime(),
				shifted.date.getTime(), shifted.statusChangedDateTime,
				dependency(ScheduleManager.class).read(open.id).date.getTime()};
		// Every stored time, winter (UTC+1) and summer (UTC+2) alike, must still read 09:00 on the
		// new local clock.
		for (long t : times) {
			assertEquals(9, local(t).get(Calendar.HOUR_OF_DAY));
			assertEquals(0, local(t).get(Calendar.MINUTE));
		}
	}
}
