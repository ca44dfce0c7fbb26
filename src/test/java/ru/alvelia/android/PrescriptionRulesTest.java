/*
 * Tests PrescriptionManager's state rules, the state headers of PrescriptionListAdapter, which
 * image files a PrescriptionImage may delete, and ScheduleManager.finishCourse. Rows are created
 * through the AppTestBase helpers. dated shifts a prescription's date by whole days, and item
 * makes a schedule row a given number of hours from now with a given status.
 */
package ru.alvelia.android;

import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.Date;

import ru.alvelia.android.adapter.PrescriptionListAdapter;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.db.ScheduleManager;
import ru.alvelia.android.model.Prescription;
import ru.alvelia.android.model.PrescriptionDrug;
import ru.alvelia.android.model.PrescriptionImage;
import ru.alvelia.android.model.Schedule;

import static org.junit.Assert.*;

public class PrescriptionRulesTest extends AppTestBase {

	private static final long HOUR = 3600000L;

	@Test
	public void listHeadersFollowState() {
		PrescriptionManager prescriptions = dependency(PrescriptionManager.class);
		// Kim's prescription is made first and set to done, while Lee's stays active. The expected
		// headers show that the active row is listed first.
		prescriptions.setState(prescription("Dr. Kim", "").id, Prescription.STATE_DONE);
		prescription("Dr. Lee", "");
		PrescriptionListAdapter adapter = new PrescriptionListAdapter(app, prescriptions, prescriptions.selectNotDeleted());
		FrameLayout parent = new FrameLayout(app);

		// Header ids are the state values themselves, so rows in the same state share one header.
		assertEquals(Prescription.STATE_ACTIVE, adapter.getHeaderId(0));
		assertEquals(Prescription.STATE_DONE, adapter.getHeaderId(1));
		View header = adapter.getHeaderView(0, null, parent);
		assertEquals("Active", ((TextView) header.findViewById(R.id.text)).getText().toString());
		// When the header is passed back as the recycled view it must be reused, and binding
		// rewrites its text for the second row's state.
		assertSame(header, adapter.getHeaderView(1, header, parent));
		assertEquals("Done", ((TextView) header.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void setStateAndNotDeletedOrder() {
		PrescriptionManager prescriptions = dependency(PrescriptionManager.class);
		// Day offsets are applied to each row's own creation time: older is two days back, newer
		// one day back.
		Prescription older = dated(-2), newer = dated(-1), done = dated(0), deleted = dated(0);

		// setState returns the number of rows changed: 1 for an existing id and 0 for an id no row
		// has.
		assertEquals(1, prescriptions.setState(done.id, Prescription.STATE_DONE));
		assertEquals(1, prescriptions.setState(deleted.id, Prescription.STATE_DELETED));
		assertEquals(0, prescriptions.setState(deleted.id + 100, Prescription.STATE_DONE));
		// Active before done, then newest first.
		assertArrayEquals(new long[]{newer.id, older.id, done.id},
				prescriptions.readIds(prescriptions.selectNotDeleted()));
	}

	@Test
	public void deleteImageFileOnlyDeletesTheAppsOwnFiles() throws Exception {
		Prescription p = prescription("Dr. Lee", "");
		// own lies in the prescription's image folder and other in the cache folder, and both must
		// exist before the deletes are tried.
		File own = new File(p.getImagesStoragePath(app), "photo.jpg");
		File other = new File(app.getCacheDir(), "photo.jpg");
		assertTrue(own.getParentFile().mkdirs() && own.createNewFile() && other.createNewFile());

		// Both a file outside the image folder and a content URI are refused, and other stays on
		// disk.
		assertFalse(new PrescriptionImage(p, Uri.fromFile(other), null).deleteImageFile());
		assertFalse(new PrescriptionImage(p, Uri.parse("content://media/Alvelia/1"), null).deleteImageFile());
		assertTrue(other.exists());
		assertTrue(new PrescriptionImage(p, Uri.fromFile(own), null).deleteImageFile());
		assertFalse(own.exists());
	}

	@Test
	public void finishCourseSkipsPastDropsFutureKeepsTakenAndOtherDrugs() {
		ScheduleManager schedules = dependency(ScheduleManager.class);
		Prescription p = prescription("Dr. Lee", "");
		PrescriptionDrug drug = drug(p, "Aspirin");
		Prescription otherPrescription = prescription("Dr. Kim", "");
		PrescriptionDrug other = drug(otherPrescription, "Ibuprofen");
		// Negative hours are in the past and positive hours in the future, relative to now.
		Schedule past = item(drug, -1, Schedule.STATUS_NOT_TAKEN);
		Schedule pastTaken = item(drug, -2, Schedule.STATUS_TAKEN);
		Schedule futureTaken = item(drug, 1, Schedule.STATUS_TAKEN);
		Schedule futureSkipped = item(drug, 2, Schedule.STATUS_SKIPPED);
		Schedule future = item(drug, 3, Schedule.STATUS_NOT_TAKEN);
		Schedule otherPast = item(other, -1, Schedule.STATUS_NOT_TAKEN);
		Schedule otherFuture = item(other, 1, Schedule.STATUS_NOT_TAKEN);

		// Expected: past open rows become skipped, future rows not taken are removed, taken rows
		// stay, the other drug's rows are untouched, and only this drug's prescription becomes
		// done.
		schedules.finishCourse(drug.id);

		assertEquals(Schedule.STATUS_SKIPPED, schedules.read(past.id).status);
		assertEquals(Schedule.STATUS_TAKEN, schedules.read(pastTaken.id).status);
		assertEquals(Schedule.STATUS_TAKEN, schedules.read(futureTaken.id).status);
		assertNull(schedules.read(futureSkipped.id));
		assertNull(schedules.read(future.id));
		assertEquals(Schedule.STATUS_NOT_TAKEN, schedules.read(otherPast.id).status);
		assertEquals(Schedule.STATUS_NOT_TAKEN, schedules.read(otherFuture.id).status);
		PrescriptionManager prescriptions = dependency(PrescriptionManager.class);
		assertEquals(Prescription.STATE_DONE, prescriptions.read(p.id).state);
		assertEquals(Prescription.STATE_ACTIVE, prescriptions.read(otherPrescription.id).state);
	}

	private Prescription dated(int days) {
		Prescription p = prescription("Dr. Lee", "");
		// HOUR is a long, so the product is computed as a long.
		p.date = new Date(p.date.getTime() + days * 24 * HOUR);
		dependency(PrescriptionManager.class).update(p);
		return p;
	}

	private Schedule item(PrescriptionDrug drug, int hours, int status) {
		// A negative number of hours gives a time before now, so the same helper makes both past
		// and future rows.
		Schedule item = new Schedule(drug, new Date(System.currentTimeMillis() + hours * HOUR), status);
		dependency(ScheduleManager.class).create(item);
		return item;
	}
}
