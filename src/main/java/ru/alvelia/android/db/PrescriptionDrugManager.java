/*
 * Reads and writes prescription drug rows and broadcasts a content-change notification on a
 * per-entity URI after each successful create, update or delete. It also offers queries by
 * prescription, a query for drugs due for automatic prolongation, a joined name list, and a bulk
 * time-zone shift of start dates.
 */
package ru.alvelia.android.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;

import ru.alvelia.android.model.PrescriptionDrug;

public class PrescriptionDrugManager extends EntityManager<PrescriptionDrug> {

	public PrescriptionDrugManager(Context ctx) {
		super(PrescriptionDrug.class, ctx);
	}
	
	/**
	 * Observers register on this URI; the last path segment is the entity's simple class name, so
	 * each manager has its own URI.
	 */
	public static Uri getNotificationUri() {
		return Uri.parse("sqlite://ru.alvelia.android.database/"
				+ PrescriptionDrug.class.getSimpleName());		
	}
	
	public void notifyDBChange() {
		getContext().getContentResolver().notifyChange(getNotificationUri(), null);
	}
	
	@Override
	public boolean create(PrescriptionDrug item) {
		boolean r = super.create(item);
		if (r) {
			notifyDBChange();
		}
		return r;
	}
	
	@Override
	public boolean update(PrescriptionDrug item) {
		boolean r = super.update(item);
		if (r) {
			notifyDBChange();
		}
		return r;
	}
	
	@Override
	public boolean delete(long id) {
		boolean r = super.delete(id);
		if (r) {
			notifyDBChange();
		}
		return r;
	}
	
	public Select<PrescriptionDrug> selectWherePrescrId(long id) {
		return select()
			.where("prescription_id", Is.EQUAL, id);
	}
	
	/**
	 * next_course_date holds epoch milliseconds, so dividing by 1000 gives seconds, and
	 * subtracting 86400 moves it back one day before its UTC calendar date is compared with
	 * today's.
	 */
	public Select<PrescriptionDrug> selectWhereProlongationNeeded() {
		// drugs with auto prolongation enabled, prolongations left,
		// and next course starting no later than tomorrow
		return select()
			.where("autoProlong = 1 and prolong_count_current < repetitions_count and date(next_course_date / 1000 -  86400, 'unixepoch') <= date('now')");
	}

	// returns concatenation of drug names
	public String selectTitlesForPrescription(long prescr_id) {
		ArrayList<PrescriptionDrug> listDB = readAll(selectWherePrescrId(prescr_id));
		String dbDrugs = "";
		for (PrescriptionDrug drug : listDB) {
			dbDrugs += drug.name + ", ";
		}
		// Drops the trailing separator, so names A and B give "A, B"; with no drugs the result
		// stays an empty string.
		if (dbDrugs.endsWith(", ")) {
			dbDrugs = dbDrugs.substring(0, dbDrugs.length() - 2);
		}
		return dbDrugs;
	}	
	/**
	 * Subtracting the offset difference keeps each wall-clock time the same in the new zone.
	 * Example from UTC+3 to UTC+5: offset is 2 h, so 09:00 local (06:00 UTC) becomes 04:00 UTC,
	 * again 09:00. super.update skips per-row notifications, and a single one is sent at the end.
	 */
	public void changeTimeZone(TimeZone from, TimeZone to) {
		Cursor c = select().execute();
		try {
			while (c.moveToNext()) {
				PrescriptionDrug drug = readRow(c);
				long offset = to.getOffset(drug.start_date.getTime()) - from.getOffset(drug.start_date.getTime());
				drug.start_date = new Date(drug.start_date.getTime() - offset);
				super.update(drug);
			}
			notifyDBChange();
		}
		finally {
			c.close();
		}
	}

	/**
	 * limit(1) lets the count stop at the first match, so the result is only zero or one.
	 */
	public boolean isPrescriptionEmpty(long prescription_id) {
		return select().where("prescription_id", Is.EQUAL, prescription_id).limit(1).count() == 0;
	}
	
}
