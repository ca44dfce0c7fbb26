package ru.alvelia.android;

import android.app.Application;
import android.support.v4.app.ImmediateWorkEnqueuer;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.alvelia.android.db.PrescriptionDrugManager;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.model.Prescription;
import ru.alvelia.android.model.PrescriptionDrug;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

	/** Activities a test leaves open would otherwise get the next tests' events. */
	@After
	public void forgetEventReceivers() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(EventBus.class, "eventNameToReceivers")).clear();
	}

	/** Runs the main looper while the loaders' background threads work, until done holds. */
	protected void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		}
		assertTrue(done.getAsBoolean());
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
