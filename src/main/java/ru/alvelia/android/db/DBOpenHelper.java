/*
 * Opens the app's SQLite database, creating tables for the prescription, drug, image and schedule
 * entities plus a non-unique index on the schedule date, and turns on write-ahead logging for each
 * connection. On a version bump it first adds any columns the entity classes declare but the
 * tables lack, then runs data fixes chosen by the old version.
 */
package ru.alvelia.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.droidparts.persist.sql.AbstractDBOpenHelper;

import ru.alvelia.android.model.Prescription;
import ru.alvelia.android.model.PrescriptionDrug;
import ru.alvelia.android.model.PrescriptionImage;
import ru.alvelia.android.model.Schedule;

public class DBOpenHelper extends AbstractDBOpenHelper {
	public static final String DB_FILE = "alvelia.sqlite";
	public static final int DB_VER = 5;
	
	public DBOpenHelper(Context ctx) {
		super(ctx, DB_FILE, DB_VER);
	}
	
	@Override
	protected void onCreateTables(SQLiteDatabase db) {
		createTables(db, Prescription.class, PrescriptionDrug.class, PrescriptionImage.class, Schedule.class);
		createIndex(db, "schedule", false, "date");
	}
	
	@Override
	public void onConfigure(SQLiteDatabase db) {
		db.enableWriteAheadLogging();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// add missing columns
		addMissingColumns(db, Prescription.class, PrescriptionDrug.class, PrescriptionImage.class, Schedule.class);
		// Cases fall through with no break: from version 2 both steps run, from 3 only the dose
		// scaling, and any other old version gets only the added columns. Example for the fill:
		// start_date plus (duration 10 + pause 5) × 86400000 ms puts next_course_date 15 days
		// after the start.
		switch (oldVersion) {
		case 2:
			// fill empty next course dates and add index to schedule table
			db.execSQL("UPDATE prescription_drugs SET next_course_date = start_date + (duration + next_course_pause) * 86400000 WHERE next_course_date IS NULL");
			createIndex(db, "schedule", false, "date");
		case 3:
			// multiply dose value by 1000
			db.execSQL("UPDATE prescription_drugs SET dose = dose * 1000");
		}
	}
	
}
