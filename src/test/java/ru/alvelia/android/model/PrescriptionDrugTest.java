package ru.alvelia.android.model;

import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import org.junit.Test;

import java.util.Arrays;

import ru.alvelia.android.AppTestBase;

import static org.junit.Assert.assertEquals;

public class PrescriptionDrugTest extends AppTestBase {

	private PrescriptionDrug drug(int timesPerDay, boolean strict) {
		PrescriptionDrug drug = new PrescriptionDrug(app, null);
		drug.times_per_day = timesPerDay;
		drug.strict_interval = strict;
		return drug;
	}

	private void preferTakeHours(int firstMinutes, int lastMinutes) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("general_first_take_time", firstMinutes * 60000L)
				.putLong("general_last_take_time", lastMinutes * 60000L).commit();
	}

	@Test
	public void intervalMinutes() {
		assertEquals(1440, drug(1, false).getIntervalMinutes(app));
		assertEquals(420, drug(3, false).getIntervalMinutes(app));
		assertEquals(280, drug(4, false).getIntervalMinutes(app));
		assertEquals(285, drug(5, true).getIntervalMinutes(app));
		assertEquals(205, drug(7, true).getIntervalMinutes(app));
		preferTakeHours(9 * 60 + 45, 21 * 60 + 30);
		assertEquals(360, drug(3, false).getIntervalMinutes(app));
		assertEquals(480, drug(3, true).getIntervalMinutes(app));
	}

	@Test
	public void fillTakeTimes() {
		PrescriptionDrug drug = drug(3, false);
		assertEquals(Arrays.asList(480, 900, 1320), drug.take_times);
		drug.strict_interval = true;
		drug.times_per_day = 4;
		drug.fillTakeTimes(app);
		assertEquals(Arrays.asList(0, 360, 720, 1080), drug.take_times);
		preferTakeHours(9 * 60 + 45, 21 * 60 + 30);
		drug.strict_interval = false;
		drug.times_per_day = 3;
		drug.fillTakeTimes(app);
		assertEquals(Arrays.asList(540, 900, 1260), drug.take_times);
	}

	@Test
	public void doseFormAndDays() {
		PrescriptionDrug drug = drug(3, false);
		drug.dose = 1500;
		drug.form = 3;
		assertEquals("1.5 ml", drug.getDoseFormString(app));
		drug.dose = 2000;
		drug.form = 9;
		assertEquals("2 glass", drug.getDoseFormString(app));
		drug.cycle = 2;
		assertEquals(3, drug.getNumDays());
		drug.cycle = 0;
		assertEquals(1, drug.getNumDays());
	}

	@Test
	public void courseEndDate() {
		PrescriptionDrug drug = drug(3, false);
		long day = DateUtils.DAY_IN_MILLIS, start = drug.start_date.getTime();
		drug.duration = 1; // a one-day course ends today
		assertEquals("Today", drug.getCourseEndDateString(app));
		drug.duration = 2;
		assertEquals("Tomorrow", drug.getCourseEndDateString(app));
		drug.duration = 5;
		assertEquals(DateUtils.formatDateTime(app, start + 4 * day, DateUtils.FORMAT_SHOW_WEEKDAY),
				drug.getCourseEndDateString(app));
		drug.duration = 30;
		assertEquals(DateUtils.formatDateTime(app, start + 29 * day, DateUtils.FORMAT_SHOW_DATE),
				drug.getCourseEndDateString(app));
		drug.start_date.setTime(start - 40 * day);
		drug.duration = 7;
		assertEquals(DateUtils.formatDateTime(app, start - 34 * day, DateUtils.FORMAT_SHOW_DATE),
				drug.getCourseEndDateString(app));
	}
}
