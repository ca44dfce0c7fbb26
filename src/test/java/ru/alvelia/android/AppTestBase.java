package ru.alvelia.android;

import android.app.Application;
import android.support.v4.app.ImmediateWorkEnqueuer;

import org.droidparts.Injector;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.alvelia.android.db.PrescriptionDrugManager;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.model.Prescription;
import ru.alvelia.android.model.PrescriptionDrug;

/**
 * Base of the app's tests: the application as the app starts it, WorkerIntentService running the
 * work the app enqueues, and the rows most tests begin with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		ImmediateWorkEnqueuer.install(app, WorkerIntentService.class);
	}

	protected <T> T dependency(Class<T> type) {
		return Injector.getDependency(app, type);
	}

	protected Prescription prescription(String doctor, String note) {
		Prescription prescription = new Prescription();
		prescription.doctor = doctor;
		prescription.note = note;
		dependency(PrescriptionManager.class).create(prescription);
		return prescription;
	}

	/** A drug as the editor makes it for the prescription: from today, 3 times a day, 7 days. */
	protected PrescriptionDrug drug(Prescription prescription, String name) {
		PrescriptionDrug drug = new PrescriptionDrug(app, prescription);
		drug.name = name;
		drug.note = "";
		dependency(PrescriptionDrugManager.class).create(drug);
		return drug;
	}
}
