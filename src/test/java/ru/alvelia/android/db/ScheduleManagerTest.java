package ru.alvelia.android.db;

import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.alvelia.android.AppTestBase;
import ru.alvelia.android.model.Prescription;
import ru.alvelia.android.model.PrescriptionDrug;
import ru.alvelia.android.model.Schedule;

import static org.junit.Assert.assertEquals;

public class ScheduleManagerTest extends AppTestBase {

	private static final long DAY = DateUtils.DAY_IN_MILLIS;
	private final long midnight = System.currentTimeMillis() / DAY * DAY; // the JVM zone is UTC
	private ScheduleManager schedules;

	@Before
	public void setUp() {
		schedules = dependency(ScheduleManager.class);
	}

	/** 8:00, 15:00 and 22:00 from the given day on: a 2-day course, then after a day's pause one repetition. */
	private PrescriptionDrug course(Prescription p, int fromDay) {
		PrescriptionDrug drug = drug(p, "Aspirin");
		drug.start_date = new Date(midnight + fromDay * DAY);
		drug.duration = 2;
		drug.next_course_pause = 1;
		drug.repetitions_count = 1;
		return drug;
	}

	private List<Schedule> items(PrescriptionDrug drug) {
		return schedules.readAll(schedules.selectForDrug(drug).orderBy("date", true));
	}

	/** The drug has exactly the three takes of each day, taken (when marked) if already past. */
	private void assertItems(PrescriptionDrug drug, boolean marked, int... days) {
		long now = System.currentTimeMillis();
		List<String> expected = new ArrayList<>(), actual = new ArrayList<>();
		for (int day : days)
			for (int minute : new int[]{480, 900, 1320}) {
				long date = midnight + day * DAY + minute * 60000L;
				boolean taken = marked && date < now;
				expected.add(date + ":" + (taken ? 1 : 0) + ":" + (taken ? date : 0));
			}
		for (Schedule s : items(drug))
			actual.add(s.date.getTime() + ":" + s.status + ":" + s.statusChangedDateTime);
		assertEquals(expected, actual);
	}

	private int state(Prescription p) {
		return dependency(PrescriptionManager.class).read(p.id).state;
	}

	@Test
	public void coursesRepeatAfterThePauseAndASecondRunAddsNothing() {
		Prescription p = prescription("Dr Who", "");
		PrescriptionDrug drug = course(p, -3);
		schedules.populateSchedules(drug, false, false);
		schedules.populateSchedules(drug, false, false);
		assertItems(drug, false, -3, -2, 0, 1);
		assertEquals(Prescription.STATE_ACTIVE, state(p));
	}

	@Test
	public void pastDaysAreSkippedOrTheirItemsMarkedTaken() {
		Prescription p = prescription("Dr Who", "");
		PrescriptionDrug drug = course(p, -3);
		schedules.populateSchedules(drug, true, true);
		assertItems(drug, true, 0, 1);
		assertEquals(Prescription.STATE_ACTIVE, state(p));

		Prescription past = prescription("Dr No", "");
		PrescriptionDrug old = course(past, -10);
		schedules.populateSchedules(old, true, false);
		assertItems(old, true, -10, -9, -7, -6);
		assertEquals(Prescription.STATE_DONE, state(past));
		// A finished course beside one with untaken items leaves the prescription active.
		schedules.populateSchedules(course(p, -10), true, false);
		assertEquals(Prescription.STATE_ACTIVE, state(p));
	}

	@Test
	public void statusChangesSetThePrescriptionsStates() {
		Prescription p = prescription("Dr Who", ""), empty = prescription("Dr No", "");
		Prescription deleted = new Prescription();
		deleted.state = Prescription.STATE_DELETED;
		dependency(PrescriptionManager.class).create(deleted);
		PrescriptionDrug drug = course(p, -3);
		schedules.populateSchedules(drug, false, false);

		List<Schedule> items = items(drug);
		for (Schedule s : items) {
			assertEquals(Prescription.STATE_ACTIVE, state(p));
			s.status = s == items.get(0) ? Schedule.STATUS_SKIPPED : Schedule.STATUS_TAKEN;
			schedules.update(s);
		}
		assertEquals(Prescription.STATE_DONE, state(p));
		assertEquals(Prescription.STATE_DONE, state(empty));
		assertEquals(Prescription.STATE_DELETED, state(deleted));

		Schedule last = items.get(items.size() - 1);
		last.status = Schedule.STATUS_NOT_TAKEN;
		schedules.update(last);
		assertEquals(Prescription.STATE_ACTIVE, state(p));
		schedules.delete(last.id);
		assertEquals(Prescription.STATE_DONE, state(p));
	}
}
