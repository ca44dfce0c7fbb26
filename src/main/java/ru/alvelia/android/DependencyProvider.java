/*
 * Supplies the app's shared objects. The database helper is built once in the constructor and
 * returned to the base class. Each manager is created on its first request and cached, so every
 * later call returns that same instance. The Context passed to a getter is used only on that first
 * call; later calls ignore it.
 */
package ru.alvelia.android;

import android.content.Context;

import org.droidparts.AbstractDependencyProvider;
import org.droidparts.persist.sql.AbstractDBOpenHelper;

import ru.alvelia.android.db.DBOpenHelper;
import ru.alvelia.android.db.PrescriptionDrugManager;
import ru.alvelia.android.db.PrescriptionImageManager;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.db.ScheduleManager;

public class DependencyProvider extends AbstractDependencyProvider {

	private ScheduleManager scheduleManager;
	private PrescriptionManager prescriptionManager;
	private PrescriptionDrugManager prescriptionDrugManager;
	private PrescriptionImageManager prescriptionImageManager;

	/**
	 * Returned by getDBOpenHelper for the base class's persistence code.
	 */
	private DBOpenHelper dbOpenHelper;

	public DependencyProvider(Context context) {
		super(context);
		dbOpenHelper = new DBOpenHelper(context);
	}

	@Override
	public AbstractDBOpenHelper getDBOpenHelper() {
		return dbOpenHelper;
	}

	/**
	 * Repeated calls return the cached manager whatever ctx is passed.
	 */
	public ScheduleManager getScheduleManager(Context ctx) {
		if (scheduleManager == null) {
			scheduleManager = new ScheduleManager(ctx);
		}
		return scheduleManager;
	}

	public PrescriptionManager getPrescriptionManager(Context ctx) {
		if (prescriptionManager == null) {
			prescriptionManager = new PrescriptionManager(ctx);
		}
		return prescriptionManager;
	}

	public PrescriptionDrugManager getPrescriptionDrugManager(Context ctx) {
		if (prescriptionDrugManager == null) {
			prescriptionDrugManager = new PrescriptionDrugManager(ctx);
		}
		return prescriptionDrugManager;
	}

	public PrescriptionImageManager getPrescriptionImageManager(Context ctx) {
		if (prescriptionImageManager == null) {
			prescriptionImageManager = new PrescriptionImageManager(ctx);
		}
		return prescriptionImageManager;
	}

}
