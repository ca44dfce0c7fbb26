/*
 * Tests the screen that creates or edits one drug of a prescription. Fields are filled on the real
 * activity, the Done menu item saves, and the stored drug and its schedule items are read back
 * from the database in date order. Dates are built with at(), which gives midnight of a local day
 * plus minutes. Take times are therefore minutes of the day: 480, 900 and 1320 are 08:00, 15:00
 * and 22:00. Other tests cover validation errors, keeping or rebuilding a schedule on edit,
 * take-time picking, dose scaling in thousandths and MainActivity's medication section.
 */
package ru.alvelia.android.a;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ru.alvelia.android.AppTestBase;
import ru.alvelia.android.R;
import ru.alvelia.android.db.PrescriptionDrugManager;
import ru.alvelia.android.db.ScheduleManager;
import ru.alvelia.android.model.Prescription;
import ru.alvelia.android.model.PrescriptionDrug;
import ru.alvelia.android.model.Schedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PrescriptionEditDrugActivityTest extends AppTestBase {

	/**
	 * Opens the editor for the prescription; without a drug_id extra it edits a new drug.
	 */
	private Activity open(Prescription p, PrescriptionDrug drug) {
		Intent i = new Intent(app, PrescriptionEditDrugActivity.class).putExtra("prescr_id", p.id);
		if (drug != null) i.putExtra("drug_id", drug.id);
		return Robolectric.buildActivity(PrescriptionEditDrugActivity.class, i).setup().get();
	}

	private void set(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	private void done(Activity a) {
		shadowOf(a).clickMenuItem(R.id.action_done);
	}

	private List<PrescriptionDrug> drugs() {
		PrescriptionDrugManager m = dependency(PrescriptionDrugManager.class);
		return m.readAll(m.select());
	}

	/** The drug's schedule in date order. */
	private List<Schedule> schedule(PrescriptionDrug drug) {
		ScheduleManager m = dependency(ScheduleManager.class);
		return m.readAll(m.selectForDrug(drug).orderBy("date", true));
	}

	private Activity newAspirin(Prescription p) {
		Activity a = open(p, null);
		set(a, R.id.editTextName, "Aspirin");
		set(a, R.id.editTextDose, "1.5");
		return a;
	}

	/**
	 * Midnight of today plus the given days, with minutes set through the lenient minute field, so
	 * at(6, 1320) is 22:00 six days from today.
	 */
	private long at(int days, int minutes) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, days);
		return c.getTimeInMillis();
	}

	@Test
	public void newDrugIsSavedWithItsSchedule() {
		Activity a = newAspirin(prescription("Dr", ""));
		done(a);

		PrescriptionDrug drug = drugs().get(0);
		assertEquals("Aspirin", drug.name);
		// Doses are kept in thousandths, so 1.5 becomes 1500.
		assertEquals(1500, drug.dose);
		assertEquals(0, drug.form);
		assertEquals(Arrays.asList(480, 900, 1320), drug.take_times);
		List<Schedule> items = schedule(drug);
		// Seven days at three times a day: 7 × 3 = 21 items, from today 08:00 to 22:00 on day 6.
		assertEquals(21, items.size());
		assertEquals(at(0, 480), items.get(0).date.getTime());
		assertEquals(at(6, 1320), items.get(20).date.getTime());
		for (Schedule s : items) assertEquals(Schedule.STATUS_NOT_TAKEN, s.status);
		assertTrue(a.isFinishing());
	}

	@Test
	public void markPastTakenAndAutoProlong() {
		Activity a = newAspirin(prescription("Dr", ""));
		a.findViewById(R.id.cycleMarkPastTaken).performClick();
		a.findViewById(R.id.cycleAutoProlong).performClick();
		set(a, R.id.next_course_pause, "2");
		set(a, R.id.prolong_count_total, "1");
		pickStartDate(a, -1); // yesterday's items are past at any hour
		long before = System.currentTimeMillis();
		done(a);
		long after = System.currentTimeMillis();

		List<Schedule> items = schedule(drugs().get(0));
		// Two courses of 21 items. The first runs from yesterday to day 5, days 6 and 7 are the
		// pause, and the second runs from day 8 to day 14.
		assertEquals(42, items.size());
		assertEquals(at(5, 1320), items.get(20).date.getTime());
		assertEquals(at(8, 480), items.get(21).date.getTime());
		assertEquals(at(14, 1320), items.get(41).date.getTime());
		// Index 2 is yesterday at 22:00, which is already past.
		assertEquals(Schedule.STATUS_TAKEN, items.get(2).status);
		// Items falling between before and after may have either status, so only those clearly in
		// the past or future are checked.
		for (Schedule s : items) {
			long t = s.date.getTime();
			if (t < before) assertEquals(Schedule.STATUS_TAKEN, s.status);
			if (t > after) assertEquals(Schedule.STATUS_NOT_TAKEN, s.status);
		}
	}

	@Test
	public void mistakesAreRefusedOnTheirField() {
		Activity a = newAspirin(prescription("Dr", ""));
		// Each row gives a field, the bad text for it, and the error expected on that field.
		Object[][] mistakes = {
				{R.id.editTextName, "", R.string.title_not_be_empty},
				{R.id.editTextDose, "", R.string.dosage_not_be_empty},
				{R.id.editTextDose, "0", R.string.dosage_greater_zero},
				{R.id.editTextTimesPerDay, "0", R.string.times_per_day_greater_zero},
				{R.id.editTextCycle, "", R.string.cycle_not_be_empty},
				{R.id.editTextDuration, "366", R.string.duration_greater_than_year}};
		for (Object[] m : mistakes) {
			EditText field = a.findViewById((Integer) m[0]);
			String good = field.getText().toString();
			field.setText((String) m[1]);
			done(a);
			assertEquals(a.getString((Integer) m[2]), String.valueOf(field.getError()));
			// Restores the valid text so each case has only one mistake.
			field.setText(good);
		}
		set(a, R.id.editTextDuration, "0");
		done(a);
		assertEquals(a.getString(R.string.duration_greater_zero), ShadowToast.getTextOfLatestToast());
		assertTrue(drugs().isEmpty());
		assertFalse(a.isFinishing());
	}

	@Test
	public void editKeepsOrReplacesTheSchedule() {
		Prescription p = prescription("Dr", "");
		PrescriptionDrug drug = drug(p, "Vit");
		ScheduleManager m = dependency(ScheduleManager.class);
		// Gives the drug a schedule whose index 1 is today at 15:00, then marks that item taken.
		m.populateSchedules(drug, false, false);
		Schedule taken = schedule(drug).get(1); // today 15:00
		taken.status = Schedule.STATUS_TAKEN;
		m.update(taken);
		List<Schedule> original = schedule(drug);

		Activity a = open(p, drug);
		set(a, R.id.editTextNote, "after meals");
		done(a);
		// Changing only the note keeps every schedule item, with the same ids in the same order.
		assertEquals(ids(original), ids(schedule(drug)));

		a = open(p, drug);
		set(a, R.id.editTextTimesPerDay, "2");
		done(a);
		List<Schedule> items = schedule(drug);
		// Two times a day gives 14 new items over seven days; with the kept taken item that makes
		// 15, and the taken one is still second in date order.
		assertEquals(15, items.size());
		assertEquals(taken.id, items.get(1).id);
		assertEquals(Schedule.STATUS_TAKEN, items.get(1).status);
		assertEquals(at(6, 1320), items.get(14).date.getTime());

		a = open(p, drug);
		// Starting tomorrow moves all new items a day on, while the taken item stays and is now
		// first.
		pickStartDate(a, 1);
		done(a);
		items = schedule(drug);
		assertEquals(15, items.size());
		assertEquals(taken.id, items.get(0).id);
		assertEquals(at(1, 480), items.get(1).date.getTime());
		assertEquals(at(7, 1320), items.get(14).date.getTime());
	}

	/**
	 * Opens the start-date picker, sets it to today plus the given days and confirms.
	 */
	private void pickStartDate(Activity a, int days) {
		a.findViewById(R.id.buttonDateSince).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(at(days, 0));
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private List<Long> ids(List<Schedule> items) {
		List<Long> ids = new ArrayList<>();
		for (Schedule s : items) ids.add(s.id);
		return ids;
	}

	@Test
	public void takeTimesRefillAndPick() {
		Activity a = newAspirin(prescription("Dr", ""));
		set(a, R.id.editTextTimesPerDay, "4");
		GridLayout grid = a.findViewById(R.id.layout_take_time);
		// Setting four times a day refills the grid with four time entries.
		assertEquals(4, grid.getChildCount());
		TextView second = (TextView) grid.getChildAt(1);
		String before = second.getText().toString();
		second.performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 09:30 is stored as minute 570; the other take times keep their values.
		picker.updateTime(9, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotEquals(before, second.getText().toString());
		done(a);
		assertEquals(Arrays.asList(480, 570, 1040, 1320), drugs().get(0).take_times);
	}

	@Test
	public void doseScaling() {
		Prescription p = prescription("Dr", "");
		PrescriptionDrug drug = drug(p, "Syrup");
		drug.dose = 2500;
		dependency(PrescriptionDrugManager.class).update(drug);
		Activity a = open(p, drug);
		EditText dose = a.findViewById(R.id.editTextDose);
		// A stored 2500 shows as 2.5.
		assertEquals("2.5", dose.getText().toString());
		dose.setText("0.0004");
		done(a);
		// 0.0004 is below one thousandth and counts as zero.
		assertEquals(a.getString(R.string.dosage_greater_zero), String.valueOf(dose.getError()));
		dose.setText("1.005"); // just under 1005 thousandths as a double
		done(a);
		// Getting 1005 rather than 1004 means the input is rounded to thousandths, not cut off.
		assertEquals(1005, drugs().get(0).dose);
		// A new drug's dose field shows 1.
		assertEquals("1", ((EditText) open(p, drug(p, "Tab")).findViewById(R.id.editTextDose)).getText().toString());
	}

	@Test
	public void medicationSectionListsDrugsNewestFirst() throws Exception {
		Prescription p = prescription("Dr", "");
		drug(p, "First");
		drug(p, "Second");
		// The newer drug is listed first.
		RecyclerView list = medication().findViewById(android.R.id.list);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Second", cardName(list, 0));
		assertEquals("First", cardName(list, 1));
	}

	@Test
	public void emptyMedicationSectionLeadsToNewPrescription() throws Exception {
		MainActivity main = medication();
		View empty = main.findViewById(R.id.view_empty);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		main.findViewById(R.id.create_prescription_button).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PrescriptionEditActivity.class.getName(), next.getComponent().getClassName());

		main = medication();
		// A second MainActivity on the medication section, again empty.
		View list = main.findViewById(android.R.id.list), none = main.findViewById(R.id.view_empty);
		waitFor(() -> none.getVisibility() == View.VISIBLE);
		drug(prescription("Dr", ""), "Iron"); // the first drug brings the list back
		waitFor(() -> list.getVisibility() == View.VISIBLE && none.getVisibility() == View.GONE);
	}

	/**
	 * Starts MainActivity and switches its drawer to the medication section.
	 */
	private MainActivity medication() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((NavigationView) main.findViewById(R.id.navigation)).getMenu()
				.performIdentifierAction(R.id.drawer_action_medication, 0);
		ShadowLooper.idleMainLooper();
		return main;
	}

	private String cardName(RecyclerView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.drug_name)).getText().toString();
	}
}
